package map;

import android.content.Context;
import android.graphics.Bitmap;

import java.lang.ref.WeakReference;

/**
 * One 256 px tile of a map type at z/x/y. load() reads it from the Storage cache and, when it is
 * missing there and download is set, fetches it with a DownloadThread and reads it again.
 */
public class MapTile {
    private final WeakReference<Context> context;
    private final Preferences preferences;
    private final int zoom;
    private final int x;
    private final int y;
    private final boolean download;
    private final int type;
    private volatile Bitmap bitmap;
    private volatile boolean loaded;

    public MapTile(Context context, Preferences preferences, int zoom, int x, int y, boolean download, int type) {
        this.context = new WeakReference<Context>(context);
        this.preferences = preferences;
        this.zoom = zoom;
        this.x = x;
        this.y = y;
        this.download = download;
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public int getZoom() {
        return zoom;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * True once load() has finished, with or without a bitmap.
     */
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Blocking; run it off the UI thread.
     */
    public Bitmap load() {
        Storage storage = Storage.getInstance();
        String mapName = preferences.getMapName();
        Bitmap bmp = storage.readFileFromDisc(mapName, type, zoom, x, y);
        if (bmp == null && download && context.get() != null) {
            // The offline type is rendered from the chosen mapsforge map instead of fetched.
            DownloadThread thread = type == Preferences.DYNAMIC_OSM_MAP_TYPE
                    ? new MapsforgeDownloadThread(context.get(), this, preferences, false)
                    : new DownloadThread(context.get(), preferences, this, false);
            thread.start();
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (thread.resultOK)
                bmp = storage.readFileFromDisc(mapName, type, zoom, x, y);
        }
        bitmap = bmp;
        loaded = true;
        return bmp;
    }

    public void recycle() {
        Bitmap bmp = bitmap;
        bitmap = null;
        if (bmp != null && !bmp.isRecycled())
            bmp.recycle();
    }
}
