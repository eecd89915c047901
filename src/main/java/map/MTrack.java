/*
 * MTrack keeps an ordered list of geographic points, a longitude/latitude bounding box, optional
 * child tracks and optional start and end flag points, and paints them on a MapView canvas. Points
 * come in through the constructors, the AddPoint overloads or the Builder, and each one widens
 * `boundary`. UpdatePath must run before Draw. It updates the children, culls the track against
 * the screen, projects and thins the points into a Poly, clips that to the screen and writes it
 * into the cached `_paths`. Draw then strokes those cached paths, with paint chosen from
 * renderMode, map tilt and whether the track is new. AddPoint(Location), UpdatePath and the
 * line-drawing part of Draw lock on the track itself, so points added through AddPoint(Location)
 * are not seen half-inserted while paths are built or drawn.
 */
package map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;

import com.mapquest.android.maps.GeoPoint;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MTrack {
    private static final String TAG = MTrack.class.getSimpleName();

    public static final int POINT_RADIUS = 5;

    /**
     * Miscellaneous constants
     */
    public static final int[] COLORS_RENDERER = {
            0xFF00FF00,
            0xFF004000,
            0xFFFF8000,
            0xFFFF00FF,
            0xFFFF0000,
    };

    /**
     * Held through a WeakReference so the track does not keep the Context alive. Callers of get()
     * receive null once the Context has been collected, and that null is passed on to setIconType
     * and to the Builder's constructors.
     */
    private final WeakReference<Context> _context;

    /**
     * When true, Draw paints each non-empty path a second time with a FILL-style copy of
     * paintDraw, on top of the stroke.
     */
    private boolean drawOverlay = false;

    // Points
    protected ArrayList<MTrackPoint> _points = new ArrayList<MTrackPoint>();
    // Childs
    private ArrayList<MTrack> _childs;
    /**
     * Flag markers set by SetEndPoint. Draw paints them after the line, so they sit on top of it.
     */
    private MTrackPoint _startPoint = null;
    private MTrackPoint _endPoint = null;
    private MapView _map = null;
    /**
     * A new track adds to distDriven on each AddPoint(Location), draws only its last 3000 points,
     * and is stroked in fixed green rather than `_color`.
     */
    private boolean _isNewTrack = true;


    // Paint used to draw the track
    Paint paintDraw = null;
    /**
     * Rebuilt from paintDraw on every Draw call while drawOverlay is set.
     */
    Paint fillPaint = null;
    Paint paintPoints = null;
    /**
     * ARGB colour for tracks that are not new. With drawPoints set, Draw ANDs it with 0x80FFFFFF,
     * so 0xFFFF00FF becomes the half-transparent 0x80FF00FF.
     */
    private int _color = 0xFFFF00FF;
    /**
     * Stroke width in pixels for tracks that are not new. The Builder sets it from its width
     * truncated to int.
     */
    private int _size = 10;

    // drive data
    double distDriven = 0.0;

    // Bounds for the path
    RectF boundary = new RectF();

    private DashPathEffect dash = new DashPathEffect(new float[]{5, 10}, 0);

    int _routeType = 0;
    String _trackName;

    long _TrackID = -1;

    /**
     * With 0, Draw strokes only `_paths[0]`. Any other value strokes all five paths in
     * COLORS_RENDERER colours, unless the map is tilted or drawPoints is set.
     */
    int renderMode = 0;
    /**
     * When true, AddPoint(Location) inserts at index 0, so the list runs from newest to oldest.
     */
    boolean addToStart = false;

    private boolean drawPoints = false;

    private boolean nextPointSet = false;
    private float next_x = 0;
    private float next_y = 0;

    private double alt_min = 0;
    private double alt_max = 0;
    private double alt_asc = 0;
    private double alt_des = 0;
    private double speed_min = 0;
    private double speed_max = 0;
    private long duration = 0;
    private long dateStart = 0;
    private long dateEnd = 0;
    private double dist_2d = 0;
    private double dist_3d = 0;
    private double slope_min = 0;
    private double slope_max = 0;
    private double pace_min = 0;
    private double pace_max = 0;
    private double accu_min = 0;
    private double accu_max = 0;

    /**
     * One Path per COLORS_RENDERER entry, index for index. resetPaths creates or clears all five.
     * The constructPaths shown here fills only index 0, so the others stay empty unless an
     * overriding constructPaths writes them.
     */
    Path[] _paths = new Path[5];

    /**
     * Sets up only the context. `_points` stays empty and `boundary` stays the all-zero RectF, so
     * a later AddPoint(MTrackPoint) widens the box from the origin rather than from the first
     * point.
     */
    protected MTrack(Context context) {
        _context = new WeakReference<>(context);
    }

    public void setColor(int c) {
        _color = c;
    }

    public int getColor() {
        return _color;
    }

    public void setSize(int c) {
        _size = c;
    }

    public int getSize() {
        return _size;
    }

    public String getTrackName() {
        return _trackName;
    }

    public void setTrackName(String v) {
        _trackName = v;
    }


    public void setTrackID(long id) {
        _TrackID = id;
    }

    public long getTrackID() {
        return _TrackID;
    }

    public int getRouteType() {
        return _routeType;
    }

    public void setNextPoint(float x, float y) {
        next_x = x;
        next_y = y;

        nextPointSet = true;
    }

    public void resetNextPoint() {
        next_x = 0;
        next_y = 0;

        nextPointSet = false;
    }

    public boolean isDrawPoints() {
        return drawPoints;
    }

    public void setRouteType(int v) {
        _routeType = v;
    }

    /**
     * Guards against `_points` being null, since the field is protected and can be reassigned.
     */
    public int getPointCount() {
        return (_points == null) ? 0 : _points.size();
    }

    /**
     * Returns the live list, not a copy. Points added to it directly do not widen `boundary` and
     * do not take the lock.
     */
    public ArrayList<MTrackPoint> getPoints() {
        return _points;
    }

    public ArrayList<MTrack> getChilds() {
        return _childs;
    }

    /**
     * Seeds `boundary` as a zero-size box at the first location, so the min/max updates in
     * AddPoint start from a real point. A null loc leaves an empty track with the all-zero box.
     * The first AddPoint adds no distance, because the list is still empty when it runs.
     */
    public MTrack(Context context, Location loc, boolean isNewTrack) {
        this(context);

        _isNewTrack = isNewTrack;

        _points = new ArrayList<MTrackPoint>();
        _trackName = "";

        if (loc != null) {
            boundary.set((float) loc.getLongitude(), (float) loc.getLatitude(),
                    (float) loc.getLongitude(), (float) loc.getLatitude());
            AddPoint(loc, true);
        }
    }

    /**
     * Builds a finished, not new, track holding a copy of pt, with the bounding box collapsed onto
     * that point.
     */
    public MTrack(Context context, MTrackPoint pt) {
        this(context);

        _isNewTrack = false;
        _points = new ArrayList<MTrackPoint>();
        _points.add(new MTrackPoint(pt));
        boundary.set((float) pt.getLng(), (float) pt.getLat(),
                (float) pt.getLng(), (float) pt.getLat());

        _trackName = "";
    }

    /**
     * Needs at least one point in this track's own list, because the start flag is copied from
     * `_points.get(0)`, even when the end point goes to a child. `_endPoint` keeps the caller's
     * object, while AddPoint stores a copy, so the flag icon lands on ptEnd and not on the list
     * entry.
     */
    public void SetEndPoint(MTrackPoint ptEnd, int resStartFlagID, int resEndFlagID) {

        _endPoint = ptEnd;
        // With children, the end point extends the last child, so the finished line ends where the
        // flag is drawn.
        if ((_childs != null) && (_childs.size() > 0)) {
            _childs.get(_childs.size() - 1).AddPoint(ptEnd);
        } else {
            this.AddPoint(ptEnd);
        }

        _endPoint.setIconType(_context.get(), resEndFlagID);
        _endPoint.labelBackColor = 0xFF00A2E8;

        // A copy, so giving it the start icon and label colour does not change the first point in
        // the list.
        _startPoint = new MTrackPoint(_points.get(0));
        _startPoint.setIconType(_context.get(), resStartFlagID);
        _startPoint.labelBackColor = 0xFF00A2E8;
    }

    public void setStartPoint(MTrackPoint startPoint) {
        this._startPoint = startPoint;
    }

    /**
     * X is longitude and Y latitude. A synthetic Location is built at the current time, with zero
     * altitude, speed and bearing and an accuracy of 1. It always returns true.
     */
    public boolean AddPoint(double X, double Y, boolean force) {
        Location loc = new Location("user");
        loc.setLatitude(Y);
        loc.setLongitude(X);
        loc.setAltitude(0);
        loc.setTime(System.currentTimeMillis());
        loc.setAccuracy(1);
        loc.setSpeed(0);
        loc.setBearing(0);

        boolean res;
        // On an empty list the box is collapsed onto this point first. Otherwise the min/max
        // updates would stretch it from whatever values it held, such as the zero box from the
        // base constructor.
        if (_points.size() == 0) {
            boundary.set((float) loc.getLongitude(),
                    (float) loc.getLatitude(), (float) loc.getLongitude(),
                    (float) loc.getLatitude());
            res = AddPoint(loc, true);
        } else {
            res = AddPoint(loc, force);
        }
        return res;
    }

    // add Point using location may be GPS-Location
    public boolean AddPoint(Location loc, boolean force) {
        // Locks so UpdatePath and Draw, which take the same lock, never walk the list during an
        // insert.
        synchronized (this) {

            double X = loc.getLongitude();
            double Y = loc.getLatitude();

            // Distance is summed only for new tracks. Each call adds MapUtils.getDistance from the
            // last list entry to the new location.
            if (_isNewTrack) {
                if (_points.size() > 0) {

                    MTrackPoint pt = _points.get(_points.size() - 1);
                    long l = loc.getTime() - pt.getTime();
                    double ddist = MapUtils.getDistance(pt.getLat(), pt.getLng(), Y, X);

                    distDriven += ddist;
                }
            }

            // update boundary
            if (boundary.left > (float) X)
                boundary.left = (float) X;
            // left/right hold the min/max longitude and top/bottom the min/max latitude, so `top`
            // is the southern edge despite the RectF naming. UpdatePath compares it against screen
            // lat/lng bounds built the same way.
            if (boundary.right < (float) X)
                boundary.right = (float) X;
            if (boundary.top > (float) Y)
                boundary.top = (float) Y;
            if (boundary.bottom < (float) Y)
                boundary.bottom = (float) Y;

            if (!addToStart) {
                _points.add(new MTrackPoint(loc));
            } else {
                // put the new point at the beginning
                _points.add(0, new MTrackPoint(loc));
            }

            return true;
        }
    }

    /**
     * Copies pt and widens the box like the Location overload, but it takes no lock, adds no
     * distance and always appends, ignoring addToStart.
     */
    public void AddPoint(MTrackPoint pt) {

        double X = pt.getLng();
        double Y = pt.getLat();

        // update boundary
        if (boundary.left > (float) X)
            boundary.left = (float) X;
        if (boundary.right < (float) X)
            boundary.right = (float) X;
        if (boundary.top > (float) Y)
            boundary.top = (float) Y;
        if (boundary.bottom < (float) Y)
            boundary.bottom = (float) Y;

        _points.add(new MTrackPoint(pt));
    }

    /**
     * Converts this track's own box with MTrackPoint.DoubleToInt, then widens it to cover each
     * child's integer box, recursively.
     */
    public android.graphics.Rect getBoundsAsInt() {
        android.graphics.Rect rc = new android.graphics.Rect(
                MTrackPoint.DoubleToInt(boundary.left), MTrackPoint.DoubleToInt(boundary.top),
                MTrackPoint.DoubleToInt(boundary.right), MTrackPoint.DoubleToInt(boundary.bottom));

        if (_childs != null) {
            int childssize = _childs.size();
            int k = 0;
            while (k < childssize) {
                android.graphics.Rect childrc = _childs.get(k).getBoundsAsInt();
                if (rc.left > childrc.left)
                    rc.left = childrc.left;
                if (rc.top > childrc.top)
                    rc.top = childrc.top;
                if (rc.right < childrc.right)
                    rc.right = childrc.right;
                if (rc.bottom < childrc.bottom)
                    rc.bottom = childrc.bottom;
                k++;
            }
        }
        return rc;
    }

    /**
     * With no children this returns the live `boundary` object, so a caller that changes it
     * changes the track's box. With children it returns a new RectF covering this box and every
     * child box.
     */
    public RectF getBounds() {
        RectF f;
        if (_childs != null) {
            int childssize = _childs.size();
            f = new RectF();
            f.set(boundary);
            int k = 0;
            while (k < childssize) {
                RectF childrc = _childs.get(k).getBounds();
                if (f.left > childrc.left)
                    f.left = childrc.left;
                if (f.top > childrc.top)
                    f.top = childrc.top;
                if (f.right < childrc.right)
                    f.right = childrc.right;
                if (f.bottom < childrc.bottom)
                    f.bottom = childrc.bottom;
                k++;
            }
        } else
            f = boundary;
        return f;
    }

    /**
     * The list is created lazily and is not checked for duplicates. A track added twice is updated
     * and drawn twice.
     */
    public void AddChild(MTrack trk) {
        if (_childs == null) {
            _childs = new ArrayList<MTrack>();
        }
        _childs.add(trk);
    }

    /**
     * The children are updated before the early returns, and the paths are reset before them too.
     * A track culled this frame therefore has empty paths and Draw paints no line from the
     * previous position.
     */
    public void UpdatePath(MapView view) {
        synchronized (this) {
            updateChildren(view);
            resetPaths();

            // paintDraw is created only here, so Draw skips the line until UpdatePath has run
            // once.
            if (paintDraw == null) {
                paintDraw = new Paint();
                paintDraw.setDither(true);
                paintDraw.setStyle(Paint.Style.STROKE);
                paintDraw.setStrokeJoin(Paint.Join.BEVEL);
                paintDraw.setStrokeCap(Paint.Cap.BUTT);
                paintDraw.setStrokeWidth(10);
            }

            // Do not draw the track if it is not some part of the visible screen
            if (_points != null) {
                // For faster checking screen boundary in latlng
                RectF screenBoundaryLL = view.getScreenBoundsinLatLng();
                // A cheap rejection in degrees, done before any projection, when the track box and
                // the screen box do not overlap.
                if (boundary.right < screenBoundaryLL.left

                        ||

                        boundary.left > screenBoundaryLL.right

                        ||

                        boundary.bottom < screenBoundaryLL.top

                        ||

                        boundary.top > screenBoundaryLL.bottom) {
                    // screen latlng bounds are not within track bounds
                    debug("Not drawing track because its bounds are of screen latlng bounds");
                    return;
                }

                RectF screenBoundary = view.getScreenBounds();

                // convert the track bounds to screenbounds for extra functionality required for clipping
                final PointF ptTL = view.LPtoDPNoRotate(boundary.left, boundary.top);
                final PointF ptBR = view.LPtoDPNoRotate(boundary.right, boundary.bottom);
                // The corners are projected to pixels and re-ordered with min/max, because screen
                // y grows downward while latitude grows upward. The checks that follow also skip a
                // track whose projected box is under 2 by 2 pixels.
                RectF trackBoundary = new RectF(Math.min(ptTL.x, ptBR.x), Math.min(ptTL.y, ptBR.y), Math.max(ptTL.x, ptBR.x), Math.max(ptTL.y, ptBR.y));

                // check for screen boundaries
                if (trackBoundary.right < screenBoundary.left

                        ||

                        trackBoundary.left > screenBoundary.right

                        ||

                        trackBoundary.bottom < screenBoundary.top

                        ||

                        trackBoundary.top > screenBoundary.bottom

                        ||

                        (trackBoundary.width() < 2 && trackBoundary.height() < 2)) {
                    // track are is not within screen bounds or if it is too small a distance
                    debug("Not drawing track because its bounds are of screen bounds");
                    return;
                }

                final int size = _points.size();

                // the offset will be only greater than 0 if its a new track
                // we need to avoid drawing the initial points
                int offset = 0;
                // Example: 3500 points give offset 500, so only indices 500 to 3499 are drawn, the
                // newest 3000 when points are appended.
                if (_isNewTrack && size > 3000)
                    offset = size - 3000;

                // Finding if we have enough points to draw a stroke
                if (size < 2) {
                    debug("Not drawing track because its less than 2 points");
                    return;
                }

                // converting points to vectors or vertices in the required zoom
                final int dzoom = MTrackPoint.MAP_CALC_ZOOM - view.getZoom();
                PointF pt1;
                float lastX = -1;
                float lastY = -1;
                final Poly poly = new Poly();
                for (int i = offset; i < size; i++) {
                    final MTrackPoint dpt = _points.get(i);

                    // Creating polygon vertices, skipping those within 2 pixels of the last added one
                    pt1 = view.LPtoDPNoRotateMap(dpt.getLngMap(dzoom), dpt.getLatMap(dzoom));

                    // The first vertex is always kept, so the -1 start values never matter. A
                    // later one is kept only if it moves at least 2 pixels on x or y. Example:
                    // after (100,100), (101,103) is kept because of dy 3, but (101,101) is
                    // dropped. The track's last point can therefore be dropped too.
                    if (i == offset || !(Math.abs(lastX - pt1.x) < 2) || !(Math.abs(lastY - pt1.y) < 2)) {
                        poly.addVertex(pt1);
                        lastX = pt1.x;
                        lastY = pt1.y;
                    }
                }
                // Thinning can leave fewer than two vertices even though the list had enough
                // points.
                if (poly.size() < 2) {
                    debug("Not drawing track because its vertices size is less than 2 points");
                    return;
                }

                // Clipping the vertices to the screenBoundary
                poly.clip(true, screenBoundary);
                final int size2 = poly.size();

                if (size2 < 2) {
                    debug("Not drawing track because its clipped vertices size is less than 2 points");
                    return;
                }
                final PointF pt = poly.vertexAt(0);

                // Constructing paths from the vertices or vectors
                constructPaths(view, pt, size2, poly);
            }
        }
    }

    // logging is disabled
    private void debug(String message) {
    }

    /**
     * Moves to the first clipped vertex, then draws lines through the rest into `_paths[0]`. It is
     * protected, so a subclass can split the vertices across the other four paths.
     */
    protected void constructPaths(MapView view, final PointF pt, final int size2, final Poly poly) {
        _paths[0].moveTo(pt.x, pt.y);
        PointF f;
        for (int i = 1; i < size2; i++) {
            f = poly.vertexAt(i);
            _paths[0].lineTo(f.x, f.y);
        }
    }

    /**
     * Reuses the existing Path objects instead of allocating new ones on every update.
     */
    private void resetPaths() {
        for (int i = 0; i < 5; i++) {
            if (_paths[i] == null)
                _paths[i] = new Path();
            else
                _paths[i].reset();
        }
    }

    /**
     * Each child runs its own culling and projection, under its own lock, before the parent's.
     */
    private void updateChildren(MapView view) {
        if (_childs != null) {
            int childssize = _childs.size();
            int k = 0;
            while (k < childssize) {
                _childs.get(k).UpdatePath(view);
                k++;
            }
        }
    }

    /**
     * Nothing is projected here. It paints what the last UpdatePath built, so the line lags if the
     * map moved without a new UpdatePath. Children are painted first, so the parent's line lies
     * over them.
     */
    public void Draw(MapView view, Canvas c, float angle) {
        if (_childs != null) {
            int childssize = _childs.size();
            RectF rcChilds = new RectF();
            rcChilds.set(boundary);
            int k = 0;
            while (k < childssize) {
                _childs.get(k).Draw(view, c, angle);
                k++;
            }
        }
        if (paintDraw != null) {
            synchronized (this) {
                // A tilted map or drawPoints forces single-path drawing even when renderMode asks
                // for the five-colour mode.
                if (renderMode == 0 || view.getTilt() > 0 || isDrawPoints()) {
                    paintDraw.setStrokeCap(Paint.Cap.BUTT);
                    if (_paths[0] != null
                            && !_paths[0].isEmpty()) {
                        paintDraw.setColor(_isNewTrack ?

                                0xFF00FF00
                                : drawPoints ? _color & 0x80FFFFFF :
                                _color);

                        // Width: with drawPoints, 4 for a new track or `_size` otherwise; without
                        // drawPoints, 10 for a new track or `_size` otherwise.
                        paintDraw.setStrokeWidth(drawPoints ? _isNewTrack ? 4
                                : _size
                                : _isNewTrack ? 10 : _size);
                        c.drawPath(_paths[0], paintDraw);
                        if (drawOverlay) {
                            fillPaint = new Paint(paintDraw);
                            fillPaint.setStyle(Paint.Style.FILL);
                            c.drawPath(_paths[0], fillPaint);
                        }
                    }
                } else {
                    // Route type 0 doubles the width, so a size of 10 gives 20-pixel round-capped
                    // strokes.
                    paintDraw.setStrokeWidth(_routeType == 0 ? _size * 2 : _size);
                    paintDraw.setStrokeCap(Paint.Cap.ROUND);
                    int k = 0;
                    while (k < 5) {
                        if (_paths[k] != null
                                && !_paths[k].isEmpty()) {
                            // The AND sets each colour's alpha to 0xB3. Example: 0xFF00FF00
                            // becomes 0xB300FF00.
                            paintDraw.setColor(COLORS_RENDERER[k] & 0xB3FFFFFF);
                            c.drawPath(_paths[k], paintDraw);
                            if (drawOverlay) {
                                fillPaint = new Paint(paintDraw);
                                fillPaint.setStyle(Paint.Style.FILL);
                                c.drawPath(_paths[k], fillPaint);
                            }
                        }
                        k++;
                    }
                }
            }
        }

        // The flags are drawn outside the lock and even when paintDraw is still null, so they can
        // appear before any line.
        if (_endPoint != null)
            _endPoint.Draw(view, c, angle, 1);
        if (_startPoint != null)
            _startPoint.Draw(view, c, angle, 1);
    }

    /**
     * Track should know the map its placed on
     */
    public void setMap(MapView mapView) {
        // This reference is only used by remove().
        _map = mapView;
    }

    /**
     * Can remove this track from the map its placed
     */
    public void remove() {
        // Does nothing until setMap has given the track a map.
        if (_map != null) {
            _map.RemoveTrack(this);
        }
    }

    public boolean isDrawOverlay() {
        return drawOverlay;
    }

    public void setDrawOverlay(boolean drawOverlay) {
        this.drawOverlay = drawOverlay;
    }

    /**
     * Gathers GeoPoints, colour and width, then builds a finished, not new, track, optionally
     * adding it to a map.
     */
    public static class Builder {

        private final WeakReference<Context> context;
        private List<GeoPoint> points = new ArrayList<>();
        private int color = 0xFFFF0000;
        /**
         * Left at 0 unless width() is called, which gives a track size of 0.
         */
        private float width;

        public Builder(Context context) {
            this.context = new WeakReference<>(context);
        }

        /**
         * Builds a new track on each call and registers it with the map through AddTrack.
         */
        public MTrack addToMap(MapView mapview) {
            MTrack track = build();
            mapview.AddTrack(track);
            return track;
        }

        /**
         * Keeps the caller's list rather than copying it, so later changes to it before build()
         * are included. A null list makes build() fall back to the single-point track.
         */
        public Builder addPoints(List<GeoPoint> points) {
            this.points = points;
            return this;
        }

        public Builder color(int color) {
            this.color = color;
            return this;
        }

        public Builder width(float width) {
            this.width = width;
            return this;
        }

        /**
         * The first GeoPoint seeds the track and its box through the single-point constructor, and
         * the rest are appended with AddPoint(MTrackPoint). An empty or null list gives a track
         * holding one MTrackPoint(0.0, 0.0). The width is truncated by the int cast, so 4.9
         * becomes size 4.
         */
        public MTrack build() {
            MTrack track;
            if (points != null && points.size() > 0) {
                MTrackPoint pint = new MTrackPoint();
                pint.setLat(points.get(0).getLatitude());
                pint.setLng(points.get(0).getLongitude());
                track = new MTrack(context.get(), pint);
                for (int i = 1; i < points.size(); i++) {
                    MTrackPoint point = new MTrackPoint();
                    point.setLat(points.get(i).getLatitude());
                    point.setLng(points.get(i).getLongitude());
                    track.AddPoint(point);
                }
            } else {
                track = new MTrack(context.get(), new MTrackPoint(0.0, 0.0));
            }
            track.setColor(color);
            track.setSize((int) width);
            track.setDrawOverlay(false);
            return track;
        }
    }
}
