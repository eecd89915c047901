/*
 * Holds a map marker or GPS track point and draws it with an optional text label onto a MapView
 * canvas. Position is kept twice: as integer microdegrees and as pixel coordinates at zoom 28.
 * Pixel coordinates at a lower zoom come from right-shifting the zoom-28 values, and MapView turns
 * them into screen points for hit testing and drawing. The icon setters fill the bitmap and the
 * size fields that Draw and isPointIn read. Draw also consumes the show and hide info-window
 * requests when it gets an adapter. Builder creates a point, applies its size and icon, positions
 * it and adds it to a MapView.
 */
package map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.DisplayMetrics;

import com.google.android.gms.maps.model.LatLng;
import com.mapquest.android.maps.GeoPoint;

import java.lang.ref.WeakReference;

import objects.Size;

public class MTrackPoint {

    /**
     * Zoom at which _MapX/_MapY are stored. Shifting right by (28 - zoom) gives pixels at that
     * zoom, e.g. zoom 16 shifts by 12, which divides by 4096.
     */
    public static final int MAP_CALC_ZOOM = 28;
    private static final String TAG = MTrackPoint.class.getSimpleName();
    private static Paint paintHighlight = null;
    /**
     * Coordinates of point in microdegrees
     */
    private int _X, _Y;
    /**
     * Coordinates of point in map pixels at MAP_CALC_ZOOM
     */
    private long _MapX, _MapY;
    /**
     * Bearing in whole degrees, truncated from Location.getBearing in Set.
     */
    private short _Course;
    /**
     * Speed in km/h, truncated to a short by Set.
     */
    private short _Speed;
    private short _Altitude; // altitude in quarter meters
    /**
     * Fix time in milliseconds, taken from Location.getTime.
     */
    private long _time;
    /**
     * horizontal accuracy
     */
    private float _hDOP;
    /**
     * showInfoWindow and hideInfoWindow use this without a null check, so setMap must be called
     * before them.
     */
    private MapView _map;
    /**
     * Label box shift computed in Draw as box width or height times the offset percent.
     */
    private float actualOffsetX;
    private float actualOffsetY;
    /**
     * Pending request, cleared by the next Draw that receives an adapter.
     */
    private boolean showInfoWindow;
    private Paint normalPaint = new Paint();
    /**
     * Label shift as a fraction of the label box size. The default 1 moves the box right and down
     * by its full width and height.
     */
    private float offsetPercentX = 1f;
    private float offsetPercentY = 1f;
    private Boolean hideInfoWindow = false;
    private Runnable infoWindowHidden;
    /**
     * When false, setLat and setLng change only the microdegrees and leave _MapX/_MapY as they
     * were.
     */
    public boolean doConvertToPx = true;
    private int _ID = -1;
    /**
     * -1 means no icon and Draw returns at once. Values above 6 place the label to the right of
     * the icon.
     */
    private int _iconType = -1;
    private boolean _visible = true;
    private String _desc = ""; // simple description - used to print on the map
    // next to the icon
    private String _comment = ""; // description
    private boolean dragged = false;
    /**
     * Read only when paintBox is first built in Draw, so a change after the first Draw has no
     * effect.
     */
    public int labelBackColor = 0xFFEFE4B0; // default label back color

    boolean _checked = false;
    Bitmap bMap = null;
    int _resID = 0;
    /**
     * Pixel size of the current bitmap, used as the source rectangle in Draw. Before a new icon
     * loads, it gives the aspect ratio for _maxW; the start values 10 x 10 give a square.
     */
    float fH = 10, fW = 10;
    /**
     * On-screen icon size used by isPointIn, copied from _maxH/_maxW on each Draw that gets past
     * the bounds check.
     */
    float dfH = 10;
    float dfW = 10;
    /**
     * Target on-screen icon size in pixels, set by the icon setters.
     */
    float _maxH = 0;
    float _maxW = 0;
    private Drawable panicOriginDrawable;
    private Size size;

    /**
     * Zero position with no map pixels; minus, times and Builder start from this.
     */
    public MTrackPoint() {
        _X = 0;
        _Y = 0;
        _MapX = 0;
        _MapY = 0;
        _Course = 0;
        _Speed = 0;
        _Altitude = 0;
        _time = 0;
        normalPaint.setAntiAlias(true);
    }

