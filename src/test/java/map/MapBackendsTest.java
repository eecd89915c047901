/*
 * Switches the map SDK in the sidebar's settings, lets the app close and log in again, then checks
 * each SDK's map. On each map the nearby taxis must appear as that SDK's markers. A camera move to
 * Piraeus must bring that place's address line and its taxis, and a tap on the estimate's info
 * window must open the call dialog. Each check keeps the main looper running for up to 15 seconds.
 * The class extends SideBarScreen for tap, dialogView, settle, waitFor and the map field used
 * while restarting.
 */
package map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.example.kostas.lanleza.MapActivity;
import com.example.kostas.lanleza.MapContainerFragment;
import com.example.kostas.lanleza.MapScreen;
import com.example.kostas.lanleza.R;
import com.example.kostas.lanleza.SideBarScreen;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.AppDriver;
import map.mapbox.MapBoxMapWrapper;
import mapstub.PlainMapView;

/**
 * Google Maps and Mapbox chosen in Settings: after the restart the map screen runs on that SDK's
 * map (a stand-in that keeps what it is given), its nearby taxis are the SDK's markers, and a move
 * of the camera brings the new place's address and taxis.
 */
@RunWith(RobolectricTestRunner.class)
public class MapBackendsTest extends SideBarScreen {
    /**
     * The starting place, around which taxis are expected once the map screen is up.
     */
    private static final LatLng ATHENS = new LatLng(37.983810, 23.727539);
    private static final LatLng PIRAEUS = new LatLng(37.9420, 23.6465);

    /**
     * The activity the restarted app opens; restartOn sets it and every helper reads it.
     */
    private Activity screen;

    @Test
    public void googleMapsChosenInSettingsShowsTheTaxisAsItsMarkersAndFollowsTheCamera() throws Exception {
        restartOn(R.id.googleMapsTypeRadioButton);
        final GoogleMap[] map = new GoogleMap[1];
        MapFragment fragment = (MapFragment) screen.getFragmentManager().findFragmentById(R.id.map_frame_layout);
        // The map comes in a callback; the one-element array lets the lambda store it where the
        // polling condition can see it.
        fragment.getMapAsync(m -> map[0] = m);
        await("the taxis around as Google Maps markers", () -> map[0] != null && taxisAround(ATHENS, taxis(map[0])));

        // The Piraeus address is handed to the map screen before the camera moves, so that line
        // can appear once the move is handled.
        MapScreen.addresses(mapScreen(), MapScreen.address("Akti Miaouli 10", PIRAEUS.latitude, PIRAEUS.longitude));
        map[0].animateCamera(CameraUpdateFactory.newLatLng(PIRAEUS));
        await("the address and taxis of the new place", () -> addressShown("Akti Miaouli 10") && taxisAround(PIRAEUS, taxis(map[0])));
        callFromTheEstimate((PlainMapView) fragment.getView());
    }

    @Test
    public void mapboxChosenInSettingsShowsTheTaxisAsItsMarkersAndFollowsTheCamera() throws Exception {
        restartOn(R.id.mapBoxMapTypeRadioButton);
        final MapboxMap[] map = new MapboxMap[1];
        MapView view = screen.findViewById(R.id.mapBoxMapView);
        view.getMapAsync(m -> map[0] = m);
        await("the taxis around as Mapbox markers", () -> map[0] != null && taxisAround(ATHENS, taxis(map[0])));
        // The Mapbox screen must also show its own my-location button.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.mapBoxMyLocationButton).getVisibility());

        MapScreen.addresses(mapScreen(), MapScreen.address("Akti Miaouli 10", PIRAEUS.latitude, PIRAEUS.longitude));
        // Mapbox takes its own LatLng type, so the Google coordinates are converted by
        // MapBoxMapWrapper first.
        map[0].animateCamera(com.mapbox.mapboxsdk.camera.CameraUpdateFactory.newLatLng(MapBoxMapWrapper.fromGoogleLatLng(PIRAEUS)));
        await("the address and taxis of the new place", () -> addressShown("Akti Miaouli 10") && taxisAround(PIRAEUS, taxis(map[0])));
        callFromTheEstimate(view);
    }

