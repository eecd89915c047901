/*
 * Builds a Google Directions request URL from the start point, end point, optional via points,
 * avoid flags and unit system, then fetches it on a new thread with Comms.performGET. The response
 * is parsed by the Gson that sharedInstance sets up, and the listener gets exactly one callback,
 * either success or failure. convertToBaseRouteResponse then maps the first route of a parsed
 * response into the RouteResponseIQ model. That model holds the bounding box, summed distance and
 * time, a single leg carrying every step as a maneuver, the decoded polyline shape, and start and
 * end locations taken from that shape.
 */
package routing.google;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.GsonBuilder;
import com.mapquest.android.maps.BoundingBox;
import com.mapquest.android.maps.GeoPoint;

import comms.Comms;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import misc.PolygonHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import routing.ManeuverTurnType;
import routing.OnRoutingCompletedListener;
import routing.RoutingService;
import routing.google.models.Bounds;
import routing.google.models.Leg;
import routing.google.models.Maneuver;
import routing.google.models.ManeuverTypeConverter;
import routing.google.models.ResponseStatus;
import routing.google.models.ResponseStatusTypeConverter;
import routing.google.models.Route;
import routing.google.models.RouteResponse;
import routing.google.models.Step;
import routing.mapquest.models.InfoIQ;
import routing.mapquest.models.LegIQ;
import routing.mapquest.models.LocationIQ;
import routing.mapquest.models.ManeuverIQ;
import routing.mapquest.models.RouteIQ;
import routing.mapquest.models.RouteResponseIQ;
import routing.mapquest.models.ShapeIQ;

/**
 * RoutingService implementation for the Google Maps Directions API.
 */
public class GoogleMapsRoutingService extends RoutingService<RouteResponse> {

	private static final String TAG = GoogleMapsRoutingService.class.getSimpleName();
	private static final String BASE_URL = "https://maps.googleapis.com/maps/api/directions/json";
	private static GoogleMapsRoutingService _instance;

	/**
	 * Links each shared RoutingUnitSystem to the lowercase name that name() writes into the units
	 * query parameter.
	 */
	public enum units {

		metric(RoutingUnitSystem.metric),
		imperial(RoutingUnitSystem.imperial);

		private final RoutingUnitSystem routingUnitSystem;

		units(RoutingUnitSystem routingUnitSystem) {
			this.routingUnitSystem = routingUnitSystem;
		}
	}

	public enum mode {
		driving
	}

	/**
	 * Creates the instance on first call and registers both type adapters, so status and maneuver
	 * strings deserialize into enums; requestRoute relies on this gson, and later calls return the
	 * same object.
	 */
	public static GoogleMapsRoutingService sharedInstance() {
		if (_instance == null) {
			_instance = new GoogleMapsRoutingService();
			GsonBuilder gsonBuilder = new GsonBuilder();
			gsonBuilder.registerTypeAdapter(ResponseStatus.class, new ResponseStatusTypeConverter());
			gsonBuilder.registerTypeAdapter(Maneuver.class, new ManeuverTypeConverter());
			_instance.gson = gsonBuilder.create();
		}
		return _instance;
	}

