/*
 * One route step: its travel mode, street names, narrative text, distance, time, signs, turn type
 * and start point, plus the icon used to draw it.
 */
package routing.mapquest.models;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.mapquest.android.maps.GeoPoint;

import java.util.List;

import routing.ManeuverTurnType;
import routing.icons.FlagDestinationIcon;

public class ManeuverIQ {
	public String transportMode;
	public List<String> streets;
	public String narrative;
	public double distance;
	public int time;
	public List<SignIQ> signs;
	public ManeuverTurnType turnType;
	public GeoPoint startPoint;
	
	/**
	 * Returns the turn type's own drawable, or a red destination flag when turnType is null; the
	 * context argument is not read.
	 */
	public Drawable getManeuverIcon(Context context){
		if(turnType != null){
			return turnType.getDrawable();
		}
		return new FlagDestinationIcon(Color.RED);
	}
	
}
