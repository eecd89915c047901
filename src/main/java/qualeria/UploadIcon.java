/*
 * Upload icon on a 434 by 434 grid: an upward arrow above a flat bar, both filled with one colour.
 * Drawing goes through BottomButtonIcon, which fits the grid to the bounds before drawAllPaths
 * renders the two paths.
 */
package qualeria;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;

import gr.dalleno.paintcodeandroidlib.RectangleF;
import gr.dalleno.paintcodeandroidlib.UIBezierPath;
import gr.dalleno.paintcodeandroidlib.UIColor;

public class UploadIcon extends BottomButtonIcon {


    public UploadIcon(int c) {
        super(434, 434);
        // Replaces the black set by the base constructor before any path uses it, so the paths and
        // setAlpha work on this same field.
        color = new UIColor(c);
        final UIBezierPath bezier2Path = new UIBezierPath();
        // Arrow outline: a shaft from x=140.25 to 293.25 rising from y=331.5 to 178.5, then a head
        // spanning x 38.25–395.25 to its tip at (216.75,0).
        bezier2Path.MoveTo(new PointF(140.25f, 331.5f)); bezier2Path.AddLineTo(new PointF(293.25f, 331.5f)); bezier2Path.AddLineTo(new PointF(293.25f, 178.5f)); bezier2Path.AddLineTo(new PointF(395.25f, 178.5f)); bezier2Path.AddLineTo(new PointF(216.75f, 0f)); bezier2Path.AddLineTo(new PointF(38.25f, 178.5f)); bezier2Path.AddLineTo(new PointF(140.25f, 178.5f)); bezier2Path.AddLineTo(new PointF(140.25f, 331.5f)); bezier2Path.ClosePath();
        bezier2Path.MiterLimit = 4;
        bezier2Path.SetFill(color);

        // Bar from y=382.5 to 433.5, 357 wide and matching the head's horizontal span, so it stays
        // inside the 434 grid.
        final UIBezierPath rectangle2Path = UIBezierPath.FromRect(new RectangleF(38.25f, 382.5f, 357f, 51f));
        rectangle2Path.SetFill(color);

        setPaths(bezier2Path, rectangle2Path);

    }

    public UploadIcon() {
        // Defaults to black, the same colour the base class would use.
        this(Color.BLACK);
    }


    @Override
    public void draw(Canvas canvas) {
        // Fits the grid to the current bounds and stores them in rect before the paths are drawn.
        super.draw(canvas);
        drawAllPaths(canvas);

    }
}
