/*
 * Shows saved tasbih records as RecyclerView rows and handles each row's open, share and delete
 * buttons. A tap copies the row's record into adapter fields: the id, the title and the share
 * text. Open starts the Tasbih screen with that id, and share sends the text through a share
 * intent. Delete asks for confirmation, and a true answer to onResult removes the record through
 * TasbihDataSource and then from the list. The delete path relies on selectedPosition, selectedId
 * and pendingAction still holding what the tap set when the dialog answers.
 */
package app.adapters;

import app.address.SavedPlace;

import app.data.TasbihDataSource;

import app.callback.BooleanCallback;

import app.masjid.actions.AnimationHelper;
import app.masjid.actions.AppUtils;
import app.masjid.actions.DialogHelper;
import app.masjid.actions.IntentHelper;
import app.masjid.actions.LogHelper;
import app.masjid.actions.ToastUtils;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.talrevik.canadamosquesfinder.R;
import com.talrevik.canadamosquesfinder.sections.Tasbih;

import java.util.Date;
import java.util.List;

/**
 * Lists saved tasbih records stored as SavedPlace. getCount() holds the count, getCreatedDate()
 * the start time text and getModifiedDate() the end time text.
 */
public class TasbihArrayAdapter extends RecyclerView.Adapter<TasbihArrayAdapter.TasbihViewHolder> {

    /**
     * The caller's own list object, so a confirmed removal also shrinks the caller's list.
     */
    private List items;
    /**
     * Written by each tap through onClick and readItem, and read later by onResult and the share
     * path.
     */
    private int selectedPosition, selectedId;
    /**
     * detailText is the multi-line text that the share button sends.
     */
    private String selectedTitle, detailText;
    private IntentHelper intentFactory = null;
    private Context context;
    private final int itemType = 1;
    private final String tag = "TasbihArrayAdapterR";
    private int holderCount = 0;
    private int accentColor = 0;
    private AnimationHelper animator;
    /**
     * Set to REMOVE by a delete tap; onResult acts only when it is REMOVE.
     */
    private TasbihAction pendingAction;

    public TasbihArrayAdapter(Context context, List data) {
        try{
            items = data;
            this.context = context;
            accentColor = ContextCompat.getColor(
                    context, R.color.colorPrimary);

            intentFactory = new IntentHelper(this.context);
            animator = new AnimationHelper(this.context, 500);
        } catch (Exception ex) {
            LogHelper.logError(tag, "Constructor", ex);
        }
    }

    /**
     * Copies the record's id and title into the adapter and builds detailText from four
     * newline-ended lines. For example, a count of 33 gives "Total:33\n". If a date fails to
     * parse, the error is logged: the id and title are already updated, but detailText keeps the
     * previous record's text.
     */
    private void readItem(SavedPlace item){
        try{
            selectedId = item.getId();
            selectedTitle = item.getTitle();
            int count = item.getCount();
            String startAtText = item.getCreatedDate();
            String endAtText = item.getModifiedDate();

            String titleLabel = "Total:" + selectedTitle + "\n";
            String countLabel = "Total:" + count + "\n";
            Date startAt = AppUtils.dateTimeFormatter.parse(startAtText);
            Date endAt = AppUtils.dateTimeFormatter.parse(endAtText);
            // The parsed Date objects are passed as format arguments to the string resources.
            String startAtLabel = context.getString(R.string.detailed_tasbih_start, startAt) + "\n";
            String endAtLabel = context.getString(R.string.detailed_tasbih_end, endAt) + "\n";

            detailText = titleLabel + countLabel + startAtLabel + endAtLabel;
        } catch (Exception ex) {
            LogHelper.logError(tag, "initializeVariables", ex);
        }
    }

