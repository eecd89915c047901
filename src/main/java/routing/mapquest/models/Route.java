/*
 * Holds the state of one navigation trip: start, destination, request options, the current route
 * response, points travelled, reroute state and route control points. reroute asks the held
 * RoutingService for a new route. It turns each provider's response into a RouteResponseIQ and
 * stores it through setRoute_response, which also replaces shape_points and legs. Then it tells
 * RouteManager's callback. calculateDistance and getTotalDistance add up Location.distanceBetween
 * distances in meters over the shape points and the travelled points. setRoute_response must run
 * before calculateDistance, because shape_points stays null until then.
 */
package routing.mapquest.models;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.graphhopper.GHResponse;
import com.mapquest.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import routing.OnRoutingCompletedListener;
import routing.RoutingService;
import routing.google.GoogleMapsRoutingService;
import routing.google.models.RouteResponse;
import routing.graphhopper.GraphHopperRoutingService;
import routing.here.HERERoutingService;
import routing.here.here_models.HERERoutingResponse;
import routing.mapquest.MapQuestRoutingService;
import routing.open_route_service.OpenRouteService;
import routing.open_route_service.Schema;

public class Route {
	/**
	 * Set only through setRoute_response, which keeps shape_points and legs in step with it.
	 */
	private RouteResponseIQ route_response;
	private LatLng destination;
	private LatLng start_location;
	private String destinationAddress;
	
	private List<LegIQ> legs;
	
	/**
	 * Starts as an empty list in the constructor; getTotalDistance walks it in list order.
	 */
	private ArrayList<LatLng> traveled_points;
	private List<GeoPoint> shape_points;
	
	private boolean isRerouting;
	/**
	 * Goes up by one on each setRerouting call; reroute itself does not change it.
	 */
	private int rerouteCount;
	private boolean hasStarted;
	
	/**
	 * Zero means not started yet; setHasStarted stamps it only the first time.
	 */
	private long routeStartMillis;
	private long routeEndMillis;
	private float totalDistance;
	private long totalTime;
	private boolean isIncoming;
	private final RoutingService routingService;
	
	/**
	 * Sent with every reroute request; addRouteControlPoint appends to it and
	 * clearRouteControlPoints empties it.
	 */
	private JSONArray routeControlPointCollection;
	
	private final String credentials;
	private final boolean avoidTolls;
	private final boolean avoidHighways;
	private final boolean avoidFerries;
	private final RoutingService.RoutingLanguage routingLanguage;
	private final RoutingService.RoutingUnitSystem routingUnitSystem;
	private final RoutingService.RoutingMode routingMode;
	
	private ArrayList<ManueverAndDistanceFlags> shownManuevers;
	private static final String TAG = Route.class.getSimpleName();
	
	
	/**
	 * Sets isRerouting and the new start before the request, so start_location keeps the new point
	 * even if routing fails. On failure the flag is cleared again, but the success path does not
	 * clear it here.
	 */
	public void reroute(LatLng from) {
		isRerouting = true;
		start_location = from;
		this.routingService.requestRoute(
			this.credentials, 
			this.start_location, 
			this.destination, 
			this.routeControlPointCollection,
			this.avoidHighways,
			this.avoidTolls,
			this.avoidFerries,
			this.routingLanguage, 
			this.routingUnitSystem, 
			this.routingMode,
			new OnRoutingCompletedListener() {
				@Override
				public void onRoutingFailed(String error) {
					isRerouting = false;
					RouteManager.RouteCallback callback = RouteManager.getRouteCallback();
					if (callback != null) {
						callback.onError(error);
					}
				}

				@Override
				public void onRoutingSucceeded(Object baseRoutingResponse, String credentials, RoutingService routingService) {
					RouteResponseIQ rr = null;
					// Matches the exact runtime class with getClass().equals, so a subclass of
					// these services fits no branch and rr stays null.
					if (routingService.getClass().equals(MapQuestRoutingService.class)) {
						// A MapQuest response is already a RouteResponseIQ and is only cast; every
						// other provider converts its own response type.
						rr = (RouteResponseIQ) baseRoutingResponse;
					} else if (routingService.getClass().equals(OpenRouteService.class)) {
						OpenRouteService openRouteService = (OpenRouteService) routingService;
						rr = openRouteService.convertToBaseRouteResponse((Schema.XLS) baseRoutingResponse);
					} else if (routingService.getClass().equals(GoogleMapsRoutingService.class)) {
						GoogleMapsRoutingService googleRoutingService = (GoogleMapsRoutingService) routingService;
						rr = googleRoutingService.convertToBaseRouteResponse((RouteResponse)baseRoutingResponse);
					} else if (routingService.getClass().equals(HERERoutingService.class)) {
						HERERoutingService hereRoutingService = (HERERoutingService) routingService;
						rr = hereRoutingService.convertToBaseRouteResponse((HERERoutingResponse)baseRoutingResponse);
					} else if (routingService.getClass().equals(GraphHopperRoutingService.class)) {
						GraphHopperRoutingService graphHopperRoutingService = (GraphHopperRoutingService) routingService;
						rr = graphHopperRoutingService.convertToBaseRouteResponse((GHResponse)baseRoutingResponse);
					}
					// Stored before the callback runs, so the callback sees the new shape points
					// and legs on this Route; setRoute_response needs rr and its route to be
					// non-null.
					setRoute_response(rr);


					RouteManager.RouteCallback callback = RouteManager.getRouteCallback();
					if (callback != null) {
						callback.onSuccess(rr, true);
					}
				}
			});

	}

