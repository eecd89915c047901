/*
 * Builds a red square with UIBezierPath recording on, serializes and compresses it with its design
 * size to a cache file, and loads it back as a DynamicDrawableFromFile. The first test checks
 * which actions survive and the pixels the drawable paints. The other tests pass the drawable to
 * CacheableIconsManager. They check that a bitmap is shared between views asking for the same name
 * and size and is saved under the external cache. They also check that a zero side gives no
 * bitmap, that a view without a size gets its bitmap after layout, and that an empty saved file is
 * rendered again. Native graphics mode lets the tests read real pixels.
 */
package gr.dalleno.paintcodeandroidlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import host.AppDriver;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaintcodeTest {

    /** A red 10x10 square in a 20x20 design (drawn centred), recorded as it is made, saved and loaded back. */
    private static DynamicDrawableFromFile square(Activity activity, String name) throws Exception {
        UIBezierPath path = new UIBezierPath();
        // Only paths with recording on come back from the file; the unrecorded path below is there
        // so the first test can show that exactly one trackable returns.
        path.setRecord(true);
        path.moveTo(0, 0);
        path.lineTo(10, 0);
        path.lineTo(10, 10);
        path.lineTo(0, 10);
        path.close();
        path.SetFill(new UIColor(Color.RED));
        UIBezierPath unrecorded = new UIBezierPath();
        unrecorded.moveTo(5, 5);

        File file = new File(activity.getCacheDir(), name + ".paths");
        // The 20x20 design size is stored with the paths, and the drawable scales that design to
        // whatever bounds it is given.
        FileUtils.writeByteArrayToFile(file, TrackablePath.serializeAndCompress(activity, new TrackablePath[]{path, unrecorded}, new PointF(20, 20)));
        DynamicDrawableFromFile drawable = DynamicDrawableFromFile.loadFromPath(file.getPath());
        drawable.setName(name);
        return drawable;
    }

    private static Bitmap bitmapOf(ImageView view) {
        // The cast holds for the views the icon manager fills; getBitmap can return null, which
        // the zero-side check relies on.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void pathsComeBackFromTheirCompressedFileAndDrawTheSameShape() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DynamicDrawableFromFile drawable = square(activity, "square");

        // only the recorded path is kept, with its actions in order
        assertEquals(1, drawable.getTrackables().length);
        // moveTo, three lineTo calls, close and SetFill make six actions, so indexes 0 to 5 cover
        // the whole recorded path in order.
        PathAction[] types = new PathAction[6];
        for (int i = 0; i < 6; i++)
            types[i] = drawable.getTrackables()[0].actions.get(i).getType();
        assertArrayEquals(new PathAction[]{PathAction.MOVE_TO, PathAction.LINE_TO, PathAction.LINE_TO, PathAction.LINE_TO,
                PathAction.CLOSE, PathAction.SET_FILL}, types);

        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 40, 40);
        drawable.draw(new Canvas(bitmap));
        // With 40x40 bounds the centre pixel falls inside the scaled square and (4,4) falls
        // outside it, so one pixel is red and the other is fully transparent.
        assertEquals(Color.RED, bitmap.getPixel(20, 20));
        assertEquals(0, Color.alpha(bitmap.getPixel(4, 4)));
    }

    @Test
    public void iconsAreRenderedOnceAtTheirSizeAndKeptInMemoryAndOnDisk() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CacheableIconsManager icons = CacheableIconsManager.sharedInstance();
        DynamicDrawableFromFile drawable = square(activity, "cachedSquare");
        ImageView first = new ImageView(activity);
        ImageView second = new ImageView(activity);

        icons.setFixedSizeImage(drawable, 40, 40, first);
        // A second drawable loaded from the same file with the same name and size must receive the
        // very same Bitmap instance, so the cache does not depend on the drawable object.
        icons.setFixedSizeImage(square(activity, "cachedSquare"), 40, 40, second);
        assertSame(bitmapOf(first), bitmapOf(second));
        assertEquals(Color.RED, bitmapOf(first).getPixel(20, 20));
        // The saved file's path holds the width, the height and the drawable's name under
        // cacheableIcons in the external cache directory.
        assertTrue(new File(activity.getExternalCacheDir(), "cacheableIcons/40/40//1/cachedSquare.png").isFile());

        // a zero side renders nothing
        icons.setFixedSizeImage(drawable, 40, 0, first);
        // A height of 0 leaves the view with a BitmapDrawable that has no bitmap, not the cached
        // 40x40 one.
        assertNull(bitmapOf(first));

        // a view with no size yet gets its bitmap once laid out
        ImageView later = new ImageView(activity);
        FrameLayout root = new FrameLayout(activity);
        root.addView(later, new FrameLayout.LayoutParams(24, 24));
        // The view has no size when setImage is called; the bitmap comes only after setContentView
        // lays it out at 24x24, which the wait below covers.
        icons.setImage(drawable, later);
        activity.setContentView(root);
        assertTrue(AppDriver.waitFor(() -> later.getDrawable() != null, 2000));
        assertEquals(24, bitmapOf(later).getWidth());
    }

    @Test
    public void anEmptyIconFileIsRenderedAgain() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An empty file sits where the cached 30x30 icon would be, so the manager finds a file yet
        // must draw the square again, as the red centre pixel shows.
        File file = new File(activity.getExternalCacheDir(), "cacheableIcons/30/30//1/emptySquare.png");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        ImageView view = new ImageView(activity);
        CacheableIconsManager.sharedInstance().setFixedSizeImage(square(activity, "emptySquare"), 30, 30, view);
        assertEquals(Color.RED, bitmapOf(view).getPixel(15, 15));
    }
}
