/*
 * Enumerates path-building and paint operations with stable numeric ids used in serialized
 * actions.
 */
package gr.dalleno.paintcodeandroidlib;

public enum PathAction {
	MOVE_TO(0), LINE_TO(1), CUBIC_TO(2), CLOSE(3), SET_FILL(4), SET_STROKE(5), ADD_RECT(6), ADD_ROUND_RECT(7);

	public int id;

	PathAction(int id) {
		this.id = id;
	}

	public static PathAction fromID(int id) {
		for (PathAction act : PathAction.values()) {
			if (act.id == id) {
				return act;
			}
		}
		// Unknown ids fall back to MOVE_TO instead of failing.
		return MOVE_TO;
	}
}
