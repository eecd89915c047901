/*
 * Describes one pricing rule: a daily time window, an area given as an encoded polyline, flag and
 * per-metre fares, a minimum fare distance, extras and titles per language. Fare reads the flag
 * fare, per-distance rate and minimum distance, while the two contains methods test a timestamp
 * against the window and a fix against the area. The polygon is decoded on first use and then
 * kept, and TariffComparator orders tariffs by priority, highest first.
 */
package meter;

import android.graphics.PointF;

import com.google.android.gms.maps.model.LatLng;

import java.util.Calendar;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;

import misc.Polygon;
import misc.PolygonHelper;

public class Tariff {

    private Polygon polygon;
    private List<LatLng> polygonContainer;

    /**
     * Scratch calendars overwritten by every contains(long) call.
     */
    private GregorianCalendar locationGregorianCalendar = new GregorianCalendar();
    private GregorianCalendar startTariffGregorianCalendar = new GregorianCalendar();
    private GregorianCalendar endTariffGregorianCalendar = new GregorianCalendar();
    private int id;
    private int startHour;
    private int startMinute;
    private int endHour;
    private int endMinute;
    private float flagFare;
    private float farePerDistance;
    private float minimumFare;
    /**
     * Metres of ride distance Fare.calculate lets pass before it starts adding farePerDistance for
     * each metre.
     */
    private float minimumFareDistance;
    private double tipPercentage;
    private boolean main;
    private String debugColor;
    private int priority;
    private List<TariffExtra> extras;
    private List<Text> titles;
    private String boundingPolyline;

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public boolean isMain() {
        return main;
    }

    public void setMain(boolean main) {
        this.main = main;
    }

    public String getDebugColor() {
        return debugColor;
    }

    public void setDebugColor(String debugColor) {
        this.debugColor = debugColor;
    }

    public List<LatLng> getPolygonPoints() {
        // Triggers decoding of the polyline on first call.
        initPolygon();
        return polygonContainer;
    }

    public String debugName(){
        // Throws if titles is empty.
        return getTitles().get(0).getText();
    }

    public float getMinimumFareDistance() {
        return minimumFareDistance;
    }

    public void setMinimumFareDistance(float minimumFareDistance) {
        this.minimumFareDistance = minimumFareDistance;
    }

    public double getTipPercentage() {
        return tipPercentage;
    }

    public void setTipPercentage(double tipPercentage) {
        this.tipPercentage = tipPercentage;
    }

    public int getId() {
        return id;
    }

    public int getStartHour() {
        return startHour;
    }

    public void setStartHour(int startHour) {
        this.startHour = startHour;
    }

    public int getStartMinute() {
        return startMinute;
    }

    public void setStartMinute(int startMinute) {
        this.startMinute = startMinute;
    }

    public int getEndHour() {
        return endHour;
    }

    public void setEndHour(int endHour) {
        this.endHour = endHour;
    }

    public int getEndMinute() {
        return endMinute;
    }

    public void setEndMinute(int endMinute) {
        this.endMinute = endMinute;
    }

    public float getFlagFare() {
        return flagFare;
    }

    public void setFlagFare(float flagFare) {
        this.flagFare = flagFare;
    }

    public float getMinimumFare() {
        return minimumFare;
    }

    public void setMinimumFare(float minimumFare) {
        this.minimumFare = minimumFare;
    }

    public List<TariffExtra> getExtras() {
        return extras;
    }

    public void setExtras(List<TariffExtra> extras) {
        this.extras = extras;
    }

    public List<Text> getTitles() {
        return titles;
    }

    public void setTitles(List<Text> titles) {
        this.titles = titles;
    }

    public float getFarePerDistance() {
        return farePerDistance;
    }

    public void setFarePerDistance(float farePerDistance) {
        this.farePerDistance = farePerDistance;
    }


    /**
     * Both bounds are built on the timestamp's own day and keep its seconds and milliseconds, and
     * both tests are strict. With a 06:00 to 22:00 window, 10:15:30 gives bounds 06:00:30 and
     * 22:00:30 and is inside, while 06:00:30 itself equals the start bound and is outside.
     */
    public boolean contains(long timestamp) {
        locationGregorianCalendar.setTimeInMillis(timestamp);
        startTariffGregorianCalendar.setTimeInMillis(timestamp);
        endTariffGregorianCalendar.setTimeInMillis(timestamp);

        startTariffGregorianCalendar.set(Calendar.HOUR_OF_DAY, startHour);
        startTariffGregorianCalendar.set(Calendar.MINUTE, startMinute);
        endTariffGregorianCalendar.set(Calendar.HOUR_OF_DAY, endHour);
        endTariffGregorianCalendar.set(Calendar.MINUTE, endMinute);

        return locationGregorianCalendar.compareTo(startTariffGregorianCalendar) > 0 && locationGregorianCalendar.compareTo(endTariffGregorianCalendar) < 0;
    }

    public boolean contains(FareLocation fareLocation) {
        // The point is built as (longitude, latitude), matching the order initPolygon adds
        // vertices in.
        initPolygon();

        return polygon.contains2(fareLocation.getPointLocation());
    }

    /**
     * Runs once: after polygon is set, later changes to boundingPolyline aren't decoded again.
     */
    private void initPolygon() {
        if (polygon == null) {
            polygonContainer = PolygonHelper.decodePolygon(boundingPolyline);

            polygon = new Polygon();
            for (LatLng latLng : polygonContainer) {
                polygon.add(new PointF((float) latLng.longitude, (float) latLng.latitude));
            }
        }
    }

    /**
     * Returns the first title whose language code equals currentLanguage, otherwise the first
     * title; an empty list throws.
     */
    public String getTitle(String currentLanguage) {
        for (Text text : titles) {
            if (text.getLangCode().equals(currentLanguage)) {
                return text.getText();
            }
        }

        return titles.get(0).getText();
    }

    public String getBoundingPolyline() {
        return boundingPolyline;
    }

    public void setBoundingPolyline(String boundingPolyline) {
        this.boundingPolyline = boundingPolyline;
    }

    public static class TariffComparator implements Comparator<Tariff> {
        private static TariffComparator instance;

        @Override
        public int compare(Tariff lhs, Tariff rhs) {
            // Negating the ascending order puts higher priority first: 5 sorts before 2, and equal
            // priorities compare as 0.
            return Integer.valueOf(lhs.getPriority()).compareTo(rhs.priority) * -1;
        }

        /**
         * Created on the first call and then returned to every later call.
         */
        public static TariffComparator getInstance() {
            if (instance == null) {
                instance = new TariffComparator();
            }
            return instance;
        }
    }
}
