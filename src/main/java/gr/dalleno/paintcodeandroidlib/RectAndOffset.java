/*
 * Pairs a combined path rectangle with the offset that centers it, as returned by
 * Context.calculateOffsetsAndRect; both fields are stored by reference and can be replaced.
 */
package gr.dalleno.paintcodeandroidlib;

import android.graphics.PointF;
import android.graphics.RectF;

/**
 * Represents both a rectangle and an offset.
 */
public class RectAndOffset {
	private RectF bounds;
	private PointF offset;

	public RectAndOffset(RectF bounds, PointF offset) {
		setBounds(bounds);
		setOffset(offset);
	}

	public RectF getBounds() {
		return bounds;
	}

	public void setBounds(RectF bounds) {
		this.bounds = bounds;
	}

	public PointF getOffset() {
		return offset;
	}

	public void setOffset(PointF offset) {
		this.offset = offset;
	}
}
