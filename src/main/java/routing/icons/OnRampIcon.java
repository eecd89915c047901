/*
 * Draws an on-ramp sign: a road-and-deck shape plus a diagonal arrow whose tip points up-left into
 * it, optionally mirrored for a left-hand ramp. Each draw call rebuilds both paths in a fixed
 * coordinate frame. It then gets one shared offset for the pair from Context.calculateOffsets and
 * scales and moves each path by the ratio the base class just computed. Both paths are filled in
 * the icon colour. The base draw must run first, because the ratio and the cached bounds are read
 * from it.
 */
package routing.icons;

import android.graphics.Canvas;
import android.graphics.PointF;

import gr.dalleno.paintcodeandroidlib.Context;
import gr.dalleno.paintcodeandroidlib.UIBezierPath;

public class OnRampIcon extends SignIcon
{
	/**
	 * Set only by the boolean constructor; when true, the drawing is flipped left to right around
	 * the centre of the bounds.
	 */
	private boolean isLeft;
	/**
	 * Leaves isLeft false, so this form always draws the right-hand ramp in the given colour.
	 */
	public OnRampIcon(int color)
	{
		super(color);
	}
	/**
	 * Always white; the colour cannot be chosen together with the side.
	 */
	public OnRampIcon(boolean isLeft)
	{

		this(-1);//-1 = 0xffffffff ( white )
		this.isLeft = isLeft;
	}
	@Override
	public void draw(Canvas canvas)
	{
		// Refreshes ratio and bounds from getBounds(); without it, bounds would be null on the
		// first draw and the mirror and offset steps below would fail.
		super.draw(canvas);
		//// Ramp2 Drawing
		UIBezierPath ramp2Path = new UIBezierPath();
		ramp2Path.MoveTo(new PointF(271.34f, 150.13f));
		ramp2Path.AddCurveToPoint(new PointF(249.07f, 50), new PointF(263.92f, 116.75f), new PointF(256.5f, 83.38f));
		ramp2Path.AddCurveToPoint(new PointF(211.47f, 50), new PointF(236.54f, 50), new PointF(224.0f, 50));
		ramp2Path.AddCurveToPoint(new PointF(216.85f, 150.13f), new PointF(213.26f, 83.38f), new PointF(215.05f, 116.75f));
		ramp2Path.AddLineTo(new PointF(271.34f, 150.13f));
		ramp2Path.ClosePath();
		ramp2Path.MoveTo(new PointF(219.71f, 203.41f));
		ramp2Path.AddCurveToPoint(new PointF(220.11f, 211.12f), new PointF(219.84f, 205.97f), new PointF(219.98f, 208.54f));
		ramp2Path.AddCurveToPoint(new PointF(222.0f, 250), new PointF(220.75f, 224.05f), new PointF(222.05f, 250));
		ramp2Path.AddCurveToPoint(new PointF(250, 250), new PointF(205.6f, 250), new PointF(236.55f, 250));
		ramp2Path.AddCurveToPoint(new PointF(294, 250), new PointF(272.51f, 250), new PointF(293.78f, 250));
		ramp2Path.AddCurveToPoint(new PointF(293.96f, 249.82f), new PointF(294.06f, 250), new PointF(293.91f, 249.8f));
		ramp2Path.AddCurveToPoint(new PointF(284.92f, 210.92f), new PointF(294.44f, 250), new PointF(287.98f, 223.82f));
		ramp2Path.AddCurveToPoint(new PointF(283.19f, 203.41f), new PointF(284.33f, 208.41f), new PointF(283.75f, 205.9f));
		ramp2Path.AddLineTo(new PointF(219.71f, 203.41f));
		ramp2Path.ClosePath();
		ramp2Path.MoveTo(new PointF(187.53f, 50));
		ramp2Path.AddCurveToPoint(new PointF(149.93f, 50), new PointF(175.0f, 50), new PointF(162.46f, 50));
		ramp2Path.AddCurveToPoint(new PointF(127.66f, 150.13f), new PointF(142.51f, 83.38f), new PointF(135.09f, 116.75f));
		ramp2Path.AddLineTo(new PointF(182.16f, 150.13f));
		ramp2Path.AddCurveToPoint(new PointF(187.53f, 50), new PointF(183.95f, 116.75f), new PointF(185.74f, 83.38f));
		ramp2Path.ClosePath();
		ramp2Path.MoveTo(new PointF(86.54f, 335));
		ramp2Path.AddCurveToPoint(new PointF(172.23f, 335), new PointF(115.11f, 335), new PointF(143.67f, 335));
		ramp2Path.AddCurveToPoint(new PointF(179.3f, 203.41f), new PointF(174.59f, 291.14f), new PointF(176.94f, 247.27f));
		ramp2Path.AddLineTo(new PointF(115.82f, 203.41f));
		ramp2Path.AddCurveToPoint(new PointF(86.54f, 335), new PointF(106.06f, 247.27f), new PointF(96.31f, 291.14f));
		ramp2Path.ClosePath();
		// The deck runs from x 50 to 349 between y 163.96 and 189.58, with two short legs dropping
		// to y 221.04 near each end.
		ramp2Path.MoveTo(new PointF(345.53f, 163.96f));
		ramp2Path.AddLineTo(new PointF(53.47f, 163.96f));
		ramp2Path.AddCurveToPoint(new PointF(50, 167.42f), new PointF(51.55f, 163.96f), new PointF(50, 165.51f));
		ramp2Path.AddLineTo(new PointF(50, 186.12f));
		ramp2Path.AddCurveToPoint(new PointF(53.47f, 189.58f), new PointF(50, 188.03f), new PointF(51.55f, 189.58f));
		ramp2Path.AddLineTo(new PointF(72.25f, 189.58f));
		ramp2Path.AddLineTo(new PointF(72.25f, 217.58f));
		ramp2Path.AddCurveToPoint(new PointF(75.72f, 221.04f), new PointF(72.25f, 219.49f), new PointF(73.8f, 221.04f));
		ramp2Path.AddLineTo(new PointF(94.46f, 221.04f));
		ramp2Path.AddCurveToPoint(new PointF(97.82f, 218.43f), new PointF(96.05f, 221.04f), new PointF(97.43f, 219.96f));
		ramp2Path.AddLineTo(new PointF(105.18f, 189.58f));
		ramp2Path.AddLineTo(new PointF(293.82f, 189.58f));
		ramp2Path.AddLineTo(new PointF(301.18f, 218.43f));
		ramp2Path.AddCurveToPoint(new PointF(304.54f, 221.04f), new PointF(301.57f, 219.96f), new PointF(302.95f, 221.04f));
		ramp2Path.AddLineTo(new PointF(323.28f, 221.04f));
		ramp2Path.AddCurveToPoint(new PointF(326.75f, 217.58f), new PointF(325.2f, 221.04f), new PointF(326.75f, 219.49f));
		ramp2Path.AddLineTo(new PointF(326.75f, 189.58f));
		ramp2Path.AddLineTo(new PointF(345.53f, 189.58f));
		ramp2Path.AddCurveToPoint(new PointF(349, 186.12f), new PointF(347.45f, 189.58f), new PointF(349, 188.03f));
		ramp2Path.AddLineTo(new PointF(349, 167.42f));
		ramp2Path.AddCurveToPoint(new PointF(345.53f, 163.96f), new PointF(349, 165.51f), new PointF(347.45f, 163.96f));
		ramp2Path.ClosePath();

		ramp2Path.SetFill(color);
		
		//// Straight copy 2 Drawing
		UIBezierPath straightCopy2Path = new UIBezierPath();
		straightCopy2Path.MoveTo(new PointF(450, 417.55f));
		straightCopy2Path.AddCurveToPoint(new PointF(434.01f, 433.53f), new PointF(450, 417.55f), new PointF(446.87f, 420.68f));
		straightCopy2Path.AddCurveToPoint(new PointF(417.53f, 450), new PointF(430.83f, 436.71f), new PointF(422.0f, 445.53f));
		straightCopy2Path.AddCurveToPoint(new PointF(366.88f, 399.38f), new PointF(417.53f, 450), new PointF(404.03f, 436.5f));
		straightCopy2Path.AddLineTo(new PointF(317.92f, 350.46f));
		straightCopy2Path.AddLineTo(new PointF(294.35f, 374.09f));
		straightCopy2Path.AddLineTo(new PointF(265.01f, 265));
		straightCopy2Path.AddLineTo(new PointF(374.18f, 294.32f));
		straightCopy2Path.AddLineTo(new PointF(350.4f, 318.01f));
		straightCopy2Path.AddLineTo(new PointF(407.38f, 374.95f));
		straightCopy2Path.AddCurveToPoint(new PointF(450, 417.55f), new PointF(373.78f, 341.38f), new PointF(450, 417.55f));
		straightCopy2Path.ClosePath();

		straightCopy2Path.SetFill(color);
		
		UIBezierPath[] paths = new UIBezierPath[]{ramp2Path,straightCopy2Path};
		// Both paths are passed together so that they get one offset and keep their places
		// relative to each other after scaling.
		PointF point = Context.calculateOffsets(bounds, ratio,paths);
		// The save/restore pair keeps the mirror from leaking into anything drawn later on the
		// same canvas.
		canvas.save();
		if (isLeft)
		{
			// Scaling x by -1 about the bounds centre flips the finished icon in place, so the
			// path coordinates never have to change for the left variant.
			canvas.scale(-1, 1, bounds.centerX(), bounds.centerY());
		}
		for (UIBezierPath p : paths)
		{
			// The paths are new on every call, so this transform starts from the raw coordinates
			// each time and never builds up across redraws.
			p.TransformNoAnchor(ratio, point.x, point.y, 0);
			p.Fill(canvas);
		}
		canvas.restore();
	}
}
