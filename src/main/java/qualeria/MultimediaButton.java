/*
 * Draws one of four circular media buttons (play, pause, stop, next) on a 512 by 512 grid. The
 * constructor picks a single compound path by type. Each path is a full disc outline followed by
 * one or two closed subpaths for the symbol, all filled with the caller's colour. draw lets the
 * base class run first and then renders the chosen path.
 */
package qualeria;

import android.graphics.Canvas;
import android.graphics.PointF;

import gr.dalleno.paintcodeandroidlib.DynamicDrawable;
import gr.dalleno.paintcodeandroidlib.UIBezierPath;
import gr.dalleno.paintcodeandroidlib.UIColor;

public class MultimediaButton extends DynamicDrawable {

    /**
     * Selects which symbol the constructor builds; each value has its own branch below.
     */
    public enum MultimediaButtonType {PLAY,PAUSE,STOP,NEXT}

    public MultimediaButton(int color, MultimediaButtonType type) {
        super(512f, 512f);

        final UIColor color603 = new UIColor(color);
        // Only one branch assigns this. A null type matches none, so null is what reaches
        // setPaths.
        UIBezierPath bezierPath = null;
        if(type == MultimediaButtonType.PLAY){
            final UIBezierPath playPathPath = new UIBezierPath();
            // Each branch starts with the same disc of radius 256 centred at (256,256), drawn as
            // four cubic curves. Their control points sit 141.38 from the start and end points
            // (256 - 114.62), about 0.552 of the radius, the usual factor for approximating a
            // quarter circle.
            playPathPath.MoveTo(new PointF(256f, 0f));
            playPathPath.AddCurveToPoint(new PointF(0f, 256f), new PointF(114.62f, 0f), new PointF(0f, 114.62f));
            playPathPath.AddCurveToPoint(new PointF(256f, 512f), new PointF(0f, 397.38f), new PointF(114.62f, 512f));
            playPathPath.AddCurveToPoint(new PointF(512f, 256f), new PointF(397.38f, 512f), new PointF(512f, 397.38f));
            playPathPath.AddCurveToPoint(new PointF(256f, 0f), new PointF(512f, 114.62f), new PointF(397.38f, 0f));
            playPathPath.ClosePath();
            // Second subpath: a triangle pointing right with rounded corners. It runs from x=192
            // to its tip at (352,256) and is symmetric about y=256.
            playPathPath.MoveTo(new PointF(344.48f, 269.57f));
            playPathPath.AddLineTo(new PointF(216.48f, 349.57f));
            playPathPath.AddCurveToPoint(new PointF(208f, 352f), new PointF(213.89f, 351.19f), new PointF(210.95f, 352f));
            playPathPath.AddCurveToPoint(new PointF(200.24f, 349.99f), new PointF(205.33f, 352f), new PointF(202.66f, 351.34f));
            playPathPath.AddCurveToPoint(new PointF(192f, 336f), new PointF(195.16f, 347.17f), new PointF(192f, 341.82f));
            // Straight left edge from y=336 up to y=176; the curves on either side round its two
            // corners.
            playPathPath.AddLineTo(new PointF(192f, 176f));
            playPathPath.AddCurveToPoint(new PointF(200.24f, 162.01f), new PointF(192f, 170.18f), new PointF(195.16f, 164.83f));
            playPathPath.AddCurveToPoint(new PointF(216.48f, 162.43f), new PointF(205.33f, 159.17f), new PointF(211.55f, 159.34f));
            // Upper slanted edge back towards the tip; the two curves that follow round the tip at
            // (352,256) and close the triangle.
            playPathPath.AddLineTo(new PointF(344.48f, 242.43f));
            playPathPath.AddCurveToPoint(new PointF(352f, 256f), new PointF(349.16f, 245.36f), new PointF(352f, 250.49f));
            playPathPath.AddCurveToPoint(new PointF(344.48f, 269.57f), new PointF(352f, 261.51f), new PointF(349.16f, 266.64f));
            playPathPath.ClosePath();
            playPathPath.MiterLimit = 4;
            playPathPath.SetFill(color603);

            bezierPath = playPathPath;
        }
        else if(type == MultimediaButtonType.STOP){
            final UIBezierPath stopPathPath = new UIBezierPath();
            stopPathPath.MoveTo(new PointF(256f, 0f));
            stopPathPath.AddCurveToPoint(new PointF(0f, 256f), new PointF(114.62f, 0f), new PointF(0f, 114.62f));
            stopPathPath.AddCurveToPoint(new PointF(256f, 512f), new PointF(0f, 397.38f), new PointF(114.62f, 512f));
            stopPathPath.AddCurveToPoint(new PointF(512f, 256f), new PointF(397.38f, 512f), new PointF(512f, 397.38f));
            stopPathPath.AddCurveToPoint(new PointF(256f, 0f), new PointF(512f, 114.62f), new PointF(397.38f, 0f));
            stopPathPath.ClosePath();
            // Second subpath: a square from 176 to 336 on both axes, 160 wide and centred at 256.
            // Its corners have radius 16, and their control points sit 7.16 in from each corner
            // (16 × 0.448).
            stopPathPath.MoveTo(new PointF(336f, 320f));
            stopPathPath.AddCurveToPoint(new PointF(320f, 336f), new PointF(336f, 328.84f), new PointF(328.84f, 336f));
            stopPathPath.AddLineTo(new PointF(192f, 336f));
            stopPathPath.AddCurveToPoint(new PointF(176f, 320f), new PointF(183.16f, 336f), new PointF(176f, 328.84f));
            stopPathPath.AddLineTo(new PointF(176f, 192f));
            stopPathPath.AddCurveToPoint(new PointF(192f, 176f), new PointF(176f, 183.16f), new PointF(183.16f, 176f));
            stopPathPath.AddLineTo(new PointF(320f, 176f));
            stopPathPath.AddCurveToPoint(new PointF(336f, 192f), new PointF(328.84f, 176f), new PointF(336f, 183.16f));
            stopPathPath.AddLineTo(new PointF(336f, 320f));
            stopPathPath.ClosePath();
            stopPathPath.MiterLimit = 4;
            stopPathPath.SetFill(color603);

            bezierPath = stopPathPath;
        }
        else if(type == MultimediaButtonType.PAUSE){
            final UIBezierPath pausePathPath = new UIBezierPath();
            pausePathPath.MoveTo(new PointF(256f, 0f));
            pausePathPath.AddCurveToPoint(new PointF(0f, 256f), new PointF(114.62f, 0f), new PointF(0f, 114.62f));
            pausePathPath.AddCurveToPoint(new PointF(256f, 512f), new PointF(0f, 397.38f), new PointF(114.62f, 512f));
            pausePathPath.AddCurveToPoint(new PointF(512f, 256f), new PointF(397.38f, 512f), new PointF(512f, 397.38f));
            pausePathPath.AddCurveToPoint(new PointF(256f, 0f), new PointF(512f, 114.62f), new PointF(397.38f, 0f));
            pausePathPath.ClosePath();
            // First pause bar: x from 160 to 224 (64 wide), y from 176 to 336, with the same
            // radius-16 rounded corners as the stop square.
            pausePathPath.MoveTo(new PointF(224f, 320f));
            pausePathPath.AddCurveToPoint(new PointF(208f, 336f), new PointF(224f, 328.84f), new PointF(216.84f, 336f));
            pausePathPath.AddLineTo(new PointF(176f, 336f));
            pausePathPath.AddCurveToPoint(new PointF(160f, 320f), new PointF(167.16f, 336f), new PointF(160f, 328.84f));
            pausePathPath.AddLineTo(new PointF(160f, 192f));
            pausePathPath.AddCurveToPoint(new PointF(176f, 176f), new PointF(160f, 183.16f), new PointF(167.16f, 176f));
            pausePathPath.AddLineTo(new PointF(208f, 176f));
            pausePathPath.AddCurveToPoint(new PointF(224f, 192f), new PointF(216.84f, 176f), new PointF(224f, 183.16f));
            pausePathPath.AddLineTo(new PointF(224f, 320f));
            pausePathPath.ClosePath();
            // Second bar spans x 288 to 352, leaving a 64-unit gap. Together the bars cover x
            // 160–352, which is centred on 256.
            pausePathPath.MoveTo(new PointF(352f, 320f));
            pausePathPath.AddCurveToPoint(new PointF(336f, 336f), new PointF(352f, 328.84f), new PointF(344.84f, 336f));
            pausePathPath.AddLineTo(new PointF(304f, 336f));
            pausePathPath.AddCurveToPoint(new PointF(288f, 320f), new PointF(295.16f, 336f), new PointF(288f, 328.84f));
            pausePathPath.AddLineTo(new PointF(288f, 192f));
            pausePathPath.AddCurveToPoint(new PointF(304f, 176f), new PointF(288f, 183.16f), new PointF(295.16f, 176f));
            pausePathPath.AddLineTo(new PointF(336f, 176f));
            pausePathPath.AddCurveToPoint(new PointF(352f, 192f), new PointF(344.84f, 176f), new PointF(352f, 183.16f));
            pausePathPath.AddLineTo(new PointF(352f, 320f));
            pausePathPath.ClosePath();
            pausePathPath.MiterLimit = 4;
            pausePathPath.SetFill(color603);

            bezierPath = pausePathPath;
        }
        else if(type == MultimediaButtonType.NEXT){
            final UIBezierPath nextButtonPath = new UIBezierPath();
            nextButtonPath.MoveTo(new PointF(256f, 0f));
            nextButtonPath.AddCurveToPoint(new PointF(0f, 256f), new PointF(114.62f, 0f), new PointF(0f, 114.62f));
            nextButtonPath.AddCurveToPoint(new PointF(256f, 512f), new PointF(0f, 397.38f), new PointF(114.62f, 512f));
            nextButtonPath.AddCurveToPoint(new PointF(512f, 256f), new PointF(397.38f, 512f), new PointF(512f, 397.38f));
            nextButtonPath.AddCurveToPoint(new PointF(256f, 0f), new PointF(512f, 114.62f), new PointF(397.38f, 0f));
            nextButtonPath.ClosePath();
            // Second subpath: a right-pointing rounded triangle from x=160 to its tip at
            // (288,256), with the same shape of corner curves as the play symbol.
            nextButtonPath.MoveTo(new PointF(280.88f, 269.31f));
            nextButtonPath.AddLineTo(new PointF(184.88f, 333.31f));
            nextButtonPath.AddCurveToPoint(new PointF(176f, 336f), new PointF(182.2f, 335.09f), new PointF(179.1f, 336f));
            nextButtonPath.AddCurveToPoint(new PointF(168.45f, 334.11f), new PointF(173.41f, 336f), new PointF(170.82f, 335.38f));
            nextButtonPath.AddCurveToPoint(new PointF(160f, 320f), new PointF(163.25f, 331.32f), new PointF(160f, 325.9f));
            nextButtonPath.AddLineTo(new PointF(160f, 192f));
            nextButtonPath.AddCurveToPoint(new PointF(168.45f, 177.89f), new PointF(160f, 186.1f), new PointF(163.25f, 180.68f));
            nextButtonPath.AddCurveToPoint(new PointF(184.88f, 178.69f), new PointF(173.65f, 175.12f), new PointF(179.97f, 175.41f));
            nextButtonPath.AddLineTo(new PointF(280.88f, 242.69f));
            nextButtonPath.AddCurveToPoint(new PointF(288f, 256f), new PointF(285.33f, 245.66f), new PointF(288f, 250.65f));
            nextButtonPath.AddCurveToPoint(new PointF(280.88f, 269.31f), new PointF(288f, 261.35f), new PointF(285.33f, 266.34f));
            nextButtonPath.ClosePath();
            // Third subpath: a bar from x=320 to 368 (48 wide) over y 176–336, drawn to the right
            // of the triangle's tip.
            nextButtonPath.MoveTo(new PointF(368f, 320f));
            nextButtonPath.AddCurveToPoint(new PointF(352f, 336f), new PointF(368f, 328.84f), new PointF(360.84f, 336f));
            nextButtonPath.AddLineTo(new PointF(336f, 336f));
            nextButtonPath.AddCurveToPoint(new PointF(320f, 320f), new PointF(327.16f, 336f), new PointF(320f, 328.84f));
            nextButtonPath.AddLineTo(new PointF(320f, 192f));
            nextButtonPath.AddCurveToPoint(new PointF(336f, 176f), new PointF(320f, 183.16f), new PointF(327.16f, 176f));
            nextButtonPath.AddLineTo(new PointF(352f, 176f));
            nextButtonPath.AddCurveToPoint(new PointF(368f, 192f), new PointF(360.84f, 176f), new PointF(368f, 183.16f));
            nextButtonPath.AddLineTo(new PointF(368f, 320f));
            nextButtonPath.ClosePath();
            nextButtonPath.MiterLimit = 4;
            nextButtonPath.SetFill(color603);

            bezierPath = nextButtonPath;
        }
        // Exactly one path is registered, so drawAllPaths renders the disc and symbol as a single
        // compound fill.
        setPaths(bezierPath);
    }

    @Override
    public void draw(Canvas canvas) {
        // The base draw runs before the paths are drawn.
        super.draw(canvas);
        drawAllPaths(canvas);
    }
}
