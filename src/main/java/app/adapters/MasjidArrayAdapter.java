/*
 * Binds a list of Mosque objects into RecyclerView rows and turns taps on a row's buttons into
 * actions. Each click listener stores the tapped position and mosque in the adapter's
 * selectedPosition and selectedMasjid fields. It then passes the mosque and a chosen ActionType to
 * a SharedClickHandler, which was built with this adapter as its ResultLauncher. launch reads
 * those same two fields to update the mosque's flags and to refresh or remove the row, so it
 * depends on a click having set them first. Odd and even positions differ only in name colour and
 * slide direction.
 */
package app.adapters;

import app.address.Mosque;

import app.masjid.actions.AnimationHelper;
import app.masjid.actions.AppUtils;
import app.masjid.actions.LogHelper;
import app.masjid.actions.SharedClickHandler;
import app.masjid.actions.ToastUtils;

import app.model.ActionType;
import app.model.MainSection;

import app.callback.ResultLauncher;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.talrevik.canadamosquesfinder.MainActivity;
import com.talrevik.canadamosquesfinder.R;

import java.util.List;

public class MasjidArrayAdapter extends RecyclerView.Adapter<MasjidArrayAdapter.MasjidViewHolder> implements ResultLauncher {

    private Context context;
    /**
     * Raw list whose elements are cast to Mosque on each bind and click. It is the caller's own
     * list object, so removals in launch shrink the caller's list as well.
     */
    private List masjids;
    /**
     * View type that getItemViewType returns for odd positions; 0 marks even ones.
     */
    private final int itemType = 1;
    private final String tag = "MasjidArrayAdapter";
    /**
     * Bumped by each new MasjidViewHolder to give its holderIndex, so it counts holders created,
     * not rows.
     */
    private int holderCount;
    private int accentColor = 0;
    /**
     * Set by every click and read by launch, which therefore acts on the most recently tapped row.
     */
    private int selectedPosition;
    private Mosque selectedMasjid;
    /**
     * When true the row shows the unfavorite button and hides the favorite one; when false the
     * reverse.
     */
    private boolean inFavorites;
    private AnimationHelper animator;
    private SharedClickHandler actionHandler;

    /**
     * Any exception here is logged and swallowed, so fields after the failing step keep their
     * defaults.
     */
    public MasjidArrayAdapter(Context context, List data, boolean isFavPage) {
        try{

            masjids = data;
            this.context = context;
            inFavorites = isFavPage;
            accentColor = ContextCompat.getColor(
                    context, R.color.accentSeconadary);

            animator = new AnimationHelper(this.context, 0);
            // Gives the handler this adapter as its ResultLauncher, which is how launch is
            // reached.
            actionHandler = new SharedClickHandler(this.context, this);

        } catch (Exception ex) {
            LogHelper.logError(tag, "Constructor", ex);
        }
    }

