/*
 * Builds a CustomSegmentControl from an attribute set and checks its segments, selection, change
 * callback and drawing. NATIVE graphics mode makes drawables render real pixels, so colours can be
 * read back. draw renders a drawable into a bitmap of a given size, and has scans that bitmap for
 * an exact ARGB value.
 */
package controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.lanleza.miscutils.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomSegmentControlTest {

    private static Bitmap draw(Drawable drawable, int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Bounds must be set before drawing; a drawable with empty bounds draws nothing.
        drawable.setBounds(0, 0, w, h);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** True when some fully opaque pixel has the colour. */
    private static boolean has(Bitmap bitmap, int color) {
        // Each pixel is checked until the first match; the comparison is on the full ARGB int, so
        // alpha must match too.
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++)
                if (bitmap.getPixel(x, y) == color)
                    return true;
        return false;
    }

    @Test
    public void segmentsAndColoursComeFromXmlAttributesAndATapSelects() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Attributes point at resources: the segment labels come from a string array and the
        // colours from colour resources.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.segments, "@array/interval_minutes")
                .addAttribute(R.attr.bgColor, "@color/yellow")
                .addAttribute(R.attr.textColor, "@color/text_dark")
                .addAttribute(R.attr.textColorSelected, "@color/white")
                .build();
        CustomSegmentControl control = new CustomSegmentControl(activity, attrs);
        final List<String> changes = new ArrayList<>();
        // Each change is recorded as "index flag", so a single tap on segment 2 must produce
        // exactly "2 true".
        control.setDelegate((index, human) -> changes.add(index + " " + human));

        String[] minutes = activity.getResources().getStringArray(R.array.interval_minutes);
        assertEquals(minutes.length, control.getButtons().length);
        assertEquals(minutes[2], control.getButtons()[2].getText());
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.segment_control_height), control.getLayoutParams().height);
        // Segment 0 is selected before any tap.
        assertEquals(0, (int) control.getSelectedSegment());

        control.getButtons()[2].performClick();
        assertEquals(2, (int) control.getSelectedSegment());
        assertTrue(control.getButtons()[2].isChecked());
        assertFalse(control.getButtons()[0].isChecked());
        assertEquals(List.of("2 true"), changes);

        // the selected segment is filled with bgColor; its label takes textColor, the others textColorSelected
        Bitmap background = draw(control.getBackground(), 600, 60);
        assertEquals(0xFFFFD600, background.getPixel(250, 30));
        // Segment 2 is now selected, so its label is drawn in textColor, while segment 0's uses
        // textColorSelected, white here.
        assertTrue(has(draw(control.getButtons()[2].getDrawable(), 100, 60), 0xFF212121));
        assertTrue(has(draw(control.getButtons()[0].getDrawable(), 100, 60), Color.WHITE));
    }
}
