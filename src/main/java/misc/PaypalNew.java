package misc;

import android.app.Activity;
import android.util.Log;

/**
 * The PayPal payment service of the map screen. PayPal is a billing service that is not part of
 * this build, so starting it only records which vendor account would be used; no payment service
 * is started and nothing is ever paid through it.
 */
public class PaypalNew {

    public static void StartPaypalService(Activity activity, String appName, String vendorId, String vendorIdLive, boolean paypalLive) {
        String vendor = paypalLive ? vendorIdLive : vendorId;
        Log.i("LanleZa", String.format("%s: PayPal is not available, no payment service started (%s vendor %s)",
                appName, paypalLive ? "live" : "sandbox", vendor == null || vendor.isEmpty() ? "none" : "set"));
    }
}
