/*
 * Renders a slippy tile map onto a SurfaceView and turns touch gestures into camera changes. The
 * camera is a centre latitude/longitude plus an integer zoom. Each change is saved to Preferences
 * and sets needRedraw for the drawing thread. Tiles are looked up in an access-ordered in-memory
 * map keyed by type, zoom and position. A missing tile is queued on a small daemon thread pool,
 * which loads it and asks for another frame. Projection methods convert between degrees, map
 * pixels at the current zoom and screen pixels around the configurable centre point.
 */
package map;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Tile map drawn on a surface by a {@link DrawingThread}: Web-Mercator tiles of 256 px (z/x/y)
 * read from the {@link Storage} cache or fetched by {@link DownloadThread}, then the tracks, the
 * GPS position and the points added to it. The centre point of the map sits at the screen point
 * given by the preferences' centre offsets. Scrolling pans, pinching and double tap zoom, a tap on
 * a point reaches the point-click listener and any other tap the gesture listener.
 */
public class MapView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Host-supplied hooks; of these, the map itself calls only setLastManualViewUpdate, from
     * manualViewUpdate.
     */
    public interface MapPreferencesProvider {
        MapScale createMapScale(MapView mapView, Activity activity);

        /**
         * Receives System.currentTimeMillis() after each pan, double-tap zoom or pinch by the
         * user.
         */
        void setLastManualViewUpdate(long timeMillis);

        boolean isForceAGPS();

        String getHEREAppId();

        String getHEREAppCode();
    }

    /**
     * Passed to every point's Draw call on each frame, so it is reached from the drawing thread,
     * or from the main thread during a snapshot.
     */
    public interface InfoWindowAdapter {
        View getInfoWindow(MTrackPoint marker);

        View getInfoContents(MTrackPoint marker);

        void removeForMarker(MTrackPoint marker);

        void presentForMarker(MTrackPoint marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(MTrackPoint marker);
    }

    public interface OnSnapshotReadyCallback {
        void onSnapshotReadyCallback(Bitmap bitmap);
    }

    /**
     * Reached from a single tap on the topmost visible point; such a tap is not also passed to the
     * gesture listener.
     */
    public interface OnMapPointClickListener {
        void onMapPointClicked(MTrackPoint point);
    }

    /**
     * Side of one tile in both bitmap and map pixels; the whole world at zoom z is 256 * 2^z map
     * pixels wide.
     */
    private static final int TILE_SIZE = 256;
    /**
     * Lower bound for the tile map's size. The limit rises to the last frame's tile count, so the
     * tiles of one frame never evict each other.
     */
    private static final int MAX_CACHED_TILES = 160;
    private static final long ANIMATION_DURATION = 300;
    private static final int BACKGROUND_COLOR = 0xFFE0E0E0;
    /**
     * Mean Earth radius in metres, used for the metres-per-pixel scale and for toBounds.
     */
    private static final double EARTH_RADIUS = 6371000;
    /**
     * An idle tile loader thread ends after this, so a map view that is no longer shown keeps none.
     */
    private static final long TILE_LOADER_KEEP_ALIVE_SECONDS = 2;

    /**
     * Set by anything that changes what is shown; the drawing thread draws and clears it.
     */
    public volatile boolean needRedraw = true;
    /**
     * When false, frames skip the tiles but still draw tracks, the position, points and the scale
     * bar.
     */
    volatile boolean _active = true;

    private final Preferences preferences;
    /**
     * Main-looper handler through which snapshots are rendered.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lists, so a frame can iterate over a fixed snapshot while tracks and points
     * are added or removed from another thread.
     */
    private final List<MTrack> tracks = new CopyOnWriteArrayList<MTrack>();
    private final List<MTrackPoint> points = new CopyOnWriteArrayList<MTrackPoint>();
    /**
     * In-memory tiles by "type/z/x/y", least recently drawn first.
     */
    private final LinkedHashMap<String, MapTile> tiles = new LinkedHashMap<String, MapTile>(64, 0.75f, true);
    /**
     * Core and maximum size are equal and the queue is unbounded, so execute queues every tile
     * request rather than rejecting it.
     */
    private final ThreadPoolExecutor tileLoader = new ThreadPoolExecutor(DownloadThread.MAX_ACTIVE_THREADS,
            DownloadThread.MAX_ACTIVE_THREADS, TILE_LOADER_KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "MapTileLoader");
                    // Daemon threads do not keep the process's VM from exiting.
                    t.setDaemon(true);
                    return t;
                }
            });
    /**
     * Bitmap filtering smooths tiles while a pinch scales the canvas; night mode sets a colour
     * filter on this paint.
     */
    private final Paint tilePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint accuracyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;

    /**
     * Camera state is volatile because gestures write it on the main thread while the drawing
     * thread reads it.
     */
    private volatile double latitude;
    private volatile double longitude;
    private volatile int zoom;
    /**
     * Factor by which the frame is scaled around the centre point until the pinch ends; kept
     * within 0.25 to 4.
     */
    private volatile float pinchScale = 1f;
    /**
     * Tile count of the last drawTiles pass, read by getTile so the cache never shrinks below one
     * frame's worth.
     */
    private int visibleTiles;

    private DrawingThread drawingThread;
    private ValueAnimator animator;
    private MapScale mapScale;
    private MapPreferencesProvider mapPreferencesProvider;
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnMapPointClickListener onMapPointClickListener;
    private GestureDetector.OnGestureListener gestureListener;
    private boolean scrollGesturesEnabled = true;
    private boolean autoCenter = true;

    private volatile boolean hasLocation;
    private volatile double locationLatitude;
    private volatile double locationLongitude;
    private volatile float locationAccuracy;
    private volatile float locationBearing;
    private Bitmap locationIcon;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Storage is initialised only when no instance exists yet, so several map views share one. The
     * camera resumes at the saved centre and zoom; coord Y is the latitude and coord X the
     * longitude.
     */
    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (Storage.getInstance() == null)
            Storage.InitStorage(context);
        preferences = new Preferences(context, this);
        latitude = preferences.getLastCoordY();
        longitude = preferences.getLastCoordX();
        zoom = preferences.getLastZoom();
        // Registering the callback ties the drawing thread's lifetime to the surface's.
        getHolder().addCallback(this);
        gestureDetector = new GestureDetector(context, new MapGestureListener());
        scaleDetector = new ScaleGestureDetector(context, new MapScaleListener());
        // Without this, the core threads would stay alive indefinitely; with it, they too end
        // after the keep-alive once the queue is empty.
        tileLoader.allowCoreThreadTimeOut(true);
    }

    /**
     * Sets up what the map needs from its activity: the scale bar and the location icon.
     */
    public void Create(Activity activity) {
        mapScale = preferences.createMapScale(this, activity);
        updateLocationIcon();
        // Tiles are drawn for any map type other than NO_MAP_TYPE.
        setActive(preferences.getMapType() != Preferences.NO_MAP_TYPE);
    }

    public Preferences getPreferences() {
        return preferences;
    }

    public void setMapPreferencesProvider(Activity activity, MapPreferencesProvider provider) {
        this.mapPreferencesProvider = provider;
    }

    public MapPreferencesProvider getMapPreferencesProvider() {
        return mapPreferencesProvider;
    }

    // ---- surface and drawing ----

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Each new surface gets its own drawing thread; the previous one was stopped and dropped
        // in surfaceDestroyed.
        drawingThread = new DrawingThread(holder, this);
        drawingThread.setRunning(true);
        drawingThread.start();
        // Forces a first frame on the fresh surface.
        needRedraw = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        needRedraw = true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (drawingThread == null)
            return;
        // The thread has to stop drawing before this callback returns, since the surface may be
        // released afterwards. The join waits at most one second, so the main thread is not held
        // indefinitely.
        drawingThread.setRunning(false);
        try {
            drawingThread.join(1000);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
        }
        drawingThread = null;
    }

    /**
     * Draws one frame: tiles, tracks, the GPS position, the points (which also open and close
     * their info windows through the adapter), then the scale bar.
     */
    public void threadDraw(Canvas canvas) {
        // Areas with no loaded tile, and the space above and below the world, show this flat grey.
        canvas.drawColor(BACKGROUND_COLOR);
        float scale = pinchScale;
        canvas.save();
        // Scaling around the screen centre point keeps the map centre fixed during a pinch.
        // Everything before restore is scaled; the scale bar drawn after it is not.
        if (scale != 1f)
            canvas.scale(scale, scale, centerX(), centerY());
        if (_active)
            drawTiles(canvas, scale);
        // Drawing order sets the stacking: tiles under tracks, tracks under the GPS position, and
        // points on top.
        for (MTrack track : tracks) {
            track.UpdatePath(this);
            track.Draw(this, canvas, 0);
        }
        drawLocation(canvas);
        for (MTrackPoint point : points)
            point.Draw(this, canvas, 0, scale, infoWindowAdapter);
        canvas.restore();
        if (mapScale != null)
            mapScale.draw(canvas);
    }

    private void drawTiles(Canvas canvas, float scale) {
        final int z = zoom;
        final int type = preferences.getMapType();
        // Tiles per row and per column at this zoom, e.g. 1024 at zoom 10.
        final int count = 1 << z;
        // Map-pixel position of the camera centre, which is drawn at screen point (cx, cy).
        final double cpx = MapUtils.getTileNumberX(z, longitude) * TILE_SIZE;
        final double cpy = MapUtils.getTileNumberY(z, latitude) * TILE_SIZE;
        final float cx = centerX();
        final float cy = centerY();
        // Screen distances from the centre point are divided by the pinch scale to get map pixels.
        // E.g. width 1024, cx 512, scale 1, cpx 1000: x0 = floor(488/256) = 1 and x1 =
        // floor(1512/256) = 5, i.e. five columns.
        int x0 = (int) Math.floor((cpx - cx / scale) / TILE_SIZE);
        int x1 = (int) Math.floor((cpx + (getWidth() - cx) / scale) / TILE_SIZE);
        // Rows are clamped to the world because latitude does not wrap; beyond row 0 or the last
        // row only the background shows.
        int y0 = Math.max(0, (int) Math.floor((cpy - cy / scale) / TILE_SIZE));
        int y1 = Math.min(count - 1, (int) Math.floor((cpy + (getHeight() - cy) / scale) / TILE_SIZE));
        RectF dest = new RectF();
        // The max(0, …) keeps the count at zero when clamping leaves no rows.
        visibleTiles = (x1 - x0 + 1) * Math.max(0, y1 - y0 + 1);
        for (int tx = x0; tx <= x1; tx++) {
            // columns wrap around the date line
            int x = ((tx % count) + count) % count;
            for (int ty = y0; ty <= y1; ty++) {
                // A tile with no usable bitmap yet, or one recycled by cleanupBitmaps, leaves the
                // background showing. Its loader sets needRedraw once load succeeds.
                Bitmap bitmap = getTile(type, z, x, ty).getBitmap();
                if (bitmap == null || bitmap.isRecycled())
                    continue;
                // Placement uses the unwrapped column tx, so a wrapped tile sits beside its
                // neighbours. Doing the maths in double keeps tx * 256 from overflowing int at
                // high zoom.
                float left = (float) (tx * (double) TILE_SIZE - cpx + cx);
                float top = (float) (ty * (double) TILE_SIZE - cpy + cy);
                dest.set(left, top, left + TILE_SIZE, top + TILE_SIZE);
                canvas.drawBitmap(bitmap, null, dest, tilePaint);
            }
        }
    }

    /**
     * The cached tile, or a new one whose loading is queued; a loaded tile asks for a redraw.
     */
    private MapTile getTile(int type, int z, int x, int y) {
        // The type is part of the key, so tiles of two map types never collide.
        final String key = type + "/" + z + "/" + x + "/" + y;
        // The drawing thread, the loader threads and the clear methods all reach the map under
        // this lock.
        synchronized (tiles) {
            // Because the map is in access order, this get also marks the tile as most recently
            // used.
            MapTile tile = tiles.get(key);
            if (tile != null)
                return tile;
            final MapTile newTile = new MapTile(getContext(), preferences, z, x, y, true, type);
            tiles.put(key, newTile);
            // One entry is removed per insertion, so the size never exceeds the limit; the first
            // key in access order is the least recently used.
            if (tiles.size() > Math.max(MAX_CACHED_TILES, visibleTiles)) {
                Iterator<String> it = tiles.keySet().iterator();
                it.next();
                it.remove();
            }
            // Loading runs outside the lock, so drawing and other lookups are not held up while a
            // tile loads.
            tileLoader.execute(new Runnable() {
                @Override
                public void run() {
                    // Identity check: a tile evicted or cleared before its turn is not loaded, and
                    // a newer tile under the same key is left to its own task.
                    synchronized (tiles) {
                        // dropped meanwhile (another map type, zoom or cleanup)
                        if (tiles.get(key) != newTile)
                            return;
                    }
                    // A non-null result from load counts as success and asks for a frame that
                    // shows the tile.
                    if (newTile.load() != null)
                        needRedraw = true;
                }
            });
            return newTile;
        }
    }

    private void drawLocation(Canvas canvas) {
        // Nothing is drawn until the first fix arrives.
        if (!hasLocation)
            return;
        // Projected without the pinch scale; the canvas scale set in threadDraw then applies to it
        // like everything else.
        PointF pt = LPtoDPNoRotate((float) locationLongitude, (float) locationLatitude);
        // The circle is skipped when the accuracy is zero or when the fill-colour preference is 0.
        if (locationAccuracy > 0 && preferences.getAccuracyFillColor() != 0) {
            accuracyPaint.setColor(preferences.getAccuracyFillColor());
            // Accuracy in metres divided by metres per pixel gives the radius in pixels. E.g. 50 m
            // at about 152.7 m/px (zoom 10, equator) is about a third of a pixel.
            canvas.drawCircle(pt.x, pt.y, (float) (locationAccuracy / metersPerPixel()), accuracyPaint);
        }
        // Read once into a local, so a concurrent updateLocationIcon cannot swap the icon between
        // the checks and the draw.
        Bitmap icon = locationIcon;
        if (icon != null && !icon.isRecycled()) {
            canvas.save();
            // Rotating about the position turns the icon by the bearing in degrees while it stays
            // centred there.
            canvas.rotate(locationBearing, pt.x, pt.y);
            canvas.drawBitmap(icon, pt.x - icon.getWidth() / 2f, pt.y - icon.getHeight() / 2f, null);
            canvas.restore();
        }
    }

    /**
     * Renders the current frame into a bitmap of the view's size on the UI thread and hands it
     * to the callback.
     */
    public void requestSnapshot(final OnSnapshotReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // At least 1×1, because createBitmap rejects a zero width or height, which a view
                // not yet laid out has.
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()),
                        Bitmap.Config.ARGB_8888);
                // Takes the same holder lock as cleanupBitmaps, so tiles are not recycled while
                // this frame draws them.
                synchronized (getHolder()) {
                    threadDraw(new Canvas(bitmap));
                }
                // The callback runs on the main thread.
                callback.onSnapshotReadyCallback(bitmap);
            }
        });
    }

    public void setActive(boolean active) {
        _active = active;
        needRedraw = true;
    }

    /**
     * Drops the in-memory tiles (map type changed); they are read again on the next frame.
     */
    public void ClearBitmaps() {
        synchronized (tiles) {
            // Only the references are dropped, not recycled, so a frame still holding a bitmap can
            // finish drawing it. Queued loader tasks for the dropped tiles fail the identity check
            // and return.
            tiles.clear();
        }
        needRedraw = true;
    }

    /**
     * Frees the in-memory tiles' bitmaps; done between frames.
     */
    public void cleanupBitmaps() {
        // Takes the holder lock first, then the tiles lock, in the same order as a snapshot draw
        // reaching getTile, so the two cannot deadlock.
        synchronized (getHolder()) {
            synchronized (tiles) {
                for (MapTile tile : tiles.values())
                    tile.recycle();
                tiles.clear();
            }
        }
        needRedraw = true;
    }

    public void ResetWholeLayout() {
        requestLayout();
        ClearBitmaps();
    }

    /**
     * Night mode shows the tiles with inverted colours.
     */
    public void nightModeChanged() {
        if (preferences.getNightmode()) {
            // Each colour channel becomes 255 minus itself and alpha is kept, e.g. white 255
            // becomes 0 and a grey of 200 becomes 55.
            tilePaint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(new float[]{
                    -1, 0, 0, 0, 255,
                    0, -1, 0, 0, 255,
                    0, 0, -1, 0, 255,
                    0, 0, 0, 1, 0})));
        } else {
            tilePaint.setColorFilter(null);
        }
        needRedraw = true;
    }

    // ---- tracks and points ----

    public void AddTrack(MTrack track) {
        // The track is linked back to this view before it joins the drawn list.
        track.setMap(this);
        tracks.add(track);
        needRedraw = true;
    }

    public void RemoveTrack(MTrack track) {
        tracks.remove(track);
        needRedraw = true;
    }

    public void AddPoint(MTrackPoint point) {
        point.setMap(this);
        points.add(point);
        needRedraw = true;
    }

    public void RemovePoint(MTrackPoint point) {
        points.remove(point);
        needRedraw = true;
    }

    /**
     * Removes only tracks and points; cached tiles and the GPS position stay.
     */
    public void clear() {
        tracks.clear();
        points.clear();
        needRedraw = true;
    }

    // ---- projection ----

    private float centerX() {
        // The offset scales the view width, e.g. 0.5 on a 1080 px wide view puts the map centre at
        // x 540.
        return getWidth() * preferences.getCenterPointXOffset();
    }

    private float centerY() {
        return getHeight() * preferences.getCenterPointYOffset();
    }

    /**
     * Screen point of map pixel x, y at the current zoom (map pixels count from the north-west
     * corner of the world, 256 per tile).
     */
    public PointF LPtoDPNoRotateMap(int x, int y) {
        // Zoom is read once into a local, so both axes use the same level even if it changes
        // meanwhile.
        int z = zoom;
        double cpx = MapUtils.getTileNumberX(z, longitude) * TILE_SIZE;
        double cpy = MapUtils.getTileNumberY(z, latitude) * TILE_SIZE;
        return new PointF((float) (x - cpx + centerX()), (float) (y - cpy + centerY()));
    }

    /**
     * Screen point of a longitude/latitude.
     */
    public PointF LPtoDPNoRotate(float lng, float lat) {
        int z = zoom;
        // The point's map-pixel offset from the centre, plus the centre point on screen.
        // pinchScale is not applied, so during a pinch the result matches the unscaled frame.
        double px = MapUtils.getTileNumberX(z, lng) * TILE_SIZE - MapUtils.getTileNumberX(z, longitude) * TILE_SIZE;
        double py = MapUtils.getTileNumberY(z, lat) * TILE_SIZE - MapUtils.getTileNumberY(z, latitude) * TILE_SIZE;
        return new PointF((float) (px + centerX()), (float) (py + centerY()));
    }

    public Point getScreenPointFromCoordinates(float lat, float lng) {
        PointF pt = LPtoDPNoRotate(lng, lat);
        // Rounded to the nearest whole pixel.
        return new Point(Math.round(pt.x), Math.round(pt.y));
    }

    public LatLon getLatLonFromScreenPoint(float x, float y) {
        int z = zoom;
        // Inverse of LPtoDPNoRotate: the screen offset from the centre point is added to the
        // centre's map pixels, then converted back to degrees.
        double px = MapUtils.getTileNumberX(z, longitude) * TILE_SIZE + (x - centerX());
        double py = MapUtils.getTileNumberY(z, latitude) * TILE_SIZE + (y - centerY());
        return new LatLon(MapUtils.getLatitudeFromTile(z, py / TILE_SIZE),
                MapUtils.getLongitudeFromTile(z, px / TILE_SIZE));
    }

    public RectF getScreenBounds() {
        return new RectF(0, 0, getWidth(), getHeight());
    }

    /**
     * Visible area with left/right the west/east longitudes and top/bottom the south/north
     * latitudes, the way tracks keep their bounds.
     */
    public RectF getScreenBoundsinLatLng() {
        LatLon topLeft = getLatLonFromScreenPoint(0, 0);
        LatLon bottomRight = getLatLonFromScreenPoint(getWidth(), getHeight());
        return new RectF((float) topLeft.getLongitude(), (float) bottomRight.getLatitude(),
                (float) bottomRight.getLongitude(), (float) topLeft.getLatitude());
    }

    /**
     * Square bounds reaching radius metres north, south, east and west of the centre.
     */
    public static LatLngBounds toBounds(LatLng center, long radius) {
        // Metres divided by the radius give radians. E.g. radius 1000 gives 1000 / 6371000 rad,
        // about 0.00899°. At latitude 60 the cosine 0.5 doubles dLng to about 0.01799°, and
        // towards the poles dLng grows without bound.
        double dLat = Math.toDegrees(radius / EARTH_RADIUS);
        double dLng = Math.toDegrees(radius / (EARTH_RADIUS * Math.cos(Math.toRadians(center.latitude))));
        return new LatLngBounds(new LatLng(center.latitude - dLat, center.longitude - dLng),
                new LatLng(center.latitude + dLat, center.longitude + dLng));
    }

    private double metersPerPixel() {
        // The equator's length times cos(latitude), divided by the world's width of 256 * 2^zoom
        // pixels. E.g. zoom 10 at the equator: 40,030,174 m / 262,144 ≈ 152.7 m per pixel. It uses
        // the map centre's latitude.
        return 2 * Math.PI * EARTH_RADIUS * Math.cos(Math.toRadians(latitude)) / ((double) TILE_SIZE * (1L << zoom));
    }

    // ---- camera ----

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getZoom() {
        return zoom;
    }

    /**
     * Kept within the map type's zoom limits.
     */
    public void setZoom(int zoom) {
        // E.g. with limits 3 and 18, a request for 20 becomes 18 and -1 becomes 3.
        int z = Math.max(preferences.getMinZoom(), Math.min(preferences.getMaxZoom(), zoom));
        if (z != this.zoom) {
            this.zoom = z;
            // Saved only when the zoom changes; the redraw below is requested either way.
            preferences.setLastZoom(z);
        }
        needRedraw = true;
    }

    public float getTilt() {
        // The map has no tilt.
        return 0;
    }

    private void setCenter(double lat, double lng) {
        // 85.05112878° is where the square Web-Mercator world ends, so the centre cannot pass the
        // top or bottom tile row. Longitude is neither clamped nor wrapped here.
        latitude = Math.max(-85.05112878, Math.min(85.05112878, lat));
        longitude = lng;
        // Longitude comes first, matching the constructor's reading of coord X as the longitude.
        preferences.setLastCoords(lng, latitude);
        needRedraw = true;
    }

    /**
     * Goes to the zoom at once and moves the centre to the target over a short animation.
     */
    public void animateCamera(LatLng target, int zoom) {
        // A running animation is cancelled so that two animators never write the centre at once.
        if (animator != null)
            animator.cancel();
        // The zoom changes at once; only the centre is animated.
        setZoom(zoom);
        // The start is captured now, so the move runs from wherever the camera was when this call
        // came.
        final double fromLat = latitude;
        final double fromLng = longitude;
        final double toLat = target.latitude;
        final double toLng = target.longitude;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (Float) animation.getAnimatedValue();
                // Linear interpolation, e.g. latitude 10 to 20 at f 0.25 gives 12.5. Each step
                // saves the centre and redraws through setCenter.
                setCenter(fromLat + (toLat - fromLat) * f, fromLng + (toLng - fromLng) * f);
            }
        });
        animator.start();
    }

    /**
     * Centres the bounds at the highest zoom at which they fit the view less the padding.
     */
    public void animateCamera(LatLngBounds bounds, int padding) {
        // Usable area inside the padding on each side. A padding of half the view or more leaves
        // no room, so the loop falls through to the minimum zoom.
        int width = getWidth() - 2 * padding;
        int height = getHeight() - 2 * padding;
        int z = preferences.getMaxZoom();
        // Works down from the highest zoom, each step halving both spans in pixels. The first
        // level where both fit is used; if none does, the minimum zoom is used.
        while (z > preferences.getMinZoom()) {
            double spanX = (MapUtils.getTileNumberX(z, bounds.northeast.longitude)
                    - MapUtils.getTileNumberX(z, bounds.southwest.longitude)) * TILE_SIZE;
            // Tile Y grows southwards, so the south edge minus the north edge is positive.
            double spanY = (MapUtils.getTileNumberY(z, bounds.southwest.latitude)
                    - MapUtils.getTileNumberY(z, bounds.northeast.latitude)) * TILE_SIZE;
            if (spanX <= width && spanY <= height)
                break;
            z--;
        }
        // The chosen zoom still passes through setZoom's clamp in the other overload.
        animateCamera(bounds.getCenter(), z);
    }

    /**
     * When on, each GPS position recentres the map.
     */
    public void setAutoCenter(boolean autoCenter) {
        this.autoCenter = autoCenter;
    }

    // ---- GPS position ----

    public void OnNewGPSLoc(double lat, double lng, float accuracy, float bearing) {
        // The fields are written first and hasLocation last. Because these are volatile writes, a
        // drawing thread that sees hasLocation true also sees this fix's values.
        locationLatitude = lat;
        locationLongitude = lng;
        locationAccuracy = accuracy;
        locationBearing = bearing;
        hasLocation = true;
        // With auto-centring off, the position marker moves but the camera stays put.
        if (autoCenter)
            setCenter(lat, lng);
        needRedraw = true;
    }

    /**
     * Reloads the icon drawn at the GPS position from the preferences' resource id.
     */
    public void updateLocationIcon() {
        // decodeResource may return null, which drawLocation treats as having no icon.
        locationIcon = BitmapFactory.decodeResource(getResources(), preferences.getLocationIconResourceId());
        needRedraw = true;
    }

    // ---- listeners and gestures ----

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        this.infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        this.onInfoWindowClickListener = listener;
    }

    public OnInfoWindowClickListener getOnInfoWindowClickListener() {
        return onInfoWindowClickListener;
    }

    public void setOnMapPointClickListener(OnMapPointClickListener listener) {
        this.onMapPointClickListener = listener;
    }

    /**
     * Gets every gesture after the map has handled it; a tap on a point goes to the point-click
     * listener instead of onSingleTapUp.
     */
    public void setGestureListener(GestureDetector.OnGestureListener listener) {
        this.gestureListener = listener;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        this.scrollGesturesEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, the scale detector first, so onScroll knows whether a
        // pinch is in progress. Always returning true keeps the view receiving the rest of the
        // gesture.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * The topmost visible point under the screen position, or null.
     */
    private MTrackPoint findPoint(float x, float y) {
        // Copying keeps the indices valid while points change. Walking from the end finds the
        // last-added point first, which is the one drawn on top.
        List<MTrackPoint> list = new ArrayList<MTrackPoint>(points);
        for (int i = list.size() - 1; i >= 0; i--) {
            MTrackPoint point = list.get(i);
            if (point.getVisible() && point.isPointIn(this, x, y))
                return point;
        }
        return null;
    }

    private void manualViewUpdate() {
        if (mapPreferencesProvider != null)
            mapPreferencesProvider.setLastManualViewUpdate(System.currentTimeMillis());
    }

    private class MapGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Touching the map stops any camera animation so the finger takes over.
            if (animator != null)
                animator.cancel();
            if (gestureListener != null)
                gestureListener.onDown(e);
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            if (gestureListener != null)
                gestureListener.onShowPress(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A tap on a point goes only to the point listener; if none is set, the tap is dropped
            // rather than passed to the gesture listener.
            MTrackPoint point = findPoint(e.getX(), e.getY());
            if (point != null) {
                if (onMapPointClickListener != null)
                    onMapPointClickListener.onMapPointClicked(point);
            } else if (gestureListener != null) {
                gestureListener.onSingleTapUp(e);
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Disabled scrolling and an active pinch both stop here, before the gesture listener
            // hears of the scroll.
            if (!scrollGesturesEnabled || scaleDetector.isInProgress())
                return false;
            int z = zoom;
            // distanceX and distanceY are the previous position minus the new one. E.g. dragging
            // 100 px left gives 100, moving the centre 100 map pixels east, so the map follows the
            // finger.
            double px = MapUtils.getTileNumberX(z, longitude) * TILE_SIZE + distanceX;
            double py = MapUtils.getTileNumberY(z, latitude) * TILE_SIZE + distanceY;
            setCenter(MapUtils.getLatitudeFromTile(z, py / TILE_SIZE), MapUtils.getLongitudeFromTile(z, px / TILE_SIZE));
            manualViewUpdate();
            if (gestureListener != null)
                gestureListener.onScroll(e1, e2, distanceX, distanceY);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (gestureListener != null)
                gestureListener.onLongPress(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // There is no inertial movement: a fling only reaches the gesture listener.
            if (gestureListener != null)
                gestureListener.onFling(e1, e2, velocityX, velocityY);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (!preferences.isZoomingEnabled())
                return false;
            // Zooms one level about the map centre, not the tap point; setZoom clamps at the
            // maximum.
            setZoom(zoom + 1);
            manualViewUpdate();
            return true;
        }
    }

    /**
     * Pinching scales the drawn frame; at the end the map takes the nearest whole zoom.
     */
    private class MapScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (!preferences.isZoomingEnabled())
                return false;
            // The factors multiply over the course of the pinch; the clamp allows at most two zoom
            // levels either way.
            pinchScale = Math.max(0.25f, Math.min(4f, pinchScale * detector.getScaleFactor()));
            needRedraw = true;
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Nearest whole number of doublings: 2.9 gives log2 ≈ 1.54, rounded to 2, and 1.3
            // gives 0.38, rounded to 0. With zooming off, onScale never changes pinchScale, so dz
            // is 0.
            int dz = Math.round((float) (Math.log(pinchScale) / Math.log(2)));
            // Reset before setZoom, so the next frame draws the new zoom unscaled.
            pinchScale = 1f;
            setZoom(zoom + dz);
            manualViewUpdate();
        }
    }
}
