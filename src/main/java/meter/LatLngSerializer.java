/*
 * Gson adapter that writes a LatLng as a two-element JSON array and reads the same shape back.
 */
package meter;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class LatLngSerializer implements JsonSerializer<LatLng>, JsonDeserializer<LatLng> {
    @Override
    public JsonElement serialize(LatLng src, Type typeOfSrc, JsonSerializationContext context) {
        final JsonArray array = new JsonArray();
        // Latitude comes first: (37.9, 23.7) becomes [37.9,23.7], and deserialize reads index 0 as
        // latitude.
        array.add(src.latitude);
        array.add(src.longitude);
        return array;
    }

    @Override
    public LatLng deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // Input that isn't an array, or has fewer than two elements, throws instead of yielding a
        // LatLng.
        LatLng latLng = new LatLng(
                json.getAsJsonArray().get(0).getAsDouble(),
                json.getAsJsonArray().get(1).getAsDouble()
        );
        return latLng;
    }
}
