// Stand-in for Google Play services' maps (com.google.android.gms.maps.SupportMapFragment): the Play
// services host app can't run here. A support-library fragment whose view is a plain (unrendered) map.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private final MapHost host = new MapHost();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return host.createView(inflater.getContext());
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        host.getMapAsync(callback);
    }
}
