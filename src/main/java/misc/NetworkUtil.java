package misc;

import android.net.ConnectivityManager;

/**
 * Connectivity states that a misc.ExtendedRunnable waits for.
 */
public class NetworkUtil {

    public static final int TYPE_WIFI = ConnectivityManager.TYPE_WIFI;
}
