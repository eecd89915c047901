/*
 * Draws a merge sign icon as two filled paths in one color, mirrored horizontally when built as a
 * left merge. draw positions both paths as a group in the inherited bounds and applies the flip
 * only between canvas.save and canvas.restore.
 */
package routing.icons;

import android.graphics.Canvas;
import android.graphics.PointF;

import gr.dalleno.paintcodeandroidlib.Context;
import gr.dalleno.paintcodeandroidlib.UIBezierPath;

public class MergeIcon extends SignIcon{

    private boolean isLeft;

    public MergeIcon(int color){
        super(color);
    }

    /**
     * Fixes the color at -1; the int constructor leaves isLeft false.
     */
    public MergeIcon(boolean isLeft){
        this(-1);
        this.isLeft = isLeft;
    }

    @Override
    public void draw(Canvas canvas) {
        // Drawn before the save, so the superclass output keeps its orientation.
        super.draw(canvas);

        UIBezierPath u_turnCopy2 = new UIBezierPath();
        u_turnCopy2.MoveTo(new PointF(210.01F, 113.82F));
        u_turnCopy2.AddCurveToPoint(new PointF(170.48F, 211.11F), new PointF(187.91F, 64.52F), new PointF(171.86F, 176.3F));
        u_turnCopy2.AddCurveToPoint(new PointF(221.86F, 332.86F), new PointF(168.7F, 255.68F), new PointF(186.07F, 300.7F));
        u_turnCopy2.AddLineTo(new PointF(345.05F, 443.55F));
        u_turnCopy2.AddLineTo(new PointF(389.0F, 394.61F));
        u_turnCopy2.AddLineTo(new PointF(265.81F, 283.92F));
        u_turnCopy2.AddCurveToPoint(new PointF(236.4F, 210.88F), new PointF(244.42F, 264.7F), new PointF(234.46F, 237.49F));
        u_turnCopy2.AddCurveToPoint(new PointF(258.99F, 157.83F), new PointF(237.78F, 191.84F), new PointF(270.99F, 180.03F));
        u_turnCopy2.AddCurveToPoint(new PointF(210.01F, 113.82F), new PointF(211.21F, 69.49F), new PointF(239.97F, 180.66F));
        u_turnCopy2.ClosePath();
        u_turnCopy2.SetFill(color);

        // The highest point of this shape is its triangular tip at about y=50, and its base runs
        // down to y=450 in the design space.
        UIBezierPath merge = new UIBezierPath();
        merge.MoveTo(new PointF(242.77F, 450.0F));
        merge.AddCurveToPoint(new PointF(204.91F, 450.0F), new PointF(242.77F, 450.0F), new PointF(235.36F, 450.0F));
        merge.AddCurveToPoint(new PointF(165.9F, 450.0F), new PointF(197.39F, 450.0F), new PointF(176.48F, 450.0F));
        merge.AddCurveToPoint(new PointF(165.9F, 330.0F), new PointF(165.9F, 450.0F), new PointF(165.9F, 418.0F));
        merge.AddLineTo(new PointF(165.9F, 214.0F));
        merge.AddLineTo(new PointF(110.01F, 214.09F));
        merge.AddLineTo(new PointF(204.5F, 50.01F));
        merge.AddLineTo(new PointF(298.97F, 214.09F));
        merge.AddLineTo(new PointF(242.77F, 214.0F));
        merge.AddLineTo(new PointF(242.77F, 349.0F));
        merge.AddCurveToPoint(new PointF(242.77F, 450.0F), new PointF(242.77F, 269.41F), new PointF(242.77F, 450.0F));
        merge.ClosePath();
        merge.SetFill(color);

        // u_turnCopy2 is filled first, so merge is painted over it where they overlap.
        UIBezierPath[] paths = {u_turnCopy2, merge};
        PointF offsetPoint = Context.calculateOffsets(bounds, ratio, paths);
        canvas.save();
        if(isLeft){
            // Flips around the bounds center, which keeps the mirrored icon in the same area; the
            // offsets were computed before this and are unaffected by it.
            canvas.scale(-1.0F, 1.0F, bounds.centerX(), bounds.centerY());
        }
        for(UIBezierPath path : paths){
            path.TransformNoAnchor(ratio, offsetPoint.x, offsetPoint.y, 0.0F);
            path.Fill(canvas);
        }
        // Undoes the flip before returning, so later drawing on this canvas is not mirrored.
        canvas.restore();
    }
}
