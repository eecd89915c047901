/*
 * Drives offline map downloads end to end against a local DispatchServer on port 8089. The server
 * serves a temporary data folder that setUp fills with one mapsforge file and two GraphHopper
 * archives. The tests cover the mapsforge catalog read from the server, the cache or the shipped
 * copy, and downloading a mapsforge map into the place MapsforgeProvider loads from. They also
 * cover GraphHopper downloads that wait for Wi-Fi, resume a partial file, unzip, delete an older
 * folder and broadcast progress, plus rendering of a tiny mapsforge map built byte by byte here.
 * Callbacks arrive on background threads or the paused main looper, so tests wait on
 * CountDownLatches and drain the looper with idleUntil where needed.
 */
package map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import dispatchstub.DispatchServer;
import map.mapsforge.MapsforgeMapdownloader;
import map.mapsforge.WayLabel;
import map.models.GraphHopperMap;
import map.models.GraphHopperMaps;
import map.models.Map;
import map.models.Maps;
import misc.ExtendedRunnable;
import misc.OnConnectivityChangedListener;
import misc.PreferencesUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfflineMapsTest {
    /**
     * Holds the served data folder; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Context context;
    private File data;
    private DispatchServer server;
    /**
     * Contents of the served mapsforge file, used for the expected catalog size and compared byte
     * for byte after download.
     */
    private final byte[] athensMap = "mapsforge binary OSM athens".getBytes();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Storage.InitStorage(context);
        GraphHopperMapDownloader.Init();
        data = temp.newFolder("data");
        // The server exposes these files by path, so athens.map is reached at
        // /driver/maps/mapsforge/athens.map, as the catalog test expects.
        File mapsforge = new File(data, "maps/mapsforge");
        File graphhopper = new File(data, "maps/graphhopper");
        assertTrue(mapsforge.mkdirs() && graphhopper.mkdirs());
        Files.write(new File(mapsforge, "athens.map").toPath(), athensMap);
        // athens.ghz holds three entries and patra.ghz two, so each unzipped folder can be checked
        // for its files.
        Files.write(new File(graphhopper, "athens.ghz").toPath(), zip("nodes", "edges", "properties"));
        Files.write(new File(graphhopper, "patra.ghz").toPath(), zip("nodes", "edges"));
    }

    @After
    public void tearDown() {
        // Tests that stop the server themselves set the field to null, so it is not stopped a
        // second time here.
        if (server != null) server.stop();
    }

    private void startServer() throws Exception {
        server = DispatchServer.start(8089);
        server.setDataDir(data);
    }

    /**
     * Builds an in-memory zip with one entry per name, each holding "graph " plus the name, for
     * example "graph edges"; the fixed entry time makes the bytes the same on every run.
     */
    private static byte[] zip(String... names) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (String name : names) {
                ZipEntry entry = new ZipEntry(name);
                entry.setTime(0);
                out.putNextEntry(entry);
                out.write(("graph " + name).getBytes());
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Alternates draining the paused main looper with a 50 ms wait on the latch, for up to 200
     * rounds or about ten seconds, because callbacks posted to the main handler run only when the
     * looper is idled; the final idle flushes anything posted after the count reached zero.
     */
    private static void idleUntil(CountDownLatch latch) throws InterruptedException {
        for (int i = 0; i < 200 && latch.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            latch.await(50, TimeUnit.MILLISECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, latch.getCount());
    }

    @Test
    public void catalogsComeFromTheServerAreCachedForADayAndFallBackToTheShippedOnes() throws Exception {
        // No server and no cache: the shipped catalog.
        MapsforgeMapdownloader.Init(null);
        // With no server and nothing cached, the first entry comes from the shipped catalog.
        Maps shipped = MapsforgeMapdownloader.sharedInstance().getMaps(context);
        assertEquals("greece", shipped.getMaps().get(0).getId());

        startServer();
        MapsforgeMapdownloader.Init(null);
        Map athens = MapsforgeMapdownloader.sharedInstance().getMaps(context).getMaps().get(0);
        assertEquals("athens", athens.getId());
        // Size and extension match the served athens.map: its length in bytes and its suffix.
        assertEquals(athensMap.length, athens.getSize());
        assertEquals("map", athens.getExtension());
        assertEquals("http://localhost:8089/driver/maps/mapsforge/athens.map", athens.getUrls().get(0));
        assertEquals("athens", athens.getNames().get("en"));

        // The graph catalog is read synchronously and lists both served archives.
        GraphHopperMaps graphs = GraphHopperMapDownloader.sharedInstance().getMapsSync(context);
        assertEquals(2, graphs.getMaps().size());
        assertEquals("ghz", graphs.getMaps().get(0).getExtension());
        assertFalse(graphs.getMaps().get(0).isSeparate());

        // Server gone: the day-old cache still answers, through the listener on the handler.
        server.stop();
        server = null;
        MapsforgeMapdownloader.Init(null);
        final AtomicReference<Maps> heard = new AtomicReference<>();
        final CountDownLatch latch = new CountDownLatch(1);
        // The asynchronous overload answers through the listener, so the latch and idleUntil wait
        // for it.
        MapsforgeMapdownloader.sharedInstance().getMaps(context, false, new GenericMapDownloader.OnMapsListPopulatedListener<Maps>() {
            @Override
            public void onMapsListPopulated(Maps maps) {
                heard.set(maps);
                latch.countDown();
            }
        });
        idleUntil(latch);
        assertEquals("athens", heard.get().getMaps().get(0).getId());
    }

    @Test
    public void catalogCutShortFallsBackToTheShippedOne() throws Exception {
        // Writes a catalog JSON cut off mid-string into the external cache file named
        // Maps_map_index.tmp, so it cannot be parsed.
        Files.write(new File(context.getExternalCacheDir(), "Maps_map_index.tmp").toPath(), "{\"maps\": [{\"id\": \"ath".getBytes());
        MapsforgeMapdownloader.Init(null);
        assertEquals("greece", MapsforgeMapdownloader.sharedInstance().getMaps(context).getMaps().get(0).getId());
    }

    @Test
    public void downloadedMapsforgeMapBecomesTheOneTheProviderLoads() throws Exception {
        startServer();
        MapsforgeMapdownloader.Init(null);
        assertNull(MapsforgeProvider.getMapFile(context));

        final AtomicReference<Map> done = new AtomicReference<>();
        final List<Integer> progress = new ArrayList<>();
        final CountDownLatch latch = new CountDownLatch(1);
        // Both callbacks count down, so a failure ends the wait at once; done then stays null and
        // the id check below fails.
        MapsforgeMapdownloader.OnMapFileDownloadedListener listener = new MapsforgeMapdownloader.OnMapFileDownloadedListener() {
            @Override
            public void onMapFileDownloaded(Context context, Map map) {
                done.set(map);
                latch.countDown();
            }

            @Override
            public void onMapFileDownloadFailed(Context context, String mapId) {
                latch.countDown();
            }
        };
        // Progress is collected as percentages, and the last report must be 100.
        MapsforgeMapdownloader.sharedInstance().downloadMap(context, "athens", (percent, total, length) -> progress.add(percent), listener);
        // The looper is not idled here, so this callback has to arrive off the main thread.
        assertTrue(latch.await(10, TimeUnit.SECONDS));

        assertEquals("athens", done.get().getId());
        assertEquals(100, (int) progress.get(progress.size() - 1));
        File file = MapsforgeProvider.getMapFile(context);
        // The installed file is the map id plus its extension, inside the downloader's root
        // folder.
        assertEquals(new File(MapsforgeMapdownloader.rootFolder(), "athens.map"), file);
        assertArrayEquals(athensMap, Files.readAllBytes(file.toPath()));

        // An unknown map fails.
        final CountDownLatch failed = new CountDownLatch(1);
        // An id absent from the catalog must end in the failure callback; no progress listener is
        // given.
        MapsforgeMapdownloader.sharedInstance().downloadMap(context, "nowhere", null, new MapsforgeMapdownloader.OnMapFileDownloadedListener() {
            @Override
            public void onMapFileDownloaded(Context context, Map map) {
            }

            @Override
            public void onMapFileDownloadFailed(Context context, String mapId) {
                failed.countDown();
            }
        });
        assertTrue(failed.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void graphWaitsForWifiResumesUnzipsReplacesTheOldVersionAndLetsTheNextOneStart() throws Exception {
        startServer();
        GraphHopperMapDownloader downloader = GraphHopperMapDownloader.sharedInstance();
        String root = GraphHopperMapDownloader.rootFolder(context);
        assertTrue(root.endsWith("/graph_hoppers/"));
        GraphHopperMap athens = downloader.getMapFromName(context, "athens");
        // Half the archive is already there, and an older copy of the same version.
        byte[] archive = Files.readAllBytes(new File(data, "maps/graphhopper/athens.ghz").toPath());
        // The partial archive lies under the root with the archive extension; half the served
        // bytes are written to it, so the download resumes from there.
        File partial = athens.getLocalFileWithExtension(root);
        File old = new File(root, "athens_1.0_0ld");
        assertTrue(old.mkdirs());
        Files.write(new File(old, "nodes").toPath(), new byte[] {1});
        Files.write(partial.toPath(), java.util.Arrays.copyOf(archive, archive.length / 2));

        final List<Intent> broadcasts = new ArrayList<>();
        // Collects MAP_PROGRESS broadcasts in order: the first must flag a resume and the last
        // must carry 100.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(GraphHopperMapDownloader.MAP_PROGRESS));

        final List<ExtendedRunnable> waiting = new ArrayList<>();
        // Queues runnables instead of running them, so the test chooses when the Wi-Fi condition
        // is met.
        OnConnectivityChangedListener wifi = new OnConnectivityChangedListener() {
            @Override
            public void addRunOnConnectivityChange(ExtendedRunnable runnable) {
                waiting.add(runnable);
            }

            @Override
            public void removeRunOnConnectivityChange(int id) {
            }
        };
        final List<File> folders = new ArrayList<>();
        final CountDownLatch first = new CountDownLatch(1);
        final CountDownLatch second = new CountDownLatch(1);
        // The first callback releases first and the second releases second; folders keeps the
        // unzipped folders in callback order.
        GraphHopperMapDownloader.OnMapFileDownloadedListener listener = new GraphHopperMapDownloader.OnMapFileDownloadedListener() {
            @Override
            public void onMapFileDownloaded(Context context, File mapFile, GraphHopperMap downloadedMap) {
                folders.add(mapFile);
                (folders.size() == 1 ? first : second).countDown();
            }

            @Override
            public void onMapFileDownloadFailed(Context context, GraphHopperMap downloadedMap) {
            }
        };
        // With a connectivity listener the download is queued rather than started; after draining
        // the looper, exactly one runnable waits for Wi-Fi and no folder has arrived.
        downloader.downloadMap(context, "athens", 7, wifi, listener);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, waiting.size());
        assertEquals(misc.NetworkUtil.TYPE_WIFI, waiting.get(0).getConnectivityStatus());
        assertTrue(folders.isEmpty());

        waiting.get(0).run(); // on Wi-Fi
        idleUntil(first);
        // The callback gets the map's local folder, holding the unzipped entries.
        File folder = folders.get(0);
        assertEquals(athens.getLocalFile(root), folder);
        assertEquals("graph edges", new String(Files.readAllBytes(new File(folder, "edges").toPath())));
        // Once unpacked, both the partial archive and the older copy are deleted.
        assertFalse(partial.exists());
        assertFalse(old.exists());
        assertEquals("athens", PreferencesUtils.get(context, GraphHopperMapDownloader.GRAPH_HOPPER_PREFS_NAME, GraphHopperMapDownloader.PREF_ID_KEY, ""));
        assertTrue(broadcasts.get(0).getBooleanExtra(GraphHopperMapDownloader.MAP_RESUMING_EXTRA, false));
        assertEquals(100, broadcasts.get(broadcasts.size() - 1).getIntExtra(GraphHopperMapDownloader.MAP_PROGRESS_VALUE, 0));

        // The finished download does not hold up the next one.
        downloader.downloadMap(context, "patra", 8, null, listener);
        idleUntil(second);
        assertNotNull(folders.get(1));
        assertTrue(new File(folders.get(1), "nodes").isFile());
        // Polls up to 100 times at 20 ms, about two seconds, until the downloader reports no map
        // in progress.
        for (int i = 0; i < 100 && downloader.hasMapsBeingDownloaded(); i++) Thread.sleep(20);
        assertFalse(downloader.hasMapsBeingDownloaded());
    }

    // ---- a one-tile mapsforge map (binary format 3), written here since no map writer is served

    private static void vbeU(ByteArrayOutputStream o, long v) {
        // Unsigned variable-byte number: seven bits per byte, lowest group first, with 0x80 on
        // every byte but the last; 300 becomes 0xAC then 0x02.
        for (; v >= 0x80; v >>>= 7) o.write((int) (v & 0x7f) | 0x80);
        o.write((int) v);
    }

    private static void vbeS(ByteArrayOutputStream o, long v) {
        // Signed variable-byte number: the magnitude goes out in seven-bit groups, but the last
        // byte holds only six bits and 0x40 marks a negative; -5 becomes 0x45, and 100 becomes
        // 0xE4 then 0x00.
        long a = Math.abs(v);
        for (; a >= 0x40; a >>>= 7) o.write((int) (a & 0x7f) | 0x80);
        o.write((int) a | (v < 0 ? 0x40 : 0));
    }

    private static void text(ByteArrayOutputStream o, String s) {
        // Each string is written as its UTF-8 byte length in variable-byte form, followed by the
        // bytes.
        byte[] d = s.getBytes(StandardCharsets.UTF_8);
        vbeU(o, d.length);
        o.write(d, 0, d.length);
    }

    private static void num(ByteArrayOutputStream o, long v, int bytes) {
        // Big-endian, keeping only the low bytes count of bytes; num(o, 256, 2) writes 0x01 then
        // 0x00.
        for (int i = bytes - 1; i >= 0; i--) o.write((int) (v >>> (8 * i)));
    }

    private static long micro(double degrees) {
        // Degrees to micro-degrees, rounded; 23.7275 becomes 23727500.
        return Math.round(degrees * 1e6);
    }

    /** A way with one tag id, an optional name and its nodes as deltas from the tile corner. */
    private static void way(ByteArrayOutputStream o, int tag, String name, double[][] nodes, long top, long left) {
        // The way body is built apart from the output because its byte length must be written
        // before it.
        ByteArrayOutputStream w = new ByteArrayOutputStream();
        num(w, 0xffff, 2); // every sub-tile
        w.write((5 << 4) | 1); // layer 0, one tag
        vbeU(w, tag);
        // 0x80 in the flags byte announces the name that follows.
        w.write(name != null ? 0x80 : 0);
        if (name != null) text(w, name);
        vbeU(w, 1); // one coordinate block
        vbeU(w, nodes.length);
        // Coordinates are delta-encoded: the first node relative to the tile's top-left corner,
        // each later one relative to the node before it.
        long lat = top, lng = left;
        for (double[] node : nodes) {
            vbeS(w, micro(node[0]) - lat);
            vbeS(w, micro(node[1]) - lng);
            lat = micro(node[0]);
            lng = micro(node[1]);
        }
        vbeU(o, w.size());
        o.write(w.toByteArray(), 0, w.size());
    }

    /** Tile z/x/y holds a water square, a named primary road and a city; base zoom z, zooms z-2..z+4. */
    private static byte[] tinyMap(int z, int x, int y, double[][] water, double[][] road, String roadName, double[] city, String cityName) {
        // Tile bounds in micro-degrees; top and left are the reference point for every first delta
        // in the tile.
        long top = micro(MapUtils.getLatitudeFromTile(z, y)), left = micro(MapUtils.getLongitudeFromTile(z, x));
        long bottom = micro(MapUtils.getLatitudeFromTile(z, y + 1)), right = micro(MapUtils.getLongitudeFromTile(z, x + 1));
        ByteArrayOutputStream tile = new ByteArrayOutputStream();
        for (int level = z - 2; level <= z + 4; level++) { // features per zoom level
            // Only the lowest level lists anything, one POI and two ways; each higher level lists
            // none.
            vbeU(tile, level == z - 2 ? 1 : 0);
            vbeU(tile, level == z - 2 ? 2 : 0);
        }
        ByteArrayOutputStream poi = new ByteArrayOutputStream();
        // The city POI gives its position as deltas from the top-left corner, then the layer and
        // tag byte, tag id 0 (place=city in the header), the name flag and the name.
        vbeS(poi, micro(city[0]) - top);
        vbeS(poi, micro(city[1]) - left);
        poi.write((5 << 4) | 1);
        vbeU(poi, 0);
        poi.write(0x80);
        text(poi, cityName);
        vbeU(tile, poi.size()); // to the first way
        tile.write(poi.toByteArray(), 0, poi.size());
        // Way tag ids index the header's way tag list: 0 is natural=water and 1 is
        // highway=primary.
        way(tile, 0, null, water, top, left);
        way(tile, 1, roadName, road, top, left);

        ByteArrayOutputStream header = new ByteArrayOutputStream();
        num(header, 3, 4); // version
        num(header, 0, 8); // file size, set below
        num(header, 1500000000000L, 8);
        // Bounding box as bottom, left, top, right in micro-degrees, each edge pulled one
        // micro-degree inside the tile.
        num(header, bottom + 1, 4);
        num(header, left + 1, 4);
        num(header, top - 1, 4);
        num(header, right - 1, 4);
        num(header, 256, 2);
        text(header, "Mercator");
        header.write(0); // no optional fields
        // POI tags, then way tags, each a two-byte count followed by the tag strings; a tag's list
        // position is its id.
        num(header, 1, 2);
        text(header, "place=city");
        num(header, 2, 2);
        text(header, "natural=water");
        text(header, "highway=primary");
        header.write(1); // one zoom interval
        header.write(z);
        header.write(z - 2);
        header.write(z + 4);
        // The sub-file starts after the 20-byte magic, the 4-byte header length and the header,
        // which here still lacks the 16 bytes of the two fields below; its size is the 5-byte tile
        // index plus the tile data.
        long subFile = 24 + header.size() + 16, subFileSize = 5 + tile.size();
        num(header, subFile, 8);
        num(header, subFileSize, 8);
        byte[] head = header.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("mapsforge binary OSM".getBytes(StandardCharsets.US_ASCII), 0, 20);
        num(out, head.length, 4);
        // Overwrites the placeholder after the 4-byte version with the total length, subFile +
        // subFileSize, big-endian.
        for (int i = 0; i < 8; i++) head[4 + i] = (byte) ((subFile + subFileSize) >>> (8 * (7 - i)));
        out.write(head, 0, head.length);
        num(out, 5, 5); // the tile's data follows its index entry
        out.write(tile.toByteArray(), 0, tile.size());
        return out.toByteArray();
    }

    private static void assertColor(String expected, int pixel) {
        int color = Color.parseColor(expected);
        // Compares blue, green and red in turn, each within 8 steps; alpha is not compared.
        for (int shift = 0; shift <= 16; shift += 8) {
            assertEquals(expected, (color >> shift) & 0xff, (pixel >> shift) & 0xff, 8);
        }
    }

    @Test
    public void offlineTileIsRenderedFromTheChosenMapWithItsLabels() throws Exception {
        AndroidGraphicFactory.createInstance(RuntimeEnvironment.getApplication());
        int z = 14;
        int x = (int) MapUtils.getTileNumberX(z, 23.7275);
        int y = (int) MapUtils.getTileNumberY(z, 37.9838);
        double n = MapUtils.getLatitudeFromTile(z, y), s = MapUtils.getLatitudeFromTile(z, y + 1);
        double w = MapUtils.getLongitudeFromTile(z, x), e = MapUtils.getLongitudeFromTile(z, x + 1);
        double dLat = n - s, dLng = e - w;
        // A closed square from 10 to 40 percent of the tile in each direction, so pixel (64, 64),
        // a quarter of the way in on both axes, falls inside it.
        double[][] water = {{n - dLat * 0.1, w + dLng * 0.1}, {n - dLat * 0.1, w + dLng * 0.4}, {n - dLat * 0.4, w + dLng * 0.4},
                {n - dLat * 0.4, w + dLng * 0.1}, {n - dLat * 0.1, w + dLng * 0.1}};
        // The road crosses the full width 70 percent down, where the road pixel is checked at row
        // round(256 * 0.7) = 179.
        double roadLat = n - dLat * 0.7;
        double[][] road = {{roadLat, w}, {roadLat, e}};
        // The served file is replaced with the generated map before the server starts, so the
        // download delivers it.
        Files.write(new File(data, "maps/mapsforge/athens.map").toPath(),
                tinyMap(z, x, y, water, road, "Odos|Panepistimiou", new double[] {n - dLat * 0.5, w + dLng * 0.7}, "Athina|Athens"));
        startServer();
        MapsforgeMapdownloader.Init(null);
        final CountDownLatch downloaded = new CountDownLatch(1);
        MapsforgeMapdownloader.sharedInstance().downloadMap(context, "athens", null, new MapsforgeMapdownloader.OnMapFileDownloadedListener() {
            @Override
            public void onMapFileDownloaded(Context context, Map map) {
                downloaded.countDown();
            }

            @Override
            public void onMapFileDownloadFailed(Context context, String mapId) {
            }
        });
        assertTrue(downloaded.await(10, TimeUnit.SECONDS));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MapView view = new MapView(activity);
        view.Create(activity);
        Preferences preferences = view.getPreferences();
        preferences.setMapType(Preferences.DYNAMIC_OSM_MAP_TYPE);
        // Loads tile z/x/y directly; the labels it stores in Storage are read back below.
        Bitmap tile = new MapTile(activity, preferences, z, x, y, true, Preferences.DYNAMIC_OSM_MAP_TYPE).load();

        assertNotNull(tile);
        // Opaque tiles are RGB 565, so colours come back within a few steps.
        assertColor("#AAD3DF", tile.getPixel(64, 64)); // water
        // (200, 40) is about 78 percent across and 16 percent down, clear of the water square and
        // the road.
        assertColor("#F8F4F0", tile.getPixel(200, 40)); // land
        assertColor("#FFFFFF", tile.getPixel(40, Math.round(256 * 0.7f))); // road

        // Label records are split on closing braces and parsed one by one.
        byte[] labels = Storage.getInstance().readCompactDataFromDisc(preferences.getMapName(), Preferences.DYNAMIC_OSM_MAP_LABELS_TYPE, z, x, y, null);
        List<WayLabel> read = new ArrayList<>();
        for (String record : new String(labels, StandardCharsets.UTF_8).split("\\}")) read.add(WayLabel.fromDelimitedString(record));
        WayLabel roadLabel = null, cityLabel = null;
        // The last label of each container type wins, one for the road and one for the city.
        for (WayLabel label : read) {
            if (label.getTypeId() == WayLabel.WAY_TEXT_CONTAINER_ID) roadLabel = label;
            if (label.getTypeId() == WayLabel.ANDROID_POINT_TEXT_CONTAINER_ID) cityLabel = label;
        }
        assertEquals("Odos|Panepistimiou", roadLabel.getText());
        // Positions are checked loosely: the road within 5 percent of the tile height, the city
        // within 10 percent of its width.
        assertEquals(roadLat, roadLabel.getLatLng().latitude, dLat * 0.05);
        assertEquals("Athina|Athens", cityLabel.getText());
        assertEquals(w + dLng * 0.7, cityLabel.getLatLng().longitude, dLng * 0.1);

        // The theme's road-name paints, read from its rules for the label drawing.
        MapsforgeProvider provider = preferences.getMapsforgeProvider();
        // Polls up to 100 times at 20 ms until the fill paint for zoom z and index 1 holds the
        // theme colour, since it may not hold it on first read.
        for (int i = 0; i < 100 && provider.getFillPaint(z, 1).getColor() != Color.parseColor("#202020"); i++) Thread.sleep(20);
        assertEquals(Color.parseColor("#202020"), provider.getFillPaint(z, 1).getColor());
        assertEquals(Color.WHITE, provider.getStrokePaint(z, 1).getColor());
    }
}
