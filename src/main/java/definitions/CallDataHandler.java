package definitions;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The call being made: the pick-up found under the map pin, and the details of the call request
 * (pick_up_address, pick_up_city, note, pick_up_long, pick_up_lat, taxis_num, pass_num,
 * destination, adjusted_address_num and, with a destination, dest_lat and dest_lng).
 */
public class CallDataHandler {

    private static final String PREFERENCES = "CallDataHandler";

    /** The saved request details; an empty object when none are saved. */
    public static JSONObject call_taxi_data(Context context) {
        try {
            return new JSONObject(preferences(context).getString("call_taxi_data", "{}"));
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    public static void save_call_taxi_data(Context context, JSONObject data) {
        // The request's own pick-up (a repeated call's) is the one sent and shown for it.
        preferences(context).edit().putString("call_taxi_data", data.toString())
                .putString("pick_up_address", data.optString("pick_up_address", pick_up_address(context)))
                .putString("pick_up_city", data.optString("pick_up_city", pick_up_city(context))).apply();
    }

    /** Street and number of the pick-up. */
    public static String pick_up_address(Context context) {
        return preferences(context).getString("pick_up_address", "");
    }

    public static void save_pick_up_address(Context context, String address) {
        preferences(context).edit().putString("pick_up_address", address).apply();
    }

    public static String pick_up_city(Context context) {
        return preferences(context).getString("pick_up_city", "");
    }

    public static void save_pick_up_city(Context context, String city) {
        preferences(context).edit().putString("pick_up_city", city).apply();
    }

    /** Pick-up latitude in micro-degrees. */
    public static int pick_up_lat_int(Context context) {
        return preferences(context).getInt("pick_up_lat_int", 0);
    }

    public static void save_pick_up_lat_int(Context context, int lat) {
        preferences(context).edit().putInt("pick_up_lat_int", lat).apply();
    }

    /** Pick-up longitude in micro-degrees. */
    public static int pick_up_long_int(Context context) {
        return preferences(context).getInt("pick_up_long_int", 0);
    }

    public static void save_pick_up_long_int(Context context, int lng) {
        preferences(context).edit().putInt("pick_up_long_int", lng).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
