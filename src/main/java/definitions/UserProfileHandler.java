package definitions;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Iterator;
import java.util.Map;

import map.MapWrapper;

import objects.Favorite;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user: the profile of the login reply, each value under the reply's own key, plus
 * the user's own settings and favourites, each under the name of its getter.
 */
public class UserProfileHandler {

    private static final String PREFERENCES = "UserProfileHandler";

    /** Keeps every value of the login reply; the user's own settings stay as they are. */
    public static void save_user_profile(Context context, JSONObject profile) {
        SharedPreferences.Editor editor = preferences(context).edit();
        Iterator<String> keys = profile.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            editor.putString(key, String.valueOf(profile.opt(key)));
        }
        editor.apply();
    }

    /** Logs what is saved, with the token and the password hidden. */
    public static void printer(Context context) {
        for (Map.Entry<String, ?> entry : preferences(context).getAll().entrySet()) {
            boolean secret = entry.getKey().equals("token") || entry.getKey().equals("user_open_pass");
            Log.i("UserProfileHandler", entry.getKey() + ": " + (secret ? "***" : entry.getValue()));
        }
    }

    public static String token(Context context) {
        return string(context, "token", "");
    }

    public static String mobile(Context context) {
        return string(context, "mobile", "");
    }

    public static String fname(Context context) {
        return string(context, "fname", "");
    }

    public static String sname(Context context) {
        return string(context, "sname", "");
    }

    public static String email(Context context) {
        return string(context, "email", "");
    }

    public static String promoCode(Context context) {
        return string(context, "promoCode", "");
    }

    /** ISO2 code of the country of the user's phone number, null when unknown. */
    public static String country(Context context) {
        return string(context, "country", null);
    }

    /** Symbol shown after amounts. */
    public static String Currency(Context context) {
        return string(context, "Currency", "");
    }

    /** Push registration id, "" when there is none. */
    public static String gcm_id(Context context) {
        return string(context, "gcm_id", "");
    }

    public static void save_gcm_id(Context context, String gcm_id) {
        save(context, "gcm_id", gcm_id);
    }

    /** The password as typed at the last successful login. */
    public static String user_open_pass(Context context) {
        return string(context, "user_open_pass", "");
    }

    public static void save_user_open_pass(Context context, String password) {
        save(context, "user_open_pass", password);
    }

    /** The chosen language as language_COUNTRY, e.g. "el_GR"; null when none was chosen. */
    public static String user_language(Context context) {
        return string(context, "user_language", null);
    }

    public static void save_user_language(Context context, String language) {
        save(context, "user_language", language);
    }

    /** "m" for miles, "kms" or "k" for kilometres; the server's units until the user picks. */
    public static String user_distance_metric(Context context) {
        return string(context, "user_distance_metric", ServerSettingHandler.distanceUnits(context));
    }

    public static void save_user_distance_metric(Context context, String metric) {
        save(context, "user_distance_metric", metric);
    }

    /** Minutes of notice before an appointment, one of the interval_minutes entries; null when unset. */
    public static String user_interval_time(Context context) {
        return string(context, "user_interval_time", null);
    }

    public static void save_user_interval_time(Context context, String minutes) {
        save(context, "user_interval_time", minutes);
    }

    public static boolean autologin(Context context) {
        return preferences(context).getBoolean("autologin", false);
    }

    public static void save_autologin(Context context, boolean autologin) {
        preferences(context).edit().putBoolean("autologin", autologin).apply();
    }

    /** Whether the map takes touches without unlocking it first. */
    public static boolean user_map_touch_enabled(Context context) {
        return preferences(context).getBoolean("user_map_touch_enabled", true);
    }

    public static void save_user_map_touch_enabled(Context context, boolean enabled) {
        preferences(context).edit().putBoolean("user_map_touch_enabled", enabled).apply();
    }

    /**
     * The chosen map; until the user picks one, the first type that the server offers, or
     * GOOGLE_MAPS when it names none.
     */
    public static MapWrapper.MapType user_map_type(Context context) {
        String name = string(context, "user_map_type", null);
        if (name == null) {
            name = ServerSettingHandler.mapTypes(context).split(",")[0].trim();
        }
        for (MapWrapper.MapType type : MapWrapper.MapType.values()) {
            if (type.name().equals(name))
                return type;
        }
        return MapWrapper.MapType.GOOGLE_MAPS;
    }

    public static void save_user_map_type(Context context, MapWrapper.MapType type) {
        save(context, "user_map_type", type.name());
    }

    /** The saved favourites in their saved order; none gives an empty array. */
    public static Favorite[] favorites(Context context) {
        try {
            JSONArray saved = new JSONArray(string(context, "favorites", "[]"));
            Favorite[] favorites = new Favorite[saved.length()];
            for (int i = 0; i < saved.length(); i++) {
                favorites[i] = new Favorite(saved.getJSONObject(i));
            }
            return favorites;
        } catch (JSONException e) {
            e.printStackTrace();
            return new Favorite[0];
        }
    }

    public static void save_favorites(Context context, Favorite[] favorites) {
        JSONArray saved = new JSONArray();
        for (Favorite favorite : favorites) {
            saved.put(favorite.toJSON());
        }
        save(context, "favorites", saved.toString());
    }

    private static String string(Context context, String key, String default_value) {
        return preferences(context).getString(key, default_value);
    }

    private static void save(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