    /** Settings → the map type → Save → OK: the app closes itself, and opened again it logs in by itself. */
    private void restartOn(int mapType) throws Exception {
        tap(R.id.side_bar_settings);
        View settings = dialogView("settings_dialog_fragment");
        settings.findViewById(mapType).performClick();
        settings.findViewById(R.id.settings_save_button).performClick();
        // OK on the dialog after Save makes the app start an activity carrying EXIT true, which
        // the next assertion reads.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Taking this intent from the queue keeps it from being picked up later as the next
        // activity to follow.
        assertTrue(shadowOf(map).getNextStartedActivity().getBooleanExtra("EXIT", false));
        // startAtLogin follows the splash screen; the activity the app starts after the login
        // screen must be the MapActivity.
        AppDriver.startAtLogin();
        screen = AppDriver.followNextActivity(5000);
        assertTrue(screen instanceof MapActivity);
        // The map fragment's view must exist before the tests look for map views inside it.
        waitFor("the map screen", () -> mapScreen().getView() != null);
    }

    /** Once the estimate's info window offers the call, a tap on it on the map's view opens the call dialog. */
    private void callFromTheEstimate(PlainMapView view) {
        await("the estimate offering the call", () -> view.infoWindow != null && screen.getString(R.string.est_pickup_time)
                .equals(((TextView) view.infoWindow.findViewById(R.id.est_time_title)).getText().toString()));
        // A down and an up 50 ms apart at the window's centre are sent straight to the map view,
        // as a tap there would be.
        RectF window = view.infoWindowBounds();
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, window.centerX(), window.centerY(), 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, window.centerX(), window.centerY(), 0));
        await("the call dialog", () -> screen.getFragmentManager().findFragmentByTag("call_taxi_dialog_fragment") != null);
    }

    /** Waits through a round of the nearby taxis' polling. */
    private static void await(String what, BooleanSupplier condition) {
        assertTrue("waited for " + what, AppDriver.waitFor(condition, 15000));
    }

    private MapContainerFragment mapScreen() {
        return (MapContainerFragment) screen.getFragmentManager().findFragmentByTag("map_container_fragment");
    }

    /** Where the map shows markers, but for the estimate's at the camera's target. */
    private static List<LatLng> taxis(GoogleMap map) {
        // The visible marker at the camera's target is the estimate's, so only the others count as
        // taxis; hidden markers are skipped.
        List<LatLng> shown = new ArrayList<>();
        for (Marker marker : map.getMarkers())
            if (marker.isVisible() && !marker.getPosition().equals(map.getCameraPosition().target))
                shown.add(marker.getPosition());
        return shown;
    }

    private static List<LatLng> taxis(MapboxMap map) {
        List<LatLng> shown = new ArrayList<>();
        // Both the target and each marker's place are converted to Google's LatLng so equals can
        // compare them.
        LatLng target = MapBoxMapWrapper.toGoogleLatLng(map.getCameraPosition().target);
        for (com.mapbox.mapboxsdk.annotations.Marker marker : map.getMarkers()) {
            LatLng place = MapBoxMapWrapper.toGoogleLatLng(marker.getPosition());
            // Mapbox markers are read as MarkerView to learn whether they are visible.
            if (((MarkerView) marker).isVisible() && !place.equals(target))
                shown.add(place);
        }
        return shown;
    }

    /** Whether the six taxis the stand-in keeps around the place (within the first radius) are shown. */
    private static boolean taxisAround(LatLng place, List<LatLng> taxis) {
        // Counts taxis closer than 3000 by MapUtils.getDistance; for example, seven taxis with six
        // of them near gives true, while five near gives false.
        int around = 0;
        for (LatLng taxi : taxis)
            if (MapUtils.getDistance(place.latitude, place.longitude, taxi.latitude, taxi.longitude) < 3000)
                around++;
        return around >= 6;
    }

    private boolean addressShown(String line) {
        // The address counts as shown only when the map_search field's text matches the line
        // exactly.
        return line.equals(((TextView) screen.findViewById(R.id.map_search)).getText().toString());
    }
}
