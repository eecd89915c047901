/*
 * Covers the Google, HERE and OpenRouteService clients in the same way. Each request goes through
 * an anonymous subclass whose debug override queues the message and throws Stop, and the test then
 * checks the query text. A hand-written answer is then parsed by the shared instance's own gson or
 * by an XML Persister. It is passed through convertToBaseRouteResponse, and the resulting
 * RouteIQ's distance, time, turns, shape and bounds are checked. For Google and HERE, an error
 * answer is also parsed to check where its status and message end up.
 */
package routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.simpleframework.xml.core.Persister;

import routing.google.GoogleMapsRoutingService;
import routing.google.models.ResponseStatus;
import routing.google.models.RouteResponse;
import routing.here.HERERoutingService;
import routing.here.here_models.HERERoutingResponse;
import routing.mapquest.models.ManeuverIQ;
import routing.mapquest.models.RouteIQ;
import routing.open_route_service.OpenRouteService;
import routing.open_route_service.Schema;

/**
 * The providers' hosts are fixed in the code, so the request is read from the service's debug line
 * (and stopped there, before any network use) and the answer goes through the service's own parser
 * and converter.
 */
@RunWith(RobolectricTestRunner.class)
public class RoutingServicesTest {

    /**
     * Start and end of every request; they reappear in the expected queries, e.g.
     * origin=40.63,22.93 and waypoint1=geo!40.64,22.95.
     */
    private static final LatLng FROM = new LatLng(40.63, 22.93);
    private static final LatLng TO = new LatLng(40.64, 22.95);

    /**
     * Thrown by the debug overrides to end requestRoute as soon as the request line is logged; it
     * is unchecked, so it can leave an overridden method that declares no exceptions.
     */
    static class Stop extends RuntimeException {
    }

    /**
     * Static so that the static request helper and the debug overrides share it; each override
     * throws right after its first add, so one call uses one slot.
     */
    private static final BlockingQueue<String> urls = new ArrayBlockingQueue<>(4);

    private static String request(RoutingService<?> service, String credentials) throws Exception {
        return request(service, credentials, null);
    }

    private static String request(RoutingService<?> service, String credentials, JSONArray via) throws Exception {
        // Cleared first so that a message left over from an earlier request cannot be taken for
        // this one.
        urls.clear();
        try {
            // The flags true, true, false come out as avoiding motorways and tolls but not the
            // third kind: avoid=highways|tolls, motorway:-2,tollroad:-2, and
            // noMotorways=true&noTollways=true&noUnpavedroads=false. The listener is null because
            // Stop ends the call before any answer.
            service.requestRoute(credentials, FROM, TO, via, true, true, false,
                    RoutingService.RoutingLanguage.en, RoutingService.RoutingUnitSystem.metric,
                    RoutingService.RoutingMode.fastest, null);
        } catch (Stop stopped) {
        }
        // A timed poll rather than take: if a service never logs, the test fails on a null URL
        // instead of hanging.
        return urls.poll(5, TimeUnit.SECONDS);
    }

    /**
     * Compares the first leg's maneuver turn types in order, checking the count first so that an
     * extra or lost maneuver fails on the size rather than on an index.
     */
    private static void assertTurns(RouteIQ route, ManeuverTurnType... turns) {
        List<ManeuverIQ> maneuvers = route.legs.get(0).maneuvers;
        assertEquals(turns.length, maneuvers.size());
        for (int i = 0; i < turns.length; i++) {
            assertEquals(turns[i], maneuvers.get(i).turnType);
        }
    }

