/*
 * Wraps a Canvas for drawing calls and saving or restoring state, and provides static helpers that
 * measure a group of Paths and compute the offset that centers them, scaled by a ratio, inside a
 * canvas or a bounds rectangle. The instance methods reach the canvas through canvas.get(), so the
 * canvas must still be reachable when they run.
 */
package gr.dalleno.paintcodeandroidlib;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.lang.ref.WeakReference;

@SuppressWarnings("WeakerAccess")
public class Context {
    /**
     * Held weakly, so this Context does not keep the canvas alive; once the canvas is collected,
     * getCanvas returns null.
     */
    private final WeakReference<Canvas> canvas;

    public Context(Canvas cnvs) {
        canvas = new WeakReference<>(cnvs);
    }
    @SuppressWarnings("WeakerAccess")
    public static Context GetCurrentContext(Canvas canvas) {
        return new Context(canvas);
    }

    public Canvas getCanvas() {
        return canvas.get();
    }

    public void SaveState() {
        canvas.get().save();
    }

    public void RestoreState() {
        canvas.get().restore();
    }

    public void BeginTransparencyLayer() {

    }

    public void EndTransparencyLayer() {

    }

    public void DrawString(String text, RectangleF graphicRect, UIColor color, UIFont uiFont, @SuppressWarnings("UnusedParameters") UILineBreakMode uiLineBreakMode, Paint.Align alignment, Paint.Style style) {
        Canvas cvs = canvas.get();
        Path path = new Path();
        // The text follows the rectangle's outline clockwise, starting at its top-left corner,
        // because the offsets passed to drawTextOnPath are zero.
        path.addRect(graphicRect, Path.Direction.CW);
        // These setters change the supplied font Paint itself, so its colour, alignment and style
        // remain in effect after this call.
        uiFont.setColor(color.color);
        uiFont.setTextAlign(alignment);
        uiFont.setStyle(style);
        cvs.drawTextOnPath(text, path, 0f, 0f, uiFont);
    }

    @SuppressWarnings("ConstantConditions")
    public void TranslateCTM(float x, float y) {

    }

    public void SetAlpha(float ratio) {

    }

    @SuppressWarnings("JavaDoc")
    public static PointF calculateOffsets(Canvas canvas, float ratio, Path... paths) {
        // The union starts at (0,0,0,0), so the origin is always included; a single path spanning
        // 10..20 on both axes gives 0..20, making m = 20.
        RectF rect = new RectF();
        for (Path path : paths) {
            RectF pathRect = new RectF();
            path.computeBounds(pathRect, false);
            rect.set(Math.min(pathRect.left, rect.left), Math.min(pathRect.top, rect.top), Math.max(pathRect.right, rect.right), Math.max(pathRect.bottom, rect.bottom));
        }

        float m = Math.max(rect.height(), rect.width());
        // Example: canvas width 100, m = 20 and ratio 2 give offsetX = (100 - 40) / 2 = 30.
        float offsetX = (canvas.getWidth() - (m * ratio)) / 2;
        float offsetY = (canvas.getHeight() - (m * ratio)) / 2;

        return new PointF(offsetX, offsetY);
    }

    public static PointF calculateOffsets(Rect bounds, float ratio, Path... paths) {
        RectAndOffset rectAndOffset = calculateOffsetsAndRect(bounds, ratio, paths);
        return rectAndOffset.getOffset();
    }

    public static RectAndOffset calculateOffsetsAndRect(Rect bounds, float ratio, Path... paths) {
        RectF rect = calculateCombinedRect(paths);

        // Places the scaled centre of the paths at the bounds centre: bounds centre x 50, rect
        // centre x 10 and ratio 2 give offsetX = 50 - 20 = 30.
        float offsetX = bounds.centerX() - (rect.centerX() * ratio);
        float offsetY = bounds.centerY() - (rect.centerY() * ratio);

        return new RectAndOffset(rect, new PointF(offsetX, offsetY));
    }

    @SuppressWarnings("WeakerAccess")
    public static RectF calculateCombinedRect(Path... paths) {
        RectF rect = new RectF();
        // Starting from an inverted, maximal rectangle lets the first path's bounds replace it
        // entirely; with no paths the result stays inverted.
        rect.set(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
        for (Path path : paths) {
            RectF pathRect = new RectF();
            path.computeBounds(pathRect, false);
            rect.set(Math.min(pathRect.left, rect.left), Math.min(pathRect.top, rect.top), Math.max(pathRect.right, rect.right), Math.max(pathRect.bottom, rect.bottom));
        }
        return rect;
    }

}
