// Stand-in for the taxi dispatch server the app talks to (client.aspx, Campains.aspx, payments.aspx,
// voicemail.aspx, Images/, map tiles, map catalogs, tariffs): a small in-memory HTTP server on localhost.
package dispatchstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The dispatch server. Start it with {@link #start(int)} (port 0 picks a free port) or from the command
 * line: {@code java -cp target/classes dispatchstub.DispatchServer [port]} (default 8089). Everything it
 * knows lives in memory: users, taxis (placed around the positions asked about), calls and their rides,
 * appointments, ratings, payments, points and voice mails. Every answer is computed from the request and
 * that state.
 */
public final class DispatchServer {

    public static final int DEFAULT_PORT = 8089;
    /** The seeded user: phone prefix, phone and password (the app sends the password's md5). */
    public static final String SEED_PREFIX = "30";
    public static final String SEED_PHONE = "6900000000";
    public static final String SEED_PASSWORD = "1234";

    static final double DEFAULT_LAT = 37.983810, DEFAULT_LNG = 23.727539;
    static final int CALL_MAX_DISTANCE_M = 10000;
    static final int FIRST_RADIUS_M = 3000;
    static final int ZONE_RADIUS_M = 8000;
    static final int TAXIS_AROUND = 6;
    static final double IDLE_SPEED_MPS = 6, IDLE_CIRCLE_M = 250;
    static final String[] CAR_TYPE_NAMES = {"Taxi", "Van", "Accessible"};
    static final int[] SEATS = {4, 8, 4};

    /** Time from a call to its drivers' acceptance. */
    public volatile long acceptDelayMs = 3000;
    /** Time a taxi waits at the pick-up before the passenger is on board. */
    public volatile long boardingDelayMs = 15000;
    /** Speed of a taxi on a job. */
    public volatile double speedMps = 12;

    private final HttpServer http;
    private final ExecutorService executor;
    private final int port;
    private volatile File dataDir;

    private final Random random = new Random(1);
    private final SecureRandom tokens = new SecureRandom();
    private final Map<String, User> usersByPhone = new LinkedHashMap<>();
    private final Map<String, User> usersByToken = new HashMap<>();
    private final List<Zone> zones = new ArrayList<>();
    private final List<Taxi> taxis = new ArrayList<>();
    private final Map<Long, Call> calls = new LinkedHashMap<>();
    private final Map<Long, Ride> rides = new HashMap<>();
    private final Map<String, byte[]> voicemails = new HashMap<>();
    private long nextId = 100001;
    private int voicemailCounter = 0;

    private DispatchServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "dispatchstub");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        this.port = http.getAddress().getPort();
        String dir = System.getProperty("dispatchstub.dataDir");
        dataDir = new File(dir != null ? dir : "dispatchstub-data");
        seed();
    }

    /** Starts a server on localhost:port (0 = any free port) and returns it. */
    public static DispatchServer start(int port) throws IOException {
        DispatchServer server = new DispatchServer(port);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return port;
    }

    /** "http://localhost:&lt;port&gt;/", the web server URL the settings hand out. */
    public String baseUrl() {
        return "http://localhost:" + port + "/";
    }

    /** Folder whose maps/mapsforge, maps/graphhopper and files/ sub-folders are served. */
    public void setDataDir(File dir) {
        dataDir = dir;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        DispatchServer server = start(port);
        System.out.println("Dispatch server on " + server.baseUrl() + "client.aspx (user +" + SEED_PREFIX + " "
                + SEED_PHONE + ", password " + SEED_PASSWORD + ")");
    }

    // ---------------------------------------------------------------- state

    static final class User {
        String prefix, phone, passMd5, fname, sname, email, country, lang, gcm, token, promoCode;
        int status; // 0 active, 1 blocked, -2 pending
        int pointsTotal, pointsUsed;
        final List<Map<String, Object>> claims = new ArrayList<>();
        final java.util.Set<String> creditedActions = new java.util.HashSet<>();
    }

    static final class Zone {
        int id;
        String name, phone, email;
        double lat, lng;
        final List<double[]> ring = new ArrayList<>();
    }

    final class Taxi {
        String no, fname, lname, phone, plate, model;
        int driverId, vehType;
        double homeLat, homeLng, phase;
        long epoch;
        Ride ride;

        double[] idlePos(long t) {
            double angle = phase + IDLE_SPEED_MPS * ((t - epoch) / 1000.0) / IDLE_CIRCLE_M;
            return Geo.offset(homeLat, homeLng, IDLE_CIRCLE_M * Math.cos(angle), IDLE_CIRCLE_M * Math.sin(angle));
        }

        double[] pos(long t) {
            return ride != null ? ride.pos(t) : idlePos(t);
        }

        int orient(long t) {
            double[] a = pos(t - 1000), b = pos(t);
            if (Geo.distance(a[0], a[1], b[0], b[1]) < 0.5) {
                a = pos(t);
                b = pos(t + 1000);
            }
            return Geo.bearing(a[0], a[1], b[0], b[1]);
        }

        /** Leaves the taxi circling from where it is at t. */
        void release(long t) {
            double[] p = pos(t);
            ride = null;
            phase = random.nextDouble() * 2 * Math.PI;
            double[] home = Geo.offset(p[0], p[1], -IDLE_CIRCLE_M * Math.cos(phase), -IDLE_CIRCLE_M * Math.sin(phase));
            homeLat = home[0];
            homeLng = home[1];
            epoch = t;
        }
    }

    static final class Call {
        long id;
        User user;
        boolean appointment, cancelled, dispatched, noTaxi;
        String when; // appointment time as sent (yyyy/M/d H:m)
        String clientCallId, phone, road, municipality, roadNo, note, destination, passenger, payment = "";
        double lat, lng;
        Double destLat, destLng;
        int taxisNum, passengers, vehType;
        long created, acceptAt;
        final List<Ride> rides = new ArrayList<>();
        final List<String> messages = new ArrayList<>();
    }

    final class Ride {
        long id;
        Call call;
        Taxi taxi;
        double startLat, startLng, endLat, endLng;
        long acceptedAt, arriveAt, pickupAt, doneAt;
        boolean cancelled;
        Integer ratingDriver, ratingTaxi;
        int paymentStatus;
        double cost;

        /** 1 coming, 2 waiting at the pick-up, 3 passenger on board. */
        int status(long t) {
            return t < arriveAt ? 1 : t < pickupAt ? 2 : 3;
        }

        double[] pos(long t) {
            if (t < arriveAt) return lerp(startLat, startLng, call.lat, call.lng, (double) (t - acceptedAt) / Math.max(1, arriveAt - acceptedAt));
            if (t < pickupAt) return new double[] {call.lat, call.lng};
            return lerp(call.lat, call.lng, endLat, endLng, (double) (t - pickupAt) / Math.max(1, doneAt - pickupAt));
        }
    }

    static double[] lerp(double lat1, double lng1, double lat2, double lng2, double f) {
        f = Math.max(0, Math.min(1, f));
        return new double[] {lat1 + (lat2 - lat1) * f, lng1 + (lng2 - lng1) * f};
    }

    private void seed() {
        User u = new User();
        u.prefix = SEED_PREFIX;
        u.phone = SEED_PHONE;
        u.passMd5 = md5(SEED_PASSWORD);
        u.fname = "Demo";
        u.sname = "User";
        u.email = "demo@localhost";
        u.country = "GR";
        u.lang = "en";
        u.promoCode = "DEMO1";
        addUser(u);
        zoneAt(DEFAULT_LAT, DEFAULT_LNG).name = "Athens";
        ensureTaxisAround(DEFAULT_LAT, DEFAULT_LNG, System.currentTimeMillis());
    }

    private void addUser(User u) {
        u.token = newToken();
        usersByPhone.put(u.prefix + u.phone, u);
        usersByToken.put(u.token, u);
    }

    private String newToken() {
        byte[] b = new byte[16];
        tokens.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** The zone holding (lat, lng); a new one is opened around the point when none does. */
    private Zone zoneAt(double lat, double lng) {
        for (Zone z : zones) if (Geo.inside(z.ring, lat, lng)) return z;
        Zone z = new Zone();
        z.id = zones.size() + 1;
        z.name = "Area " + z.id;
        z.phone = String.format(Locale.US, "55501%02d", z.id);
        z.email = "center" + z.id + "@localhost";
        z.lat = lat;
        z.lng = lng;
        for (int i = 0; i <= 6; i++) {
            double a = Math.PI / 3 * (i % 6);
            z.ring.add(Geo.offset(lat, lng, ZONE_RADIUS_M * Math.cos(a), ZONE_RADIUS_M * Math.sin(a)));
        }
        zones.add(z);
        return z;
    }

    /** Puts taxis around (lat, lng) until TAXIS_AROUND have their beat within FIRST_RADIUS_M. */
    private void ensureTaxisAround(double lat, double lng, long now) {
        zoneAt(lat, lng);
        int near = 0;
        for (Taxi t : taxis) if (Geo.distance(lat, lng, t.homeLat, t.homeLng) < FIRST_RADIUS_M) near++;
        String[] first = {"Nikos", "Maria", "Giorgos", "Eleni", "Kostas", "Anna", "Petros", "Sofia"};
        String[] last = {"Pappas", "Georgiou", "Nikolaou", "Ioannou", "Dimitriou", "Vasileiou"};
        String[][] models = {{"Toyota Prius", "Skoda Octavia", "Hyundai Ioniq"}, {"Mercedes Vito", "Ford Tourneo"}, {"VW Caddy Maxi"}};
        int[] typeCycle = {1, 1, 1, 2, 1, 3};
        for (; near < TAXIS_AROUND; near++) {
            Taxi t = new Taxi();
            int n = taxis.size();
            t.no = String.valueOf(1001 + n);
            t.driverId = 501 + n;
            t.vehType = typeCycle[n % typeCycle.length];
            t.fname = first[random.nextInt(first.length)];
            t.lname = last[random.nextInt(last.length)];
            t.phone = String.format(Locale.US, "555%04d", 200 + n);
            t.plate = String.format(Locale.US, "TAX-%04d", 1001 + n);
            String[] m = models[t.vehType - 1];
            t.model = m[random.nextInt(m.length)];
            double r = 300 + random.nextDouble() * (FIRST_RADIUS_M * 0.6);
            double a = random.nextDouble() * 2 * Math.PI;
            double[] home = Geo.offset(lat, lng, r * Math.cos(a), r * Math.sin(a));
            t.homeLat = home[0];
            t.homeLng = home[1];
            t.phase = random.nextDouble() * 2 * Math.PI;
            t.epoch = now;
            taxis.add(t);
        }
    }

    /** Brings calls and taxis up to time now: due calls get their drivers, finished rides free them. */
    private void tick(long now) {
        for (Call c : calls.values()) {
            if (!c.appointment && !c.cancelled && !c.dispatched && now >= c.acceptAt) dispatch(c, now);
        }
        for (Taxi t : taxis) {
            if (t.ride != null && now >= t.ride.doneAt) t.release(t.ride.doneAt);
        }
    }

    private void dispatch(Call c, long now) {
        c.dispatched = true;
        ensureTaxisAround(c.lat, c.lng, c.acceptAt);
        List<Taxi> free = new ArrayList<>();
        for (Taxi t : taxis) {
            if (t.ride != null || (c.vehType > 0 && t.vehType != c.vehType)) continue;
            double[] p = t.pos(c.acceptAt);
            if (Geo.distance(p[0], p[1], c.lat, c.lng) <= CALL_MAX_DISTANCE_M) free.add(t);
        }
        free.sort((a, b) -> {
            double[] pa = a.pos(c.acceptAt), pb = b.pos(c.acceptAt);
            return Double.compare(Geo.distance(pa[0], pa[1], c.lat, c.lng), Geo.distance(pb[0], pb[1], c.lat, c.lng));
        });
        for (int i = 0; i < Math.min(c.taxisNum, free.size()); i++) {
            Taxi t = free.get(i);
            Ride r = new Ride();
            r.id = nextId++;
            r.call = c;
            r.taxi = t;
            double[] p = t.pos(c.acceptAt);
            r.startLat = p[0];
            r.startLng = p[1];
            r.endLat = c.destLat != null ? c.destLat : c.lat;
            r.endLng = c.destLng != null ? c.destLng : c.lng;
            r.acceptedAt = c.acceptAt;
            r.arriveAt = r.acceptedAt + (long) (1000 * Geo.distance(p[0], p[1], c.lat, c.lng) / speedMps);
            r.pickupAt = r.arriveAt + boardingDelayMs;
            double rideM = Geo.distance(c.lat, c.lng, r.endLat, r.endLng);
            r.doneAt = r.pickupAt + Math.max(60000, (long) (1000 * rideM / speedMps));
            r.cost = fare(rideM, r.pickupAt);
            t.ride = r;
            c.rides.add(r);
            rides.put(r.id, r);
        }
        c.noTaxi = c.rides.isEmpty();
    }

    // ---------------------------------------------------------------- tariffs and fares

    static final float FLAG_FARE = 3.50f, PER_METRE_DAY = 0.00090f, PER_METRE_NIGHT = 0.00160f, MINIMUM_FARE = 4.00f;

    /** Night tariff from 00:00 to 05:00. */
    static boolean night(long t) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        return c.get(Calendar.HOUR_OF_DAY) < 5;
    }

    static double fare(double metres, long t) {
        double f = FLAG_FARE + metres * (night(t) ? PER_METRE_NIGHT : PER_METRE_DAY);
        return Math.round(Math.max(MINIMUM_FARE, f) * 100) / 100.0;
    }

    private Map<String, Object> tariffsJson() {
        List<Object> list = new ArrayList<>();
        for (Zone z : zones) {
            String poly = Geo.encode(z.ring);
            list.add(tariff(z.id * 10 + 1, z.name + " day", "Ημερήσια " + z.name, 5, 0, 0, 0, PER_METRE_DAY, z.id == 1, 0, poly, "#3366cc"));
            list.add(tariff(z.id * 10 + 2, z.name + " night", "Νυχτερινή " + z.name, 0, 0, 5, 0, PER_METRE_NIGHT, false, 1, poly, "#cc3366"));
        }
        return Json.obj("Result", "OK", "Error", "", "ErrorCode", 0,
                "currencySymbol", "€", "currencyCode", "EUR", "priceFormat", "%.2f €", "tariffs", list);
    }

    private static Map<String, Object> tariff(int id, String en, String el, int sh, int sm, int eh, int em, float perMetre,
                                              boolean main, int priority, String poly, String color) {
        List<Object> extras = new ArrayList<>();
        extras.add(extra(id * 10 + 1, 0, false, true, 0.40f, 0, 0, 0, 0, false, "Luggage", "Αποσκευή"));
        extras.add(extra(id * 10 + 2, 0, false, false, 3.90f, 0, 0, 0, 0, false, "Airport", "Αεροδρόμιο"));
        extras.add(extra(id * 10 + 3, 5, true, false, 0, 0.0030f, 0, 0, 5, false, "Waiting", "Αναμονή"));
        extras.add(extra(id * 10 + 4, 4, false, false, 0.10f, 0, 0, 0, 0, true, "Tip", "Φιλοδώρημα"));
        return Json.obj("id", id, "startHour", sh, "startMinute", sm, "endHour", eh, "endMinute", em,
                "flagFare", FLAG_FARE, "farePerDistance", perMetre, "minimumFare", MINIMUM_FARE,
                "minimumFareDistance", 0.0f, "tipPercentage", 0.10, "main", main, "debugColor", color,
                "priority", priority, "extras", extras, "titles", texts(en, el), "boundingPolyline", poly);
    }

    private static Map<String, Object> extra(int id, int type, boolean required, boolean multiple, float fare, float perSecond,
                                             float perMetre, float minSpeed, float maxSpeed, boolean tip, String en, String el) {
        return Json.obj("id", id, "required", required, "fixed", type == 0, "multiple", multiple, "type", type,
                "fare", fare, "amountType", 0, "minSpeed", minSpeed, "maxSpeed", maxSpeed, "farePerSecond", perSecond,
                "farePerDistance", perMetre, "isTip", tip, "include_intips", false, "showType", 0,
                "descriptions", texts(en, el));
    }

    private static List<Object> texts(String en, String el) {
        List<Object> l = new ArrayList<>();
        l.add(Json.obj("langCode", "en", "text", en));
        l.add(Json.obj("langCode", "el", "text", el));
        return l;
    }

    // ---------------------------------------------------------------- HTTP

    private static final class Req {
        final HttpExchange ex;
        final Map<String, String> q = new HashMap<>();

        Req(HttpExchange ex) {
            this.ex = ex;
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    if (pair.isEmpty()) continue;
                    int i = pair.indexOf('=');
                    String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
                    q.put(decode(k).toLowerCase(Locale.US), decode(v));
                }
            }
        }

        /** Parameter by case-insensitive name, "" when missing. */
        String p(String name) {
            String v = q.get(name.toLowerCase(Locale.US));
            return v == null ? "" : v;
        }

        int i(String name, int def) {
            try {
                return Integer.parseInt(p(name).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        long l(String name, long def) {
            try {
                return Long.parseLong(p(name).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Req r = new Req(ex);
            String path = ex.getRequestURI().getPath();
            String lower = path.toLowerCase(Locale.US);
            if (lower.equals("/") || lower.endsWith("/client.aspx")) client(r);
            else if (lower.endsWith("/campains.aspx")) campaigns(r);
            else if (lower.endsWith("/payments.aspx")) payments(r);
            else if (lower.endsWith("/voicemail.aspx")) voicemail(r);
            else if (lower.endsWith("/tariffs.aspx")) tariffs(r);
            else if (lower.endsWith("/contact.aspx")) contact(r);
            else if (lower.startsWith("/images/")) image(r, path.substring(8));
            else if (lower.startsWith("/tiles/")) tile(r, path.substring(7));
            else if (lower.startsWith("/driver/")) driverFiles(r, path.substring(8));
            else if (lower.startsWith("/files/")) dataFile(r, new File(dataDir, "files"), path.substring(7));
            else if (lower.equals("/app")) html(r, "Taxi", "<p>The taxi app.</p>");
            else send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    private static void json(Req r, Object o) throws IOException {
        send(r.ex, 200, "application/json; charset=utf-8", Json.write(o).getBytes(StandardCharsets.UTF_8));
    }

    private static void text(Req r, String s) throws IOException {
        send(r.ex, 200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    private static void html(Req r, String title, String body) throws IOException {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
        send(r.ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static void notFound(Req r) throws IOException {
        send(r.ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- client.aspx

    private void client(Req r) throws IOException, InterruptedException {
        String calltype = r.p("calltype");
        switch (calltype.toLowerCase(Locale.US)) {
            case "serv_info":
            case "serv_grp_info": json(r, settings(r)); return;
            case "loginv2": json(r, login(r)); return;
            case "forgotv2": json(r, forgot(r)); return;
            case "registerv2": json(r, register(r)); return;
            case "referrers_json": json(r, referrers()); return;
            case "setdevice": json(r, setDevice(r)); return;
            case "centers_json": json(r, centers()); return;
            case "rate": text(r, rate(r)); return;
            case "call": break;
            default: json(r, Json.obj("resultCode", 2, "Result", "ERROR", "Error", "unknown calltype " + calltype)); return;
        }
        String tp = r.p("tp").toLowerCase(Locale.US);
        switch (tp) {
            case "near_json": json(r, nearby(r)); return;
            case "cost": text(r, cost(r)); return;
            case "sc": text(r, storeCall(r, false)); return;
            case "sa": text(r, storeCall(r, true)); return;
            case "cr_json": json(r, callResults(r)); return;
            case "gp_json": json(r, positions(r)); return;
            case "cc": text(r, cancelCall(r)); return;
            case "ca": text(r, cancelAppointment(r)); return;
            case "msg": text(r, message(r)); return;
            case "lc": json(r, listCalls(r)); return;
            case "la": json(r, listAppointments(r)); return;
            case "ci_json": json(r, callInfo(r)); return;
            case "pay": text(r, pay(r)); return;
            default: text(r, "ERROR\r\nunknown tp " + tp);
        }
    }

    private synchronized Map<String, Object> settings(Req r) {
        String base = baseUrl();
        // share_link / share_title: entry 0 for sharing, 1 for inviting, each by language code.
        List<Object> links = List.of(Json.obj("en", base + "app", "el", base + "app"),
                Json.obj("en", base + "app?invite=1", "el", base + "app?invite=1"));
        List<Object> titles = List.of(Json.obj("en", "Get a taxi with the app", "el", "Κλείστε ταξί με την εφαρμογή"),
                Json.obj("en", "Join me on the taxi app", "el", "Ελάτε στην εφαρμογή ταξί"));
        Zone home = zones.get(0);
        return Json.obj("resultCode", 0, "sid", r.p("sid"), "gid", r.p("gid").isEmpty() ? "-1" : r.p("gid"),
                "web_server_url", base, "postfix_url", "client.aspx", "smartaxiURL", "",
                "mapBoxToken", "", "mapTypes", "CUSTOM_OSM,GOOGLE_MAPS,MAPBOX",
                "paypalVendorID", "", "paypalVendorIDLive", "", "paypalLive", false,
                "dateFormat", "dd/mm/yyyy", "distanceUnits", "kms", "defaultLanguage", "en",
                "citiesEnabled", true, "paymentEnabled", true, "campaignsEnabled", true, "sms_call_enabled", true,
                "fbInviteEnabled", false, "contactDriverEnabled", true, "ratingEnabled", true,
                "DefaultGeoX", Geo.micro(home.lng), "DefaultGeoY", Geo.micro(home.lat),
                "call_max_distance", CALL_MAX_DISTANCE_M, "cancelCallTimeout", 120, "first_radius", FIRST_RADIUS_M,
                "switch_to_app_cust_dist", 100, "share_link", links, "share_title", titles);
    }

    private static Map<String, Object> profile(User u) {
        return Json.obj("resultCode", 0, "token", u.token, "mobile", u.phone, "prefix", u.prefix, "fname", u.fname,
                "sname", u.sname, "email", u.email, "promoCode", u.promoCode, "country", u.country,
                "user_language", u.lang, "Currency", "€");
    }

    private static String prefix(Req r) {
        return r.p("prefix").replace("+", "").trim();
    }

    private synchronized Map<String, Object> login(Req r) {
        User u = usersByPhone.get(prefix(r) + r.p("phone").trim());
        if (u == null || !u.passMd5.equalsIgnoreCase(r.p("pass").trim())) return Json.obj("resultCode", -3);
        if (u.status != 0) return Json.obj("resultCode", u.status);
        if (!r.p("gcm").isEmpty()) u.gcm = r.p("gcm");
        if (!r.p("lang").isEmpty()) u.lang = r.p("lang");
        return profile(u);
    }

    /** Resets the password to a new 4-digit code and hands it back (ClientActivationMethod CODE). */
    private synchronized Map<String, Object> forgot(Req r) {
        User u = usersByPhone.get(prefix(r) + r.p("phone").trim());
        if (u == null) return Json.obj("resultCode", -3);
        if (u.status != 0) return Json.obj("resultCode", u.status);
        String code = String.format(Locale.US, "%04d", random.nextInt(10000));
        u.passMd5 = md5(code);
        return Json.obj("resultCode", 0, "ClientActivationMethod", "CODE", "passCode", code);
    }

    private synchronized Map<String, Object> register(Req r) {
        String key = prefix(r) + r.p("phone").trim();
        if (r.p("phone").trim().isEmpty() || r.p("pass").trim().isEmpty()) return Json.obj("resultCode", 2);
        if (usersByPhone.containsKey(key)) return Json.obj("resultCode", -1);
        User u = new User();
        u.prefix = prefix(r);
        u.phone = r.p("phone").trim();
        u.passMd5 = r.p("pass").trim().toLowerCase(Locale.US);
        u.fname = r.p("fname");
        u.sname = r.p("sname");
        u.email = r.p("email");
        u.country = r.p("country");
        u.lang = r.p("lang").isEmpty() ? "en" : r.p("lang");
        u.gcm = r.p("gcm");
        u.promoCode = "P" + (usersByPhone.size() + 1);
        addUser(u);
        User referrer = null;
        for (User o : usersByPhone.values()) if (o.promoCode.equalsIgnoreCase(r.p("refID"))) referrer = o;
        if (referrer != null) credit(referrer, "invite:" + u.prefix + u.phone, 20);
        return profile(u);
    }

    /** Users who can be named as referrer at registration, by their promo code. */
    private synchronized Map<String, Object> referrers() {
        List<Object> l = new ArrayList<>();
        for (User u : usersByPhone.values()) l.add(Json.obj("id", u.promoCode, "name", u.fname + " " + u.sname));
        return Json.obj("resultCode", 0, "Referrers", l);
    }

    /** Device registration: username = prefix+phone (or phone), password plain or md5. */
    private synchronized Map<String, Object> setDevice(Req r) {
        String name = r.p("username").trim();
        User u = usersByPhone.get(name);
        if (u == null) for (User o : usersByPhone.values()) if (o.phone.equals(name)) u = o;
        String pass = r.p("password").trim();
        if (u == null || !(u.passMd5.equalsIgnoreCase(pass) || u.passMd5.equals(md5(pass))))
            return Json.obj("resultcode", -3, "errormsg", "wrong username or password", "smartaxiURL", "");
        return Json.obj("resultcode", 0, "errormsg", "", "smartaxiURL", "");
    }

    private synchronized Map<String, Object> centers() {
        List<Object> l = new ArrayList<>();
        for (Zone z : zones)
            l.add(Json.obj("id", String.valueOf(z.id), "city", z.name, "phoneno", z.phone, "email", z.email,
                    "support_sms", true, "support_internet", true, "contact_us_url", baseUrl() + "contact.aspx?center=" + z.id));
        return Json.obj("resultCode", 0, "Centers", l);
    }

    private synchronized void contact(Req r) throws IOException {
        int id = r.i("center", 1);
        if (id < 1 || id > zones.size()) {
            notFound(r);
            return;
        }
        Zone z = zones.get(id - 1);
        html(r, z.name, "<p>Phone: " + z.phone + "</p><p>Email: " + z.email + "</p>");
    }

    private User user(Req r) {
        return usersByToken.get(r.p("token").trim());
    }

    // ---------------------------------------------------------------- taxis and calls

    private synchronized Map<String, Object> nearby(Req r) {
        User u = user(r);
        if (u == null) return Json.obj("Result", "ERROR", "Error", "invalid token");
        long now = System.currentTimeMillis();
        tick(now);
        double lat = r.i("posY", Geo.micro(DEFAULT_LAT)) / 1e6, lng = r.i("posX", Geo.micro(DEFAULT_LNG)) / 1e6;
        ensureTaxisAround(lat, lng, now);
        int vehType = r.i("vehType", -1);
        Map<String, Object> out = Json.obj("Result", "OK", "show_car_types", true);
        if (Boolean.parseBoolean(r.p("get_vehtypes"))) {
            List<Object> areas = new ArrayList<>(), types = new ArrayList<>(), ids = new ArrayList<>();
            double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
            for (Zone z : zones) {
                areas.add(Json.obj("id", z.id, "name", z.name, "poly", Geo.encode(z.ring)));
                ids.add(z.id);
                for (double[] p : z.ring) {
                    minLat = Math.min(minLat, p[0]);
                    maxLat = Math.max(maxLat, p[0]);
                    minLng = Math.min(minLng, p[1]);
                    maxLng = Math.max(maxLng, p[1]);
                }
            }
            for (int t = 1; t <= CAR_TYPE_NAMES.length; t++)
                types.add(Json.obj("vehType", t, "name", CAR_TYPE_NAMES[t - 1], "picker_image", baseUrl() + "Images/CarType_" + t + ".png",
                        "areas_allow", ids, "areas_reject", new ArrayList<>()));
            out.put("carTypes", Json.obj("areas", areas, "cartypes", types, "min_lat", Geo.micro(minLat),
                    "min_lng", Geo.micro(minLng), "max_lat", Geo.micro(maxLat), "max_lng", Geo.micro(maxLng)));
        }
        List<Object> list = new ArrayList<>();
        for (Taxi t : taxis) {
            if (t.ride != null || (vehType > 0 && t.vehType != vehType)) continue;
            double[] p = t.pos(now);
            double d = Geo.distance(lat, lng, p[0], p[1]);
            if (d > FIRST_RADIUS_M) continue;
            Map<String, Object> m = taxiJson(t, now);
            m.put("mask", 0);
            m.put("vehType", String.valueOf(t.vehType));
            m.put("estTime", String.valueOf(Math.max(1, (int) Math.ceil(d / speedMps))));
            list.add(m);
        }
        out.put("taxis", list);
        return out;
    }

    private Map<String, Object> taxiJson(Taxi t, long now) {
        double[] p = t.pos(now);
        List<double[]> track = new ArrayList<>();
        for (long back = 10000; back >= 0; back -= 2500) track.add(t.pos(now - back));
        return Json.obj("taxino", t.no, "lat", Geo.micro(p[0]), "lng", Geo.micro(p[1]), "orient", t.orient(now),
                "date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(now)),
                "linuxTime", now / 1000, "valid", true, "poly", Geo.encode(track));
    }

    /** Fare for the trip between the two points (micro-degrees); dist (metres) when longer than the straight line. */
    private synchronized String cost(Req r) {
        if (user(r) == null) return "ERROR";
        int sx = r.i("startX", Integer.MIN_VALUE), sy = r.i("startY", Integer.MIN_VALUE);
        int ex = r.i("endX", Integer.MIN_VALUE), ey = r.i("endY", Integer.MIN_VALUE);
        if (sx == Integer.MIN_VALUE || sy == Integer.MIN_VALUE || ex == Integer.MIN_VALUE || ey == Integer.MIN_VALUE) return "ERROR";
        double metres = Math.max(r.i("dist", 0), Geo.distance(sy / 1e6, sx / 1e6, ey / 1e6, ex / 1e6));
        return String.format(Locale.US, "%.2f", fare(metres, System.currentTimeMillis()));
    }

    /** tp=sc (call now) and tp=sa (appointment; aid edits an existing one). Answers "OK\r\n&lt;id&gt;". */
    private synchronized String storeCall(Req r, boolean appointment) {
        User u = user(r);
        if (u == null) return "ERROR\r\ninvalid token";
        int gx = r.i("gx", Integer.MIN_VALUE), gy = r.i("gy", Integer.MIN_VALUE);
        if (gx == Integer.MIN_VALUE || gy == Integer.MIN_VALUE) return "ERROR\r\nno position";
        long now = System.currentTimeMillis();
        tick(now);
        Call c = null;
        if (appointment && !r.p("aid").isEmpty()) {
            c = calls.get(r.l("aid", -1));
            if (c == null || c.user != u || !c.appointment || c.cancelled) return "ERROR\r\nno such appointment";
        }
        if (c == null) {
            c = new Call();
            c.id = nextId++;
            c.user = u;
            c.created = now;
            calls.put(c.id, c);
        }
        c.appointment = appointment;
        c.when = r.p("dt");
        c.clientCallId = r.p("clientcallid");
        c.phone = r.p("cp");
        c.road = r.p("rnm");
        c.municipality = r.p("mn");
        c.roadNo = r.p("rn");
        c.note = r.p("cm");
        c.destination = r.p("dn");
        c.passenger = r.p("pn");
        c.lat = gy / 1e6;
        c.lng = gx / 1e6;
        int dLat = r.i("dest_lat", Integer.MIN_VALUE), dLng = r.i("dest_lng", Integer.MIN_VALUE);
        c.destLat = dLat == Integer.MIN_VALUE ? null : dLat / 1e6;
        c.destLng = dLng == Integer.MIN_VALUE ? null : dLng / 1e6;
        c.taxisNum = Math.max(1, r.i("tn", 1));
        c.passengers = Math.max(1, r.i("pass_no", 1));
        c.vehType = r.i("vt", -1);
        c.acceptAt = now + acceptDelayMs;
        if (!r.p("gcm").isEmpty()) u.gcm = r.p("gcm");
        if (!r.p("push").isEmpty()) u.gcm = r.p("push");
        if (!appointment) ensureTaxisAround(c.lat, c.lng, now);
        return "OK\r\n" + c.id;
    }

    private Map<String, Object> callResults(Req r) throws InterruptedException {
        long id = r.l("cids", -1);
        long wait;
        synchronized (this) {
            Call c = calls.get(id);
            if (c == null || c.appointment || c.user != user(r)) return Json.obj("response", 0);
            wait = c.acceptAt - System.currentTimeMillis();
        }
        // The app asks again at once on "response 2", so an answer waits up to 2 s for the drivers.
        if (wait > 0) Thread.sleep(Math.min(wait, 2000));
        synchronized (this) {
            tick(System.currentTimeMillis());
            Call c = calls.get(id);
            if (c.cancelled) return Json.obj("response", 0);
            if (!c.dispatched) return Json.obj("response", 2);
            List<Object> results = new ArrayList<>();
            if (c.noTaxi) results.add(Json.obj("call_res", 30, "taxi", ""));
            for (Ride ride : c.rides) {
                if (ride.cancelled) continue;
                Taxi t = ride.taxi;
                results.add(Json.obj("call_res", 1, "taxi", t.no, "lic_no", t.plate, "model", t.model,
                        "call_ID", String.valueOf(ride.id), "driverid", String.valueOf(t.driverId), "FName", t.fname,
                        "LName", t.lname, "phone", t.phone));
            }
            if (results.isEmpty()) return Json.obj("response", 0);
            return Json.obj("response", 1, "Results", results);
        }
    }

    private synchronized Map<String, Object> positions(Req r) {
        User u = user(r);
        if (u == null) return Json.obj("result", "ERROR");
        long now = System.currentTimeMillis();
        tick(now);
        List<Ride> asked = new ArrayList<>();
        for (String s : r.p("CallID").split(",")) {
            Ride ride = rides.get(parseLong(s));
            if (ride != null && ride.call.user == u) asked.add(ride);
        }
        if (asked.isEmpty()) return Json.obj("result", "ERROR");
        boolean active = false;
        List<Object> list = new ArrayList<>();
        for (Ride ride : asked) {
            active |= !ride.cancelled;
            Map<String, Object> m = taxiJson(ride.taxi, now);
            if (!ride.cancelled && ride.taxi.ride != ride) { // ride over: the taxi is reported where it left the passenger
                double[] p = ride.pos(ride.doneAt);
                m.put("lat", Geo.micro(p[0]));
                m.put("lng", Geo.micro(p[1]));
            }
            m.put("callStatus", 1);
            m.put("taxiStatus", ride.cancelled ? 254 : ride.status(now)); // a cancelled ride stays listed, as finished
            m.put("PhoneNumber", ride.taxi.phone);
            list.add(m);
        }
        return Json.obj("result", "OK", "callStatus", active ? "OK" : "CANCELLED", "taxis", list);
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Cancels a whole call (its id) or one taxi of it (that ride's id); a passenger already on board stays. */
    private synchronized String cancelCall(Req r) {
        User u = user(r);
        if (u == null) return "ERROR";
        long now = System.currentTimeMillis();
        tick(now);
        long id = r.l("CallID", -1);
        Call c = calls.get(id);
        List<Ride> targets = new ArrayList<>();
        if (c != null && c.user == u && !c.appointment) {
            if (c.cancelled) return "ERROR";
            targets.addAll(c.rides);
        } else {
            Ride ride = rides.get(id);
            if (ride == null || ride.call.user != u || ride.cancelled) return "ERROR";
            targets.add(ride);
            c = ride.call;
        }
        int cancelled = 0;
        for (Ride ride : targets) {
            if (ride.cancelled || ride.status(now) == 3) continue;
            ride.cancelled = true;
            if (ride.taxi.ride == ride) ride.taxi.release(now);
            cancelled++;
        }
        boolean allGone = true;
        for (Ride ride : c.rides) allGone &= ride.cancelled;
        if (allGone) c.cancelled = true;
        return cancelled > 0 || c.rides.isEmpty() ? "OK" : "ERROR";
    }

    private synchronized String cancelAppointment(Req r) {
        Call c = calls.get(r.l("aid", -1));
        if (c == null || !c.appointment || c.user != user(r) || c.cancelled) return "ERROR";
        c.cancelled = true;
        return "OK";
    }

    /** A message to the drivers of a call; taxi may list several taxi numbers. */
    private synchronized String message(Req r) {
        User u = user(r);
        if (u == null || r.p("msg").isEmpty()) return "ERROR";
        List<String> nos = new ArrayList<>();
        for (String s : r.p("taxi").split(",")) if (!s.trim().isEmpty()) nos.add(s.trim());
        long id = r.l("callID", -1);
        Call c = calls.get(id);
        if (c == null && rides.containsKey(id)) c = rides.get(id).call;
        int sent = 0;
        for (Call call : c != null ? List.of(c) : calls.values()) {
            if (call.user != u) continue;
            for (Ride ride : call.rides) {
                if (nos.contains(ride.taxi.no)) {
                    call.messages.add(ride.taxi.no + "|" + r.p("msgCateg") + "|" + r.p("msg"));
                    sent++;
                }
            }
        }
        return sent > 0 ? "OK" : "ERROR";
    }

    private static String isoDate(long t) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).format(new Date(t));
    }

    /** "yyyy/M/d H:m" as sent with an appointment, as ISO; the text itself when it does not parse. */
    private static String appointmentDate(Call c) {
        try {
            return isoDate(new SimpleDateFormat("yyyy/M/d H:m", Locale.US).parse(c.when).getTime());
        } catch (Exception e) {
            return isoDate(c.created);
        }
    }

    private static int roadNo(Call c) {
        try {
            return Integer.parseInt(c.roadNo.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static String average(Call c, boolean driver) {
        int n = 0, sum = 0;
        for (Ride ride : c.rides) {
            Integer v = driver ? ride.ratingDriver : ride.ratingTaxi;
            if (v != null) {
                n++;
                sum += v;
            }
        }
        return n == 0 ? "" : String.format(Locale.US, "%.1f", (double) sum / n);
    }

    private String resultText(Call c) {
        if (c.appointment) return c.cancelled ? "Cancelled" : "Scheduled";
        List<String> nos = new ArrayList<>();
        for (Ride ride : c.rides) if (!ride.cancelled) nos.add(ride.taxi.no);
        if (!nos.isEmpty()) return String.join(", ", nos);
        if (c.cancelled) return "Cancelled";
        return c.noTaxi ? "No taxi found" : "Waiting";
    }

    /** The user's calls and appointments, newest first, at most top; callid other than -1 lists older ones only. */
    private synchronized Map<String, Object> listCalls(Req r) {
        User u = user(r);
        if (u == null) return Json.obj("status", "ERROR");
        tick(System.currentTimeMillis());
        long before = r.l("callid", -1);
        int top = r.i("top", 20);
        List<Call> mine = new ArrayList<>();
        for (Call c : calls.values()) if (c.user == u && (before < 0 || c.id < before)) mine.add(0, c);
        List<Object> list = new ArrayList<>();
        for (Call c : mine.subList(0, Math.min(top, mine.size()))) {
            list.add(Json.obj("CallID", String.valueOf(c.id), "date", c.appointment ? appointmentDate(c) : isoDate(c.created),
                    "RoadName", c.road, "Municipality", c.municipality, "IsRantevou", c.appointment, "Result", resultText(c),
                    "Destination", c.destination, "rating_driver", average(c, true), "rating_taxi", average(c, false),
                    "payment", c.payment, "GeoX", String.format(Locale.US, "%.6f", c.lng),
                    "GeoY", String.format(Locale.US, "%.6f", c.lat), "RoadNo", roadNo(c)));
        }
        return Json.obj("status", "OK", "Calls", list);
    }

    /** The user's appointments (not cancelled), newest first. app_status "1" once its time has passed. */
    private synchronized Map<String, Object> listAppointments(Req r) {
        User u = user(r);
        if (u == null) return Json.obj("status", "ERROR");
        List<Object> list = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Call c : calls.values()) {
            if (c.user != u || !c.appointment || c.cancelled) continue;
            String date = appointmentDate(c);
            boolean past;
            try {
                past = new SimpleDateFormat("yyyy/M/d H:m", Locale.US).parse(c.when).getTime() < now;
            } catch (Exception e) {
                past = false;
            }
            list.add(0, Json.obj("id", String.valueOf(c.id), "date", date, "pick_address", c.road, "address_num", c.municipality,
                    "note", c.note, "lng", String.valueOf(Geo.micro(c.lng)), "lat", String.valueOf(Geo.micro(c.lat)),
                    "taxi_num", String.valueOf(c.taxisNum), "destination", c.destination, "app_status", past ? "1" : "0",
                    "RoadNo", roadNo(c)));
        }
        return Json.obj("status", "OK", "Appointments", list);
    }

    /** Rating: action=get lists the call's drivers as "OK\r\nid~taxi~name~surname~phone" lines; action=set stores one. */
    private synchronized String rate(Req r) {
        User u = user(r);
        if (u == null) return "ERROR";
        tick(System.currentTimeMillis());
        long id = r.l("callid", -1);
        Call c = calls.get(id);
        if (c == null && rides.containsKey(id)) c = rides.get(id).call;
        if (c == null || c.user != u) return "ERROR";
        if ("set".equalsIgnoreCase(r.p("action"))) {
            int d = r.i("ratingDriver", 0), t = r.i("ratingTaxi", 0);
            if (d < 1 || d > 5 || t < 1 || t > 5) return "ERROR";
            for (Ride ride : c.rides) {
                if (ride.taxi.no.equals(r.p("taxino")) && String.valueOf(ride.taxi.driverId).equals(r.p("driverId"))) {
                    ride.ratingDriver = d;
                    ride.ratingTaxi = t;
                    return "OK";
                }
            }
            return "ERROR";
        }
        StringBuilder sb = new StringBuilder("OK");
        for (Ride ride : c.rides) {
            if (ride.cancelled) continue;
            Taxi t = ride.taxi;
            sb.append("\r\n").append(t.driverId).append('~').append(t.no).append('~').append(t.fname).append('~')
                    .append(t.lname).append('~').append(t.phone);
        }
        return sb.toString();
    }

    /** Details of the rides of the calls in cids (call or ride ids, comma separated). */
    private synchronized Map<String, Object> callInfo(Req r) {
        User u = user(r);
        if (u == null) return Json.obj("response", 0);
        long now = System.currentTimeMillis();
        tick(now);
        List<Object> list = new ArrayList<>();
        for (String s : r.p("cids").split(",")) {
            long id = parseLong(s);
            List<Ride> found = new ArrayList<>();
            if (calls.containsKey(id)) found.addAll(calls.get(id).rides);
            else if (rides.containsKey(id)) found.add(rides.get(id));
            for (Ride ride : found) {
                if (ride.cancelled || ride.call.user != u) continue;
                Taxi t = ride.taxi;
                list.add(Json.obj("CallID", String.valueOf(ride.call.id), "call_ID", String.valueOf(ride.id),
                        "taxi", t.no, "driverid", String.valueOf(t.driverId), "FName", t.fname, "LName", t.lname,
                        "phone", t.phone, "lic_no", t.plate, "model", t.model, "taxiStatus", ride.status(now),
                        "payment_status", ride.paymentStatus, "cost", ride.cost, "currency", "EUR"));
            }
        }
        if (list.isEmpty()) return Json.obj("response", 0);
        return Json.obj("response", 1, "callInfo", list);
    }

    /** Records a payment made for a call (cid): the JSON is kept as the call's payment and its rides count as paid. */
    private synchronized String pay(Req r) {
        User u = user(r);
        long id = r.l("cid", -1);
        Call c = calls.get(id);
        if (c == null && rides.containsKey(id)) c = rides.get(id).call;
        if (u == null || c == null || c.user != u || r.p("json").isEmpty()) return "ERROR";
        c.payment = r.p("json");
        for (Ride ride : c.rides) if (!ride.cancelled) ride.paymentStatus = 1;
        return "OK";
    }

    // ---------------------------------------------------------------- Campains.aspx

    private void credit(User u, String action, int pts) {
        u.creditedActions.add(action);
        u.pointsTotal += pts;
        u.claims.add(Json.obj("action", action, "pts", pts, "date", isoDate(System.currentTimeMillis())));
    }

    private void campaigns(Req r) throws IOException {
        String tp = r.p("tp").toLowerCase(Locale.US);
        if (tp.equals("get")) json(r, campaignList(r));
        else if (tp.equals("credit")) json(r, claimPoints(r));
        else json(r, Json.obj("resultCode", 2));
    }

    static final int[][] RANKS = {{1, 0, 99}, {2, 100, 499}, {3, 500, 100000}};
    static final String[][] RANK_NAMES = {{"Bronze", "Χάλκινο"}, {"Silver", "Ασημένιο"}, {"Gold", "Χρυσό"}};

    private synchronized Map<String, Object> campaignList(Req r) {
        User u = user(r);
        if (u == null) return Json.obj("resultCode", 1);
        int rank = 0;
        while (rank < RANKS.length - 1 && u.pointsTotal > RANKS[rank][2]) rank++;
        boolean el = r.p("lang").startsWith("el");
        Map<String, Object> rankJson = Json.obj("id", RANKS[rank][0], "RankName", RANK_NAMES[rank][el ? 1 : 0],
                "image_url", baseUrl() + "Images/Rank_" + RANKS[rank][0] + ".png", "pointsMin", RANKS[rank][1],
                "pointsMax", RANKS[rank][2], "RankName_EN", RANK_NAMES[rank][0], "RankName_EL", RANK_NAMES[rank][1]);
        long now = System.currentTimeMillis();
        String start = isoDate(now - 30L * 86400000), end = isoDate(now + 60L * 86400000);
        List<Object> list = new ArrayList<>();
        list.add(campaign(1, "Points for every ride", "Πόντοι σε κάθε διαδρομή", el, 1, start, end, u.claims, null));
        list.add(campaign(2, "Invite a friend", "Προσκαλέστε έναν φίλο", el, 2, start, end, new ArrayList<>(), u.promoCode));
        return Json.obj("resultCode", 0, "rank", rankJson, "points_total", u.pointsTotal, "points_used", u.pointsUsed,
                "campaigns", list);
    }

    private Map<String, Object> campaign(int id, String en, String el, boolean greek, int type, String start, String end,
                                         List<Map<String, Object>> claims, String promo) {
        String url = baseUrl() + "app?campaign=" + id;
        return Json.obj("id", id, "ShowOnFirstScreen", id == 1, "CampaignName", en, "date_start", start, "date_end", end,
                "active", true, "CampaignURL", url, "CampaignImg", baseUrl() + "Images/Campaign_" + id + ".png",
                "CampaignTerms", url + "&terms=1", "CampaignType", type, "TargetGroupID", null, "TargetSex", null,
                "TargetAgeGroup", null, "TargetLocationLng", null, "TargetLocationLat", null, "TargetLocationDistMeters", null,
                "TargetUsserGroup", null, "TargetUserRank", null, "pointsToActivate", null, "pointsCost", null,
                "MultiClaimMaxCount", null, "claims", new ArrayList<Object>(claims), "locName", greek ? el : null,
                "locURL", null, "locImg", null, "locTerms", null, "ParticipateEnabled", type == 1, "InfoEnabled", true,
                "TermsEnabled", true, "ShareEnabled", type == 2, "InviteEnabled", type == 2,
                "ShareText", promo == null ? null : "Use my code " + promo, "ShareLink", promo == null ? null : baseUrl() + "app?ref=" + promo,
                "locShareText", null, "locShareLink", null);
    }

    /** actype 1 with acID = a call id: 10 points per taxi that carried the user, once per call. */
    private synchronized Map<String, Object> claimPoints(Req r) {
        User u = user(r);
        if (u == null) return Json.obj("resultCode", 1, "pts", 0);
        long now = System.currentTimeMillis();
        tick(now);
        int actype = r.i("actype", 0);
        String key = actype + ":" + r.p("acID");
        if (u.creditedActions.contains(key)) return Json.obj("resultCode", -1, "pts", 0);
        int pts = 0;
        if (actype == 1) {
            Call c = calls.get(r.l("acID", -1));
            if (c == null || c.user != u) return Json.obj("resultCode", 2, "pts", 0);
            for (Ride ride : c.rides) if (!ride.cancelled && ride.status(now) == 3) pts += 10;
            if (pts == 0) return Json.obj("resultCode", 2, "pts", 0);
        } else {
            pts = 5;
        }
        credit(u, key, pts);
        return Json.obj("resultCode", 0, "pts", pts, "points_total", u.pointsTotal);
    }

    // ---------------------------------------------------------------- payments.aspx (billing: never paid)

    private void payments(Req r) throws IOException {
        String tp = r.p("tp").toLowerCase(Locale.US);
        if (tp.equals("braintree_getid"))
            json(r, Json.obj("Result", "ERROR", "Error", "card payments are not available", "ErrorCode", 1));
        else if (tp.equals("braintree_pay"))
            json(r, Json.obj("Result", "ERROR", "Error", "payment refused: not paid", "ErrorCode", 2));
        else json(r, Json.obj("Result", "ERROR", "Error", "unknown tp", "ErrorCode", 3));
    }

    // ---------------------------------------------------------------- voicemail.aspx / Voicemail.aspx

    private void voicemail(Req r) throws IOException {
        String tp = r.p("tp").toLowerCase(Locale.US);
        if (tp.equals("rec")) {
            byte[] body;
            try (InputStream in = r.ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            String drv = r.p("drvID").replaceAll("[^A-Za-z0-9_-]", "");
            if (body.length == 0 || drv.isEmpty()) {
                json(r, Json.obj("result", "ERROR", "urlpath", "", "filename", "", "error", body.length == 0 ? "empty file" : "no drvID"));
                return;
            }
            String name;
            synchronized (this) {
                name = String.format(Locale.US, "vm_%s_%d_%ds.mp3", drv, ++voicemailCounter, r.i("dur", 0));
                voicemails.put("voicemail/" + drv + "/" + name, body);
            }
            json(r, Json.obj("result", "OK", "urlpath", "voicemail/" + drv + "/" + name, "filename", name, "error", ""));
        } else if (tp.equals("play")) {
            byte[] data;
            synchronized (this) {
                data = voicemails.get(r.p("furl"));
            }
            if (data == null) notFound(r);
            else send(r.ex, 200, "audio/mpeg", data);
        } else {
            json(r, Json.obj("result", "ERROR", "urlpath", "", "filename", "", "error", "unknown tp"));
        }
    }

    // ---------------------------------------------------------------- tariffs, catalogs, files

    private void tariffs(Req r) throws IOException {
        Map<String, Object> out;
        synchronized (this) {
            int lat = r.i("lat", Integer.MIN_VALUE), lng = r.i("lng", Integer.MIN_VALUE);
            if (lat != Integer.MIN_VALUE && lng != Integer.MIN_VALUE) zoneAt(lat / 1e6, lng / 1e6);
            out = tariffsJson();
        }
        json(r, out);
    }

    private void driverFiles(Req r, String rest) throws IOException {
        String lower = rest.toLowerCase(Locale.US);
        if (lower.equals("mapsforge_maps_dont_delete.json")) json(r, catalog("mapsforge", false));
        else if (lower.equals("graphhopper_maps_dont_delete.json")) json(r, catalog("graphhopper", true));
        else if (lower.startsWith("maps/")) dataFile(r, new File(dataDir, "maps"), rest.substring(5));
        else notFound(r);
    }

    /** One entry per file in &lt;dataDir&gt;/maps/&lt;kind&gt;: id = name without extension, size and md5 of the file. */
    private Map<String, Object> catalog(String kind, boolean graphhopper) throws IOException {
        List<Object> maps = new ArrayList<>();
        File[] files = new File(new File(dataDir, "maps"), kind).listFiles(File::isFile);
        if (files != null) {
            java.util.Arrays.sort(files);
            for (File f : files) {
                String name = f.getName();
                int dot = name.lastIndexOf('.');
                String id = dot > 0 ? name.substring(0, dot) : name;
                Map<String, Object> m = Json.obj("id", id, "version", 1.0,
                        "urls", List.of(baseUrl() + "driver/maps/" + kind + "/" + name), "size", f.length(),
                        "checksum", md5(Files.readAllBytes(f.toPath())), "extension", dot > 0 ? name.substring(dot + 1) : "",
                        "names", Json.obj("el", id, "en", id));
                if (graphhopper) m.put("separate", false);
                maps.add(m);
            }
        }
        return Json.obj("maps", maps);
    }

    private static void dataFile(Req r, File root, String rel) throws IOException {
        File f = new File(root, rel).getCanonicalFile();
        if (!f.getPath().startsWith(root.getCanonicalPath() + File.separator) || !f.isFile()) {
            notFound(r);
            return;
        }
        send(r.ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
    }

    // ---------------------------------------------------------------- generated images

    private void image(Req r, String name) throws IOException {
        String n = name.toLowerCase(Locale.US);
        String id = n.replaceAll("^[a-z]+_", "").replaceAll("\\.[a-z]+$", "");
        int h = Math.abs(id.hashCode());
        Png png;
        if (n.startsWith("driver_")) {
            png = new Png(96, 96, 0xFF000000 | palette(h));
            png.fillCircle(48, 36, 20, 0xFFF1C27D);
            png.fillCircle(48, 100, 38, 0xFF2F4F6F);
        } else if (n.startsWith("taxi_") || n.startsWith("cartype_")) {
            int body = n.startsWith("taxi_") ? 0xFFF5C518 : new int[] {0xFFF5C518, 0xFF3C78D8, 0xFF2E9E5B}[Math.max(0, Math.min(2, parseInt(id) - 1))];
            png = new Png(96, 96, n.startsWith("taxi_") ? 0xFFDDE6EE : 0x00000000);
            png.fillRect(12, 40, 84, 66, body);
            png.fillRect(26, 24, 70, 42, body);
            png.fillRect(31, 28, 46, 40, 0xFF9FC5E8);
            png.fillRect(50, 28, 65, 40, 0xFF9FC5E8);
            png.fillRect(40, 16, 56, 24, 0xFF222222);
            png.fillCircle(30, 68, 9, 0xFF222222);
            png.fillCircle(66, 68, 9, 0xFF222222);
        } else if (n.startsWith("campaign_") || n.startsWith("rank_")) {
            png = new Png(128, 96, 0xFF000000 | palette(h));
            png.fillCircle(64, 48, 30, 0xFFFFD966);
            png.fillCircle(64, 48, 20, 0xFFF1A30C);
        } else {
            notFound(r);
            return;
        }
        send(r.ex, 200, "image/png", png.encode());
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    private static int palette(int h) {
        int[] colors = {0x6FA8DC, 0x93C47D, 0xE06666, 0xF6B26B, 0x8E7CC3, 0x76A5AF};
        return colors[h % colors.length];
    }

    /**
     * Map tiles, /tiles/&lt;type&gt;/&lt;z&gt;/&lt;x&gt;/&lt;y&gt;.png (256 px): a street grid that lines up across tiles. Base
     * types get land, blocks and roads in a colour set per type; traffic types (10-14) get transparent tiles with
     * coloured roads; 8 (no map) is plain; 13 (no traffic) is empty.
     */
    private void tile(Req r, String rest) throws IOException {
        String[] parts = rest.replaceAll("\\.[A-Za-z]+$", "").split("/");
        if (parts.length != 4) {
            notFound(r);
            return;
        }
        int type, z, x, y;
        try {
            type = Integer.parseInt(parts[0]);
            z = Integer.parseInt(parts[1]);
            x = Integer.parseInt(parts[2]);
            y = Integer.parseInt(parts[3]);
        } catch (NumberFormatException e) {
            notFound(r);
            return;
        }
        if (z < 0 || z > 22 || x < 0 || y < 0 || x >= (1L << z) || y >= (1L << z)) {
            notFound(r);
            return;
        }
        send(r.ex, 200, "image/png", tilePng(type, z, x, y).encode());
    }

    static Png tilePng(int type, int z, int x, int y) {
        boolean traffic = type >= 10 && type <= 14;
        int[][] sets = {{0xFFF2EFE9, 0xFFE0DCD3, 0xFFC8E6C9, 0xFFFFFFFF}, {0xFF1E2430, 0xFF2A3140, 0xFF24452E, 0xFF59657A},
                {0xFFE8EEF4, 0xFFD5DFEA, 0xFFCFE8D0, 0xFFFFF3C4}};
        int[] set = sets[Math.floorMod(type, sets.length)];
        Png png = new Png(256, 256, traffic ? 0x00000000 : type == 8 ? 0xFFEEEEEE : set[0]);
        if (type == 8 || type == 13) return png;
        for (int py = 0; py < 256; py++) {
            for (int px = 0; px < 256; px++) {
                long gx = (long) x * 256 + px, gy = (long) y * 256 + py;
                boolean roadX = Math.floorMod(gx, 64) < 4, roadY = Math.floorMod(gy, 64) < 4;
                if (roadX || roadY) {
                    if (traffic) {
                        long seg = roadX ? (gx / 64) * 31 + gy / 64 : (gy / 64) * 17 + gx / 64;
                        int[] level = {0xFF34A853, 0xFF34A853, 0xFFFBBC05, 0xFFEA4335};
                        png.set(px, py, level[(int) Math.floorMod(seg * 2654435761L + z, 4L)]);
                    } else {
                        png.set(px, py, set[3]);
                    }
                } else if (!traffic) {
                    long block = (gx / 64) * 73856093L ^ (gy / 64) * 19349663L ^ z;
                    if (Math.floorMod(block, 7L) == 0) png.set(px, py, set[2]);
                    else if (Math.floorMod(gx, 64) > 10 && Math.floorMod(gx, 64) < 58 && Math.floorMod(gy, 64) > 10
                            && Math.floorMod(gy, 64) < 58) png.set(px, py, set[1]);
                }
            }
        }
        return png;
    }

    // ---------------------------------------------------------------- helpers

    static String md5(String s) {
        return md5(s.getBytes(StandardCharsets.UTF_8));
    }

    static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
