// Stand-in for Google Play services' maps (com.google.android.gms.maps.GoogleMap): the Play services
// host app, which renders the map, can't run here. The map is a plain view; it counts as loaded
// once that view has been laid out.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());

    GoogleMap(View view) {
        this.view = view;
    }

    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (callback == null)
            return;
        if (view.isLaidOut()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapLoaded();
                }
            });
            return;
        }
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                v.removeOnLayoutChangeListener(this);
                callback.onMapLoaded();
            }
        });
    }
}
