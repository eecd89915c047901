/*
 * Checks that locationWithDistanceAndBearing moves a point the given number of kilometres along a
 * compass bearing: bearing 90 changes only the longitude, and bearing 0 changes only the latitude.
 */
package routing.mapquest.models;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

public class NextLocationCalculatorTest {

    @Test
    public void projectsAlongTheBearing() {
        NextLocationCalculator calculator = new NextLocationCalculator();
        LatLng from = new LatLng(40.63, 22.93);
        // 1 km east is 0.01184 degrees of longitude at this latitude; 1 km north is 0.00899 degrees of latitude
        LatLng east = calculator.locationWithDistanceAndBearing(from, 90, 1);
        assertEquals(22.94184, east.longitude, 1e-4);
        assertEquals(40.63, east.latitude, 1e-4);
        LatLng north = calculator.locationWithDistanceAndBearing(from, 0, 1);
        assertEquals(40.63899, north.latitude, 1e-4);
        // Going due north leaves the longitude unchanged to 1e-9.
        assertEquals(22.93, north.longitude, 1e-9);
    }
}
