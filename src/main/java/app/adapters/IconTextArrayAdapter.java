/*
 * Shows IdLabel items as icon-and-label rows in a RecyclerView. Each bind casts the list element
 * to IdLabel, sets its id as the image resource and its label as the text. Each view holder gets a
 * serial number from idCounter and records the position it was last bound to.
 */
package app.adapters;

import app.address.IdLabel;
import app.masjid.actions.LogHelper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrevik.canadamosquesfinder.R;

import java.util.List;

public class IconTextArrayAdapter extends RecyclerView.Adapter {

    private List items;

    private final int viewType = 1;
    private int idCounter;
    private final String tag = "IconTextArrayAdapter";


    @Override
    public int getItemViewType(int position) {
        return position % 2 == 1 ? viewType :  0;
    }

    public IconTextArrayAdapter(Context context, List items) {
        try {
            // Keeps only the list reference; the context argument is not stored.
            this.items = items;
        } catch (Exception e) {
            LogHelper.logError(tag, "Constructor", e);
        }
    }

    public class IconTextViewHolder extends RecyclerView.ViewHolder {

        ImageView iconView;
        TextView labelView;
        /**
         * Field initializers run before the constructor, so holders are numbered 0, 1, 2 in
         * creation order; boundPosition is replaced by the real position on bind.
         */
        int uniqueId = idCounter++;
        int boundPosition = uniqueId;

        IconTextViewHolder(View view) {
            super(view);
            iconView = (ImageView) view.findViewById(R.id.icon_arrow);
            labelView = (TextView) view.findViewById(R.id.label_text);
        }
    }

    @Override
    public IconTextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.services_list_item, parent, false);
        return new IconTextViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((IconTextViewHolder) holder, position);
    }

    public void bindItem(IconTextViewHolder holder, int position) {
        holder.boundPosition = position;
        populateItem(holder, position);
    }

    public void populateItem(IconTextViewHolder holder, int position) {

        try {
            // A non-IdLabel element or an out-of-range position throws and is only logged, leaving
            // the holder's old icon and label in place.
            IdLabel item = (IdLabel) items.get(position);
            // The item's id is used directly as a drawable resource id.
            holder.iconView.setImageResource(item.id);
            holder.labelView.setText(item.label);
        } catch (Exception e) {
            LogHelper.logError(tag, "setViewHolder", e);
        }
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }
}
