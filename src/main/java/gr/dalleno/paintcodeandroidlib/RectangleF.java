/*
 * RectF built from a position and a size; scale grows or shrinks it about its centre.
 */
package gr.dalleno.paintcodeandroidlib;

import android.graphics.RectF;

@SuppressWarnings("unused")
public class RectangleF extends RectF {
	public RectangleF(float left, float top, float width, float height) {
		set(left, top, left + width, top + height);
	}

	@Override
	public void scale(float scale) {
		// Example: width 10 and scale 1.5 give dx = 5, so left moves by -2.5 and right by +2.5.
		float dx = (right - left) * (scale - 1f);
		float dy = (bottom - top) * (scale - 1f);

		top -= dy / 2;
		bottom += dy / 2;

		left -= dx / 2;
		right += dx / 2;
	}
}
