/*
 * Builds and shows AlertDialogs for messages, confirmations, text input, action choices, settings
 * shortcuts and a prayer-times list, and routes button presses to whichever callback interfaces
 * the listener implements. The constructor calls setListener with the Context, which fills up to
 * three optional callbacks. Each button handler null-checks its callback, so a missing callback
 * simply means nothing is notified. The last dialog shown and the Activity passed to
 * showSimpleDialog live in static fields shared by every instance, and openSettingsAction acts on
 * those. Several methods cast the Context to Activity to inflate layouts, so they need an Activity
 * context.
 */
package app.masjid.actions;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.address.DisplayTimes;
import app.address.PrayerEntry;
import app.adapters.PrayerArrayAdapter;
import app.callback.BooleanCallback;
import app.callback.LifecycleCallbacks;
import app.callback.StatusCallback;

import com.talrevik.canadamosquesfinder.MainActivity;
import com.talrevik.canadamosquesfinder.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DialogHelper
{
    private final Context context;
    private BooleanCallback choiceListener;
    private LifecycleCallbacks actionListener;
    private StatusCallback inputListener;
    /**
     * Static: set by showSimpleDialog and read by openSettingsAction. A later showSimpleDialog
     * from any instance replaces it.
     */
    private static Activity activity;
    /**
     * Static: each show method overwrites it with the dialog it creates, so openSettingsAction's
     * cancel targets the most recently shown dialog of any helper.
     */
    private static AlertDialog dialog;

    public DialogHelper(Context context)
    {
        this.context = context;
        setListener(context);
    }

    /**
     * One object may fill several slots. Interfaces it does not implement leave the existing
     * callbacks unchanged, and null matches none.
     */
    public void setListener(Object listener)
    {
        if (listener instanceof BooleanCallback)
        {
            choiceListener = (BooleanCallback)listener;
        }
        if (listener instanceof LifecycleCallbacks)
        {
            actionListener = (LifecycleCallbacks)listener;
        }
        if (listener instanceof StatusCallback)
        {
            inputListener = (StatusCallback)listener;
        }
    }

    public void showMessageDialog(String message, String title, int textSize, boolean cancelable, String... rLabels)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The cast requires an Activity context.
        final View customLayout = ((Activity)context).getLayoutInflater().inflate(R.layout.dialog_simple_text, null);
        final TextView titleOutput = customLayout.findViewById(R.id.titleTextView);
        titleOutput.setText(title);
        final TextView textView = customLayout.findViewById(R.id.simpleTextView);
        textView.setText(message);
        // Only sizes above 15 replace the layout's text size, and setTextSize reads the value in
        // scaled pixels.
        if (textSize > 15)
        {
            textView.setTextSize(textSize);
        }
        builder.setView(customLayout);
        // Labels are given in the order positive, negative, neutral
        String positiveLabel, neutralLabel, negativeLabel = "";
        // Zero labels, or more than three, fall back to a single "OK". E.g. {"Yes","No"} gives Yes
        // and No with no neutral button, and {"Save","Discard","Later"} gives all three buttons.
        if (rLabels == null || rLabels.length <= 0)
        {
            positiveLabel = "OK";
            neutralLabel = "";
        }
        else if (rLabels.length == 1)
        {
            positiveLabel = rLabels[0];
            neutralLabel = "";
        }
        else if (rLabels.length == 2)
        {
            positiveLabel = rLabels[0];
            negativeLabel = rLabels[1];
            neutralLabel = "";
        }
        else if (rLabels.length == 3)
        {
            positiveLabel = rLabels[0];
            negativeLabel = rLabels[1];
            neutralLabel = rLabels[2];
        }
        else
        {
            positiveLabel = "OK";
            neutralLabel = "";
        }
        builder.setCancelable(cancelable);
        // Positive reports true and then calls onClear; negative reports false and then onClear;
        // neutral reports false and then onStop. A LifecycleCallbacks listener can therefore tell
        // the neutral button from the others.
        builder.setPositiveButton(positiveLabel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (choiceListener != null)
                {
                    choiceListener.onResult(true);
                }
                if (actionListener != null)
                {
                    actionListener.onClear();
                }
            }
        });
        // Blank labels omit the button, including the empty negative label left by the defaults.
        if (!AppUtils.isBlank(negativeLabel))
        {
            builder.setNegativeButton(negativeLabel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (choiceListener != null)
                    {
                        choiceListener.onResult(false);
                    }
                    if (actionListener != null)
                    {
                        actionListener.onClear();
                    }
                }
            });
        }
        if (!AppUtils.isBlank(neutralLabel))
        {
            builder.setNeutralButton(neutralLabel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (choiceListener != null)
                    {
                        choiceListener.onResult(false);
                    }
                    if (actionListener != null)
                    {
                        actionListener.onStop();
                    }
                }
            });
        }
        // Kept in the static field so openSettingsAction's code 2 can cancel it.
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Package-private. It uses the given Activity rather than the constructor Context and stores
     * it statically for openSettingsAction. Each button forwards its action code there, and a
     * blank negative label omits that button. Exceptions while building or showing are logged with
     * an empty class name and swallowed.
     */
    void showSimpleDialog(String message, boolean cancelable, String positiveLabel, String negativeLabel, final int positiveAction, final int negativeAction, Activity activity)
    {
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            this.activity = activity;
            builder.setMessage(message);
            builder.setCancelable(cancelable);
            builder.setPositiveButton(positiveLabel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    openSettingsAction(positiveAction);
                }
            });
            if (!AppUtils.isBlank(negativeLabel))
            {
                builder.setNegativeButton(negativeLabel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        openSettingsAction(negativeAction);
                    }
                });
            }
            dialog = builder.create();
            dialog.show();
        }
        catch (Exception e)
        {
            LogHelper.logError("", "showSimpleDialog", e);
        }
    }

    /**
     * Codes handled: 1 finishes the stored Activity, 2 cancels the stored dialog, 4 opens location
     * settings, 5 opens NFC settings and 6 opens NFC sharing settings. Any other code does
     * nothing.
     */
    private void openSettingsAction(int action)
    {
        switch (action)
        {
            case 1 :
                activity.finish();
                break;
            case 2 :
                dialog.cancel();
                break;
            case 5 :
                Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                activity.startActivity(intent);
                break;
            case 6 :
                Intent nfcSharingIntent = new Intent(Settings.ACTION_NFCSHARING_SETTINGS);
                activity.startActivity(nfcSharingIntent);
                break;
            case 4 :
                Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                activity.startActivity(locationIntent);
                break;
        }
    }

    /**
     * Not cancelable, so the user must press a button: positive calls onClear, negative calls
     * onStart and neutral calls onStop. The labels are used exactly as passed.
     */
    public void showActionDialog(String title, String message, String positiveLabel, String negativeLabel, String neutralLabel)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(positiveLabel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (actionListener != null)
                {
                    actionListener.onClear();
                }
            }
        });
        builder.setNegativeButton(negativeLabel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (actionListener != null)
                {
                    actionListener.onStart();
                }
            }
        });
        builder.setNeutralButton(neutralLabel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (actionListener != null)
                {
                    actionListener.onStop();
                }
            }
        });
        dialog = builder.create();
        dialog.show();
    }

    public void showConfirmDialog(String message, boolean cancelable, String positiveLabel, String negativeLabel)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setCancelable(cancelable);
        // Null or empty labels fall back to "Yes" and "No"; whitespace-only labels are kept as
        // given.
        positiveLabel = (positiveLabel != null && !positiveLabel.isEmpty()) ? positiveLabel : "Yes";
        negativeLabel = (negativeLabel != null && !negativeLabel.isEmpty()) ? negativeLabel : "No";
        // Only choiceListener hears the result; unlike showMessageDialog, no LifecycleCallbacks
        // are called.
        builder.setPositiveButton(positiveLabel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (choiceListener != null)
                {
                    choiceListener.onResult(true);
                }
            }
        });
        builder.setNegativeButton(negativeLabel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                if (choiceListener != null)
                {
                    choiceListener.onResult(false);
                }
            }
        });
        dialog = builder.create();
        dialog.show();
    }

    public void showInputDialog(String title, String input, String positiveLabel, String negativeLabel, String neutralLabel)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final View customLayout = ((Activity)context).getLayoutInflater().inflate(R.layout.dialog_simple_input, null);
        final TextView titleOutput = customLayout.findViewById(R.id.inputTitleTextView);
        titleOutput.setText(title);
        final EditText inputBox = customLayout.findViewById(R.id.inputEditText);
        // Prefills only non-blank input; otherwise the box keeps what the layout defines.
        if (!AppUtils.isBlank(input))
        {
            inputBox.setText(input);
        }
        builder.setView(customLayout);
        // Blank labels become Save, No and Cancel, so all three buttons always appear.
        positiveLabel = (AppUtils.isBlank(positiveLabel)) ? "Save" : positiveLabel;
        negativeLabel = AppUtils.isBlank(negativeLabel) ? "No" : negativeLabel;
        neutralLabel = AppUtils.isBlank(neutralLabel) ? "Cancel" : neutralLabel;
        builder.setCancelable(false);
        // Positive hands the typed text to onMessage, negative calls onOpen and neutral calls
        // onClose; only the positive path reads the box.
        builder.setPositiveButton(positiveLabel, ((DialogInterface dialog, int which) ->
        {
            handleInputConfirm(inputBox, dialog, which);
        }));
        builder.setNegativeButton(negativeLabel, ((DialogInterface dialog, int which) ->
        {
            handleNegativeClick(dialog, which);
        }));
        builder.setNeutralButton(neutralLabel, ((DialogInterface dialog, int which) ->
        {
            handleNeutralClick(dialog, which);
        }));
        dialog = builder.create();
        dialog.show();
    }

    public void showPrayerTimesDialog(String title, DisplayTimes displayTimes)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View rView = ((Activity)context).getLayoutInflater().inflate(R.layout.dialog_simple_recycler, null);
        TextView titleTextView = rView.findViewById(R.id.listTitleTextView);
        titleTextView.setText(title);
        // The day of year comes from the shared MainActivity calendar and is stored in each entry.
        int days = MainActivity.calendar.get(Calendar.DAY_OF_YEAR);
        List<PrayerEntry> prayers = new ArrayList<>();
        // "00:00" marks a prayer with no time, and such entries are skipped.
        if (!displayTimes.getFajarTime().equals("00:00"))
        {
            prayers.add(new PrayerEntry(days, R.drawable.ic_sunrise_24px, "Fajar", displayTimes.getNormalizedFajarTime()));
        }
        if (!displayTimes.getDuhrTime().equals("00:00"))
        {
            prayers.add(new PrayerEntry(days, R.drawable.ic_access_time_24px, "Duhr", displayTimes.getNormalizedDuhrTime()));
        }
        // Asr and Isha are listed only when isSunni is true. At this point the list holds at most
        // Fajar and Duhr, so min(2, size) equals size and Asr is appended after them.
        if (displayTimes.isSunni() && !displayTimes.getAsrTime().equals("00:00"))
        {
            prayers.add(Math.min(2, prayers.size()), new PrayerEntry(days, R.drawable.ic_access_time_black_24dp, "Asr", displayTimes.getNormalizedAsrTime()));
        }
        if (!displayTimes.getMagribTime().equals("00:00"))
        {
            prayers.add(new PrayerEntry(days, R.drawable.ic_brightness_4_black_24dp, "Magrib", displayTimes.getMagribTime()));
        }
        if (displayTimes.isSunni() && !displayTimes.getIshaTime().equals("00:00"))
        {
            prayers.add(new PrayerEntry(days, R.drawable.ic_brightness_2_black_24dp, "Isha", displayTimes.getNormalizedIshaTime()));
        }
        if (!displayTimes.getJumuaTime().equals("00:00"))
        {
            prayers.add(new PrayerEntry(days, R.drawable.ic_access_time_24px, "Jumua", displayTimes.getNormalizedJumuaTime()));
        }
        if (!displayTimes.getJumua2Time().equals("00:00"))
        {
            prayers.add(new PrayerEntry(days, R.drawable.ic_access_time_24px, "Jumua 2", displayTimes.getNormalizedJumua2Time()));
        }
        RecyclerView recyclerView = rView.findViewById(R.id.sectionRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        PrayerArrayAdapter adapter = new PrayerArrayAdapter(context, prayers);
        recyclerView.setAdapter(adapter);
        builder.setView(rView);
        // Cancelable and without buttons, so the back key closes it.
        builder.setCancelable(true);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Reads the box's text at click time and passes it to onMessage as a String.
     */
    private void handleInputConfirm(EditText editText, DialogInterface dialog, int which)
    {
        if (inputListener != null)
        {
            inputListener.onMessage(editText.getEditableText().toString());
        }
    }

    private void handleNegativeClick(DialogInterface dialog, int which)
    {
        if (inputListener != null)
        {
            inputListener.onOpen();
        }
    }

    private void handleNeutralClick(DialogInterface dialog, int which)
    {
        if (inputListener != null)
        {
            inputListener.onClose();
        }
    }
}
