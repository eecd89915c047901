package map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OfflineMapsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Context context;
    private File data;
    private DispatchServer server;
    private final byte[] athensMap = "mapsforge binary OSM athens".getBytes();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Storage.InitStorage(context);
        GraphHopperMapDownloader.Init();
        data = temp.newFolder("data");
        File mapsforge = new File(data, "maps/mapsforge");
        File graphhopper = new File(data, "maps/graphhopper");
        assertTrue(mapsforge.mkdirs() && graphhopper.mkdirs());
        Files.write(new File(mapsforge, "athens.map").toPath(), athensMap);
        Files.write(new File(graphhopper, "athens.ghz").toPath(), zip("nodes", "edges", "properties"));
        Files.write(new File(graphhopper, "patra.ghz").toPath(), zip("nodes", "edges"));
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    private void startServer() throws Exception {
        server = DispatchServer.start(8089);
        server.setDataDir(data);
    }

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
        Maps shipped = MapsforgeMapdownloader.sharedInstance().getMaps(context);
        assertEquals("greece", shipped.getMaps().get(0).getId());

        startServer();
        MapsforgeMapdownloader.Init(null);
        Map athens = MapsforgeMapdownloader.sharedInstance().getMaps(context).getMaps().get(0);
        assertEquals("athens", athens.getId());
        assertEquals(athensMap.length, athens.getSize());
        assertEquals("map", athens.getExtension());
        assertEquals("http://localhost:8089/driver/maps/mapsforge/athens.map", athens.getUrls().get(0));
        assertEquals("athens", athens.getNames().get("en"));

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
    public void downloadedMapsforgeMapBecomesTheOneTheProviderLoads() throws Exception {
        startServer();
        MapsforgeMapdownloader.Init(null);
        assertNull(MapsforgeProvider.getMapFile(context));

        final AtomicReference<Map> done = new AtomicReference<>();
        final List<Integer> progress = new ArrayList<>();
        final CountDownLatch latch = new CountDownLatch(1);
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
        MapsforgeMapdownloader.sharedInstance().downloadMap(context, "athens", (percent, total, length) -> progress.add(percent), listener);
        assertTrue(latch.await(10, TimeUnit.SECONDS));

        assertEquals("athens", done.get().getId());
        assertEquals(100, (int) progress.get(progress.size() - 1));
        File file = MapsforgeProvider.getMapFile(context);
        assertEquals(new File(MapsforgeMapdownloader.rootFolder(), "athens.map"), file);
        assertArrayEquals(athensMap, Files.readAllBytes(file.toPath()));

        // An unknown map fails.
        final CountDownLatch failed = new CountDownLatch(1);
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
        File partial = athens.getLocalFileWithExtension(root);
        File old = new File(root, "athens_1.0_0ld");
        assertTrue(old.mkdirs());
        Files.write(new File(old, "nodes").toPath(), new byte[] {1});
        Files.write(partial.toPath(), java.util.Arrays.copyOf(archive, archive.length / 2));

        final List<Intent> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(GraphHopperMapDownloader.MAP_PROGRESS));

        final List<ExtendedRunnable> waiting = new ArrayList<>();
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
        downloader.downloadMap(context, "athens", 7, wifi, listener);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, waiting.size());
        assertEquals(misc.NetworkUtil.TYPE_WIFI, waiting.get(0).getConnectivityStatus());
        assertTrue(folders.isEmpty());

        waiting.get(0).run(); // on Wi-Fi
        idleUntil(first);
        File folder = folders.get(0);
        assertEquals(athens.getLocalFile(root), folder);
        assertEquals("graph edges", new String(Files.readAllBytes(new File(folder, "edges").toPath())));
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
        for (int i = 0; i < 100 && downloader.hasMapsBeingDownloaded(); i++) Thread.sleep(20);
        assertFalse(downloader.hasMapsBeingDownloaded());
    }
}
