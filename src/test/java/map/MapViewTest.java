/*
 * Exercises MapView under Robolectric with native graphics. setUp lays out and creates a 512-pixel
 * view. The camera is moved with animateCamera and settled by advancing the main looper. Frames
 * are rendered off-screen through threadDraw into bitmaps whose pixels are checked. Tiles are
 * seeded into Storage as solid-colour PNGs, overlays are built with the option wrappers, and
 * touches are fed in as synthetic MotionEvents. Together these cover tile placement, panning,
 * double-tap zoom, overlay drawing, tap dispatch and the ending of idle tile loader threads.
 */
package map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import map.custom.CustomMapPolylineWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapViewTest {
    private static final double LAT = 37.9838;
    private static final double LNG = 23.7275;
    private Activity activity;
    private MapView map;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        map = new MapView(activity);
        // Gives the view the same 512-pixel size as the frames draw() renders, which puts the
        // camera position at (256, 256).
        map.layout(0, 0, 512, 512);
        map.Create(activity);
    }

    /**
     * Encodes a size-by-size square of one colour as PNG bytes, the form in which tiles are saved
     * to Storage.
     */
    private static byte[] png(int color, int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Renders one frame synchronously on the calling thread into a fresh bitmap, so each call
     * shows only the tiles loaded by then.
     */
    private Bitmap draw() {
        Bitmap frame = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        map.threadDraw(new Canvas(frame));
        return frame;
    }

    /**
     * Runs the main looper tasks due within the next second, so the camera animation finishes
     * before its target is asserted.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * All events share a down time of 0 and differ only in event time and position.
     */
    private static MotionEvent event(long time, int action, float x, float y) {
        return MotionEvent.obtain(0, time, action, x, y, 0);
    }

    private void tap(long time, float x, float y) {
        map.onTouchEvent(event(time, MotionEvent.ACTION_DOWN, x, y));
        map.onTouchEvent(event(time + 50, MotionEvent.ACTION_UP, x, y));
    }

    @Test
    public void showsCachedTilesAroundThePositionThenPansAndZooms() throws Exception {
        // Tile x, y contains the position at zoom 15; the red tile goes there and the blue one
        // directly east of it at x + 1.
        int z = 15;
        int x = (int) MapUtils.getTileNumberX(z, LNG);
        int y = (int) MapUtils.getTileNumberY(z, LAT);
        Storage.getInstance().saveFileToDisc("OSM", png(Color.RED, 256), Preferences.OSM_MAP_TYPE, z, x, y, 0);
        Storage.getInstance().saveFileToDisc("OSM", png(Color.BLUE, 256), Preferences.OSM_MAP_TYPE, z, x + 1, y, 0);

        map.animateCamera(new LatLng(LAT, LNG), z);
        idle();
        assertEquals(z, map.getZoom());
        assertEquals(LAT, map.getLatitude(), 1e-9);
        assertEquals(LNG, map.getLongitude(), 1e-9);

        // tiles load on worker threads; each frame shows what is loaded so far
        PointF here = map.LPtoDPNoRotate((float) LNG, (float) LAT);
        // Centre of the eastern tile in world pixels: with 256-pixel tiles, tile x + 1 starts at
        // (x + 1) * 256, so adding 128 gives its midpoint; the row is computed the same way.
        PointF east = map.LPtoDPNoRotateMap((x + 1) * 256 + 128, y * 256 + 128);
        Bitmap frame = draw();
        // Redraws up to 100 times at 50 ms intervals, about five seconds, and stops as soon as
        // both probe pixels show their colour.
        for (int i = 0; i < 100 && (frame.getPixel((int) here.x, (int) here.y) != Color.RED
                || frame.getPixel((int) east.x, (int) east.y) != Color.BLUE); i++) {
            Thread.sleep(50);
            frame = draw();
        }
        assertEquals(256, here.x, 0.5);
        assertEquals(Color.RED, frame.getPixel((int) here.x, (int) here.y));
        assertEquals(Color.BLUE, frame.getPixel((int) east.x, (int) east.y));

        // dragging 100 px to the right keeps the grabbed place under the finger
        long t = 1000;
        // The finger moves in two 50-pixel steps from 256 to 356 before lifting, so the ground
        // first under it must map back to the start position.
        map.onTouchEvent(event(t, MotionEvent.ACTION_DOWN, 256, 256));
        map.onTouchEvent(event(t + 20, MotionEvent.ACTION_MOVE, 306, 256));
        map.onTouchEvent(event(t + 40, MotionEvent.ACTION_MOVE, 356, 256));
        map.onTouchEvent(event(t + 60, MotionEvent.ACTION_UP, 356, 256));
        LatLon grabbed = map.getLatLonFromScreenPoint(356, 256);
        assertEquals(LAT, grabbed.getLatitude(), 1e-6);
        assertEquals(LNG, grabbed.getLongitude(), 1e-6);
        // Dragging to the right brings western ground into view, so the centre longitude drops.
        assertTrue(map.getLongitude() < LNG);

        // a double tap zooms in by one
        tap(5000, 100, 100);
        // This tap starts 150 ms after the first and 100 ms after its lift, at the same spot,
        // which makes a double tap.
        tap(5150, 100, 100);
        assertEquals(z + 1, map.getZoom());
    }

    @Test
    public void drawsMarkersLinesAndAreasAtTheirPlacesAndReportsTaps() {
        map.animateCamera(new LatLng(LAT, LNG), 16);
        idle();
        LatLng markerAt = toLatLng(map.getLatLonFromScreenPoint(100, 100));
        Bitmap icon = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.BLUE);
        // A solid blue 20-pixel icon placed at the ground point under (100, 100), where its pixel
        // is checked.
        MTrackPoint marker = new MapWrapperMarkerOptions().position(markerAt).icon(icon).toCustomMap(activity);
        map.AddPoint(marker);

        PolylineOptionsWrapper line = new PolylineOptionsWrapper();
        line.add(toLatLng(map.getLatLonFromScreenPoint(50, 400)));
        line.add(toLatLng(map.getLatLonFromScreenPoint(450, 400)));
        MTrack lineTrack = line.toCustomMap(activity);
        // Only the width is set; the check at (250, 400), midway along the line, expects red.
        new CustomMapPolylineWrapper(lineTrack).setWidth(8);
        map.AddTrack(lineTrack);

        // the area is given one corner at a time
        PolygonOptionsWrapper area = new PolygonOptionsWrapper().strokeColor(Color.GREEN);
        area.add(toLatLng(map.getLatLonFromScreenPoint(300, 100)));
        area.add(toLatLng(map.getLatLonFromScreenPoint(400, 100)));
        area.add(toLatLng(map.getLatLonFromScreenPoint(400, 200)));
        area.add(toLatLng(map.getLatLonFromScreenPoint(300, 200)));
        map.AddTrack(area.toCustomMap(activity));

        // (100, 100) is the marker, (250, 400) the middle of the line and (350, 150) the centre of
        // the square.
        Bitmap frame = draw();
        assertEquals(Color.BLUE, frame.getPixel(100, 100));
        assertEquals(Color.RED, frame.getPixel(250, 400));
        assertEquals(Color.GREEN, frame.getPixel(350, 150));

        final MTrackPoint[] clicked = new MTrackPoint[1];
        final MotionEvent[] mapTap = new MotionEvent[1];
        map.setOnMapPointClickListener(new MapView.OnMapPointClickListener() {
            @Override
            public void onMapPointClicked(MTrackPoint point) {
                clicked[0] = point;
            }
        });
        map.setGestureListener(new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                mapTap[0] = MotionEvent.obtain(e);
                return false;
            }
        });
        // A tap 2 pixels off the marker's point on each axis, inside its icon, reports that marker
        // and does not reach the gesture listener.
        tap(1000, 102, 98);
        assertSame(marker, clicked[0]);
        assertNull(mapTap[0]);
        // Two seconds after the last tap, so it does not pair with it, a tap on empty map reaches
        // onSingleTapUp with its position.
        tap(3000, 250, 250);
        assertEquals(250, mapTap[0].getX(), 0.01);
    }

    private static LatLng toLatLng(LatLon latLon) {
        return new LatLng(latLon.getLatitude(), latLon.getLongitude());
    }

    @Test
    public void tileLoadersEndOnceTheMapIsIdle() throws Exception {
        draw(); // asks for the tiles around, which the loaders fetch
        // Reads the private tileLoader executor by reflection so its pool size can be watched.
        Field field = MapView.class.getDeclaredField("tileLoader");
        field.setAccessible(true);
        ThreadPoolExecutor loaders = (ThreadPoolExecutor) field.get(map);
        assertTrue(loaders.getPoolSize() > 0);
        // Waits up to ten seconds, polling every 100 ms, for all loader threads to end once no
        // tiles remain to fetch.
        long end = System.currentTimeMillis() + 10000;
        while (loaders.getPoolSize() > 0 && System.currentTimeMillis() < end)
            Thread.sleep(100);
        assertEquals(0, loaders.getPoolSize());
    }
}