    /**
     * Longitude comes first. (13.4, 52.5) gives _X = 13400000 and _Y = 52500000; map pixels are
     * the zoom-28 tile number times 256 pixels per tile.
     */
    public MTrackPoint(double dLng, double dLat) {
        _X = DoubleToInt(dLng);
        _Y = DoubleToInt(dLat);
        _MapX = (long) (MapUtils.getTileNumberX(MAP_CALC_ZOOM, dLng) * 256);
        _MapY = (long) (MapUtils.getTileNumberY(MAP_CALC_ZOOM, dLat) * 256);

        _Course = 0;
        _Speed = 0;
        _Altitude = 0;
        _time = 0;
        normalPaint.setAntiAlias(true);
    }

    public MTrackPoint(Location l) {
        normalPaint.setAntiAlias(true);
        this.Set(l);
    }

    /**
     * Copies position, pixels, time, speed, course, altitude and accuracy, but no icon, label, ID
     * or map.
     */
    public MTrackPoint(MTrackPoint trackPoint) {
        this._time = trackPoint._time;
        this._X = trackPoint._X;
        this._Y = trackPoint._Y;
        this._hDOP = trackPoint._hDOP;
        this._Speed = trackPoint._Speed;
        this._Course = trackPoint._Course;
        this._Altitude = trackPoint._Altitude;
        _MapX = trackPoint._MapX;
        _MapY = trackPoint._MapY;
        normalPaint.setAntiAlias(true);
    }

    /**
     * Maps 0..1 onto 0..255, e.g. 0.5 gives 127.
     */
    public void setAlpha(float alpha) {
        normalPaint.setAlpha((int) (0xFF * alpha));
    }

    public void setLabelBackgroundColor(int color) {
        labelBackColor = color;
    }

    public void setLabelOffsetPercent(float offsetX, float offsetY) {
        offsetPercentX = offsetX;
        offsetPercentY = offsetY;
    }

    /**
     * Only raises a flag; the adapter is called in the next Draw.
     */
    public void showInfoWindow() {
        showInfoWindow = true;
        _map.needRedraw = true;
    }

    /**
     * The runnable runs once in Draw, after the adapter removes the window, and is then cleared.
     */
    public void hideInfoWindow(Runnable runnable) {
        hideInfoWindow = true;
        this.infoWindowHidden = runnable;
        _map.needRedraw = true;
    }

    public LatLng getPosition() {
        return new LatLng(getLat(), getLng());
    }

    public MapView getMap() {
        return _map;
    }

    /**
     * Microdegrees to degrees, e.g. 52500000 gives 52.5.
     */
    static public double IntToDouble(int v) {
        double dRet = (double) v;
        return dRet / 1E6;
    }

    /**
     * Truncates toward zero, e.g. 1.2345678 gives 1234567. ±180 degrees fits well inside int
     * range.
     */
    static public int DoubleToInt(double v) {
        return (int) (v * 1E6);
    }

    public boolean isDragged() {
        return dragged;
    }

    /**
     * The highlight paint is static and built once for all points. Its LightingColorFilter
     * multiplies by 0xFFFF00, which drops blue, and adds full red; Draw uses it while the point is
     * dragged.
     */
    public void setDragged(boolean dragged) {
        this.dragged = dragged;
        if (paintHighlight == null) {
            paintHighlight = new Paint();
            LightingColorFilter flt = new LightingColorFilter(0xFFFFFF00,
                    0xFFFF0000);
            paintHighlight.setColorFilter(flt);
        }

    }

    public String getDesc() {
        return _desc;
    }

    public void setDesc(String desc) {
        this._desc = desc;
    }

    public String getComment() {
        return _comment;
    }

    public void setComment(String comment) {
        this._comment = comment;
    }

    public int getID() {
        return _ID;
    }

    public void setID(int id) {
        this._ID = id;
    }

    public boolean getVisible() {
        return _visible;
    }

    public void setVisible(boolean _visible) {
        this._visible = _visible;
    }

    public boolean getChecked() {
        return _checked;
    }

