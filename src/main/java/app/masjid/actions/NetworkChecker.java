/*
 * Reports whether the device's active network is connected or connecting, using
 * ConnectivityManager's active NetworkInfo. A missing service, no active network or any exception
 * gives false.
 */
package app.masjid.actions;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChecker {

    private Context context;
    private String networkType = "";
    private String tag = getClass().getSimpleName();

    public NetworkChecker(Context context) {
        this.context = context;
    }

    public boolean isOnline() {
        try {
            boolean isConnected = false;
            NetworkInfo netInfo;
            ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (null != connectMgr) {
                netInfo = connectMgr.getActiveNetworkInfo();
                if (null != netInfo) {
                    // A network that is still connecting counts as online.
                    if (netInfo.isConnectedOrConnecting()) {
                        isConnected = true;
                        // Recorded only when a connected network is found; otherwise it keeps its
                        // earlier value.
                        networkType = netInfo.getTypeName();
                    }
                }
            }
            return isConnected;
        } catch (Exception e) {
            LogHelper.logError(tag, "isConnectedToInternet", e);
        }
        return false;
    }
}
