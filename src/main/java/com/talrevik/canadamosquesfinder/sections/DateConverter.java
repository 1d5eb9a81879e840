/*
 * Screen with three date tools: a Gregorian date converted to Hijri, a Hijri day, month and year
 * converted to Gregorian, and the span between a start and an end date. A single onClick method
 * routes every button by view id. The three date-picker buttons record a PickerMode, and
 * onDateSelected uses it to send the chosen Calendar to the Gregorian, start or end state. Results
 * are kept in string fields that the copy and share buttons format later, so a conversion must
 * succeed before its copy or share works. onCreate finds the views, builds the spinners, registers
 * listeners and a debounced year-field watcher, then fills all three tools with today's values.
 */
package com.talrevik.canadamosquesfinder.sections;

import app.address.DateDisplay;

import app.callback.DateCallback;

import app.masjid.actions.AppConfig;
import app.masjid.actions.AppUtils;
import app.masjid.actions.DatePickerFragment;
import app.masjid.actions.IntentHelper;
import app.masjid.actions.LogHelper;
import app.masjid.actions.SnackbarHelper;
import app.masjid.actions.ToastUtils;

import org.joda.time.IllegalFieldValueException;
import org.joda.time.LocalDate;

import android.app.DatePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.talrevik.canadamosquesfinder.R;

