package com.example.kostas.lanleza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;

import org.robolectric.shadows.ShadowAlertDialog;

import map.MapView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.BindException;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import dispatchstub.DispatchServer;
import host.AppDriver;

/** Login-to-map helper shared by the map screen's tests: a dispatch stand-in of their own, the app started on it. */
public final class MapScreen {
    static final double LAT = 37.983810, LNG = 23.727539;

    DispatchServer server;
    MapActivity activity;
    MapContainerFragment map;

    /** Starts the stand-in on the app's port (waiting while another run holds it). */
    MapScreen() throws Exception {
        AppDriver.stopServer();
        long end = System.currentTimeMillis() + 120000;
        while (server == null) {
            try {
                server = DispatchServer.start(AppDriver.PORT);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end)
                    throw e;
                Thread.sleep(200);
            }
        }
        server.acceptDelayMs = 300;
        server.boardingDelayMs = 500;
        server.speedMps = 2000;
    }

    /** Splash → login with the seeded user → map screen, loaded and showing nearby taxis. */
    MapScreen open() throws Exception {
        AppDriver.prepareDevice(LAT, LNG);
        AppDriver.startAtLogin();
        activity = (MapActivity) AppDriver.logIn(DispatchServer.SEED_PHONE, DispatchServer.SEED_PASSWORD);
        map = (MapContainerFragment) activity.getFragmentManager().findFragmentByTag("map_container_fragment");
        wait(() -> map.mapWrapper != null && Boolean.TRUE.equals(map.map_is_loaded), 5000);
        return this;
    }

    /** A new GPS fix, as the device's location provider reports it. */
    void fix(double lat, double lng) {
        AppDriver.fix(activity, lat, lng);
        wait(() -> map.my_location_global != null, 3000);
    }

    /** What the map's geocoder answers (Android's part: the platform has no geocoding service here). */
    public static void addresses(MapContainerFragment map, Address... answer) throws Exception {
        Field field = MapContainerFragment.class.getDeclaredField("geocoder");
        field.setAccessible(true);
        shadowOf((Geocoder) field.get(map)).setFromLocation(Arrays.asList(answer));
    }

    public static Address address(String line, double lat, double lng) {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, line);
        address.setThoroughfare(line);
        address.setLocality("Athens");
        address.setLatitude(lat);
        address.setLongitude(lng);
        return address;
    }

    /** Unlocks the map (the lock button, then yes) when the user's settings keep it locked. */
    void unlock() {
        View lock = activity.findViewById(R.id.mapContainerSelectUnlockMapButton);
        if (lock.getVisibility() != View.VISIBLE)
            return;
        lock.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        wait(() -> false, 100);
    }

    /** Drags the map by the finger's offset in pixels and waits for the address under the pin. */
    void drag(float dx, float dy) {
        swipe(dx, dy);
        map.current_address_results = null;
        wait(() -> map.current_address_results != null && infoWindow() != null, 5000);
    }

    /** A finger moved across the map by the offset in pixels. */
    void swipe(float dx, float dy) {
        View mapView = find(activity.getWindow().getDecorView(), MapView.class);
        long t = SystemClock.uptimeMillis();
        float x = mapView.getWidth() / 2f, y = mapView.getHeight() / 2f;
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++)
            mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    static View find(View view, Class<?> type) {
        if (type.isInstance(view))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The estimate info window above the pin, as the map shows it. */
    View infoWindow() {
        ViewGroup container = activity.findViewById(R.id.customMapInfoAdapterContainer);
        return container.getChildCount() == 0 ? null : container.getChildAt(container.getChildCount() - 1);
    }

    /** Waits for the estimate window to offer the call (the next nearby answer after a move) and taps it. */
    void tapEstimate() {
        wait(() -> map.call_button_when_info_clicked && infoWindow() != null, 8000);
        infoWindow().performClick();
    }

    /** From the map to the call dialog: a fix, the pin dragged onto an address, the estimate tapped. */
    CallTaxiDialogFragment openCallDialog() throws Exception {
        fix(LAT, LNG);
        addresses(map, address("Panepistimiou 10", LAT + 0.0005, LNG));
        unlock();
        drag(0, 40);
        tapEstimate();
        wait(() -> dialog("call_taxi_dialog_fragment") != null, 3000);
        return (CallTaxiDialogFragment) dialog("call_taxi_dialog_fragment");
    }

    Fragment dialog(String tag) {
        return activity.getFragmentManager().findFragmentByTag(tag);
    }

    boolean wait(BooleanSupplier condition, long ms) {
        return AppDriver.waitFor(condition, ms);
    }

    /** Stops the stand-in; the host's part of the run (the windows' surfaces) ends too. */
    void stop() {
        if (server != null)
            server.stop();
        AppDriver.stopServer();
    }
}
