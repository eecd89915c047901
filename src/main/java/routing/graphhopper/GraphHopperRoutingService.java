/*
 * Offline routing service that loads GraphHopper graphs from a local map file and answers route
 * and road-name queries. setMapsforgeFile must run first: it fills the per-mode hoppers map, picks
 * nameHopper and sets fileLoaded, which requestRoute and showRoadName check before doing any work.
 * requestRoute routes on a new thread and hands the raw GHResponse to the listener.
 * convertToBaseRouteResponse reshapes such a response into the single-leg RouteIQ model, with
 * distances in kilometres, times in seconds and one flattened shape. showRoadName drives one
 * long-lived RoadNameThread that looks up the nearest edge and posts its name through handler.
 */
package routing.graphhopper;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.graphhopper.GHRequest;
import com.graphhopper.GHResponse;
import com.graphhopper.GraphHopper;
import com.graphhopper.routing.util.EdgeFilter;
import com.graphhopper.routing.util.EncodingManager;
import com.graphhopper.storage.index.LocationIndex;
import com.graphhopper.storage.index.QueryResult;
import com.graphhopper.util.EdgeIteratorState;
import com.graphhopper.util.Instruction;
import com.graphhopper.util.InstructionList;
import com.graphhopper.util.PointList;
import com.lanleza.miscutils.R;
import com.mapquest.android.maps.BoundingBox;
import com.mapquest.android.maps.GeoPoint;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import map.models.GraphHopperMap;

import misc.MiscUtils;

import org.json.JSONArray;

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

public class GraphHopperRoutingService extends RoutingService<GHResponse> 
{
	private static final String TAG = GraphHopperRoutingService.class.getSimpleName();
	/**
	 * Held weakly so the service, which the static _instance keeps, does not hold an Activity or
	 * other Context alive.
	 */
	private final WeakReference<Context> context;
	// one GraphHopper instance per routing mode
	private final HashMap<RoutingMode, GraphHopper> hoppers = new HashMap<RoutingMode, GraphHopper>();
	/**
	 * RoadNameThread posts its listener callbacks through this handler, so road-name results
	 * arrive on the handler's thread rather than on the lookup thread.
	 */
	private final Handler handler;
	private TranslationImpl translationImpl;
	
	/**
	 * Set by Init and returned by sharedInstance, which returns null until Init has been called;
	 * each Init call replaces the instance with a fresh one that has no map loaded.
	 */
	private static GraphHopperRoutingService _instance;
	/**
	 * True only after setMapsforgeFile finished without an exception; requestRoute and
	 * showRoadName refuse to work while it is false.
	 */
	private boolean fileLoaded;
	/**
	 * Hopper whose location index getRoadName queries; it is assigned under the hoppers lock
	 * together with the per-mode entries.
	 */
	private GraphHopper nameHopper;
	
	public GraphHopperRoutingService (Context context)
	{
		this.context = new WeakReference<Context>(context);
		translationImpl = new TranslationImpl (context);
		handler = MiscUtils.createNewHandler();
	}
	
