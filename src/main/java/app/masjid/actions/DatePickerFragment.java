/*
 * Dialog fragment that lets the user pick a date and passes it to the hosting Context through
 * DateCallback. onCreateDialog either returns a dialog handed in with setDialog or builds a
 * DatePickerDialog whose confirmation comes back through onDateSet.
 */
package app.masjid.actions;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import app.callback.DateCallback;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener
{
    private Dialog mDialog;
    DateCallback listener;

    public DatePickerFragment()
    {
    }

    /**
     * The Context must implement DateCallback, or the cast throws ClassCastException. onAttach
     * repeats the cast with the context the fragment is attached to.
     */
    public DatePickerFragment(Context context)
    {
        listener = (DateCallback)context;
        mDialog = null;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        listener = (DateCallback)context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Returns whatever setDialog stored. A fragment the system recreates has none, so it builds
        // a picker on today, which then takes the saved dialog's date.
        if (mDialog == null)
        {
            Calendar today = Calendar.getInstance();
            mDialog = new DatePickerDialog(requireContext(), this, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE));
        }
        return mDialog;
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day)
    {
        // Starts from now and overwrites year, month (0-based, as DatePicker gives it), day, hour
        // and minute; seconds and milliseconds keep the current time's values. E.g. month 0 and
        // day 15 give the 15th of January at 00:00.
        Calendar date = Calendar.getInstance();
        date.set(year, month, day, 0, 0);
        // No callback happens when no listener was set.
        if (listener != null)
        {
            listener.onDateSelected(date);
        }
    }

    public void setDialog(Dialog dialog)
    {
        mDialog = dialog;
    }
}
