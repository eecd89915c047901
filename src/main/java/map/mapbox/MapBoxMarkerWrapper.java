/*
 * Adapts a Mapbox SDK marker to the app's generic MapWrapperMarker interface, so callers can drive
 * it with Google Maps LatLng values. Each call is forwarded to the wrapped marker, and positions
 * are converted between the two LatLng types in both directions. The map view and the map are held
 * weakly, so the wrapper does not keep them alive.
 */
package map.mapbox;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.lang.ref.WeakReference;

import map.MapWrapperMarker;

public class MapBoxMarkerWrapper extends MapWrapperMarker
{
	/**
	 * Held weakly and read only when the info window is shown, which needs both the map and its
	 * view.
	 */
	private final WeakReference<MapView> mapView;
	private final WeakReference<MapboxMap> mapBoxMap;
	private WeakReference<Context> context;
	private Bitmap originalIcon;
	private Marker marker;

	public MapBoxMarkerWrapper(MapView mapView, MapboxMap mapboxMap, Marker m)
	{
		this.mapView = new WeakReference<>(mapView);
		this.marker = m;
		this.mapBoxMap = new WeakReference<>(mapboxMap);
	}

	@Override
	public void showInfoWindow()
	{
		marker.showInfoWindow(mapBoxMap.get(), mapView.get());
	}

	@Override
	public void hideInfoWindow()
	{
		marker.hideInfoWindow();
	}

	@Override
	public void remove()
	{
		marker.remove();
	}

	/**
	 * The wrapped marker must be a MarkerView; any other Marker type makes this cast throw
	 * ClassCastException, and the same holds for setVisible.
	 */
	@Override
	public void setAlpha(float alpha)
	{
		((MarkerView)marker).setAlpha(alpha);
	}

	@Override
	public void setVisible(boolean visible)
	{
		MarkerView mk = ((MarkerView)marker);
		// setVisible is called only when the visibility actually changes.
		if (visible != mk.isVisible()) {
			mk.setVisible(visible);
		}
	}

	@Override
	public void setIcon(Context context, Bitmap originalIcon)
	{
		this.originalIcon = originalIcon;
		this.context = new WeakReference<>(context);
		marker.setIcon(IconFactory.getInstance(context).fromBitmap(this.originalIcon));
	}

	@Override
	public void setPosition(LatLng position)
	{
        marker.setPosition(new com.mapbox.mapboxsdk.geometry.LatLng(position.latitude, position.longitude));
	}

	@Override
	public LatLng getPosition()
	{
        com.mapbox.mapboxsdk.geometry.LatLng latLng = marker.getPosition();
        return new LatLng(latLng.getLatitude(), latLng.getLongitude());
	}

	@Override
	public boolean equalsToMarker(MapWrapperMarker marker2)
	{
		// The other wrapper must also be a MapBoxMarkerWrapper, or the cast throws; two wrappers
		// are equal when their underlying Mapbox markers are equal.
		MapBoxMarkerWrapper markerWrapper = (MapBoxMarkerWrapper)marker2;
		return marker.equals(markerWrapper.marker);
	}
}