    @Test
    public void googleDirections() throws Exception {
        String url = request(new GoogleMapsRoutingService() {
            @Override
            protected void debug(String message) {
                urls.add(message);
                throw new Stop();
            }
        }, "KEY");
        // The logged URL shows the key as ***, so the credential KEY never appears in the debug
        // message.
        assertTrue(url, url.contains("?origin=40.63,22.93&destination=40.64,22.95&key=***&avoid=highways|tolls&units=metric"));

        GoogleMapsRoutingService google = GoogleMapsRoutingService.sharedInstance();
        // Two steps, 1100 m/120 s and 1700 m/180 s, add up to the leg's 2800 m and 300 s; parsing
        // with the service's own gson tests its field mapping.
        RouteResponse answer = google.gson.fromJson("{\"status\":\"OK\",\"routes\":[{"
                + "\"bounds\":{\"northeast\":{\"lat\":40.64,\"lng\":22.95},\"southwest\":{\"lat\":40.63,\"lng\":22.93}},"
                + "\"legs\":[{\"distance\":{\"text\":\"2.8 km\",\"value\":2800},\"duration\":{\"text\":\"5 mins\",\"value\":300},"
                + "\"steps\":[{\"distance\":{\"value\":1100},\"duration\":{\"value\":120},\"html_instructions\":\"Head <b>north</b>\","
                + "\"start_location\":{\"lat\":40.63,\"lng\":22.93},\"polyline\":{\"points\":\"op~vFoo}jCo}@?\"},\"travel_mode\":\"DRIVING\"},"
                + "{\"distance\":{\"value\":1700},\"duration\":{\"value\":180},\"html_instructions\":\"Turn <b>right</b>\",\"maneuver\":\"turn-right\","
                + "\"start_location\":{\"lat\":40.64,\"lng\":22.93},\"polyline\":{\"points\":\"_o`wFoo}jC?_|B\"}}]}]}]}", RouteResponse.class);
        assertEquals(ResponseStatus.OK, answer.getStatus());
        RouteIQ route = google.convertToBaseRouteResponse(answer).route;
        // The leg's 2800 m comes out as 2.8, so the converted distance is in kilometres.
        assertEquals(2.8f, route.distance, 1e-4);
        assertEquals(300, route.time);
        // 300 seconds formatted as hours, minutes and seconds gives 00:05:00.
        assertEquals("00:05:00", route.formattedTime);
        // The first step has no maneuver field and becomes STRAIGHT; turn-right becomes RIGHT.
        assertTurns(route, ManeuverTurnType.STRAIGHT, ManeuverTurnType.RIGHT);
        // The second step's 1700 m, in kilometres.
        assertEquals(1.7, route.legs.get(0).maneuvers.get(1).distance, 1e-6);
        // The two encoded polylines together must give four shape points.
        assertEquals(4, route.shape.shapePoints.size());
        assertEquals(22.95, route.locations.get(1).latLng.getLongitude(), 1e-9);
        // ul takes its latitude 40.64 from northeast, and lr takes its longitude 22.95 from
        // northeast as well.
        assertEquals(40.64, route.boundingBox.ul.getLatitude(), 1e-9);
        assertEquals(22.95, route.boundingBox.lr.getLongitude(), 1e-9);

        // A refused request carries REQUEST_DENIED, an empty routes list and the reason in
        // error_message.
        RouteResponse denied = google.gson.fromJson(
                "{\"status\":\"REQUEST_DENIED\",\"error_message\":\"The provided API key is invalid.\",\"routes\":[]}", RouteResponse.class);
        assertEquals(ResponseStatus.REQUEST_DENIED, denied.getStatus());
        assertEquals("The provided API key is invalid.", denied.getError_message());
    }

    @Test
    public void hereCalculateRoute() throws Exception {
        // HERE credentials are passed as a ready query fragment, so only the end of the URL is
        // compared.
        String url = request(new HERERoutingService() {
            @Override
            protected void debug(String message) {
                urls.add(message);
                throw new Stop();
            }
        }, "app_id=ID&app_code=CODE");
        // The mode part joins fastest, car and traffic:disabled with the two avoided road kinds,
        // each written as :-2.
        assertTrue(url, url.endsWith("&waypoint0=geo!40.63,22.93&waypoint1=geo!40.64,22.95&language=en-us&metricSystem=metric"
                + "&mode=fastest;car;traffic:disabled;motorway:-2,tollroad:-2&routeAttributes=bb&maneuverAttributes=sh,ac"));

        HERERoutingService here = HERERoutingService.sharedInstance();
        // Summary distance 2800.7 m with a tollroad flag; the three maneuvers carry 2, 2 and 1
        // shape strings.
        HERERoutingResponse answer = here.gson.fromJson("{\"response\":{\"route\":[{"
                + "\"boundingBox\":{\"topLeft\":{\"latitude\":40.64,\"longitude\":22.93},\"bottomRight\":{\"latitude\":40.63,\"longitude\":22.95}},"
                + "\"summary\":{\"distance\":2800.7,\"baseTime\":300,\"flags\":[\"tollroad\"]},"
                + "\"leg\":[{\"maneuver\":["
                + "{\"position\":{\"latitude\":40.63,\"longitude\":22.93},\"instruction\":\"Head north\",\"travelTime\":120,\"length\":1100,"
                + "\"shape\":[\"40.63,22.93\",\"40.64,22.93\"],\"action\":\"depart\"},"
                + "{\"position\":{\"latitude\":40.64,\"longitude\":22.93},\"instruction\":\"Take the 2nd exit\",\"travelTime\":150,\"length\":1700,"
                + "\"shape\":[\"40.64,22.93\",\"40.64,22.95\"],\"action\":\"rightRoundaboutExit2\"},"
                + "{\"position\":{\"latitude\":40.64,\"longitude\":22.95},\"instruction\":\"Continue\",\"travelTime\":30,\"length\":0,"
                + "\"shape\":[\"40.64,22.95\"],\"action\":\"continue\"}]}]}]}}", HERERoutingResponse.class);
        RouteIQ route = here.convertToBaseRouteResponse(answer).route;
        // The summary's 2800.7 m must land within 1e-4 of 2.8, so the 0.7 m is not carried into
        // the kilometre value.
        assertEquals(2.8f, route.distance, 1e-4);
        assertEquals(300, route.time);
        // The tollroad entry in the summary flags sets hasTollRoad.
        assertTrue(route.hasTollRoad);
        // depart and continue become STRAIGHT and rightRoundaboutExit2 becomes ROUND_ABOUT_RIGHT;
        // the zero-length last maneuver is still kept.
        assertTurns(route, ManeuverTurnType.STRAIGHT, ManeuverTurnType.ROUND_ABOUT_RIGHT, ManeuverTurnType.STRAIGHT);
        // 2 + 2 + 1 = 5, so points repeated where maneuvers meet are kept, not merged.
        assertEquals(5, route.shape.shapePoints.size());
        // lr takes its longitude 22.95 from bottomRight.
        assertEquals(22.95, route.boundingBox.lr.getLongitude(), 1e-9);

        // An error answer has no response object; its code is read from additionalData.
        HERERoutingResponse error = here.gson.fromJson("{\"type\":\"ApplicationError\",\"subtype\":\"NoRouteFound\","
                + "\"additionalData\":[{\"key\":\"error_code\",\"value\":\"NGEO_ERROR_ROUTE_NO_END_POINT\"}]}", HERERoutingResponse.class);
        assertNull(error.getResponse());
        assertEquals("NGEO_ERROR_ROUTE_NO_END_POINT", error.getAdditionalData()[0].getValue());
    }

