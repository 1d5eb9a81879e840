/*
 * Hands a selected date back to the caller as a Calendar.
 */
package app.callback;

import java.util.Calendar;

public interface DateCallback {
    void onDateSelected(Calendar date);
}
