/*
 * Requests driving directions from a remote directions web service and turns the JSON reply into
 * the RouteResponseIQ model tree. requestRoute builds a query from the origin, destination, via
 * points and avoid options. It fetches that query on a new background thread, parses the reply
 * with a Gson instance wired to the nested deserializer classes, and reports to the listener from
 * that same thread. Maneuver narratives come back in English, and formatNarrative rewrites them
 * through a static table of phrase and word replacements loaded from string resources. The table
 * and its sorted key list are static and shared by every caller, and reloadNarratives must have
 * run before formatNarrative; the constructor runs it once.
 */
package routing.mapquest;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.lanleza.miscutils.R;
import com.mapquest.android.maps.BoundingBox;
import com.mapquest.android.maps.GeoPoint;

import comms.Comms;

import datacontractserialization.DataContractSerialization;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import routing.ManeuverTurnType;
import routing.OnRoutingCompletedListener;
import routing.RoutingService;
import routing.mapquest.models.InfoIQ;
import routing.mapquest.models.LegIQ;
import routing.mapquest.models.LocationIQ;
import routing.mapquest.models.ManeuverIQ;
import routing.mapquest.models.Route;
import routing.mapquest.models.RouteErrorIQ;
import routing.mapquest.models.RouteIQ;
import routing.mapquest.models.RouteResponseIQ;
import routing.mapquest.models.ShapeIQ;
import routing.mapquest.models.SignIQ;

public class MapQuestRoutingService extends RoutingService<RouteResponseIQ> {
    /**
     * The first placeholder takes the encoded query string and the second the API key passed in as
     * credentials.
     */
    private static final String base_url = "https://open.mapquestapi.com/directions/v2/route%s&key=%s";
    /**
     * Created lazily by sharedInstance; the Context given on any later call is not used.
     */
    private static MapQuestRoutingService _instance;
    /**
     * Keys of narratives ordered longest first by NarrativeKeySort; rebuilt by every
     * reloadNarratives call and null until the first one, so formatNarrative depends on it having
     * run.
     */
    private static ArrayList<String> keys;

    /**
     * Maps either a case-insensitive regex for a multi-word phrase or a bare single word to its
     * localized replacement text.
     */
    private static HashMap<String, String> narratives = new HashMap<String, String>();

    /**
     * Separators used to split a narrative into tokens for single-word keys; each is used as a
     * regex in split and written back with backslashes stripped.
     */
    private static final String[] TO_REPLACE = {" "};

    /**
     * Leaves the word unchanged, so single-word keys carry no regex flag and are matched with
     * equalsIgnoreCase in formatNarrative instead.
     */
    private static final String WHOLE_WORD_FORMAT = "%s";
    /**
     * Built once in the constructor with every custom deserializer below registered, and
     * afterwards only used for parsing.
     */
    private final Gson gson;

    /**
     * These helpers give defaults for absent keys: an empty string here, then false, 0 and 0
     * below; a present key holding a value of the wrong kind still throws from Gson's getAs
     * methods.
     */
    private String getString(JsonObject jsonObject, String key) {
        return jsonObject.has(key) ? jsonObject.get(key).getAsString() : "";
    }

    private boolean getBoolean(JsonObject jsonObject, String key) {
        return jsonObject.has(key) ? jsonObject.get(key).getAsBoolean() : false;
    }

    private int getInt(JsonObject jsonObject, String key) {
        return jsonObject.has(key) ? jsonObject.get(key).getAsInt() : 0;
    }

    private float getFloat(JsonObject jsonObject, String key) {
        return jsonObject.has(key) ? jsonObject.get(key).getAsFloat() : 0;
    }

    /**
     * Registers a deserializer for each model type so that nested context.deserialize calls go
     * through this class's code, then loads the narrative table; outside the package the instance
     * comes from sharedInstance.
     */
    MapQuestRoutingService(Context context) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(RouteResponseIQ.class, new RouteResponseDeserializer());
        gsonBuilder.registerTypeAdapter(RouteIQ.class, new RouteDeserializer());
        gsonBuilder.registerTypeAdapter(InfoIQ.class, new InfoDeserializer());
        gsonBuilder.registerTypeAdapter(LegIQ.class, new LegDeserializer());
        gsonBuilder.registerTypeAdapter(ShapeIQ.class, new ShapeDeserializer());
        gsonBuilder.registerTypeAdapter(ManeuverIQ.class, new ManeuverDeserializer());
        gsonBuilder.registerTypeAdapter(LocationIQ.class, new LocationDeserializer());
        gsonBuilder.registerTypeAdapter(GeoPoint.class, new GeoPointDeserializer());
        gsonBuilder.registerTypeAdapter(SignIQ.class, new SignDeserializer());
        gsonBuilder.registerTypeAdapter(BoundingBox.class, new BoundingBoxDeserializer());
        gsonBuilder.registerTypeAdapter(RouteErrorIQ.class, new RouteErrorDeserializer());

