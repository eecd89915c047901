/*
 * The box around a Directions route, given by its northeast and southwest corners.
 */
package routing.google.models;

public class Bounds {
	private Location northeast;
	private Location southwest;

	public Location getNortheast() {
		return northeast;
	}

	public Location getSouthwest() {
		return southwest;
	}
}
