package definitions;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server settings: the serv_info (or serv_grp_info) reply kept as it came, each value under the
 * reply's own key, and read back by the getter of that name. A key the reply lacks gives the
 * getter's default.
 */
public class ServerSettingHandler {

    private static final String PREFERENCES = "ServerSettingHandler";

    /**
     * Replaces the saved settings with those of this reply. Values are kept as their JSON text, so
     * a JSON null reads back as the text "null".
     */
    public static void save_server_settings(Context context, JSONObject settings) {
        SharedPreferences.Editor editor = preferences(context).edit().clear();
        Iterator<String> keys = settings.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            editor.putString(key, String.valueOf(settings.opt(key)));
        }
        editor.apply();
    }

    /** Base URL of the dispatch server, ending in "/"; requests append a page such as postfix_url. */
    public static String web_server_url(Context context) {
        return string(context, "web_server_url", "");
    }

    /** The client page of web_server_url that takes calltype/tp requests. */
    public static String postfix_url(Context context) {
        return string(context, "postfix_url", "");
    }

    /** A further settings server; empty or "null" when this server is the one to use. */
    public static String smartaxiURL(Context context) {
        return string(context, "smartaxiURL", "");
    }

    public static String mapBoxToken(Context context) {
        return string(context, "mapBoxToken", "");
    }

    /** Comma-separated MapWrapper.MapType names the server offers, e.g. "MAPBOX,GOOGLE_MAPS". */
    public static String mapTypes(Context context) {
        return string(context, "mapTypes", "");
    }

    /** Date pattern with dd, mm and yyyy in any case, e.g. "dd/mm/yyyy". */
    public static String dateFormat(Context context) {
        return string(context, "dateFormat", "dd/mm/yyyy");
    }

    /** "kms" (or "k") for kilometres, "m" for miles. */
    public static String distanceUnits(Context context) {
        return string(context, "distanceUnits", "kms");
    }

    /** Language code of the app when the user chose none, e.g. "el". */
    public static String defaultLanguage(Context context) {
        return string(context, "defaultLanguage", "");
    }

    public static String paypalVendorID(Context context) {
        return string(context, "paypalVendorID", "");
    }

    public static String paypalVendorIDLive(Context context) {
        return string(context, "paypalVendorIDLive", "");
    }

    public static boolean paypalLive(Context context) {
        return bool(context, "paypalLive");
    }

    public static boolean citiesEnabled(Context context) {
        return bool(context, "citiesEnabled");
    }

    public static boolean paymentEnabled(Context context) {
        return bool(context, "paymentEnabled");
    }

    public static boolean campaignsEnabled(Context context) {
        return bool(context, "campaignsEnabled");
    }

    public static boolean sms_call_enabled(Context context) {
        return bool(context, "sms_call_enabled");
    }

    public static boolean fbInviteEnabled(Context context) {
        return bool(context, "fbInviteEnabled");
    }

    public static boolean contactDriverEnabled(Context context) {
        return bool(context, "contactDriverEnabled");
    }

    public static boolean ratingEnabled(Context context) {
        return bool(context, "ratingEnabled");
    }

    /** Longitude of the map's start position, in micro-degrees. */
    public static int DefaultGeoX(Context context) {
        return (int) number(context, "DefaultGeoX", 0);
    }

    /** Latitude of the map's start position, in micro-degrees. */
    public static int DefaultGeoY(Context context) {
        return (int) number(context, "DefaultGeoY", 0);
    }

    /** Metres from the map centre to the user's position beyond which a call is refused. */
    public static int call_max_distance(Context context) {
        return (int) number(context, "call_max_distance", 10000);
    }

    /** Seconds a call waits for results before it gives up. */
    public static int cancelCallTimeout(Context context) {
        return (int) number(context, "cancelCallTimeout", 60);
    }

    /** Metres of the first search radius for taxis. */
    public static int first_radius(Context context) {
        return (int) number(context, "first_radius", 0);
    }

    /** Metres from the pick-up within which a coming taxi counts as arrived. */
    public static Integer switch_to_app_cust_dist(Context context) {
        return (int) number(context, "switch_to_app_cust_dist", 100);
    }

    /**
     * The share text of entry index in language lang. The setting is a JSON array of objects that
     * map language codes to texts; a missing entry or language gives "".
     */
    public static String share_link(Context context, int index, String lang) {
        return localized(context, "share_link", index, lang);
    }

    /** The share title, kept like share_link. */
    public static String share_title(Context context, int index, String lang) {
        return localized(context, "share_title", index, lang);
    }

    private static String localized(Context context, String key, int index, String lang) {
        try {
            JSONObject texts = new JSONArray(string(context, key, "[]")).optJSONObject(index);
            return texts == null ? "" : texts.optString(lang, "");
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    private static String string(Context context, String key, String default_value) {
        return preferences(context).getString(key, default_value);
    }

    /** "true" in any case or "1" is true; anything else, or no value, false. */
    private static boolean bool(Context context, String key) {
        String value = preferences(context).getString(key, "false");
        return Boolean.parseBoolean(value) || value.equals("1");
    }

    /** A missing or null value gives default_value. */
    private static double number(Context context, String key, double default_value) {
        String value = preferences(context).getString(key, "null");
        return value.equals("null") ? default_value : Double.parseDouble(value);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
