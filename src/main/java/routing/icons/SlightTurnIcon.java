/*
 * Draws a slight-turn arrow from three filled paths: a vertical stem at the bottom, a curved band
 * that sweeps from the top of the stem up to the right, and a triangular head pointing up-right.
 * All three are rebuilt on each draw and scaled by the ratio from the base class. They share one
 * offset, and the boolean constructor mirrors them for left turns.
 */
package routing.icons;

import android.graphics.Canvas;
import android.graphics.PointF;

import gr.dalleno.paintcodeandroidlib.Context;
import gr.dalleno.paintcodeandroidlib.UIBezierPath;

public class SlightTurnIcon extends SignIcon
{
	/**
	 * When true, the arrow is flipped about the bounds centre so that it bends to the left.
	 */
	private boolean isLeft;
	public SlightTurnIcon(int color)
	{
		super(color);
	}
	public SlightTurnIcon(boolean isLeft)
	{
		this(-1);//-1 = 0xffffffff ( white )
		this.isLeft = isLeft;
	}
	@Override
	public void draw(Canvas canvas)
	{
		// Updates ratio and bounds; the offset and the mirror below read both.
		super.draw(canvas);
		//// u_turnCopy4 Drawing
		UIBezierPath u_turnCopy4Path = new UIBezierPath();
		u_turnCopy4Path.MoveTo(new PointF(322.38f, 103.23f));
		u_turnCopy4Path.AddCurveToPoint(new PointF(139.09f, 287.1f), new PointF(220.59f, 103.23f), new PointF(139.09f, 185.59f));
		u_turnCopy4Path.AddCurveToPoint(new PointF(177.15f, 286.98f), new PointF(139.09f, 287.21f), new PointF(159.76f, 286.82f));
		u_turnCopy4Path.AddCurveToPoint(new PointF(216, 288), new PointF(195.62f, 287.14f), new PointF(216, 288.1f));
		u_turnCopy4Path.AddCurveToPoint(new PointF(322.38f, 181.23f), new PointF(216, 229.56f), new PointF(263.79f, 181.23f));
		u_turnCopy4Path.AddLineTo(new PointF(322.38f, 103.23f));
		u_turnCopy4Path.ClosePath();
		u_turnCopy4Path.SetFill(color);

		//// straightCopy3 Drawing
		UIBezierPath straightCopy3Path = new UIBezierPath();
		straightCopy3Path.MoveTo(new PointF(216.14f, 448));
		straightCopy3Path.AddCurveToPoint(new PointF(179.07f, 448), new PointF(216.14f, 448), new PointF(209.57f, 448));
		straightCopy3Path.AddCurveToPoint(new PointF(139, 448), new PointF(171.54f, 448), new PointF(149.59f, 448));
		straightCopy3Path.AddCurveToPoint(new PointF(139.01f, 340.07f), new PointF(139, 448), new PointF(139.01f, 428.01f));
		straightCopy3Path.AddLineTo(new PointF(139.09f, 287.1f));
		straightCopy3Path.AddLineTo(new PointF(216.02f, 224.14f));
		straightCopy3Path.AddLineTo(new PointF(216.02f, 359.06f));
		straightCopy3Path.AddCurveToPoint(new PointF(216.14f, 448), new PointF(216.02f, 279.51f), new PointF(216.14f, 448));
		straightCopy3Path.ClosePath();
		straightCopy3Path.SetFill(color);

		//// straightCopy8 Drawing
		UIBezierPath straightCopy8Path = new UIBezierPath();
		straightCopy8Path.MoveTo(new PointF(217.51f, 139.56f));
		straightCopy8Path.AddLineTo(new PointF(177.84f, 100.12f));
		straightCopy8Path.AddLineTo(new PointF(361.0f, 50.99f));
		straightCopy8Path.AddLineTo(new PointF(311.73f, 233.68f));
		straightCopy8Path.AddLineTo(new PointF(271.98f, 193.9f));
		straightCopy8Path.AddLineTo(new PointF(217.51f, 139.56f));
		straightCopy8Path.ClosePath();
		straightCopy8Path.SetFill(color);
		// All three paths go into one offset calculation so that the stem, band and head stay
		// joined after scaling.
		UIBezierPath[] paths = new UIBezierPath[]{u_turnCopy4Path,straightCopy3Path,straightCopy8Path};
		PointF point = Context.calculateOffsets(bounds, ratio,paths);
		// Restored after the loop, so the mirror does not affect later drawing.
		canvas.save();
		if (isLeft)
		{
			canvas.scale(-1, 1, bounds.centerX(), bounds.centerY());
		}
		for (UIBezierPath p : paths)
		{
			p.TransformNoAnchor(ratio, point.x, point.y, 0);
			p.Fill(canvas);
		}
		canvas.restore();
	}
}
