/*
 * Decides whether a position lies inside an allowed area and outside an optional excluded one, and
 * tells a listener when that answer flips between Location checks. setAreas stores both areas and
 * builds their polygons under the same lock the LatLng check uses. A process-wide instance is
 * created lazily by sharedInstance.
 */
package misc;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

public class AreaLimitsHandler {
    private final static String TAG = AreaLimitsHandler.class.getSimpleName();
    private final Object lock = new Object();
    private Area allowArea;
    private Area excludeArea;
    /**
     * Starts false, so the first Location found allowed already counts as a change and notifies
     * the listener.
     */
    private boolean previousIsAllowed;
    private AreaLimitsHandlerListener listener;

    public boolean isLastLocationAllowed() {
        return previousIsAllowed;
    }

    public void setListener(AreaLimitsHandlerListener areaLimitsHandlerListener) {
        listener = areaLimitsHandlerListener;
    }

    public interface AreaLimitsHandlerListener {
        void onLocationAllowedChanged(boolean isAllowed);
    }

    public AreaLimitsHandler(AreaLimitsHandlerListener listener) {
        this.listener = listener;
    }

    public AreaLimitsHandler() {
        this(null);
    }

    private static AreaLimitsHandler _instance;

    public static AreaLimitsHandler sharedInstance() {
        if (_instance == null) {
            _instance = new AreaLimitsHandler();
        }
        return _instance;
    }

    public void setAreas(Area allowArea, Area excludeArea) {
        synchronized (lock) {
            this.allowArea = allowArea;
            this.excludeArea = excludeArea;
            if (allowArea != null)
                allowArea.constructPolygon();
            if (excludeArea != null)
                excludeArea.constructPolygon();
        }
    }

    public boolean isLocationAllowed(LatLng location) {
        synchronized (lock) {
            // With no allow area every point is allowed and the exclude area is ignored. Otherwise
            // the point must be inside the allow area and, if one is set, outside the exclude
            // area.
            boolean isAllowed = true;
            if (allowArea != null) {
                isAllowed = allowArea.contains(location);
                if (excludeArea != null) {
                    if (isAllowed && !excludeArea.contains(location)) {
                        isAllowed = true;
                    } else {
                        isAllowed = false;
                    }
                }
            }
            return isAllowed;
        }
    }

    public boolean isLocationAllowed(Location loc) {
        boolean isAllowed = isLocationAllowed(new LatLng(loc.getLatitude(), loc.getLongitude()));
        // Only a change against the previous Location result fires the listener; the LatLng
        // overload leaves this state untouched.
        if (previousIsAllowed != isAllowed) {
            if (listener != null)
                listener.onLocationAllowedChanged(isAllowed);
        }
        previousIsAllowed = isAllowed;
        return isAllowed;
    }

    public boolean hasLimits() {
        return allowArea != null;
    }

}
