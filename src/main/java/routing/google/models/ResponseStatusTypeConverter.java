/*
 * Gson adapter for ResponseStatus that uses the enum constant names directly, so a status string
 * must match a constant name exactly.
 */
package routing.google.models;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class ResponseStatusTypeConverter implements JsonSerializer<ResponseStatus>, JsonDeserializer<ResponseStatus> {

    @Override
    public ResponseStatus deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // valueOf throws for an unknown status; in requestRoute that exception lands in the catch
        // and is reported as a failure.
        return ResponseStatus.valueOf(json.getAsString());
    }

    @Override
    public JsonElement serialize(ResponseStatus src, Type typeOfSrc, JsonSerializationContext context) {
        return context.serialize(src.name());
    }
}
