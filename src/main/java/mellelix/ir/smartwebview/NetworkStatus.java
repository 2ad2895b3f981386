/*
 * Checks connectivity through ConnectivityManager's active network info. A missing service or no
 * active network counts as not connected, rather than causing a failure.
 */
package mellelix.ir.smartwebview;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkStatus {

    //--- Whether the device has a connected network ---
    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }
}
