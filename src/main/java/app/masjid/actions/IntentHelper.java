/*
 * Builds Intents for sharing text, dialling, maps, web pages and email, and leaves starting them
 * to the caller. Each builder catches its own exceptions and logs them under the Context's simple
 * class name. On failure some builders return null and others return the partly built Intent.
 * isIntentSafe asks the PackageManager whether any activity resolves an Intent, and the share,
 * announcement and email builders use its answer to choose what to return.
 */
package app.masjid.actions;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

public class IntentHelper
{
    private final Context context;
    private String className = "";
    private boolean emailSafe;
    public IntentHelper(Context context)
    {
        this.context = context;
        className = context.getClass().getName();
        // Keeps the text after the last dot, e.g. "com.talrevik.canadamosquesfinder.MainActivity"
        // becomes "MainActivity". A name without dots is kept whole, because lastIndexOf returns
        // -1.
        className = className.substring(className.lastIndexOf(".") + 1);
    }

    public Intent createShareIntent(String dayTitle, String shareMessage)
    {
        Intent shareIntent = null, sendIntent = null;
        try
        {
            sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TITLE, dayTitle);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, dayTitle);
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            // Returns the chooser when something resolves it, else the bare ACTION_SEND intent. If
            // building fails, sendIntent is returned and may still be null.
            shareIntent = Intent.createChooser(sendIntent, dayTitle);
            if (isIntentSafe(shareIntent))
            {
                return shareIntent;
            }
            else
            {
                return sendIntent;
            }
        }
        catch (Exception e)
        {
            LogHelper.logError(className, "createShareIntent", e);
            return sendIntent;
        }
    }

    public Intent createDialIntent(String phoneNumber)
    {
        Intent intent = null;
        try
        {
            Uri number = Uri.parse("tel:" + phoneNumber);
            // ACTION_DIAL only opens the dialer with the number filled in; it places no call.
            intent = new Intent(Intent.ACTION_DIAL, number);
        }
        catch (Exception e)
        {
            LogHelper.logError(className, "dialNumber", e);
            return null;
        }
        return intent;
    }

    public boolean isIntentSafe(Intent intent)
    {
        boolean safe = false;
        try
        {
            // API 33 and up need the ResolveInfoFlags overload, where MATCH_DEFAULT_ONLY keeps
            // only activities that accept implicit intents; older releases pass flags 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                if (context.getPackageManager().queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY)).size() > 0)
                {
                    safe = true;
                }
            }
            else
            {
                if (context.getPackageManager().queryIntentActivities(intent, 0).size() > 0)
                {
                    safe = true;
                }
            }
        }
        catch (Exception e)
        {
            // Any failure reports false.
            LogHelper.logError(className, "isIntentSafe", e);
            return safe;
        }
        return safe;
    }

    public Intent createMapIntent(String data)
    {
        Intent locationIntent = null;
        try
        {
            if (!AppUtils.isBlank(data))
            {
                // Spaces become "+" before Uri.encode escapes the whole query; blank or null data
                // skips the replacement.
                data = data.replace(" ", "+");
            }
            Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(data));
            locationIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            // Limited to the Google Maps app package, so starting it throws
            // ActivityNotFoundException when that app is not installed.
            locationIntent.setPackage("com.google.android.apps.maps");
            // NEW_TASK lets the intent start from a non-Activity Context.
            locationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        catch (Exception e)
        {
            LogHelper.logError(className, "openAddressInMap", e);
        }
        return locationIntent;
    }

    public Intent createCoordinatesIntent(double latitude, double longitude, String label)
    {
        try
        {
            // The doubles format through %s as Double.toString, e.g. 43.65, -79.38 and "My Mosque"
            // give "geo:0,0?q=43.65,-79.38(My%20Mosque)".
            Uri gmmIntentUri = Uri.parse(String.format("geo:0,0?q=%s,%s(%s)", latitude, longitude, Uri.encode(label)));
            return new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        }
        catch (Exception e)
        {
            LogHelper.logError(className, "openCoordinatesInMap", e);
            return null;
        }
    }

    public Intent createWebIntent(String url)
    {
        try
        {
            Uri uri = Uri.parse(withHttpPrefix(url));
            return new Intent(Intent.ACTION_VIEW, uri);
        }
        catch (Exception e)
        {
            LogHelper.logError(className, "openWebPage", e);
            return null;
        }
    }

    public String withHttpPrefix(String url)
    {
        String prefixedUrl = url;
        if (url.indexOf("https://") != 0)
        {
            if (url.indexOf("http://") != 0)
            {
                prefixedUrl = "http://" + url;
            }
        }
        return prefixedUrl;
    }

    public Intent createEmailIntent(String[] addresses, String subject, String body, String attachment)
    {
        Intent intent = null;
        try
        {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/html");
            intent.putExtra(Intent.EXTRA_EMAIL, addresses);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, body);
            if (!AppUtils.isBlank(attachment))
            {
                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://" + attachment));
            }
            // Returns the intent only when some app resolves it, and emailSafe records that
            // outcome. After an exception the partly built intent is returned instead.
            emailSafe = isIntentSafe(intent);
            if (emailSafe)
            {
                return intent;
            }
            return null;
        }
        catch (Exception e)
        {
            LogHelper.logError(className, "sendEmail", e);
        }
        return intent;
    }

    public Intent createAnnouncementIntent(String announceTitle, String mosque, String emailAnnounce, String textAnnounce)
    {
        Intent shareIntent = null, sendIntent = null;
        try
        {
            LogHelper.logDebug(className, "shareAnnouncement", emailAnnounce);
            LogHelper.logDebug(className, "shareAnnouncement", textAnnounce);
            sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TITLE, announceTitle);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, mosque);
            // Plain text comes from emailAnnounce and the HTML extra from textAnnounce. The
            // chooser fallback works as in createShareIntent, and the logDebug calls above produce
            // no output.
            sendIntent.putExtra(Intent.EXTRA_TEXT, emailAnnounce);
            sendIntent.putExtra(Intent.EXTRA_HTML_TEXT, textAnnounce);
            shareIntent = Intent.createChooser(sendIntent, "Share Announcement with your friends");
            if (isIntentSafe(shareIntent))
            {
                return shareIntent;
            }
            else
            {
                return sendIntent;
            }
        }
        catch (Exception e)
        {
            LogHelper.logError(className, "shareAnnouncement", e);
            return sendIntent;
        }
    }
}
