// Stand-in for Google Play services' location (com.google.android.gms.location.LocationListener):
// the Play services host app can't run here.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
