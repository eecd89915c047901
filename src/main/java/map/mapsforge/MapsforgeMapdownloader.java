/*
 * Finds, downloads and tracks Mapsforge offline map files. A singleton created by Init lists the
 * available maps: it uses a cached list when present, and otherwise calls getTheMaps with the
 * index URL and the bundled raw maps resource. It also looks maps up by id. Downloads run on
 * worker threads that write the file under rootFolder, record the chosen map id in preferences and
 * report through listeners. A static table from map id to thread, locked by synchronizing on it,
 * lets cancelDownloads interrupt them all.
 */
package map.mapsforge;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;

import com.lanleza.miscutils.BuildConfig;
import com.lanleza.miscutils.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import map.GenericMapDownloader;
import map.Storage;
import map.models.Map;
import map.models.Maps;

import misc.FileDownloader;
import misc.MiscUtils;
import misc.PreferencesUtils;

import org.apache.commons.io.FileUtils;

public class MapsforgeMapdownloader extends GenericMapDownloader<Maps>
{
    /**
     * Must run before sharedInstance, which returns null until then.
     */
    public static void Init(MapsforgeMapdownloaderProvider provider)
    {
        _instance = new MapsforgeMapdownloader(provider);
    }

    public static MapsforgeMapdownloader sharedInstance()
    {
        return _instance;
    }

    /**
     * Called from the download worker thread, not posted to the handler.
     */
    public interface OnMapFileDownloadedListener
    {
        void onMapFileDownloaded(Context context, Map map);
        void onMapFileDownloadFailed(Context context, String mapId);
    }

    public interface OnIsDownloadedAlreadyCalculatedListener
    {
        void onIsDownloadedAlreadyCalculated(boolean isDownloaded, Map map);
    }

    public interface MapsforgeMapdownloaderProvider {
        void createMapRowView(Context context, View convertView, Map map, BaseAdapter adapter, DownloadMapThreadListener l);
    }

    /**
     * Receives whole percentages computed from the bytes downloaded against the map's expected
     * size.
     */
    public interface DownloadMapThreadListener {
        void onProgress(float percent);
    }

    /**
     * Downloads one map file and posts an adapter refresh to the handler twice, once when the
     * download starts and again when it ends.
     */
    public static class DownloadMapThread extends Thread
    {
        private final Map map;
        private final WeakReference<Context> context;
        private final BaseAdapter adapter;
        private DownloadMapThreadListener listener;

        public DownloadMapThread(Context context_, Map map_,
                                 BaseAdapter adapter_)
        {
            adapter = adapter_;
            context = new WeakReference<>(context_);
            map = map_;
        }

        @Override
        public void run()
        {
            super.run();

            handler.post(new Runnable() {

                @Override
                public void run() {

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                }

            });

            downloadMap(context.get(), this, map, new FileDownloader.OnFileDonwloadProgressListener() {
                @Override
                public void onPublishProgress(int perc, long totalDownloaded, int size) {
                    // Progress comes from bytes, not from the downloader's perc value. For
                    // example, 25,000,000 of 100,000,000 bytes gives 2,500,000,000 / 100,000,000 =
                    // 25; the multiplication is done in long, so it does not overflow int.
                    int progress = (int) ((totalDownloaded * 100) / map.getSize());
                    if (listener != null) {
                        listener.onProgress(progress);
                    }
                }
            });

            Log.d(TAG, "Completed");

            // Several threads read and change this table, so every access must hold its lock.
            synchronized (downloadThreads) {
                downloadThreads.remove(map.getId());
            }

            handler.post(new Runnable() {

                @Override
                public void run() {

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                }

            });
        }

        public void setListener(DownloadMapThreadListener listener)
        {
            this.listener = listener;
        }
    }
    /**
     * Returns the live table, so callers must synchronize on it while they use it.
     */
    public HashMap<String, DownloadMapThread> getDownloadThreads() {
        return downloadThreads;
    }

    private static final String TAG = MapsforgeMapdownloader.class.getSimpleName();
    public static final String MAPS_FOLDER = "maps/";
    public static final String PREF_MAP_FILE_KEY = "mapFileKey";
    public static final String PREF_KEY = "prefKey";
    private static final HashMap<String, DownloadMapThread> downloadThreads = new HashMap<>();
    private static MapsforgeMapdownloader _instance;
    private final MapsforgeMapdownloaderProvider mapsforgeMapdownloaderProvider;

    private static final ArrayList<Runnable> mapChecks = new ArrayList<>();

    private static Thread mapCheckThread = null;

    public MapsforgeMapdownloaderProvider getMapsforgeMapdownloaderProvider() {
        return mapsforgeMapdownloaderProvider;
    }

    /**
     * The handler is created only on the first construction and reused afterwards.
     */
    MapsforgeMapdownloader(MapsforgeMapdownloaderProvider mapsforgeMapdownloaderProvider)
    {
        if (handler == null) {
            handler = MiscUtils.createNewHandler();
        }

        this.mapsforgeMapdownloaderProvider = mapsforgeMapdownloaderProvider;

    }

    public Maps getMaps(Context context, OnMapsListPopulatedListener<Maps> listener)
    {
        return getMaps(context, false, listener);
    }

