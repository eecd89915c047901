package gr.dalleno.paintcodeandroidlib;

import android.graphics.LinearGradient;
import android.graphics.Shader;

/**
 * Keeps the arguments of a linear gradient so that a fresh shader can be built from them at any time.
 */
public class LinearGradientHelper {
    private final float x0, y0, x1, y1;
    private final int color0, color1;
    private final Shader.TileMode tileMode;

    public LinearGradientHelper(float x0, float y0, float x1, float y1, int color0, int color1, Shader.TileMode tileMode) {
        this.x0 = x0;
        this.y0 = y0;
        this.x1 = x1;
        this.y1 = y1;
        this.color0 = color0;
        this.color1 = color1;
        this.tileMode = tileMode;
    }

    public LinearGradient toLinearGradient() {
        return new LinearGradient(x0, y0, x1, y1, color0, color1, tileMode);
    }
}
