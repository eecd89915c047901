// Stand-in for Google Play services' location (com.google.android.gms.location.FusedLocationProviderApi):
// the Play services host app can't run here. Hands on to Android's LocationManager: the request
// listens to the GPS and network providers (high accuracy) or the network provider alone, and each
// fix the device gets reaches the listener, no sooner than the fastest interval after the last one,
// until the listener is removed.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FusedLocationProviderApi {

    /** The LocationManager listener that relays to each listener given. */
    private final Map<LocationListener, android.location.LocationListener> relays = new HashMap<>();

    FusedLocationProviderApi() {
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        if (!client.isConnected())
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        List<String> wanted = new ArrayList<>();
        if (request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY)
            wanted.add(LocationManager.GPS_PROVIDER);
        wanted.add(LocationManager.NETWORK_PROVIDER);

        final long fastest = request.getFastestInterval();
        android.location.LocationListener relay = new android.location.LocationListener() {
            private long lastDelivered = Long.MIN_VALUE;

            @Override
            public void onLocationChanged(Location location) {
                long now = android.os.SystemClock.elapsedRealtime();
                if (lastDelivered != Long.MIN_VALUE && now - lastDelivered < fastest)
                    return;
                lastDelivered = now;
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        relays.put(listener, relay);
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        List<String> present = manager.getAllProviders();
        for (String provider : wanted) {
            if (present.contains(provider))
                manager.requestLocationUpdates(provider, request.getInterval(), 0f, relay, looper);
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener relay = relays.remove(listener);
        if (relay != null)
            ((LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(relay);
    }
}
