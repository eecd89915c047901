/*
 * Checks MapQuestRoutingService in two steps. First it checks the URL logged by an overridden
 * debug for a shortest route that avoids tolls and limited-access roads. Then it reads the private
 * gson by reflection and uses it to parse a route answer and a failure answer into
 * RouteResponseIQ.
 */
package routing.mapquest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import routing.ManeuverTurnType;
import routing.RoutingService;
import routing.mapquest.models.RouteIQ;
import routing.mapquest.models.RouteResponseIQ;

/**
 * The MapQuest host is fixed in the code: the request is read from the service's debug line (the
 * request thread stops there, before any network use) and the answer goes through the service's
 * own Gson deserializers.
 */
@RunWith(RobolectricTestRunner.class)
public class MapQuestRoutingServiceTest {

    @Test
    public void directionsRoute() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final BlockingQueue<String> urls = new ArrayBlockingQueue<>(1);
        new MapQuestRoutingService(context) {
            @Override
            protected void debug(String message) {
                urls.add(message);
                throw new IllegalStateException("request stops before the network");
            }
        }.requestRoute("KEY", new LatLng(40.63, 22.93), new LatLng(40.64, 22.95), null, true, true, false,
                RoutingService.RoutingLanguage.en, RoutingService.RoutingUnitSystem.metric, RoutingService.RoutingMode.shortest, null);
        String url = urls.poll(5, TimeUnit.SECONDS);
        // The flags true, true become avoids=Toll%20Road and avoids=Limited%20Access; metric
        // becomes unit=k, and shortest becomes routeType=shortest.
        assertTrue(url, url.startsWith("https://open.mapquestapi.com/directions/v2/route?avoids=Toll%20Road&avoids=Limited%20Access&unit=k&routeType=shortest&"));
        // The key is logged as ***, not as the KEY passed in.
        assertTrue(url, url.endsWith("&key=***"));

        // gson is private, so it is read by reflection from the shared instance.
        Field field = MapQuestRoutingService.class.getDeclaredField("gson");
        field.setAccessible(true);
        Gson gson = (Gson) field.get(MapQuestRoutingService.sharedInstance(context));
        // The second maneuver's numeric turnType 2 and its sign are checked below; shapePoints is
        // a flat list of six numbers.
        RouteResponseIQ answer = gson.fromJson("{\"route\":{\"legs\":[{\"maneuvers\":["
                + "{\"time\":120,\"distance\":1.1,\"narrative\":\"Start out going north on Odos A.\",\"signs\":[],"
                + "\"startPoint\":{\"lat\":40.63,\"lng\":22.93},\"streets\":[\"Odos A\"],\"transportMode\":\"AUTO\",\"turnType\":0},"
                + "{\"time\":180,\"distance\":1.7,\"narrative\":\"Turn right onto Odos B.\",\"signs\":[{\"extraText\":\"\",\"text\":\"12\",\"type\":\"1\"}],"
                + "\"startPoint\":{\"lat\":40.64,\"lng\":22.93},\"streets\":[\"Odos B\"],\"transportMode\":\"AUTO\",\"turnType\":2}],"
                + "\"time\":300,\"distance\":2.8}],"
                + "\"locations\":[{\"latLng\":{\"lat\":40.63,\"lng\":22.93}},{\"latLng\":{\"lat\":40.64,\"lng\":22.95}}],"
                + "\"shape\":{\"shapePoints\":[40.63,22.93,40.64,22.93,40.64,22.95]},"
                + "\"boundingBox\":{\"ul\":{\"lat\":40.64,\"lng\":22.93},\"lr\":{\"lat\":40.63,\"lng\":22.95}},"
                + "\"distance\":2.8,\"time\":300,\"formattedTime\":\"00:05:00\",\"hasTollRoad\":false},"
                + "\"info\":{\"statuscode\":0,\"messages\":[]}}", RouteResponseIQ.class);
        // The JSON key is statuscode; the model reads it into statusCode.
        assertEquals(0, answer.info.statusCode);
        RouteIQ route = answer.route;
        assertEquals(2.8f, route.distance, 1e-6);
        assertEquals(300, route.time);
        assertEquals(ManeuverTurnType.RIGHT, route.legs.get(0).maneuvers.get(1).turnType);
        assertEquals("12", route.legs.get(0).maneuvers.get(1).signs.get(0).text);
        // The six numbers pair up as latitude, longitude into three points.
        assertEquals(3, route.shape.shapePoints.size());
        assertEquals(22.95, route.locations.get(1).latLng.getLongitude(), 1e-9);
        assertEquals(40.63, route.boundingBox.lr.getLatitude(), 1e-9);

        // The failure answer has a route holding only routeError, so legs stays null and the
        // message is in info.messages.
        RouteResponseIQ failed = gson.fromJson("{\"route\":{\"routeError\":{\"message\":\"\",\"errorCode\":2}},"
                + "\"info\":{\"statuscode\":402,\"messages\":[\"Unable to calculate route.\"]}}", RouteResponseIQ.class);
        assertEquals(402, failed.info.statusCode);
        assertEquals("Unable to calculate route.", failed.info.messages.get(0));
        assertEquals(null, failed.route.legs);
    }
}
