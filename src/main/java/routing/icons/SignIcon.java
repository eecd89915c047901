/*
 * Base class for the sign icons. On each draw it works out a uniform scale that fits the drawing
 * into the current bounds, and it caches those bounds for the subclasses. Each subclass calls
 * super.draw before it uses ratio or bounds.
 */
package routing.icons;

import android.graphics.Canvas;
import android.graphics.Rect;

import gr.dalleno.paintcodeandroidlib.DynamicDrawable;
import gr.dalleno.paintcodeandroidlib.UIColor;

public class SignIcon extends DynamicDrawable
{
	/**
	 * The default colour, kept by subclasses that use only the no-argument constructor.
	 */
	protected UIColor color		= new UIColor(-1);//white
	/**
	 * Null until the first draw call.
	 */
	protected Rect		bounds;

	protected SignIcon()
	{
		super(500, 500);
	}
	
	public SignIcon(int color)
	{
		this();
		this.color = new UIColor(color);
	}


	@Override
	public void draw(Canvas canvas)
	{
		boundsDraw();
		bounds = getBounds();
	}
	private void boundsDraw()
	{
		float w = getBounds().width();
		float h = getBounds().height();
		// Takes the smaller of the two axis ratios so the drawing keeps its aspect; for example,
		// 250 by 100 bounds with width and height of 500 give a ratio of min(0.5, 0.2) = 0.2.
		ratio = Math.min(w / width, h / height);
		offsetX = (w - width) / 2;
		offsetY = (h - height) / 2;
	}
}
