/*
 * A TrackablePath that carries its own Paint, so a path can be built from points, styled and drawn
 * onto a Canvas. Color, stroke width, shadow, blend mode and gradient all change the one Paint,
 * and Fill and Stroke only switch its style before drawing. As a result, the most recent color set
 * applies to both fill and stroke. SetFill and SetStroke also log actions while recording is on,
 * and TrackablePath.execute passes these to its handler. The Transform methods rewrite the path's
 * coordinates in place, and TransformNoAnchor also moves the gradient through the shader's local
 * matrix.
 */
package gr.dalleno.paintcodeandroidlib;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * A UIBezierPath holds the information of a path, aswell as the style that it is rendered with.
 */
public class UIBezierPath extends TrackablePath
{
	public float MiterLimit = 0;

	/* Paint */
	private Paint paint = new Paint();

	// For use with Linear Gradient:
	private LinearGradientHelper linearGradient;
	/**
	 * Shader built by SetLinearGradient; Fill applies it and TransformNoAnchor repositions it.
	 */
	private LinearGradient radialGradientShader;
	/**
	 * Fill sets the shader on the paint only when this is true.
	 */
	private boolean isGradient = false;
	/**
	 * Reused matrix for the gradient's local transform; it is reset before each use.
	 */
	private Matrix helpM = new Matrix();


	/**
	 * Extra matrix that TransformNoAnchor appends after its own transform; it may be null and is
	 * shared by reference between copies.
	 */
	private Matrix matrixOnDraw;

	/**
	 * The default Paint has anti-aliasing off until SetFill or SetStroke turns it on.
	 */
	public UIBezierPath()
	{

	}

	/**
	 * super(p) copies both the geometry and the recorded actions; a fresh anti-aliased Paint
	 * replaces the default one.
	 */
	public UIBezierPath(TrackablePath p)
	{
		super(p);
		paint = new Paint();
		paint.setAntiAlias(true);
	}

	public UIBezierPath(UIBezierPath p)
	{
		super(p);
		paint = new Paint(p.paint);
		// Only the reference is copied, so both paths share the same matrix object.
		matrixOnDraw = p.matrixOnDraw;
	}

	public static UIBezierPath FromRect(RectF r)
	{
		UIBezierPath np = new UIBezierPath();
		// The path is new with recording off, so none of these calls are logged.
		np.moveTo(r.left, r.top);
		np.addRect(r, Path.Direction.CW);
		np.close();
		return np;
	}

	public static UIBezierPath FromRoundedRect(RectF r, float radiusW, float radiusH)
	{
		UIBezierPath np = new UIBezierPath();
		np.moveTo(r.left, r.top);
		np.addRoundRect(r, radiusW, radiusH, Path.Direction.CW);
		np.close();
		return np;
	}

	/**
	 * Uses the same corner radius on both axes.
	 */
	public static UIBezierPath FromRoundedRect(RectF r, float radius)
	{
		return FromRoundedRect(r, radius, radius);
	}

	/**
	 * Moves the current point to a new point without drawing a line, starting a new contour.
	 */
	public void MoveTo(PointF point)
	{
		moveTo(point.x, point.y);
	}

	public void AddLineTo(PointF point)
	{
		lineTo(point.x, point.y);
	}

	public void AddCurveToPoint(PointF finalPointOfCurve, PointF controlPointOfCurveBegin, PointF controlPointOfCurveEnd)
	{
		// The arguments are reordered because cubicTo takes both control points first and the end
		// point last.
		cubicTo(controlPointOfCurveBegin.x, controlPointOfCurveBegin.y, controlPointOfCurveEnd.x, controlPointOfCurveEnd.y, finalPointOfCurve.x, finalPointOfCurve.y);
	}

	/**
	 * Close the path
	 */
	public void ClosePath()
	{
		close();
	}



	public void SetLinearGradient(CGColor[] colors, float[] locations, PointF sPoint, PointF ePoint)
	{
		// Only colors[0] and colors[1] are used, so colors needs at least two entries; CLAMP
		// extends the end colors beyond the two points.
		linearGradient =
				new LinearGradientHelper(
						// x, y of Point 1 ( starting point)
						sPoint.x,
						sPoint.y,
						// x, y of Point 2
						ePoint.x,
						ePoint.y,
						// 2 colors
						colors[0].color,
						colors[1].color,
						// TileMode describes how to handle the areas outside of the gradient
						Shader.TileMode.CLAMP);

		radialGradientShader = linearGradient.toLinearGradient();
		isGradient = true;
	}

	public void Fill(Canvas canvas)
	{
		paint.setStyle(Paint.Style.FILL);
		// Once set, the shader stays on the paint, so later Stroke calls also draw with it.
		if (isGradient)
			paint.setShader(radialGradientShader);
		canvas.drawPath(this, paint);
	}

	public void SetFill(UIColor bgColor)
	{
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		paint.setColor(bgColor.color);
		if (record)
		{
			actions.add(new Action(PathAction.SET_FILL, bgColor.color));
		}
	}

	public void Fill(Context context)
	{
		Fill(context.getCanvas());
	}

