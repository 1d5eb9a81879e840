/*
 * Typed access to one private SharedPreferences file. Getters return false, 0, 0 or "" for absent
 * keys, never null. Setters share the single Editor made in the constructor, and each commits
 * right away, writing synchronously before returning.
 */
package app.masjid.actions;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {

    Context context;
    SharedPreferences preferences;
    /**
     * Reused by every put; each put is committed on its own, so no change waits for a later call.
     */
    private final SharedPreferences.Editor editor;
    String prefsName = "MISC_SHARED_PREFERENCES";

    public PreferenceStore(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        this.editor = this.preferences.edit();
    }

    public boolean getBoolean(String key) {
        return (this.preferences.getBoolean(key, false));
    }

    public int getInt(String key) {
        return (this.preferences.getInt(key, 0));
    }

    public long getLong(String key) {
        return (this.preferences.getLong(key, 0));
    }

    public String getString(String key) {
        // Absent keys give "" rather than null, so callers never get null for a missing key.
        return (this.preferences.getString(key, ""));
    }

    public void putBoolean(String key, boolean value) {
        // commit blocks until written; its success result is ignored.
        editor.putBoolean(key, value).commit();
    }

    public void putInt(String key, int value) {
        editor.putInt(key, value).commit();
    }

    public void putLong(String key, long value) {
        editor.putLong(key, value).commit();
    }

    public void putString(String key, String value) {
        editor.putString(key, value).commit();
    }
}
