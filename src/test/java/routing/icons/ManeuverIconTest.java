/*
 * Draws maneuver icons into bitmaps and checks them by their pixels. TurnIcon's head must lie on
 * its own side, and every ManeuverTurnType must paint more than 300 pixels. Left and right pairs
 * must mirror each other, and REVERSE must be STRAIGHT turned half round. No icon may paint
 * outside its bounds.
 */
package routing.icons;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import routing.ManeuverTurnType;

/**
 * Native graphics mode makes Canvas actually rasterize, so pixel values can be read back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ManeuverIconTest {

    /**
     * A 100×100 ARGB bitmap with bounds filling it, the size the pixel loops below assume.
     */
    private static Bitmap draw(Drawable icon) {
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, 100, 100);
        icon.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void turnArrowPointsToItsSide() {
        Bitmap left = draw(new TurnIcon(true));
        Bitmap right = draw(new TurnIcon(false));
        // the arrow's wide head lies on the side it points to, the narrow shaft on the other
        assertNotEquals(0, Color.alpha(left.getPixel(35, 38)));
        assertEquals(0, Color.alpha(left.getPixel(65, 38)));
        assertNotEquals(0, Color.alpha(right.getPixel(65, 38)));
        assertEquals(0, Color.alpha(right.getPixel(35, 38)));
    }

    private static boolean painted(Bitmap bitmap, int x, int y) {
        // A pixel counts as painted only when its alpha is above half, so faint anti-aliased edges
        // are ignored.
        return Color.alpha(bitmap.getPixel(x, y)) > 128;
    }

    private static int painted(Bitmap bitmap) {
        int painted = 0;
        for (int y = 0; y < 100; y++)
            for (int x = 0; x < 100; x++)
                painted += painted(bitmap, x, y) ? 1 : 0;
        return painted;
    }

    /** Pixels of a painted differently from b seen through the given flips, out of a's painted ones. */
    private static float difference(Bitmap a, Bitmap b, boolean flipX, boolean flipY) {
        int differ = 0, painted = 0;
        for (int y = 0; y < 100; y++) {
            for (int x = 0; x < 100; x++) {
                boolean p = painted(a, x, y);
                painted += p ? 1 : 0;
                // Mirroring maps x to 99 - x, so in a 100-pixel row column 0 meets column 99.
                differ += p != painted(b, flipX ? 99 - x : x, flipY ? 99 - y : y) ? 1 : 0;
            }
        }
        // Divided by a's own painted count, so 0.05 means 5% of the icon's pixels; if a paints
        // nothing the result is NaN, and any comparison with it fails.
        return differ / (float) painted;
    }

    @Test
    public void everyTurnTypeHasItsIcon() {
        for (ManeuverTurnType turn : ManeuverTurnType.values()) {
            turn.setData(2);
            // More than 300 of the 10000 pixels, that is 3%, must be painted.
            assertTrue(turn.name(), painted(draw(turn.getDrawable())) > 300);
        }
        // left and right variants are mirror images; reverse is straight turned round
        ManeuverTurnType[][] mirrored = {
                {ManeuverTurnType.SLIGHT_LEFT, ManeuverTurnType.SLIGHT_RIGHT},
                {ManeuverTurnType.SHARP_LEFT, ManeuverTurnType.SHARP_RIGHT},
                {ManeuverTurnType.LEFT_U_TURN, ManeuverTurnType.RIGHT_U_TURN},
                {ManeuverTurnType.LEFT_MERGE, ManeuverTurnType.RIGHT_MERGE},
                {ManeuverTurnType.LEFT_ON_RAMP, ManeuverTurnType.RIGHT_ON_RAMP},
                {ManeuverTurnType.LEFT_OFF_RAMP, ManeuverTurnType.RIGHT_OFF_RAMP},
                {ManeuverTurnType.LEFT_FORK, ManeuverTurnType.RIGHT_FORK}};
        for (ManeuverTurnType[] pair : mirrored) {
            assertTrue(pair[0].name(), difference(draw(pair[0].getDrawable()), draw(pair[1].getDrawable()), true, false) < 0.05f);
        }
        Bitmap straight = draw(ManeuverTurnType.STRAIGHT.getDrawable());
        // Flipping both axes at once is a half-turn rotation.
        assertTrue(difference(draw(ManeuverTurnType.REVERSE.getDrawable()), straight, true, true) < 0.05f);
    }

    @Test
    public void everyIconStaysInItsBoundsOnALargerCanvas() {
        for (ManeuverTurnType turn : ManeuverTurnType.values()) {
            turn.setData(2);
            // Bounds stay 100×100 on a 200×200 bitmap, so any painted pixel with x or y at 100 or
            // more is outside them.
            Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
            Drawable icon = turn.getDrawable();
            icon.setBounds(0, 0, 100, 100);
            icon.draw(new Canvas(bitmap));
            for (int y = 0; y < 200; y++)
                for (int x = 0; x < 200; x++)
                    assertTrue(turn.name(), x < 100 && y < 100 || !painted(bitmap, x, y));
        }
    }
}
