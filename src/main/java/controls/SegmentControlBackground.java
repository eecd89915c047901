/*
 * Paints the shared background of a segmented control: an equal-width fill for each segment,
 * dividers between segments and a rounded outline around the whole. The selected index and the
 * per-segment enabled flags, both set from outside, decide each fill colour.
 */
package controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class SegmentControlBackground extends Drawable {
	private final Paint fillPaint, strokePaint;
	private static final float CORNER_RADIUS = 10;
	private int selectedIndex = 0;
	private int selectedColor, defaultBgColor;
	/**
	 * Fixed at construction; the enabled array must have at least this many entries for draw.
	 */
	private final int numberOfSegments;
	private boolean enabled[];
	
	public SegmentControlBackground(Context ctx, int childCount, int bgColor) {
		enabled = new boolean[childCount];
		for(int c=0;c<childCount;c++) enabled[c] = true;
		// Integer.MIN_VALUE becomes white. selectedColor is still zero here, so fills use that
		// value until setSelectedColor.
		defaultBgColor = bgColor == Integer.MIN_VALUE ? Color.WHITE : bgColor;
		numberOfSegments = childCount;
		strokePaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setAntiAlias(true);
		strokePaint.setColor(defaultBgColor);
		strokePaint.setStrokeWidth(2);
		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setAntiAlias(true);
		fillPaint.setColor(selectedColor);
	}
	
	public SegmentControlBackground(Context ctx, int childCount) {
		this(ctx, childCount, Color.WHITE);
	}
	
	@Override
	public void draw(Canvas canvas) {
		float width = (float)canvas.getWidth();
		float height = (float)canvas.getHeight();
		float elementsWidth = width / numberOfSegments;
		for(int i=0;i<numberOfSegments;i++) {
			float startX = (i+1) * elementsWidth;
			// Disabled segments are grey; enabled segments other than selectedIndex use
			// selectedColor, and the selected one uses defaultBgColor.
			fillPaint.setColor((!enabled[i]) ? Color.GRAY : (i != selectedIndex) ? selectedColor : defaultBgColor);
			RectF segmentRect = new RectF(i * elementsWidth, 0, startX, height);
			// End segments are drawn rounded and then their inner half is drawn square, so only
			// the outer corners stay round. With width 300 and 3 segments, segment 0 is rounded
			// over 0–100 and squared over 50–100.
			if(i==0 || i==numberOfSegments-1) {
				canvas.drawRoundRect(segmentRect, CORNER_RADIUS, CORNER_RADIUS, fillPaint);
				if(i==0) segmentRect.left+=elementsWidth/2;
				else if(i == numberOfSegments - 1) segmentRect.right-=elementsWidth/2;
			}
			canvas.drawRect(segmentRect, fillPaint);
			if(i != numberOfSegments - 1) canvas.drawLine(startX, 0, startX, height, strokePaint);
		}
		RectF outlineRect = new RectF(0, 0, width, height);
		canvas.drawRoundRect(outlineRect, CORNER_RADIUS, CORNER_RADIUS, strokePaint);
	}


	@Override
	public void setAlpha(int alpha) {}

	@Override
	public void setColorFilter(ColorFilter cf) {}

	@Override
	public int getOpacity() {
		return PixelFormat.OPAQUE;
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
		invalidateSelf();
	}

	/**
	 * Also recolours the dividers and outline, which start in the default background colour.
	 */
	public void setSelectedColor(int color) {
		this.selectedColor = color;
		fillPaint.setColor(color);
		strokePaint.setColor(color);
		invalidateSelf();
	}

	/**
	 * Stores the caller's array itself, and the caller must invalidate.
	 */
	public void setEnabled(boolean enabled[]) {
		this.enabled = enabled;
	}
	
	public boolean[] getEnabled() {
		return enabled;
	}
}