    public void setChecked(boolean _checked) {
        this._checked = _checked;
    }

    public int getIconType() {
        return _iconType;
    }

    /**
     * The 0.3-inch height at the vertical dpi (ydpi 320 gives 96 px) keeps the previous icon's
     * aspect ratio. It is used only when the drawable has no intrinsic size.
     */
    public void setIconType(Context cnt, Drawable drawable) {
        _iconType = 1;
        _resID = 1;

        // calculate icon size in inches
        DisplayMetrics dm = cnt.getResources().getDisplayMetrics();
        _maxH = dm.ydpi * 0.3f;
        _maxW = _maxH * fW / fH;

        // Frees the old bitmap's pixels before replacing it.
        if ((bMap != null) && (!bMap.isRecycled())) bMap.recycle();
        bMap = drawableToBitmap(drawable, _maxW, _maxH);

        if (bMap != null) {
            fW = bMap.getWidth();
            fH = bMap.getHeight();
        }

    }

    /**
     * Uses the intrinsic size, falling back to maxW/maxH when that is zero or negative, as for
     * drawables without a fixed size. Sizes are truncated, and Bitmap.createBitmap throws if
     * either ends up zero.
     */
    public static Bitmap drawableToBitmap(Drawable drawable, float maxW, float maxH) {
        int width = drawable.getIntrinsicWidth();
        width = (int) (width > 0 ? width : maxW);

        int height = drawable.getIntrinsicHeight();
        height = (int) (height > 0 ? height : maxH);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Same as the drawable setIconType, but 0.45 inch tall, or the explicit size from setSize,
     * which Builder applies first.
     */
    public void setIconTypeToDrawable(Context cnt, Drawable drawable) {
        _iconType = 1;
        _resID = 1;
        // calculate icon size in inches
        if (this.size == null) {
            DisplayMetrics dm = cnt.getResources().getDisplayMetrics();
            _maxH = dm.ydpi * 0.45f;
            _maxW = _maxH * fW / fH;
        } else {
            _maxH = this.size.getHeight();
            _maxW = this.size.getWidth();
        }
        if ((bMap != null) && (!bMap.isRecycled())) bMap.recycle();

        bMap = drawableToBitmap(drawable, _maxW, _maxH);

        if (bMap != null) {
            fW = bMap.getWidth();
            fH = bMap.getHeight();
        }

    }

    public void setSize(Size size) {
        this.size = size;
    }

    /**
     * The resource id doubles as the icon type, so ids above 6 put the label beside the icon. If
     * decoding yields null, Draw draws no bitmap and fW/fH keep their old values.
     */
    public void setIconType(Context cnt, int resId) {
        _iconType = resId;
        _resID = resId;

        // calculate icon size in inches
        DisplayMetrics dm = cnt.getResources().getDisplayMetrics();
        _maxH = dm.ydpi * 0.3f;
        _maxW = _maxH * fW / fH;

        if ((bMap != null) && (!bMap.isRecycled())) bMap.recycle();
        bMap = BitmapFactory.decodeResource(cnt.getResources(), _resID);

        if (bMap != null) {
            fW = bMap.getWidth();
            fH = bMap.getHeight();
        }

    }

    /**
     * Stores the given bitmap itself, which a later icon change will recycle.
     */
    public void setIconType(Context cnt, Bitmap bitmap) {
        _iconType = 1;
        _resID = 1;

        // calculate icon size in inches
        if (this.size == null) {
            DisplayMetrics dm = cnt.getResources().getDisplayMetrics();
            _maxH = dm.ydpi * 0.45f;
            _maxW = _maxH * fW / fH;
        } else {
            _maxH = this.size.getHeight();
            _maxW = this.size.getWidth();
        }
        if ((bMap != null) && (!bMap.isRecycled())) bMap.recycle();
        bMap = bitmap;

        if (bMap != null) {
            fW = bMap.getWidth();
            fH = bMap.getHeight();
        }

    }

    public float getHDOP() {
        return _hDOP;
    }

    public void setHDOP(float newPDOP) {
        this._hDOP = newPDOP;
    }

    /**
     * Quarter meters: 100.3 m is stored as 401 and read back as 100.25. The short range limits
     * this to about ±8191 m.
     */
    public double getAlt() {
        return _Altitude / 4.0;
    }

    public void setAlt(double alt) {
        this._Altitude = (short) (alt * 4.0);
    }

    public double getLat() {
        return IntToDouble(_Y);
    }

    /**
     * Right shift by the zoom difference gives the pixel row at the lower zoom.
     */
    public int getLatMap(int dZoom) {
        return (int) (_MapY >> dZoom);
    }

    public int getLngMap(int dZoom) {
        return (int) (_MapX >> dZoom);
    }

    public void setLat(double _Lat) {
        this._Y = DoubleToInt(_Lat);
        if (doConvertToPx)
            _MapY = (long) (MapUtils.getTileNumberY(MAP_CALC_ZOOM, _Lat) * 256);
    }

    public double getLng() {
        return IntToDouble(_X);
    }

    public void setLng(double _Lng) {
        this._X = DoubleToInt(_Lng);
        if (doConvertToPx)
            _MapX = (long) (MapUtils.getTileNumberX(MAP_CALC_ZOOM, _Lng) * 256);
    }

    public int getLatInt() {
        return _Y;
    }

    public int getLngInt() {
        return _X;
    }

    /**
     * Changes microdegrees only; _MapX/_MapY are not updated.
     */
    public void setLatInt(int aX) {
        _Y = aX;
    }

    public void setLngInt(int aY) {
        _X = aY;
    }

    /**
     * Point.x is longitude and Point.y is latitude, both in microdegrees; map pixels are not
     * updated.
     */
    public void setLatLngInt(Point aP) {
        _Y = aP.y;
        _X = aP.x;
    }

    public short getSpeed() {
        return _Speed;
    }

    public void setSpeed(short _Speed) {
        this._Speed = _Speed;
    }

    public short getCourse() {
        return _Course;
    }

    public void setCourse(short _Course) {
        this._Course = _Course;
    }

    public long getTime() {
        return _time;
    }

    public void setTime(long _Time) {
        this._time = _Time;
    }

    /**
     * Fills every motion field from a Location. Speed in m/s times 3.6 gives km/h, e.g. 10 m/s
     * gives 36.
     */
    public void Set(Location loc) {
        this._time = loc.getTime();
        this.setLng(loc.getLongitude());
        this.setLat(loc.getLatitude());
        this._hDOP = loc.getAccuracy();
        this._Speed = (short) (loc.getSpeed() * 3.6); // speed in km/h
        this._Course = (short) loc.getBearing();
        // set map pixel coordinates
        this._MapX = (long) (MapUtils.getTileNumberX(MAP_CALC_ZOOM, loc.getLongitude()) * 256);
        this._MapY = (long) (MapUtils.getTileNumberY(MAP_CALC_ZOOM, loc.getLatitude()) * 256);

        this.setAlt(loc.getAltitude());
    }

    /**
     * Checks whether aX, aY is inside point
     */
    public boolean isPointIn(MapView aMap, float aX, float aY) {
        // Tests against a rectangle of dfW x dfH from the last Draw, centred on the unrotated
        // screen position. The label is not included.
        int dzoom = MAP_CALC_ZOOM - aMap.getZoom();

        PointF mapPt = aMap.LPtoDPNoRotateMap(getLngMap(dzoom),
                getLatMap(dzoom));
        RectF rcScreen = new RectF(mapPt.x - dfW / 2, mapPt.y - dfH / 2,
                mapPt.x + dfW / 2, mapPt.y + dfH / 2);

        return rcScreen.contains(aX, aY);
    }

    /**
     * Draws on the Canvas
     */
    public void Draw(MapView aMap, Canvas aC, float rotation, float aScale) {
        Draw(aMap, aC, rotation, aScale, null);
    }

    public void Draw(MapView aMap, Canvas aC, float rotation, float aScale,
                     MapView.InfoWindowAdapter adapter) {
        Rect rc;
        float dScale;

        if (_iconType < 0)
            return;

        // Handled before the visibility check so a hidden marker still opens and closes its
        // window. Clearing _desc stops the label being drawn once the window is shown.
        if (showInfoWindow && adapter != null) {
            showInfoWindow = false;
            if (_desc != null && _desc.length() > 0) {
                _desc = null;
            }
            adapter.presentForMarker(this);
        }

        if (hideInfoWindow && adapter != null) {
            hideInfoWindow = false;
            adapter.removeForMarker(this);
            if (infoWindowHidden != null) {
                infoWindowHidden.run();
                infoWindowHidden = null;
            }
        }

        if (_visible == false)
            return;

        int dzoom = MAP_CALC_ZOOM - aMap.getZoom();
        PointF mapPt = aMap.LPtoDPNoRotateMap(getLngMap(dzoom),
                getLatMap(dzoom));

        // Culls by the centre point only, so an icon whose centre is just off screen is skipped
        // even if part of it would show.
        RectF rcScreen = aMap.getScreenBounds();
        if (!rcScreen.contains(mapPt.x, mapPt.y)) {
            debug("Point is not contained in bounds");
            return;
        }
        rc = new Rect(0, 0, (int) fW, (int) fH);

        dfH = _maxH;
        dfW = _maxW;

        // Shrinks by 1/aScale and rotates about the point, e.g. aScale 2 draws the icon at half
        // size. The same condition at the end restores the canvas.
        if (rotation != 0 || aScale != 1.0) {
            aC.save();
            aC.scale(1f / aScale, 1f / aScale, mapPt.x, mapPt.y);
            aC.rotate(rotation, mapPt.x, mapPt.y);
        }

        // Centred on the point, e.g. a 96 x 96 icon at (200, 300) spans 152..248 by 252..348.
        RectF destRc = new RectF(mapPt.x - dfW / 2, mapPt.y - dfH / 2, mapPt.x
                + dfW / 2, mapPt.y + dfH / 2);

        if (bMap != null)
            aC.drawBitmap(bMap, rc, destRc, dragged ? paintHighlight
                    : normalPaint);

        if (paintText == null) {
            paintText = new Paint();
            paintText.setColor(Color.BLACK);
            paintText.setTextAlign(Paint.Align.LEFT);
            paintText.setTextSize(20f);
        }
        if (paintBox == null) {
            paintBox = new Paint();
            paintBox.setColor(labelBackColor);
            paintBox.setShadowLayer(5f, 3f, 3f, Color.argb(128, 64, 64, 64));
        }
        if (_desc != null && _desc.length() > 0) {
            int textH;
            int textW;

            Rect boundText = new Rect();
            paintText.getTextBounds(_desc, 0, _desc.length(), boundText);
            textH = boundText.height();
            textW = boundText.width();

            // draw label box

            float cx = destRc.centerX();
            float cy = destRc.centerY();
            // Otherwise the box's top-left corner sits at the icon centre.
            if (_iconType > 6) {
                // draw to the right of the icon, raised by half the text height
                cx = destRc.right;
                cy -= (textH / 2);
            }
            // The box is 10 px larger than the text bounds and is then shifted by the offset
            // percent. With 80 x 14 text and offset 1, the 90 x 24 box moves 90 right and 24 down.
            RectF boxRect = new RectF(cx, cy, textW + 10 + cx, textH + 10
                    + cy);
            actualOffsetX = boxRect.width() * (offsetPercentX);
            actualOffsetY = boxRect.height() * (offsetPercentY);
            boxRect.set(boxRect.left + actualOffsetX, boxRect.top + actualOffsetY,
                    boxRect.right + actualOffsetX, boxRect.bottom + actualOffsetY);

            aC.drawRect(boxRect, paintBox);

            // The text starts 5 px inside the box, with its baseline 5 px below the box centre.
            aC.drawText(_desc, boxRect.left + 5f, boxRect.centerY() + 5f, paintText);

        }

        if (rotation != 0 || aScale != 1.0) {
            aC.restore();
        }

    }

    private void debug(String text) {
    }

    /**
     * Measures planar distance. Uses simple method which is safe to call on
     * small differences!
     */
    public float distanceSquared(MTrackPoint pb, boolean fastMethod) {
        // Equirectangular approximation: the longitude difference is scaled by the cosine of the
        // mean latitude, in squared meters. A 0.001-degree latitude step gives about 111.2 m, so
        // about 12365.
        if (fastMethod) {
            double R = 6371000; // in m
            double lng1 = Math.toRadians(IntToDouble(_X));
            double lat1 = Math.toRadians(IntToDouble(_Y));
            double lng2 = Math.toRadians(IntToDouble(pb._X));
            double lat2 = Math.toRadians(IntToDouble(pb._Y));
            double x = (lng2 - lng1) * Math.cos((lat1 + lat2) / 2);
            double y = (lat2 - lat1);

            return (float) ((x * x + y * y) * R * R);
        } else {
            double lng1 = IntToDouble(_X);
            double lat1 = IntToDouble(_Y);
            double lng2 = IntToDouble(pb._X);
            double lat2 = IntToDouble(pb._Y);

            double d = MapUtils.getDistance(lat1, lng1, lat2, lng2);
            return (float) (d * d);
        }
    }

    // subtract coordinates of points
    public MTrackPoint minus(MTrackPoint u) {
        // Only microdegrees are set. The result has no map pixels and no icon, so Draw ignores it.
        MTrackPoint res = new MTrackPoint();
        res._X = _X - u._X;
        res._Y = _Y - u._Y;
        return res;
    }

    /**
     * Scales in degrees and converts back, truncating toward zero.
     */
    public MTrackPoint times(float f) {
        MTrackPoint res = new MTrackPoint();
        res._X = DoubleToInt(IntToDouble(_X) * f);
        res._Y = DoubleToInt(IntToDouble(_Y) * f);
        return res;
    }

    // dot product
    public float dot(MTrackPoint u) {
        double lng1 = Math.toRadians(IntToDouble(_X));
        double lat1 = Math.toRadians(IntToDouble(_Y));
        double lng2 = Math.toRadians(IntToDouble(u._X));
        double lat2 = Math.toRadians(IntToDouble(u._Y));
        return (float) (lng1 * lng2 + lat1 * lat2);
    }

    /**
     * Recomputes both coordinate forms, subject to doConvertToPx, and asks the map to redraw.
     */
    public void setPosition(LatLng latLng) {
        setLat(latLng.latitude);
        setLng(latLng.longitude);
        if (_map != null)
            _map.needRedraw = true;
    }

    /**
     * Does nothing when no map is set.
     */
    public void remove() {
        if (_map != null) {
            _map.RemovePoint(this);
        }
    }

    public void setMap(MapView aMap) {
        this._map = aMap;
    }

    private Paint paintText = null;

    private Paint paintBox = null;

    /**
     * Holds the Context weakly. icon(int), and addToMap when an icon is set, need it to still be
     * alive.
     */
    public static class Builder {

        private final WeakReference<Context> context;
        private double lat = 0;
        private double lng = 0;
        private Drawable drawable;
        private Size size;

        public Builder(Context context) {
            this.context = new WeakReference<>(context);
        }

        /**
         * The size is set before the icon so setIconTypeToDrawable uses it. Without a position
         * call the point is placed at 0, 0.
         */
        public MTrackPoint addToMap(MapView map) {
            MTrackPoint mTrackPoint = new MTrackPoint();
            if (this.size != null) {
                mTrackPoint.setSize(this.size);

            }
            if (this.drawable != null) {
                mTrackPoint.setIconTypeToDrawable(this.context.get(), this.drawable);
            }
            mTrackPoint.setLat(this.lat);
            mTrackPoint.setLng(this.lng);
            map.AddPoint(mTrackPoint);
            return mTrackPoint;
        }

        public Builder position(LatLng position) {
            this.lat = position.latitude;
            this.lng = position.longitude;
            return this;
        }

        public Builder position(GeoPoint position) {
            this.lat = position.getLatitude();
            this.lng = position.getLongitude();
            return this;
        }

        public Builder size(float width, float height) {
            this.size = new Size(width, height);
            return this;
        }

        public Builder icon(Drawable drawable) {
            this.drawable = drawable;
            return this;
        }

        public Builder icon(int resourceId) {
            this.drawable = this.context.get().getResources().getDrawable(resourceId);
            return this;
        }

    }

}