    /**
     * Blocks until the list is ready and ignores the callback.
     */
    public Maps getMaps(Context context)
    {
        return getMaps(context, true, new OnMapsListPopulatedListener<Maps>()
        {
            @Override
            public void onMapsListPopulated(Maps maps) {

            }
        });
    }

    public Maps getMaps(final Context context, boolean waitToFinish, OnMapsListPopulatedListener<Maps> listener)
    {
        // A cached list is returned at once, and the listener is called synchronously before
        // returning.
        if (this.cachedMaps != null) {
            listener.onMapsListPopulated(this.cachedMaps);
            return this.cachedMaps;
        }
        else {
            return getTheMaps(context, Maps.class, BuildConfig.MAPSFORGE_MAP_INDEX_URL,
                    R.raw.maps, waitToFinish, listener);
        }
    }

    /**
     * Blocking lookup by id; it returns null when there is no match or when listing the maps
     * throws.
     */
    public Map getMapFromName(Context context, String mapName)
    {
        try {
            Maps maps = getMaps(context);

            for (Map map : maps.getMaps()) {
                if (map.getId().equals(mapName)) {
                    return map;
                }
            }
        } catch (Exception e) {

            e.printStackTrace();

            return null;
        }

        return null;
    }

    public void getMapFromNameAsync(Context context, final String mapName, final GenericMapDownloader.OnMapFromNameFoundListener<Map> listener)
    {
        getMaps(context, false, new OnMapsListPopulatedListener<Maps>() {
            @Override
            public void onMapsListPopulated(Maps maps) {
                for (Map map : maps.getMaps()) {
                    if (map.getId().equals(mapName)) {
                        listener.onMapFromNameFound(map);
                        return;
                    }
                }

                // Null signals that no map in the list has this id.
                listener.onMapFromNameFound(null);
            }
        });
    }

    public static void downloadMap(Context context, Thread thread, Map map_,
                                   FileDownloader.OnFileDonwloadProgressListener listener)
    {
        File theLocalFile = map_.getLocalFile(rootFolder());

        // Only the map's first URL is used.
        FileDownloader.downloadFile(context, thread, map_.getUrls().get(0), theLocalFile.getPath(), listener);
    }

    public void downloadMap(final Context context, final String id, final FileDownloader.OnFileDonwloadProgressListener onFileDonwloadProgressListener,
                            final OnMapFileDownloadedListener onMapFileDownloadedListener)
    {
        // The map and adapter are null because this run override does its own lookup and never
        // refreshes a list.
        DownloadMapThread downloadMapThread = new DownloadMapThread(context, null, null)
        {
            @Override
            public void run() {
                final Map map = getMapFromName(context, id);

                if (map == null) {
                    onMapFileDownloadedListener.onMapFileDownloadFailed(context, id);
                    return;
                }

                // A map that is already downloaded is only recorded as chosen and reported as a
                // success, without registering a thread.
                if (isDownloadedAlreadySync(map)) {
                    // The chosen map, read back by MapsforgeProvider.getMapFile.
                    PreferencesUtils.set(context, PREF_KEY, PREF_MAP_FILE_KEY, map.getId());
                    onMapFileDownloadedListener.onMapFileDownloaded(context, map);
                    return;
                }

                // Registered only for the download itself, so that cancelDownloads can interrupt
                // it.
                synchronized (downloadThreads) {
                    downloadThreads.put(id, this);
                }

                boolean ok = FileDownloader.downloadFile(context, this, map.getUrls().get(0),
                        map.getLocalFile(rootFolder()).getPath(), onFileDonwloadProgressListener);
                if (ok) {
                    PreferencesUtils.set(context, PREF_KEY, PREF_MAP_FILE_KEY, map.getId());
                    onMapFileDownloadedListener.onMapFileDownloaded(context, map);
                } else {
                    onMapFileDownloadedListener.onMapFileDownloadFailed(context, id);
                }

                // Removed whether the download succeeded or failed.
                synchronized (downloadThreads) {
                    downloadThreads.remove(id);
                }
            }
        };
        downloadMapThread.start();
    }

    public static String rootFolder()
    {
        return Storage.getAppSDCacheFolder() + MAPS_FOLDER;
    }

    private static void reset()
    {
    }

    public static void isDownloadedAlready(Map map, OnIsDownloadedAlreadyCalculatedListener listener)
    {
        listener.onIsDownloadedAlreadyCalculated(isDownloadedAlreadySync(map), map);
    }

    public static boolean isDownloadedAlreadySync(Map map_)
    {
        // Only a positive result short-circuits, so a missing or short file is checked again on
        // each call.
        if (map_.isAlreadyDownloaded()) {
            return true;
        }

        File theFile = map_.getLocalFile(rootFolder());
        // A file counts as complete only if it exists and its byte count equals the expected map
        // size exactly, so a partial download fails this test.
        boolean ok_ = theFile.exists() && FileUtils.sizeOf(theFile) == map_.getSize();
        map_.setAlreadyDownloaded(ok_);
        return ok_;
    }

    public static void cancelDownloads() {
        synchronized (downloadThreads)
        {
            // Interrupts every registered worker, then clears the table.
            for (Thread t: downloadThreads.values()) {
                t.interrupt();
            }

            downloadThreads.clear();
        }
    }

}
