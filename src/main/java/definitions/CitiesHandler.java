package definitions;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The cities (dispatch centres) last received, each {id, name, support_sms, support_internet,
 * contact_us_url}.
 */
public class CitiesHandler {

    private static final String PREFERENCES = "CitiesHandler";

    public static void save_cities(Context context, JSONArray cities) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString("cities", cities.toString()).apply();
    }

    /** The saved cities; an empty array when none are saved. */
    public static JSONArray cities_jArray(Context context) {
        try {
            return new JSONArray(context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString("cities", "[]"));
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONArray();
        }
    }
}
