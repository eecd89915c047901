// Stand-in for Google Play services' maps model (com.google.android.gms.maps.model.BitmapDescriptorFactory):
// the Play services host app can't run here. Wraps a copy of the bitmap, so later changes to the caller's bitmap don't show.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image.copy(image.getConfig(), false));
    }
}
