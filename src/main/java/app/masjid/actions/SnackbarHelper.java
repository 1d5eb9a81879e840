/*
 * Builds and shows a Material Snackbar with optional styling. The two shorter constructors look up
 * the MasjidView in the Activity; the full constructor skips that lookup, so show falls back to
 * the Activity's content view. show applies text color, max lines, text size in sp and background
 * color only when they are non-zero or positive, so 0 keeps the Snackbar's own style. The context
 * must be an Activity.
 */
package app.masjid.actions;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.talrevik.canadamosquesfinder.R;

public class SnackbarHelper {

    private View anchorView;
    private Context context;
    private String message;
    private String actionText;
    private int maxLines;
    private int backgroundColor;
    private int textColor;
    private int textSize;
    /**
     * Snackbar treats 0 as LENGTH_LONG.
     */
    private int duration = 0;
    private int actionColor;

    public SnackbarHelper(Context context, String message) {
        this.context = context;
        this.message = message;
        findAnchorView();
    }

    public SnackbarHelper(Context context, String message, String actionText) {
        this.context = context;
        this.message = message;
        this.actionText = actionText;
        findAnchorView();
    }

    public SnackbarHelper(Context context, String message, String actionText, int backgroundColor, int textColor, int textSize, int duration) {
        this.context = context;
        this.message = message;
        this.actionText = actionText;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.textSize = textSize;
        this.duration = duration;
    }

    private void findAnchorView() {
        // Gives null when the current layout has no MasjidView; show then falls back to the
        // content view.
        anchorView = ((Activity) context).findViewById(R.id.MasjidView);
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public void show() {

        if (null == anchorView) {
            anchorView = ((Activity) context).findViewById(android.R.id.content);
        }
        // make a snack
        Snackbar snackbar = Snackbar.make(anchorView, message, duration)
                .setAction(actionText, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
        if( actionColor > 0 ) {
            snackbar.setActionTextColor(actionColor);
        }

        View view = snackbar.getView();
        TextView tv = view.findViewById(com.google.android.material.R.id.snackbar_text);
        // 0 means keep the default color.
        if (textColor != 0) {
            tv.setTextColor(textColor);
        }
        if (maxLines > 0) {
            tv.setMaxLines(maxLines);
        }
        if (textSize > 0) {
            // Size is in sp, so it scales with the user's font setting.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        }
        if (backgroundColor != 0) {
            view.setBackgroundColor(backgroundColor);
        }

        snackbar.show();
    }
}
