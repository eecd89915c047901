// Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent): the analytics service
// can't be reached here. Events are written to the log only.
package com.flurry.android;

import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.d(TAG, eventId + " " + parameters);
    }
}
