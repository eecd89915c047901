/*
 * Tracks a driver's progress along a turn-by-turn Route and turns location fixes into snapped
 * positions, maneuver prompts, spoken distance cues and reroute requests, all reported through
 * RouteManagerListener. A single shared instance is created by Init, and startRoute must run
 * before fixes are fed to showLocation. Each showLocation call cancels the previous background
 * checks and starts a check_for_rerouting task. That task projects the fix onto each shape-point
 * segment, and on a match it snaps the location, picks the next maneuver and measures the distance
 * to it along the shape. When no segment matches while moving, onPostExecute counts the miss, and
 * after enough misses it calls reroute, which is rate-limited. The maneuver last shown and its
 * distance are stored in fields, and getRemainingTimeAndDistance reads them later.
 */
package routing.mapquest.models;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.mapquest.android.maps.GeoPoint;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import routing.ManeuverTurnType;

/**
 * Most static helpers dereference _instance (setRouteCallback, print), so Init must have run
 * before them or they throw NullPointerException.
 */
public class RouteManager {

    /**
     * Number of check_for_rerouting tasks started per fix; with one task and a single Location
     * parameter each task's my_id is 0, so the "thread != my_id" cancel loops skip index 0.
     */
    private final static int           NUM_THREADS = 1;
    /**
     * Set only by Init; the constructor alone does not register an instance.
     */
    private static       RouteManager  _instance;
    private static final String        TAG         = RouteManager.class.getSimpleName();
    /**
     * Minimum gap in milliseconds (10 s) between two accepted reroute calls.
     */
    private static final long          REQUEST_TIME_THRESHOLD = 10 * 1000;
    private              boolean       DEBUG       = false;
    private static final int           IN_2000_M        = 2000;
    private static final float         IN_1500_M        = 1500;
    private static final int           IN_3000_M        = 3000;
    private static final float         IN_1000_M        = 1000;
    private static final float         IN_500_M         = 500;
    private static final float         IN_200_M         = 200;
    private static final float         IN_100_M         = 100;
    private static final float         IN_50_M          = 50;
    /**
     * Off-route results tolerated before reroute is called: the counter must already equal 5 when
     * a further miss arrives, so the sixth consecutive miss triggers it.
     */
    private static final int           MAX_REROUTE_REQUESTS = 5;
    /**
     * Metres between the fix and its projection below which a segment counts as the one being
     * driven.
     */
    private static final float         max_metres_threshold = 25;
    /**
     * Milliseconds timestamp of the last reroute that passed the throttle; it starts at 0, so the
     * first call always passes.
     */
    private              long          last_reroute_request;
    /**
     * Consecutive off-route results, incremented in onPostExecute and reset to 0 when a segment
     * matches or after a reroute is issued.
     */
    private              int           reroute_requests;
    /**
     * Written by show_manuever and read by getRemainingTimeAndDistance to find where the remaining
     * route starts; distanceToManuever is in kilometres, since show_manuever multiplies it by 1000
     * to get metres.
     */
    private              ManeuverIQ    latestManuever;
    private              float         distanceToManuever;
    /**
     * Percentage 0 to 100, reset to 0 at the start of each fix; onProgressUpdate only ever raises
     * it until the next reset.
     */
    private int calculating_progress;

    private final RouteManagerListener _listener;
    private String                            _api_key;
    /**
     * The weak reference lets the Context be collected, so _context.get() can return null when
     * maneuver icons are fetched.
     */
    private final WeakReference<Context>      _context;
    private       RouteCallback               _routeCallback;
    private       RouteResponseIQ             _routeResponse;
    private       Route                       route;
    /**
     * Tasks started for the latest fix; showLocation replaces the whole list on each call and
     * onPostExecute clears it when rerouting is needed.
     */
    private       ArrayList<AsyncTask<Location, Integer, Boolean>> rerouting_threads;

    public RouteManager (Context context, String api_key, RouteManagerListener listener) {

        _api_key = api_key;
        _listener = listener;
        _context = new WeakReference<Context>(context);
    }

    public void setRoute (Route route) {

        this.route = route;
    }

    /**
     * Returns null until Init has been called.
     */
    public static RouteManager sharedInstance () {

        return _instance;
    }

    public Route getRoute () {

        return route;
    }

    /**
     * Replaces any earlier instance together with its route and counters.
     */
    public static void Init (Context context, String api_key, RouteManagerListener listener) {

        _instance = new RouteManager(context, api_key, listener);
    }

