/*
 * Prayer-time settings screen. It inflates its XML, shows the Hanafi switch only when a
 * city/country string is stored, and gives the six offset fields a signed number keyboard. The
 * offset fields are kept enabled or disabled in step with the offset switch. Their state is set
 * once from the stored switch value at creation, then updated by the switch's change listener
 * whenever the user toggles it.
 */
package com.talrevik.canadamosquesfinder.fragments;

import app.masjid.actions.PreferenceStore;
import app.masjid.actions.AppUtils;

import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.talrevik.canadamosquesfinder.R;
import com.talrevik.canadamosquesfinder.sections.MySettingsActivity;

public class PrefPTSettingsFragment extends PreferenceFragmentCompat
        implements EditTextPreference.OnBindEditTextListener
{
    String[] ptOffsetKeys = {
            "ptOffsetFajar", "ptOffsetShuruq", "ptOffsetDuhr", "ptOffsetAsr", "ptOffsetMagrib", "ptOffsetIsha"};

    /**
     * This is shared by the initial setup and the switch listener. Keys absent from the XML are
     * skipped.
     */
    private void setOffsetsEnabled(boolean enabled) {
        for (String key : ptOffsetKeys) {
            Preference pref = (EditTextPreference) findPreference(key);
            if (pref != null) {
                pref.setEnabled(enabled);
            }
        }
    }

    @Override
    public void onBindEditText(EditText edt)
    {
        // The signed flag allows negative offsets such as -5 as well as positive ones.
        edt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        setPreferencesFromResource(R.xml.prefs_ptsettings, rootKey);

        // Hanafi setting depends on whether a "City, Country" is set
        PreferenceStore prefs = new PreferenceStore(getActivity());
        String cityCountry = prefs.getString("PT_CITY_COUNTRY");
        Preference chkIsHanafi = (SwitchPreferenceCompat) findPreference("chkIsHanafi");
        // A null or blank stored string hides the switch, and a change to that string takes effect
        // only when this screen is created again.
        if (chkIsHanafi != null) chkIsHanafi.setVisible(!AppUtils.isBlank(cityCountry));

        for (String key : ptOffsetKeys)
        {
            EditTextPreference edt = (EditTextPreference) findPreference(key);
            if (edt != null)
            {
                edt.setOnBindEditTextListener(this);
            }
        }

        // Offset fields follow the prayer time adjustment switch
        boolean offsetEnabled = MySettingsActivity.getBooleanPreference(
                getContext(), "chkPTOffset");
        setOffsetsEnabled(offsetEnabled);

        Preference chkPTOffset = (SwitchPreferenceCompat) findPreference("chkPTOffset");
        if (chkPTOffset != null) {
            // The new value arrives before it is stored, so it is passed in directly rather than
            // read back from preferences. Returning true lets the switch save it.
            chkPTOffset.setOnPreferenceChangeListener((preference, newValue) -> {
                setOffsetsEnabled((Boolean) newValue);
                return true;
            });
        }
    }

}
