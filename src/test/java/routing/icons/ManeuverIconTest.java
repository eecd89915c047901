package routing.icons;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ManeuverIconTest {

    private static Bitmap draw(TurnIcon icon) {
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
}
