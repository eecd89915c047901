/*
 * Loads the list of routing maps, either from the in-memory cache or through getTheMaps with a
 * remote index URL and a bundled raw resource, and looks maps up by id. It also downloads, unzips
 * and registers a chosen map under the external cache folder. The public downloadMap resolves the
 * id through the async list. The private downloadMap then either reuses a folder whose size
 * matches the size stored in preferences, or builds an ExtendedRunnable that is handed to the
 * connectivity listener or run at once. That runnable puts one downloader thread per map id into a
 * shared static map, and only one thread runs at a time, guarded by activeThreadLock. When a
 * thread finishes it starts the next entry; progress goes out as local broadcasts and results go
 * to OnMapFileDownloadedListener.
 */
package map;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.graphhopper.util.Helper;
import com.graphhopper.util.Unzipper;
import com.lanleza.miscutils.BuildConfig;
import com.lanleza.miscutils.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;

import map.models.GraphHopperMap;
import map.models.GraphHopperMaps;

import misc.ExtendedRunnable;
import misc.FileDownloader;
import misc.MiscUtils;
import misc.NetworkUtil;
import misc.OnConnectivityChangedListener;
import misc.PreferencesUtils;

import org.apache.commons.io.FileUtils;

public class GraphHopperMapDownloader extends GenericMapDownloader<GraphHopperMaps> {

    /**
     * Action of the local progress broadcasts; receivers read the percentage under
     * MAP_PROGRESS_VALUE, and resume broadcasts also carry MAP_RESUMING_EXTRA set to true.
     */
    public static final String MAP_PROGRESS = "ghMapProgress";

    public static final String MAP_PROGRESS_VALUE = MAP_PROGRESS + ".val";

    public static final String MAP_RESUMING_EXTRA = MAP_PROGRESS+".resuming";

    private static final String TAG = GraphHopperMapDownloader.class.getSimpleName();

    public static final String GRAPH_HOPPER_PREFS_NAME = "graphHopperPrefs";

    public static final String PREF_ID_KEY = "graphHopperId";

    /**
     * Appended to the unzipped folder name to form the preferences key for its size after a
     * successful unzip; DATE_PREFIX forms the key for its last-modified time the same way.
     */
    private static final String SIZE_PREFIX = ".size";

    private static final String DATE_PREFIX = ".date";

    private static GraphHopperMapDownloader _instance;
    private static final String GRAPH_HOPPER_MAPS_FOLDER = "graph_hoppers/";

    /**
     * Threads keyed by map id, both the one running and any waiting to start; all access in the
     * download path synchronizes on this map, and a thread removes its own entry when it finishes.
     */
    private final static HashMap<String, GraphHopperMapDownloaderThread> graphHopperDownloadMaps = new HashMap<>();

    private static final Object activeThreadLock = new Object();

    /**
     * Thread currently downloading, or null; it is read and written only under activeThreadLock,
     * which keeps downloads to one at a time.
     */
    private GraphHopperMapDownloaderThread activeThread;

    @Override
    public void getMapsAsync(final Context context, final OnMapsListPopulatedListener<GraphHopperMaps> onMapsListPopulatedListener) {
        getMaps(context, false, onMapsListPopulatedListener);
    }

    @Override
    public GraphHopperMaps getMapsSync(final Context context) {
        // The listener is empty because the sync path hands its result back as the return value.
        return getMaps(context, true, new OnMapsListPopulatedListener<GraphHopperMaps>() {
            @Override
            public void onMapsListPopulated(GraphHopperMaps mapList) {

            }
        });
    }

    private GraphHopperMaps getMaps(final Context context,
                                    boolean sync,
                                    final OnMapsListPopulatedListener<GraphHopperMaps> onMapsListPopulatedListener) {
        GraphHopperMaps maps = null;

        // cachedMaps comes from the superclass; when it is set, the listener is called on the
        // calling thread before this method returns, even in async mode.
        if (cachedMaps != null) {
            onMapsListPopulatedListener.onMapsListPopulated(cachedMaps);
            maps = cachedMaps;
        } else {
            maps = getTheMaps(context,
                    GraphHopperMaps.class,
                    BuildConfig.GRAPH_HOPPER_MAP_INDEX_URL,
                    R.raw.graph_hopper_maps,
                    sync,
                    onMapsListPopulatedListener);
        }

        return maps;
    }

