/*
 * Base drawable for bottom-bar icons that holds one color shared with subclasses and maps setAlpha
 * onto it. Each draw recomputes the inherited ratio and offsets from the current bounds and
 * records those bounds. Subclasses call super.draw before drawing their own paths.
 */
package qualeria;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import gr.dalleno.paintcodeandroidlib.DynamicDrawable;
import gr.dalleno.paintcodeandroidlib.UIColor;

public class BottomButtonIcon extends DynamicDrawable {

    protected UIColor color;

    protected Rect rect; // remember bounds so it can be invalidated

    protected BottomButtonIcon(int width, int height) {
        super(width, height);
        color = new UIColor(Color.BLACK);
    }


    /**
     * Default design size of 500 by 500.
     */
    protected BottomButtonIcon() {
        this(500, 500);


    }

    @Override
    public void draw(Canvas canvas) {
        fitToBounds(canvas);
        rect = getBounds();
    }

    // scales and centers the drawing within the current bounds
    private void fitToBounds(Canvas canvas) {
        float fw = getBounds().width();
        float fh = getBounds().height();
        // The smaller of the two ratios keeps the aspect ratio. For 500x500 in 250x250 bounds, the
        // ratio is 0.5 and both offsets are (250 - 500) / 2 = -125.
        ratio = Math.min(fw / width, fh / height);
        offsetX = (fw - width) / 2;
        offsetY = (fh - height) / 2;
    }

    @Override
    public void setAlpha(int opacity) {
        // Maps the 0–255 opacity range onto 0–1, e.g. 128 becomes about 0.502.
        color.SetAlpha(opacity / 255f);
    }


}
