/*
 * Drives the RouteManager singleton with a hand-built Route and records every listener call in
 * events. Calls must come in order: Init with the listener, setRoute, startRoute, then one
 * showLocation per position. After each position, feed waits for the event that ends its check,
 * then the test reads the latest maneuver, distance, sounds, snapped location and progress. The
 * route's service is a GraphHopperRoutingService with no map, so a reroute fails with
 * graphhopper_file_not_loaded.
 */
package routing.mapquest.models;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.lanleza.miscutils.R;
import com.mapquest.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import routing.ManeuverTurnType;
import routing.RoutingService;
import routing.graphhopper.GraphHopperRoutingService;

/**
 * A route north-east for four segments, a left turn, then north-west to the destination; fixes are
 * fed along it, off it and at its end.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteManagerTest {

    /**
     * Checks finish while feed sleeps and idles the main looper, so events is synchronized and the
     * last-value fields are volatile.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private volatile Sounds[] lastSounds;
    private volatile float lastDistance;
    private volatile Location lastSnapped;
    private volatile int progress;

    private final RouteManager.RouteManagerListener listener = new RouteManager.RouteManagerListener() {
        // This overload records nothing; the tests only read what the five-argument overload
        // stores.
        public void showManuever(String narrative, float distance, Drawable icon, Sounds[] sounds) {
        }

        public void showManuever(String narrative, float distance, Drawable icon, Sounds[] sounds, boolean showDistance) {
            lastSounds = sounds;
            lastDistance = distance;
            events.add("maneuver " + narrative);
        }

        public void showLocation(Location loc) {
            lastSnapped = loc;
        }

        public void onTurnByTurnStarted(Route route) {
            events.add("started");
        }

        public void onTurnByTurnStopped() {
            events.add("stopped");
        }

        public void onTurnByTurnRerouteStarted() {
            events.add("reroute");
        }

        public void onTurnByTurnCompleted() {
            events.add("completed");
        }

        public void updateRouteDetails(float totalDistance, long totalTime) {
        }

        public void updateRoutingProgress(int p) {
            progress = p;
        }

        // Called at the end of each position's check, and recorded as checked, the event feed
        // usually waits for.
        public void onReroutingCompleted() {
            events.add("checked");
        }

        public void willStartRerouting() {
        }
    };

    /** A fastest route from one place to another along the shape, with one leg of the maneuvers. */
    private static Route route(Context context, List<GeoPoint> shape, LatLng from, LatLng to, ManeuverIQ... maneuvers) {
        // Wraps the maneuvers in one leg with the given shape; the Route avoids nothing and is
        // built with a new, map-less GraphHopperRoutingService.
        LegIQ leg = new LegIQ();
        leg.maneuvers = Arrays.asList(maneuvers);
        RouteResponseIQ response = new RouteResponseIQ();
        response.route = new RouteIQ();
        response.route.legs = Collections.singletonList(leg);
        response.route.shape = new ShapeIQ();
        response.route.shape.shapePoints = shape;
        Route route = new Route(from, to, false, "",
                new GraphHopperRoutingService(context), false, false, false, RoutingService.RoutingLanguage.en,
                RoutingService.RoutingUnitSystem.metric, RoutingService.RoutingMode.fastest);
        route.setRoute_response(response);
        return route;
    }

    private static ManeuverIQ maneuver(String narrative, ManeuverTurnType turn, double km, int seconds, double lat, double lng) {
        ManeuverIQ maneuver = new ManeuverIQ();
        maneuver.narrative = narrative;
        maneuver.turnType = turn;
        maneuver.distance = km;
        maneuver.time = seconds;
        maneuver.startPoint = new GeoPoint(lat, lng);
        return maneuver;
    }

    /**
     * A speed of 10 m/s enters the remaining-time estimate: 496 m at 10 m/s is 49.6 s.
     */
    private static Location fix(double lat, double lng) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setSpeed(10);
        return location;
    }

    /** Feeds one fix and waits until its check has ended with the given event. */
    private void feed(Location location, String until) throws InterruptedException {
        // Counts occurrences before and after, so an event left over from an earlier position is
        // not taken for this one; after about 500 rounds the assertion fails unless exactly one
        // new event arrived.
        int before = Collections.frequency(events, until);
        RouteManager.sharedInstance().showLocation(location);
        for (int i = 0; i < 500 && Collections.frequency(events, until) == before; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(before + 1, Collections.frequency(events, until));
    }

    @Test
    public void turnByTurnAlongTheRoute() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<GeoPoint> shape = new ArrayList<>();
        // Five points step 0.001° north and east, from 40.630, 22.930 to 40.634, 22.934; seven
        // more step north and west to 40.641, 22.927.
        for (int i = 0; i <= 4; i++)
            shape.add(new GeoPoint(40.630 + i / 1000.0, 22.930 + i / 1000.0));
        for (int i = 1; i <= 7; i++)
            shape.add(new GeoPoint(40.634 + i / 1000.0, 22.934 - i / 1000.0));
        Route route = route(context, shape, new LatLng(40.630, 22.930), new LatLng(40.641, 22.927),
                maneuver("Head northeast", ManeuverTurnType.STRAIGHT, 0.558, 40, 40.630, 22.930),
                maneuver("Turn left", ManeuverTurnType.LEFT, 0.977, 70, 40.634, 22.934),
                maneuver("Arrive", null, 0, 0, 40.641, 22.927));
        // Empty credentials; Init comes before setRoute and startRoute.
        RouteManager.Init(context, "", listener);
        final List<String> rerouteErrors = new ArrayList<>();
        RouteManager.setRouteCallback(new RouteManager.RouteCallback() {
            public void onSuccess(RouteResponseIQ routeResponse, boolean rerouting) {
            }

            public void onError(String error) {
                rerouteErrors.add(error);
            }
        });
        RouteManager.sharedInstance().setRoute(route);

        RouteManager.sharedInstance().startRoute(fix(40.630, 22.930));
        // startRoute reports started and the first maneuver at once, before any position is fed.
        assertEquals(Arrays.asList("started", "maneuver Head northeast"), events);

        // 8 m east of the first segment, 496 m before the turn: snapped onto the road, "in 500 m, turn left"
        Location nearStart = fix(40.6304, 22.9305);
        feed(nearStart, "checked");
        assertEquals("maneuver Turn left", events.get(2));
        assertEquals(496, lastDistance, 2);
        assertArrayEquals(new Sounds[]{Sounds.IN_500_M, Sounds.TURN, Sounds.LEFT}, lastSounds);
        // Points on this segment have equal latitude and longitude offsets from its start, so
        // equal offsets show the position was snapped onto the road.
        assertEquals(lastSnapped.getLatitude() - 40.630, lastSnapped.getLongitude() - 22.930, 1e-9);
        assertEquals(100, progress);
        // the rest: 0.496 km to the turn and 0.977 km after it; 70 s plus 496 m at 10 m/s
        Object[] remaining = RouteManager.sharedInstance().getRemainingTimeAndDistance(nearStart);
        // 0.496 + 0.977 = 1.473 km.
        assertEquals(1.473f, (Float) remaining[0], 0.002f);
        // 70 + 49.6 = 119.6 s, reported as 119, so the fraction is dropped.
        assertEquals(119, (int) (Integer) remaining[1]);

        // 28 m before the turn: the turn itself
        feed(fix(40.6338, 22.9338), "checked");
        // Closer than 500 m, only TURN and LEFT are played.
        assertArrayEquals(new Sounds[]{Sounds.TURN, Sounds.LEFT}, lastSounds);

        // off the road: the sixth such fix in a row asks for a new route, which GraphHopper without a map refuses
        for (int i = 0; i < 6; i++)
            feed(fix(40.66, 22.90), "checked");
        // Six off-road positions start exactly one reroute.
        assertEquals(1, Collections.frequency(events, "reroute"));
        assertEquals(Collections.singletonList(context.getString(R.string.graphhopper_file_not_loaded)), rerouteErrors);

        // on the last segment: the end
        feed(fix(40.6395, 22.9285), "stopped");
        assertTrue(events.contains("completed"));
        // Completion clears the current route.
        assertNull(RouteManager.sharedInstance().getRoute());
    }

    @Test
    public void fixBesideAnEastWardSegmentIsSnappedOntoIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<GeoPoint> shape = new ArrayList<>();
        for (int i = 0; i <= 5; i++)
            shape.add(new GeoPoint(40.630, 22.930 + i / 1000.0));
        // A straight line east from 22.930 to 22.935 in 0.001° steps along latitude 40.630.
        Route route = route(context, shape, new LatLng(40.630, 22.930), new LatLng(40.630, 22.935),
                maneuver("Head east", ManeuverTurnType.STRAIGHT, 0.42, 40, 40.630, 22.930),
                maneuver("Arrive", null, 0, 0, 40.630, 22.935));
        RouteManager.Init(context, "", listener);
        RouteManager.sharedInstance().setRoute(route);
        RouteManager.sharedInstance().startRoute(fix(40.630, 22.930));

        // 11 m north of the road: snapped onto it, not taken as off the route
        feed(fix(40.6301, 22.9315), "checked");
        // The snapped position takes the road's latitude and keeps the longitude it was given.
        assertEquals(40.630, lastSnapped.getLatitude(), 1e-9);
        assertEquals(22.9315, lastSnapped.getLongitude(), 1e-9);
    }
}
