/*
 * Builds a microphone glyph as one bezier path in a 356 by 356 design space and passes it to
 * SectionIcon for drawing. The path has two closed subpaths: a U-shaped cradle with a stem and
 * base bar, and a rounded capsule inside it. The glyph spans x 78 to 278, centred on 178, and the
 * full height from y 0 to 356. Without options the path is simply filled with the given colour.
 * With options it is filled with the inherited fillColor and a stroked copy is added. draw runs
 * the superclass drawing first and then every stored path.
 */
package voice.mail;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;

import qualeria.SectionIcon;

import gr.dalleno.paintcodeandroidlib.UIBezierPath;
import gr.dalleno.paintcodeandroidlib.UIColor;

public class MicrophoneIcon extends SectionIcon {

    public MicrophoneIcon() {
        // Default glyph: white fill and no outline.
        this(Color.WHITE, false);
    }

    public MicrophoneIcon(boolean options) {
        // White fill, with options choosing whether to add the outline path.
        this(Color.WHITE, options);
    }

    public MicrophoneIcon(int fillColor, boolean options) {
        // The design size is given to the superclass together with the fill colour.
        super(356.0f, 356.0f, fillColor);

        UIColor forma1Color = new UIColor(fillColor);

        // Forma 1

        UIBezierPath forma1Path = new UIBezierPath();

        //forma 1 (mic)
        forma1Path.MoveTo(new PointF(255.78f, 200.25f));
        // Outer cradle: its inner edge curves from x 255.78 down to y 267 and back up to x 100.23.
        // Its outer edge runs 22.22 units further out, at x 78 and x 278.
        forma1Path.AddCurveToPoint(new PointF(189.11f, 267),
                                   new PointF(255.78f, 233.62f),
                                   new PointF(222.45f, 267));
        forma1Path.AddLineTo(new PointF(166.89f, 267));
        forma1Path.AddCurveToPoint(new PointF(100.23f, 200.25f),
                                   new PointF(133.56f, 267),
                                   new PointF(100.23f, 233.62f));
        forma1Path.AddLineTo(new PointF(100.23f, 133.5f));
        forma1Path.AddLineTo(new PointF(78, 133.5f));
        forma1Path.AddLineTo(new PointF(78, 200.25f));
        forma1Path.AddCurveToPoint(new PointF(166.89f, 289.25f),
                                   new PointF(78, 244.75f),
                                   new PointF(122.45f, 289.25f));
        // Stem drops to y 333.75, then the base bar runs from x 100.23 to 255.78 down to the
        // bottom edge at y 356.
        forma1Path.AddLineTo(new PointF(166.89f, 333.75f));
        forma1Path.AddLineTo(new PointF(100.23f, 333.75f));
        forma1Path.AddLineTo(new PointF(100.23f, 356));
        forma1Path.AddLineTo(new PointF(255.78f, 356));
        forma1Path.AddLineTo(new PointF(255.78f, 333.75f));
        forma1Path.AddLineTo(new PointF(189.11f, 333.75f));
        forma1Path.AddLineTo(new PointF(189.11f, 289.25f));
        forma1Path.AddCurveToPoint(new PointF(278, 200.25f),
                                   new PointF(233.56f, 289.25f),
                                   new PointF(278, 244.75f));
        forma1Path.AddLineTo(new PointF(278, 133.5f));
        forma1Path.AddLineTo(new PointF(255.78f, 133.5f));
        forma1Path.AddLineTo(new PointF(255.78f, 200.25f));
        // Closes the cradle outline before the capsule starts.
        forma1Path.ClosePath();

        // Capsule from x 122.45 to 233.56 and y 0 to 244.75, with ends rounded over about 44
        // units.
        forma1Path.MoveTo(new PointF(189.01f, 244.75f));
        forma1Path.AddCurveToPoint(new PointF(233.56f, 200.42f),
                                   new PointF(213.64f, 244.75f),
                                   new PointF(233.56f, 224.72f));
        forma1Path.AddLineTo(new PointF(233.56f, 44.33f));
        forma1Path.AddCurveToPoint(new PointF(189.01f, 0),
                                   new PointF(233.56f, 19.85f),
                                   new PointF(213.68f, 0));
        forma1Path.AddLineTo(new PointF(167, 0));
        forma1Path.AddCurveToPoint(new PointF(122.45f, 44.33f),
                                   new PointF(142.38f, 0),
                                   new PointF(122.45f, 20.02f));
        forma1Path.AddLineTo(new PointF(122.45f, 200.42f));
        forma1Path.AddCurveToPoint(new PointF(167, 244.75f),
                                   new PointF(122.45f, 224.89f),
                                   new PointF(142.31f, 244.75f));
        forma1Path.AddLineTo(new PointF(189.01f, 244.75f));
        forma1Path.ClosePath();

        // Without options only the filled path is stored.
        if (!options) {

            forma1Path.SetFill(forma1Color);
            setPaths(forma1Path);

        } else {

            // Uses the inherited fillColor field instead of forma1Color.
            forma1Path.SetFill(this.fillColor);
            // The stroke path is built from the finished fill path, so both outline the same two
            // subpaths.
            UIBezierPath forma1StrokePath = new UIBezierPath(forma1Path);

            forma1StrokePath.ClosePath();
            // Stroke colour and width come from the superclass.
            forma1StrokePath.SetStroke(strokeColor, getStrokeWidth());
            setPaths(forma1Path, forma1StrokePath);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // The superclass draws first, then the stored paths are painted on top.
        super.draw(canvas);
        drawAllPaths(canvas);
    }
}
