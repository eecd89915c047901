/*
 * The box around a HERE route, given by its top-left and bottom-right corners.
 */
package routing.here.here_models;

public class BoundingBox {
	private GeoCoordinate topLeft;
	private GeoCoordinate bottomRight;

	public GeoCoordinate getTopLeft() {
		return topLeft;
	}

	public GeoCoordinate getBottomRight() {
		return bottomRight;
	}
}
