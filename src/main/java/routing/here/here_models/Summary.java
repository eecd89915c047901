/*
 * Totals of one HERE route; a missing distance stays null, while a missing baseTime reads as 0.
 */
package routing.here.here_models;

import java.util.List;

public class Summary {
	// metres
	private Double distance;
	// seconds
	private int baseTime;
	private List<String> flags;

	public Double getDistance() {
		return distance;
	}

	public int getBaseTime() {
		return baseTime;
	}

	public List<String> getFlags() {
		return flags;
	}
}
