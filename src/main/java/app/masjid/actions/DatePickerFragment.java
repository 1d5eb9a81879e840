package app.masjid.actions;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import app.callback.DateCallback;

import java.util.Calendar;

/**
 * The context must implement DateCallback, or the constructor throws ClassCastException.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener
{
    private Dialog mDialog;
    DateCallback listener;

    public DatePickerFragment(Context context)
    {
        listener = (DateCallback)context;
        mDialog = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Returns whatever setDialog stored, so setDialog must be called before the fragment is
        // shown.
        return mDialog;
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day)
    {
        Calendar date = Calendar.getInstance();
        // Sets the time to midnight with the zero-based month as the picker gives it. Seconds and
        // milliseconds keep their current values.
        date.set(year, month, day, 0, 0);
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