	/**
	 * Loads either one shared graph or one contraction-hierarchy graph per mode found next to
	 * mapsforgeFile, and records success in fileLoaded; any failure is logged instead of thrown.
	 */
	public void setMapsforgeFile (GraphHopperMap graphHopperMap, final File mapsforgeFile)
	{
		debug ("Setting mapsforge file to " + mapsforgeFile.getAbsolutePath());
		try
		{
			// normal
			if (!graphHopperMap.isSeparate())
			{
				// Contraction hierarchies are off, so this one graph can serve both modes: the
				// weighting sent with each request in requestRoute chooses fastest or shortest at
				// query time.
				GraphHopper hopper = new GraphHopper().forMobile();
				hopper.setGraphHopperLocation(mapsforgeFile.getAbsolutePath());
				hopper.setCHEnable (false);
				hopper.load(mapsforgeFile.getAbsolutePath());
				synchronized (hoppers)
				{
					hoppers.put(RoutingMode.fastest, hopper);
					hoppers.put(RoutingMode.shortest, hopper);
					nameHopper = hopper;
				}
			}
			// contraction optimized
			else
				for (final RoutingMode routingMode: RoutingMode.values())
				{
					// Each mode gets its own hopper whose CH weighting is fixed to the mode name,
					// so requests for that mode must be sent to this hopper.
					GraphHopper hopper = new GraphHopper().forMobile();
					hopper.setGraphHopperLocation(mapsforgeFile.getAbsolutePath());
					hopper.setEncodingManager(new EncodingManager("car"));
					hopper.setCHWeighting(routingMode.name());
					
					// Searches the map file's directory, not the file itself, for names that
					// contain the mode name regardless of case; e.g. for mode fastest, a file
					// named region_FASTEST matches.
					final File[] listFiles = mapsforgeFile.getParentFile().listFiles(new FilenameFilter()
					{
						public boolean accept (File dir, String filename)
						{
							return filename.toLowerCase().contains(routingMode.name().toLowerCase());
						}
						
					});
									
					// only load when exactly one file matches the routing mode
					if (listFiles.length == 1)
						hopper.load(listFiles[0].getAbsolutePath());
					else
						throw new IllegalStateException("Expected one map file for routing mode " + routingMode.name() + ", found " + listFiles.length);
					
					// Only loaded hoppers are stored. nameHopper ends up as the
					// hopper of the last mode in values().
					synchronized (hoppers)
					{
						hoppers.put(routingMode, hopper);
						nameHopper = hopper;
					}
				}
			// Reached only when every hopper loaded, so fileLoaded means no exception was
			// thrown.
			fileLoaded = true;
		} 
		catch (Exception e)
		{
			// If a later mode throws, hoppers keeps the modes already loaded, but fileLoaded is
			// false, so requestRoute and showRoadName refuse to use them.
			Log.e (TAG, e.getMessage(), e);
			fileLoaded = false;
		}
	}
	
	static public void Init(Context context)
	{
		_instance = new GraphHopperRoutingService(context);
	}
	
	static public GraphHopperRoutingService sharedInstance()
	{
		return _instance;
	}

	@Override
	public void requestRoute(final String countryCode, final LatLng mStartLocation, final LatLng mEndLocation, 
			JSONArray viaLocations, boolean avoidMotorways, boolean avoidTolls, boolean avoidFerries,
			RoutingLanguage language, RoutingUnitSystem unitSystem, final RoutingMode routingMode, 
			final OnRoutingCompletedListener<GHResponse> listener) {
    	// The superclass call runs before the fileLoaded check, so it sees every request,
    	// including those that then fail.
    	super.requestRoute(countryCode, mStartLocation, mEndLocation, viaLocations, avoidMotorways, avoidTolls, avoidFerries, language, unitSystem, routingMode, listener);
    	// Without a loaded map the failure is reported synchronously on the caller's thread;
    	// otherwise every listener callback comes from the worker thread below, not the main
    	// thread.
    	if (!fileLoaded)
    		listener.onRoutingFailed(context.get().getString(R.string.graphhopper_file_not_loaded));
    	else
    	{
	    	new Thread()
	    	{
	    		public void run() 
	    		{
	    			debug("#loadInBackground; mStartLocation = " + mStartLocation + "; mEndLocation = " + mEndLocation);
	    			
	    			try
	    			{
	    		        // The weighting is the lower-cased mode name. With the shared hopper it
	    		        // selects fastest or shortest per request; with per-mode hoppers it
	    		        // matches the CH weighting set at load time.
	    		        GHRequest req = new GHRequest(mStartLocation.latitude, mStartLocation.longitude, mEndLocation.latitude, mEndLocation.longitude).
	    		        		 setVehicle("car").
	    		        		 setWeighting(routingMode.name().toLowerCase());
	    		         
	    		        // do NOT run from main thread
	    			GraphHopper hopper;
	    			// The lock guards only the map read; route() runs outside it, so one slow
	    			// request does not hold up the lookup for another.
	    			synchronized (hoppers)
	    			{
	    				hopper = hoppers.get(routingMode);
	    			}
	    			GHResponse rsp = hopper.route(req);
	    	         
	    		        // Errors go only to debug output; the listener gets one generic
	    		        // internal-error message however many errors GraphHopper reported.
	    		        if (rsp.hasErrors())
	    		        {
	    		        	debug("GHResponse contains errors!");
	    			        List<Throwable> errors = rsp.getErrors();
	
	    			        for (int i = 0; i < errors.size(); i++)
	    			        	debug("Graphhopper error #" + i + errors.get(i).getMessage());
	    		        	listener.onRoutingFailed(context.get().getString(R.string.graphhopper_INTERNAL_ERROR));
	    		        }
	    		        else
	    		        	listener.onRoutingSucceeded(rsp, countryCode, GraphHopperRoutingService.this);
	    			}
	    			catch (Exception e)
	    			{
	    				 // Any exception thrown while building the request or routing is reported
	    				 // to the listener as the same generic internal error.
	    				 debug("Graphhoper OOM" + e.getMessage());
	    				 listener.onRoutingFailed (context.get().getString(R.string.graphhopper_INTERNAL_ERROR));
	    			}
	    		}
	    	}.start();
    	}
	}

