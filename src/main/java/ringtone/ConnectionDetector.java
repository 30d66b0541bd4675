/*
 * Reports whether any network the device knows of is in the CONNECTED state. On Marshmallow and
 * later it queries each network one by one, and before that it reads the older all-network-info
 * array; the context is kept only to reach the connectivity service.
 */
package ringtone;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

public class ConnectionDetector {

    private Context _context;

    public ConnectionDetector(Context context) {
        this._context = context;
    }

    public boolean isConnectingToInternet() {
        ConnectivityManager connectivity = (ConnectivityManager) _context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // From API 23 each Network handle is looked up for its NetworkInfo, and the first
        // connected one ends the scan with true.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

            Network[] info = connectivity.getAllNetworks();
            for (int i = 0; i < info.length; i++)
                if (connectivity.getNetworkInfo(info[i]).getState()
                        .equals(NetworkInfo.State.CONNECTED))
                    return true;

        } else {

            if (connectivity != null) {
                @SuppressWarnings("deprecation")
                NetworkInfo[] info = connectivity.getAllNetworkInfo();
                if (info != null)
                    for (int i = 0; i < info.length; i++)
                        if (info[i].getState() == NetworkInfo.State.CONNECTED)
                            return true;
            }
        }
        // Reached when no network reported CONNECTED, including an empty network list.
        return false;
    }
}
