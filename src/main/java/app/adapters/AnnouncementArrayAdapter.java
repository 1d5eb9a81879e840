/*
 * Shows announcements in a RecyclerView, one EventRecord per row, and lets the user share one
 * through an intent. The constructor casts the context to Activity and builds the intent helper
 * and a UTC date formatter. onCreateViewHolder inflates a row whose holder attaches its own
 * ShareClickListener to the share button. onBindViewHolder passes through bindItem to
 * populateItem, which hides blank text views and formats the date. On a share tap the listener
 * reads the holder's current position, stores that item and position in adapter fields, and builds
 * plain-text and HTML bodies for IntentHelper.createAnnouncementIntent.
 */
package app.adapters;

import app.address.EventRecord;
import app.masjid.actions.AppUtils;
import app.masjid.actions.IntentHelper;
import app.masjid.actions.LogHelper;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrevik.canadamosquesfinder.R;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Binds a list of EventRecord items. The name, teaser, message and sender fill the title, body,
 * detail and source views, and a share button sends the same fields.
 */
public class AnnouncementArrayAdapter extends RecyclerView.Adapter {

    /**
     * Raw list whose elements are cast to EventRecord both on bind and on share. Any other element
     * type throws ClassCastException: uncaught in populateItem, caught and logged in onClick.
     */
    private List announcements;
    private Activity activity;
    private Context context;
    private int accentColor = 0;

    /**
     * Set only in the constructor, with a UTC zone so the literal UTC suffix in the pattern
     * matches the printed time.
     */
    private SimpleDateFormat dateFormat;
    private final int viewType = 1;
    /**
     * Set by ShareClickListener from the tapped holder's position just before the share intent is
     * built.
     */
    private EventRecord selectedAnnouncement;
    private int selectedPosition;
    /**
     * Created in the constructor from the same context and used only to build the share intent.
     */
    public IntentHelper intentHelper;
    private final String tag = "AnnouncementArrayAdapter";


    @Override
    public int getItemViewType(int position) {
        // Odd positions return 1 and even positions return 0, so position 3 gives 1 and position 4
        // gives 0. Both values inflate the same layout in onCreateViewHolder.
        return position % 2 == 1 ? viewType :  0;
    }

    /**
     * One instance per view holder, keeping that holder so the position is read at click time. A
     * recycled holder rebound to another row therefore shares the row it currently shows.
     */
    private class ShareClickListener implements View.OnClickListener {

        final AnnouncementViewHolder holder;

        ShareClickListener(AnnouncementViewHolder viewHolder) {
            holder = viewHolder;
        }

        @Override
        public void onClick(View view) {
            try {
                // getAdapterPosition gives -1 when the holder has no current position, and
                // announcements.get(-1) then throws; the catch below logs it and no intent starts.
                selectedPosition = holder.getAdapterPosition();
                selectedAnnouncement = (EventRecord) announcements.get(selectedPosition);
                // Only the share button id is handled; a click from any other view matches no case
                // and does nothing.
                switch (view.getId()) {
                    case R.id.share_item_btn:

                        String subject = selectedAnnouncement.getName();
                        String teaser = selectedAnnouncement.getTeaser();
                        String message = selectedAnnouncement.getMessage();
                        String sender =  selectedAnnouncement.getSender();
                        final String nl = "\n\n";
                        // The plain-text body is teaser, message and sender, each separated by a
                        // blank line, followed by the promotional line.
                        String textSubject = teaser + nl + message + nl + sender;
                        textSubject += nl + "Announcement provided by Masjid Finder App by Sample Dev. Get it on Google Play Store!\n" +
                                "\nhttp://play.google.com/store/apps/details?id=com.exampledev.canadamosquesfinder";
                        // The HTML puts the subject in h1, the teaser in h2 and the message in a
                        // paragraph, then appends the sender and link paragraphs before closing
                        // the tags.
                        String htmlSubject = String.format("<html><body><h1>%s</h1><h2>%s</h2><p>%s</p>",
                                subject,
                                teaser,
                                message);
                        // The sender is shown in the HTML as the "From:" line.
                        htmlSubject += "<p>From: " + sender + "</p>";
                        htmlSubject += "<p><a href=\"http://play.google.com/store/apps/details?id=com.exampledev.canadamosquesfinder" +
                                "\">Announcement provided by Masjid Finder App by Sample Dev. Get it on Google Play Store!</a></p>";
                        htmlSubject += "</body></html>";

                        // The subject and teaser are passed along with both bodies. If starting
                        // the activity fails, the exception is caught and logged below.
                        activity.startActivity(intentHelper.createAnnouncementIntent(subject,
                                teaser,
                                textSubject,
                                htmlSubject));
                        break;
                }
            } catch(Exception e) {
                LogHelper.logError(tag, "onClick", e);
            }
        }
    }

