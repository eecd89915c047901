/*
 * Holds per-map display settings for one MapView, such as map type, zoom limits, last position,
 * night mode, location icon, and rotation and zoom flags, and pushes type and night-mode changes
 * to that view. The context and MapView are held through weak references, so methods that
 * dereference them need both still alive. Map type numbers index the resource arrays
 * MapTypesServers, MapTypesZoomLimits and MapTypesDirNames. setMapType drives UpdateZooms, which
 * reloads the zoom limits and map name from those arrays, and setNightmode routes through
 * setMapType or the MapView.
 */
package map;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanleza.miscutils.R;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;

public class Preferences {

	public static final int OSM_MAP_TYPE = 0;
	public static final int NO_MAP_TYPE = 8;
	public static final int HERE_MAP_TYPE = 9;
	public final static int DYNAMIC_OSM_MAP_TYPE = 15;
	/**
	 * Evaluates to 2147483646, far from the small numbers the other types use.
	 */
	public final static int DYNAMIC_OSM_MAP_LABELS_TYPE = DYNAMIC_OSM_MAP_TYPE + 2147483631;
	
	// map tiles with traffic
	public static final int HERE_TRAFFIC_MAP_TILE = 11;
	public static final int HERE_TRAFFIC_MAP_TILE_NEW = 12;
	public static final int NO_TRAFFIC = 13;
	public static final int HERE_WITH_TRAFFIC = 14;
	public static final int WISERIDE_TRAFFIC_MAP_TILE = 10;

	/**
	 * Static cache shared by every instance: each map type's server list is split from the
	 * resource once and reused afterwards.
	 */
	private final static HashMap<Integer, String[]> _ServersPerMap = new HashMap<Integer, String[]>();
	
	private final WeakReference<Context> _context;
	private final WeakReference<MapView> mapView;
	private int _mapType = OSM_MAP_TYPE;
	boolean _useNorthUp = false;
	int _minZoom = 1;
	float _zoomScaleFactor = 100;
	/**
	 * Stays "OSM", and the zoom limits stay 1 and 18, until a change of map type runs UpdateZooms.
	 */
	private String mapName = "OSM";
	int _maxZoom = 18;
	int mapAutoZoomMode = 0;
	
	double _lastCoordX = 23.7321;
	double _lastCoordY = 37.9843;
	int _lastZoom = 12;

	String _cachePath = Storage.getAppSDCacheFolderDefault();

	boolean _nightmode = false;

	private final MapsforgeProvider mapsforgeProvider;

	private int locationIconResourceId=R.drawable.position_icon;
	private int accuracyFillColor=0;

	private boolean rotationEnabled =true;
	private boolean zoomingEnabled =true;

	private float centerPointYOffset = 0.5f;
	private float centerPointXOffset = 0.5f;

	public boolean UseNorthUp() {
		return _useNorthUp;
	}

	public void setUseNorthUp(boolean value) {
		this._useNorthUp = value;
	}

	public int getMinZoom() {
		return _minZoom;
	}

	public int getMaxZoom() {
		return _maxZoom;
	}

	public double getLastCoordX() {
		return _lastCoordX;
	}

	public void setLastCoordX(double _lastCoordX) {
		this._lastCoordX = _lastCoordX;
	}

	public double getLastCoordY() {
		return _lastCoordY;
	}

	public void setLastCoordY(double _lastCoordY) {
		this._lastCoordY = _lastCoordY;
	}

	public void setLastCoords(double X, double Y) {
		_lastCoordX = X;
		_lastCoordY = Y;
	}

	public int getLastZoom() {
		return _lastZoom;
	}

	public void setLastZoom(int _lastZoom) {
		this._lastZoom = _lastZoom;
	}

	public Preferences(Context context, MapView mapView) {
		this._context = new WeakReference<Context>(context);
		this.mapView = new WeakReference<MapView>(mapView);
		// _nightmode is still false here because field initializers run before this body, so the
		// provider always starts in day mode.
		this.mapsforgeProvider = new MapsforgeProvider(context,_nightmode);
	}

	public Context context() {
		return _context.get();
	}

	public String getCachePath() {
		return _cachePath;
	}

	public void setCachePath(String cachePath) {
		this._cachePath = cachePath;
	}

	/**
	 * mapType must be a valid index into MapTypesServers. Example: an entry "a,b" is cached as
	 * {"a","b"}.
	 */
	public static String[] getServers(Context context, int mapType) {
		String[] servers = _ServersPerMap.get(mapType);
		if (servers == null) {
			servers = context.getResources().getStringArray(R.array.MapTypesServers)[mapType]
					.split(",");
			_ServersPerMap.put(mapType, servers);
		}
		return servers;
	}

	public int getMapAutoZoomMode() {
		return mapAutoZoomMode;
	}

	public void setMapAutoZoomMode(int mapAutoZoomMode) {
		this.mapAutoZoomMode = mapAutoZoomMode;
	}

	public int getMapType() {
		return _mapType;
	}
	public String getMapName(){
		// The "/night" suffix is added only for the dynamic OSM type with night mode on.
		if(_mapType == Preferences.DYNAMIC_OSM_MAP_TYPE){
			if(_nightmode){

				return mapName+"/night";
			}
		}

		return mapName;
	}

	/**
	 * Needs the MapView to still be referenced. Setting the current type again only re-applies
	 * visibility, plus bitmap cleanup for NO_MAP_TYPE. Bitmaps are cleared and zoom limits
	 * reloaded only when the type changes, and the whole layout is reset when leaving NO_MAP_TYPE.
	 */
	public void setMapType(int mapType) {
		MapView mapView = this.mapView.get();
		int prev = this._mapType;
		this._mapType = mapType;
		// change mapview visibility
		mapView.setActive(_mapType != NO_MAP_TYPE);

		// change maps now OR force reload
		if (prev != mapType) mapView.ClearBitmaps();
		if (_mapType == NO_MAP_TYPE) mapView.cleanupBitmaps();
		else {
			if (prev == NO_MAP_TYPE) mapView.ResetWholeLayout();
			if (prev != mapType) UpdateZooms(mapView);
		}
	}

