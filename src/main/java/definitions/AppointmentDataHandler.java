package definitions;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The appointment being edited: appointment_id plus the call details in CallDataHandler's keys.
 */
public class AppointmentDataHandler {

    private static final String PREFERENCES = "AppointmentDataHandler";

    public static void save_appointment_data(Context context, JSONObject data) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString("appointment_data", data.toString()).apply();
    }

    /** The saved appointment, or an empty object when none is saved. */
    public static JSONObject appointment_data(Context context) {
        try {
            return new JSONObject(context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString("appointment_data", "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
