// Stand-in for Google Play services' maps (helper of MapFragment/SupportMapFragment): the Play
// services host app can't run here. Holds a fragment's map and the callbacks waiting for it.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import mapstub.PlainMapView;

final class MapHost {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private GoogleMap map;

    View createView(Context context) {
        PlainMapView view = new PlainMapView(context, null);
        map = new GoogleMap(view);
        for (OnMapReadyCallback callback : waiting)
            deliver(callback);
        waiting.clear();
        return view;
    }

    void getMapAsync(OnMapReadyCallback callback) {
        if (map == null)
            waiting.add(callback);
        else
            deliver(callback);
    }

    private void deliver(final OnMapReadyCallback callback) {
        final GoogleMap ready = map;
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(ready);
            }
        });
    }
}
