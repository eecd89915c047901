/*
 * Builds a move icon on a 240 by 240 grid: four triangles pointing right, left, up and down, plus
 * a centred circle, all filled with the caller's colour. Each shape is then copied with a white
 * stroke of width 4. The copies are appended after the filled shapes before the whole set is
 * handed to setPaths, and draw renders that set after the base class's own drawing.
 */
package qualeria;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;

import gr.dalleno.paintcodeandroidlib.DynamicDrawable;
import gr.dalleno.paintcodeandroidlib.RectangleF;
import gr.dalleno.paintcodeandroidlib.UIBezierPath;
import gr.dalleno.paintcodeandroidlib.UIColor;

import org.apache.commons.lang.ArrayUtils;

public class MoveIcon extends DynamicDrawable{
    public MoveIcon(int c){
        super(240f, 240f);

        // One colour object fills all five shapes.
        UIColor color44 = new UIColor(c);
        final UIBezierPath bezier2Path = new UIBezierPath();
        // Right triangle: base at x=187 from y=67 to 173, tip touching the right edge at
        // (240,120). The next three mirror it to the left, top and bottom.
        bezier2Path.MoveTo(new PointF(187f, 67f)); bezier2Path.AddLineTo(new PointF(187f, 173f)); bezier2Path.AddLineTo(new PointF(240f, 120f)); bezier2Path.AddLineTo(new PointF(187f, 67f)); bezier2Path.ClosePath();
        bezier2Path.MiterLimit = 4;
        bezier2Path.SetFill(color44);

        final UIBezierPath bezier4Path = new UIBezierPath();
        bezier4Path.MoveTo(new PointF(53f, 173f)); bezier4Path.AddLineTo(new PointF(53f, 67f)); bezier4Path.AddLineTo(new PointF(0f, 120f)); bezier4Path.AddLineTo(new PointF(53f, 173f)); bezier4Path.ClosePath();
        bezier4Path.MiterLimit = 4;
        bezier4Path.SetFill(color44);

        final UIBezierPath bezier6Path = new UIBezierPath();
        bezier6Path.MoveTo(new PointF(67f, 53f)); bezier6Path.AddLineTo(new PointF(173f, 53f)); bezier6Path.AddLineTo(new PointF(120f, 0f)); bezier6Path.AddLineTo(new PointF(67f, 53f)); bezier6Path.ClosePath();
        bezier6Path.MiterLimit = 4;
        bezier6Path.SetFill(color44);

        final UIBezierPath bezier8Path = new UIBezierPath();
        bezier8Path.MoveTo(new PointF(120f, 240f)); bezier8Path.AddLineTo(new PointF(173f, 187f)); bezier8Path.AddLineTo(new PointF(67f, 187f)); bezier8Path.AddLineTo(new PointF(120f, 240f)); bezier8Path.ClosePath();
        bezier8Path.MiterLimit = 4;
        bezier8Path.SetFill(color44);

        // 60 by 60 circle at (90,90), so its centre is the grid centre (120,120).
        final UIBezierPath oval2Path = UIBezierPath.FromOval(new RectangleF(90f, 90f, 60f, 60f));
        oval2Path.SetFill(color44);

        UIBezierPath[] pathsSet1= {bezier2Path, bezier4Path, bezier6Path, bezier8Path, oval2Path};
        final UIColor colorBorder = new UIColor(Color.WHITE);
        UIBezierPath[] border = new UIBezierPath[pathsSet1.length];
        // Each copy is built from the matching filled path and then given only the white stroke,
        // so index i of border outlines shape i.
        for (int i = 0; i < pathsSet1.length; i++) {
            UIBezierPath b = new UIBezierPath(pathsSet1[i]);
            b.SetStroke(colorBorder, 4);
            border[i] = b;
        }
        // Append border paths
        pathsSet1 = (UIBezierPath[])ArrayUtils.addAll(pathsSet1, border);
        // The array now holds ten paths: the five fills at indices 0–4, then their five outlines
        // at 5–9.
        setPaths(pathsSet1);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        drawAllPaths(canvas);


    }
}
