/*
 * Requests routes from the HERE calculateroute service and turns the answer into the RouteIQ
 * models used elsewhere. requestRoute maps the generic language, unit and mode arguments onto the
 * nested enums. It then builds one GET URL from the origin, via points, destination and avoid
 * weights, and fetches and parses it on a new thread before reporting to the listener. The Gson
 * instance set up in the constructor, with its Action adapter, is the one that thread parses with.
 * convertToBaseRouteResponse takes a response whose getResponse() is non-null, as delivered on
 * success, and flattens its first route into one leg with maneuvers, shape and endpoints.
 */
package routing.here;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.GsonBuilder;
import com.mapquest.android.maps.GeoPoint;

import comms.Comms;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import routing.OnRoutingCompletedListener;
import routing.RoutingService;
import routing.here.here_models.Action;
import routing.here.here_models.ActionTypeConverter;
import routing.here.here_models.BoundingBox;
import routing.here.here_models.HERERoutingResponse;
import routing.here.here_models.Leg;
import routing.here.here_models.Maneuver;
import routing.here.here_models.Route;
import routing.mapquest.models.InfoIQ;
import routing.mapquest.models.LegIQ;
import routing.mapquest.models.LocationIQ;
import routing.mapquest.models.ManeuverIQ;
import routing.mapquest.models.RouteIQ;
import routing.mapquest.models.RouteResponseIQ;
import routing.mapquest.models.ShapeIQ;

public class HERERoutingService extends RoutingService<HERERoutingResponse> {

	private static HERERoutingService _instance = null;
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static HERERoutingService sharedInstance() {
		if(_instance == null) {
			_instance = new HERERoutingService(); 
		}
		return _instance;
	}

	private static final String BASE_URL = "https://route.cit.api.here.com/routing/7.2/calculateroute.json?";

