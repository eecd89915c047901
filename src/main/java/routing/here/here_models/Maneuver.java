/*
 * One HERE maneuver as Gson fills it. An absent length stays null because it is a boxed Double,
 * while an absent travelTime reads as 0.
 */
package routing.here.here_models;

public class Maneuver {
	private GeoCoordinate position;
	private String instruction;
	// seconds
	private int travelTime;
	// metres
	private Double length;
	// "lat,lng" points
	private String[] shape;
	private Action action;

	public GeoCoordinate getPosition() {
		return position;
	}

	public String getInstruction() {
		return instruction;
	}

	public int getTravelTime() {
		return travelTime;
	}

	public Double getLength() {
		return length;
	}

	public String[] getShape() {
		return shape;
	}

	public Action getAction() {
		return action;
	}
}
