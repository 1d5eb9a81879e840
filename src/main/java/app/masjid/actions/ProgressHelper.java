/*
 * Keeps one ProgressDialog per helper: showProgress closes it if open, sets the new message and
 * shows it again, and dismissProgress closes it only while it is showing.
 */
package app.masjid.actions;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressHelper
{
    private final ProgressDialog progressDialog;
    private final Context context;
    public ProgressHelper(Context context)
    {
        this.context = context;
        progressDialog = new ProgressDialog(context);
    }

    public void dismissProgress()
    {
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
    }

    public void showProgress(String message)
    {
        dismissProgress();
        progressDialog.setMessage(message);
        progressDialog.show();
    }
}
