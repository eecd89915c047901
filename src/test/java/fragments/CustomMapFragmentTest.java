/*
 * Checks that both map fragment variants, one added through the support fragment manager and one
 * through the platform manager, pass their loaded GoogleMap and the id given to newInstance to the
 * hosting activity's onMapReady.
 */
package fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import host.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class CustomMapFragmentTest {

    /**
     * Host for the support-library fragment; it keeps what onMapReady receives so the test can
     * poll for it.
     */
    public static class SupportHost extends FragmentActivity implements CustomMapFragment.OnMapReadyListener {
        GoogleMap map;
        int id;

        @Override
        public void onMapReady(GoogleMap map, int fraggid) {
            this.map = map;
            id = fraggid;
        }
    }

    /**
     * Host for the platform-fragment variant, recording its callback the same way.
     */
    public static class Host extends Activity implements CustomMapFragmentNotSupport.OnMapReadyListener {
        GoogleMap map;
        int id;

        @Override
        public void onMapReady(GoogleMap map, int fraggid) {
            this.map = map;
            id = fraggid;
        }
    }

    @Test
    public void loadedMapReachesTheHostActivityWithTheFragmentsId() {
        SupportHost supportHost = Robolectric.buildActivity(SupportHost.class).setup().get();
        supportHost.getSupportFragmentManager().beginTransaction().add(android.R.id.content, CustomMapFragment.newInstance(7)).commit();
        // The map arrives asynchronously, so the main looper runs for up to two seconds until the
        // callback stores it; the id is read only after that.
        assertTrue(AppDriver.waitFor(() -> supportHost.map != null, 2000));
        assertEquals(7, supportHost.id);

        // A separate activity hosts the platform variant, so each fragment reports to its own
        // listener.
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        host.getFragmentManager().beginTransaction().add(android.R.id.content, CustomMapFragmentNotSupport.newInstance(9)).commit();
        assertTrue(AppDriver.waitFor(() -> host.map != null, 2000));
        assertEquals(9, host.id);
    }
}
