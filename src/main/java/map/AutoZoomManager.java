package map;

import java.lang.ref.WeakReference;

/**
 * {@link AutoZoomManager} gere l'auto zoom
 * En fonction de la vitesse donne le bon niveau de zoom
 * Retient le dernier zoom manuel utilisateur pour eviter les changements brutaux lors 
 * des deplacements manuel de la carte.
 */
public class AutoZoomManager {

	/**
	 * Time of the last manual zoom change in ms; auto zoom returns -1 for 30 s after it.
	 */
	long _lastManualActivity = 0;
	/**
	 * Band j runs from speedLimits[j] to speedLimits[j+1], both ends inclusive, so 15 km/h falls
	 * in band 0 and 40 km/h in band 2.
	 */
	private final int[] speedLimits = { 0, 15, 30, 50, 90, 1000000 }; //Km/H . bornes inf et sup sur lesquels application d'un zoom
	/**
	 * The row is picked by the auto zoom mode preference (0..2) and the column by the speed band;
	 * every row has 5 entries, one per band.
	 */
	private final int[][] zoomLevels = { { 18, 17, 16, 15, 14 }, //Zoom level correspondant à la borne inf
			{ 17, 16, 15, 14, 13 }, //Zoom level correspondant à la borne inf
			{ 16, 15, 14, 13, 12 } }; //fixe
	
	//Partie publique
	
	public int getCurrentIdx() { return currentIdx; }
	public int getMaxIdx() { return zoomLevels[0].length-1; }
	/**
	 * Current band as a fraction of the last band, e.g. currentIdx 2 gives 2/4 = 0.5; it is
	 * negative until the first GetZoomForSpeed result.
	 */
	public float getCurrentIdxPrc() { return (float)currentIdx/(float)(zoomLevels[0].length-1); }
			
	
	//Logic code
	private int currentIdx = -1;
	/**
	 * Held weakly so the manager does not keep the view alive.
	 */
	private final WeakReference<MapView> mapView; //just for read data
	
	public AutoZoomManager(MapView map) {
		mapView = new WeakReference<MapView>(map);
	}
	
	/**
	 * Retourne l'index du zoom en pourcentage parmi la liste de tous les index
	 * @param zoom
	 */
	public float GetIndexPrcForZoom(float zoom)
	{
		int mode = mapView.get().getPreferences().getMapAutoZoomMode();
		int size = zoomLevels[mode].length;
		// A zoom at or above the first (largest) level of the row counts as index 0.
		if (zoom>=zoomLevels[mode][0])
			return 0;
		// Default for zooms below the last level of the row.
		int idx = size-1;
		for(int i=1;i<size;i++)
		{
			// Finds i with level[i] <= zoom < level[i-1]; e.g. mode 0 and zoom 15.5 give i = 3, so
			// the result is 3/4 = 0.75.
			if ((zoom<zoomLevels[mode][i-1])&&(zoom>=zoomLevels[mode][i]))
			{
				idx=i;
				break;
			}
		}
		return (float)idx/(float)(zoomLevels[mode].length-1);
	}

	/**
	 * Returns the first band containing the speed; a negative speed, or one above the top limit,
	 * gets speedLimits.length-1 = 5, one past the last zoom column.
	 */
	private int GetIndex(float speed) {
		for (int j = 1; j < speedLimits.length; j++) {
			if (speed >= speedLimits[j - 1]
					&& speed <= speedLimits[j]) {
				return j - 1;
			}
		}
		return speedLimits.length - 1;
	}
	
	/**
	 * Stamps now. A disable is backdated by 60 s, which is more than the 30 s hold, so auto zoom
	 * takes over again on the next call.
	 */
	public void ZoomManualChange(boolean enable)
	{
		_lastManualActivity = mapView.get().getPreferences().currentTimeStampMsec();
		if (!enable)
		{
			//si c'était une desactivation, remonter _lastManualActivity il y a 1 minute, donc déja OK!
			_lastManualActivity-= 1 * 60 * 1000;
		}
	}
	
	/**
	 *renvoi le niveau de zoom corrrespondant à la vitesse donnée, la première est le zoom min en general et le zoom max
	 * 		un <c>-1f</c> indique qu'on ne doit rien changer parce qu'il y a un manuelle qui change le zoom
	 * @param speed
	 */
	public float GetZoomForSpeed(float speed) {
		//Lever le flag de zoom manuelle au bout de 30 secondes 
		long ts = mapView.get().getPreferences().currentTimeStampMsec();
		//si désactivation du zoom automatique manuelle => on regarde la derniere autoactivité qui est similaire.
		//Dans le cas contraire on attends que ça passe
		if (ts-_lastManualActivity<30*1000)
			return -1f;
		//getMapAutoZoomMode    //0 ou 1 => Dynamique , 2 => Fixe
		int mode = mapView.get().getPreferences().getMapAutoZoomMode(); 
		
						// negative speed. just in case
		int idx = GetIndex(speed);
		if (idx<0)
			idx = 0;
		// Clamps the 5 returned for out-of-range speeds to the last column, 4.
		if (idx>=zoomLevels[mode].length)
			idx = zoomLevels[mode].length-1;
			
		// The first result is taken directly, with no hysteresis.
		if (currentIdx==-1)
		{
			currentIdx = idx;
			return zoomLevels[mode][currentIdx];
		}
			
		
		if (idx==currentIdx)
			return zoomLevels[mode][currentIdx];
		
		// Going up switches once the speed is above the current band's upper limit. A negative
		// speed maps to a higher idx without passing that test, so the zoom stays.
		if (idx>currentIdx)
		{
			//La vitesse donné a depassé le seuil, generation nouveau zoom	
			if (speed>speedLimits[currentIdx+1])	
			{
				currentIdx = idx;	
				return zoomLevels[mode][currentIdx];				
			}
			else
			{
				//GPS fait encore le mou, pas bouger tant que c pas clair
				return zoomLevels[mode][currentIdx];
			}
		}
		else
		{
			//Approche Decroissante
			//Borne infimum de l'index actuelle
			if (speed<speedLimits[currentIdx]*0.8) 
			{
				//GPS ne cesse de clignoter, aller y
				currentIdx = idx;	
				// Going down needs the speed below 80% of the current band's lower limit: from
				// band 2 (30-50) it stays down to 24 km/h and switches below that.
				return zoomLevels[mode][currentIdx];
				
			}else
			{
				return zoomLevels[mode][currentIdx];
				//GPS clignote encore, on est tjr là
			}
		}
	}
}