    /**
     * Creates the instance on first call; because the constructor is private, this is the only way
     * to obtain one.
     */
    public static GraphHopperMapDownloader sharedInstance() {
        if (_instance == null) {
            _instance = new GraphHopperMapDownloader();
        }
        return _instance;
    }

    private GraphHopperMapDownloader() {}

    /**
     * Returns the first map whose id equals the argument exactly, or null when none matches or
     * when loading throws, since the exception is only printed.
     */
    public GraphHopperMap getMapFromName(final Context context, final String id) {
        GraphHopperMap graphHopperMap = null;
        try {
            final GraphHopperMaps maps = getMapsSync(context);
            for (GraphHopperMap map : maps.getMaps()) {
                if (map.getId().equals(id)) {
                    graphHopperMap = map;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return graphHopperMap;
    }

    /**
     * Same exact-id lookup through the async path; the listener receives null when no map has that
     * id.
     */
    public void getMapFromNameAsync(final Context context,
                                    final String id,
                                    final OnMapFromNameFoundListener<GraphHopperMap> onMapFromNameFoundListener) {
        getMaps(context, false, new OnMapsListPopulatedListener<GraphHopperMaps>() {
            @Override
            public void onMapsListPopulated( final GraphHopperMaps maps) {
                GraphHopperMap graphHopperMap = null;

                for (GraphHopperMap map : maps.getMaps()) {
                    if (map.getId().equals(id)) {
                        graphHopperMap = map;
                        break;
                    }
                }

                onMapFromNameFoundListener.onMapFromNameFound(graphHopperMap);
            }
        });
    }

    private void downloadMap(final Context context,
                             final GraphHopperMap map,
                             final int graphHopperRunnablesId,
                             final OnConnectivityChangedListener onConnectivityChangedListener,
                             final OnMapFileDownloadedListener onMapFileDownloadedListener) {
        final File localFile = map.getLocalFile(GraphHopperMapDownloader.rootFolder(context));

        // An existing folder counts as complete only when its size equals the size stored after
        // its last unzip; the stored default of 0 never matches. For example, a stored 52000000
        // and a folder of 52000000 bytes lead to reuse without downloading.
        if (localFile.exists()) {
            final Long size = (Long) PreferencesUtils.get(context, GRAPH_HOPPER_PREFS_NAME, localFile.getName() + SIZE_PREFIX, 0L);
            final Long timeStamp = (Long) PreferencesUtils.get(context, GRAPH_HOPPER_PREFS_NAME, localFile.getName() + DATE_PREFIX, -1L);

            final long fileSize = FileUtils.sizeOf(localFile);

            debug("Map " + size + "==" + fileSize);

            if (size != 0 && size == fileSize) {
                debug("Map " + localFile + " already exists");

                // On reuse, older versions are still pruned and this map's id is stored as current
                // before success is reported.
                deletePreviousMapFolders(context, map);

                PreferencesUtils.set(context, GRAPH_HOPPER_PREFS_NAME, PREF_ID_KEY, map.getId());
                onMapFileDownloadedListener.onMapFileDownloaded(context,
                        localFile,
                        map);
                return;
            }
        }

        // Work that creates or joins the download for this map; getId() is what the callbacks pass
        // to removeRunOnConnectivityChange so the registration is dropped once the download ends.
        ExtendedRunnable extendedRunnable = new ExtendedRunnable(graphHopperRunnablesId, NetworkUtil.TYPE_WIFI) {
            @Override
            public void run() {
                debug("Map "+localFile + " doesn't exist");

                debug("ExtendedRunnable: start running");
                setRunning(true);

                GraphHopperMapDownloaderThread graphHopperMapDownloaderThread;

                // Checking and inserting under one lock keeps two runnables for the same id from
                // both creating a thread.
                synchronized (graphHopperDownloadMaps) {
                    graphHopperMapDownloaderThread = graphHopperDownloadMaps.get(map.getId());

                    // isAlive is false for a thread that is queued but not yet started, so a
                    // queued entry for this id is replaced by a new thread carrying this caller's
                    // listener.
                    if (graphHopperMapDownloaderThread == null || !graphHopperMapDownloaderThread.isAlive()) {
                        graphHopperMapDownloaderThread = new GraphHopperMapDownloaderThread(context, map, new OnMapFileDownloadedListener() {
                            @Override
                            public void onMapFileDownloaded(Context context, File folder, GraphHopperMap downloadedMap) {
                                // Each callback clears the running flag and the connectivity
                                // registration before forwarding the result to the caller's
                                // listener.
                                setRunning(false);

                                if ( onConnectivityChangedListener != null ) {
                                    onConnectivityChangedListener.removeRunOnConnectivityChange(getId());
                                }

                                debug("ExtendedRunnable: finish running onMapFileDownloaded");
                                onMapFileDownloadedListener.onMapFileDownloaded(context, folder, downloadedMap);
                            }

                            @Override
                            public void onMapFileDownloadFailed(Context context, GraphHopperMap downloadedMap) {
                                setRunning(false);

                                if ( onConnectivityChangedListener != null ) {
                                    onConnectivityChangedListener.removeRunOnConnectivityChange(getId());
                                }

                                debug("ExtendedRunnable: finish running onMapFileDownloadFailed");
                                onMapFileDownloadedListener.onMapFileDownloadFailed(context, downloadedMap);
                            }
                        });

                        graphHopperDownloadMaps.put(map.getId(), graphHopperMapDownloaderThread);
                    } else {
                        // A live thread is already downloading this id; this runnable ends without
                        // attaching its listener, so only the listener that started that thread
                        // hears its result.
                        setRunning(false);

                        if ( onConnectivityChangedListener != null ) {
                            onConnectivityChangedListener.removeRunOnConnectivityChange(getId());
                        }
                        return;
                    }

                }
                // The thread is started only when nothing else is running; otherwise it waits in
                // graphHopperDownloadMaps until a finishing thread starts it.
                synchronized (activeThreadLock) {
                    if (activeThread == null) {
                        activeThread = graphHopperMapDownloaderThread;
                        activeThread.start();
                    }
                }

            }



        };

        // With a connectivity listener the runnable is handed to it; without one it runs right
        // away on the calling thread.
        if ( onConnectivityChangedListener != null ) {
            onConnectivityChangedListener.addRunOnConnectivityChange(extendedRunnable);
        } else {
            extendedRunnable.run();
        }
    }

    /**
     * Removes every folder or file whose name starts with the name of a version from 1.0 up to the
     * current version, but keeps the current map's folder.
     */
    private void deletePreviousMapFolders(final Context context, final GraphHopperMap map) {
        final Double currVersion = map.getVersion();
        final String rootFolder = rootFolder(context);
        final File currMapFolder = map.getLocalFile(rootFolder);

        //delete previous versions
        // Counted in tenths, since adding 0.1 to a double drifts past the current version.
        for (long tenths = 10; tenths <= Math.round(currVersion * 10); tenths++) {
            // For example, version 1.3 rounds to 13, so the loop checks 1.0, 1.1, 1.2 and 1.3.
            final File versionFile = map.getGenericVersionFile(rootFolder, tenths / 10d);

            final File finalFile = versionFile;
            // Matching is by name prefix within the parent folder, so each version name also picks
            // up any entry whose name merely begins with it.
            File[] filenames = versionFile.getParentFile().listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.startsWith(finalFile.getName());
                }
            });

            for (File f : filenames) {
                // The current folder is skipped by File equality; every other match is removed
                // recursively.
                if (!currMapFolder.equals(f)) {
                    if (f.exists()) {
                        debug("%s flagged for deletion", f.getAbsolutePath());
                        Helper.removeDir(f);
                    }
                }
            }

        }
    }