	public RoutingService getRoutingService() {
		return routingService;
	}
	
	public void clearRouteControlPoints() {
		this.routeControlPointCollection = new JSONArray();
	}

	public Route(LatLng from, LatLng destination, boolean isIncoming,
				 String credentials, RoutingService routingService,
				 boolean avoidTolls, boolean avoidHighways, boolean avoidFerries,
				 RoutingService.RoutingLanguage routingLanguage, 
				 RoutingService.RoutingUnitSystem routingUnitSystem,
				 RoutingService.RoutingMode routingMode) {
		// No route response exists yet, so shape_points and legs stay null until setRoute_response
		// is called.
		this.setStart_location(from);
		this.setDestination(destination);
		this.setShownManuevers(new ArrayList<ManueverAndDistanceFlags>());
		this.isIncoming = isIncoming;
		
		this.routingService = routingService;
		
		this.credentials = credentials;
		this.avoidTolls = avoidTolls;
		this.avoidFerries = avoidFerries;
		this.avoidHighways = avoidHighways;
		this.routingLanguage = routingLanguage;
		this.routingUnitSystem = routingUnitSystem;
		this.routingMode = routingMode;
		
		this.routeControlPointCollection = new JSONArray();
		
		this.setTraveled_points(new ArrayList<LatLng>());
	}
	
	/**
	 * Returns meters from projectionPoint to the start shape point at startShapePointIndex, plus
	 * the distance along the shape from that index to the first shape point within 5 m of
	 * end_man's start point.
	 */
	public float calculateDistance(LatLng projectionPoint, com.mapquest.android.maps.RouteResponse.Route.Leg.Maneuver start_man, 
			com.mapquest.android.maps.RouteResponse.Route.Leg.Maneuver end_man, GeoPoint start_geo_point, int startShapePointIndex) {
		
		float distance = 0.0f;
		// Location.distanceBetween writes the distance in meters to results[0], and bearings to
		// later slots when the array is long enough.
		float[] results = new float[3];
		int endShapePointIndex = 0;
		// Leaves endShapePointIndex at the first shape point nearer than 5 m to end_man's start;
		// if none is that close, it ends up equal to the list size.
		for (GeoPoint geo : getShape_points()) {
			Location.distanceBetween((float) geo.getLatitude(), (float) geo.getLongitude(),
					(float) end_man.startPoint.getLatitude(), (float) end_man.startPoint.getLongitude(), results);

			if (results[0] < 5.0f) {
				debug("Maneuver at (" + end_man.startPoint.getLatitude() + "," + end_man.startPoint.getLongitude() + ") is shape point");
				// this is the geo point
				break;
			}
				
			endShapePointIndex++;
		}
				
		
		// The first part of the distance is from the projection point to the start shape point;
		// startShapePointIndex must be a valid index or get throws.
		Location.distanceBetween((float) projectionPoint.latitude, (float) projectionPoint.longitude,
				(float) getShape_points().get(startShapePointIndex).getLatitude(), (float) getShape_points().get(startShapePointIndex).getLongitude(), results); 
		
		distance += results[0];
		// With start 2 and end 5 this adds segments 2-3, 3-4 and 4-5. If end is at or before
		// start, only the projection distance counts. The shpp + 1 bound stops the last segment
		// from reading past the list.
		for (int shpp=startShapePointIndex; shpp < endShapePointIndex && shpp + 1 < getShape_points().size(); shpp++) {
			Location.distanceBetween((float) getShape_points().get(shpp).getLatitude(), (float) getShape_points().get(shpp).getLongitude(),
					(float) getShape_points().get(shpp+1).getLatitude(), (float) getShape_points().get(shpp+1).getLongitude(), results); 
			distance += results[0];
		}
		
		debug("Distance " + distance);
		
		return distance;
	}
	
