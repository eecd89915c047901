/*
 * Draws an off-ramp sign icon from one multi-part shape and a separate second shape, both in the
 * color given at construction, optionally mirrored for a left-hand ramp. draw rebuilds the paths
 * on every call in a fixed design space spanning about 50 to 450. It obtains a single offset for
 * both paths from the PaintCode helper, using the inherited bounds and ratio. Inside a saved
 * canvas state it optionally flips horizontally, then scales, shifts and fills each path.
 */
package routing.icons;

import android.graphics.Canvas;
import android.graphics.PointF;

import gr.dalleno.paintcodeandroidlib.Context;
import gr.dalleno.paintcodeandroidlib.UIBezierPath;

public class OffRampIcon extends SignIcon{

    /**
     * Stays false unless the boolean constructor sets it.
     */
    private boolean isLeft;

    public OffRampIcon(int color){
        super(color);
    }

    /**
     * Uses -1 as the color, so a ramp built by this constructor, mirrored or not, cannot be given
     * another color.
     */
    public OffRampIcon(boolean leftRampIcon) {
        this(-1);
        isLeft = leftRampIcon;
    }

    @Override
    public void draw(Canvas canvas) {
        // Runs before canvas.save, so the superclass drawing is never flipped.
        super.draw(canvas);

        // Holds five closed subpaths, each started by MoveTo and ended by ClosePath; they share
        // the single fill set after the last one.
        UIBezierPath combinedShapePath = new UIBezierPath();
        combinedShapePath.MoveTo(new PointF(271.34F, 265.13F));
        combinedShapePath.AddCurveToPoint(new PointF(249.07F, 165.0F), new PointF(263.92F, 231.75F), new PointF(256.5F, 198.38F));
        combinedShapePath.AddCurveToPoint(new PointF(211.47F, 165.0F), new PointF(236.54F, 165.0F), new PointF(224.0F, 165.0F));
        combinedShapePath.AddCurveToPoint(new PointF(216.85F, 265.13F), new PointF(213.26F, 198.38F), new PointF(215.05F, 231.75F));
        combinedShapePath.AddLineTo(new PointF(271.34F, 265.13F));
        combinedShapePath.ClosePath();
        // The second subpath spans y 318.41 to 450, below the first.
        combinedShapePath.MoveTo(new PointF(219.71F, 318.41F));
        combinedShapePath.AddCurveToPoint(new PointF(226.77F, 450.0F), new PointF(222.06F, 362.27F), new PointF(224.42F, 406.14F));
        combinedShapePath.AddCurveToPoint(new PointF(312.45F, 450.0F), new PointF(255.33F, 450.0F), new PointF(283.89F, 450.0F));
        combinedShapePath.AddCurveToPoint(new PointF(283.19F, 318.41F), new PointF(302.7F, 406.14F), new PointF(292.95F, 362.27F));
        combinedShapePath.AddLineTo(new PointF(219.71F, 318.41F));
        combinedShapePath.ClosePath();
        // The third subpath is a band between y 165 and 265.13, to the left of the first.
        combinedShapePath.MoveTo(new PointF(187.53F, 165.0F));
        combinedShapePath.AddCurveToPoint(new PointF(149.93F, 165.0F), new PointF(175.0F, 165.0F), new PointF(162.46F, 165.0F));
        combinedShapePath.AddCurveToPoint(new PointF(127.66F, 265.13F), new PointF(142.51F, 198.38F), new PointF(135.09F, 231.75F));
        combinedShapePath.AddLineTo(new PointF(182.16F, 265.13F));
        combinedShapePath.AddCurveToPoint(new PointF(187.53F, 165.0F), new PointF(183.95F, 231.75F), new PointF(185.74F, 198.38F));
        combinedShapePath.ClosePath();
        // The fourth subpath lies between y 318.41 and 450, to the left of the second.
        combinedShapePath.MoveTo(new PointF(86.54F, 450.0F));
        combinedShapePath.AddCurveToPoint(new PointF(172.23F, 450.0F), new PointF(115.11F, 450.0F), new PointF(143.67F, 450.0F));
        combinedShapePath.AddCurveToPoint(new PointF(179.3F, 318.41F), new PointF(174.59F, 406.14F), new PointF(176.94F, 362.27F));
        combinedShapePath.AddLineTo(new PointF(115.82F, 318.41F));
        combinedShapePath.AddCurveToPoint(new PointF(86.54F, 450.0F), new PointF(106.06F, 362.27F), new PointF(96.31F, 406.14F));
        combinedShapePath.ClosePath();
        // The fifth subpath is the widest piece: a band from x 50 to 349 between y 278.96 and
        // 304.58, with two short tabs reaching down to y 336.04.
        combinedShapePath.MoveTo(new PointF(345.53F, 278.96F));
        combinedShapePath.AddLineTo(new PointF(53.47F, 278.96F));
        combinedShapePath.AddCurveToPoint(new PointF(50.0F, 282.42F), new PointF(51.55F, 278.96F), new PointF(50.0F, 280.51F));
        combinedShapePath.AddLineTo(new PointF(50.0F, 301.12F));
        combinedShapePath.AddCurveToPoint(new PointF(53.47F, 304.58F), new PointF(50.0F, 303.03F), new PointF(51.55F, 304.58F));
        combinedShapePath.AddLineTo(new PointF(72.25F, 304.58F));
        combinedShapePath.AddLineTo(new PointF(72.25F, 332.58F));
        combinedShapePath.AddCurveToPoint(new PointF(75.72F, 336.04F), new PointF(72.25F, 334.49F), new PointF(73.8F, 336.04F));
        combinedShapePath.AddLineTo(new PointF(94.46F, 336.04F));
        combinedShapePath.AddCurveToPoint(new PointF(97.82F, 333.43F), new PointF(96.05F, 336.04F), new PointF(97.43F, 334.96F));
        combinedShapePath.AddLineTo(new PointF(105.18F, 304.58F));
        combinedShapePath.AddLineTo(new PointF(293.82F, 304.58F));
        combinedShapePath.AddLineTo(new PointF(301.18F, 333.43F));
        combinedShapePath.AddCurveToPoint(new PointF(304.54F, 336.04F), new PointF(301.57F, 334.96F), new PointF(302.95F, 336.04F));
        combinedShapePath.AddLineTo(new PointF(323.28F, 336.04F));
        combinedShapePath.AddCurveToPoint(new PointF(326.75F, 332.58F), new PointF(325.2F, 336.04F), new PointF(326.75F, 334.49F));
        combinedShapePath.AddLineTo(new PointF(326.75F, 304.58F));
        combinedShapePath.AddLineTo(new PointF(345.53F, 304.58F));
        combinedShapePath.AddCurveToPoint(new PointF(349.0F, 301.12F), new PointF(347.45F, 304.58F), new PointF(349.0F, 303.03F));
        combinedShapePath.AddLineTo(new PointF(349.0F, 282.42F));
        combinedShapePath.AddCurveToPoint(new PointF(345.53F, 278.96F), new PointF(349.0F, 280.51F), new PointF(347.45F, 278.96F));
        combinedShapePath.ClosePath();
        combinedShapePath.SetFill(color);

        // Built as a path separate from combinedShapePath and filled after it, so it paints over
        // the combined shape where they meet.
        UIBezierPath straightCopy = new UIBezierPath();
        straightCopy.MoveTo(new PointF(297.45F, 235.0F));
        straightCopy.AddCurveToPoint(new PointF(281.47F, 219.01F), new PointF(297.45F, 235.0F), new PointF(294.32F, 231.87F));
        straightCopy.AddCurveToPoint(new PointF(265.0F, 202.53F), new PointF(278.29F, 215.83F), new PointF(269.47F, 207.0F));
        straightCopy.AddCurveToPoint(new PointF(315.62F, 151.88F), new PointF(265.0F, 202.53F), new PointF(278.5F, 189.03F));
        straightCopy.AddLineTo(new PointF(364.54F, 102.92F));
        straightCopy.AddLineTo(new PointF(340.91F, 79.35F));
        straightCopy.AddLineTo(new PointF(450.0F, 50.01F));
        straightCopy.AddLineTo(new PointF(420.68F, 159.18F));
        straightCopy.AddLineTo(new PointF(396.99F, 135.4F));
        straightCopy.AddLineTo(new PointF(340.05F, 192.38F));
        straightCopy.AddCurveToPoint(new PointF(297.45F, 235.0F), new PointF(373.62F, 158.78F), new PointF(297.45F, 235.0F));
        straightCopy.ClosePath();
        straightCopy.SetFill(color);

        // Both paths share one offset and one ratio, which keeps them in the same relative
        // positions after scaling.
        UIBezierPath[] paths = {combinedShapePath, straightCopy};
        PointF offsetPoint = Context.calculateOffsets(bounds, ratio, paths);

        canvas.save();
        // Flips about the bounds center, so a point at centerX + d is drawn at centerX - d. With
        // 200-wide bounds starting at 0, x=150 lands at x=50.
        if(isLeft) canvas.scale(-1.0F, 1.0F, bounds.centerX(), bounds.centerY());
        for(UIBezierPath path : paths) {
            // The paths are fresh on each draw, so this transform is applied once to their design
            // coordinates rather than accumulating.
            path.TransformNoAnchor(ratio, offsetPoint.x, offsetPoint.y, 0.0F);
            path.Fill(canvas);
        }
        // Pairs with the save above; dropping it would leave the flip applied to later drawing on
        // the canvas.
        canvas.restore();
    }
}
