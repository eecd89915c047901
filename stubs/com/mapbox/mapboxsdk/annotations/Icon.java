// Stand-in for the Mapbox Android SDK (com.mapbox.mapboxsdk.annotations.Icon): the map renderer
// can't run here. The image a marker is drawn with.
package com.mapbox.mapboxsdk.annotations;

import android.graphics.Bitmap;

public class Icon {
    final Bitmap bitmap;

    Icon(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
