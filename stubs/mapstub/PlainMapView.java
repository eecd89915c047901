// Stand-in for the map renderers of Google Play services (GoogleMap's view) and the Mapbox SDK
// (MapView): the part both stand-ins share. The renderers can't run here, so this plain view draws
// nothing. It keeps the camera and reports each move of it, by code or by a drag on the view (while
// scroll gestures are on), and reports each tap on it; its projection is Web Mercator over the view's
// size; it shows one info window at a time, the view the map's adapter gives for a marker, measured
// and standing over the marker's icon; the map counts as loaded once the view is laid out; my location
// follows the device's GPS provider.
package mapstub;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;

public class PlainMapView extends FrameLayout {
    private static final double TILE_PX = 256;
    private static final double MAX_ZOOM = 21;

    /** A marker as the view places it. */
    public interface Pin {
        /** Where its icon stands on the view (see icon); null while the marker is hidden. */
        RectF iconOn(PlainMapView view);
    }

    public final Handler main = new Handler(Looper.getMainLooper());
    public double latitude;
    public double longitude;
    public double zoom = 2;
    public BooleanSupplier scrollGestures = () -> true;
    public Runnable cameraMoved;
    public Consumer<Location> myLocationChanged;
    public Location myLocation;
    public Consumer<PointF> tapped;
    /** The map's info window adapter: the view it gives for a marker, or null. */
    public Function<Pin, View> infoWindows;
    /** The marker whose info window shows, and that window; null while none shows. */
    public Pin infoWindowOf;
    public View infoWindow;
    private LocationListener locationListener;
    private float lastX;
    private float lastY;
    private float downX;
    private float downY;
    private boolean tap;

    public PlainMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Moves the camera; the move is reported on the main looper. */
    public void move(double latitude, double longitude, double zoom) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.zoom = Math.max(0, Math.min(MAX_ZOOM, zoom));
        main.post(() -> {
            if (cameraMoved != null)
                cameraMoved.run();
        });
    }

    /** Moves the camera to the box's centre at the largest zoom that shows the box inside the padding. */
    public void fit(double south, double west, double north, double east, int padding) {
        if (!isLaidOut())
            throw new IllegalStateException("The map has no size until its view is laid out");
        double width = (x(east) - x(west)) * TILE_PX, height = (y(south) - y(north)) * TILE_PX;
        double zoom = Math.log(Math.min((getWidth() - 2 * padding) / width, (getHeight() - 2 * padding) / height)) / Math.log(2);
        move(latitudeAt((y(south) + y(north)) / 2), (west + east) / 2, zoom);
    }

    /** Web Mercator: the world is 256 * 2^zoom pixels wide, the camera's target at the view's centre. */
    public double[] toScreen(double latitude, double longitude) {
        double scale = TILE_PX * Math.pow(2, zoom);
        return new double[]{getWidth() / 2.0 + (x(longitude) - x(this.longitude)) * scale,
                getHeight() / 2.0 + (y(latitude) - y(this.latitude)) * scale};
    }

    /** The latitude and longitude at a point of the view. */
    public double[] fromScreen(double px, double py) {
        double scale = TILE_PX * Math.pow(2, zoom);
        return new double[]{latitudeAt(y(latitude) + (py - getHeight() / 2.0) / scale),
                (x(longitude) + (px - getWidth() / 2.0) / scale) * 360 - 180};
    }

    private static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double latitudeAt(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    /** Where a marker's icon stands on the view: the bitmap's size, its anchor (in fractions of it) on the place. */
    public RectF icon(double latitude, double longitude, Bitmap icon, float anchorU, float anchorV) {
        double[] at = toScreen(latitude, longitude);
        int width = icon == null ? 0 : icon.getWidth(), height = icon == null ? 0 : icon.getHeight();
        float left = (float) at[0] - anchorU * width, top = (float) at[1] - anchorV * height;
        return new RectF(left, top, left + width, top + height);
    }

    /** Shows the marker's info window, in place of any other, measured; none when the adapter gives no view. */
    public void showInfoWindow(Pin marker) {
        infoWindow = infoWindows == null ? null : infoWindows.apply(marker);
        infoWindowOf = infoWindow == null ? null : marker;
        if (infoWindow != null)
            infoWindow.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
    }

    public void hideInfoWindow(Pin marker) {
        if (marker == infoWindowOf) {
            infoWindowOf = null;
            infoWindow = null;
        }
    }

    /** Where the shown info window stands, null while none shows: its measured size, centred on top of its marker's icon. */
    public RectF infoWindowBounds() {
        RectF icon = infoWindowOf == null ? null : infoWindowOf.iconOn(this);
        if (icon == null)
            return null;
        float half = infoWindow.getMeasuredWidth() / 2f;
        return new RectF(icon.centerX() - half, icon.top - infoWindow.getMeasuredHeight(), icon.centerX() + half, icon.top);
    }

    public boolean onInfoWindow(PointF at) {
        RectF window = infoWindowBounds();
        return window != null && window.contains(at.x, at.y);
    }

    /** The topmost of the markers (in the order they are drawn) whose icon holds the point, or null. */
    public <M extends Pin> M markerAt(PointF at, List<M> markers) {
        for (int i = markers.size() - 1; i >= 0; i--) {
            RectF icon = markers.get(i).iconOn(this);
            if (icon != null && icon.contains(at.x, at.y))
                return markers.get(i);
        }
        return null;
    }

    /** A drag moves the camera by the finger's way; a finger let go within the touch slop of where it went down is a tap. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            tap = true;
        }
        tap &= Math.hypot(event.getX() - downX, event.getY() - downY) <= ViewConfiguration.get(getContext()).getScaledTouchSlop();
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && scrollGestures.getAsBoolean()) {
            double[] target = fromScreen(getWidth() / 2.0 - (event.getX() - lastX), getHeight() / 2.0 - (event.getY() - lastY));
            move(target[0], target[1], zoom);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP && tap && tapped != null)
            tapped.accept(new PointF(event.getX(), event.getY()));
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    /** Runs the callback on the main looper once the view has been laid out. */
    public void whenLoaded(final Runnable loaded) {
        if (isLaidOut()) {
            main.post(loaded);
            return;
        }
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                v.removeOnLayoutChangeListener(this);
                loaded.run();
            }
        });
    }

    /** While enabled, each GPS fix of the device becomes my location. */
    public void setMyLocationEnabled(boolean enabled) {
        LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationListener != null)
            manager.removeUpdates(locationListener);
        locationListener = null;
        if (!enabled)
            return;
        locationListener = location -> {
            myLocation = location;
            if (myLocationChanged != null)
                myLocationChanged.accept(location);
        };
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0f, locationListener, Looper.getMainLooper());
    }

    /** A blank picture of the view's size, on the main looper. */
    public void snapshot(final Consumer<Bitmap> ready) {
        final Bitmap blank = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
        main.post(() -> ready.accept(blank));
    }
}