	public void SetStroke(UIColor color, float width)
	{
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
		paint.setColor(color.color);
		paint.setStrokeWidth(width);
		if (record)
		{
			actions.add(new Action(PathAction.SET_STROKE, color.color, width));
		}
	}

	public void Stroke(Context context)
	{
		Stroke(context.getCanvas());
	}

	/**
	 * Scales the width only for this draw, e.g. width 2 with f 1.5 draws at 3 and then restores 2,
	 * so repeated calls do not compound.
	 */
	public void Stroke(Canvas canvas, float f)
	{
		float oldWidth = paint.getStrokeWidth();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(f * oldWidth);
		canvas.drawPath(this, paint);
		paint.setStrokeWidth(oldWidth);
	}

	public void Stroke(Canvas canvas)
	{

		paint.setStyle(Paint.Style.STROKE);
		canvas.drawPath(this, paint);
	}



	public void SetShadowWithColor(PointF offset, float blur, CGColor shadowColor)
	{
		// blur is used as the shadow radius, offset as the shadow displacement
		paint.setShadowLayer(blur, offset.x, offset.y, shadowColor.color);
	}



	public void Transform(float ratio, float dx, float dy)


	{
		// Scaling about the center of the current bounds keeps the shape in place while it grows,
		// e.g. bounds 0..10 with ratio 2 become -5..15, and then dx and dy shift it.
		Matrix bgPathMatrix = new Matrix();
		RectF bgPathRectF = new RectF();
		computeBounds(bgPathRectF, true);
		bgPathMatrix.postScale(ratio, ratio, bgPathRectF.centerX(), bgPathRectF.centerY());
		bgPathMatrix.postTranslate(dx, dy);
		this.transform(bgPathMatrix);
	}

	public void Transform(float ratio, float dx)
	{
		Transform(ratio, dx, 0f);
	}

	public void Realign(float vRatio)
	{
		Matrix bgPathMatrix = new Matrix();
		RectF bgPathRectF = new RectF();
		computeBounds(bgPathRectF, true);
	}

	/**
	 *
	 * @param hRatio e.g 1.533
	 * @param vRatio e.g 1.786
	 * @param dx
	 * @param dy
	 * @param rotate
	 * rotates clock wise degrees
	 */
	public void TransformNoAnchor(float hRatio, float vRatio, float dx, float dy, float rotate)


	{
		// Scales about the origin, then translates, then rotates about the center of the bounds
		// measured before this call, then appends matrixOnDraw when one is set.
		Matrix bgPathMatrix = new Matrix();

		RectF bgPathRectF = new RectF();
		computeBounds(bgPathRectF, true);
		bgPathMatrix.postScale(hRatio, vRatio);
		bgPathMatrix.postTranslate(dx, dy);

		bgPathMatrix.postRotate(rotate, bgPathRectF.centerX(), bgPathRectF.centerY());
		if (matrixOnDraw != null)
			bgPathMatrix.postConcat(matrixOnDraw);

		this.transform(bgPathMatrix);
		if (isGradient)
		{
			// The gradient gets the same scale, translate and rotate, but not matrixOnDraw;
			// setLocalMatrix replaces any earlier gradient matrix instead of adding to it.
			helpM.reset();
			helpM.postScale(hRatio, vRatio);
			helpM.postTranslate(dx, dy);
			helpM.postRotate(rotate, bgPathRectF.centerX(), bgPathRectF.centerY());


			radialGradientShader.setLocalMatrix(helpM);
		}
	}

	public void TransformNoAnchor(float ratio, float dx, float dy, float rotate)
	{

		TransformNoAnchor(ratio, ratio, dx, dy, rotate);
	}

	public void SetBlendMode(CGBlendMode mode)
	{
		paint.setXfermode(new PorterDuffXfermode(mode.getXferMode()));
	}

	/**
	 * @return the paint
	 */
	public Paint getPaint()
	{
		return paint;
	}



	/**
	 * Unlike FromRect(RectF), this adds no moveTo or close around the shape.
	 */
	public static UIBezierPath FromOval(RectangleF rectangleF)
	{
		UIBezierPath uiBezierPath = new UIBezierPath();
		uiBezierPath.addOval(rectangleF, Path.Direction.CW);
		return uiBezierPath;
	}

	public static UIBezierPath FromRect(RectangleF rectangleF)
	{
		UIBezierPath uiBezierPath = new UIBezierPath();
		uiBezierPath.addRect(rectangleF, Path.Direction.CW);
		return uiBezierPath;
	}

	/**
	 * Path.set copies the geometry, but the action list is not copied.
	 */
	public void set(UIBezierPath r) {
		super.set(r);
		paint.set(r.getPaint());
		matrixOnDraw = r.getMatrixOnDraw();
		isGradient = r.isGradient;
		linearGradient = r.linearGradient;
		if(isGradient){
			// A new shader is built so that later changes to this path's gradient matrix do not
			// reach r.
			radialGradientShader = r.linearGradient.toLinearGradient();
		}
	}

	public Matrix getMatrixOnDraw() {
		return matrixOnDraw;
	}

	public void setMatrixOnDraw(Matrix matrixOnDraw) {
		this.matrixOnDraw = matrixOnDraw;
	}
}