    /**
     * Path string ending in a slash, the external cache directory followed by the maps folder
     * name.
     */
    public static String rootFolder(final Context context) {
        return context.getExternalCacheDir() + "/" + GRAPH_HOPPER_MAPS_FOLDER;
    }

    /**
     * If no map in the list has this id, nothing is downloaded and neither listener callback is
     * called.
     */
    public void downloadMap(final Context context,
                            final String mapId,
                            final int graphHopperRunnablesId,
                            final OnConnectivityChangedListener onConnectivityChangedListener,
                            final OnMapFileDownloadedListener onMapFileDownloadedListener) {
        getMapsAsync(context,
                new OnMapsListPopulatedListener<GraphHopperMaps>() {
                    @Override
                    public void onMapsListPopulated(GraphHopperMaps graphHopperMaps) {
                        for (GraphHopperMap graphHopperMap : graphHopperMaps.getMaps()) {
                            if (graphHopperMap.getId().equals(mapId)) {
                                downloadMap(context, graphHopperMap, graphHopperRunnablesId,
                                        onConnectivityChangedListener,
                                        onMapFileDownloadedListener);
                                break;
                            }
                        }
                    }
                });
    }
    /**
     * Downloads the archive from the map's first URL and checks its byte size against the map's
     * declared size. It then unzips the archive beside itself, records size, date and id in
     * preferences and prunes old versions. Finally it clears its own slot and starts the next
     * waiting thread.
     */
    private class GraphHopperMapDownloaderThread extends Thread {
        /**
         * Held weakly so that a waiting thread does not keep the context reachable.
         */
        private final WeakReference<Context> context;
        private final GraphHopperMap map;
        private final OnMapFileDownloadedListener listener;

