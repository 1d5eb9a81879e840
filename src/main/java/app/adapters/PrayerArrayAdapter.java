/*
 * Binds PrayerEntry items into RecyclerView rows with a label, a time, an optional extra line and
 * an icon. The current prayer gets the accent colour and 25 sp text. Each holder saves its
 * layout's original text colours and size when it is created, so a recycled row can be put back to
 * them. Odd and even positions slide in from opposite sides.
 */
package app.adapters;

import app.address.PrayerEntry;

import app.masjid.actions.AnimationHelper;
import app.masjid.actions.AppUtils;
import app.masjid.actions.LogHelper;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.talrevik.canadamosquesfinder.R;

import java.util.List;

public class PrayerArrayAdapter extends RecyclerView.Adapter<PrayerArrayAdapter.PrayerViewHolder> {

    private Context context;
    /**
     * Raw list whose elements are cast to PrayerEntry on each bind.
     */
    private List prayers;
    private final int itemType = 1;
    private final String tag = "PrayerArrayAdapterR";
    /**
     * Bumped by each new holder to give its holderIndex, so it counts holders created.
     */
    private int holderCount = 0;
    private int accentColor = 0;
    private AnimationHelper animator;

    public PrayerArrayAdapter(Context context, List data) {
        try{
            prayers = data;
            this.context = context;
            // Applied only to the title and subtitle of the row whose item is current.
            accentColor = ContextCompat.getColor(
                    context, R.color.newAccent);

            animator = new AnimationHelper(this.context, 0);
        } catch (Exception ex) {
            LogHelper.logError(tag, "Constructor", ex);
        }
    }

    @Override
    public PrayerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.prayer_layout_r, parent, false);
        return new PrayerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PrayerViewHolder holder, int position) {
        // Overwrites the creation-time value with the row's bound position.
        holder.position = position;
        populateHolder(holder, position);
    }

    public void populateHolder(PrayerViewHolder holder, int position) {
        // Any exception, including a failed cast, is logged and leaves the row partly filled.
        try {
            int type = getItemViewType(position);

            PrayerEntry item = (PrayerEntry) prayers.get(position);
            holder.titleView.setText(item.label);
            holder.subtitleView.setText(item.time);
            // The extra line shows altKey, and the visibility check below hides it when that value
            // is blank.
            holder.timeView.setText(item.altKey);
            holder.iconView.setImageResource(item.iconResId);

            // Only the current prayer changes colour and size here. setTextSize(25) is 25 sp.
            // Other rows get the layout's colour and size back, as a holder may have shown the current one.
            if (item.isCurrent){
                holder.titleView.setTextColor(accentColor);
                holder.subtitleView.setTextColor(accentColor);
                holder.titleView.setTextSize(25);
                holder.subtitleView.setTextSize(25);
            } else {
                holder.titleView.setTextColor(holder.textColors);
                holder.subtitleView.setTextColor(holder.textColors);
                // The restored size is given in pixels because getTextSize returned pixels.
                // Passing it as sp would scale it a second time.
                holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.textSize);
                holder.subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.textSize);
            }

            holder.timeView.setVisibility(
              AppUtils.isBlank(item.altKey)
                      ? View.GONE : View.VISIBLE);

            // Odd positions (view type 1) slide in from the left and even ones from the right.
            if (type == itemType) {
               animator.show(holder.itemView,
                       AnimationHelper.TransitionType.SLIDE_IN_LEFT);
            } else {
                animator.show(holder.itemView,
                        AnimationHelper.TransitionType.SLIDE_IN_RIGHT);
            }
        } catch (Exception ex) {
            LogHelper.logError(tag, "getView", ex);
        }
    }

    @Override
    public int getItemCount() {
        return prayers.size();
    }

    /**
     * Returns 1 for odd positions and 0 for even ones. onCreateViewHolder does not read the type,
     * so both use one layout.
     */
    @Override
    public int getItemViewType(int position) {
        // 🔀 choose layout type
        // based on position
        return position % 2 == 1
                ? itemType
                : 0;
    }

    public class PrayerViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView subtitleView;
        TextView timeView;
        ImageView iconView;
        int holderIndex;
        int position;
        // The layout's colour and size, which title and subtitle share.
        ColorStateList textColors;
        float textSize;

        PrayerViewHolder(View itemView) {
            super(itemView);
            // The first holder created gets 0 for both fields and leaves the counter at 1.
            position = holderIndex = holderCount++;

            titleView = itemView.findViewById(R.id.titleText);
            subtitleView = itemView.findViewById(R.id.subtitleText);
            timeView = itemView.findViewById(R.id.timeText);
            iconView = itemView.findViewById(R.id.goldIcon);
            // Read before any bind changes the views, so these are the layout's own values.
            textColors = titleView.getTextColors();
            textSize = titleView.getTextSize();
        }
    }
}
