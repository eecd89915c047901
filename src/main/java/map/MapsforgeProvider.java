/*
 * Builds a Mapsforge offline rendering setup for the map file chosen in preferences, and pulls
 * Android Paints out of the render theme so labels can be drawn outside Mapsforge. init() finds
 * the downloaded map, creates the model, tile cache, tile renderer layer, canvas and label layer,
 * then starts a background thread that reads theme rules by reflection and fills four zoom-keyed
 * paint maps. getFillPaint and getStrokePaint read those maps under the fillPaints monitor and
 * fall back to a blank Paint. setNightMode swaps the theme and reloads the paints, and reset
 * releases the renderer and cache so the next init() rebuilds them.
 */
package map;

import android.content.Context;
import android.graphics.Paint;
import android.util.Log;

import com.lanleza.miscutils.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import map.mapsforge.FileRenderTheme;
import map.mapsforge.LabelsExtractorLayer;
import map.mapsforge.MapsforgeMapdownloader;
import map.models.Map;
import map.models.Maps;

import misc.PreferencesUtils;

import org.apache.commons.io.IOUtils;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.model.Model;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleLayer;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu;
import org.mapsforge.map.rendertheme.renderinstruction.Caption;
import org.mapsforge.map.rendertheme.renderinstruction.PathText;
import org.mapsforge.map.rendertheme.renderinstruction.RenderInstruction;
import org.mapsforge.map.rendertheme.rule.RenderTheme;
import org.mapsforge.map.rendertheme.rule.RenderThemeHandler;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Passes itself to each FileRenderTheme it creates, so getCategories picks the style categories of
 * every theme it loads.
 */
public class MapsforgeProvider implements XmlRenderThemeMenuCallback {
    /**
     * Index into ids and into the file name array in getRenderTheme; both arrays must keep day
     * first and night second.
     */
    public static final int NIGHT_RENDER_THEME_INDEX = 1;
    public static final int DAY_RENDER_THEME_INDEX = 0;
    /**
     * Raw theme resources copied out by getRenderTheme, in the same order as the two index
     * constants.
     */
    private static final int[] ids = new int[]{ R.raw.base_render_theme, R.raw.base_render_theme_night};
    private final static String TAG = MapsforgeProvider.class.getSimpleName();
    /**
     * Per-zoom paints of the primary-highway PathText (zoom 1 to 20). This map's monitor also
     * guards the other three maps.
     */
    private final HashMap<Integer, Paint> fillPaints = new HashMap<>();
    private final HashMap<Integer, Paint> strokePaints = new HashMap<>();
    /**
     * Per-zoom caption paints for points: recreation grounds fill zoom 16 to 20 and cities fill
     * zoom 1 to 15, sharing one map.
     */
    private final HashMap<Integer, Paint> fillPointPaints = new HashMap<>();
    private final HashMap<Integer, Paint> strokePointPaints = new HashMap<>();
    /**
     * Guards init and reset only; the paint maps use the fillPaints monitor instead.
     */
    private final Object lock = new Object();
    /**
     * True once init found a map store and built the layers; cleared by reset.
     */
    private boolean mapLoaded;
    /**
     * context.get() is read on each use, so every call sees the context only while it is still
     * reachable.
     */
    private final WeakReference<Context> context;
    private boolean nightmode;
    private Model model;
    private XmlRenderThemeStyleMenu renderThemeStyleMenu;
    private TileCache tileCache;
    private TileRendererLayer tileRendererLayer;
    private Canvas canvas;
    private LabelsExtractorLayer labelLayer;

    public MapsforgeProvider(Context context, boolean nightmode) {
        this.context = new WeakReference<>(context);
        this.nightmode = nightmode;
    }

