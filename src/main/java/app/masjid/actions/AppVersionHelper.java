/*
 * Compares a version code saved in PreferenceStore with the installed package's version code.
 * getPackageInfo feeds getVersionCode, which in turn feeds both isAppVersionCurrent and
 * checkAndResetFlag. A failed package lookup yields 0 rather than an exception.
 */
package app.masjid.actions;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public abstract class AppVersionHelper
{
    public static boolean isAppVersionCurrent(Context context)
    {
        PreferenceStore store = new PreferenceStore(context);
        boolean isAppVersionCurrent = false;
        // Current only when the stored "App_Version" equals the package version code exactly; a
        // failed lookup makes the package side 0.
        int ver = store.getInt("App_Version");
        if (ver == getVersionCode(context))
        {
            isAppVersionCurrent = true;
        }
        return isAppVersionCurrent;
    }

    public static int getVersionCode(Context context)
    {
        // Stays 0 when package info cannot be read.
        int versionCode = 0;
        PackageInfo packageInfo = getPackageInfo(context);
        if (packageInfo != null)
        {
            versionCode = packageInfo.versionCode;
        }
        return versionCode;
    }

    public static PackageInfo getPackageInfo(Context context)
    {
        PackageInfo packageInfo = null;
        try
        {
            PackageManager packageManager = context.getPackageManager();
            // Any failure, such as NameNotFoundException, is logged and turns into a null return.
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
        }
        catch (Exception e)
        {
            LogHelper.logError("HelperFunctions", "getPackageInfo", e);
        }
        return packageInfo;
    }

    // return whether boolean value is set
    public static boolean checkAndResetFlag(Context context, String boolTag, String intTag)
    {
        boolean isFlagSet = false;
        PreferenceStore store = new PreferenceStore(context);
        isFlagSet = store.getBoolean(boolTag);
        if (isFlagSet)
        {
            // A set flag survives only while the version saved under intTag matches the installed
            // one. E.g. flag true, saved 41 and installed 42 clears the flag and returns whatever
            // the store reads back.
            if (store.getInt(intTag) != getVersionCode(context))
            {
                store.putBoolean(boolTag, false);
                isFlagSet = store.getBoolean(boolTag);
            }
        }
        return isFlagSet;
    }
}
