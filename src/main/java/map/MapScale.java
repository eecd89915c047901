package map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Scale bar of the map, drawn in the box left, top, width, height (pixels): a line as long as a
 * round distance (1, 2 or 5 times a power of ten metres) that fits the width, with its label.
 */
public class MapScale {
    private final MapView mapView;
    private final RectF box;
    private final Paint linePaint = new Paint();
    private final Paint textPaint = new Paint();

    public MapScale(MapView mapView, float left, float top, float width, float height) {
        this.mapView = mapView;
        this.box = new RectF(left, top, left + width, top + height);
        linePaint.setColor(Color.BLACK);
        linePaint.setStrokeWidth(3);
        textPaint.setColor(Color.BLACK);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(Math.max(1, box.height() / 2));
    }

    /**
     * Metres on the ground per screen pixel at the map centre.
     */
    public double getMetersPerPixel() {
        return 156543.03392 * Math.cos(Math.toRadians(mapView.getLatitude())) / (1L << mapView.getZoom());
    }

    /**
     * The longest 1/2/5 x 10^n metre distance whose line fits the box width.
     */
    public double getScaleMeters() {
        double maxMeters = box.width() * getMetersPerPixel();
        double power = Math.pow(10, Math.floor(Math.log10(maxMeters)));
        double[] steps = {5, 2, 1};
        for (double step : steps) {
            if (step * power <= maxMeters)
                return step * power;
        }
        return power;
    }

    public void draw(Canvas canvas) {
        if (box.width() < 2 || box.height() < 2)
            return;
        double meters = getScaleMeters();
        float length = (float) (meters / getMetersPerPixel());
        float y = box.bottom - linePaint.getStrokeWidth();
        canvas.drawLine(box.left, y, box.left + length, y, linePaint);
        String label = meters >= 1000 ? ((int) (meters / 1000)) + " km" : ((int) meters) + " m";
        canvas.drawText(label, box.left, y - 4, textPaint);
    }
}
