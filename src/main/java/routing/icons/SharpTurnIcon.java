/*
 * Draws a sharp-turn arrow: a thick stem rising from the lower left, bending right into a
 * horizontal shaft, and ending in an arrowhead that points right. The path is rebuilt on every
 * draw and fitted to the bounds. The boolean constructor mirrors the icon for left turns.
 */
package routing.icons;

import android.graphics.Canvas;
import android.graphics.PointF;

import gr.dalleno.paintcodeandroidlib.Context;
import gr.dalleno.paintcodeandroidlib.UIBezierPath;

public class SharpTurnIcon extends SignIcon
{
	/**
	 * When true, the arrow is flipped about the bounds centre so that it points left.
	 */
	private boolean isLeft;
	public SharpTurnIcon(int color)
	{
		super(color);
	}
	public SharpTurnIcon(boolean isLeft)
	{
		// The side-specific constructor always uses white.
		this(-1);//-1 = 0xffffffff ( white )
		this.isLeft = isLeft;
	}
	@Override
	public void draw(Canvas canvas)
	{
		// Must come first, so that ratio and bounds are current before they are used below.
		super.draw(canvas);
		//// Sharp Turn Drawing
		UIBezierPath sharp_turnPath = new UIBezierPath();
		sharp_turnPath.MoveTo(new PointF(50.01f, 417.99f));
		sharp_turnPath.AddLineTo(new PointF(50.01f, 238.78f));
		// The stem's rounded outer corner: the path leaves x 50.01 near y 238.78 and meets the
		// shaft top at (151.2, 137.67).
		sharp_turnPath.AddCurveToPoint(new PointF(151.2f, 137.67f), new PointF(50.01f, 182.94f), new PointF(95.31f, 137.67f));
		sharp_turnPath.AddLineTo(new PointF(285.91f, 137.67f));
		sharp_turnPath.AddLineTo(new PointF(285.91f, 82.01f));
		sharp_turnPath.AddLineTo(new PointF(449.99f, 176.66f));
		sharp_turnPath.AddLineTo(new PointF(285.91f, 271.3f));
		sharp_turnPath.AddLineTo(new PointF(285.91f, 215.62f));
		sharp_turnPath.AddLineTo(new PointF(151.2f, 215.62f));
		sharp_turnPath.AddCurveToPoint(new PointF(127.39f, 239.41f), new PointF(138.05f, 215.62f), new PointF(127.39f, 226.27f));
		sharp_turnPath.AddLineTo(new PointF(127.39f, 417.99f));
		sharp_turnPath.AddLineTo(new PointF(50.01f, 417.99f));
		sharp_turnPath.ClosePath();
		sharp_turnPath.SetFill(color);
		UIBezierPath[] paths = new UIBezierPath[]{sharp_turnPath};
		PointF offset = Context.calculateOffsets(bounds, ratio, paths);
		// Scoped so that the mirror affects only this icon's fill.
		canvas.save();
		if (isLeft)
		{
			canvas.scale(-1, 1, bounds.centerX(), bounds.centerY());
		}
		for(UIBezierPath p: paths)
		{
			p.TransformNoAnchor(ratio,offset.x,offset.y,0);
			p.Fill(canvas);
		}
		canvas.restore();
	}

}
