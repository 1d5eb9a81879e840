/*
 * Location preference screen: after inflating its XML, it registers itself as the bind listener on
 * the zoom-level and location-refresh-interval fields, so both dialogs open with a digit-only
 * keyboard.
 */
package com.talrevik.canadamosquesfinder.fragments;

import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.talrevik.canadamosquesfinder.R;

public class PrefLocationFragment extends PreferenceFragmentCompat
        implements EditTextPreference.OnBindEditTextListener
{
    @Override
    public void onBindEditText(EditText edt)
    {
        edt.setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        setPreferencesFromResource(R.xml.prefs_location, rootKey);

        String[] keys = {
                "mapZoomLevel", "locServiceRefreshInterval"};
        EditTextPreference edt = null;
        // Each key is looked up on its own. A key missing from the XML yields null and is skipped,
        // which leaves the other field unaffected.
        for (String key : keys)
        {
            edt = (EditTextPreference) findPreference(key);
            if (edt != null)
            {
                edt.setOnBindEditTextListener(this);
            }
        }
    }

}