    /**
     * Registers ActionTypeConverter so each Action in the JSON is read through it; the resulting
     * gson is the inherited field that the request thread parses with.
     */
    public HERERoutingService() {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Action.class, new ActionTypeConverter());
        this.gson = builder.create();
    }
    /**
     * Pairs each generic RoutingUnitSystem with a constant whose name() is written as the
     * metricSystem parameter, so the constant names are what the service receives.
     */
    public enum metricSystem {

        imperial(RoutingUnitSystem.imperial),
        metric(RoutingUnitSystem.metric);

        private final RoutingUnitSystem unitSystem;

        private metricSystem(RoutingUnitSystem unitSystem){

            this.unitSystem = unitSystem;
        }

    }

    /**
     * Pairs each RoutingMode with a constant whose name() becomes the first segment of the mode
     * parameter.
     */
    public enum RoutingTypeType {

        fastest(RoutingMode.fastest),
        shortest(RoutingMode.shortest);

        private final RoutingMode mode;

        private RoutingTypeType(RoutingMode mode) {
            this.mode = mode;
        }
    }

    /**
     * The name() of a constant becomes the second mode segment; requestRoute always sends car.
     */
    public enum TransportModeType {

        car,
        carHOV,
        pedestrian,
        publicTransport,
        publicTransportTimeTable,
        truck


    }

    /**
     * alternativeName is the text written after "traffic:"; the third constant is spelled deefault
     * because default is a reserved word in Java, and its string still sends "default".
     */
    public enum TrafficModeType {

        enabled("enabled"),
        disabled("disabled"),
        deefault("default");

        private final String alternativeName;

        private TrafficModeType(String name) {
            this.alternativeName = name;
        }
    }
    /**
     * code is the language parameter sent in the URL; routingLanguage is the key requestRoute
     * matches against, and the first matching constant wins.
     */
    public enum Language {

        English_UnitedStates("en-us",RoutingLanguage.en),
        Bulgarian("bg",RoutingLanguage.bg),
        German_Germany("de-de",RoutingLanguage.de),
        Greek_Greece("el-gr",RoutingLanguage.gr),
        Spanish_Spain("es-es",RoutingLanguage.es),
        Turkish_Turkey("tr-tr",RoutingLanguage.tr);
        private final String code;
        private final RoutingLanguage routingLanguage;

        Language(String code, RoutingLanguage routingLanguage) {
            this.code = code;
            this.routingLanguage = routingLanguage;
        }
    }
    /**
     * The names serve twice: as keys in the avoid list of the request and as the flag strings
     * looked for in the route summary.
     */
    public enum RouteFeatureType {

        tollroad,
        motorway,
        boatFerry,
        railFerry,
        tunnel,
        dirtRoad,
        park




    }
    /**
     * value is the number appended after the colon in an avoid entry; only softExclude is used
     * here.
     */
    public enum RouteFeatureWeightType {

        strictExclude(-3),
        softExclude(-2),
        avoid(-1),
        normal(0);
        private final int value;

        private RouteFeatureWeightType(int value) {
            this.value = value;
        }
    }


	
	/**
	 * Returns at once after starting a worker thread; the outcome arrives only through
	 * listener.onRoutingSucceeded or listener.onRoutingFailed.
	 */
	@Override
	public void requestRoute(final String credentials, LatLng origin,
							 LatLng destination, final JSONArray viaLocations, boolean avoidMotorways,
							 boolean avoidTolls, boolean avoidFerries, RoutingLanguage routingLanguage,
							 RoutingUnitSystem routingUnitSystem, RoutingMode routingMode,
                             final OnRoutingCompletedListener<HERERoutingResponse> listener) {

		super.requestRoute(credentials, origin, destination, viaLocations,
				avoidMotorways, avoidTolls, avoidFerries, routingLanguage,
				routingUnitSystem, routingMode, listener);


        // Falls back to US English when no constant matches; routingLanguage must not be null
        // because equals is called on it.
        Language language = Language.English_UnitedStates; //default US language
        Language[] languages = Language.values();
        for(Language l : languages) {
            if(routingLanguage.equals(l.routingLanguage)) {
                language = l;
                break;
            }
        }

        // Same lookup for units, defaulting to metric; routingUnitSystem must be non-null for the
        // same reason.
        metricSystem unitSystem = metricSystem.metric; //default metric
        metricSystem[] routingUnitSystems = metricSystem.values();
        for(metricSystem l : routingUnitSystems) {
            if(routingUnitSystem.equals(l.unitSystem)) {
                unitSystem = l;
                break;
            }
        }

        // Same lookup for the routing mode, defaulting to fastest.
        RoutingTypeType routingTypeType = RoutingTypeType.fastest; //default fastest
        RoutingTypeType[] routingTypeTypes = RoutingTypeType.values();
        for(RoutingTypeType l : routingTypeTypes) {
            if(routingMode.equals(l.mode)) {
                routingTypeType = l;
                break;
            }
        }



        //waypoints encoding
        int waypointIndex = 1;

        // Via points are numbered from 1 because the origin is waypoint0, and the destination
        // takes the next free index. With two via points they become waypoint1 and waypoint2, and
        // the destination becomes waypoint3.
        String waypointsEncoding = "";
        if (viaLocations != null && viaLocations.length() > 0) {
            int length = viaLocations.length();
            for (int i = 0; i < length; i++) {
                try {

                    JSONObject geopoint = viaLocations.getJSONObject(i);
                    waypointsEncoding = waypointsEncoding + String.format(Locale.US, "&waypoint%d=geo!%s", waypointIndex, serializeLatLng(geopoint));
                    // Incremented only after a successful read, so an entry that fails
                    // getJSONObject is skipped without leaving a gap in the numbering.
                    waypointIndex++;

                } catch (JSONException e) {
                    // A bad entry is only logged, and the route is still requested without it.
                    e.printStackTrace();
                }
            }
        }



        // Each avoided feature adds "name:-2", comma-separated, in the order motorways, ferries,
        // tolls. With motorways and tolls that gives "motorway:-2,tollroad:-2". With nothing
        // avoided it stays empty and the mode value ends in "traffic:disabled;".
        int avoidMode = RouteFeatureWeightType.softExclude.value; // semi avoid
        String avoid = "";
        if (avoidMotorways) {
            avoid = avoid + (avoid.isEmpty() ? "" : ",") + RouteFeatureType.motorway.name() + ":" + avoidMode;
        }
        if (avoidFerries) {
            avoid = avoid + (avoid.isEmpty() ? "" : ",") + RouteFeatureType.boatFerry.name() + ":" + avoidMode;
        }
        if(avoidTolls) {
            avoid = avoid + (avoid.isEmpty() ? "" : ",") + RouteFeatureType.tollroad.name() + ":" + avoidMode;
        }

        // Traffic is always sent as disabled and transport as car, whatever the caller passed.
        TrafficModeType trafficModeType = TrafficModeType.disabled;
        TransportModeType transportModeType = TransportModeType.car;

        // credentials goes right after BASE_URL with no separator, so it must carry its own query
        // parameters. The debug line below relies on this and cuts BASE_URL plus the credentials
        // length. Locale.US keeps the digits ASCII. The mode value joins routing type, transport,
        // traffic and the avoid list with semicolons, e.g.
        // "fastest;car;traffic:disabled;motorway:-2".
        final String url =	String.format(Locale.US,
                    "%s%s&waypoint0=geo!%s&waypoint%d=geo!%s%s&language=%s&metricSystem=%s&mode=%s;%s;traffic:%s;%s&routeAttributes=bb&maneuverAttributes=sh,ac",
                    BASE_URL,
                    credentials,
                    serializeLatLng(origin),
                    waypointIndex,
                    serializeLatLng(destination),
                    waypointsEncoding,
                    language.code,
                    unitSystem.name(),
                    routingTypeType.name(),
                    transportModeType.name(),
                    trafficModeType.alternativeName,
                    avoid
        );


		// the credentials part of the url is left out of the log
		debug(BASE_URL + url.substring(BASE_URL.length() + String.valueOf(credentials).length()));

		// The GET and the parsing run here, so the listener is called on this thread, not the
		// caller's.
		new Thread(){
			public void run(){
				String jsonString = Comms.performGET(url);
				// A null body is reported as failure with a null message.
				if(jsonString == null) {
					listener.onRoutingFailed(null);
					return;
				}

				HERERoutingResponse routeResponse;
				String error = null;
				try {
					// If gson yields null, the getResponse() call below throws and the catch
					// reports the exception message.
					routeResponse = gson.fromJson(jsonString, HERERoutingResponse.class);
                    // A body without a response object carries its error text in the first
                    // additionalData entry; if that array is null or empty, the resulting
                    // exception goes to the catch and its message is reported instead.
                    if(routeResponse.getResponse()==null) {
                        error = routeResponse.getAdditionalData()[0].getValue();
                    }
				} catch(Exception e) {
					e.printStackTrace();
					listener.onRoutingFailed(e.getMessage());
					return;
				}
                // On success the parsed response, the original credentials and this service are
                // handed to the listener.
                if(routeResponse.getResponse()!=null) {
                    listener.onRoutingSucceeded(routeResponse, credentials, HERERoutingService.this);
                } else {
                    listener.onRoutingFailed(error);
                }
			}
		}.start();
	}

	
	//given a HERE response, convert it to the base model
	@Override
	public RouteResponseIQ convertToBaseRouteResponse(HERERoutingResponse response) {
		// Only the first HERE route is read, so the response must hold at least one route. A
		// status of 0 and an empty message list are always reported.
		InfoIQ info = new InfoIQ();

		info.statusCode = 0;
		info.messages = new ArrayList<String>();

		RouteIQ route = new RouteIQ();

        ArrayList<GeoPoint> bblocations = new ArrayList<GeoPoint>();

        Route rt = response.getResponse().getRoute().get(0);
        BoundingBox boundingBox = rt.getBoundingBox();
        // The box is rebuilt from its top-left and bottom-right corners through the MapQuest
        // helper.
        bblocations.add(new GeoPoint(boundingBox.getTopLeft().getLatitude(),boundingBox.getTopLeft().getLongitude()));
        bblocations.add(new GeoPoint(boundingBox.getBottomRight().getLatitude(),boundingBox.getBottomRight().getLongitude()));
        route.boundingBox = com.mapquest.android.maps.BoundingBox.calculateBoundingBoxGeoPoint(bblocations);


        // intValue() drops the fractional metres before dividing, so 12345.7 m becomes 12345 and
        // then 12.345 km.
        route.distance = rt.getSummary().getDistance().intValue()/1000F; // m => km
        // Time is taken from baseTime, and formattedTime renders that same value.
        route.time  = rt.getSummary().getBaseTime();
        route.formattedTime = formattedTime(route.time);

        List<String> flags = rt.getSummary().getFlags();
        // Without flags, the three booleans keep the values RouteIQ starts them with.
        if(flags !=null) {
            route.hasFerry = flags.contains(RouteFeatureType.boatFerry.name());
            route.hasHighway = flags.contains(RouteFeatureType.motorway.name());
            route.hasTollRoad = flags.contains(RouteFeatureType.tollroad.name());
        }

		// All HERE legs are merged into this single LegIQ, so its distance is the whole route's
		// distance.
		route.legs = new ArrayList<LegIQ>();
		LegIQ leg = new LegIQ();
		route.legs.add(leg);

		leg.distance = route.distance;
		leg.maneuvers = new ArrayList<ManeuverIQ>();

		for (Leg hereleg : rt.getLeg()) {
            List<Maneuver> maneuvers = hereleg.getManeuver();
            for(Maneuver step : maneuvers){
				ManeuverIQ maneuver = new ManeuverIQ();
                // The same truncation applies per maneuver, so a 999.9 m step gives 0.999 km.
                maneuver.distance = step.getLength().intValue()/1000F; // m => km
				maneuver.narrative = step.getInstruction();
				maneuver.time = step.getTravelTime();
				GeoPoint startPoint = new GeoPoint(step.getPosition().getLatitude(), step.getPosition().getLongitude());
				maneuver.startPoint = startPoint;
                Action action = step.getAction();
                // The turn type comes from the action. For roundabout actions the exit number is
                // then stored in it with setData, and a left or right exit gives the same number,
                // e.g. rightRoundaboutExit3 gives 3. Every other action stores 0.
                maneuver.turnType = action.getManeuverTurnType();
                int num = 0;
                switch (action) {
                    case leftRoundaboutExit1:
                    case rightRoundaboutExit1:
                        num = 1;
                        break;
                    case leftRoundaboutExit2:
                    case rightRoundaboutExit2:
                        num = 2;
                        break;
                    case leftRoundaboutExit3:
                    case rightRoundaboutExit3:
                        num = 3;
                        break;
                    case leftRoundaboutExit4:
                    case rightRoundaboutExit4:
                        num = 4;
                        break;
                    case leftRoundaboutExit5:
                    case rightRoundaboutExit5:
                        num = 5;
                        break;
                    case leftRoundaboutExit6:
                    case rightRoundaboutExit6:
                        num = 6;
                        break;
                    case leftRoundaboutExit7:
                    case rightRoundaboutExit7:
                        num = 7;
                        break;
                    case leftRoundaboutExit8:
                    case rightRoundaboutExit8:
                        num = 8;
                        break;
                    case leftRoundaboutExit9:
                    case rightRoundaboutExit9:
                        num = 9;
                        break;
                    case leftRoundaboutExit10:
                    case rightRoundaboutExit10:
                        num = 10;
                        break;
                    case leftRoundaboutExit11:
                    case rightRoundaboutExit11:
                        num = 11;
                        break;
                    case leftRoundaboutExit12:
                    case rightRoundaboutExit12:
                        num = 12;
                        break;
                    default:
                }
                maneuver.turnType.setData(num);
				leg.maneuvers.add(maneuver);
			}
		}


		// A second pass over the same legs joins each maneuver's shape strings, in maneuver order,
		// into one point list.
		ShapeIQ shape = new ShapeIQ();
		route.shape = shape;
		ArrayList<GeoPoint> shapePoints = new ArrayList<GeoPoint>();
        for (Leg hereleg : rt.getLeg()) {
            List<Maneuver> maneuvers = hereleg.getManeuver();
            for(Maneuver step : maneuvers){
                String[] stepshape = step.getShape();
                for(String point : stepshape) {
					GeoPoint geopoint = shapeToGeopoint(point);
					shapePoints.add(geopoint);
				}
			}
		}
		shape.shapePoints = shapePoints;

		route.locations = new ArrayList<LocationIQ>();
		LocationIQ start = new LocationIQ();
		// Start and finish come from the first and last shape points, not from the requested
		// origin and destination; an empty shape list makes get(0) throw.
		start.latLng = new GeoPoint(shape.shapePoints.get(0).getLatitude(), shape.shapePoints.get(0).getLongitude());
		route.locations.add(start);
		LocationIQ finish = new LocationIQ();
		finish.latLng = new GeoPoint(shape.shapePoints.get(shape.shapePoints.size() - 1).getLatitude(), shape.shapePoints.get(shape.shapePoints.size() - 1).getLongitude());
		route.locations.add(finish);

		// The info and route built above are wrapped together as the single result.
		RouteResponseIQ rr = new RouteResponseIQ();
		rr.info = info;
		rr.route = route;

		return rr;
	}
	
}
