/*
 * Checks that PolygonHelper encodes points and decodes them back with the same count and
 * coordinates within 1e-9, using five-decimal inputs in both hemispheres, including a negative
 * latitude and a longitude above 100.
 */
package misc;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PolygonHelperTest {

    @Test
    public void encodedPolygonDecodesToTheSamePoints() {
        List<LatLng> area = Arrays.asList(new LatLng(37.98381, 23.72754), new LatLng(38.04512, 23.80021),
                new LatLng(37.90001, 23.69999), new LatLng(-33.86882, 151.20929));

        List<LatLng> back = PolygonHelper.decodePolygon(PolygonHelper.endcodePolygon(area));

        assertEquals(area.size(), back.size());
        for (int i = 0; i < area.size(); i++) {
            assertEquals(area.get(i).latitude, back.get(i).latitude, 1e-9);
            assertEquals(area.get(i).longitude, back.get(i).longitude, 1e-9);
        }
    }
}