	@Override
	public void requestRoute(final String apiKey, final LatLng startPoint, final LatLng endPoint, final JSONArray viaLocations, final boolean avoidMotorways, final boolean avoidTolls, final boolean avoidFerries, final RoutingLanguage routingLanguage, final RoutingUnitSystem routingUnitSystem, final RoutingMode routingMode, final OnRoutingCompletedListener<RouteResponse> onRoutingCompletedListener) {

		super.requestRoute(apiKey, startPoint, endPoint, viaLocations, avoidMotorways, avoidTolls, avoidFerries, routingLanguage, routingUnitSystem, routingMode, onRoutingCompletedListener);

		// parse unit system
		units units = GoogleMapsRoutingService.units.metric;
		// Picks the entry whose routingUnitSystem equals the requested one; if none matches, the
		// metric default stays.
		for (units l : units.values()) {
			if (routingUnitSystem.equals(l.routingUnitSystem)) {
				units = l;
				break;
			}
		}

		// set avoid settings
		String avoidSettings = "";
		// Counts the flags already appended so that "|" only goes between entries, e.g. motorways
		// plus tolls gives "highways|tolls", and no flags gives an empty avoid value.
		int previousSettingCount = 0;
		if (avoidMotorways) {
			avoidSettings += "highways";
			previousSettingCount++;
		}
		if (avoidFerries) {
			avoidSettings += previousSettingCount > 0 ? "|" : "";
			avoidSettings += "ferries";
			previousSettingCount++;
		}
		if (avoidTolls) {
			avoidSettings += previousSettingCount > 0 ? "|" : "";
			avoidSettings += "tolls";
		}

		String viaPoints = "";
		// Serializes each via location and ends each one with "|"; an entry that cannot be read as
		// a JSONObject is logged and left out.
		if (viaLocations != null && viaLocations.length() > 0) {
			final int count = viaLocations.length();
			for (int i = 0; i < count; i++) {
				try {
					JSONObject s = viaLocations.getJSONObject(i);
					viaPoints += serializeLatLng(s) + "|";
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			// Drops the trailing "|" left by the loop.
			viaPoints = viaPoints.substring(0, viaPoints.length() - 1);
		}

		// Locale.US keeps number formatting independent of the device locale; empty avoid and
		// waypoints values are still sent as empty parameters.
		final String url = String.format(Locale.US, "%s?origin=%s&destination=%s&key=%s&avoid=%s&units=%s&waypoints=%s&mode=%s", BASE_URL, serializeLatLng(startPoint), serializeLatLng(endPoint), apiKey, avoidSettings, units.name(), viaPoints, GoogleMapsRoutingService.mode.driving.name());
		// keep the API key out of the log
		debug(apiKey == null || apiKey.isEmpty() ? url : url.replace(apiKey, "***"));
		// The network call runs off the caller's thread, so every listener callback also arrives
		// on this background thread.
		final Thread routingThread = new Thread() {
			@Override
			public void run() {
				String response = Comms.performGET(url);
				if (response == null) {
					// A null body from Comms is reported as failure with no message.
					onRoutingCompletedListener.onRoutingFailed(null);
				} else {
					RouteResponse routeResponse;
					boolean succeeded;
					// A parse exception, or a null result from fromJson, is caught here and
					// reported with the exception message; the return stops a second callback.
					try {
						routeResponse = gson.fromJson(response, RouteResponse.class);
						succeeded = routeResponse.getStatus() == ResponseStatus.OK;
					} catch (Exception e) {
						e.printStackTrace();
						onRoutingCompletedListener.onRoutingFailed(e.getMessage());
						return;
					}
					if (succeeded) {
						onRoutingCompletedListener.onRoutingSucceeded(routeResponse, apiKey, GoogleMapsRoutingService.this);
					} else {
						// A parsed response whose status is not OK passes the API's own
						// error_message to the listener.
						onRoutingCompletedListener.onRoutingFailed(routeResponse.getError_message());
					}
				}
			}
		};
		routingThread.start();
	}

	public static void test(final Context context) {

	}

	@Override
	public RouteResponseIQ convertToBaseRouteResponse(RouteResponse routeResponse) {

		// populate InfoIQ
		final InfoIQ infoIQ = new InfoIQ();

		// Status 0 with an empty message list is always reported, since only successful responses
		// reach this method.
		infoIQ.statusCode = 0;
		infoIQ.messages = new ArrayList<String>();


		// populate RouteIQ
		final RouteIQ routeIQ = new RouteIQ();

		//	[1] GeoPoint boundingBox;
		ArrayList<GeoPoint> gpts = new ArrayList<GeoPoint>();
		// Only the first route is used; its northeast and southwest corners are the two points the
		// bounding box is computed from.
		Route rt = routeResponse.getRoutes()[0];
		Bounds bound = rt.getBounds();
		gpts.add(new GeoPoint(bound.getNortheast().getLat(), bound.getNortheast().getLng()));
		gpts.add(new GeoPoint(bound.getSouthwest().getLat(), bound.getSouthwest().getLng()));
		routeIQ.boundingBox = BoundingBox.calculateBoundingBoxGeoPoint(gpts);

		//	[2] float distance;  // kms
		//	[3] int time;  // seconds
		float dist = 0;
		int time = 0;
		for (Leg leg : rt.getLegs()) {
			dist += leg.getDistance().getValue();
			time += leg.getDuration().getValue();
		}
		routeIQ.distance = dist / 1000;
		routeIQ.time = time;
		//	[4] String formattedTime;

		routeIQ.formattedTime = formattedTime(time);

		//	[5] boolean noAvoidsInfo;
		routeIQ.noAvoidsInfo = true;
		routeIQ.legs = new ArrayList<LegIQ>();

		//	[6] List<LegIQ> legs;
		LegIQ leg1 = new LegIQ();
		routeIQ.legs.add(leg1);
		leg1.distance = routeIQ.distance;
		leg1.maneuvers = new ArrayList<ManeuverIQ>();
		for (Leg leg : rt.getLegs()) {
			List<Step> steps = leg.getSteps();
			for (Step step : steps) {
				ManeuverIQ maneuverIQ = new ManeuverIQ();
				// Converts step meters to kilometers as a float, e.g. 350 becomes 0.35.
				maneuverIQ.distance = step.getDistance().getValue() / 1000.0f;
				maneuverIQ.narrative = step.getHtmlInstructions();
				maneuverIQ.time = step.getDuration().getValue();
				maneuverIQ.startPoint = new GeoPoint(step.getStartLocation().getLat(), step.getStartLocation().getLng());
				// Steps without a maneuver field are treated as going straight.
				if (step.getManeuver() != null) {
					maneuverIQ.turnType = step.getManeuver().getManeuverTurnType();
				} else {
					maneuverIQ.turnType = ManeuverTurnType.STRAIGHT;
				}
				leg1.maneuvers.add(maneuverIQ);
			}
		}
		//	[7] ShapeIQ shape; - polyline
		ShapeIQ shapeIQ1 = new ShapeIQ();
		routeIQ.shape = shapeIQ1;
		ArrayList<GeoPoint> gpts2 = new ArrayList<GeoPoint>();
		// Concatenates the decoded polylines of every step in leg and step order into one shape.
		for (Leg leg : rt.getLegs()) {
			List<Step> steps = leg.getSteps();
			for (Step step : steps) {
				List<LatLng> list = PolygonHelper.decodePolygon(step.getPolyline().getPoints());
				for (LatLng l : list) {
					gpts2.add(new GeoPoint(l.latitude, l.longitude));
				}
			}
		}
		shapeIQ1.shapePoints = gpts2;


		//	[8] List<LocationIQ> locations; - gpt start & gpt end
		routeIQ.locations = new ArrayList<LocationIQ>();
		// Start and end locations come from the first and last shape points, not from the
		// requested origin and destination.
		LocationIQ locationIQFrom = new LocationIQ();
		locationIQFrom.latLng = new com.mapquest.android.maps.GeoPoint(shapeIQ1.shapePoints.get(0).getLatitude(), shapeIQ1.shapePoints.get(0).getLongitude());
		routeIQ.locations.add(locationIQFrom);
		LocationIQ locationIQTo = new LocationIQ();
		locationIQTo.latLng = new com.mapquest.android.maps.GeoPoint(shapeIQ1.shapePoints.get(shapeIQ1.shapePoints.size() - 1).getLatitude(), shapeIQ1.shapePoints.get(shapeIQ1.shapePoints.size() - 1).getLongitude());
		routeIQ.locations.add(locationIQTo);

		RouteResponseIQ routeResponseIQ = new RouteResponseIQ();
		routeResponseIQ.info = infoIQ;
		routeResponseIQ.route = routeIQ;

		return routeResponseIQ;
	}
}