        public GraphHopperMapDownloaderThread(final Context context, final GraphHopperMap map,
                                              final OnMapFileDownloadedListener onMapFileDownloadedListener) {
            this.map = map;
            this.context = new WeakReference<>(context);
            this.listener = onMapFileDownloadedListener;
        }

        @Override
        public void run() {
            super.run();
            final File destFile = map.getLocalFileWithExtension(rootFolder(context.get()));
            // The outcome is judged afterwards from the file on disk, not from a return value of
            // this call.
            FileDownloader.downloadFile(context.get(), this, map.getUrls().get(0), destFile.getPath(), true, new FileDownloader.OnFileDownloadProgressListener() {
                private int lastProgress;
                private int lastResumeProgress;


                @Override
                public void onResuming(final long skipped, final long bytesRead, final long totalLength) {
                    // Only even percentages higher than the last one sent are broadcast; for
                    // example, 10, 11 and 12 yield broadcasts for 10 and 12 only.
                    final int pr = (int)(skipped * 100.0f / totalLength);

                    if ( pr % 2 == 0 ) {
                        if ( pr > lastResumeProgress ) {
                            lastResumeProgress = pr;

                            final Intent localIntent = new Intent(MAP_PROGRESS);
                            localIntent.putExtra(MAP_PROGRESS_VALUE, lastResumeProgress);
                            localIntent.putExtra(MAP_RESUMING_EXTRA, true);
                            LocalBroadcastManager.getInstance(context.get()).sendBroadcast(localIntent);
                        }
                    }
                }

                @Override
                public void onPublishProgress(int i, long progressSize, int totalSize) {
                    // Percentage is computed against the map's declared size in long arithmetic;
                    // for example, 26000000 of 52000000 bytes gives 50.
                    final int pr = (int) ((100 * progressSize) / map.getSize());

                    if ( pr % 2 == 0 ) {
                        if ( pr > lastProgress) {
                            lastProgress = pr;
                            debug(pr + "%%");
                            final Intent localIntent = new Intent(MAP_PROGRESS);
                            localIntent.putExtra(MAP_PROGRESS_VALUE, lastProgress);
                            LocalBroadcastManager.getInstance(context.get()).sendBroadcast(localIntent);
                        }
                    }
                }
            });

            // Any missing archive or size mismatch skips unzipping and leads to the failure path
            // below.
            boolean isValid = destFile.exists() && (FileUtils.sizeOf(destFile) == map.getSize());
            debug("Is valid " + destFile.getAbsolutePath() + " " + isValid);

            boolean downloaded = false;
            if (isValid) {
                final Unzipper unzipper = new Unzipper();
                debug("Unzipping to " + destFile.getAbsolutePath());
                try {
                    File zipFolder = new File(destFile.getAbsolutePath());
                    // Extracts into a folder named after the archive path with its extension
                    // pruned, then deletes the archive.
                    String targetDir = Helper.pruneFileEnd(zipFolder.getAbsolutePath());
                    FileInputStream fileInputStream = new FileInputStream(zipFolder);
                    unzipper.unzip(fileInputStream, new File(targetDir), null);
                    Helper.removeDir(zipFolder);

                    debug("Unzipped");

                    // The size stored here is that of the unzipped folder, which the early check
                    // in downloadMap compares against on a later call.
                    File newFile = map.getLocalFile(GraphHopperMapDownloader.rootFolder(context.get()));

                    PreferencesUtils.set(context.get(),
                            GRAPH_HOPPER_PREFS_NAME,
                            newFile.getName() + SIZE_PREFIX, FileUtils.sizeOf(newFile));
                    PreferencesUtils.set(context.get(),
                            GRAPH_HOPPER_PREFS_NAME,
                            newFile.getName() + DATE_PREFIX, newFile.lastModified());
                    PreferencesUtils.set(context.get(), GRAPH_HOPPER_PREFS_NAME, PREF_ID_KEY, map.getId());

                    deletePreviousMapFolders(context.get(), map);
                    listener.onMapFileDownloaded(context.get(), newFile, map);
                    downloaded = true;

                } catch (IOException e) {
                    // The IOException is only logged; downloaded stays false, so the failure
                    // callback runs.
                    debug(MiscUtils.printCurrentStackTrace());
                }
            }

            // On failure the listener is told first, then the stored current-map id is
            // overwritten.
            if (!downloaded) {
                listener.onMapFileDownloadFailed(context.get(), map);

                PreferencesUtils.set(context.get(), GRAPH_HOPPER_PREFS_NAME, PREF_ID_KEY, "");
            }

            // activeThreadLock is taken before graphHopperDownloadMaps here. The runnable takes
            // the two locks one after the other, never nested, so the order cannot form a cycle.
            // The next thread started is the first key in HashMap iteration order, not the one
            // queued earliest.
            synchronized (activeThreadLock) {
                activeThread = null;

                synchronized (graphHopperDownloadMaps) {
                    graphHopperDownloadMaps.remove(map.getId());

                    final int size = graphHopperDownloadMaps.size();
                    if ( size > 0 ) {
                        final String[] keys = graphHopperDownloadMaps.keySet().toArray(new String[size]);
                        activeThread = graphHopperDownloadMaps.get(keys[0]);
                        activeThread.start();
                    }
                }
            }
        }
    }

    /**
     * Called from the downloader thread after a download, or on the caller's thread when
     * downloadMap reuses an existing folder.
     */
    public interface OnMapFileDownloadedListener {
        public void onMapFileDownloaded(Context context,
                                        File mapFile,
                                        final GraphHopperMap downloadedMap);

        public void onMapFileDownloadFailed(Context context, GraphHopperMap downloadedMap);
    }

    /**
     * True while any entry remains, whether it is running or waiting to start.
     */
    public boolean hasMapsBeingDownloaded() {
        return graphHopperDownloadMaps.size() > 0;
    }

    public static void Init() {
        handler = MiscUtils.createNewHandler();
    }

    /**
     * Empty body, so every debug call in this class has no effect.
     */
    private void debug(final String format, final Object...params) {
    }
}