    /**
     * Throws NullPointerException if Init has not run, unlike getRouteCallback, which returns null
     * in that case.
     */
    public static void setRouteCallback (RouteCallback routeCallback) {

        _instance._routeCallback = routeCallback;
    }

    public static RouteCallback getRouteCallback () {

        return _instance != null ? _instance._routeCallback : null;
    }

    /**
     * Clearing route makes showLocation return false and makes a running task's loop stop at its
     * next check of RouteManager.this.route.
     */
    public void stopTurnByTurn () {

        this.route = null;
        _listener.onTurnByTurnStopped();
    }

    /**
     * Logs only when the instance's DEBUG flag is set; the flag is false by default and is not
     * changed here.
     */
    private static void print (String s) {

        if (_instance.DEBUG) {
            Log.d(TAG, s);
        }
    }

    // Projects (x0, y0) onto the line through (x1, y1) and (x2, y2).
    private static LatLng projectionCoordinate (double x1, double y1, double x2, double y2, double x0,
                                                double y0) {


        // Latitude is used as x and longitude as y, and the points are treated as planar. Example:
        // a segment (0,0)-(2,2) and a point (2,0) give slopes 1 and -1, intercepts 0 and 2, so the
        // foot is x3 = 2/2 = 1 and y3 = 1, giving (1,1). Equal x1 and x2, or equal y1 and y2, give
        // a line parallel to an axis, whose foot is taken directly.
        if (x2 == x1) {
            return new LatLng(x1, y0);
        }
        if (y2 == y1) {
            return new LatLng(x0, y1);
        }
        double lamda1 = (y2 - y1) / (x2 - x1);
        double lamda2 = -1 / lamda1;
        double vita1 = y1 - (lamda1 * x1);
        double vita2 = y0 - (lamda2 * x0);
        // The result is where the two infinite lines cross, so it can lie beyond either end of the
        // segment; check_for_rerouting rejects such points with a bounding-box test.
        double x3 = (vita2 - vita1) / (lamda1 - lamda2);
        double y3 = lamda1 * x3 + vita1;

        return new LatLng(x3, y3);
    }

    /**
     * Returns the metres along the shape from projectionPoint to end_man: the straight gap to the
     * shape point at startShapePointIndex plus every segment from there to the first shape point
     * within 5 m of the maneuver. Example: start index 4 and maneuver at point 7 gives proj→p4 +
     * p4→p5 + p5→p6 + p6→p7. Any exception returns -1000. If no shape point is within 5 m, the end
     * index equals the list size, so the last step reads one past the end and the result is -1000.
     */
    private float calculateDistance (LatLng projectionPoint, ManeuverIQ end_man, int startShapePointIndex) {

        // min_distance starts at 3, so it only records gaps under 3 m, and it is used only in the
        // exception log.
        float min_distance = 3;
        float distance = 0;
        // Stage marker (1 = matching the maneuver, 2 = summing, 3 = done), reported in the
        // exception log.
        int point = 1;
        try {
            float[] results = new float[3];
            int endShapePointIndex = 0;
            for (GeoPoint geo : route.getShape_points()) {
                Location.distanceBetween((float) geo
                        .getLatitude(), (float) geo.getLongitude(), (float) (end_man.startPoint.getLatitude()), (float) end_man.startPoint
                        .getLongitude(), results);
                if (results[0] < min_distance) {

                }
                min_distance = Math.min(min_distance, results[0]);
                if (results[0] < 5) {
                    print("Maneuver at ("+end_man.startPoint.getLatitude()+","+end_man
                            .startPoint.getLongitude()+") is shape point");
                    break;
                }

                endShapePointIndex++;
            }
            // If end index is not above startShapePointIndex, the loop below adds nothing and only
            // the straight gap is returned.
            point = 2;
            Location.distanceBetween((float) projectionPoint.latitude, (float) projectionPoint
                    .longitude, (float) route.getShape_points().get(startShapePointIndex)
                    .getLatitude(), (float) route.getShape_points().get(startShapePointIndex).getLongitude
                    (), results);
            distance += results[0];
            for (int shpp = startShapePointIndex; shpp < endShapePointIndex; shpp++) {
                Location.distanceBetween((float) route.getShape_points().get(shpp).getLatitude(),
                        (float) route.getShape_points().get(shpp).getLongitude(),
                        (float) route.getShape_points().get(shpp + 1).getLatitude(),
                        (float) route.getShape_points().get(shpp + 1).getLongitude(),
                        results);
                distance += results[0];
            }
            point = 3;
            print("Distance " + distance);
            return distance;
        } catch (Exception e) {
            print("Exception in calculateDistance at " + point+": "+e + "Min distance is " + min_distance);
            distance = -1000;
        }
        return distance;
    }