	/**
	 * Reshapes a GraphHopper response into the RouteResponseIQ model. The unit conversions happen
	 * here: metres become kilometres and milliseconds become whole seconds.
	 */
	@Override
	public RouteResponseIQ convertToBaseRouteResponse (GHResponse ghResponse) 
	{
		// messages - empty
		InfoIQ infoIQ = new InfoIQ();
		// The status is filled in as success unconditionally; requestRoute forwards only responses
		// without errors to onRoutingSucceeded.
		infoIQ.statusCode = 0;
		infoIQ.messages = new ArrayList<String>();
		
		
		// boundingBox : use calculateBoundingBox (geopoints)
		RouteIQ routeIQ = new RouteIQ();
		
		ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
		PointList pointList = ghResponse.getPoints();
		for (int i = 0; i < pointList.size(); i++)
			points.add(new GeoPoint(pointList.getLatitude(i), pointList.getLongitude(i)));
		
		// The bounding box comes from the full response geometry, while the shape below is rebuilt
		// from the per-instruction points.
		routeIQ.boundingBox = BoundingBox.calculateBoundingBoxGeoPoint(points);
		// GraphHopper distance is in metres, so 12345 m becomes 12.345 km; time is in milliseconds
		// and is truncated, so 95800 ms gives 95 s.
		routeIQ.distance = (float)ghResponse.getDistance() / 1000;
		routeIQ.time = (int)(ghResponse.getTime() / 1000);
		routeIQ.formattedTime = formattedTime (routeIQ.time);
		routeIQ.noAvoidsInfo = true;
		
		// legs - only ONE
		routeIQ.legs = new ArrayList<LegIQ>();
		LegIQ legIQ = new LegIQ();
		routeIQ.legs.add(legIQ);
		// The single leg carries the whole route, so its distance equals the route distance.
		legIQ.distance = routeIQ.distance;
		legIQ.maneuvers = new ArrayList<ManeuverIQ>();
		
		InstructionList ghInstructions = ghResponse.getInstructions();
		
		ShapeIQ shapeIQ = new ShapeIQ();
		routeIQ.shape = shapeIQ;
		ArrayList<GeoPoint> legShapePoints = new ArrayList<GeoPoint>();
		
		for (int i = 0; i < ghInstructions.size(); i++)
		{
			Instruction ghInstruction = ghInstructions.get(i);
			
			ManeuverIQ maneuverIQ = new ManeuverIQ();
			// Each maneuver uses the same conversions as the route: metres to kilometres here, and
			// milliseconds to truncated seconds below.
			maneuverIQ.distance = ghInstruction.getDistance() / 1000 ;
			maneuverIQ.narrative = ghInstruction.getTurnDescription (translationImpl);
			maneuverIQ.turnType = convertToManueverType(ghInstruction.getSign());
			
			maneuverIQ.time = (int)(ghInstruction.getTime() / 1000);
			PointList manPointList = ghInstruction.getPoints();
			// The maneuver starts at the first point of its instruction's point list.
			maneuverIQ.startPoint = new GeoPoint (manPointList.getLatitude(0), manPointList.getLongitude(0));
			
			// Each instruction's points are appended in order to one flat list, so legShapePoints
			// becomes the whole route polyline.
			for (int p = 0; p < manPointList.size(); p++)
				legShapePoints.add(new GeoPoint(manPointList.getLatitude(p), manPointList.getLongitude(p)));
			
			// add maneuver
			legIQ.maneuvers.add(maneuverIQ);
		}
		// shape points
		shapeIQ.shapePoints = legShapePoints;
		
		// locations
		routeIQ.locations = new ArrayList<LocationIQ>();
		LocationIQ startLoc = new LocationIQ();
		// Start and end come from the route geometry's first and last points, not from the
		// coordinates passed to requestRoute.
		startLoc.latLng = new GeoPoint (shapeIQ.shapePoints.get(0).getLatitude(), shapeIQ.shapePoints.get(0).getLongitude());
		routeIQ.locations.add(startLoc);
		LocationIQ endLoc = new LocationIQ();
		endLoc.latLng = new GeoPoint (shapeIQ.shapePoints.get(shapeIQ.shapePoints.size() - 1).getLatitude(), shapeIQ.shapePoints.get(shapeIQ.shapePoints.size() - 1).getLongitude());
		routeIQ.locations.add(endLoc);
		
		RouteResponseIQ routeResponseIQ = new RouteResponseIQ();
		routeResponseIQ.info = infoIQ; 
		routeResponseIQ.route = routeIQ;
		return routeResponseIQ;
	}
	
