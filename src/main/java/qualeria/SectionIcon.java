/*
 * Base for section icons that turns one ARGB int into two colours with the same RGB: a fill at 0.7
 * opacity and a fully opaque stroke. It also derives a stroke width that scales with the icon's
 * size.
 */
package qualeria;

import android.graphics.Color;

import gr.dalleno.paintcodeandroidlib.DynamicDrawable;
import gr.dalleno.paintcodeandroidlib.UIColor;

public class SectionIcon extends DynamicDrawable{

    protected UIColor fillColor;
    protected UIColor strokeColor;

    protected SectionIcon(float width, float height, int c) {
        super(width, height);

        // Channels are read from c and divided by 255, e.g. 0xFF8000 gives r=1, g≈0.502, b=0. The
        // alpha channel of c is not used.
        float r = Color.red(c);
        float b = Color.blue(c);
        float g = Color.green(c);
        r /= 255f;
        b /= 255f;
        g /= 255f;

        this.fillColor = UIColor.FromRGBA(r, g, b, 0.7f);
        this.strokeColor = UIColor.FromRGBA(r, g, b, 1f);

    }

    private static final float STROKE_WIDTH_RATIO = 0.015f;

    /**
     * Example: a 200 by 400 icon gives min 200 × 0.015 = 3.
     */
    protected float getStrokeWidth() {
        float min = Math.min(width, height);
        return min * STROKE_WIDTH_RATIO;
    }

}
