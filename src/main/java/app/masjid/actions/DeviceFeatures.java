/*
 * Wraps a Context to answer device capability questions: hasNfc is true when the platform returns
 * a default NFC adapter, and isSupported always returns true.
 */
package app.masjid.actions;

import android.content.Context;
import android.nfc.NfcAdapter;

public class DeviceFeatures
{
    private Context context;
    private DialogHelper helper;
    private static String className;

    public DeviceFeatures(Context context)
    {
        this.context = context;
        helper = new DialogHelper(context);

        className = this.context.getClass().getName();
        // Keeps the text after the last dot, so "a.b.MainActivity" gives "MainActivity"; the field
        // is static, so each new instance overwrites it for all.
        className = className.substring(className.lastIndexOf(".") + 1);
    }

    public boolean isSupported()
    {
        return true;
    }

    public boolean hasNfc()
    {
        return NfcAdapter.getDefaultAdapter(context) != null;
    }
}
