/*
 * Gson adapter that turns a maneuver JSON string into a Maneuver through valueOfCode, and writes a
 * Maneuver back as its hyphenated code. sharedInstance registers it for step parsing.
 */
package routing.google.models;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class ManeuverTypeConverter implements JsonSerializer<Maneuver>, JsonDeserializer<Maneuver> {

	private static final String TAG = ManeuverTypeConverter.class.getSimpleName();

	@Override
	public Maneuver deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		String code = json.getAsString();
        return Maneuver.valueOfCode(code);
	}

	@Override
	public JsonElement serialize(Maneuver src, Type typeOfSrc, JsonSerializationContext context) {
		// Writes the API code instead of the enum name, so a round trip restores the same
		// constant.
		return context.serialize(src.getCode());
	}
}