	// maps GraphHopper instruction signs to maneuver turn types
	static public ManeuverTurnType convertToManueverType (int ghTurntype)
	{
		// Signs that are not listed leave ret null. Several signs collapse to STRAIGHT and sign 4
		// yields UNDEFINED; e.g. -2 gives LEFT and 2 gives RIGHT.
		ManeuverTurnType ret = null;
		switch (ghTurntype) 
		{
		case -6: ret = ManeuverTurnType.STRAIGHT;
			break;
		case 0: ret = ManeuverTurnType.STRAIGHT;
			break;
		case 5: ret = ManeuverTurnType.STRAIGHT; 
			break;
		case 1: ret = ManeuverTurnType.SLIGHT_RIGHT;
			break;
		case 2: ret = ManeuverTurnType.RIGHT;
			break;
		case 3: ret = ManeuverTurnType.SHARP_RIGHT;
			break;
		case 4: ret = ManeuverTurnType.UNDEFINED;
			break;
		case -1: ret = ManeuverTurnType.SLIGHT_LEFT;
			break;
		case -2: ret = ManeuverTurnType.LEFT;
			break;
		case -3: ret = ManeuverTurnType.SHARP_LEFT;
			break;
		case 6: ret = ManeuverTurnType.STRAIGHT;
		};
		return ret;
	}
	
	/**
	 * Finds the edge nearest to latLng in nameHopper's location index over all edges, with no
	 * vehicle filter. It works on nameHopper directly and does not check fileLoaded itself.
	 */
	public EdgeIteratorState getRoadName (final LatLng latLng)
	{
		LocationIndex li = nameHopper.getLocationIndex();
		QueryResult closest = li.findClosest(latLng.latitude, latLng.longitude, EdgeFilter.ALL_EDGES);
	    EdgeIteratorState road = closest.getClosestEdge();

	    return road;
	}
	
