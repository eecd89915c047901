/*
 * Checks AutoZoomManager's speed-to-zoom bands, the hysteresis while speed falls, and that a
 * manual zoom change suspends automatic zoom until it is cleared.
 */
package map;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AutoZoomManagerTest {

    @Test
    public void givesZoomForSpeedWithHysteresisAndHoldsAfterManualZoom() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AutoZoomManager manager = new AutoZoomManager(new MapView(activity));

        assertEquals(18f, manager.GetZoomForSpeed(5), 0);
        // 40 km/h is band 30-50
        assertEquals(16f, manager.GetZoomForSpeed(40), 0);
        // going down keeps the band until the speed is below 80 % of its lower limit (24 km/h)
        assertEquals(16f, manager.GetZoomForSpeed(25), 0);
        // At 20 km/h the speed is below 24, so the band is left and the next one down gives zoom
        // 17.
        assertEquals(17f, manager.GetZoomForSpeed(20), 0);

        manager.ZoomManualChange(true);
        // While the manual flag is set, even 100 km/h yields -1; clearing it gives that speed its
        // band's zoom of 14.
        assertEquals(-1f, manager.GetZoomForSpeed(100), 0);
        manager.ZoomManualChange(false);
        assertEquals(14f, manager.GetZoomForSpeed(100), 0);
    }
}
