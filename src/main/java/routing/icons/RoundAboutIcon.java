/*
 * Draws a roundabout sign: a ring, an exit arrow at the upper right, and an optional exit number
 * in a box at the centre. Unlike the other icons, the paths are built once in the constructor and
 * handed to setPaths, and draw renders them through drawAllPaths. To place the number, draw runs a
 * copy of the centre square through the same scale, offset and rotation as the drawing. It reads
 * back the square's bounds and then lays out the text inside them, unrotated.
 */
package routing.icons;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.Layout;
import android.text.TextPaint;

import controls.WidgetConstants;

import gr.dalleno.paintcodeandroidlib.Context;
import gr.dalleno.paintcodeandroidlib.UIBezierPath;
import gr.dalleno.paintcodeandroidlib.UIColor;

public class RoundAboutIcon extends SignIcon
{
	/**
	 * Stays zero when no number is given, and then no text is drawn.
	 */
	private int	exitNum;
	/**
	 * Rewritten on each draw with the screen-space bounds of the centre square; the text is fitted
	 * to this box.
	 */
	private RectF	textBounds	= new RectF();
	private final TextPaint paint;
	private final Paint debugPaint;
	private final UIBezierPath number_rectPath;
	/**
	 * Copies the canvas rotation so that the text box can be computed in the same space in which
	 * the square is drawn.
	 */
	private Matrix matrix = new Matrix();
	private boolean isLeft = false;
	
	public RoundAboutIcon(boolean isLeft, Integer exitNum)
	{

		super(-1);//-1 = 0xffffffff ( white )
		this.isLeft = isLeft;
		this.exitNum = exitNum == null ? 0 : exitNum;
		paint = new TextPaint();
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		paint.setTextSize(100);
		debugPaint = new Paint();
		debugPaint.setAntiAlias(true);
		debugPaint.setColor(Color.RED);
		debugPaint.setStrokeWidth(5);
		//// round_about_rightCopy2 Drawing
		UIBezierPath round_about_rightPath2 = new UIBezierPath();
		round_about_rightPath2.MoveTo(new PointF(250, 100));
		round_about_rightPath2.AddCurveToPoint(new PointF(400, 250), new PointF(332.84f, 100), new PointF(400, 167.16f));
		round_about_rightPath2.AddCurveToPoint(new PointF(250, 400), new PointF(400, 332.84f), new PointF(332.84f, 400));
		round_about_rightPath2.AddCurveToPoint(new PointF(100, 250), new PointF(167.16f, 400), new PointF(100, 332.84f));
		round_about_rightPath2.AddCurveToPoint(new PointF(250, 100), new PointF(100, 167.16f), new PointF(167.16f, 100));
		round_about_rightPath2.ClosePath();
		// With the even-odd rule, the inner circle added below cuts a hole in this one, leaving a
		// ring 25 units wide (radius 150 minus 125).
		round_about_rightPath2.setFillType(Path.FillType.EVEN_ODD);
		round_about_rightPath2.SetFill(color);
		
		//// round_about_rightCopy Drawing
		UIBezierPath round_about_rightPath3 = new UIBezierPath();
		round_about_rightPath3.MoveTo(new PointF(250, 125));
		round_about_rightPath3.AddCurveToPoint(new PointF(375, 250), new PointF(319.04f, 125), new PointF(375, 180.96f));
		round_about_rightPath3.AddCurveToPoint(new PointF(250, 375), new PointF(375, 319.04f), new PointF(319.04f, 375));
		round_about_rightPath3.AddCurveToPoint(new PointF(125, 250), new PointF(180.96f, 375), new PointF(125, 319.04f));
		round_about_rightPath3.AddCurveToPoint(new PointF(250, 125), new PointF(125, 180.96f), new PointF(180.96f, 125));
		round_about_rightPath3.ClosePath();

		round_about_rightPath3.SetFill(new UIColor(0xFFFF00FF));
		round_about_rightPath2.addPath(round_about_rightPath3);
		
		//// round_about_rightArrow Drawing
		UIBezierPath arrow = new UIBezierPath();
		arrow.MoveTo(new PointF(317.01f, 142.97f));
		arrow.AddCurveToPoint(new PointF(401, 59), new PointF(317.01f, 142.97f), new PointF(362.08f, 97.95f));
		arrow.AddLineTo(new PointF(354.39f, 105.51f));
		arrow.AddLineTo(new PointF(329.62f, 80.8f));
		arrow.AddLineTo(new PointF(444.0f, 50));
		arrow.AddLineTo(new PointF(413.22f, 164.46f));
		arrow.AddLineTo(new PointF(388.4f, 139.54f));
		arrow.AddLineTo(new PointF(438, 90));
		arrow.AddCurveToPoint(new PointF(357.02f, 171), new PointF(473.2f, 54.77f), new PointF(357.02f, 171));
		arrow.SetFill(color);

		
		//// number_rect Drawing
		this.number_rectPath = new UIBezierPath();
		number_rectPath.MoveTo(new PointF(150, 150));
		number_rectPath.AddLineTo(new PointF(350, 150));
		number_rectPath.AddLineTo(new PointF(350, 350));
		number_rectPath.AddLineTo(new PointF(150, 350));
		number_rectPath.AddLineTo(new PointF(150, 150));
		number_rectPath.ClosePath();
		number_rectPath.SetFill(new UIColor(0));
		setPaths(round_about_rightPath2, arrow, number_rectPath);//this adds it to draw without declare it in the draw()
	}
	@Override
	public void draw(Canvas canvas)
	{
		super.draw(canvas);
		// Reset on every draw so that the -90 rotation is not applied again on top of the previous
		// one.
		matrix.reset();
		canvas.save();
		if(isLeft)
		{
			// For left-hand roundabouts the whole sign is turned a quarter turn counter-clockwise
			// about the bounds centre.
			canvas.rotate(-90, bounds.centerX(), bounds.centerY());
			matrix.postRotate(-90, bounds.centerX(), bounds.centerY());
		}
		drawAllPaths(canvas);
		PointF offset = Context.calculateOffsets(getBounds(), ratio,paths);
		// The square is copied into pasPartous before the transforms, so the registered
		// number_rectPath keeps its original coordinates for the next draw.
		pasPartous.set(number_rectPath);
		pasPartous.TransformNoAnchor(ratio,offset.x,offset.y,0);
		pasPartous.transform(matrix);
		pasPartous.computeBounds(textBounds,false);
		// Restored before the text is drawn, so the number stays upright even when the sign is
		// rotated; only its box position follows the rotation.
		canvas.restore();
		if(exitNum>0)
		{
			Layout layout = WidgetConstants.calculateTextToDraw(String.valueOf(exitNum), paint, (int) textBounds.width(), (int) textBounds.height(), 200, 1, Layout.Alignment.ALIGN_CENTER);
			canvas.save();
			// The layout is centred on the box; for example, a box centred at (250, 250) and an 80
			// by 120 layout give an origin of (210, 190).
			canvas.translate(textBounds.centerX() - layout.getWidth() / 2, textBounds.centerY() - layout.getHeight() / 2);
			layout.draw(canvas);
			canvas.restore();
		}
	}
}
