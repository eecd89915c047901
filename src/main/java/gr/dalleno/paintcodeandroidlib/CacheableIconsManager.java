package gr.dalleno.paintcodeandroidlib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.LruCache;
import android.util.StateSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Maintains a cache of {@link Bitmap}s so to prevent recreation if the same icon
 * is passed multiple times.
 */
@SuppressWarnings("unused")
public class CacheableIconsManager {
    private static CacheableIconsManager _instance;
    /**
     * The cache's sizeOf counts each bitmap by its byte count, so this caps the cached pixel data
     * at 4 * 1024 * 1024 bytes.
     */
    private static final int CACHE_SIZE = 4 * 1024 * 1024;
    /**
     * Static, so every instance shares one cache; every access synchronizes on it.
     */
    private static final LruCache<String, Bitmap> bitmaps = new LruCache<String, Bitmap>(CACHE_SIZE) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    /**
     * Static singleton instance.
     *
     * @return A shared instance, used for the rest of the run of the application
     */
    public static CacheableIconsManager sharedInstance() {
        // Created lazily on the first call.
        if (null == _instance) {
            _instance = new CacheableIconsManager();
        }
        return _instance;
    }

    /**
     * Renders a new image drawable at the supplied view.
     *
     * @param drawable  the {@link Drawable} to render
     * @param imageView the target {@link ImageView}
     */
    public void setImage(final Drawable drawable, final ImageView imageView) {
        // Only dynamic drawables are rendered to bitmaps, which needs a size; any other drawable
        // is set directly.
        if (DynamicDrawable.class.isAssignableFrom(drawable.getClass()) || DynamicStateListDrawable.class.isAssignableFrom(drawable.getClass())) {
            // A view with no size yet is rendered after layout; the listener stays registered
            // until both dimensions are at least 1, then removes itself before rendering.
            if (imageView.getVisibility() == View.GONE || imageView.getWidth() <= 0 || imageView.getHeight() <= 0) {
                ViewTreeObserver vto = imageView.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        final int width = imageView.getWidth();
                        final int height = imageView.getHeight();
                        if (width >= 1 && height >= 1) {
                            imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            setImageCore(drawable, imageView);
                        }
                    }
                });
            } else {
                setImageCore(drawable, imageView);
            }
        } else {
            imageView.setImageDrawable(drawable);
        }
    }

    /**
     * {@link Bitmap}-caches the supplied {@link Drawable}.
     *
     * @param drawable the {@link Drawable} to create a {@link Bitmap} of.
     * @param width    the width of the target
     * @param height   the height of the target
     */
    public void setFixedSizeImage(final Drawable drawable, final int width, final int height, final ImageView imageView) {
        setFixedSizeImage(drawable, width, height, imageView, false);
    }

    /**
     * {@link Bitmap}-caches the supplied {@link Drawable}.
     *
     * @param drawable   the {@link Drawable} to create a {@link Bitmap} of.
     * @param width      the width of the target
     * @param height     the height of the target
     * @param imageView  the target {@link ImageView}
     * @param preCacheOnly if true, only caches the bitmap without setting it on the view
     */
    public void setFixedSizeImage(final Drawable drawable, final int width, final int height, final ImageView imageView, boolean preCacheOnly) {
        final Drawable drawableRet = setImageCore(imageView.getContext(), drawable, width, height);
        if (!preCacheOnly) {
            imageView.setImageDrawable(drawableRet);
        }
    }

    private void setImageCore(final Drawable drawable, final ImageView imageView) {
        final int width = imageView.getWidth();
        final int height = imageView.getHeight();

        final Drawable drawableRet = setImageCore(imageView.getContext(), drawable, width, height);
        imageView.setImageDrawable(drawableRet);
    }

    private Drawable setImageCore(final android.content.Context context, final Drawable drawable, final int width, final int height) {
        final Drawable drawableRet;
        // Anything that is not a DynamicDrawable is cast to DynamicStateListDrawable, so other
        // drawable types passed through setFixedSizeImage throw ClassCastException.
        if (DynamicDrawable.class.isAssignableFrom(drawable.getClass())) {
            final Bitmap bitmap = getImageCore(context, drawable, width, height, StateSet.WILD_CARD);
            drawableRet = new BitmapDrawable(context.getResources(), bitmap);
        } else {
            final DynamicStateListDrawable dynamicStateListDrawable = (DynamicStateListDrawable) drawable;
            final ArrayList<int[]> states = dynamicStateListDrawable.getStates();
            final StateListDrawable stateDrawable = new StateListDrawable();
            drawableRet = stateDrawable;
            // Each state gets its own cached bitmap, keyed by its state set and added in the order
            // the states were registered.
            for (int[] stateSet : states) {
                final Drawable dynamicDrawable = dynamicStateListDrawable.getDrawableForState(stateSet);
                final Bitmap bitmap = getImageCore(context, dynamicDrawable, width, height, stateSet);
                stateDrawable.addState(stateSet, new BitmapDrawable(context.getResources(), bitmap));
            }

        }
        return drawableRet;
    }

    /**
     * Lookup order is memory, then the file on disk, then rendering; a rendered bitmap goes into
     * memory before it is written to disk. When either dimension is below 1, nothing is rendered
     * and null is returned.
     */
    private Bitmap getImageCore(final android.content.Context context, final Drawable drawable, final int width, final int height, final int[] stateSet) {
        Bitmap bitmap = null;
        final String filename = filename(context, drawable, width, height, stateSet);
        //first look in the cache
        synchronized (bitmaps) {
            bitmap = bitmaps.get(filename);
        }

        //then on the disk
        if (null == bitmap) {
            final File file = new File(filename);
            if (file.exists()) {
                bitmap = BitmapFactory.decodeFile(filename);
                if (null != bitmap) {
                    synchronized (bitmaps) {
                        // Bitmaps loaded from disk are kept in memory so later calls skip decoding.
                        bitmaps.put(filename, bitmap);
                    }
                }
            }
            if (null == bitmap) {
                if (width >= 1 && height >= 1) {
                    //create the bitmap
                    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    drawable.setBounds(0, 0, width, height);
                    drawable.draw(canvas);
                    synchronized (bitmaps) {
                        bitmaps.put(filename, bitmap);
                    }

                    if (!file.getParentFile().exists()) {
                        file.getParentFile().mkdirs();
                    }

                    if (!file.exists()) {
                        try {
                            file.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    OutputStream fos = null;
                    boolean written = false;

                    try {
                        fos = new FileOutputStream(file);
                        // PNG is lossless, so the quality argument is ignored.
                        written = bitmap.compress(Bitmap.CompressFormat.PNG, 0, fos);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } finally {
                        if (null != fos) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                written = false;
                                e.printStackTrace();
                            }
                        }
                        if (!written) {
                            file.delete();
                        }
                    }
                }
            }
        }

        return bitmap;
    }

    /**
     * The path doubles as the cache key: size, state set, version and name together identify one
     * bitmap. Example: 48x48, state set {5, 7}, version 2, name "Star" gives "<external
     * cache>/cacheableIcons/48/48/5_7_/2/Star.png"; the empty wildcard set leaves an empty
     * segment. Raising a drawable's version makes it miss older files.
     */
    private String filename(android.content.Context context, Drawable drawable, int width, int height, int[] stateSet) {
        final StringBuilder sb = new StringBuilder();
        for(int i : stateSet) {
            sb.append(i);
            sb.append("_");
        }

        String name = null;
        int version = 1;


        if (DynamicDrawable.class.isAssignableFrom(drawable.getClass())) {
            DynamicDrawable dd = (DynamicDrawable) drawable;
            version = dd.getVersion();
            name = dd.getName();
        }

        // Unnamed drawables fall back to their class name, so two unnamed instances of one class
        // at the same size and state share a file.
        if(null == name || name.isEmpty()) {
            name = drawable.getClass().getName();
        }

        final String filename = String.format("%s/cacheableIcons/%d/%d/%s/%d/%s.png", context.getExternalCacheDir(), width, height, sb.toString(), version, name);
        return filename;
    }
}
