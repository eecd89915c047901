// Stand-in for the Mapbox Android SDK (com.mapbox.mapboxsdk.Mapbox): the map renderer can't run here.
// Keeps the access token, which a MapView needs given first.
package com.mapbox.mapboxsdk;

import android.content.Context;

public final class Mapbox {
    private static Mapbox instance;
    private final String accessToken;

    private Mapbox(String accessToken) {
        this.accessToken = accessToken;
    }

    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        instance = new Mapbox(accessToken);
        return instance;
    }

    /** Null until getInstance has been given the token. */
    public static synchronized String getAccessToken() {
        return instance == null ? null : instance.accessToken;
    }
}
