/*
 * Converts Action enum values to and from JSON strings for Gson. deserialize looks up the constant
 * whose name equals the string, mapping "continue" to conti_nue, and serialize writes the
 * constant's name as a JSON string.
 */
package routing.here.here_models;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class ActionTypeConverter implements JsonSerializer<Action>, JsonDeserializer<Action> {
    public Action deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        String string = json.getAsString();

        // "continue" is a Java keyword, so the enum constant has a different name
        if(string != null && string.equals("continue")) return Action.conti_nue;

        // Text that matches no constant name exactly makes valueOf throw IllegalArgumentException.
        return Action.valueOf(string);
    }

    public JsonElement serialize(Action src, Type typeOfSrc, JsonSerializationContext context) {
        return context.serialize(src.name());
    }
}