    /**
     * The context must be an Activity. The cast runs first, so any other context throws before any
     * field is set, and the error is only logged.
     */
    public AnnouncementArrayAdapter(Context context, List announcements) {
        try {
            this.activity = (Activity) context;
            this.announcements = announcements;
            this.context = context;
            accentColor = androidx.core.content.ContextCompat.getColor(context, R.color.colorAccentDark);
            intentHelper = new IntentHelper(context);
            // Locale.CANADA fixes the language of the day and month names no matter what the
            // device locale is.
            dateFormat = new SimpleDateFormat("E MMM d yyyy HH:mm 'UTC'", Locale.CANADA);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        } catch (Exception e) {
            LogHelper.logError(tag, "Constructor", e);
        }
    }

    /**
     * Looks up the six views once per holder and attaches the share listener here, so binding
     * never adds listeners.
     */
    public class AnnouncementViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        TextView bodyView;
        TextView detailView;
        TextView sourceView;
        TextView dateView;
        ImageButton shareButton;

        AnnouncementViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.announcement_name);
            bodyView = (TextView) view.findViewById(R.id.announcement_desc);
            detailView = (TextView) view.findViewById(R.id.announcement_details);
            sourceView = (TextView) view.findViewById(R.id.announcement_source);
            dateView = (TextView) view.findViewById(R.id.announcement_date);
            shareButton = (ImageButton) view.findViewById(R.id.share_item_btn);
            ShareClickListener clickListener = new ShareClickListener(this);
            shareButton.setOnClickListener(clickListener);
        }
    }

    @Override
    public AnnouncementViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both view types inflate the same layout. attachToRoot is false because RecyclerView
        // attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.announcement_list_item, parent, false);
        return new AnnouncementViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((AnnouncementViewHolder) holder, position);
    }

    public void bindItem(AnnouncementViewHolder holder, int position) {
        populateItem(holder, position);
    }

    public void populateItem(AnnouncementViewHolder holder, int position) {

        getItemViewType(position);
        EventRecord record = (EventRecord) announcements.get(position);

        // A blank field sets its view to GONE, so an empty teaser leaves no gap. Visibility is set
        // on every bind because a recycled holder keeps the previous row's state.
        holder.titleView.setVisibility(AppUtils.isBlank(record.getName()) ? View.GONE : View.VISIBLE);
        holder.bodyView.setVisibility(AppUtils.isBlank(record.getTeaser()) ? View.GONE : View.VISIBLE);
        holder.detailView.setVisibility(AppUtils.isBlank(record.getMessage()) ? View.GONE : View.VISIBLE);
        holder.sourceView.setVisibility(AppUtils.isBlank(record.getSender()) ? View.GONE : View.VISIBLE);

        holder.titleView.setText(record.getName());
        holder.bodyView.setText(record.getTeaser());
        holder.detailView.setText(record.getMessage());
        holder.sourceView.setText(record.getSender());
        // The date view is never hidden and is always formatted with the shared UTC dateFormat.
        holder.dateView.setText(dateFormat.format(record.getEventDate()));
    }

    @Override
    public int getItemCount() {
        // Reads the size of the stored list reference, so changes made to that same list show up
        // after the adapter is notified.
        return announcements.size();
    }
}