	/**
	 * Result codes; the two failure values are what showRoadName and RoadNameThread pass to
	 * onRoadNameAcquisitionFailure.
	 */
	public enum RoadNameAcquisitionResult
	{
		SUCCESS(0),
		FAILURE_MAP_FILE_NOT_LOADED (1),
		FAILURE_EDGE_IS_NULL(2);
		
		@SuppressWarnings("unused")
		private final int id;
		@SuppressWarnings("unused")
		RoadNameAcquisitionResult(int id) { this.id = id; }
	}
	
	public interface OnRoadNameAcquiredListener
	{
		void onRoadNameAcquisitionSuccess (String name); 
		void onRoadNameAcquisitionFailure (RoadNameAcquisitionResult err);
	}
	
	/**
	 * The single road-name worker, created by the first showRoadName call after a map is loaded
	 * and reused afterwards.
	 */
	RoadNameThread thread = null;
	
	/**
	 * Long-lived worker that does one lookup per wake-up: it finds the road for latLng, posts the
	 * result through handler, then blocks in wait() until interrupt() wakes it with new inputs.
	 */
	private class RoadNameThread extends Thread
	{
		private LatLng latLng;
		private long prevShow;
		private OnRoadNameAcquiredListener listener;
		private final WeakReference<Context> context;
		private boolean shouldRun = true;

		public RoadNameThread(Context context, LatLng latLng, OnRoadNameAcquiredListener listener) 
		{
			this.context = new WeakReference<Context>(context);
			this.latLng = latLng;
			this.listener = listener;
		}
		
		@Override
		public void run() 
		{
			super.run();
			
			while (shouldRun)
			{
				final EdgeIteratorState road = getRoadName (latLng);
				
				// prevShow is stamped after the lookup, so shouldShow's three-second window is
				// counted from the last lookup, not from the last request.
				prevShow = System.currentTimeMillis();
				
				// road is captured per pass, so a later lookup cannot change what this callback
				// reports; listener, though, is read only when the callback runs.
				handler.post(new Runnable()
				{
					public void run() 
					{
						if (road != null)
							listener.onRoadNameAcquisitionSuccess(road.getName());
						else
							listener.onRoadNameAcquisitionFailure(RoadNameAcquisitionResult.FAILURE_EDGE_IS_NULL);
					}
				});
				
				// wait until interrupted with a new location
				synchronized (this)
				{
					try
					{
						// interrupt() makes wait() throw InterruptedException, which is swallowed
						// so the loop runs again. An interrupt that arrives during a lookup leaves
						// the flag set, so the next wait() returns at once.
						wait();
					}
					catch (InterruptedException e) { }
				}
			}
		}
		
		public void setLatLng (LatLng latLng)
		{
			this.latLng = latLng;
		}
		
		public boolean shouldShow () 
		{
			// True once more than 3000 ms have passed since prevShow; with prevShow at t, a call
			// at t+2500 returns false and a call at t+3500 returns true.
			return (System.currentTimeMillis() - prevShow) > 3 * 1000;
		}

		public void setListener(OnRoadNameAcquiredListener listener) 
		{
			this.listener = listener;
		}
	}

	/**
	 * The first call starts the worker. Later calls update its location and listener and wake it
	 * only when the last lookup is more than three seconds old; otherwise the request is dropped
	 * with no callback.
	 */
	public void showRoadName(Context context, final LatLng latLng, final OnRoadNameAcquiredListener listener) 
	{
		if (!fileLoaded)
		{
			debug("showRoadName: Map file not loaded");
			listener.onRoadNameAcquisitionFailure(RoadNameAcquisitionResult.FAILURE_MAP_FILE_NOT_LOADED);
		}
		else
		{
			if (thread == null) 
			{
				thread = new RoadNameThread(context, latLng, listener);
				thread.start();
			} 
			else if (thread.shouldShow()) 
			{
				// The new inputs are written before interrupt(), so the woken loop pass uses them.
				thread.setLatLng(latLng);
				thread.setListener(listener);
				thread.interrupt();
			}
		}
	}
}
