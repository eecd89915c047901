/*
 * Holds one path-building step, a PathAction plus its arguments, and converts it to and from a
 * JSON object with the type id under kType and the arguments under kPoints.
 */
package gr.dalleno.paintcodeandroidlib;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Action {
	public Action() {
	}

	public static final String TYPE_KEY = "kType";
	public static final String POINTS_KEY = "kPoints";

	private PathAction type;
	private Object[] data;

	public Action(PathAction type, Object... data) {
		super();
		this.type = type;
		this.data = data;
	}

	public JSONObject toJSON() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put(TYPE_KEY, type.id);

		JSONArray pnts = new JSONArray();
		for (Object pi : data) {
			pnts.put(pi);
		}

		obj.put(POINTS_KEY, pnts);

		return obj;
	}

	public static Action fromJSON(JSONObject jsonObject) throws JSONException {
		Action action = new Action();

		// Ids that match no PathAction come back as MOVE_TO.
		action.type = PathAction.fromID(jsonObject.getInt(TYPE_KEY));

		JSONArray array = jsonObject.getJSONArray(POINTS_KEY);
		action.data = new Object[array.length()];
		for (int i = 0; i < action.data.length; i++) {
			// Every argument is read back as a Float, whatever type it was written with, so code
			// that reads the data casts entries to Float.
			action.data[i] = (float) array.getDouble(i);
		}

		return action;
	}

	public PathAction getType() {
		return type;
	}

	public Object[] getData() {
		return data;
	}
}