	public float getZoomScaleFactor() {
		return _zoomScaleFactor;
	}

	public void setZoomScaleFactor(float zoomScaleFactor) {
		this._zoomScaleFactor = zoomScaleFactor;
	}

	/**
	 * Reads "min,max" for the current type and clamps the view's zoom into that range. Example:
	 * limits "3,17" with zoom 18 set the zoom to 17.
	 */
	private void UpdateZooms(MapView mapView) {
		String txtZoomNew = context().getResources().getStringArray(
				R.array.MapTypesZoomLimits)[_mapType];
		mapName = context().getResources().getStringArray(R.array.MapTypesDirNames)[_mapType];
		String[] valsNew = txtZoomNew.split(",");
		_minZoom = Integer.parseInt(valsNew[0]);
		_maxZoom = Integer.parseInt(valsNew[1]);
		if (mapView != null) {
			if (mapView.getZoom() > _maxZoom)
				mapView.setZoom(_maxZoom);
			if (mapView.getZoom() < _minZoom)
				mapView.setZoom(_minZoom);
		}
	}

	public int currentTimeStamp() {
		Calendar c = Calendar.getInstance();
		// Seconds since the epoch, truncated to int.
		return (int) (c.getTimeInMillis() / 1000);// in seconds
	}
	
	public long currentTimeStampMsec() {
		Calendar c = Calendar.getInstance();
		return c.getTimeInMillis();// in milliseconds
	}

	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) context()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Returns the text between the last '/' and the last '.'. Example: "img/icons/pin.png" gives
	 * "pin". With no '/' the result starts at index 0, and with no '.' substring throws
	 * StringIndexOutOfBoundsException.
	 */
	public String FilterResName(String imageName) {
		return imageName.substring(imageName.lastIndexOf('/') + 1,
				imageName.lastIndexOf('.'));
	}

	public void setNightmode(boolean nightmode) {
		this._nightmode = nightmode;
		if(mapsforgeProvider != null) mapsforgeProvider.setNightMode(nightmode);
		// For the dynamic OSM type the night variant has a different map name, so the type is
		// re-applied through setMapType; other types are notified through nightModeChanged. Any
		// exception, including one from a cleared MapView reference, is caught and printed.
		try
		{
			if(this._mapType != Preferences.DYNAMIC_OSM_MAP_TYPE)
				mapView.get().nightModeChanged();
			else
				setMapType(Preferences.DYNAMIC_OSM_MAP_TYPE);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public boolean getNightmode() {
		return this._nightmode;
	}

	/**
	 * NO_TRAFFIC counts as a traffic type here, while HERE_WITH_TRAFFIC does not.
	 */
	public static boolean isTrafficType(int i) {
		return i == NO_TRAFFIC || i == HERE_TRAFFIC_MAP_TILE|| i == HERE_TRAFFIC_MAP_TILE_NEW || i == WISERIDE_TRAFFIC_MAP_TILE;
	}

	public static boolean isHereType(int type) {
		return type == HERE_MAP_TYPE || type == HERE_TRAFFIC_MAP_TILE|| type == HERE_TRAFFIC_MAP_TILE_NEW || type == HERE_WITH_TRAFFIC;
	}

	public MapsforgeProvider getMapsforgeProvider() {
		return mapsforgeProvider;
	}

	public void resetMapsforge() {
		if(mapsforgeProvider != null){
			mapsforgeProvider.reset();
		}
	}

	public void setLocationIconResourceId(int locationIconResourceId) {
		this.locationIconResourceId = locationIconResourceId;
	}

	public int getLocationIconResourceId() {
		return locationIconResourceId;
	}

	public int getAccuracyFillColor() {
		return accuracyFillColor;
	}

	public void setAccuracyFillColor(int accuracyFillColor) {
		this.accuracyFillColor = accuracyFillColor;
	}

	public boolean isRotationEnabled() {
		return rotationEnabled;
	}

	public void setRotationEnabled(boolean rotationEnabled) {
		this.rotationEnabled = rotationEnabled;
	}

	public boolean isZoomingEnabled() {
		return zoomingEnabled;
	}

	public void setZoomingEnabled(boolean zoomingEnabled) {
		this.zoomingEnabled = zoomingEnabled;
	}

	public float getCenterPointYOffset() {
		return centerPointYOffset;
	}

	public void setCenterPointYOffset(float centerPointYOffset) {
		this.centerPointYOffset = centerPointYOffset;
	}


	public float getCenterPointXOffset() {
		return centerPointXOffset;
	}

	public void setCenterPointXOffset(float centerPointXOffset) {
		this.centerPointXOffset = centerPointXOffset;
	}


    public MapScale createMapScale(MapView mapView,Activity activity) {
        // Delegates to the MapView's preferences provider when it has one and otherwise builds a
        // default MapScale. It uses the MapView passed in, not the weakly held one.
        return mapView.getMapPreferencesProvider() !=null? mapView.getMapPreferencesProvider().createMapScale(mapView,activity): new MapScale(mapView,0,0,100,50);
    }

    /**
     * Both HERE credentials come from the preferences provider of the weakly held MapView.
     */
    public String getHEREAppId() {
        return mapView.get().getMapPreferencesProvider().getHEREAppId();
    }

    public String getHEREAppCode() {
        return mapView.get().getMapPreferencesProvider().getHEREAppCode();
    }
}
