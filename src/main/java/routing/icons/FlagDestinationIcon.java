/*
 * Draws a single-color destination flag icon onto an Android Canvas. Each draw call builds a fresh
 * vector path in a fixed design space whose coordinates run from about 50 to 450. It asks the
 * PaintCode helper for an offset that places the path in the inherited bounds at the inherited
 * ratio, then scales, shifts and fills it with the color given at construction.
 */
package routing.icons;

import android.graphics.Canvas;
import android.graphics.PointF;

import gr.dalleno.paintcodeandroidlib.Context;
import gr.dalleno.paintcodeandroidlib.UIBezierPath;

public class FlagDestinationIcon extends SignIcon{

    /**
     * Only passes the color up; the color, bounds and ratio used in draw are inherited rather than
     * declared here.
     */
    public FlagDestinationIcon(int color){
        super(color);
    }

    @Override
    public void draw(Canvas canvas) {
        // Runs the superclass drawing first, so the flag is painted over whatever it draws.
        super.draw(canvas);

        // The path is rebuilt on every call, so the transform below never acts on a path that an
        // earlier draw already transformed.
        UIBezierPath flagPath = new UIBezierPath();
        flagPath.MoveTo(new PointF(118.77F, 130.33F));
        flagPath.AddLineTo(new PointF(118.77F, 428.64F));
        flagPath.AddCurveToPoint(new PointF(98.45F, 449.0F), new PointF(118.77F, 439.89F), new PointF(109.67F, 449.0F));
        flagPath.AddCurveToPoint(new PointF(78.13F, 428.64F), new PointF(87.23F, 449.0F), new PointF(78.13F, 439.89F));
        flagPath.AddLineTo(new PointF(78.13F, 130.33F));
        flagPath.AddCurveToPoint(new PointF(56.01F, 92.75F), new PointF(65.94F, 123.09F), new PointF(56.01F, 108.96F));
        flagPath.AddCurveToPoint(new PointF(98.79F, 50.0F), new PointF(56.01F, 69.18F), new PointF(75.26F, 50.0F));
        flagPath.AddCurveToPoint(new PointF(141.28F, 92.75F), new PointF(122.31F, 50.0F), new PointF(141.28F, 69.18F));
        flagPath.AddCurveToPoint(new PointF(118.77F, 130.33F), new PointF(141.28F, 108.96F), new PointF(132.31F, 123.09F));
        flagPath.ClosePath();
        // Starts a second closed subpath in the same path object; both subpaths get the one fill
        // set below.
        flagPath.MoveTo(new PointF(442.16F, 154.71F));
        flagPath.AddCurveToPoint(new PointF(418.69F, 132.49F), new PointF(441.0F, 141.84F), new PointF(431.13F, 132.49F));
        flagPath.AddCurveToPoint(new PointF(381.04F, 152.52F), new PointF(406.99F, 132.49F), new PointF(396.66F, 140.46F));
        flagPath.AddCurveToPoint(new PointF(350.51F, 172.72F), new PointF(373.21F, 158.57F), new PointF(357.31F, 170.84F));
        flagPath.AddCurveToPoint(new PointF(328.76F, 158.06F), new PointF(346.03F, 170.77F), new PointF(336.14F, 163.49F));
        flagPath.AddCurveToPoint(new PointF(238.34F, 117.86F), new PointF(305.34F, 140.83F), new PointF(273.14F, 117.21F));
        flagPath.AddCurveToPoint(new PointF(149.19F, 162.13F), new PointF(184.57F, 118.97F), new PointF(150.6F, 160.37F));
        flagPath.AddCurveToPoint(new PointF(144.5F, 174.87F), new PointF(146.3F, 165.74F), new PointF(144.5F, 170.24F));
        flagPath.AddLineTo(new PointF(144.5F, 339.81F));
        flagPath.AddCurveToPoint(new PointF(157.0F, 358.49F), new PointF(144.5F, 347.94F), new PointF(149.56F, 355.27F));
        flagPath.AddCurveToPoint(new PointF(179.12F, 354.61F), new PointF(164.45F, 361.71F), new PointF(173.22F, 360.18F));
        flagPath.AddCurveToPoint(new PointF(238.69F, 323.52F), new PointF(187.66F, 346.54F), new PointF(216.99F, 323.52F));
        flagPath.AddCurveToPoint(new PointF(285.87F, 338.93F), new PointF(250.29F, 323.52F), new PointF(268.39F, 331.35F));
        flagPath.AddCurveToPoint(new PointF(361.07F, 360.46F), new PointF(309.15F, 349.02F), new PointF(335.54F, 360.46F));
        flagPath.AddCurveToPoint(new PointF(369.07F, 360.08F), new PointF(363.77F, 360.46F), new PointF(366.47F, 360.33F));
        flagPath.AddCurveToPoint(new PointF(440.81F, 310.77F), new PointF(422.49F, 354.87F), new PointF(440.08F, 312.56F));
        flagPath.AddCurveToPoint(new PointF(442.28F, 303.42F), new PointF(441.75F, 308.43F), new PointF(442.25F, 305.94F));
        flagPath.AddCurveToPoint(new PointF(442.16F, 154.71F), new PointF(442.45F, 290.2F), new PointF(443.87F, 173.72F));
        flagPath.ClosePath();
        flagPath.SetFill(color);

        UIBezierPath[] paths = {flagPath};

        // The offset is computed from the untransformed paths, so this call must come before
        // TransformNoAnchor changes their coordinates.
        PointF offsetPoint = Context.calculateOffsets(bounds, ratio, paths);
        for(UIBezierPath path : paths) {
            // Every path in the array gets the same scale and offset, so the shapes keep their
            // relative placement.
            path.TransformNoAnchor(ratio, offsetPoint.x, offsetPoint.y, 0.0F);
            path.Fill(canvas);
        }

    }
}