    @Override
    public MasjidViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.masjid_details_r, parent, false);
        return new MasjidViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MasjidViewHolder holder, int position) {
        populateHolder(holder, position);
    }

    /**
     * Fills every view of the row from the Mosque at position. An exception is logged, which
     * leaves the row partly filled.
     */
    public void populateHolder(MasjidViewHolder holder, int position) {
        try {
            int type = getItemViewType(position);

            // Only odd rows set the accent colour. Because the view type equals the parity,
            // RecyclerView reuses a holder only for rows of the same type, so this colour never
            // reaches an even row.
            if (type == itemType) {
                holder.nameView.setTextColor(accentColor);
            }

            // A non-Mosque element throws ClassCastException, which the catch below logs.
            Mosque item = (Mosque) masjids.get(position);
            holder.masjidId = item.id;
            holder.masjidName = item.name;
            holder.nameView.setText(item.name);
            // Address, then the distance in bold. For example, address "12 Main St" and distance
            // "3 km" give "12 Main St <b>3 km</b>" before the markup is rendered.
            holder.addressView.setText(Html.fromHtml(
                    String.format("%s <b>%s</b>",
                            item.address,
                            item.distanceText)));

            // The alert button shows when alertsAvailable is true. The announcements button hides
            // when announcementCount is 0.
            holder.alertButton.setVisibility(
                    item.alertsAvailable ? View.VISIBLE : View.GONE);
            holder.announcementsButton.setVisibility(
                    item.announcementCount == 0 ? View.GONE : View.VISIBLE);
            // The actions grid shows only while actionsCollapsed is false. The expand click flips that
            // flag, so the grid keeps its state when the row is rebound.
            holder.actionsGrid.setVisibility(
                    item.actionsCollapsed ? View.GONE : View.VISIBLE);
            // Website, call, email and iqamah buttons each hide when their field is blank by
            // AppUtils.isBlank.
            holder.webButton.setVisibility(
                    AppUtils.isBlank(item.website) ? View.GONE : View.VISIBLE);
            holder.callButton.setVisibility(
                    AppUtils.isBlank(item.phone) ? View.GONE : View.VISIBLE);
            holder.emailButton.setVisibility(
                    AppUtils.isBlank(item.email) ? View.GONE : View.VISIBLE);
            holder.iqamahButton.setVisibility(
                    AppUtils.isBlank(item.iqamahText) ? View.GONE : View.VISIBLE);
            // Exactly one of the two favourite buttons is visible, chosen by inFavorites.
            holder.unfavoriteButton.setVisibility(
                    inFavorites
                            ? View.VISIBLE : View.GONE);
            holder.favoriteButton.setVisibility(
                    inFavorites
                            ? View.GONE : View.VISIBLE);
            // ic_favorites appears only outside the favourites page for a mosque that is not a
            // favourite. A favourite mosque on any other page gets ic_unfavorite.
            holder.favoriteButton.setImageResource(
                    !inFavorites && !item.isFavorite
                            ? R.drawable.ic_favorites
                            : R.drawable.ic_unfavorite);
            // The bell icon comes from MainActivity's subscribed set, keyed by the id as a
            // string, not from isSubscribed.
            holder.alertButton.setImageResource(
                    MainActivity.subscribedMasjidIds.contains(String.valueOf(item.id))
                            ? R.drawable.ic_bell
                            : R.drawable.ic_no_bell);

            // Runs on every bind, including the rebinds caused by notifyItemChanged in launch, so
            // a refreshed row slides in again. Odd rows come from the left and even rows from the
            // right.
            animator.show(holder.itemView,
                    type == itemType
                            ? AnimationHelper.TransitionType.SLIDE_IN_LEFT
                            : AnimationHelper.TransitionType.SLIDE_IN_RIGHT);
        } catch (Exception ex) {
            LogHelper.logError(tag, "setViewHolder", ex);
        }
    }

    @Override
    public int getItemCount() {
        return masjids.size();
    }

    /**
     * onCreateViewHolder ignores viewType and inflates one layout for both types. The type only
     * drives colour and slide direction, and it keeps odd and even holders in separate recycle
     * pools. For example, position 3 gives 1 and position 4 gives 0.
     */
    @Override
    public int getItemViewType(int position) {
        // 🔀 choose layout type
        // based on position
        return position % 2 == 1
                ? itemType
                : 0;
    }

    /**
     * Only the two favourite and two alert action types change anything; any other type is
     * ignored.
     */
    @Override
    public void launch(ActionType type, Object... args) {
        if (type == ActionType.ADD_FAVORITE
                || type == ActionType.DEL_FAVORITE) {
            // ADD_FAVORITE sets the flag to true and DEL_FAVORITE sets it to false.
            selectedMasjid.isFavorite =
                    type == ActionType.ADD_FAVORITE;

            // In the NEARYOU section the row stays and is only passed to notifyItemChanged(). In any other section
            // it is removed from the list.
            if (MainActivity.currentSection == MainSection.NEARYOU) {
                notifyItemChanged(selectedPosition);
            } else {
                // The row is removed from the list before notifyItemRemoved so that getItemCount
                // already matches when RecyclerView reacts.
                masjids.remove(selectedPosition);
                notifyItemRemoved(selectedPosition);
            }
        } else if (type == ActionType.ADD_ALERT
                || type == ActionType.REMOVE_ALERT) {
            selectedMasjid.isSubscribed =
                    type == ActionType.ADD_ALERT;
            // Subscribing also marks the mosque as a favourite, while REMOVE_ALERT leaves
            // isFavorite unchanged.
            if (type == ActionType.ADD_ALERT) {
                selectedMasjid.isFavorite = true;
            }
            notifyItemChanged(selectedPosition);

            // The first extra argument, when present, is logged and shown as a toast.
            if (args.length > 0) {
                LogHelper.logInfo(tag,
                        "itemProcessed", args[0].toString());
                ToastUtils.showToast(context, args[0].toString());
            }
        }
    }

    /**
     * An inner class, so each instance can read and bump the adapter's holderCount.
     */
    public class MasjidViewHolder extends RecyclerView.ViewHolder {
        TextView nameView, addressView;
        ImageView alertButton, announcementsButton;
        ImageView summaryButton, expandButton;
        ImageButton reportButton, shareButton;
        ImageButton callButton, webButton;
        ImageButton emailButton, mapButton;
        ImageButton favoriteButton, unfavoriteButton;
        ImageButton announcementButton, iqamahButton;
        GridLayout actionsGrid;
        /**
         * Assigned once at creation from the adapter counter. For example, the third holder
         * created gets 2.
         */
        int holderIndex = holderCount++;
        /**
         * Replaced on every bind with the bound mosque's name and id.
         */
        String masjidName;
        int masjidId;

        MasjidViewHolder(View itemView) {
            super(itemView);

            nameView = itemView.findViewById(R.id.nameView);
            addressView = itemView.findViewById(R.id.detailsView);
            alertButton = itemView.findViewById(R.id.alertButton);
            announcementsButton = itemView.findViewById(R.id.announcementsButton);
            summaryButton = itemView.findViewById(R.id.summaryButton);
            expandButton = itemView.findViewById(R.id.expandButton);
            shareButton = itemView.findViewById(R.id.shareBtn);
            reportButton = itemView.findViewById(R.id.reportBtn);
            callButton = itemView.findViewById(R.id.callBtn);
            webButton = itemView.findViewById(R.id.webBtn);
            emailButton = itemView.findViewById(R.id.emailBtn);
            mapButton = itemView.findViewById(R.id.mapBtn);
            favoriteButton = itemView.findViewById(R.id.favoriteBtn);
            unfavoriteButton = itemView.findViewById(R.id.unfavoriteBtn);
            announcementButton = itemView.findViewById(R.id.announcementBtn);
            iqamahButton = itemView.findViewById(R.id.iqamahBtn);
            actionsGrid = itemView.findViewById(R.id.actionsGrid);

            // Each button gets its own listener tied to this holder. The listener reads the
            // adapter position at click time, so recycling the holder needs no listener update.
            alertButton.setOnClickListener(new MasjidClickListener(this));
            announcementsButton.setOnClickListener(new MasjidClickListener(this));
            summaryButton.setOnClickListener(new MasjidClickListener(this));
            expandButton.setOnClickListener(new MasjidClickListener(this));

            announcementButton.setOnClickListener(new MasjidClickListener(this));
            iqamahButton.setOnClickListener(new MasjidClickListener(this));
            reportButton.setOnClickListener(new MasjidClickListener(this));
            shareButton.setOnClickListener(new MasjidClickListener(this));
            emailButton.setOnClickListener(new MasjidClickListener(this));
            callButton.setOnClickListener(new MasjidClickListener(this));
            webButton.setOnClickListener(new MasjidClickListener(this));
            mapButton.setOnClickListener(new MasjidClickListener(this));
            favoriteButton.setOnClickListener(new MasjidClickListener(this));
            unfavoriteButton.setOnClickListener(new MasjidClickListener(this));
        }
    }

    private class MasjidClickListener implements View.OnClickListener {

        final MasjidViewHolder holder;

        MasjidClickListener(final MasjidViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            // A row that was just removed and is still animating out has no position: nothing to do.
            if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
            // The live adapter position is used, so rows removed above this one do not shift the
            // lookup.
            selectedPosition = holder.getAdapterPosition();
            selectedMasjid = (Mosque) masjids.get(selectedPosition);

            // Maps the tapped view id to an action. The alert button chooses by isSubscribed, so a
            // mosque with isSubscribed false gives ADD_ALERT. The favourite button chooses by
            // isFavorite, the unfavourite button always gives DEL_FAVORITE, and the expand button
            // falls through to UN_ASSIGNED, which is never sent.
            ActionType actionType =
                    v.getId() == R.id.summaryButton
                            ? ActionType.SUMMARY
                            : v.getId() == R.id.announcementBtn
                            ? ActionType.ANNOUNCEMENT
                            : v.getId() == R.id.iqamahBtn
                            ? ActionType.IQAMAH
                            : v.getId() == R.id.reportBtn
                            ? ActionType.REPORT
                            : v.getId() == R.id.shareBtn
                            ? ActionType.SHARE
                            : v.getId() == R.id.callBtn
                            ? ActionType.CALL
                            : v.getId() == R.id.emailBtn
                            ? ActionType.EMAIL
                            : v.getId() == R.id.mapBtn
                            ? ActionType.OPEN_MAP
                            : v.getId() == R.id.webBtn
                            ? ActionType.WEB
                            : v.getId() == R.id.announcementsButton
                            ? ActionType.ALL_ANNOUNCEMENTS
                            : v.getId() == R.id.alertButton
                            ? selectedMasjid.isSubscribed
                            ? ActionType.REMOVE_ALERT
                            : ActionType.ADD_ALERT
                            : v.getId() == R.id.favoriteBtn
                            ? selectedMasjid.isFavorite
                            ? ActionType.DEL_FAVORITE
                            : ActionType.ADD_FAVORITE
                            : v.getId() == R.id.unfavoriteBtn
                            ? ActionType.DEL_FAVORITE
                            : ActionType.UN_ASSIGNED;

            // Every button except expand goes to the shared handler with the mosque and action
            // chosen above.
            switch (v.getId()) {
                case R.id.alertButton:
                case R.id.summaryButton:
                case R.id.announcementsButton:
                case R.id.announcementBtn:
                case R.id.iqamahBtn:
                case R.id.reportBtn:
                case R.id.shareBtn:
                case R.id.callBtn:
                case R.id.emailBtn:
                case R.id.mapBtn:
                case R.id.webBtn:
                case R.id.favoriteBtn:
                case R.id.unfavoriteBtn: {
                    actionHandler.handleClick(
                            selectedMasjid, actionType);
                    break;
                }

                case R.id.expandButton: {
                    // Animates the grid open or shut on this row only. The flag flip below makes
                    // the next bind show the same state.
                    animator.toggle(
                            holder.actionsGrid,
                            AnimationHelper.TransitionType.PUSH_DOWN_IN);

                    selectedMasjid.actionsCollapsed =
                            !selectedMasjid.actionsCollapsed;
                    break;
                }
            }
        }
    }
}
