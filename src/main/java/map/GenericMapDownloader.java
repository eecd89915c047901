/*
 * Loads a map index of type T for subclasses, from a local cache file, a download or a bundled raw
 * resource, parsed with Gson. getTheMaps() does the work on a new thread and passes the result to
 * a listener posted on the shared handler; it can also join the thread and return the result
 * directly. A cache file younger than 24 hours is reused; a fresh download updates the stored
 * timestamp. When that file is missing, stale or unparsable, the bundled resource is used instead.
 * Only a good cache or download result is kept in cachedMaps, which getMapsSync() and
 * getMapsAsync() return.
 */
package map;

import android.content.Context;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import misc.FileDownloader;
import misc.PreferencesUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class GenericMapDownloader<T> {

    /**
     * Static and shared by every subclass; it must be assigned before getTheMaps() or
     * getMapsAsync() posts to it.
     */
    protected static Handler handler;

    /**
     * Written by the loader thread after a good cache or download parse; the bundled fallback does
     * not update it.
     */
    protected T cachedMaps;

    protected T getTheMaps(final Context context,
    		final Class<T> tClass,
                             final String mapIndexURL,
                             final int rawResourceId,
                             final boolean waitToFinish,
                             final OnMapsListPopulatedListener<T> onMapsListPopulatedListener) {

        final Result returnResult = new Result();
        final Thread t = new Thread() {
            @Override
            public void run() {
                // One cache file per class, named from tClass, in the app's external cache
                // directory.
                final String path = context.getExternalCacheDir() + "/" + tClass.getSimpleName() + "_map_index.tmp";
                final long now = System.currentTimeMillis();
                // With no stored timestamp the default is now, so the age is 0 and only the file's
                // existence decides. Example: no timestamp and a file present means it is reused
                // without downloading.
                final long timestamp = (Long) PreferencesUtils.get(context, tClass, CACHED_MAPS_TIMESTAMP_KEY, now);
                boolean downloaded = false;
                boolean result;
                File cachedFile = new File(path);
                // Math.abs also treats a timestamp in the future as fresh if it is within 24
                // hours.
                if (Math.abs(now - timestamp) < CACHE_INTERVAL && cachedFile.exists()) {
                    result = true;
                } else {
                    downloaded = true;
                    result = FileDownloader.downloadFile(context,
                            this,
                            mapIndexURL,
                            path,
                            new FileDownloader.OnFileDonwloadProgressListener() {
                                @Override
                                public void onPublishProgress(int downloadPercent, long downloadedBytes, int totalBytes) {}
                            });
                }

                final Gson gson = new Gson();
                // On a failed download result is false and the bundled index is used; a file that
                // parses to null or throws also falls through to it.
                if (result) {
                    try {
                        final String data = FileUtils.readFileToString(cachedFile, "UTF-8");
                        final T maps = gson.fromJson(data, tClass);
                        if (maps != null) {
                            returnResult.resultValue = maps;
                            cachedMaps = maps;
                            // Only a real download restarts the 24-hour window; reading an
                            // existing cache leaves the timestamp alone.
                            if (downloaded) {
                                PreferencesUtils.set(context, tClass, CACHED_MAPS_TIMESTAMP_KEY, System.currentTimeMillis());
                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onMapsListPopulatedListener.onMapsListPopulated(maps);
                                }
                            });
                            return;
                        }
                    } catch (IOException e) { e.printStackTrace(); }
                    catch (JsonParseException e) { e.printStackTrace(); }
                }

                // fall back to the bundled map index
                InputStream is = context.getResources().openRawResource(rawResourceId);
                // The bundled index is read in full and parsed; if reading fails, the listener
                // gets null.
                try {
                    byte[] dataByteArray = new byte[is.available()];
                    IOUtils.readFully(is, dataByteArray);
                    String string = new String(dataByteArray, "UTF-8");
                    final T maps = gson.fromJson(string, tClass);
                    is.close();
                    returnResult.resultValue = maps;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onMapsListPopulatedListener.onMapsListPopulated(maps);
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    returnResult.resultValue = null;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onMapsListPopulatedListener.onMapsListPopulated(null);
                        }
                    });
                }
                return;
            }
        };
        t.start();

        // Without waiting, the value returned is whatever the thread has stored so far and may
        // still be null; the listener receives the result either way.
        if (waitToFinish)
        try {
            t.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return returnResult.resultValue;
    }

    /**
     * The maps read last, handed to the listener on the handler; subclasses that know their index
     * URL fetch it instead.
     */
    public void getMapsAsync(final Context context, final OnMapsListPopulatedListener<T> onMapsListPopulatedListener) {
        final T maps = cachedMaps;
        handler.post(new Runnable() {
            @Override
            public void run() {
                onMapsListPopulatedListener.onMapsListPopulated(maps);
            }
        });
    }

    /**
     * The maps read last; subclasses that know their index URL fetch it instead.
     */
    public T getMapsSync(final Context context) {
        return cachedMaps;
    }

    /**
     * Mutable holder so the anonymous thread can hand its result back through a final local.
     */
    public class Result {
        public T resultValue;
    }

    public interface OnMapsListPopulatedListener<T> {
        void onMapsListPopulated(T maps);
    }

    public interface OnMapFromNameFoundListener<T> {
        void onMapFromNameFound(T mapFound);
    }

    private static final String CACHED_MAPS_TIMESTAMP_KEY = "lastUpdate";

    private static final long CACHE_INTERVAL = 24 * 60 * 60 * 1000; //24 hours
}
