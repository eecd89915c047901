/*
 * Copies the fields of an Android Location fix that fare calculation needs and adds a tariff id
 * set afterwards; Fare stores these, measures distances between them and looks up tariffs by the
 * stored id, while Tariff tests them against its polygon.
 */
package meter;

import android.graphics.PointF;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

public class FareLocation {
    private LatLng location;
    private long timestamp;
    private float accuracy;
    private float speed;
    /**
     * 0 until setTariffId is called.
     */
    private int tariffId;

    public static FareLocation fromLocation(Location location) {
        FareLocation fareLocation = new FareLocation();
        fareLocation.location = new LatLng(location.getLatitude(), location.getLongitude());
        fareLocation.timestamp = location.getTime();
        fareLocation.accuracy = location.getAccuracy();
        fareLocation.speed = location.getSpeed();
        return fareLocation;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Location.distanceBetween writes the distance in metres into res[0] and bearings into the
     * other two slots, so only the metres are returned.
     */
    public static float distanceBetween(FareLocation fareLocation1, FareLocation fareLocation2) {
        float[] res = new float[3];
        Location.distanceBetween(fareLocation1.location.latitude, fareLocation1.location.longitude, fareLocation2.location.latitude, fareLocation2.location.longitude, res);
        return res[0];
    }

    /**
     * x is longitude and y latitude, narrowed to float, the same axis order Tariff uses when
     * building its polygon.
     */
    public PointF getPointLocation() {
        return new PointF((float) location.longitude, (float) location.latitude);
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setTariffId(int tariffId) {
        this.tariffId = tariffId;
    }

    public int getTariffId() {
        return tariffId;
    }

    public double getLatitude() {
        return location.latitude;
    }

    public double getLongitude() {
        return location.longitude;
    }
}
