/*
 * Fills a U shaped arrow whose left leg rises, arches over and comes down the right leg to an
 * arrowhead pointing down. The shape is fitted into the inherited bounds by the inherited ratio
 * and mirrored left to right when the left flag is set.
 */
package routing.icons;

import android.graphics.Canvas;
import android.graphics.PointF;

import gr.dalleno.paintcodeandroidlib.Context;
import gr.dalleno.paintcodeandroidlib.UIBezierPath;

public class UTurnIcon extends SignIcon {
    /**
     * False for icons made with a colour, so those keep the arrowhead on the right.
     */
    private boolean isLeft;

    public UTurnIcon(int color) {
        super(color);
    }

    public UTurnIcon(boolean isLeft) {
        this(-1);
        this.isLeft = isLeft;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        UIBezierPath u_turnPath = new UIBezierPath();
        // Starts at the right leg's outer edge and traces the outer arch to the left leg, then
        // comes back along the inner arch to the right leg and its arrowhead.
        u_turnPath.MoveTo(new PointF(382.03f, 205.21f));
        u_turnPath.AddCurveToPoint(new PointF(227.01f, 50.02f), new PointF(382.03f, 119.49f),
                new PointF(312.62f, 50.02f));
        u_turnPath.AddCurveToPoint(new PointF(72.0f, 205.21f), new PointF(141.4f, 50.02f),
                new PointF(72.0f, 119.49f));
        u_turnPath.AddLineTo(new PointF(72.0f, 370.84f));
        u_turnPath.AddLineTo(new PointF(137.78f, 370.84f));
        u_turnPath.AddLineTo(new PointF(137.78f, 205.21f));
        u_turnPath.AddCurveToPoint(new PointF(227.01f, 115.86f), new PointF(137.78f, 155.87f),
                new PointF(177.72f, 115.86f));
        u_turnPath.AddCurveToPoint(new PointF(316.24f, 205.21f), new PointF(276.3f, 115.86f),
                new PointF(316.24f, 155.87f));
        u_turnPath.AddLineTo(new PointF(316.24f, 311.48f));
        u_turnPath.AddLineTo(new PointF(269.26f, 311.48f));
        u_turnPath.AddLineTo(new PointF(349.13f, 449.98f));
        u_turnPath.AddLineTo(new PointF(429.0f, 311.48f));
        u_turnPath.AddLineTo(new PointF(382.03f, 311.48f));
        u_turnPath.AddLineTo(new PointF(382.03f, 205.21f));
        u_turnPath.ClosePath();
        u_turnPath.SetFill(color);

        UIBezierPath[] bezierPaths = new UIBezierPath[]{u_turnPath};
        PointF offsets = Context.calculateOffsets(bounds, ratio, bezierPaths);

        canvas.save();
        if (isLeft)
            canvas.scale(-1, 1, bounds.centerX(), bounds.centerY());
        for (UIBezierPath bezierPath : bezierPaths) {
            bezierPath.TransformNoAnchor(ratio, offsets.x, offsets.y, 0f);
            bezierPath.Fill(canvas);
        }
        canvas.restore();
    }
}
