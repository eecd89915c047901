package com.example.kostas.lanleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import host.AppDriver;
import map.LatLon;
import map.MapUtils;
import map.MapView;
import map.MapWrapper;
import map.MapWrapperMarker;
import map.PolygonOptionsWrapper;
import map.PolylineOptionsWrapper;
import map.Storage;
import objects.Taxi;

/** The custom map on the map screen: tiles, camera, markers, lines and areas, taps. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapScreenTest {

    private Activity screen;
    private MapContainerFragment fragment;
    private MapView mapView;

    @Before
    public void openTheMapScreen() throws Exception {
        AppDriver.startServer();
        AppDriver.prepareDevice(37.983810, 23.727539);
        AppDriver.startAtLogin();
        screen = AppDriver.logIn("6900000000", "1234");
        fragment = (MapContainerFragment) screen.getFragmentManager().findFragmentByTag("map_container_fragment");
        mapView = (MapView) screen.findViewById(R.id.customMapView);
    }

    @After
    public void stopServer() {
        AppDriver.stopServer();
    }

    /** Window point of a place on the map. */
    private Point at(LatLng place) {
        int[] view = new int[2];
        mapView.getLocationInWindow(view);
        Point p = mapView.getScreenPointFromCoordinates((float) place.latitude, (float) place.longitude);
        return new Point(view[0] + p.x, view[1] + p.y);
    }

    private int shown(Point p) {
        return AppDriver.screen(screen).getPixel(p.x, p.y);
    }

    @Test
    public void theMapTypeButtonSwitchesBetweenTheFirstTwoMapTypes() {
        AppDriver.waitFor(() -> fragment.map_is_loaded != null && fragment.map_is_loaded, 10000);
        View change = screen.findViewById(R.id.change_map_type);
        change.performClick();
        assertEquals(1, mapView.getPreferences().getMapType());
        change.performClick();
        assertEquals(0, mapView.getPreferences().getMapType());
    }

    @Test
    public void showsTheTilesAroundThePositionAndMovesAndZoomsTheCamera() {
        // onMapReady takes the camera to the server's default position
        assertEquals(37.98381, mapView.getLatitude(), 1e-5);
        assertEquals(23.72754, mapView.getLongitude(), 1e-5);

        // to the corner of a tile a kilometre north-east, at zoom 17
        final int z = 17;
        final int x = (int) MapUtils.getTileNumberX(z, 23.738);
        final int y = (int) MapUtils.getTileNumberY(z, 37.992);
        LatLng corner = new LatLng(MapUtils.getLatitudeFromTile(z, y), MapUtils.getLongitudeFromTile(z, x));
        fragment.mapWrapper.animateCamera(corner, z, 0, 0, new MapWrapper.CancelableCallback() {
            public void onFinish() {
            }

            public void onCancel() {
            }
        });
        AppDriver.waitFor(() -> false, 500);
        assertEquals(z, mapView.getZoom());
        assertEquals(corner.latitude, mapView.getLatitude(), 1e-9);
        assertEquals(corner.longitude, mapView.getLongitude(), 1e-9);

        // 100 px west and 30 px south of the corner the screen shows the western tile, fetched
        // from the server
        final Point cornerAt = at(corner);
        final Point p = new Point(cornerAt.x - 100, cornerAt.y + 30);
        final Bitmap[] tile = new Bitmap[1];
        assertTrue(AppDriver.waitFor(() -> (tile[0] = Storage.getInstance().readFileFromDisc("OSM", 0, z, x - 1, y)) != null
                && shown(p) == tile[0].getPixel(156, 30), 5000));
    }

    @Test
    public void showsTaxisLinesAndAreasAndATapOnTheEstimateReachesTheScreen() {
        // the nearby taxis show at their places with their type's icon; the camera puts the last
        // one (drawn over the others) 100 px west and 60 px south of the centre, clear of the
        // estimate's window
        assertTrue(AppDriver.waitFor(() -> !fragment.taxi_array_list.isEmpty(), 8000));
        Taxi taxi = fragment.taxi_array_list.get(fragment.taxi_array_list.size() - 1);
        // the type's icon once the app has it, the generic one before
        final int generic = centre(BitmapFactory.decodeResource(screen.getResources(), R.drawable.veh_type_any));
        final int typed = centre(BitmapFactory.decodeFile(new File(screen.getFilesDir(), "veh_" + taxi.getType() + ".png").getPath()));
        final MapWrapperMarker marker = taxi.getMarker();
        LatLng off = place(100, -60);
        fragment.mapWrapper.animateCamera(new LatLng(marker.getPosition().latitude + off.latitude - mapView.getLatitude(),
                marker.getPosition().longitude + off.longitude - mapView.getLongitude()));
        assertTrue(AppDriver.waitFor(() -> shown(at(marker.getPosition())) == generic
                || shown(at(marker.getPosition())) == typed, 3000));

        // a line and an area given through the map wrapper
        LatLng west = place(-120, 80), east = place(120, 80);
        PolylineOptionsWrapper line = new PolylineOptionsWrapper();
        line.add(west);
        line.add(east);
        fragment.mapWrapper.addPolyline(line).setWidth(8);
        PolygonOptionsWrapper area = new PolygonOptionsWrapper().strokeColor(Color.MAGENTA)
                .add(place(-120, -120), place(-60, -120), place(-60, -60), place(-120, -60));
        fragment.mapWrapper.addPolygon(area);
        final Point onLine = at(place(-90, 80)), onArea = at(place(-90, -120));
        assertTrue(AppDriver.waitFor(() -> showsNear(onLine, Color.RED, 0) && showsNear(onArea, Color.MAGENTA, 0x80), 3000));

        // the estimate's info window over the centre: a tap reaches the screen's listener, which
        // folds the car-type bar away on its way to the call
        final View bar = screen.findViewById(R.id.bottom_bar_cars);
        assertTrue(AppDriver.waitFor(() -> fragment.call_button_when_info_clicked, 8000));
        View window = ((ViewGroup) screen.findViewById(R.id.customMapInfoAdapterContainer)).getChildAt(0);
        int[] w = new int[2];
        window.getLocationInWindow(w);
        tap(w[0] + window.getWidth() / 2, w[1] + window.getHeight() / 2);
        assertTrue(AppDriver.waitFor(() -> bar.getVisibility() == View.INVISIBLE, 2000));
    }

    /**
     * Whether the screen shows the colour, each channel within the tolerance, within 2 px of the
     * point (tracks are drawn on whole map pixels; a line of no width is one smoothed pixel).
     */
    private boolean showsNear(Point p, int color, int tolerance) {
        Bitmap shown = AppDriver.screen(screen);
        for (int dy = -2; dy <= 2; dy++)
            for (int dx = -2; dx <= 2; dx++)
                if (near(shown.getPixel(p.x + dx, p.y + dy), color, tolerance))
                    return true;
        return false;
    }

    private static boolean near(int a, int b, int tolerance) {
        for (int shift = 0; shift < 32; shift += 8)
            if (Math.abs((a >>> shift & 0xFF) - (b >>> shift & 0xFF)) > tolerance)
                return false;
        return true;
    }

    private static int centre(Bitmap bitmap) {
        return bitmap == null ? 0 : bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** The place dx, dy px from the map's centre. */
    private LatLng place(int dx, int dy) {
        LatLon l = mapView.getLatLonFromScreenPoint(mapView.getWidth() / 2f + dx, mapView.getHeight() / 2f + dy);
        return new LatLng(l.getLatitude(), l.getLongitude());
    }

    private void tap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        View root = screen.getWindow().getDecorView();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppDriver.waitFor(() -> false, 100);
    }

    @Test
    public void closingTheMapScreenStopsItsLocationUpdates() {
        LocationManager locations = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(AppDriver.waitFor(() -> !shadowOf(locations).getLocationUpdateListeners().isEmpty(), 5000));
        AppDriver.pressBack(screen);
        assertTrue(screen.isDestroyed());
        assertEquals(0, shadowOf(locations).getLocationUpdateListeners().size());
    }
}