        gson = gsonBuilder.create();
        reloadNarratives(context);
    }

    /**
     * Returns the single shared instance, building it with the given Context on the first call
     * only.
     */
    public static MapQuestRoutingService sharedInstance(Context context) {
        if (_instance == null) {
            _instance = new MapQuestRoutingService(context);
        }
        return _instance;
    }

    /**
     * Runs the base class bookkeeping on the caller's thread, then does the network call and
     * parsing on a new thread, so it returns at once and the listener is always called from that
     * background thread.
     */
    @Override
    public void requestRoute(final String credentials, final LatLng origin, final LatLng destination, final JSONArray viaLocations, final boolean avoidMotorways,
                             final boolean avoidTolls, final boolean avoidFerries, final RoutingLanguage routingLanguage,
                             final RoutingUnitSystem routingUnitSystem, final RoutingMode routingMode, final OnRoutingCompletedListener<RouteResponseIQ> listener) {
        super.requestRoute(credentials, origin, destination, viaLocations, avoidMotorways, avoidTolls, avoidFerries, routingLanguage, routingUnitSystem, routingMode, listener);

        new Thread() {
            @Override
            public void run() {
                String output = null;

                // A fresh list on each call; each flag that is set adds one avoid option, so all
                // three flags set yield three avoids parameters.
                ArrayList<Route.RouteAvoids> avoids = new ArrayList<Route.RouteAvoids>();

                if (avoidTolls) {
                    avoids.add(Route.RouteAvoids.TOLL_ROAD);
                } else {
                    avoids.remove(Route.RouteAvoids.TOLL_ROAD);
                }

                if (avoidFerries) {
                    avoids.add(Route.RouteAvoids.FERRY);
                } else {
                    avoids.remove(Route.RouteAvoids.FERRY);
                }

                if (avoidMotorways) {
                    avoids.add(Route.RouteAvoids.LIMITED_ACCESS);
                } else {
                    avoids.remove(Route.RouteAvoids.LIMITED_ACCESS);
                }

                // Falls back to KM when no RouteUnit reports the requested unit system; the first
                // match in enum order wins.
                Route.RouteUnit unitSystem = Route.RouteUnit.KM;

                Route.RouteUnit[] routingUnitSystems = Route.RouteUnit.values();
                for (Route.RouteUnit l : routingUnitSystems) {
                    if (routingUnitSystem.equals(l.getRoutingUnitSystem())) {
                        unitSystem = l;
                        break;
                    }
                }

                // The same lookup for the route type, defaulting to fastest; the chosen constant's
                // enum name is sent as routeType.
                Route.RouteType routingTypeType = Route.RouteType.fastest;
                Route.RouteType[] routingTypeTypes = Route.RouteType.values();
                for (Route.RouteType l : routingTypeTypes) {
                    if (routingMode.equals(l.getRoutingMode())) {
                        routingTypeType = l;
                        break;
                    }
                }

                try {
                    Uri.Builder builder = new Uri.Builder();

                    // Via points are sent as the raw JSON array text; null leaves the parameter
                    // out.
                    if (viaLocations != null)
                        builder.appendQueryParameter("routeControlPointCollection", viaLocations.toString());

                    // Each avoid becomes its own repeated avoids parameter rather than one joined
                    // value.
                    for (Route.RouteAvoids avoids1 : avoids) {
                        builder.appendQueryParameter("avoids", avoids1.getOptionString());
                    }

                    builder.appendQueryParameter("unit", unitSystem.getSymbol());
                    builder.appendQueryParameter("routeType", routingTypeType.name());
                    builder.appendQueryParameter("doReverseGeocode", "false");
                    // Narratives are requested in English because the keys in the narrative table
                    // are English phrases.
                    builder.appendQueryParameter("locale", "en_US");
                    builder.appendQueryParameter("narrativeType", "text");
                    builder.appendQueryParameter("enhancedNarrative", "true");
                    builder.appendQueryParameter("shapeFormat", "raw");
                    builder.appendQueryParameter("generalize", "0");
                    builder.appendQueryParameter("timeType", "1");
                    builder.appendQueryParameter("drivingStyle", "2");
                    // Example: origin 40.5, -74.2 becomes an object whose latLng member holds lat
                    // 40.5 and lng -74.2, which the builder then percent-encodes as the from
                    // value.
                    builder.appendQueryParameter("from", formatLocations(origin));
                    builder.appendQueryParameter("to", formatLocations(destination));

                    // The builder holds only query parameters, so its text is the encoded query
                    // string placed right after the route path.
                    String url = String.format(base_url, builder.toString(), credentials);

                    // The API key is masked in the logged URL
                    debug(String.format(base_url, builder.toString(), "***"));

                    // A blocking call, which is why all of this runs off the calling thread; a
                    // null result is treated as failure below.
                    output = Comms.performGET(url);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                RouteResponseIQ routeResponse;
                try {
                    // No response body means failure; the listener gets an empty message and no
                    // response object.
                    if (output == null) {
                        routeResponse = new RouteResponseIQ();
                        InfoIQ info = new InfoIQ();
                        info.statusCode = 666;
                        info.messages = new ArrayList<String>();
                        info.messages.add("");
                        routeResponse.info = info;
                        listener.onRoutingFailed("");
                        return;
                    }
                    // Parsing starts in RouteResponseDeserializer, which hands each nested object
                    // to its own deserializer.
                    routeResponse = gson.fromJson(output, RouteResponseIQ.class);
                    // A status code of 0 means success; any other value reports the first service
                    // message, so an empty messages list throws and is reported by the catch below
                    // instead.
                    if (routeResponse.info.statusCode != 0) {
                        listener.onRoutingFailed(routeResponse.info.messages.get(0));
                        return;
                    }
                } catch (Exception e) {
                    listener.onRoutingFailed(e.getMessage());
                    return;
                }
                // Reached only for status 0; hands back the parsed tree together with the
                // credentials and this service.
                listener.onRoutingSucceeded(routeResponse, credentials, MapQuestRoutingService.this);
            }
        }.start();
    }


    /**
     * Builds the JSON location object that the from and to parameters expect; JSONObject.put
     * throws JSONException for NaN or infinite coordinates.
     */
    private static String formatLocations(final LatLng loc) throws JSONException {
        JSONObject locations = new JSONObject();
        JSONObject location = new JSONObject();
        location.put("lat", loc.latitude);
        location.put("lng", loc.longitude);
        locations.put("latLng", location);
        return locations.toString();
    }

    /**
     * Parses one route; like the other deserializers it is an inner, non-static class so it can
     * reach the outer default-giving helpers.
     */
    public class RouteDeserializer implements JsonDeserializer<RouteIQ> {
        @SuppressWarnings("unchecked")
        public RouteIQ deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            JsonObject jsonObject = json.getAsJsonObject();
            RouteIQ route = new RouteIQ();

            // A routeError that fails to parse, for example one missing message or errorCode, is
            // logged and left null, so the route is then parsed normally.
            try {
                route.routeError = context.deserialize(jsonObject.get("routeError"), RouteErrorIQ.class);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A positive errorCode returns the route with only routeError set; legs, locations,
            // shape and the scalar fields keep their defaults. A zero or negative code falls
            // through to a full parse.
            if (route.routeError != null && route.routeError.errorCode > 0) {
                return route;
            }
            
            route.legs = context.deserialize(jsonObject.get("legs"), new TypeToken<List<LegIQ>>() {
            }.getType());

            route.locations = context.deserialize(jsonObject.get("locations"), new TypeToken<List<LocationIQ>>() {
            }.getType());

            route.shape = context.deserialize(jsonObject.get("shape"), ShapeIQ.class);

            route.boundingBox = context.deserialize(jsonObject.get("boundingBox"), BoundingBox.class);

            // The same default as getFloat: 0 when distance is absent.
            route.distance = jsonObject.has("distance") ? jsonObject.get("distance").getAsFloat() : 0f;

            route.time = getInt(jsonObject, "time");

            route.hasFerry = getBoolean(jsonObject, "hasFerry");

            route.hasHighway = getBoolean(jsonObject, "hasHighway");

            route.hasTollRoad = getBoolean(jsonObject, "hasTollRoad");

            route.formattedTime = getString(jsonObject, "formattedTime");

            return route;
        }
    }

    /**
     * Parses one maneuver; only time is optional, and for any other missing field get returns
     * null, so the getAs call that follows throws and fails the whole parse.
     */
    public class ManeuverDeserializer implements JsonDeserializer<ManeuverIQ> {
        @SuppressWarnings("unchecked")
        public ManeuverIQ deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            JsonObject jsonObject = json.getAsJsonObject();
            ManeuverIQ maneuver = new ManeuverIQ();

            maneuver.time = getInt(jsonObject, "time");

            maneuver.distance = jsonObject.get("distance").getAsFloat();

            maneuver.narrative = jsonObject.get("narrative").getAsString();

            maneuver.signs = context.deserialize(jsonObject.get("signs"), new TypeToken<List<SignIQ>>() {
            }.getType());

            // startPoint goes through GeoPointDeserializer, while streets is read as a plain list
            // of strings.
            maneuver.startPoint = context.deserialize(jsonObject.get("startPoint"), GeoPoint.class);

            maneuver.streets = context.deserialize(jsonObject.get("streets"), new TypeToken<List<String>>() {
            }.getType());

            maneuver.transportMode = jsonObject.get("transportMode").getAsString();


            // The numeric turnType is mapped to a ManeuverTurnType constant by its id through the
            // shared enum-with-id lookup.
            maneuver.turnType = (ManeuverTurnType) DataContractSerialization.EnumWithIdUtils.fromId(ManeuverTurnType.class,
                    jsonObject.get("turnType").getAsInt());

            return maneuver;
        }
    }

    /**
     * Reads lat and lng as doubles into a new GeoPoint; both are required.
     */
    public class GeoPointDeserializer implements JsonDeserializer<GeoPoint> {
        public GeoPoint deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            JsonObject jsonObject = json.getAsJsonObject();

            double lat = jsonObject.get("lat").getAsDouble();
            double lng = jsonObject.get("lng").getAsDouble();

            GeoPoint geoPoint = new GeoPoint(lat, lng);
            return geoPoint;
        }
    }

    /**
     * Both fields are required; a missing one throws, and RouteDeserializer catches that.
     */
    public class RouteErrorDeserializer implements JsonDeserializer<RouteErrorIQ> {
        @SuppressWarnings("unchecked")
        public RouteErrorIQ deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            JsonObject jsonObject = json.getAsJsonObject();
            RouteErrorIQ routeError = new RouteErrorIQ();

            routeError.message = jsonObject.get("message").getAsString();
            routeError.errorCode = jsonObject.get("errorCode").getAsInt();

            return routeError;
        }
    }

    /**
     * Parses one sign; extraText, text and type are all required strings.
     */
    public class SignDeserializer implements JsonDeserializer<SignIQ> {
        public SignIQ deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            JsonObject jsonObject = json.getAsJsonObject();
            SignIQ sign = new SignIQ();

            sign.extraText = jsonObject.get("extraText").getAsString();

            sign.text = jsonObject.get("text").getAsString();

            sign.type = jsonObject.get("type").getAsString();


            return sign;
        }
    }

    /**
     * Parses the route shape; shapePoints is required, since a missing array leaves points null
     * and the loop throws.
     */
    public class ShapeDeserializer implements JsonDeserializer<ShapeIQ> {
        @SuppressWarnings("unchecked")
        public ShapeIQ deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            JsonObject jsonObject = json.getAsJsonObject();
            ShapeIQ shape = new ShapeIQ();

            List<Double> points = context.deserialize(jsonObject.get("shapePoints"), new TypeToken<List<Double>>() {
            }.getType());

            ArrayList<GeoPoint> shapePoints = new ArrayList<GeoPoint>();

            // Shape points come as a flat list of alternating latitude and longitude values
            for (int i = 0; i < points.size(); i += 2) {
                // Example: points [40.1, -75.2, 40.3, -75.4] give GeoPoints (40.1, -75.2) and
                // (40.3, -75.4); an odd count throws IndexOutOfBoundsException when reading the
                // last i + 1.
                shapePoints.add(new GeoPoint(points.get(i), points.get(i + 1)));
            }

            shape.shapePoints = shapePoints;

            return shape;
        }
    }

    /**
     * Keeps only the latLng point of a location, parsed by GeoPointDeserializer; no other location
     * field is read.
     */
    public class LocationDeserializer implements JsonDeserializer<LocationIQ> {
        public LocationIQ deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            JsonObject jsonObject = json.getAsJsonObject();
            LocationIQ location = new LocationIQ();

            location.latLng = context.deserialize(jsonObject.get("latLng"), GeoPoint.class);

            return location;
        }
    }

    /**
     * Fills the lr and ul points of a new BoundingBox from the JSON members of the same names via
     * GeoPointDeserializer.
     */
    public class BoundingBoxDeserializer implements JsonDeserializer<BoundingBox> {
        public BoundingBox deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            JsonObject jsonObject = json.getAsJsonObject();

            BoundingBox boundingBox = new BoundingBox();

            boundingBox.lr = context.deserialize(jsonObject.get("lr"), GeoPoint.class);

            boundingBox.ul = context.deserialize(jsonObject.get("ul"), GeoPoint.class);

            return boundingBox;
        }
    }

    /**
     * Parses one leg; its maneuvers go through ManeuverDeserializer, while time and distance
     * default to 0 when absent.
     */
    public class LegDeserializer implements JsonDeserializer<LegIQ> {
        @SuppressWarnings("unchecked")
        public LegIQ deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject jsonObject = json.getAsJsonObject();
            LegIQ leg = new LegIQ();

            leg.maneuvers = context.deserialize(jsonObject.get("maneuvers"), new TypeToken<List<ManeuverIQ>>() {
            }.getType());

            leg.time = getInt(jsonObject, "time");

            leg.distance = getFloat(jsonObject, "distance");

            return leg;
        }
    }

    /**
     * Parses the info block; the JSON key is lowercase statuscode and is required, while a missing
     * messages array leaves messages null.
     */
    public class InfoDeserializer implements JsonDeserializer<InfoIQ> {
        @SuppressWarnings("unchecked")
        public InfoIQ deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject jsonObject = json.getAsJsonObject();
            InfoIQ info = new InfoIQ();

            info.messages = context.deserialize(jsonObject.get("messages"), new TypeToken<List<String>>() {
            }.getType());

            info.statusCode = jsonObject.get("statuscode").getAsInt();

            return info;
        }

    }

    /**
     * Entry point for the whole reply; an absent info member stays null, which requestRoute then
     * reports as a failure through its catch.
     */
    public class RouteResponseDeserializer implements JsonDeserializer<RouteResponseIQ> {
        public RouteResponseIQ deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject jsonObject = json.getAsJsonObject();
            RouteResponseIQ routeResponse = new RouteResponseIQ();

            routeResponse.route = context.deserialize(jsonObject.get("route"), RouteIQ.class);

            routeResponse.info = context.deserialize(jsonObject.get("info"), InfoIQ.class);

            return routeResponse;
        }
    }

    /**
     * Delegates to formatNarrative, so the narrative table must already be loaded.
     */
    @Override
    public String translateDirection(String direction) {
        return formatNarrative(direction);
    }

    /**
     * Clears and refills the shared table from the given Context's strings, then rebuilds the
     * sorted key list. Multi-word phrases carry a (?i) prefix for case-insensitive regex matching,
     * while single words are stored bare.
     */
    public static void reloadNarratives(Context context) {
        narratives.clear();
        narratives.put("(?i)you have arrived at your destination", context.getString(R.string.YOU_HAVE_ARRIVED_AT_YOUR_DESTINATION));
        narratives.put("(?i)to take the ramp", context.getString(R.string.TO_TAKE_THE_RAMP));
        narratives.put("(?i)take the exit", context.getString(R.string.TAKE_THE_EXIT));
        narratives.put("(?i)to take", context.getString(R.string.TO_TAKE));
        narratives.put("(?i)unnamed road", context.getString(R.string.UNNAMED_ROAD));
        putWholeWord(context, "southeast",R.string.SOUTHEAST);
        putWholeWord(context, "northeast",R.string.NORTHEAST);
        putWholeWord(context, "southwest",R.string.SOUTHWEST);
        putWholeWord(context, "northwest",R.string.NORTHWEST);
        putWholeWord(context, "north",R.string.NORTH);
        putWholeWord(context, "east",R.string.EAST);
        putWholeWord(context, "west",R.string.WEST);
        putWholeWord(context, "south",R.string.SOUTH);
        putWholeWord(context, "keep",R.string.KEEP);
        putWholeWord(context, "street",R.string.STREET);
        putWholeWord(context, "avenue",R.string.AVENUE);
        narratives.put("(?i)stay straight", context.getString(R.string.STAY_STRAIGHT));
        narratives.put("(?i)portions toll", context.getString(R.string.PORTIONS_TOLL));
        narratives.put("(?i)take the 1st", context.getString(R.string.TAKE_THE_1st));
        narratives.put("(?i)take the 2nd", context.getString(R.string.TAKE_THE_2nd));
        narratives.put("(?i)take the 3rd", context.getString(R.string.TAKE_THE_3rd));
        narratives.put("(?i)Take the ramp", context.getString(R.string.TAKE_THE_RAMP));
        narratives.put("(?i)via exit", context.getString(R.string.VIA_EXIT));
        narratives.put("(?i)onto ramp", context.getString(R.string.ONTO_RAMP));
        narratives.put("(?i)ring road", context.getString(R.string.RING_ROAD));
        narratives.put("(?i)to stay", context.getString(R.string.TO_STAY));
        putWholeWord(context, "u-turn",R.string.U_TURN);
        putWholeWord(context, "slight",R.string.SLIGHT);
        putWholeWord(context, "toward",R.string.TOWARD);
        putWholeWord(context, "right",R.string.RIGHT);
        putWholeWord(context, "merge",R.string.MERGE);
        putWholeWord(context, "becomes",R.string.BECOMES);
        putWholeWord(context, "sharp",R.string.empty_string);
        putWholeWord(context, "ramp",R.string.RAMP);
        putWholeWord(context, "turn",R.string.TURN);
        putWholeWord(context, "left",R.string.LEFT);
        putWholeWord(context, "take",R.string.TAKE);
        putWholeWord(context, "onto",R.string.ONTO);
        narratives.put("(?i)to go", context.getString(R.string.TO_GO));
        putWholeWord(context, "on",R.string.ON);
        narratives.put("(?i)start out going", context.getString(R.string.START_OUT));

        // Example ordering: "(?i)to take the ramp" (20 characters) sorts ahead of "(?i)to take"
        // (11), so the longer phrase is rewritten before its prefix can be.
        keys = new ArrayList<String>(narratives.keySet());
        Collections.sort(keys, new NarrativeKeySort());
    }

    /**
     * Stores the word through WHOLE_WORD_FORMAT, so the key is the bare word and formatNarrative
     * handles it as a single-word key.
     */
    private static void putWholeWord(Context context, String wordToLookFor, int replacement) {
        narratives.put(String.format(WHOLE_WORD_FORMAT, wordToLookFor), context.getString(replacement));
    }

    /**
     * Tags are replaced with spaces and runs of spaces shortened, then every key is applied in
     * sorted order. Multi-word keys are regex replacements bounded by word breaks, and single-word
     * keys replace only whole tokens that equal the key, ignoring case. Later, shorter keys also
     * run over text that was already substituted.
     */
    public static String formatNarrative(String narrative) {
        // Example: "Turn <b>left</b> onto Main" becomes "Turn  left  onto Main" after tag removal
        // and then "Turn left onto Main".
        String s = narrative.replaceAll("<[^>]*>", " ").trim().replace("   ", " ").replace("  ", " ");

        for (String key : keys) {
            // A key with no space counts as one word, so "u-turn" takes the token path.
            boolean isOneWord = key.split(" ").length == 1;

            if (!isOneWord) {
                // The key already carries (?i), so with the \b anchors "(?i)to go" matches "To go"
                // but not the "to go" inside "toto go".
                s = s.replaceAll("\\b" + key + "\\b", narratives.get(key));
            } else {
                for (String toReplace : TO_REPLACE) {
                    // Splits on a single space; a token with punctuation attached, such as
                    // "left,", does not equal "left" and is kept as it is.
                    String[] comps = s.split(toReplace);

                    String replacement = narratives.get(key);
                    StringBuilder stringBuilder = new StringBuilder();

                    for (String comp : comps) {
                        if (comp.equalsIgnoreCase(key)) {
                            stringBuilder.append(replacement);
                        } else {
                            stringBuilder.append(comp);
                        }
                        // Each token is followed by the separator, and the trailing one is trimmed
                        // away afterwards.
                        stringBuilder.append(toReplace.replace("\\", ""));
                    }

                    s = stringBuilder.toString().trim();
                }
            }
        }

        return s;
    }

    // Sorts keys longest first, so longer phrases are replaced before their parts
    private static class NarrativeKeySort implements Comparator<String> {
        /**
         * Negating the ascending length comparison puts longer keys first; equal lengths compare
         * as 0, and because Collections.sort is stable, ties keep the key set's iteration order.
         */
        public int compare(final String lhs, final String rhs) {
            return Integer.valueOf(lhs.length()).compareTo(Integer.valueOf(rhs.length())) * -1;
        }
    }
}
