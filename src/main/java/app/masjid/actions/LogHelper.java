/*
 * Writes aligned lines to Android's Log at info, error and warning levels, while debug calls are
 * accepted and dropped.
 */
package app.masjid.actions;

import android.util.Log;

public abstract class LogHelper
{
    public static void logInfo(String className, String method, Object message)
    {
        // The tag is right-aligned to 11 characters, so "OTD-Info" gains three leading spaces. The
        // message pads the class name to 25 columns and the method to 30; longer values are not
        // cut.
        Log.i(String.format("%11s", "OTD-Info"), String.format("%-25s - %-30s - %3$s", className, method, message));
    }

    public static void logError(String className, String method, Exception e)
    {
        // Logs only e.getMessage(), which prints as "null" when the exception has no message; no
        // stack trace is written.
        Log.e(String.format("%11s", "OTD-Error"), String.format("%-25s - %-30s - %3$s", className, method, e.getMessage()));
    }

    public static void logErrorMessage(String className, String method, String message)
    {
        Log.e(String.format("%11s", "OTD-Error"), String.format("%-25s - %-30s - %3$s", className, method, message));
    }

    public static void logWarning(String className, String method, String message)
    {
        Log.w(String.format("%11s", "OTD-Warning"), String.format("%-25s - %-30s - %3$s", className, method, message));
    }

    // Debug output is disabled
    public static void logDebug(String className, String method, String message)
    {
    }
}