    @Override
    public TasbihViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.tasbih_layout_r, parent, false);
        return new TasbihViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TasbihViewHolder holder, int position) {
        holder.position = position;
        populateHolder(holder, position);
    }

    /**
     * Fills title, count and both date lines. A parse failure is logged and leaves the date views
     * with their earlier text.
     */
    public void populateHolder(TasbihViewHolder holder, int position) {
        try {
            int type = getItemViewType(position);

            // Odd rows get the accent colour. Even rows get back the colours saved when the holder
            // was created, in case the holder showed accent text before.
            if (type == itemType) {
                holder.titleView.setTextColor(accentColor);
            } else {
                holder.titleView.setTextColor(holder.titleColors);
            }

            SavedPlace item = (SavedPlace) items.get(position);
            holder.titleView.setText(item.getTitle());
            holder.countView.setText(String.valueOf(item.getCount()));

            Date startAt = AppUtils.dateTimeFormatter.parse(item.getCreatedDate());
            Date endAt = AppUtils.dateTimeFormatter.parse(item.getModifiedDate());
            holder.startDateView.setText(context.getString(R.string.detailed_tasbih_start, startAt));
            holder.endDateView.setText(context.getString(R.string.detailed_tasbih_end, endAt));

            // Each bind replays the fade-in on the row.
            holder.itemView.startAnimation(
                    animator.getFadeIn());

        } catch (Exception ex) {
            LogHelper.logError(tag, "getView", ex);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // 🔀 choose layout type
        // based on position
        return position % 2 == 1
                ? itemType
                : 0;
    }

    /**
     * Action awaiting the confirm dialog's answer.
     */
    private enum TasbihAction{
        REPORT,
        REMOVE
    }

    public class TasbihViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        ColorStateList titleColors;
        TextView startDateView;
        TextView endDateView;
        TextView countView;
        ImageView shareButton;
        ImageView openButton;
        ImageView deleteButton;
        int holderIndex;
        int position;

        TasbihViewHolder(View itemView) {
            super(itemView);
            // holderIndex counts holders as they are created. position is replaced on each bind.
            position = holderIndex = holderCount++;

            titleView = itemView.findViewById(R.id.titleTex);
            titleColors = titleView.getTextColors();
            startDateView = itemView.findViewById(R.id.startDateText);
            endDateView = itemView.findViewById(R.id.endDateText);
            countView = itemView.findViewById(R.id.countText);
            shareButton = itemView.findViewById(R.id.tasbihShareBtn);
            openButton = itemView.findViewById(R.id.openBtn);
            deleteButton = itemView.findViewById(R.id.deleteBtn);

            // Each button gets its own listener tied to this holder. The position is read from the
            // holder at click time.
            shareButton.setOnClickListener(
                    new TasbihClickListener(holderIndex, this));
            openButton.setOnClickListener(
                    new TasbihClickListener(holderIndex, this));
            deleteButton.setOnClickListener(
                    new TasbihClickListener(holderIndex, this));
        }
    }

    private class TasbihClickListener
            implements View.OnClickListener, BooleanCallback {

        int holderId;
        TasbihViewHolder holder;
        Intent shareIntent;

        TasbihClickListener(int holderId, TasbihViewHolder holder) {
            this.holderId = holderId;
            this.holder = holder;
        }

        /**
         * A false answer does nothing. On true with REMOVE, the record is deleted by its id as a
         * string, and the row is removed only if the delete reports success.
         */
        @Override
        public void onResult(boolean result) {
            if (result)
                switch (pendingAction) {
                    case REMOVE: {
                        TasbihDataSource tbs = new TasbihDataSource(context);
                        if (tbs.removeTasbih(
                                String.valueOf(selectedId))) {
                            ToastUtils.showLayoutToast(context,
                                    context.getString(
                                            R.string.remove_tasbihs_approved,
                                            selectedTitle));

                            // The row is removed from the list before notifyItemRemoved, so the
                            // count already matches when RecyclerView reacts.
                            items.remove(selectedPosition);
                            notifyItemRemoved(selectedPosition);
                        }
                        break;
                    }
                    default:
                        break;
                }
        }

        @Override
        public void onClick(View v) {
            // The holder's bound index goes stale when a row above it is removed, so the position is
            // read from the adapter; a row being removed has none.
            if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
            selectedPosition = holder.getAdapterPosition();
            // Runs before every action, so open, delete and share all use this row's id, title and
            // detailText.
            readItem((SavedPlace) items.get(selectedPosition));

            if (v.getId() == R.id.openBtn) {
                Intent intent = new Intent(context, Tasbih.class);
                // The Tasbih screen receives the record id as an int extra under the key "ID".
                intent.putExtra("ID", selectedId);
                context.startActivity(intent);
            } else if (v.getId() == R.id.deleteBtn) {
                pendingAction = TasbihAction.REMOVE;

                String question = context.getString(
                        R.string.remove_tasbihs_prompt, selectedTitle);

                DialogHelper dialog = new DialogHelper(context);
                // The dialog answers through this listener's onResult, which uses the
                // pendingAction set just above.
                dialog.setListener(this);
                dialog.showConfirmDialog(question, true, null, null);

            } else if (v.getId() == R.id.tasbihShareBtn) {
                // Shares the detailText built by readItem above, and starts only if an intent was
                // returned.
                shareIntent = intentFactory
                        .createShareIntent("Tasbih", detailText);

                if (shareIntent != null)
                    context.startActivity(shareIntent);
            }
        }
    }
}
