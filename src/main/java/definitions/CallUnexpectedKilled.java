package definitions;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The call that was running when the app last stopped, so it can be resumed: its id ("" for none)
 * and the time it was placed (0 for none).
 */
public class CallUnexpectedKilled {

    private static final String PREFERENCES = "CallUnexpectedKilled";

    public static String killed_call_id(Context context) {
        return preferences(context).getString("killed_call_id", "");
    }

    public static void save_killed_call_id(Context context, String call_id) {
        preferences(context).edit().putString("killed_call_id", call_id).apply();
    }

    /** Milliseconds since the epoch. */
    public static long killed_time(Context context) {
        return preferences(context).getLong("killed_time", 0L);
    }

    public static void save_killed_time(Context context, long time_millis) {
        preferences(context).edit().putLong("killed_time", time_millis).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
