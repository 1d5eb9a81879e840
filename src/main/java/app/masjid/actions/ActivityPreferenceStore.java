/*
 * Wraps the activity's private SharedPreferences file in typed getters, which read a missing key
 * as false or 0. The setters write each value to disk at once. One editor, made in the
 * constructor, serves every put, so each commit also writes anything else pending on it.
 */
package app.masjid.actions;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

@SuppressWarnings({"deprecation", "BooleanMethodIsAlwaysInverted"})
public class ActivityPreferenceStore
{
    Activity activity;
    SharedPreferences preferences;
    // Created once and reused by every put, instead of calling edit() each time.
    private final SharedPreferences.Editor editor;

    public ActivityPreferenceStore(Activity activity)
    {
        this.activity = activity;
        // getPreferences gives a file private to this activity, so other activities do not see
        // these values.
        preferences = this.activity.getPreferences(Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public boolean getBoolean(String key)
    {
        // A missing key reads as false, or 0 for getLong.
        return preferences.getBoolean(key, false);
    }

    public long getLong(String key)
    {
        return preferences.getLong(key, 0);
    }

    public void putBoolean(String key, boolean value)
    {
        // commit writes synchronously on the calling thread, and its success result is ignored.
        editor.putBoolean(key, value).commit();
    }

    public void putLong(String key, long value)
    {
        // Commits synchronously, as putBoolean does, so a getLong on this store that runs next
        // sees the value.
        editor.putLong(key, value).commit();
    }
}