	/**
	 * Drops its argument, so the debug calls in this class have no effect.
	 */
	private void debug(String log) {
	}
	
	/**
	 * Joins the two coordinates with a comma using String.valueOf, so 1.5 and 2.25 give
	 * "1.5,2.25".
	 */
	public String serialLatLng(LatLng latlng) {
		return String.valueOf(latlng.latitude) + "," + String.valueOf(latlng.longitude);
	}
	
	public LatLng getDestination() {
		return destination;
	}
	public void setDestination(LatLng destination) {
		this.destination = destination;
	}

	public LatLng getStart_location() {
		return start_location;
	}

	public void setStart_location(LatLng startLocation) {
		this.start_location = startLocation;
	}

	public ArrayList<LatLng> getTraveled_points() {
		return traveled_points;
	}

	public void setTraveled_points(ArrayList<LatLng> traveled_points) {
		this.traveled_points = traveled_points;
	}

	public RouteResponseIQ getRoute_response() {
		return route_response;
	}

	/**
	 * Points shape_points and legs at the response's own lists by assignment, so later changes to
	 * those lists show up here.
	 */
	public void setRoute_response(RouteResponseIQ route_response) {
		this.route_response = route_response;
		
		this.shape_points = route_response.route.shape.shapePoints;
		this.setLegs(route_response.route.legs);
	}
	
	public List<GeoPoint> getShape_points() {
		return shape_points;
	}

	public List<LegIQ> getLegs() {
		return legs;
	}

	public void setLegs(List<LegIQ> legs) {
		this.legs = legs;
	}

	/**
	 * Pairs the short unit symbol, "k" or "m", with the matching routing unit system.
	 */
	public enum RouteUnit {
		KM("k", RoutingService.RoutingUnitSystem.metric),
		MI("m", RoutingService.RoutingUnitSystem.imperial);
		
		private final String symbol;
		private final RoutingService.RoutingUnitSystem routingUnitSystem;
		
		private RouteUnit(String symbol, RoutingService.RoutingUnitSystem routingUnitSystem) {
			this.symbol = symbol;
			this.routingUnitSystem = routingUnitSystem;
		}

		public String getSymbol() {
			return symbol;
		}

		public RoutingService.RoutingUnitSystem getRoutingUnitSystem() {
			return routingUnitSystem;
		}
	}
	
	/**
	 * Maps each route type to the routing mode of the same name.
	 */
	public enum RouteType {
		fastest(RoutingService.RoutingMode.fastest),
		shortest(RoutingService.RoutingMode.shortest);
		
		private final RoutingService.RoutingMode routingMode;

		RouteType(RoutingService.RoutingMode routingMode) {
			this.routingMode = routingMode;
		}

		public RoutingService.RoutingMode getRoutingMode() {
			return routingMode;
		}
	}
	
