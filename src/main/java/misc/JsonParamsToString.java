package misc;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Turns request parameters into query text. Values go in as they are, so callers encode them first.
 */
public class JsonParamsToString {

    /**
     * Gives "&k1=v1&k2=v2..." in the object's key order, "" for no keys. Callers turn the first '&'
     * into '?' when the text starts the query.
     */
    public static String convertToString(JSONObject params) {
        StringBuilder builder = new StringBuilder();
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            builder.append('&').append(key).append('=').append(params.opt(key));
        }
        return builder.toString();
    }
}
