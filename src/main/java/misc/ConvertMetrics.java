package misc;

import android.content.Context;
import android.util.DisplayMetrics;

public class ConvertMetrics {

    /** Density-independent pixels to pixels on this screen (1 dp is 1 px at 160 dpi). */
    public static float convertDpToPixel(float dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }
}
