package so.plotline.insights.Helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import so.plotline.insights.Plotline;

/** The state of the device's network, read through the context that Plotline holds. */
public class ConnectivityHelper {
    public static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /** True when the active network is a connected Wi-Fi network. */
    public static boolean isWifi() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** The active network, or null when there is none or it can't be read. */
    @SuppressWarnings("deprecation")
    static NetworkInfo activeNetwork() {
        try {
            Context context = Plotline.getInstance().getContext();
            if (context == null) return null;
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return manager == null ? null : manager.getActiveNetworkInfo();
        } catch (Exception e) {
            DebugHelper.logException(e);
            return null;
        }
    }
}
