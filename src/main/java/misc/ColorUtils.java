/*
 * Converts a hue, saturation and lightness triple into an opaque Android color int with the
 * standard HSL-to-RGB formulas. toColor scales the inputs to fractions, and GetColorComponent
 * evaluates one channel from the hue shifted by a third of the circle.
 */
package misc;

import android.graphics.Color;

public class ColorUtils {
    public static final double epsilon = 1.0e-6;

    /**
     * H is in degrees from 0 to 360; S and L are percentages from 0 to 100.
     */
    public static class HSL {
        public float H;
        public float S;
        public float L;
    }

    public static int toColor(HSL item) {
        float r = 0, g = 0, b = 0;
        float rangedH = item.H / 360f;
        Float s = item.S / 100;
        Float l = item.L / 100;

        if (basicallyEqualTo(l, 0.0f))
        {
            // r, g, and b can be absolutely anything so we'll just set them to 0.
            r = 0;
            g = 0;
            b = 0;
        }
        else
        {
            if (basicallyEqualTo(s, 0.0f))
            {
                r = g = b = l;  // it's gray
            }
            else
            {
                // The following is for non-gray colors.
                float magic2;
                if (l < 0.5f)
                {
                    magic2 = l * (1 + s);
                }
                else
                {
                    magic2 = (l + s) - (l * s);
                }

                float magic1 = 2 * l - magic2;

                // Example: H 0, S 100, L 50 gives magic2 1 and magic1 0, so red reads 1 at hue
                // 1/3, green 0 at hue 0 and blue 0 at hue 2/3, producing pure red.
                r = GetColorComponent(magic1, magic2, rangedH + 1.0f / 3.0f);
                g = GetColorComponent(magic1, magic2, rangedH );
                b = GetColorComponent(magic1, magic2, rangedH - 1.0f / 3.0f);
            }
        }
        // The cast truncates, so a channel of 0.999 becomes 254.
        return Color.argb(255, (int) (255 * r), (int) (255 * g), (int) (255 * b));
    }

    private static boolean basicallyEqualTo(Float s, float v) {
        return Math.abs(s-v) < epsilon;
    }

    private static float GetColorComponent(float temp1, float temp2, float temp3) {
        temp3 = MoveIntoRange(temp3);
        if (temp3 < 1.0f / 6.0f)
            return temp1 + (temp2 - temp1) * 6.0f * temp3;
        else if (temp3 < 0.5f)
            return temp2;
        else if (temp3 < 2.0f / 3.0f)
            return temp1 + ((temp2 - temp1) * ((2.0f / 3.0f) - temp3) * 6.0f);
        else
            return temp1;
    }

    /**
     * Adds or subtracts one only once, which is enough for hues within a third beyond the 0 to 1
     * range.
     */
    private static float MoveIntoRange(float temp3) {
        if (temp3 < 0.0f)
            temp3 += 1.0f;
        else if (temp3 > 1.0f)
            temp3 -= 1.0f;
        return temp3;
    }
}
