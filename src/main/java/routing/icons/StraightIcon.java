/*
 * Fills an arrow that points up in its design coordinates, fits it into the inherited bounds by
 * the inherited ratio, and turns it to point down when the reverse flag is set.
 */
package routing.icons;

import android.graphics.Canvas;
import android.graphics.PointF;

import gr.dalleno.paintcodeandroidlib.Context;
import gr.dalleno.paintcodeandroidlib.UIBezierPath;

public class StraightIcon extends SignIcon {
    /**
     * Stays false for icons made with a colour, so only the boolean constructor can make a
     * downward arrow.
     */
    private boolean isReverse;

    public StraightIcon(int color) {
        super(color);
    }

    public StraightIcon(boolean isReverse) {
        this(-1);
        this.isReverse = isReverse;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        UIBezierPath straightPath = new UIBezierPath();
        // Curves whose control points lie on one line draw straight edges. The outline walks the
        // shaft bottom, goes up to y 214, crosses the head to the tip at y 50.01 and comes back
        // down; y grows downward, so the tip is on top.
        straightPath.MoveTo(new PointF(287.8f, 450f));
        straightPath.AddCurveToPoint(new PointF(249.93f, 450f), new PointF(287.8f, 450f),
                new PointF(280.38f, 450f));
        straightPath.AddCurveToPoint(new PointF(210.92f, 450f), new PointF(242.41f, 450f),
                new PointF(221.49f, 450f));
        straightPath.AddCurveToPoint(new PointF(210.92f, 330f), new PointF(210.92f, 450f),
                new PointF(210.92f, 418f));
        straightPath.AddLineTo(new PointF(210.92f, 214f));
        straightPath.AddLineTo(new PointF(155.01f, 214.09f));
        straightPath.AddLineTo(new PointF(249.52f, 50.01f));
        straightPath.AddLineTo(new PointF(344.01f, 214.09f));
        straightPath.AddLineTo(new PointF(287.8f, 214f));
        straightPath.AddLineTo(new PointF(287.8f, 349f));
        straightPath.AddCurveToPoint(new PointF(287.8f, 450f), new PointF(287.8f, 269.41f),
                new PointF(287.8f, 450f));
        straightPath.ClosePath();
        straightPath.SetFill(color);

        UIBezierPath[] bezierPaths = new UIBezierPath[]{straightPath};
        PointF offsets = Context.calculateOffsets(bounds, ratio, bezierPaths);

        canvas.save();
        // A 180 degree turn about the centre of bounds flips the arrow from up to down, and save
        // and restore keep the turn to this icon.
        if (isReverse)
            canvas.rotate(180f, bounds.centerX(), bounds.centerY());
        for (UIBezierPath bezierPath : bezierPaths) {
            bezierPath.TransformNoAnchor(ratio, offsets.x, offsets.y, 0f);
            bezierPath.Fill(canvas);
        }
        canvas.restore();
    }
}
