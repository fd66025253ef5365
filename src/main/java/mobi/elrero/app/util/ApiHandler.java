/*
 * Reports whether the device has an active network that is connected or connecting.
 */
package mobi.elrero.app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ApiHandler {

	/**
	 * Checks if the phone has an Internet connection
	 */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager conManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
}
