/*
 * Abstract marker handle: subclasses implement every display and position operation. Positions use
 * the Google Maps LatLng type, and two markers are compared through equalsToMarker rather than
 * equals.
 */
package map;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;

public abstract class MapWrapperMarker {
	public abstract void hideInfoWindow();

	public abstract void showInfoWindow();

	public abstract boolean equalsToMarker(MapWrapperMarker marker);

	public abstract void remove();

	public abstract void setVisible(boolean b);

	public abstract void setIcon(Context context, Bitmap icon);

	public abstract void setAlpha(float f);

	public abstract void setPosition(LatLng latLng);

	public abstract LatLng getPosition();

}