    /**
     * Unless a reroute already runs, the route is seeded with two control points, the fix and a
     * point projected ahead along its bearing, and the listener is told before the route
     * recomputes. The timestamp is taken before the isRerouting test, so a call ignored because a
     * reroute is running still blocks others for 10 s.
     */
    public void reroute (Location loc) {

        // Example: a call 8000 ms after the last accepted one returns here; one at 10001 ms passes
        // and becomes the new reference time.
        if ((System.currentTimeMillis() - last_reroute_request) > REQUEST_TIME_THRESHOLD) {
            last_reroute_request = System.currentTimeMillis();
        }else
            return;

        if (route.isRerouting()) {

        } else {
            // Old control points are cleared first so only the two new points steer the recomputed
            // route.
            route.clearRouteControlPoints();
            route.addRouteControlPoint(new LatLng(loc.getLatitude(), loc.getLongitude()), 0.5, 0.5);
            route.addRouteControlPoint(new NextLocationCalculator().locationWithDistanceAndBearing
                    (new LatLng(loc
                            .getLatitude(), loc.getLongitude()), loc.getBearing(), 10 / 1000.0d),
                    0.5, 0.5);
            _listener.onTurnByTurnRerouteStarted();
            route.reroute(new LatLng(loc.getLatitude(), loc.getLongitude()));
        }
    }

