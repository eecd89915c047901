// Stand-in for Google Play services' maps model (com.google.android.gms.maps.model.BitmapDescriptor):
// the Play services host app can't run here. Holds the image a marker is drawn with.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
