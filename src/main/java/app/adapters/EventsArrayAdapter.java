/*
 * Shows PrayerRow items in a RecyclerView, filling six text views per row and animating each row
 * into view when it is bound. onBindViewHolder casts the holder, bindItem records the bound
 * position on it, and populateItem copies the row's text and runs a grow animation through the
 * AnimationHelper built in the constructor. Each holder takes a serial number from the adapter's
 * idCounter when it is created.
 */
package app.adapters;

import app.address.PrayerRow;
import app.masjid.actions.AnimationHelper;
import app.masjid.actions.LogHelper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrevik.canadamosquesfinder.R;

import java.util.List;

public class EventsArrayAdapter extends RecyclerView.Adapter {

    private List events;
    private Context context;
    private AnimationHelper animator;
    private int accentColor = 0;

    private final int viewType = 1;
    /**
     * Incremented once for each holder created and never reset, so serial numbers keep rising as
     * holders are made.
     */
    private int idCounter;
    private final String tag = "EventsArrayAdapterR";


    @Override
    public int getItemViewType(int position) {
        return position % 2 == 1 ? viewType :  0;
    }

    public EventsArrayAdapter(Context context, List events) {
        try {
            this.events = events;
            this.context = context;
            accentColor = androidx.core.content.ContextCompat.getColor(context, R.color.colorAccentDark);
            animator = new AnimationHelper(this.context, 300);
        } catch (Exception e) {
            LogHelper.logError(tag, "Constructor", e);
        }
    }

    public class EventViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        TextView timeView;
        TextView locationView;
        TextView dateView;
        TextView descriptionView;
        TextView categoryView;
        /**
         * Field initializers run before the constructor body, so the first holder gets 0 and the
         * second gets 1. boundPosition starts at that serial and is replaced on each bind.
         */
        int uniqueId = idCounter++;
        int boundPosition = uniqueId;

        EventViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.event_name);
            timeView = (TextView) view.findViewById(R.id.event_time);
            locationView = (TextView) view.findViewById(R.id.event_location);
            dateView = (TextView) view.findViewById(R.id.event_date);
            descriptionView = (TextView) view.findViewById(R.id.event_description);
            categoryView = (TextView) view.findViewById(R.id.event_category);
        }
    }

    @Override
    public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.event_list_item, parent, false);
        return new EventViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((EventViewHolder) holder, position);
    }

    public void bindItem(EventViewHolder holder, int position) {
        // Set before populating, so the holder records its new position even if populateItem then
        // fails and logs an error.
        holder.boundPosition = position;
        populateItem(holder, position);
    }

    public void populateItem(EventViewHolder holder, int position) {

        try {
            getItemViewType(position);
            // A non-PrayerRow element or an out-of-range position throws here and is only logged.
            // The recycled holder then keeps showing its previous row's text.
            PrayerRow row = (PrayerRow) events.get(position);
            holder.titleView.setText(row.getEventName());
            holder.timeView.setText(row.getMonthText());
            holder.locationView.setText(row.getDayText());
            holder.dateView.setText(row.getSubtitle());
            holder.descriptionView.setText(row.getDetail());
            holder.categoryView.setText(row.getExtra());
            // Runs on every bind, including rows scrolled back into view, using the 300 passed to
            // AnimationHelper in the constructor.
            animator.show(holder.itemView, AnimationHelper.TransitionType.GROW_FROM_MIDDLE);
        } catch (Exception e) {
            LogHelper.logError(tag, "getView", e);
        }
    }

    @Override
    public int getItemCount()
    {
        return events.size();
    }
}
