/*
 * Robolectric tests of the DateConverter screen. They convert a Hijri date chosen with spinners
 * and a year field into a Gregorian date, convert a picked Gregorian date into a Hijri date, and
 * compute the difference between two picked dates, with the copy and share texts for each. Every
 * helper clicks and then idles the main looper, so results are on screen before they are read.
 * Spinner positions are zero-based, and so are DatePicker months.
 */
package com.talrevik.canadamosquesfinder.sections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.talrevik.canadamosquesfinder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.AppScreens;
import testsupport.TestApi;

@RunWith(RobolectricTestRunner.class)
public class DateConverterTest {

    private DateConverter screen;

    @Before
    public void setUp() throws Exception {
        TestApi.server();
        screen = Robolectric.buildActivity(DateConverter.class).setup().get();
    }

    @Test
    public void firstOfRamadan1446IsFirstOfMarch2025AndBack() {
        // Day position 0 is day 1, and month position 8 is the ninth month, Ramadan.
        hijri(0, 8, "1446");
        assertEquals("*Saturday Mar 1, 2025", text(R.id.gregorian_from_hijri_date));
        click(R.id.copy_hijri_date);
        // The copied text pairs the Hijri and English lines and keeps the leading asterisks
        // exactly as displayed.
        assertEquals("Hijri Date: *Sabt, 1 Ramadan 1446\nEnglish Date: *Saturday Mar 1, 2025", clipboard());

        // Month 2 in the picker is March, because picker months start at 0.
        pick(R.id.update_greg_date, 2025, 2, 1);
        assertEquals("Sat Mar 1, 2025|*Sabt, 1 Ramadan 1446|2025", AppScreens.texts(screen, R.id.gregorian_date, R.id.hijri_date, R.id.gregYear));
        click(R.id.share_gregorian_date);
        assertEquals("English Date: Sat Mar 1, 2025\nHijri Date: *Sabt, 1 Ramadan 1446", AppScreens.shared());
        // the picker's first day, 19 July 622, is the first Hijri day
        pick(R.id.update_greg_date, 622, 6, 19);
        assertTrue(text(R.id.hijri_date).endsWith(", 1 Muharram 1"));
    }

    @Test
    public void thirtiethOfShabanIsRefusedAndOfRamadanIsNot() {
        // Day position 29 is the 30th day, which Sha'ban 1446 does not have, so the result field
        // shows the invalid-month string and a toast explains why.
        hijri(29, 7, "1446");
        assertEquals(screen.getString(R.string.msg_invalid_hijri_month_proper), text(R.id.gregorian_from_hijri_date));
        assertEquals("Sha'ban 1446 has only 29 days.", AppScreens.lastToast());
        hijri(29, 8, "1446");
        // The 30th of Ramadan converts to Mar 30, 2025, which is 29 days after the 1st of Ramadan
        // on Mar 1.
        assertEquals("*Sunday Mar 30, 2025", text(R.id.gregorian_from_hijri_date));
    }

    @Test
    public void differenceOfTwoPickedDates() {
        pick(R.id.update_start_date, 2020, 0, 15);
        pick(R.id.update_end_date, 2021, 2, 31);
        // From Jan 15, 2020, one year reaches Jan 15, 2021, two months reach Mar 15, and the
        // remaining 16 days reach Mar 31.
        assertEquals("1 Year 2 Months 16 Days", text(R.id.date_diff));
        click(R.id.copy_date_diff);
        assertEquals("Start Date: Wed Jan 15, 2020\nEnd Date: Wed Mar 31, 2021\nDifference: 1 Year 2 Months 16 Days", clipboard());
        click(R.id.share_date_diff);
        // Sharing sends the same text that was copied.
        assertEquals(clipboard(), AppScreens.shared());

        pick(R.id.update_end_date, 2019, 11, 31);
        // An end date before the start gives a negative result: Dec 31, 2019 is 15 days before Jan
        // 15, 2020.
        assertEquals("-15 Days", text(R.id.date_diff));
    }

    private void hijri(int dayPosition, int monthPosition, String year) {
        ((Spinner) screen.findViewById(R.id.day_spinner)).setSelection(dayPosition);
        ((Spinner) screen.findViewById(R.id.month_spinner)).setSelection(monthPosition);
        ((TextView) screen.findViewById(R.id.hijriYear)).setText(year);
        click(R.id.convertHijriToGreg);
    }

    private void pick(int button, int year, int month, int day) {
        click(button);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based here, as with every DatePicker.
        picker.getDatePicker().updateDate(year, month, day);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the picker's listener update the screen before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return AppScreens.text(screen.findViewById(id));
    }

    private String clipboard() {
        return ((ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }
}