    /**
     * Does nothing while mapLoaded is true. When no map file is found nothing is built, so a later
     * call tries again.
     */
    public void init() {
        synchronized (lock) {
            if (!mapLoaded) {
                MapDataStore mapFile = getMapDataStore(context.get());
                mapLoaded = mapFile != null;
                if (!mapLoaded) {
                   Log.d(TAG, " MapsforgeDownloadThread: Map not loaded");
                } else {
                    model = new Model();
                    // A fixed 256-pixel tile size, which is then read back as the tile cache's
                    // tile size.
                    model.displayModel.setFixedTileSize(256);
                    // The cache id comes from getPersistableId and the screen ratio is 1.0.
                    this.tileCache = AndroidUtil.createTileCache(context.get(), getPersistableId(),
                            model.displayModel.getTileSize(), getScreenRatio(),
                            model.frameBufferModel.getOverdrawFactor(), false);
                    // The theme follows the nightmode value current at this call.
                    tileRendererLayer =
                            AndroidUtil.createTileRendererLayer(this.tileCache, model.mapViewPosition,
                                    mapFile, getRenderTheme(context.get(), nightmode?NIGHT_RENDER_THEME_INDEX:DAY_RENDER_THEME_INDEX), false, false, true);
                    tileRendererLayer.setDisplayModel(model.displayModel);
                    canvas = AndroidGraphicFactory.INSTANCE.createCanvas();
                    // The label layer reads labels from the renderer's own label store.
                    labelLayer = new LabelsExtractorLayer(AndroidGraphicFactory.INSTANCE,tileRendererLayer.getLabelStore(), model.displayModel);
                    // Paints load on another thread, so getFillPaint and getStrokePaint hand out
                    // blank Paints until it finishes.
                    this.reloadPaints(context.get());
                }
            }
        }
    }

