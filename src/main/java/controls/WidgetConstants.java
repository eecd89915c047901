package controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.widget.ImageView;

import objects.Size;

/**
 * Paints, text layouts and bitmap helpers shared by the library's custom views.
 */
public class WidgetConstants {

    public static Paint fillPaint(int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        return paint;
    }

    public static Paint strokePaint(int color, int width) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(width);
        return paint;
    }

    public static TextPaint textPaint(int color, int size) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(size);
        return paint;
    }

    public static StaticLayout calculateTextToDraw(String text, TextPaint paint, int width, int height, float textSize, int lines) {
        return calculateTextToDraw(text, paint, width, height, textSize, lines, Layout.Alignment.ALIGN_CENTER);
    }

    /**
     * Lays the text out in the given width, shrinking the paint's text size from textSize
     * until it fits in the height and in the given number of lines.
     */
    public static StaticLayout calculateTextToDraw(String text, TextPaint paint, int width, int height, float textSize, int lines, Layout.Alignment alignment) {
        width = Math.max(width, 1);
        float size = textSize;
        StaticLayout layout;
        while (true) {
            paint.setTextSize(size);
            layout = new StaticLayout(text, paint, width, alignment, 1.0f, 0.0f, false);
            boolean fits = layout.getHeight() <= height && layout.getLineCount() <= lines;
            if (fits || size <= 1)
                return layout;
            size = Math.max(1, size - Math.max(1, size / 20));
        }
    }

    public static BitmapFactory.Options BitmapOptions(Context context) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
        return options;
    }

    /** The resource's bitmap scaled to fit in rect with its aspect ratio kept. */
    public static Bitmap createdScaledAspectRatioBitmap(Context context, RectF rect, int resId, BitmapFactory.Options options) {
        Bitmap source = BitmapFactory.decodeResource(context.getResources(), resId, options);
        Size size = calculateScaledBitmapSize(source, rect);
        Bitmap scaled = Bitmap.createScaledBitmap(source, Math.max(1, (int) size.getWidth()), Math.max(1, (int) size.getHeight()), true);
        if (scaled != source)
            source.recycle();
        return scaled;
    }

    /** Draws the bitmap cropped to the circle that fits in rect, and returns that circle bitmap. */
    public static Bitmap getCircleBitmap(Canvas canvas, Bitmap bitmap, RectF rect) {
        int side = Math.max(1, (int) Math.min(rect.width(), rect.height()));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, side, side, true);
        Bitmap circle = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(circle).drawCircle(side / 2f, side / 2f, side / 2f, paint);
        if (scaled != bitmap)
            scaled.recycle();
        canvas.drawBitmap(circle, rect.centerX() - side / 2f, rect.centerY() - side / 2f, null);
        return circle;
    }

    /** Shows drawables[0] while the view is pressed and drawables[1] otherwise. */
    public static void stateDrawableClick(ImageView imageView, Drawable[] drawables) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, drawables[0]);
        states.addState(new int[]{}, drawables[1]);
        imageView.setImageDrawable(states);
    }

    /** Decodes an image file subsampled so that it is not much larger than width x height. */
    public static Bitmap decodeLargeFile(Context context, String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (width > 0 && height > 0 && options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height)
            sample *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /** The bitmap scaled to fit in rect with its aspect ratio kept; the same bitmap when it already has that size. */
    public static Bitmap createScaledCore(Bitmap bitmap, Rect rect) {
        Size size = calculateScaledBitmapSize(bitmap, new RectF(rect));
        int w = Math.max(1, (int) size.getWidth());
        int h = Math.max(1, (int) size.getHeight());
        if (w == bitmap.getWidth() && h == bitmap.getHeight())
            return bitmap;
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }

    /** The size of the bitmap scaled to fit in rect with its aspect ratio kept. */
    public static Size calculateScaledBitmapSize(Bitmap bitmap, RectF rect) {
        float scale = Math.min(rect.width() / bitmap.getWidth(), rect.height() / bitmap.getHeight());
        return new Size(bitmap.getWidth() * scale, bitmap.getHeight() * scale);
    }
}
