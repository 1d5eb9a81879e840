/*
 * Shows long toasts in three ways: a plain Toast, a framed text toast built in code, and a toast
 * from the custom_toast_layout resource. showToast picks the built toast for messages of 80 or
 * more characters on Android 12 (S) and later, and the plain one otherwise. Both custom variants
 * set their own view, and any failure is logged and swallowed.
 */
package app.masjid.actions;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.talrevik.canadamosquesfinder.R;

public abstract class ToastUtils {
    /**
     * Shared by all calls; set only after showCustomToast succeeds, so it is null until then and
     * later holds the last caller's class name.
     */
    private static String tag;

    public static void showToast(Context context, CharSequence message) {

        // For example, 100 characters on API 31 gives the built toast, 100 on API 30 gives a plain
        // one, and 20 characters always gives a plain one.
        if (message.length() >= 80 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            showCustomToast(context, message);
        } else {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    public static void showCustomToast(Context context, CharSequence message) {
        try {
            LinearLayout layout = new LinearLayout(context);
            layout.setBackgroundResource(R.drawable.toast_frame);
            // Padding is in pixels, not dp.
            layout.setPadding(50, 50, 50, 50);

            TextView lblMessage = new TextView(context);
            lblMessage.setTextColor(ContextCompat.getColor(context, R.color.white));
            lblMessage.setTextSize(15);

            lblMessage.setGravity(Gravity.CENTER_VERTICAL);

            lblMessage.setText(message);

            layout.addView(lblMessage);

            Toast toast = new Toast(context);
            toast.setView(layout);
            toast.setGravity(Gravity.BOTTOM, 0, 50);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.show();

            tag = context.getClass().getName();
            // Drops the package part; for example, "a.b.HomeActivity" becomes "HomeActivity".
            tag = tag.substring(tag.lastIndexOf(".") + 1);
        } catch (Exception e) {
            LogHelper.logError(tag, "onCreate", e);
        }
    }

    public static void showLayoutToast(Context context, CharSequence message){
        try {
            // The context is cast to Activity for the inflater and the container lookup, so a
            // non-Activity context ends in the catch.
            View layout = ((Activity) context).getLayoutInflater().inflate(R.layout.custom_toast_layout, (ViewGroup) ((Activity) context).findViewById(R.id.CustomToastContainer));
            TextView tvToastMessage = layout.findViewById(R.id.TvToastMessage);
            tvToastMessage.setText(message);
            // The Toast itself is created with the application context.
            Toast toast = new Toast(context.getApplicationContext());
            toast.setGravity(Gravity.BOTTOM, 0, 50);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();
        } catch (Exception e) {
            LogHelper.logError(tag, "showCustomizedLayout", e);
        }
    }

}
