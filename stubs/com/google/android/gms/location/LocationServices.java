// Stand-in for Google Play services' location (com.google.android.gms.location.LocationServices):
// the Play services host app can't run here. The location API is available when the device has a
// location manager; fixes come from it (see FusedLocationProviderApi).
package com.google.android.gms.location;

import android.content.Context;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
    private LocationServices() {
    }

    public static final Api API = new Api() {
        @Override
        protected boolean isAvailable(Context context) {
            return context.getSystemService(Context.LOCATION_SERVICE) != null;
        }
    };

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