import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DateConverter extends AppCompatActivity implements View.OnClickListener, DateCallback {
    private String tag;
    private Context context;

    private ClipboardManager clipboard;
    private IntentHelper shareHelper;

    /**
     * Last Hijri input read from the widgets. These are kept as fields so the
     * IllegalFieldValueException handler can name the month and year in its message.
     */
    private int selectedDay;
    private int selectedMonth;
    private int selectedYear;

    /**
     * Last accepted Gregorian year. It is reused when the year field is blank.
     */
    private int gregorianYear;
    /**
     * Set to 19 July 622 in onCreate. A typed year of 622 is compared against it.
     */
    private LocalDate epochDate;

    /**
     * Holds the Gregorian tool's current date. It is replaced by picker results and by the today
     * button, and updated in place when a year is typed.
     */
    private Calendar gregorianCalendar;
    private Calendar startCalendar;
    private Calendar endCalendar;

    /**
     * hijriConversion is the last Gregorian-to-Hijri result. gregorianConversion is the last
     * Hijri-to-Gregorian result and is set to null after a failed conversion.
     */
    private DateDisplay hijriConversion;
    private DateDisplay gregorianConversion;

    /**
     * Cached output strings, read later by the copy and share actions.
     */
    private String gregorianDate;
    private String hijriDate;
    private String gregorianFromHijri;
    private String startDate;
    private String endDate;
    private String differenceText;

    private TextView gregorianResultView;
    private TextView hijriResultView;
    private TextView gregorianFromHijriView;
    private EditText gregorianInput;
    private Spinner daySpinner;
    private Spinner monthSpinner;
    private TextView yearView;

    private TextView startDateView;
    private TextView endDateView;
    private TextView differenceView;

    /**
     * Only used to build dayNumbers, the day spinner's items; spinner position p stands for day p
     * + 1.
     */
    private List dayList;
    private Integer[] dayNumbers;
    private String[] monthNames;

    private View convertButton;
    private ImageView gregorianPickButton;
    private ImageView startPickButton;
    private ImageView endPickButton;
    private ImageView todayButton;
    private ImageView hijriTodayButton;
    private ImageView resetDifferenceButton;

    private ImageView copyGregorianButton;
    private ImageView copyHijriButton;
    private ImageView copyDifferenceButton;
    private ImageView shareGregorianButton;
    private ImageView shareHijriButton;
    private ImageView shareDifferenceButton;

    /**
     * Set when a picker opens and read when its date comes back, so only one picker's target is
     * tracked at a time.
     */
    private PickerMode pickerMode;

    private enum PickerMode {
        GREG,
        START,
        END
    }

    /**
     * textChanged is true when the call comes from typing in the year field and false when it
     * comes from the picker or the today button. Typing moves the calendar to the typed year and
     * keeps its month and day. Otherwise the calendar's year wins and is written back into the
     * field. Example: the calendar is on 29 February 2024 and 2023 is typed, so set(2023, 1, 29)
     * rolls over and 1 March 2023 is converted.
     */
    private void convertGregorianToHijri(boolean textChanged) {
        try {
            String gYear = gregorianInput.getEditableText().toString().trim();
            // Text that is not a number makes parseInt throw. The catch only logs it, so both
            // result views keep their previous text.
            gregorianYear = AppUtils.isBlank(gYear) ? gregorianYear : Integer.parseInt(gYear);

            gregorianYear = AppUtils.pickAdjusted(gregorianYear, 622,
                    9522, true, false);
            int year = gregorianCalendar.get(Calendar.YEAR);
            int month = gregorianCalendar.get(Calendar.MONTH);
            int day = gregorianCalendar.get(Calendar.DAY_OF_MONTH);

            boolean yearChanged = gregorianYear != year;
            // setText below triggers the TextWatcher, which runs this method again about a second
            // later with textChanged true. By then the years match, so the output is only
            // recomputed.
            if (!textChanged && yearChanged) {
                gregorianYear = year;
                gregorianInput.setText(String.format("%s", year));
            } else if (yearChanged) {
                // Year 622 is special-cased against epochDate. When typedDate.isBefore(epochDate) holds, the
                // date is moved to 19 July, the same day the Gregorian picker uses as its minimum.
                if (gregorianYear == 622) {
                    // Joda months are 1-based, hence month + 1 on the zero-based Calendar month.
                    LocalDate typedDate = new LocalDate(gregorianYear, month + 1, day);
                    if (typedDate.isBefore(epochDate)) {
                        day = 19; // Calendar months are zero-based, so 6 is July
                        month = 6;
                    }
                }
                gregorianCalendar.set(gregorianYear, month, day);
                // 29 February in a common year rolls over to 1 March, so both are read back.
                month = gregorianCalendar.get(Calendar.MONTH);
                day = gregorianCalendar.get(Calendar.DAY_OF_MONTH);
            }

            gregorianDate = String.format("%s", AppUtils.dateFormatter.format(gregorianCalendar.getTime()));
            // createDatePair takes a 1-based month, so month + 1 is passed.
            hijriConversion = AppUtils.createDatePair(gregorianYear, month + 1, day);
            hijriDate = hijriConversion.fullHijriDate;

            hijriResultView.setText(hijriDate);
            gregorianResultView.setText(gregorianDate);
        } catch (Exception ex) {
            LogHelper.logError(tag, "convertGregorianToHijri", ex);
        }
    }

    /**
     * Spinner positions are 0-based, so 1 is added to get the day and month. The year text must be
     * non-blank, at most four characters and at least 1. Example: the first position on both
     * spinners with year 1445 calls createDatePairReversed(1445, 1, 1). Any failure falls through
     * to the reset at the end.
     */
    private void convertHijriToGregorian() {
        try {
            selectedDay = daySpinner.getSelectedItemPosition() + 1;
            selectedMonth = monthSpinner.getSelectedItemPosition() + 1;

            String yearText = yearView.getEditableText().toString();
            // A short non-numeric entry such as "12a" passes this check, makes parseInt throw, and
            // ends in the generic catch and the invalid-date message.
            if (AppUtils.isBlank(yearText) || yearText.length() > 4) {
                ToastUtils.showLayoutToast(context, "Please provide a proper year");
                return;
            }

            selectedYear = Integer.parseInt(yearText);
            if (selectedYear < 1) {
                ToastUtils.showLayoutToast(context, "Year cannot be less than 1");
                return;
            }

            gregorianConversion = AppUtils.createDatePairReversed(selectedYear, selectedMonth, selectedDay);
            gregorianFromHijri = gregorianConversion.gregorianLabel;

            gregorianFromHijriView.setText(gregorianFromHijri);
            // Only a successful conversion returns here, which skips the reset below.
            return;
        } catch (IllegalFieldValueException hcex) {
            LogHelper.logError(tag, "convertHijriToGreg-FV", hcex);

            if (selectedDay == 30)
                ToastUtils.showLayoutToast(context, getString(R.string.msg_invalid_hijri_month_long,
                    AppConfig.islamicMonthNames[selectedMonth - 1], selectedYear));
        } catch (Exception ex) {
            LogHelper.logError(tag, "convertHijriToGreg", ex);
        }

        // With this null, a later copy or share of the Hijri result throws inside onClick and is
        // only logged.
        gregorianConversion = null;
        gregorianFromHijriView.setText(R.string.msg_invalid_hijri_month_proper);
    }

    /**
     * Puts the text on the clipboard as labelled plain text, then shows it in a snackbar as
     * confirmation.
     */
    private void copyToClipboard(String dateInfo) {
        ClipData dateResult = ClipData.newPlainText("Date Conversion (Masjid Finder)", dateInfo);
        clipboard.setPrimaryClip(dateResult);

        SnackbarHelper sh = new SnackbarHelper(context, dateInfo);
        sh.show();
    }

    /**
     * Builds two labelled lines, for example ("Hijri", X, "English", Y) gives "Hijri Date: X" and
     * "English Date: Y" separated by a newline.
     */
    private String formatResult(String type1, String result1, String type2, String result2) {
        return String.format("%s Date: %s\n%s Date: %s", type1, result1, type2, result2);
    }

    /**
     * Converts both calendars to Joda LocalDate, which keeps only the date part, and passes start
     * then end to formatDateSpan. A failure only logs and leaves the old text.
     */
    private void updateDifference() {
        try {
            LocalDate start = new LocalDate(startCalendar);
            LocalDate end = new LocalDate(endCalendar);
            differenceText = AppUtils.formatDateSpan(start, end);

            differenceView.setText(differenceText);
        } catch (Exception ex) {
            LogHelper.logError(tag, "getDateDifference", ex);
        }
    }

    /**
     * Reads what the three views show now, not the cached fields, so the result matches the
     * screen.
     */
    private String buildDifferenceText() {
        return String.format("Start Date: %s\nEnd Date: %s\nDifference: %s",
                startDateView.getText(), endDateView.getText(), differenceView.getText());
    }

    /**
     * The end date is today, and the start is ten years, one month and five days earlier. Example:
     * on 15 March the start becomes 10 February of the year ten years before.
     */
    private void resetDifferenceDates() {
        endCalendar = Calendar.getInstance();
        startCalendar = Calendar.getInstance();
        startCalendar.add(Calendar.YEAR, -10);
        startCalendar.add(Calendar.MONTH, -1);
        startCalendar.add(Calendar.DAY_OF_MONTH, -5);

        startDate = String.format("%s", AppUtils.dateFormatter.format(startCalendar.getTime()));
        endDate = String.format("%s", AppUtils.dateFormatter.format(endCalendar.getTime()));

        startDateView.setText(startDate);
        endDateView.setText(endDate);

        updateDifference();
    }

    private void resetGregorianToToday() {
        gregorianCalendar = Calendar.getInstance();
        // Passes false so the new calendar's year overwrites the year field.
        convertGregorianToHijri(false);
    }

    /**
     * Converts today's Gregorian date to Hijri to fill the input widgets. The Hijri day and month
     * are 1-based, so 1 is subtracted for spinner positions. It then runs the reverse conversion,
     * which reads those widgets back.
     */
    private void resetHijriToToday() {
        LocalDate today = new LocalDate();

        DateDisplay dd = AppUtils.createDatePair(today.getYear(), today.getMonthOfYear(), today.getDayOfMonth());
        daySpinner.setSelection(dd.hijriDay - 1);
        monthSpinner.setSelection(dd.hijriMonth - 1);
        yearView.setText(String.format("%s", dd.hijriYear));
        convertHijriToGregorian();
    }

    private void shareText(String subject, String text) {
        Intent shareIntent = shareHelper.createShareIntent(subject, text);
        // A null intent from IntentHelper is skipped, so nothing starts.
        if (shareIntent != null) {
            context.startActivity(shareIntent);
        }
    }

    /**
     * Each reset sets up its own tool's state and views, and none depends on the others having
     * run.
     */
    private void initDefaults() {
        resetGregorianToToday();
        resetHijriToToday();
        resetDifferenceDates();
    }

    /**
     * Resource ids are copied into local finals and compared with an if chain rather than a
     * switch. Any exception from an action is logged here.
     */
    @Override
    public void onClick(View v) {
        try {
            int vid = v.getId();

            final int convertHijriToGreg = R.id.convertHijriToGreg;
            final int updateStartDate = R.id.update_start_date;
            final int updateEndDate = R.id.update_end_date;
            final int updateGregDate = R.id.update_greg_date;
            final int todayGreg = R.id.today_greg_date;
            final int todayHijri = R.id.today_hijri_date;
            final int resetDateDiff = R.id.reset_date_diff;

            final int shareGregDate = R.id.share_gregorian_date;
            final int shareHijriDate = R.id.share_hijri_date;
            final int shareDateDiff = R.id.share_date_diff;

            final int copyGregDate = R.id.copy_gregorian_date;
            final int copyHijriDate = R.id.copy_hijri_date;
            final int copyDateDiff = R.id.copy_date_diff;

            // All three picker buttons share this path. Each opens the dialog at its own stored
            // date and records the target in pickerMode for onDateSelected.
            if (vid == updateGregDate || vid == updateStartDate || vid == updateEndDate) {
                pickerMode = (vid == updateGregDate) ? PickerMode.GREG :
                    ((vid == updateStartDate) ? PickerMode.START : PickerMode.END);

                Calendar dlgInitDate = pickerMode == PickerMode.GREG ? gregorianCalendar :
                    (pickerMode == PickerMode.START ? startCalendar : endCalendar);

                // The Gregorian picker starts at 19 July 622 (month 6 is July, zero-based), and
                // the difference pickers start at 1 January of year 1. The time of day comes from
                // the current instant.
                Calendar minDate = Calendar.getInstance();
                if (pickerMode == PickerMode.GREG) {
                    minDate.set(622, 6, 19);
                } else {
                    minDate.set(1, 0, 1);
                }

                int dlgInitYear = dlgInitDate.get(Calendar.YEAR);
                int dlgInitMonth = dlgInitDate.get(Calendar.MONTH);
                int dlgInitDay = dlgInitDate.get(Calendar.DAY_OF_MONTH);

                // The picked date comes back through onDateSelected, which this activity
                // implements.
                DatePickerFragment datePicker = new DatePickerFragment(context);

                DatePickerDialog datePickerDialog = new DatePickerDialog(context, datePicker,
                        dlgInitYear, dlgInitMonth, dlgInitDay);

                DatePicker dp = datePickerDialog.getDatePicker();
                dp.setMinDate(minDate.getTimeInMillis());
                dp.updateDate(dlgInitYear, dlgInitMonth, dlgInitDay);

                datePicker.setDialog(datePickerDialog);

                datePicker.show(getSupportFragmentManager(),
                        "Select Date...");
            } else if (vid == convertHijriToGreg) {
                convertHijriToGregorian();
            } else if (vid == shareGregDate) {
                // In shared and copied text, "English" labels the Gregorian date.
                String gToHResult = formatResult("English", gregorianDate, "Hijri", hijriDate);
                shareText("Converted From English", gToHResult);
            } else if (vid == shareHijriDate) {
                // gregorianConversion is only set by a successful Hijri conversion and cleared by
                // a failed one. Without one, this throws and the catch below just logs.
                String hToGResult = formatResult("Hijri", gregorianConversion.fullHijriDate, "English", gregorianFromHijri);
                shareText("Converted From Hijri", hToGResult);
            } else if (vid == shareDateDiff) {
                String diffResult = buildDifferenceText();
                shareText("Dates Difference", diffResult);
            } else if (vid == copyGregDate) {
                String gToHResult = formatResult("English", gregorianDate, "Hijri", hijriDate);
                copyToClipboard(gToHResult);
            } else if (vid == copyHijriDate) {
                String hToGResult = formatResult("Hijri", gregorianConversion.fullHijriDate, "English", gregorianFromHijri);
                copyToClipboard(hToGResult);
            } else if (vid == copyDateDiff) {
                String diffResult = buildDifferenceText();
                copyToClipboard(diffResult);
            } else if (vid == todayGreg) {
                resetGregorianToToday();
            } else if (vid == todayHijri) {
                resetHijriToToday();
            } else if (vid == resetDateDiff) {
                resetDifferenceDates();
            }
        } catch (Exception ex) {
            LogHelper.logError(tag, "onClick", ex);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            tag = this.getClass().getSimpleName();
            context = this;

            setContentView(R.layout.date_converter);

            gregorianResultView = findViewById(R.id.gregorian_date);

            startDateView = findViewById(R.id.start_date);
            endDateView = findViewById(R.id.end_date);

            hijriResultView = findViewById(R.id.hijri_date);
            gregorianFromHijriView = findViewById(R.id.gregorian_from_hijri_date);

            differenceView = findViewById(R.id.date_diff);

            gregorianInput = findViewById(R.id.gregYear);
            convertButton = findViewById(R.id.convertHijriToGreg);

            gregorianPickButton = findViewById(R.id.update_greg_date);
            startPickButton = findViewById(R.id.update_start_date);
            endPickButton = findViewById(R.id.update_end_date);

            todayButton = findViewById(R.id.today_greg_date);
            hijriTodayButton = findViewById(R.id.today_hijri_date);
            resetDifferenceButton = findViewById(R.id.reset_date_diff);

            copyGregorianButton = findViewById(R.id.copy_gregorian_date);
            copyHijriButton = findViewById(R.id.copy_hijri_date);
            copyDifferenceButton = findViewById(R.id.copy_date_diff);

            shareGregorianButton = findViewById(R.id.share_gregorian_date);
            shareHijriButton = findViewById(R.id.share_hijri_date);
            shareDifferenceButton = findViewById(R.id.share_date_diff);

            daySpinner = findViewById(R.id.day_spinner);
            monthSpinner = findViewById(R.id.month_spinner);
            yearView = findViewById(R.id.hijriYear);

            // Feeds the day spinner. Every month offers day 30, and an invalid combination is
            // reported by convertHijriToGregorian.
            dayList = AppUtils.rangeList(1, 30);
            dayNumbers = (Integer[]) dayList.toArray(new Integer[0]);
            monthNames = this.getResources().getStringArray(R.array.month_names);

            // Create an ArrayAdapter using the day numbers and the spinner item layout
            ArrayAdapter adapter = new ArrayAdapter(this, R.layout.spinner_item, dayNumbers);
            // Specify the layout to use when the list of choices appears
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Apply the adapter to the spinner
            daySpinner.setAdapter(adapter);

            // Create an ArrayAdapter using the string array and the spinner item layout
            ArrayAdapter<CharSequence> monthAdapter = ArrayAdapter.createFromResource(this,
                    R.array.month_names, R.layout.spinner_item);

            // Specify the layout to use when the list of choices appears
            monthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Apply the adapter to the spinner
            monthSpinner.setAdapter(monthAdapter);

            convertButton.setOnClickListener(this);
            gregorianPickButton.setOnClickListener(this);
            startPickButton.setOnClickListener(this);
            endPickButton.setOnClickListener(this);
            todayButton.setOnClickListener(this);
            hijriTodayButton.setOnClickListener(this);
            resetDifferenceButton.setOnClickListener(this);

            copyGregorianButton.setOnClickListener(this);
            copyHijriButton.setOnClickListener(this);
            copyDifferenceButton.setOnClickListener(this);
            shareGregorianButton.setOnClickListener(this);
            shareHijriButton.setOnClickListener(this);
            shareDifferenceButton.setOnClickListener(this);

            shareHelper = new IntentHelper(this);
            clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

            ActionBar actionBar = this.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(R.string.date_converter);
            }

            // Debounces typing: each edit cancels the pending timer and starts a new one, so the
            // conversion runs once, one second after the last change.
            gregorianInput.addTextChangedListener(new TextWatcher() {
                private Timer timer = new Timer();
                private final long DELAY = 1000; // Milliseconds

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }
                @Override
                public void afterTextChanged(final Editable s) {
                    timer.cancel();
                    timer = new Timer();
                    timer.schedule(
                            new TimerTask() {
                                @Override
                                public void run() {
                                    // Views may only be updated on the UI thread
                                    runOnUiThread(() -> convertGregorianToHijri(true));
                                }
                            },
                            DELAY
                    );
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            });

            // Set before initDefaults, so it is already in place when any conversion runs.
            epochDate = new LocalDate(622, 7, 19);

            // Runs last because the resets write to views and adapters set up above.
            initDefaults();
        } catch (Exception ex) {
            LogHelper.logError(tag, "onCreate", ex);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Keeps the picker's Calendar object itself in the field that pickerMode selects. Start and
     * end changes recompute the difference immediately.
     */
    @Override
    public void onDateSelected(Calendar selectedDate) {
        try {
            if (pickerMode == PickerMode.GREG) {
                gregorianCalendar = selectedDate;
                // Passes false so the picked year replaces whatever was typed in the year field.
                convertGregorianToHijri(false);
            } else if (pickerMode == PickerMode.START) {
                startCalendar = selectedDate;
                startDate = String.format("%s", AppUtils.dateFormatter.format(startCalendar.getTime()));
                startDateView.setText(startDate);

                updateDifference();
            } else if (pickerMode == PickerMode.END) {
                endCalendar = selectedDate;
                endDate = String.format("%s", AppUtils.dateFormatter.format(endCalendar.getTime()));
                endDateView.setText(endDate);

                updateDifference();
            }

        } catch (Exception ex) {
            LogHelper.logError(tag, "returnDate", ex);
        }
    }
}
