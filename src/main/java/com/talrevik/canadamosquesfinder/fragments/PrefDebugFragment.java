/*
 * Debug preference screen: it inflates the debug preference XML and registers itself as the bind
 * listener of the alarm-interval field, so that field's dialog opens with a digit-only keyboard
 * each time it is bound.
 */
package com.talrevik.canadamosquesfinder.fragments;

import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.talrevik.canadamosquesfinder.R;

public class PrefDebugFragment extends PreferenceFragmentCompat
        implements EditTextPreference.OnBindEditTextListener
{
    @Override
    public void onBindEditText(EditText edt)
    {
        // This is the plain number class without the signed or decimal flags, so a minus sign or a
        // decimal point cannot be typed.
        edt.setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        setPreferencesFromResource(R.xml.prefs_debug, rootKey);

        String[] keys = {
                "dailyAlarmInterval"};
        EditTextPreference edt = (EditTextPreference) findPreference(keys[0]);
        if (edt != null)
        {
            edt.setOnBindEditTextListener(this);
        }
    }
}
