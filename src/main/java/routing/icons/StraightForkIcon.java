/*
 * Draws a straight-ahead arrow: a vertical stem from the bottom edge up to a triangular head with
 * its tip at (249.52, 50.01). The class declares no constructor, so it keeps the white default
 * colour from the base class. It never mirrors, and so it draws straight onto the canvas without
 * saving or restoring it.
 */
package routing.icons;

import android.graphics.Canvas;
import android.graphics.PointF;

import gr.dalleno.paintcodeandroidlib.Context;
import gr.dalleno.paintcodeandroidlib.UIBezierPath;

public class StraightForkIcon extends SignIcon
{
	@Override
	public void draw(Canvas canvas)
	{
		// Sets ratio and bounds before the offset is calculated.
		super.draw(canvas);
		//// Straight-Fork Drawing
		UIBezierPath straightPath = new UIBezierPath();
		straightPath.MoveTo(new PointF(287.8f, 450));
		straightPath.AddCurveToPoint(new PointF(249.93f, 450), new PointF(287.8f, 450), new PointF(280.38f, 450));
		straightPath.AddCurveToPoint(new PointF(210.92f, 450), new PointF(242.41f, 450), new PointF(221.49f, 450));
		straightPath.AddCurveToPoint(new PointF(210.92f, 330), new PointF(210.92f, 450), new PointF(210.92f, 418));
		straightPath.AddLineTo(new PointF(210.92f, 214));
		straightPath.AddLineTo(new PointF(155.01f, 214.09f));
		straightPath.AddLineTo(new PointF(249.52f, 50.01f));
		straightPath.AddLineTo(new PointF(344.01f, 214.09f));
		straightPath.AddLineTo(new PointF(287.8f, 214));
		straightPath.AddLineTo(new PointF(287.8f, 349));
		straightPath.AddCurveToPoint(new PointF(287.8f, 450), new PointF(287.8f, 269.41f), new PointF(287.8f, 450));
		straightPath.ClosePath();
		straightPath.SetFill(color);
		UIBezierPath[] paths = new UIBezierPath[]{straightPath};
		PointF offset = Context.calculateOffsets(bounds, ratio,paths);
		for(UIBezierPath p: paths)
		{
			// The path is created fresh on each call, so this scale and move always starts from
			// the original coordinates.
			p.TransformNoAnchor(ratio, offset.x, offset.y, 0);
			p.Fill(canvas);
		}
	}
}