    @Test
    public void openRouteService() throws Exception {
        // Credentials are empty here; the via list holds two points whose coordinates are given as
        // strings.
        String url = request(new OpenRouteService() {
            @Override
            protected void debug(String message) {
                urls.add(message);
                throw new Stop();
            }
        }, "", new JSONArray("[{\"lat\":\"40.635\",\"lng\":\"22.94\"},{\"lat\":\"40.637\",\"lng\":\"22.945\"}]"));
        // Start and end are written longitude first with six decimals, as in 22.930000,40.630000;
        // via points keep their given text, as lng,lat, and are separated by a space.
        assertTrue(url, url.contains("?start=22.930000,40.630000&end=22.950000,40.640000&via=22.94,40.635 22.945,40.637&lang=en&distunit=KM"));
        // The three avoid flags become noMotorways, noTollways and noUnpavedroads; steps and
        // ferries are sent as false.
        assertTrue(url, url.contains("&noMotorways=true&noTollways=true&noUnpavedroads=false&noSteps=false&noFerries=false"));

        // Positions in pos are longitude then latitude, and durations are ISO-8601, so PT5M0S is
        // 300 s; DirectionCode 0 and -3 choose the turn types.
        String xml = "<XLS><Response numberOfResponses=\"1\" requestID=\"1\" type=\"r\" version=\"1.1\">"
                + "<DetermineRouteResponse type=\"r\"><RouteSummary><TotalTime>PT5M0S</TotalTime>"
                + "<TotalDistance uom=\"KM\" value=\"2.8\"/><BoundingBox srsName=\"EPSG:4326\"><pos>22.93 40.63</pos><pos>22.95 40.64</pos></BoundingBox>"
                + "</RouteSummary><RouteInstructionsList lang=\"en\">"
                + "<RouteInstruction duration=\"PT2M0S\"><DirectionCode>0</DirectionCode><Distance uom=\"KM\" value=\"1.1\"/><Instruction>Drive north</Instruction>"
                + "<RouteInstructionGeometry><LineString srsName=\"EPSG:4326\"><pos>22.93 40.63</pos><pos>22.93 40.64</pos></LineString></RouteInstructionGeometry></RouteInstruction>"
                + "<RouteInstruction duration=\"PT3M0S\"><DirectionCode>-3</DirectionCode><Distance uom=\"KM\" value=\"1.7\"/><Instruction>Sharp left</Instruction>"
                + "<RouteInstructionGeometry><LineString srsName=\"EPSG:4326\"><pos>22.93 40.64</pos><pos>22.95 40.64</pos></LineString></RouteInstructionGeometry></RouteInstruction>"
                + "</RouteInstructionsList></DetermineRouteResponse></Response></XLS>";
        // Simple XML's Persister reads the text into Schema.XLS before conversion.
        RouteIQ route = OpenRouteService.sharedInstance().convertToBaseRouteResponse(new Persister().read(Schema.XLS.class, xml)).route;
        assertEquals(2.8f, route.distance, 1e-4);
        assertEquals(300, route.time);
        // DirectionCode 0 gives STRAIGHT and -3 gives SHARP_LEFT.
        assertTurns(route, ManeuverTurnType.STRAIGHT, ManeuverTurnType.SHARP_LEFT);
        // The second instruction's PT3M0S is 180 s.
        assertEquals(180, route.legs.get(0).maneuvers.get(1).time);
        // Two LineStrings of two positions each give four points.
        assertEquals(4, route.shape.shapePoints.size());
    }
}
