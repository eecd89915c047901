/*
 * Requests a route from a remote service that answers in XML, then turns the parsed answer into
 * the RouteResponseIQ model from routing.mapquest.models. requestRoute maps the app-wide language,
 * unit and mode settings onto the enums below and builds a GET query string. On a background
 * thread it fetches the reply, validates it, parses it into Schema.XLS and hands it to the
 * listener. convertToBaseRouteResponse walks that parsed tree and uses Schema's time helpers and
 * InstructionCode to build one leg of maneuvers, a shape, and start and end locations.
 */
package routing.open_route_service;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.lanleza.miscutils.R;
import com.mapquest.android.maps.BoundingBox;
import com.mapquest.android.maps.GeoPoint;

import comms.Comms;

import datacontractserialization.DataContractSerialization;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import routing.ManeuverTurnType;
import routing.OnRoutingCompletedListener;
import routing.RoutingService;
import routing.mapquest.models.InfoIQ;
import routing.mapquest.models.LegIQ;
import routing.mapquest.models.LocationIQ;
import routing.mapquest.models.ManeuverIQ;
import routing.mapquest.models.RouteIQ;
import routing.mapquest.models.RouteResponseIQ;
import routing.mapquest.models.ShapeIQ;

public class OpenRouteService extends RoutingService<Schema.XLS> {
    /**
     * Created by sharedInstance on its first call and returned by every later call; test builds
     * its own separate instance instead.
     */
    private static OpenRouteService _instance;

    public static OpenRouteService sharedInstance() {
        if (_instance == null) {
            _instance = new OpenRouteService();
        }

        return _instance;
    }

