// Stand-in for Google Play services' maps (com.google.android.gms.maps.OnMapReadyCallback):
// the Play services host app can't run here.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