    /**
     * Returns true only when a route exists and has been started. Tasks from the previous fix are
     * cancelled with interruption so that only the newest fix produces prompts, although an older
     * task may still be finishing on the pool.
     */
    public boolean showLocation (Location last_known_location) {

        boolean is_running = false;
        print("ShowLocation route " + route + " is has started " + (route != null ? route.isHasStarted() : ""));
        if (route != null) {
            if (route.isHasStarted()) {

                is_running = true;
                calculating_progress  = 0;
                _listener.updateRoutingProgress (calculating_progress);
                if (rerouting_threads != null && rerouting_threads.size() > 0)
                {
                    for (int thread = 0; thread < rerouting_threads.size (); thread++) {
                        print ("Cancelling thread " + rerouting_threads.get (thread).cancel (true));
                    }
                }
                // The list must be replaced before the tasks are built, because each task copies
                // the rerouting_threads reference into its threads field when it is constructed.
                rerouting_threads = new ArrayList<> (NUM_THREADS);
                for (int i = 0; i < NUM_THREADS; i++) {

                    Location[] params = {last_known_location};
                    rerouting_threads.add(new check_for_rerouting());
                    // THREAD_POOL_EXECUTOR lets the task run in parallel with other AsyncTasks
                    // instead of waiting in the serial queue.
                    rerouting_threads.get (i).executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR, params);
                }
                // Checked again because a background task can call stopTurnByTurn and null route
                // meanwhile.
                if (route != null) {
                    _listener.updateRouteDetails(route.getTotalDistance(), route.getTotalTime());
                }
            }
        }
        return is_running;
    }

    /**
     * Shows a maneuver at distance kilometres and picks at most one spoken distance cue. Each
     * maneuver gets one ManueverAndDistanceFlags entry, appended when it differs from the last
     * shown one, and its flags make each cue play once per maneuver. Can run on a background
     * task's thread as well as on the caller's.
     */
    private void show_manuever (ManeuverIQ manuever, float distance) {

        if (route != null) {

            ManueverAndDistanceFlags manAndD = null;
            boolean sameAsLast = false;
            // sameAsLast is true when the same maneuver is shown again; it suppresses the distance
            // flag passed to the listener unless a cue plays now.
            if (route.getShownManuevers().size() > 0) {

                ManueverAndDistanceFlags last = route.getShownManuevers().get(route.getShownManuevers().size() - 1);
                if (last != null) {
                    sameAsLast = manuever.equals(last.man);
                }
            }

            manAndD = route.getShownManuevers().size () > 0 ? route.getShownManuevers().get(route.getShownManuevers().size() - 1) : null;

            // A new flag entry is made for an empty list or a different maneuver; otherwise the
            // existing entry keeps the cue flags already set.
            if (route.getShownManuevers().size () == 0 || (manAndD == null || !manAndD.man.equals(manuever))) {
                print ("Maneuver not existent or not same");
                manAndD = new ManueverAndDistanceFlags(manuever);
                route.getShownManuevers().add(manAndD);
            }

            latestManuever = manuever;
            distanceToManuever = distance;
            ManeuverTurnType man = manuever.turnType;
            // Stays null when the maneuver has no turn type or no sounds, and then the listener
            // gets null.
            Sounds[] sounds = null;
            boolean isFirst = manAndD.isFirst();
            if (man != null) {
                if (man.getSounds() != null) {
                    float distance_meters = distance * 1000;
                    // Slot 0 is reserved for a distance prefix and the maneuver's own sounds
                    // follow from slot 1; if no window below matches, slot 0 stays null.
                    sounds = new Sounds[man.getSounds().length + 1];
                    for (int i = 0; i < man.getSounds().length; i++) {
                        sounds[i + 1] = man.getSounds()[i];
                    }
                    // Windows are tested in order and the first match wins. Example: 0.51 km is
                    // 510 m, inside 470 to 550, so IN_500_M goes in slot 0 if _500_flag was unset.
                    // Under 40 m the array is replaced by the bare maneuver sounds, without a
                    // prefix.
                    if (0 < distance_meters && distance_meters < 40 && !manAndD._20_flag) {
                        manAndD._20_flag = true;
                        sounds = man.getSounds();
                        sameAsLast = false;
                        isFirst = false;
                    } else if (50 < distance_meters && distance_meters < 70 && !manAndD._50_flag) {
                        manAndD._50_flag = true;
                        sounds[0] = Sounds.IN_50_M;
                        sameAsLast = false;
                        isFirst = false;
                    } else if (75 < distance_meters && distance_meters < 125 && (!manAndD._100_flag && !manAndD._500_flag)) {
                        manAndD._100_flag = true;
                        sounds[0] = Sounds.IN_100_M;
                        sameAsLast = false;
                        isFirst = false;
                    } else if (175 < distance_meters && distance_meters < 225 && isFirst) {
                        manAndD._200_flag = true;
                        sounds[0] = Sounds.IN_200_M;
                        sameAsLast = false;
                        isFirst = false;
                    } else if (470 < distance_meters && distance_meters < 550 && !manAndD._500_flag) {
                        manAndD._500_flag = true;
                        sounds[0] = Sounds.IN_500_M;
                        sameAsLast = false;
                        isFirst = false;
                    } else if (925 < distance_meters && distance_meters < 1125 && !manAndD._1000_flag) {
                        manAndD._1000_flag = true;
                        sounds[0] = Sounds.IN_1000_M;
                        sameAsLast = false;
                        isFirst = false;
                    } else if (1425 < distance_meters && distance_meters < 1625 && isFirst) {
                        manAndD._1500_flag = true;
                        sounds[0] = Sounds.IN_1500_M;
                        sameAsLast = false;
                        isFirst = false;
                    } else if (1925 < distance_meters && distance_meters < 2125 && isFirst) {
                        manAndD._2000_flag = true;
                        sounds[0] = Sounds.IN_2000_M;
                        sameAsLast = false;
                        isFirst = false;
                    } else if (2850 < distance_meters && distance_meters < 3250 && !manAndD._3000_flag) {
                        manAndD._3000_flag = true;
                        sounds[0] = Sounds.IN_3000_M;
                        sameAsLast = false;
                        isFirst = false;
                    }
                }
            }
            print("Showing manuever " + manAndD.toString() + " dist:" + distance);

            String narrative = manuever.narrative;
            // The narrative is passed through the route's routing service before display.
            narrative = route.getRoutingService().translateDirection(narrative);
            // This overload gets metres and a showDistance flag, which is false when the maneuver
            // repeats the last one or is first without a cue playing now.
            _listener.showManuever(narrative, distance * 1000, manuever.getManeuverIcon(_context.get
                    ()), sounds, !(sameAsLast || isFirst));
            // The second overload is also called, with the same narrative but the distance still
            // in kilometres and no flag.
            _listener.showManuever(narrative, distance, manuever.getManeuverIcon(_context.get()),
                    sounds);
        }
    }

    /**
     * Requires a route set through setRoute, because route is dereferenced without a check. It
     * resets rerouting and progress, marks the route started, and shows the first maneuver lying
     * on the shape.
     */
    public void startRoute (Location last_known_location) {

        _listener.updateRouteDetails (0, 0);
        _listener.onTurnByTurnStarted(route);
        this.route.setRerouting(false);
        calculating_progress = 0;
        _listener.updateRoutingProgress (calculating_progress);
        this.route.setHasStarted(true);

        ArrayList<ManeuverIQ> maneuvers = new ArrayList<>();
        ArrayList<Integer> manIndices = new ArrayList<>();
        int number_of_mans = 0;

        // Every shape point is compared with every maneuver of every leg. A maneuver becomes a
        // candidate, at most once, when both E6 coordinates of its start point are within 10
        // (0.00001 degrees) of the shape point, so candidates come out in shape order.
        for (GeoPoint geo : route.getShape_points()) {

            number_of_mans = 0;
            for (LegIQ leg : route.getLegs()) {

                List<ManeuverIQ> manuevers = leg.maneuvers;
                number_of_mans += manuevers.size();
                if (manuevers != null) {

                    if (true) {
                        for (int i = 0; i < manuevers.size() - 1; i++) {

                            GeoPoint man1 = manuevers.get(i).startPoint;
                            GeoPoint man2 = manuevers.get(i + 1).startPoint;
                            if (Math.abs(man1.getLatitudeE6() - geo.getLatitudeE6()) <= 10
                                 && Math.abs(man1.getLongitudeE6() - geo
                                    .getLongitudeE6()) <= 10 && !maneuvers.contains(manuevers.get(i))) {

                                print(String.format(
                                        "Maneuver at (%f,%f) with index %d is close to this shape point and will be considered candidate",
                                        man1.getLatitude(), man1.getLongitude(),
                                        route.getShape_points().indexOf(geo)));

                                maneuvers.add(manuevers.get(i));
                                manIndices.add(route.getShape_points().indexOf(geo));
                            }
                            if (Math.abs(man2.getLatitudeE6() - geo.getLatitudeE6()) <= 10
                                 && Math.abs(man2.getLongitudeE6() - geo
                                    .getLongitudeE6()) <= 10 && !maneuvers.contains(manuevers.get(i+1))) {
                                print(String.format(
                                        "Maneuver at (%f,%f) with index %d is close to this shape point and will be considered candidate",
                                        man2.getLatitude(), man2.getLongitude(),
                                        route.getShape_points().indexOf(geo)));

                                maneuvers.add(manuevers.get(i + 1));
                                manIndices.add(route.getShape_points().indexOf(geo));
                            }
                        }
                    }
                }
            }
        }
        // At least one maneuver must match a shape point; otherwise get(0) throws
        // IndexOutOfBoundsException. The maneuver's own distance field is passed as the kilometre
        // distance.
        show_manuever(maneuvers.get(0), (float) maneuvers.get(0).distance);
        print("SEARCHING number of manuevers " + maneuvers.size()+" when there should be "+number_of_mans);
    }

    /**
     * Returns {Float distance, Integer time}: the rest of the leg from latestManuever onwards,
     * plus each later leg in full, plus the stretch still left to that maneuver. Requires a
     * non-null route.
     */
    public Object[] getRemainingTimeAndDistance (Location lastKnownLocation) {

        int manueverIndex = 0;
        int legIndex      = 0;
        boolean found = false;
        float distance = 0;
        // The inner search ignores flags, so each pass gives the same indices. If latestManuever
        // is not found, legIndex ends equal to the number of legs and the sums below stay 0. With
        // no shown maneuvers both indices stay 0 and the whole route is summed.
        for (int i = route.getShownManuevers().size()-1; i >= 0; i--)
        {
            ManueverAndDistanceFlags flags = route.getShownManuevers().get(i);
            legIndex = 0;
            found = false;
            for (LegIQ legIQ : route.getLegs()) {
                manueverIndex = 0;
                for (ManeuverIQ maneuverIQ : legIQ.maneuvers)
                {
                    if (maneuverIQ.equals(latestManuever)) {
                        found = true;
                        break;
                    }
                    manueverIndex++;
                }
                if (found) break;
                legIndex++;
            }
        }
        int time = 0;
        // The leg holding the maneuver contributes only the maneuvers from its index onwards,
        // including that maneuver's own distance and time; the legs after it contribute their
        // totals.
        for (int leg = legIndex, size = route.getLegs().size(); leg < size; leg++) {
            LegIQ legIQ = route.getLegs().get(leg);
            if (legIndex == leg)
            {
                for (int man = manueverIndex, size2 = legIQ.maneuvers.size (); man < size2; man++) {
                    ManeuverIQ maneuverIQ = legIQ.maneuvers.get (man);
                    distance += maneuverIQ.distance;
                    time += maneuverIQ.time;
                }
            }else
            {
                distance += legIQ.distance;
                time += legIQ.time;
            }
        }
        // distanceToManuever is in kilometres here; below it is turned into metres to estimate
        // seconds.
        distance += distanceToManuever;
        float speed = lastKnownLocation.getSpeed();
        float ttm = distanceToManuever * 1000;
        // Written as !(speed > 0.1) so a NaN speed also falls back to 13.8 m/s. Example: 0.5 km
        // left at that speed adds 500 / 13.8 ≈ 36 s.
        if (!(speed > 0.1)) {
            speed = 13.8f;
        }
        ttm = (ttm / speed);
        time = (int) (time + ttm);

        return new Object[]{distance, time};
    }

    /**
     * Background check for one fix. It walks the shape segments, snaps the fix onto the first
     * segment it is near, then shows the next maneuver or ends the route. It returns true when the
     * fix matched no segment while moving at least 5/6 m/s.
     */
    public class check_for_rerouting extends AsyncTask<Location, Integer, Boolean> {

        Location loc;
        private int                      my_id;
        /**
         * Copied when the task is created, so it is the list showLocation built for the same fix.
         */
        private final ArrayList<AsyncTask<Location, Integer, Boolean>> threads = rerouting_threads;

        @Override
        protected Boolean doInBackground (Location... params) {

            // The Route is read once, so the walk uses a single object; the loop still polls the
            // field to stop once turn-by-turn has been stopped.
            final Route route = RouteManager.this.route;
            if (route != null) {

                boolean needsRerouting = false;
                loc = params[0];
                // Below 5/6 m/s (3 km/h) a fix that matches no segment does not count as
                // off-route.
                if (loc.getSpeed() >= 5 / 6f) {
                    needsRerouting = true;
                }

                // With a single Location argument this is 0, so the walk starts at the first
                // segment.
                my_id = (params.length - 1) + 0;
                Integer[] values = new Integer[1];
                // The loop stops before size - 2, so the segment between the last two shape points
                // is never tested.
                for (int i = my_id; i < route.getShape_points().size() - 2; i++) {
                    if (isCancelled() || RouteManager.this.route == null) {
                        print ("Thread "+my_id+"is cancelled");
                        break;
                    }
                    // Progress is the share of shape points already passed, e.g. index 50 of 200
                    // gives 25.
                    values [0] = (int) (i / (float) route.getShape_points().size() * 100);
                    publishProgress (values);
                    GeoPoint currentLineStartPoint = route.getShape_points().get(i);
                    GeoPoint currentLineEndPoint = route.getShape_points().get(i + 1);
                    LatLng projectionPoint = projectionCoordinate(currentLineStartPoint
                                    .getLatitude(), currentLineStartPoint.getLongitude(),
                            currentLineEndPoint.getLatitude(),
                            currentLineEndPoint.getLongitude(), loc.getLatitude(), loc
                                    .getLongitude());

                    float[] results = new float[3];
                    Location.distanceBetween((float) loc.getLatitude(), (float) loc.getLongitude(), (float) projectionPoint.latitude, (float) projectionPoint.longitude, results);

                    // A segment more than 25 m away is skipped. Once a segment's line lies over
                    // 1000 m away the walk stops, and the fix stays unmatched.
                    if (results[0] < max_metres_threshold) {
                        print(String.format(
                                "Projection point between shape points with indices %d-%d has distance %f less than %f",
                                i, i + 1, results[0], max_metres_threshold));
                    } else {
                        if (results[0] > 1000) {
                            break;
                        } else {
                            continue;
                        }
                    }

                    double min_lat = Math.min(currentLineStartPoint.getLatitude(),
                            currentLineEndPoint.getLatitude());
                    double max_lat = Math.max(currentLineStartPoint.getLatitude(),
                            currentLineEndPoint.getLatitude());

                    double min_lon = Math.min(currentLineStartPoint.getLongitude(),
                            currentLineEndPoint.getLongitude());
                    double max_lon = Math.max(currentLineStartPoint.getLongitude(),
                            currentLineEndPoint.getLongitude());

                    LatLng northeast = new LatLng(max_lat, max_lon);
                    LatLng southwest = new LatLng(min_lat, min_lon);

                    LatLngBounds bounds = new LatLngBounds(southwest, northeast);

                    // The bounding box of the segment rejects a projection that fell on the line
                    // beyond the segment's ends; a rejected segment just lets the walk continue.
                    if (bounds.contains(new LatLng(projectionPoint.latitude, projectionPoint
                            .longitude))) {

                        // Matching the final tested segment ends navigation: all tasks for this
                        // fix are cancelled and the route is cleared.
                        if (i >= route.getShape_points().size() - 3) {
                            print("Last point reached,routing should end");
                            _listener.onTurnByTurnCompleted();
                            for (int thread = 0; thread < threads.size(); thread++) {
                                print ("Cancelling thread " + threads.get (thread).cancel (true));
                            }
                            stopTurnByTurn();
                            return false;
                        }
                        // The snapped copy keeps the fix's other fields, such as speed and
                        // bearing, while its position moves onto the route.
                        Location loc2 = new Location(loc);
                        loc2.setLatitude(projectionPoint.latitude);
                        loc2.setLongitude(projectionPoint.longitude);
                        _listener.showLocation(loc2);

                        print(String.format(
                                " ######### Searching - START ######### (%d to %d)",
                                i, i + 1));

                        ArrayList<ManeuverIQ> maneuvers = new ArrayList<>();
                        ArrayList<Integer> manIndices = new ArrayList<>();
                        int pointIndex = -1;
                        int counter = 0;
                        ArrayList<GeoPoint> shapePoints = new ArrayList<>();
                        if (route != null) {

                            shapePoints.addAll(route.getShape_points());
                            // pointIndex becomes the last shape point whose E6 coordinates exactly
                            // equal the segment's end, while candidates are collected with the
                            // same 10-unit test as in startRoute and indexed by counter.
                            for (GeoPoint geo : shapePoints) {

                                if (Math.abs(currentLineEndPoint.getLatitudeE6() - geo
                                        .getLatitudeE6()) == 0) {
                                    if (Math.abs(currentLineEndPoint.getLongitudeE6() - geo
                                            .getLongitudeE6()) == 0) {
                                            print ("Given point has index " + counter +
                                                    " in all the route points list");
                                            pointIndex = counter;
                                    }
                                }
                                ArrayList<LegIQ> routeLegs = new ArrayList<>();
                                if (route != null) {

                                    routeLegs.addAll(route.getLegs());
                                    for (LegIQ leg : routeLegs) {

                                        List<ManeuverIQ> manuevers = leg.maneuvers;
                                        if (manuevers != null) {

                                            if (true) {
                                                for (int i1 = 0; i1 < manuevers.size() - 1; i1++) {

                                                    GeoPoint man1 = manuevers.get(i1).startPoint;
                                                    GeoPoint man2 = manuevers.get(i1 + 1)
                                                            .startPoint;
                                                    if (Math.abs(man1.getLatitudeE6() - geo
                                                            .getLatitudeE6())
                                                            <= 10 &&
                                                            Math.abs(man1.getLongitudeE6() - geo
                                                                    .getLongitudeE6()) <= 10 &&
                                                            !maneuvers.contains(manuevers
                                                                    .get(i1))) {

                                                        print(String.format(
                                                                "Maneuver at (%f,%f) with index %d is close to this shape point and will be considered candidate",
                                                                man1.getLatitude(), man1
                                                                        .getLongitude(), counter));
                                                        maneuvers.add(manuevers.get(i1));
                                                        manIndices.add(counter);
                                                    }
                                                    if (Math.abs(man2.getLatitudeE6() - geo
                                                            .getLatitudeE6())
                                                            <= 10 &&
                                                            Math.abs(man2.getLongitudeE6() - geo
                                                                    .getLongitudeE6()) <= 10 &&
                                                            !maneuvers.contains(manuevers
                                                                    .get(i1 + 1))) {
                                                        print(String.format(
                                                                "Maneuver at (%f,%f) with index %d is close to this shape point and will be considered candidate",
                                                                man2.getLatitude(), man2
                                                                        .getLongitude(), counter));

                                                        maneuvers.add(manuevers.get(i1 + 1));
                                                        manIndices.add(counter);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    return false;
                                }
                                counter++;
                            }
                        } else {
                            return false;
                        }

                        print (String.format ("We have %d candidate maneuvers for this shape " +
                                "point", maneuvers.size ()));

                        // Adjacent candidates that bracket pointIndex pick the maneuver ahead.
                        // Example: candidates at indices 3, 10 and 18 and pointIndex 12 select the
                        // one at 18, measured from the projection via point i+1. If pointIndex is
                        // outside every pair, no maneuver is shown.
                        for (int i1 = 0; i1 < maneuvers.size() - 1; i1++)
                        {

                            int man1Index = manIndices.get(i1), man2Index = manIndices.get(i1+1);
                            if (man1Index <= pointIndex && pointIndex <= man2Index)
                            {
                                print (String.format ("Current point has index %d so it is between maneuvers %d and %d",pointIndex,man1Index, man2Index));
                                show_manuever(maneuvers.get (i1+1), (calculateDistance
                                        (projectionPoint, maneuvers.get (i1+1), i+1)/1000f));
                                break;
                            }
                        }

                        print ("######### Searching - END #########");


                        // A matched segment means the fix is on route, whatever its speed.
                        needsRerouting = false;
                        for (int thread = 0; thread < NUM_THREADS; thread++) {

                            if (thread != my_id) {

                                print ("Cancelling thread " + rerouting_threads.get (thread).cancel (true));
                            }
                            values[0] = 100;
                            publishProgress (values);
                        }
                        // A cancelled task leaves the off-route counter untouched.
                        if (!isCancelled ()) {
                            reroute_requests = 0;
                        }
                        break;
                    }
                }
                return needsRerouting;
            }
            return false;
        }

        @Override
        protected void onPreExecute () {
        }

        /**
         * Runs on the main thread and keeps the highest value, so the bar never moves back within
         * one fix.
         */
        @Override
        protected void onProgressUpdate (Integer... values) {

            calculating_progress = values[0] > calculating_progress ? values[0] :
                    calculating_progress;
            _listener.updateRoutingProgress (calculating_progress);

        }

        /**
         * Runs on the main thread and records the raw fix as travelled. On an off-route result it
         * shows the raw fix, warns the listener, and counts the miss or calls reroute. Here route
         * is the manager's field, not the local copy used in doInBackground.
         */
        @Override
        protected void onPostExecute (Boolean result) {

            if (route != null) {
                _listener.onReroutingCompleted();
                print((result ? "NEEDS" : "Doesn't need") + " rerouting");
                if (route != null) {
                    route.getTraveled_points().add(new LatLng(loc.getLatitude(), loc.getLongitude()));
                }
                // Only an off-route result reaches the counting below; a matched fix just ends
                // after being recorded.
                if (result) {
                    _listener.showLocation (loc);
                    _listener.willStartRerouting();
                    for (int thread = 0; thread < NUM_THREADS; thread++) {

                        if (thread != my_id) {

                            print ("Cancelling thread " + rerouting_threads.get (thread).cancel (true));
                        }
                    }
                    rerouting_threads.clear ();
                    if (!isCancelled ()) {
                        print ("Current reroute requests " + reroute_requests);
                        if (route.isRerouting ()) {
                            print ("::End " + my_id);
                        } else {
                            // Example: misses raise the counter 0→5 over five results; the sixth
                            // calls reroute, which may still be held back by the 10 s throttle,
                            // and the counter restarts at 0.
                            if (reroute_requests < MAX_REROUTE_REQUESTS) {
                                reroute_requests++;
                                print ("::End " + my_id);
                            }else {

                                reroute(loc);
                                reroute_requests = 0;
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Receives every event of the manager. showManuever, showLocation, onTurnByTurnCompleted and
     * onTurnByTurnStopped can arrive on a background task's thread, while onReroutingCompleted,
     * willStartRerouting and progress updates from tasks arrive on the main thread.
     */
    public interface RouteManagerListener {

        /**
         * Distance is in kilometres.
         */
        void showManuever (String narrative, float distance, Drawable icon, Sounds[] sounds);
        /**
         * Distance is in metres; showDistance is false when the maneuver repeats or is first
         * without a cue.
         */
        void showManuever (String narrative, float distance, Drawable icon, Sounds[] sounds, boolean showDistance);
        void showLocation (Location loc);
        void onTurnByTurnStarted (Route route);
        void onTurnByTurnStopped ();
        void onTurnByTurnRerouteStarted ();
        void onTurnByTurnCompleted ();
        /**
         * Totals come straight from the Route; startRoute first sends zeros.
         */
        void updateRouteDetails (float totalDistance, long totalTime);
        /**
         * Values from 0 to 100; the task sends 100 once a segment matches.
         */
        void updateRoutingProgress (int progress);
        void onReroutingCompleted ();
        void willStartRerouting ();
    }

    /**
     * Kept per shared instance through setRouteCallback and getRouteCallback; rerouting tells a
     * reroute response from a first route.
     */
    public interface RouteCallback {

        void onSuccess (RouteResponseIQ routeResponse, boolean rerouting);
        void onError (String error);
    }

}