    /**
     * Reads a bundled raw resource, parses it as a reply and runs it through
     * convertToBaseRouteResponse, so the conversion can be exercised without a network request.
     */
    public static void test(Context context) {
        InputStream is = context.getResources().openRawResource(R.raw.open_route_1453282963436);

        try {
            // The buffer is sized by available() and then filled by readFully, which throws if the
            // stream ends before the buffer is full.
            byte[] data = new byte[is.available()];

            IOUtils.readFully(is, data);

            String response = new String(data, "UTF-8");

            Serializer serializer = new Persister();
            Schema.XLS routingResult = serializer.read(Schema.XLS.class, response);

            OpenRouteService openRouteService = new OpenRouteService();
            // The converted result is discarded; problems show up only as exceptions printed by
            // the catches below.
            openRouteService.convertToBaseRouteResponse(routingResult);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    @Override
    public void requestRoute(final String credentials, LatLng startLocation,
                             LatLng endLocation, JSONArray viaLocations,
                             boolean avoidMotorways, boolean avoidTolls, boolean avoidFerries,
                             RoutingLanguage routingLanguage, final RoutingUnitSystem routingUnitSystem, RoutingMode routingMode,
                             final OnRoutingCompletedListener<Schema.XLS> listener) {
        // The base class receives the unchanged arguments first, before this provider's query is
        // built.
        super.requestRoute(credentials, startLocation, endLocation, viaLocations, avoidMotorways,
                avoidTolls, avoidFerries, routingLanguage, routingUnitSystem, routingMode, listener);

        // The first distunit whose unitSystem equals the request wins, so metric gives kilometer,
        // never meters, and imperial gives miles; kilometer stays when nothing matches.
        distunit dist = distunit.kilometer;
        for (distunit l : distunit.values()) {
            if (routingUnitSystem.equals(l.unitSystem)) {
                dist = l;
                break;
            }
        }

        // Takes the first lang whose routingLanguage matches. it, pt and nl also carry
        // RoutingLanguage.en, but a request for en still gives lang.en because it is declared
        // earlier. Languages with no entry fall back to en.
        lang language = lang.en;
        for (lang l : lang.values()) {
            if (routingLanguage.equals(l.routingLanguage)) {
                language = l;
                break;
            }
        }

        // Always Car; the other routepref values are never chosen here.
        routepref routePref = routepref.Car;

        // Fastest is declared before Recommended, which maps to the same mode, so fastest gives
        // Fastest and shortest gives Shortest.
        weighting wght = weighting.Fastest;
        for (weighting l : weighting.values()) {
            if (routingMode.equals(l.routingMode)) {
                wght = l;
                break;
            }
        }

        // Start and end go through the inherited serializeLngLat, the same helper applied to each
        // waypoint below.
        String start = serializeLngLat(startLocation);
        String end = serializeLngLat(endLocation);

        // Every entry of viaLocations is sent. Entries that fail to parse are printed and
        // skipped. The rest are joined with single spaces, e.g. two waypoints give "a b" after the
        // trim; no waypoints give an empty via parameter.
        String via = "";
        if (viaLocations != null) {
            for (int l = 0, L = viaLocations.length(); l < L; l++) {
                try {
                    JSONObject waypoint = viaLocations.getJSONObject(l);
                    via += serializeLngLat(waypoint) + " ";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        via = via.trim();

        // Avoid flags are written as literal true or false. Unpaved roads, steps, avoid areas and
        // traffic data are fixed off. language and routePref are sent by constant name, and dist
        // by its symbol, such as KM.
        final String url = String.format("%s?start=%s&end=%s&via=%s&lang=%s&distunit=%s&routepref=%s&" +
                        "weighting=%s&avoidAreas=&useTMC=false&noMotorways=%s&" +
                        "noTollways=%s&noUnpavedroads=false&noSteps=false&noFerries=%s&" +
                        "instructions=true",
                BASE_URL, start, end, via, language.name(), dist.symbol, routePref.name(), wght.name(),
                avoidMotorways ? "true" : "false",
                avoidTolls ? "true" : "false", avoidFerries ? "true" : "false");

        // The complete request URL is passed to debug before it is sent.
        debug(url);

        // The request runs on a new thread, so requestRoute returns at once and every listener
        // callback happens on that thread, not on the caller's.
        new Thread() {
            @Override
            public void run() {
                String response = Comms.performGET(url);

                // A null result from Comms.performGET is reported as a failure with a null
                // message.
                if (response == null) {
                    listener.onRoutingFailed(null);
                } else {
                    Serializer serializer = new Persister();
                    boolean valid = false;
                    try {
                        // validate checks the reply against the Schema.XLS mapping without keeping
                        // a result. If it throws, valid stays false and the reply is treated as
                        // invalid.
                        valid = serializer.validate(Schema.XLS.class, response);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (valid) {
                        Schema.XLS routingResult;
                        try {
                            // The reply is parsed a second time to get the objects. If this parse
                            // fails, the exception message is passed to the listener and the
                            // thread ends.
                            routingResult = serializer.read(Schema.XLS.class, response);
                        } catch (Exception e) {
                            e.printStackTrace();
                            listener.onRoutingFailed(e.getMessage());
                            return;
                        }
                        listener.onRoutingSucceeded(routingResult, credentials, OpenRouteService.this);
                    } else {
                        // An invalid reply, such as an error document, is passed whole to the
                        // listener as the failure text.
                        listener.onRoutingFailed(response);
                    }
                }
            }
        }.start();
    }

    @Override
    public RouteResponseIQ convertToBaseRouteResponse(Schema.XLS routingResult) {
        InfoIQ infoIQ = new InfoIQ();
        // statusCode is fixed to 0 and messages is left empty; no status is read from the reply.
        infoIQ.statusCode = 0;
        infoIQ.messages = new ArrayList<>();

        RouteIQ routeIQ = new RouteIQ();

        ArrayList<GeoPoint> locations = new ArrayList<>();

        // The summary box's positions become GeoPoints so that calculateBoundingBoxGeoPoint can
        // derive the route's box.
        for (Schema.Pos pos : routingResult.Response.DetermineRouteResponse.RouteSummary.BoundingBox.Pos) {
            locations.add(new GeoPoint(pos.getLatitude(), pos.getLongitude()));
        }

        routeIQ.boundingBox = BoundingBox.calculateBoundingBoxGeoPoint(locations);

        // The value string is parsed as given, in whatever unit its uom attribute names; no
        // conversion is done.
        routeIQ.distance = Float.valueOf(routingResult.Response.DetermineRouteResponse.RouteSummary.TotalDistance.Value);

        // TotalTime is an ISO 8601 duration. For example, PT1H2M3S yields {1,2,3}, so time is 3723
        // seconds and formattedTime is 01:02:03.
        int[] timeComponents = Schema.splitTime(routingResult.Response.DetermineRouteResponse.RouteSummary.TotalTime);
        routeIQ.time = Schema.timeToSeconds(timeComponents);
        routeIQ.formattedTime = Schema.formattedTime(timeComponents);

        routeIQ.noAvoidsInfo = true;

        routeIQ.legs = new ArrayList<>();

        // Via points do not split the route: everything goes into a single leg whose distance is
        // the route total.
        LegIQ legIQ = new LegIQ();
        routeIQ.legs.add(legIQ);
        legIQ.distance = routeIQ.distance;

        legIQ.maneuvers = new ArrayList<>();

        List<Schema.RouteInstruction> routeInstructions = routingResult.Response.DetermineRouteResponse.RouteInstructionsList.RouteInstruction;
        for (Schema.RouteInstruction routeInstruction : routeInstructions) {
            // This default stays whenever the lookup below throws. For example, a null or
            // non-numeric DirectionCode makes Integer.valueOf throw.
            InstructionCode instructionCode = InstructionCode.CONTINUE_ON_STREET;

            try {
                instructionCode = (InstructionCode) DataContractSerialization.EnumWithIdUtils.fromId(InstructionCode.class, Integer.valueOf(routeInstruction.DirectionCode));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Instructions with code 100, STOPOVER, produce no maneuver.
            if (instructionCode != InstructionCode.STOPOVER) {
                ManeuverIQ maneuverIQ = new ManeuverIQ();

                maneuverIQ.distance = Float.valueOf(routeInstruction.Distance.Value);
                maneuverIQ.narrative = routeInstruction.Instruction;
                maneuverIQ.turnType = instructionCode.getManeuverTurnType();

                int[] manTimeComponents = Schema.splitTime(routeInstruction.Duration);
                maneuverIQ.time = Schema.timeToSeconds(manTimeComponents);

                // A maneuver starts at the first position of its own geometry. An instruction
                // without geometry, or with an empty pos list, throws here.
                Schema.Pos startPoint = routeInstruction.RouteInstructionGeometry.LineString.Pos.get(0);
                maneuverIQ.startPoint = new GeoPoint(startPoint.getLatitude(), startPoint.getLongitude());

                legIQ.maneuvers.add(maneuverIQ);
            }
        }

        ShapeIQ shapeIQ = new ShapeIQ();
        routeIQ.shape = shapeIQ;

        ArrayList<GeoPoint> shapePoints = new ArrayList<>();
        // A second pass repeats the code lookup so that the shape covers exactly the instructions
        // that became maneuvers. Their points are appended in instruction order.
        for (Schema.RouteInstruction routeInstruction : routeInstructions) {
            InstructionCode instructionCode = InstructionCode.CONTINUE_ON_STREET;

            try {
                instructionCode = (InstructionCode) DataContractSerialization.EnumWithIdUtils.fromId(InstructionCode.class, Integer.valueOf(routeInstruction.DirectionCode));
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (instructionCode != InstructionCode.STOPOVER) {
                List<Schema.Pos> positions = routeInstruction.RouteInstructionGeometry.LineString.Pos;
                for (Schema.Pos position : positions) {
                    shapePoints.add(new GeoPoint(position.getLatitude(), position.getLongitude()));
                }
            }
        }
        shapeIQ.shapePoints = shapePoints;

        routeIQ.locations = new ArrayList<>();
        LocationIQ startLocation = new LocationIQ();
        // Start and end locations come from the first and last shape points, not from the
        // requested coordinates. The shape must hold at least one point, or get(0) throws.
        startLocation.latLng = new GeoPoint(shapeIQ.shapePoints.get(0).getLatitude(),
                shapeIQ.shapePoints.get(0).getLongitude());
        routeIQ.locations.add(startLocation);

        LocationIQ endLocation = new LocationIQ();
        endLocation.latLng = new GeoPoint(shapeIQ.shapePoints.get(shapeIQ.shapePoints.size() - 1).getLatitude(),
                shapeIQ.shapePoints.get(shapeIQ.shapePoints.size() - 1).getLongitude());
        routeIQ.locations.add(endLocation);

        RouteResponseIQ routeResponseIQ = new RouteResponseIQ();
        routeResponseIQ.info = infoIQ;
        routeResponseIQ.route = routeIQ;

        return routeResponseIQ;
    }


    /**
     * Language codes sent by constant name, each paired with the RoutingLanguage it answers.
     * Because it, pt and nl share en, requestRoute never selects them.
     */
    public enum lang {
        de(RoutingLanguage.de),
        en(RoutingLanguage.en),
        it(RoutingLanguage.en),
        es(RoutingLanguage.es),
        pt(RoutingLanguage.en),
        nl(RoutingLanguage.en);

        private final RoutingService.RoutingLanguage routingLanguage;

        lang(RoutingLanguage routingLanguage) {
            this.routingLanguage = routingLanguage;
        }
    }

    /**
     * symbol is the text sent as the distunit parameter; unitSystem is what requestRoute matches
     * against the request.
     */
    public enum distunit {
        kilometer("KM", RoutingUnitSystem.metric),
        meters("M", RoutingUnitSystem.metric),
        miles("MI", RoutingUnitSystem.imperial);

        private final String symbol;
        private final RoutingUnitSystem unitSystem;

        distunit(String symbol, RoutingUnitSystem unitSystem) {
            this.symbol = symbol;
            this.unitSystem = unitSystem;
        }
    }

    /**
     * Constant names are sent verbatim as the routepref parameter.
     */
    public enum routepref {
        Car,
        Pedestrian,
        Bicycle,
        HeavyVehicle
    }

    /**
     * Constant names are sent verbatim as the weighting parameter; routingMode is matched against
     * the request.
     */
    public enum weighting {
        Fastest(RoutingMode.fastest),
        Shortest(RoutingMode.shortest),
        Recommended(RoutingMode.fastest);

        private final RoutingService.RoutingMode routingMode;

        weighting(RoutingMode routingMode) {
            this.routingMode = routingMode;
        }
    }

    /**
     * Maps each instruction's numeric DirectionCode to a turn type. Negative codes turn left and
     * positive codes turn right, with magnitude 1 slight, 2 normal and 3 sharp; 0 continues
     * straight. 100 is STOPOVER, which convertToBaseRouteResponse skips.
     */
    public enum InstructionCode implements DataContractSerialization.EnumWithIdUtils.EnumWithId {
        STOPOVER(100, ManeuverTurnType.STRAIGHT),
        TURN_SHARP_LEFT(-3, ManeuverTurnType.SHARP_LEFT),
        TURN_LEFT(-2, ManeuverTurnType.LEFT),
        TURN_SLIGHT_LEFT(-1, ManeuverTurnType.SLIGHT_LEFT),
        CONTINUE_ON_STREET(0, ManeuverTurnType.STRAIGHT),
        TURN_SLIGHT_RIGHT(1, ManeuverTurnType.SLIGHT_RIGHT),
        TURN_RIGHT(2, ManeuverTurnType.RIGHT),
        TURN_SHARP_RIGHT(3, ManeuverTurnType.SHARP_RIGHT);

        private final int code;
        private final ManeuverTurnType maneuverTurnType;

        InstructionCode(int code, ManeuverTurnType maneuverTurnType) {
            this.code = code;
            this.maneuverTurnType = maneuverTurnType;
        }

        @Override
        public int getNumber() {
            return this.code;
        }

        @Override
        public DataContractSerialization.EnumWithIdUtils.EnumWithId defaultValue() {
            return CONTINUE_ON_STREET;
        }

        public ManeuverTurnType getManeuverTurnType() {
            return maneuverTurnType;
        }
    }

    private static final String TAG = OpenRouteService.class.getSimpleName();

    /**
     * Endpoint that requestRoute appends its query string to.
     */
    private static final String BASE_URL = "http://openls.geog.uni-heidelberg.de/route";
}