    /**
     * Each call starts a new thread. Results are built outside any lock and then swapped in under
     * the fillPaints monitor, so readers see either the old or the new full set. When calls
     * overlap, the thread that finishes last wins.
     */
    private void reloadPaints(final Context context) {
        new Thread() {
            public void run() {
                try {
                    // If model is still null, getRules catches the failure and returns an empty
                    // list; all three lookups then return empty maps, and the maps below are
                    // cleared.
                    ArrayList<Object> rules = getRules(context);
                    HashMap<Integer,Paint>[] results1 = initializePaints(rules,"highway","primary", PathText.class,1,20);
                    HashMap<Integer,Paint>[] results2 = initializePaints(rules,"landuse","recreation_ground", Caption.class,16,20);
                    HashMap<Integer,Paint>[] results3 = initializePaints(rules,"place","city", Caption.class,1,15);
                    synchronized (fillPaints) {
                        fillPaints.clear();
                        strokePaints.clear();
                        fillPointPaints.clear();
                        strokePointPaints.clear();
                        // The city and recreation-ground ranges (1–15 and 16–20) do not overlap,
                        // so putting both into the same point maps overwrites nothing.
                        fillPaints.putAll(results1[0]);
                        strokePaints.putAll(results1[1]);
                        fillPointPaints.putAll(results2[0]);
                        strokePointPaints.putAll(results2[1]);
                        fillPointPaints.putAll(results3[0]);
                        strokePointPaints.putAll(results3[1]);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    // Returns fill and stroke paints per zoom level of the first matching rule's instruction of the given class.
    private HashMap<Integer,Paint>[] initializePaints(ArrayList<Object> rules, String key, String value, Class<? extends RenderInstruction> clas, int minZoom, int maxZoom) throws IOException, XmlPullParserException {
        HashMap<Integer, Paint> fillPaints = new HashMap<>();
        HashMap<Integer,Paint> strokePaints = new HashMap<>();

        // Rules are scanned in theme order and the first matching instruction wins, so later rules
        // for the same key and value are ignored.
        for (Object rule : rules) {
            if (isA(rule, "PositiveRule")) {
                Object matcher = hidden(rule, "keyMatcher");
                Object valMatcher = hidden(rule, "valueMatcher");
                if (isA(matcher, "KeyMatcher") && isA(valMatcher, "ValueMatcher")) {
                    List<String> keys = (List<String>) hidden(matcher, "keys");
                    List<String> values = (List<String>) hidden(valMatcher, "values");
                    if (keys.contains(key) && values.contains(value)) {
                        for (RenderInstruction renderInstruction : (List<RenderInstruction>) hidden(rule, "renderInstructions")) {
                            // Both conditions are needed: the class must fit the instruction and
                            // also be exactly PathText, or the Caption branch is tried.
                            if (clas.isAssignableFrom(renderInstruction.getClass()) && clas.equals(PathText.class)) {
                                PathText pathText = (PathText) renderInstruction;
                                for (int zoomLevel = minZoom; zoomLevel <= maxZoom; zoomLevel++) {
                                    // The Paint copy constructor gives an Android Paint separate
                                    // from the theme's. With minZoom 1 and maxZoom 20 the loop
                                    // stores 20 entries, keyed 1 through 20.
                                    Paint paint = new Paint(AndroidGraphicFactory.getPaint((org.mapsforge.core.graphics.Paint) hidden(pathText, "getFillPaint", (byte) zoomLevel)));
                                    fillPaints.put(zoomLevel, paint);
                                    Paint strokePaint = new Paint(AndroidGraphicFactory.getPaint((org.mapsforge.core.graphics.Paint) hidden(pathText, "getStrokePaint", (byte) zoomLevel)));
                                    strokePaints.put(zoomLevel, strokePaint);
                                }
                                return new HashMap[]{fillPaints, strokePaints};
                            } else if (clas.isAssignableFrom(renderInstruction.getClass()) && clas.equals(Caption.class)) {
                                Caption pathText = (Caption) renderInstruction;
                                for (int zoomLevel = minZoom; zoomLevel <= maxZoom; zoomLevel++) {
                                    Paint paint = new Paint(AndroidGraphicFactory.getPaint((org.mapsforge.core.graphics.Paint) hidden(pathText, "getFillPaint", (byte) zoomLevel)));
                                    fillPaints.put(zoomLevel, paint);
                                    Paint strokePaint = new Paint(AndroidGraphicFactory.getPaint((org.mapsforge.core.graphics.Paint) hidden(pathText, "getStrokePaint", (byte) zoomLevel)));
                                    strokePaints.put(zoomLevel, strokePaint);
                                }
                                return new HashMap[]{fillPaints, strokePaints};
                            }
                        }
                    }
                }
            }
        }
        // Returned when no rule matched, so callers can always index [0] and [1].
        return new HashMap[] {new HashMap<Integer,Paint>(), new HashMap<Integer, Paint>()};
    }

    /**
     * Parses a fresh RenderTheme from the current day or night file, separate from the one the
     * renderer uses, and reads its private rule list. Any failure, such as a missing model or
     * theme file, gives an empty list.
     */
    public ArrayList<Object> getRules(Context context){
        ArrayList<Object> list;
        try {
            RenderTheme theme = RenderThemeHandler.getRenderTheme(AndroidGraphicFactory.INSTANCE,model.displayModel, getRenderTheme(context, nightmode?NIGHT_RENDER_THEME_INDEX:DAY_RENDER_THEME_INDEX));
            list = (ArrayList<Object>) hidden(theme, "rulesList");
        } catch (Exception e) {
            e.printStackTrace();
            list = new ArrayList<>();
        }
        return  list;
    }

    @Override
    public Set<String> getCategories(XmlRenderThemeStyleMenu menuStyle) {
        renderThemeStyleMenu = menuStyle;
        String id = renderThemeStyleMenu.getDefaultValue();
        XmlRenderThemeStyleLayer baseLayer = renderThemeStyleMenu.getLayer(id);

        Set<String> result;
        if (baseLayer == null) {
            Log.w(TAG, "Invalid style " + id);
            result = null;
        } else {
            result = baseLayer.getCategories();

            for (XmlRenderThemeStyleLayer overlay : baseLayer.getOverlays()) {
                if (overlay.isEnabled()) {
                    result.addAll(overlay.getCategories());
                }
            }
        }
        return result;
    }

    // Copies the bundled render theme to the cache folder on first use, then loads it from there.
    protected XmlRenderTheme getRenderTheme(Context context, int renderThemeIndex) {
        String fileNames[] = new String[]{
                Storage.getAppSDCacheFolder() + "maps/renderThemes/day.xml",
                Storage.getAppSDCacheFolder() + "maps/renderThemes/night.xml"
        };
        File fileRender = new File(fileNames[renderThemeIndex]);
        if (!fileRender.exists()) {
            if (!fileRender.getParentFile().exists())
                fileRender.getParentFile().mkdirs();
            fileRender = new File(fileNames[renderThemeIndex]);
            InputStream in = context.getResources().openRawResource(ids[renderThemeIndex]);
            OutputStream out = null;
            try {
                out = new FileOutputStream(fileRender);
                IOUtils.copy(in, out);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                fileRender.delete();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        FileRenderTheme ret = null;
        try {
            ret = new FileRenderTheme(new FileInputStream(fileRender), this);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Id 1 selects the highway path-text map; any other id selects the point map. The stored
     * instance is returned, not a copy, so a caller that changes it changes what later callers
     * get. A zoom with no entry, such as 0 or 21 for id 1, gets a new blank Paint.
     */
    public Paint getFillPaint(int zoom, int id) {
        Paint res;
        synchronized (fillPaints) {
            if(id == 1) {
                res = fillPaints.get(zoom);
            }else{
                res = fillPointPaints.get(zoom);
            }
        }
        if(res == null)
            res = new Paint();
        return res;
    }

    /**
     * Same lookup as getFillPaint over the stroke maps, under the same fillPaints monitor.
     */
    public Paint getStrokePaint(int zoom, int id) {
        Paint res;
        synchronized (fillPaints) {
            if(id == 1) {
                res = strokePaints.get(zoom);
            }else {
                res = strokePointPaints.get(zoom);
            }
        }
        if(res == null)
            res = new Paint();
        return res;
    }

    /**
     * Names the persistent tile cache; subclasses get their own cache name through getSimpleName.
     */
    protected String getPersistableId() {
        return getClass().getSimpleName();
    }

    private float getScreenRatio() {
        return 1.0f;
    }

    /**
     * Null when getMapFile finds no selected, downloaded map; init then leaves everything unbuilt.
     */
    protected static MapDataStore getMapDataStore(Context context) {
        final File file = getMapFile(context);
        if(file  == null){
            return null;
        }
        return new MapFile(file);
    }

    /**
     * The map id comes from preferences, and an empty id returns null at once. The matching entry
     * in the downloader's list gives a file under the cache folder's maps directory only if it is
     * already downloaded. No match or any exception also returns null.
     */
    public static File getMapFile(Context context) {
        String mapId = (String) PreferencesUtils.get(context, MapsforgeMapdownloader.PREF_KEY,
                MapsforgeMapdownloader.PREF_MAP_FILE_KEY, "");
        if(!mapId.isEmpty()) {
            try {
                Maps maps = MapsforgeMapdownloader.sharedInstance().getMaps(context);
                Iterator<Map> iterator = maps.getMaps().iterator();
                while (iterator.hasNext()) {
                    Map map = iterator.next();
                    if (map.getId().equals(mapId)) {
                        if (MapsforgeMapdownloader.isDownloadedAlreadySync(map)) {
                            return  map.getLocalFile(Storage.getAppSDCacheFolder() + "maps/");
                        } else {
                            return null;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * The theme rules, their matchers and the instructions' paints are not public in the served
     * mapsforge: this reads the field, or calls the method with the given arguments, of that name.
     */
    static Object hidden(Object target, String name, Object... args) {
        try {
            // Walks from the runtime class up through its superclasses, so members declared on a
            // parent are found as well.
            for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
                // Fields are searched only for calls without arguments. For example,
                // hidden(pathText, "getFillPaint", (byte) 5) skips the fields and invokes the
                // one-argument method.
                if (args.length == 0) {
                    for (Field f : c.getDeclaredFields()) {
                        if (f.getName().equals(name)) {
                            f.setAccessible(true);
                            return f.get(target);
                        }
                    }
                }
                for (Method m : c.getDeclaredMethods()) {
                    // Methods match on name and argument count only, so with overloads of equal
                    // arity the first declared one is called.
                    if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                        m.setAccessible(true);
                        return m.invoke(target, args);
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(name, e);
        }
        throw new IllegalStateException(name);
    }

    // Matched by simple name, since these mapsforge classes are package-private.
    static boolean isA(Object o, String simpleName) {
        // Superclasses are checked, so subclasses of the named class also match; interfaces are
        // not checked.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            if (c.getSimpleName().equals(simpleName)) return true;
        }
        return false;
    }

    public boolean isMapLoaded() {
        return mapLoaded;
    }

    /**
     * Null until init succeeds. reset does not clear model, canvas or labelLayer, so they keep the
     * old objects until init replaces them.
     */
    public Model getModel() {
        return model;
    }

    public Canvas getCanvas() {
        return canvas;
    }

    public TileRendererLayer getTileRendererLayer() {
        return tileRendererLayer;
    }

    public LabelsExtractorLayer getLabelLayer() {
        return labelLayer;
    }

    /**
     * The theme is swapped on the renderer only if init has built one; paints are reloaded either
     * way.
     */
    public void setNightMode(boolean nightmode) {
        this.nightmode = nightmode;
        if(tileRendererLayer != null) {
            tileRendererLayer.setXmlRenderTheme(getRenderTheme(context.get(), nightmode ? NIGHT_RENDER_THEME_INDEX : DAY_RENDER_THEME_INDEX));
        }
        this.reloadPaints(context.get());
    }

    /**
     * Releases the renderer layer and tile cache and clears the flag. The next init() builds a new
     * model, cache, renderer and label layer.
     */
    public void reset() {
        synchronized (lock) {
            // The renderer layer is released before the tile cache it was created with, and both
            // fields are nulled so a repeated reset skips them.
            if (tileRendererLayer != null) {
                tileRendererLayer.onDestroy();
                tileRendererLayer = null;
            }
            if (tileCache != null) {
                tileCache.destroy();
                tileCache = null;
            }
            mapLoaded = false;
        }
    }
}
