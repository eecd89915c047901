/*
 * Draws a fork sign icon made of three filled paths sharing one color, optionally mirrored left to
 * right. draw builds the paths in a fixed design space and gets one offset for the whole group
 * from the PaintCode helper, using the inherited bounds and ratio. It then scales, shifts and
 * fills each path inside a saved canvas state, so the mirror is undone afterwards.
 */
package routing.icons;

import android.graphics.Canvas;
import android.graphics.PointF;

import gr.dalleno.paintcodeandroidlib.Context;
import gr.dalleno.paintcodeandroidlib.UIBezierPath;

public class ForkIcon extends SignIcon{

    /**
     * Defaults to false, so only the boolean constructor can request the mirrored form.
     */
    private boolean isLeft;

    public ForkIcon(int color){
        super(color);
    }

    /**
     * Delegates with a color of -1, so a caller chooses either a color or a direction, never both.
     */
    public ForkIcon(boolean isLeft) {
        this(-1);
        this.isLeft = isLeft;
    }

    @Override
    public void draw(Canvas canvas) {
        // Called before canvas.save, so whatever the superclass draws is never mirrored.
        super.draw(canvas);

        UIBezierPath straightCopy5Path = new UIBezierPath();
        straightCopy5Path.MoveTo(new PointF(287.8F, 450.0F));
        straightCopy5Path.AddCurveToPoint(new PointF(249.93F, 450.0F), new PointF(287.8F, 450.0F), new PointF(280.38F, 450.0F));
        straightCopy5Path.AddCurveToPoint(new PointF(210.92F, 450.0F), new PointF(242.41F, 450.0F), new PointF(221.49F, 450.0F));
        straightCopy5Path.AddCurveToPoint(new PointF(210.92F, 330.0F), new PointF(210.92F, 450.0F), new PointF(210.92F, 418.0F));
        straightCopy5Path.AddLineTo(new PointF(211.0F, 211.0F));
        straightCopy5Path.AddLineTo(new PointF(250.0F, 211.0F));
        straightCopy5Path.AddLineTo(new PointF(287.8F, 211.0F));
        straightCopy5Path.AddLineTo(new PointF(287.8F, 349.0F));
        straightCopy5Path.AddCurveToPoint(new PointF(287.8F, 450.0F), new PointF(287.8F, 269.41F), new PointF(287.8F, 450.0F));
        straightCopy5Path.ClosePath();
        straightCopy5Path.SetFill(color);

        UIBezierPath straightCopy4 = new UIBezierPath();
        straightCopy4.MoveTo(new PointF(104.35F, 48.99F));
        straightCopy4.AddCurveToPoint(new PointF(77.59F, 75.78F), new PointF(104.35F, 48.99F), new PointF(99.11F, 54.24F));
        straightCopy4.AddCurveToPoint(new PointF(50.01F, 103.38F), new PointF(72.27F, 81.1F), new PointF(57.49F, 95.9F));
        straightCopy4.AddCurveToPoint(new PointF(134.82F, 188.26F), new PointF(50.01F, 103.38F), new PointF(72.63F, 126.01F));
        straightCopy4.AddLineTo(new PointF(216.81F, 270.31F));
        straightCopy4.AddLineTo(new PointF(281.0F, 288.0F));
        straightCopy4.AddLineTo(new PointF(271.15F, 215.92F));
        straightCopy4.AddLineTo(new PointF(175.74F, 120.43F));
        straightCopy4.AddCurveToPoint(new PointF(104.35F, 48.99F), new PointF(231.99F, 176.73F), new PointF(104.35F, 48.99F));
        straightCopy4.ClosePath();
        straightCopy4.SetFill(color);

        UIBezierPath straightCopy10 = new UIBezierPath();
        straightCopy10.MoveTo(new PointF(211.0F, 288.0F));
        straightCopy10.AddCurveToPoint(new PointF(211.0F, 234.0F), new PointF(211.0F, 288.0F), new PointF(211.0F, 281.82F));
        straightCopy10.AddCurveToPoint(new PointF(224.82F, 219.74F), new PointF(211.0F, 233.83F), new PointF(219.94F, 224.63F));
        straightCopy10.AddLineTo(new PointF(306.81F, 137.69F));
        straightCopy10.AddLineTo(new PointF(267.23F, 98.22F));
        straightCopy10.AddLineTo(new PointF(449.99F, 49.0F));
        straightCopy10.AddLineTo(new PointF(400.81F, 231.9F));
        straightCopy10.AddLineTo(new PointF(361.15F, 192.08F));
        straightCopy10.AddLineTo(new PointF(265.74F, 287.57F));
        straightCopy10.AddCurveToPoint(new PointF(211.0F, 288.0F), new PointF(265.58F, 288.0F), new PointF(211.0F, 288.0F));
        straightCopy10.ClosePath();
        straightCopy10.SetFill(color);


        // Paint order follows the array, so later shapes overlap earlier ones where they meet.
        UIBezierPath[] paths = {straightCopy5Path, straightCopy4, straightCopy10};
        PointF offsetPoint = Context.calculateOffsets(bounds, ratio, paths);
        canvas.save();
        // Mirrors horizontally about the bounds center, where x becomes 2*centerX - x. With bounds
        // spanning 0 to 100, a point at x=20 is drawn at x=80, and the icon stays inside its
        // bounds.
        if(isLeft) canvas.scale(-1.0F,1.0F, bounds.centerX(), bounds.centerY());
        for(UIBezierPath path : paths) {
            path.TransformNoAnchor(ratio, offsetPoint.x, offsetPoint.y, 0.0F);
            path.Fill(canvas);
        }
        // Restores the canvas matrix so the mirror does not carry into later drawing on the same
        // canvas; save and restore must stay paired.
        canvas.restore();

    }
}
