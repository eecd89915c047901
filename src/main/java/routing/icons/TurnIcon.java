/*
 * Fills the same upward arrow outline as the straight icon and turns it a quarter circle, left or
 * right, about the centre of bounds after fitting it into the inherited bounds by the inherited
 * ratio.
 */
package routing.icons;

import android.graphics.Canvas;
import android.graphics.PointF;

import gr.dalleno.paintcodeandroidlib.Context;
import gr.dalleno.paintcodeandroidlib.UIBezierPath;

public class TurnIcon extends SignIcon {
    /**
     * Left false for icons made with a colour, which therefore always point right.
     */
    private boolean isLeft;

    public TurnIcon(int color) {
        super(color);
    }

    public TurnIcon(boolean isLeft) {
        // The colour is fixed at -1 here, so a turn direction and a custom colour can't be
        // combined.
        this(-1);
        this.isLeft = isLeft;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        UIBezierPath straightPath = new UIBezierPath();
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
        // Positive Android canvas angles turn clockwise on screen, so -90 sends the up arrow left
        // and 90 sends it right; the restore below undoes the turn for later drawing.
        canvas.rotate(isLeft ? -90f : 90f, bounds.centerX(), bounds.centerY());
        for (UIBezierPath bezierPath : bezierPaths) {
            bezierPath.TransformNoAnchor(ratio, offsets.x, offsets.y, 0f);
            bezierPath.Fill(canvas);
        }
        canvas.restore();
    }
}
