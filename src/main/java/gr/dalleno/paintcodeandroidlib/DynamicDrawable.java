/*
 * A Drawable with an intrinsic width and height that scales its list of UIBezierPaths to fit its
 * bounds. draw computes the uniform scale ratio, and subclasses then call drawAllPaths, which
 * centres the combined paths in the bounds and fills or strokes each one through a single scratch
 * path. Because drawAllPaths uses the ratio field, draw must run before it.
 */
package gr.dalleno.paintcodeandroidlib;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;

import org.apache.commons.lang.ArrayUtils;

@SuppressWarnings("unused")
public class DynamicDrawable extends Drawable {
    protected UIBezierPath[] paths;
    protected float ratio, offsetX, offsetY;
    protected float width = 1;
    protected float height = 1;
    protected boolean record = false;
    protected boolean cacheable = false;
    /**
     * A single scratch path reused on every draw; each source path is loaded into it with set
     * before it is transformed and painted.
     */
    protected UIBezierPath pasPartous = new UIBezierPath();
    protected int version = 1;
    protected String name = null;

    protected DynamicDrawable(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public UIBezierPath[] getPaths() {
        return paths;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    @Override
    public void draw(Canvas canvas) {
        float w = getBounds().width();
        float h = getBounds().height();
        // Uniform scale that fits the intrinsic size inside the bounds: bounds 200x100 and size
        // 50x50 give min(4, 2) = 2.
        ratio = Math.min(w / width, h / height);
        // These offsets centre the unscaled size; drawAllPaths computes its own offsets through
        // Context instead. Example: (200 - 50) / 2 = 75.
        offsetX = (w - width) / 2;
        offsetY = (h - height) / 2;
    }

    @Override
    public void setAlpha(@SuppressWarnings("UnusedParameters") int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    @Override
    public int getOpacity() {
        return 0;
    }

    public void setPaths(UIBezierPath... paths) {
        this.paths = paths;
    }

    protected void drawAllPaths(Canvas canvas, Paint paint) {
        PointF sizeF = Context.calculateOffsets(getBounds(), ratio, paths);
        for (UIBezierPath aPath : paths) {
            pasPartous.set(aPath);
            // A non-null paint is copied over the scratch path's paint, replacing the path's own
            // colour and style for this draw.
            if (paint != null) {
                pasPartous.getPaint().set(paint);
            }
            pasPartous.TransformNoAnchor(ratio, sizeF.x, sizeF.y, 0);
            // The paint style decides whether the path is filled or stroked; stroking also
            // receives the ratio.
            if (pasPartous.getPaint().getStyle() == Paint.Style.FILL) {
                pasPartous.Fill(canvas);
            } else {
                pasPartous.Stroke(canvas, ratio);
            }
        }
    }

    protected void drawAllPaths(Canvas canvas) {
        drawAllPaths(canvas, null);
    }

    protected UIBezierPath newPath() {
        UIBezierPath p = new UIBezierPath();
        p.setRecord(record);
        // ArrayUtils.add returns a new, longer array and creates one when paths is still null.
        paths = (UIBezierPath[]) ArrayUtils.add(paths, p);
        return p;
    }

    public int getVersion() {
        return version;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
