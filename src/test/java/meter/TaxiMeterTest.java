/*
 * Drives the TaxiMeter singleton end to end against a local HTTP server that serves a fixed tariff
 * list. setUp starts the server and initialises the meter with a listener that records each
 * pricing update into a list. It then fetches the tariffs and waits for the first update. Tests
 * start a session, feed GPS fixes through onNewLocation, and read back the recorded updates, the
 * fare's locations and the CallInfo returned on ending. The helpers priced and awaitUpdate idle
 * the Robolectric main looper while polling, so posted work runs before the list is read. Because
 * the meter prices at most once every 5 s, tests sleep past that window before asking for a priced
 * update.
 */
package meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import misc.RegionalSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaxiMeterTest {

    // Encoded polygons: the city (37.9..38.1, 23.6..23.9) and an airport east of it.
    private static final String CITY = "_jifF_k`oC_af@??_ry@~`f@?";
    private static final String AIRPORT = "oeofFoy`qC_|B??_|B~{B?";
    /**
     * Written with single quotes so it reads without escapes; the handler swaps them for double
     * quotes before sending. Tariff 1 is the main one: it covers the city all day with flag fare
     * 3, 0.01 a metre, minimum 5 within 100 m, a required 0.5 fare, a required 0.01 a second and
     * an optional 2. Tariff 2 covers the city from 22:00 at priority 1. Tariff 3 covers the
     * airport polygon at priority 2.
     */
    private static final String TARIFFS = "{'Result':'OK','currencySymbol':'E','currencyCode':'EUR','priceFormat':'%.2f','tariffs':["
            + "{'id':1,'main':true,'priority':0,'startHour':0,'endHour':23,'endMinute':59,'flagFare':3,'farePerDistance':0.01,"
            + "'minimumFare':5,'minimumFareDistance':100,'boundingPolyline':'" + CITY + "','extras':["
            + "{'id':10,'required':true,'type':0,'fare':0.5},{'id':11,'required':true,'type':2,'farePerSecond':0.01},"
            + "{'id':12,'type':0,'fare':2}]},"
            + "{'id':2,'priority':1,'startHour':22,'endHour':23,'endMinute':59,'flagFare':4,'minimumFare':6,'boundingPolyline':'" + CITY + "','extras':[]},"
            + "{'id':3,'priority':2,'startHour':0,'endHour':23,'endMinute':59,'flagFare':9,'minimumFare':20,'boundingPolyline':'" + AIRPORT + "','extras':[]}]}";

    private HttpServer server;
    private Activity activity;
    /** distance, farePrice, extrasPrice, totalPrice, wait seconds and current tariff id of each update */
    private final List<float[]> updates = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; the URL given to Init reads it back from
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/tariffs", exchange -> {
            byte[] body = TARIFFS.replace('\'', '"').getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The listener keeps six of the callback's values in the order the field comment lists,
        // storing the tariff id as a float so every index compares with a float delta.
        TaxiMeter.Init(activity, "http://localhost:" + server.getAddress().getPort() + "/tariffs",
                (meter, distance, time, fare, extras, total, wait, list, main, current, map) ->
                        updates.add(new float[]{distance, fare, extras, total, wait, current.getId()}));
        // The fetch produces the first recorded update, so awaitUpdate(1) both waits for the
        // tariffs and makes each test start with exactly one update in the list.
        TaxiMeter.sharedInstance().constructFetch().execute();
        awaitUpdate(1);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Feeds a location 5 s after the last pricing, so that it is priced, and returns the update. */
    private float[] priced(Location location) throws InterruptedException {
        // Idling first runs pending posted work, so count includes every update already produced
        // before this location is fed.
        shadowOf(Looper.getMainLooper()).idle();
        int count = updates.size();
        feed(location);
        return awaitUpdate(count + 1);
    }

    /**
     * Polls up to 200 times at 25 ms, about 5 s in all, idling the looper each time. The assert
     * then demands the exact count, so a surplus update fails as well as a missing one.
     */
    private float[] awaitUpdate(int count) throws InterruptedException {
        for (int i = 0; i < 200 && updates.size() < count; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, updates.size());
        return updates.get(count - 1);
    }

    private static Location at(double lat, double lng, int hour, int minute, int second) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lng);
        // All fixes fall on one day and differ only in clock time, so the hour selects the tariff
        // window and the seconds drive the waiting and rate limit.
        location.setTime(new GregorianCalendar(2026, 0, 15, hour, minute, second).getTimeInMillis());
        return location;
    }

    private void feed(Location location) {
        TaxiMeter.sharedInstance().onNewLocation(activity, location);
    }

    @Test
    public void sessionPricesTheRideAndEndsWithTheDestination() throws Exception {
        TaxiMeter meter = TaxiMeter.sharedInstance();
        assertEquals(3, meter.getTariffs().size());
        meter.startSession(activity, 7, 1, new CallInfo(1, "12", new LatLng(37.98, 23.7), 5, null));
        feed(at(37.980, 23.7, 10, 0, 0));
        feed(at(37.981, 23.7, 10, 0, 10));
        feed(at(38.030, 23.7, 10, 0, 15)); // a 5 km jump in 5 s is skipped
        feed(at(37.982, 23.7, 10, 0, 20));
        feed(at(37.983, 23.7, 10, 0, 30));
        Thread.sleep(5100); // the meter prices at most every 5 s
        // Only the fixes from 37.980 to 37.984 count, four equal northward steps, with the jump to
        // 38.030 dropped.
        float[] ride = priced(at(37.984, 23.7, 10, 0, 40));
        float[] step = new float[1];
        Location.distanceBetween(37.980, 23.7, 37.981, 23.7, step);
        // Each 0.001 degree of latitude is about 111 m, so the four steps total about 445 m; the
        // skipped jump would have added several kilometres.
        assertEquals(4 * step[0], ride[0], 0.5f);
        // flag fare 3, then 0.01 a metre for the steps after the first 100 m
        assertEquals(3 + 0.01f * 3 * step[0], ride[1], 0.01f);
        assertEquals(ride[1] + 0.5f, ride[3], 0.01f); // with the required 0.5 extra
        // Index 5 is the current tariff id: at 10:00 inside the city only tariff 1 applies,
        // because tariff 2 starts at 22:00.
        assertEquals(1, ride[5], 0);

        // The returned call carries the last fix as its destination, with Y holding latitude and X
        // longitude.
        CallInfo callInfo = meter.endSession(activity);
        assertEquals(37.984, callInfo.getGeoY_dest(), 1e-9);
        assertEquals(23.7, callInfo.getGeoX_dest(), 1e-9);
        assertTrue(!meter.isActive());
    }

    @Test
    public void fareRules() throws Exception {
        TaxiMeter meter = TaxiMeter.sharedInstance();
        meter.startSession(activity, 8, 1, new CallInfo(1, "12", new LatLng(37.98, 23.7), 5, null));
        // The only other fix, at 10:00:05, is at the same point, so the distance stays zero and
        // the fare is the flag fare raised to the minimum.
        feed(at(37.98, 23.7, 10, 0, 0));
        // a flag fare of 3 is raised to the minimum fare 5; waiting is charged by the second and
        // an added extra is charged
        assertTrue(meter.toggleWait());
        Thread.sleep(5100); // the meter prices at most every 5 s
        assertTrue(!meter.toggleWait());
        // Index 2 of the main tariff's extras is the optional extra with fare 2 in TARIFFS.
        TariffExtra luggage = meter.getMainTariff().getExtras().get(2);
        meter.addExtra(luggage);
        float[] waited = priced(at(37.98, 23.7, 10, 0, 5));
        assertEquals(5.0f, waited[1], 0.001f);
        assertEquals(5, waited[4], 0);
        // The extras total 0.5 required, plus 5 s × 0.01 for waiting, plus the added 2, giving
        // 2.55.
        assertEquals(0.5f + 5 * 0.01f + 2, waited[2], 0.001f);
        // The total is the fare plus the extras: 5 + 2.55 = 7.55.
        assertEquals(5.0f + waited[2], waited[3], 0.001f);
        meter.removeExtra(luggage);
        assertTrue(!meter.getCurrentFare().getApplicableExtras().contains(luggage));

        // each location takes the tariff of its place and hour, the highest priority first
        feed(at(37.98, 23.7, 22, 30, 0));
        feed(at(37.94, 23.94, 10, 0, 0));
        feed(at(37.94, 23.94, 22, 30, 0));
        feed(at(40.00, 23.7, 10, 0, 0));
        List<FareLocation> locations = meter.getCurrentFare().getLocations();
        // The first two entries come from the fixes at 10:00:00 and 10:00:05 fed earlier in this
        // test, so the list opens with tariff 1 twice.
        int[] expected = {1, 1, 2, 3, 3, 1};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], locations.get(i).getTariffId());
        }

        TariffExtra perDistance = new TariffExtra();
        perDistance.setType(TariffExtra.TariffExtraType.PER_METER);
        perDistance.setFarePerDistance(0.0005f);
        // 0.0005 a metre is 0.50 a km, and 0.0005 × 1609.344 ≈ 0.80 a mile, each printed with two
        // decimals.
        assertEquals("0.50/km", perDistance.getPrintableFare(RegionalSettings.UnitSystem.METRIC));
        assertEquals("0.80/mi", perDistance.getPrintableFare(RegionalSettings.UnitSystem.IMPERIAL));
    }
}
