/*
 * Pairs one maneuver with nine boolean flags, one for each distance named in the field names from
 * 20 to 3000. The flags start false and are set by outside code.
 */
package routing.mapquest.models;

public class ManueverAndDistanceFlags {
	public ManeuverIQ man;
	public boolean _20_flag;
	public boolean _50_flag;
	public boolean _100_flag;
	public boolean _200_flag;
	public boolean _500_flag;
	public boolean _1000_flag;
	public boolean _1500_flag;
	public boolean _2000_flag;
	public boolean _3000_flag;
	
	ManueverAndDistanceFlags(ManeuverIQ m){
		man = m;
	}
	
	@Override
	public String toString() {
		// Builds "lat,lng" from the maneuver's start point, then the flags as 1 or 0 in field
		// order, such as "{1|1|0|0|0|0|0|0|0}"; this needs man and its startPoint to be non-null.
		String s = man.startPoint.getLatitude() + ","+ man.startPoint.getLongitude();
		s += String.format("{%d|%d|%d|%d|%d|%d|%d|%d|%d}", _20_flag?1:0, _50_flag?1:0,
			_100_flag?1:0, _200_flag?1:0, _500_flag?1:0, _1000_flag?1:0,
			_1500_flag?1:0, _2000_flag?1:0, _3000_flag?1:0
		);
		return s;
	}
	
	/**
	 * True only while every one of the nine flags is still false.
	 */
	public boolean isFirst(){
		boolean b = (_20_flag ||
				_50_flag ||
				_100_flag ||
				_200_flag ||
				_500_flag ||
				_1000_flag ||
				_1500_flag ||
				_2000_flag ||
				_3000_flag);
		return !b;
	}
}