	/**
	 * Each constant carries a readable option string, returned by getOptionString.
	 */
	public enum RouteAvoids {
		LIMITED_ACCESS("Limited Access"),
		TOLL_ROAD("Toll Road"),
		FERRY("Ferry"),
		UNPAVED("Unpaved"),
		APPROXIMATE_SEASONAL_CLOSURE("Approximate Seasonal Closure"),
		COUNTRY_BORDER_CROSSING("Country Border Crossing");
		
		private final String _optionString;
		
		public String getOptionString() {
			return _optionString;
		}
		
		private RouteAvoids(String s) {
			_optionString = s;
		}
	}

	public boolean isRerouting() {
		return isRerouting;
	}

	/**
	 * Adds one to the reroute count on every call, even when passing false.
	 */
	public void setRerouting(boolean isRerouting) {
		this.setRerouteCount(getRerouteCount() + 1);
		this.isRerouting = isRerouting;
		debug("isReroute " + isRerouting);
	}

	public int getRerouteCount() {
		return rerouteCount;
	}

	public void setRerouteCount(int rerouteCount) {
		this.rerouteCount = rerouteCount;
	}
	
	public void setDestinationAddress(String destinationAddress) {
		this.destinationAddress = destinationAddress;
	}
	
	public String getDestinationAddress() {
		return this.destinationAddress;
	}

	public long getRouteStartMillis() {
		return routeStartMillis;
	}

	public void setRouteStartMillis(long trackingStartMillis) {
		this.routeStartMillis = trackingStartMillis;
	}

	public long getRouteEndMillis() {
		return routeEndMillis;
	}

	public void setRouteEndMillis(long trackingEndMillis) {
		this.routeEndMillis = trackingEndMillis;
	}
	
	/**
	 * Recomputed from scratch on each call as the sum of distances between consecutive travelled
	 * points. Three points give d(0,1) + d(1,2), and fewer than two give 0.
	 */
	public float getTotalDistance() {
		totalDistance = 0.0f;
		float[] results = new float[3];
		if (traveled_points.size() > 0) {
			LatLng last_point = traveled_points.get(0);
			for (int p=1; p<traveled_points.size(); p++) {
				LatLng p_l = traveled_points.get(p);
				Location.distanceBetween((float) last_point.latitude, (float) last_point.longitude, 
						(float) p_l.latitude, (float) p_l.longitude, results);
				last_point = p_l;
				totalDistance += results[0];	
			}
		}
		
		return totalDistance;
	}

	/**
	 * Time elapsed since routeStartMillis; before setHasStarted has stamped it, that start is 0,
	 * so the result is the current epoch time.
	 */
	public long getTotalTime() {
		totalTime = System.currentTimeMillis() - routeStartMillis;
		return totalTime;
	}

	public boolean isHasStarted() {
		return hasStarted;
	}

	/**
	 * Stamps the start time on the first call even when passed false; later calls never move it.
	 */
	public void setHasStarted(boolean hasBeenStarted) {
		if (routeStartMillis == 0) {
			routeStartMillis = System.currentTimeMillis();
		}
		this.hasStarted = hasBeenStarted;
	}
	
	/**
	 * Appends a JSON object with lat, lng, weight and radius to the list sent on reroute.
	 */
	public void addRouteControlPoint(LatLng latlng, double weight, double radius) {
		JSONObject jsonObject = new JSONObject();
		try{
			jsonObject.put("lat", latlng.latitude);
			jsonObject.put("lng", latlng.longitude);
			jsonObject.put("weight", weight);
			jsonObject.put("radius", radius);
		}
		catch(JSONException e) {
			// If put throws, for example on a NaN or infinite value, the partly filled object is
			// still appended below.
			e.printStackTrace();
		}
		this.routeControlPointCollection.put(jsonObject);
	}

	public boolean isIncoming() {
		return isIncoming;
	}

	public void setIncoming(boolean isIncoming) {
		this.isIncoming = isIncoming;
	}

	/**
	 * Returns the live list, so changes made by callers change this route's list.
	 */
	public ArrayList<ManueverAndDistanceFlags> getShownManuevers() {
		return shownManuevers;
	}

	public void setShownManuevers(ArrayList<ManueverAndDistanceFlags> shownManuevers) {
		this.shownManuevers = shownManuevers;
	}

}
