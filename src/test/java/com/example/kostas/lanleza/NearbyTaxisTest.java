/*
 * Drives the map screen that is shown before a call, under Robolectric, through a MapScreen
 * helper. A new helper is created and opened before each test and stopped after it, so every test
 * starts from a freshly opened map with its own server. Tests feed a location fix or geocoder
 * answers, unlock and drag the map, and then poll the screen's state with the helper's wait until
 * the answers arrive. They then assert on taxis, car types, areas, addresses, favourites and the
 * touch lock. GeocodingService replaces geocoding for the search test and returns whatever static
 * answer the test set before acting.
 */
package com.example.kostas.lanleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import definitions.UserProfileHandler;
import objects.Favorite;
import objects.Taxi;

/** The map screen before a call: location, nearby taxis, addresses, favourites, lock; against the dispatch stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NearbyTaxisTest {
    /**
     * Recreated in start for every test, so no screen state carries over from one test to the
     * next.
     */
    private MapScreen screen;

    @Before
    public void start() throws Exception {
        screen = new MapScreen();
        screen.open();
    }

    @After
    public void stop() {
        // JUnit runs this after every test, failed ones included, so each opened screen is
        // stopped.
        screen.stop();
    }

    @Test
    public void nearbyTaxisWithCarTypesAreasAndEstimate() throws Exception {
        // The fix must reach the map's global location to within 1e-9 degrees before any taxis are
        // expected.
        screen.fix(MapScreen.LAT, MapScreen.LNG);
        assertEquals(MapScreen.LAT, screen.map.my_location_global.getLatitude(), 1e-9);
        // Polls for up to 6000 ms for exactly six taxis, then requires that every one of them
        // already has a map marker.
        assertTrue(screen.wait(() -> screen.map.taxi_array_list.size() == 6, 6000));
        for (Taxi taxi : screen.map.taxi_array_list)
            assertNotNull(taxi.getMarker());
        // The three car-type buttons and the single Athens area come from the same opening of the
        // screen.
        assertEquals(3, screen.map.cars_container.getChildCount());
        assertEquals(1, screen.map.area_types.size());
        assertEquals("Athens", screen.map.area_types.get(0).getName());

        // The geocoder answer lies 0.0005 degrees north of the reference point, so the dragged pin
        // resolves to a known address.
        MapScreen.addresses(screen.map, MapScreen.address("Panepistimiou 10", MapScreen.LAT + 0.0005, MapScreen.LNG));
        // The taxi speed is in metres per second, and the estimate checked below is distance /
        // speed / 60; for example, 300 m at 0.5 m/s gives 600 s, which is 10 minutes.
        screen.server.speedMps = 0.5;
        // The map has to be unlocked first, otherwise the drag would leave the camera where it is;
        // the info window with the estimate is awaited for up to 8000 ms.
        screen.unlock();
        screen.drag(0, 40);
        assertTrue(screen.wait(() -> screen.map.call_button_when_info_clicked && screen.infoWindow() != null, 8000));
        TextView title = screen.infoWindow().findViewById(R.id.est_time_title);
        assertEquals(screen.activity.getString(R.string.est_pickup_time), title.getText().toString());
        LatLng pin = screen.map.mapWrapper.getCameraPosition().getTarget();
        // Recomputes the shortest distance from the camera target to any taxi; taxi coordinates
        // are held in millionths of a degree, so 37983810 becomes 37.98381.
        double nearest = Double.MAX_VALUE;
        for (Taxi taxi : screen.map.taxi_array_list)
            nearest = Math.min(nearest, map.MapUtils.getDistance(pin.latitude, pin.longitude, taxi.getLat() / 1e6, taxi.getLng() / 1e6));
        TextView minutes = screen.infoWindow().findViewById(R.id.est_min_num);
        // The minutes shown may differ from the computed value by up to one in either direction,
        // which absorbs rounding.
        assertEquals(nearest / screen.server.speedMps / 60, Integer.parseInt(minutes.getText().toString()), 1);

        // Child 1 is the second car-type button; the list must refill and be non-empty, because
        // allMatch on an empty list would pass vacuously.
        screen.map.cars_container.getChildAt(1).performClick();
        assertEquals("Van", screen.map.type_selected_string.getText().toString());
        assertTrue(screen.wait(() -> !screen.map.taxi_array_list.isEmpty() && screen.map.taxi_array_list.stream().allMatch(t -> "2".equals(t.getType())), 8000));
    }

    @Test
    public void taxisFirstSeenWithoutTheirTimeAreUpdatedByTheNextAnswer() throws Exception {
        screen.fix(MapScreen.LAT, MapScreen.LNG);
        assertTrue(screen.wait(() -> screen.map.taxi_array_list.size() == 6, 6000));
        // Clears every taxi's time, so the test passes only if later answers set the time again on
        // taxis that are already known.
        for (Taxi taxi : screen.map.taxi_array_list)
            taxi.setLinux_time(null);
        assertTrue(screen.wait(() -> screen.map.taxi_array_list.stream().allMatch(t -> t.getLinux_time() != null), 12000));
    }

    /**
     * Android's geocoding service for the search test: Robolectric's ShadowGeocoder answers reverse
     * look-ups and unbounded name look-ups, but the map searches by name through the bounded form.
     */
    @Implements(Geocoder.class)
    public static class GeocodingService {
        /**
         * A static field outlives a single test, so each test that uses this shadow sets it before
         * acting.
         */
        static List<Address> answer = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Returns at most maxResults of the preset answers; subList is a view over the same
            // list, not a copy.
            return answer.subList(0, Math.min(maxResults, answer.size()));
        }

        @Implementation
        protected void getFromLocationName(String name, int maxResults, double lowerLeftLatitude, double lowerLeftLongitude,
                                           double upperRightLatitude, double upperRightLongitude, Geocoder.GeocodeListener listener) {
            // Calls the listener synchronously on the calling thread, so the results exist as soon
            // as the search action returns.
            listener.onGeocode(answer.subList(0, Math.min(maxResults, answer.size())));
        }
    }

    @Test
    @Config(shadows = GeocodingService.class)
    public void addressUnderThePinAndAddressSearch() throws Exception {
        // The reverse look-up after the drag must write this address into the search field.
        GeocodingService.answer = Arrays.asList(MapScreen.address("Panepistimiou 10", MapScreen.LAT + 0.0005, MapScreen.LNG));
        screen.unlock();
        screen.drag(0, 40);
        assertEquals("Panepistimiou 10", screen.map.map_search.getText().toString());

        GeocodingService.answer = Arrays.asList(MapScreen.address("Ermou 5", 37.9760, 23.7300), MapScreen.address("Ermou 50", 37.9770, 23.7250));
        EditText search = screen.map.map_search;
        search.setText("Ermou");
        // IME_ACTION_GO submits the search as the keyboard's Go key would.
        search.onEditorAction(EditorInfo.IME_ACTION_GO);
        ListView results = screen.activity.findViewById(R.id.searchResulsListView);
        // The return value of this wait goes unchecked; the visibility assertion on the next line
        // is what fails if the list never appears.
        screen.wait(() -> results.getVisibility() == View.VISIBLE, 3000);
        assertEquals(View.VISIBLE, results.getVisibility());
        assertEquals(2, results.getAdapter().getCount());
        // Position 1 is Ermou 50; its text must fill the field, and the camera must centre on it
        // to within 1e-4 degrees within 3000 ms.
        results.performItemClick(null, 1, 1);
        assertEquals("Ermou 50", search.getText().toString());
        assertTrue(screen.wait(() -> Math.abs(screen.map.mapWrapper.getCameraPosition().getTarget().latitude - 37.9770) < 1e-4
                && Math.abs(screen.map.mapWrapper.getCameraPosition().getTarget().longitude - 23.7250) < 1e-4, 3000));
    }

    /** The side menu's favourites list (back to the menu first when a list is still open). */
    private void showFavoritesList() {
        // When another list has replaced the menu, the favourites row is absent, so the home row
        // is tapped first to bring the menu back.
        if (screen.activity.findViewById(R.id.side_bar_favorites) == null) {
            NavigationDrawerFragment.side_bar_home.performClick();
            screen.wait(() -> screen.activity.findViewById(R.id.side_bar_favorites) != null, 2000);
        }
        screen.activity.findViewById(R.id.side_bar_favorites).performClick();
        screen.wait(() -> screen.activity.findViewById(R.id.favorites_list) != null, 2000);
    }

    @Test
    public void favouriteCreatedEditedAndChosen() throws Exception {
        showFavoritesList();
        screen.activity.findViewById(R.id.favorites_add_button).performClick();
        // Picks the first option of the dialog that the add button opens; the name form is
        // expected after it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        EditText name = screen.activity.findViewById(R.id.favoriteNameEditText);
        name.setText("Gym");
        screen.activity.findViewById(R.id.favoriteButtonsPositiveButton).performClick();
        assertEquals(screen.activity.getString(R.string.favorites_updated), ShadowToast.getTextOfLatestToast());
        // Reads the stored favourites back, so the save is proven by storage and not only by the
        // toast.
        Favorite[] saved = UserProfileHandler.favorites(screen.activity);
        assertEquals(1, saved.length);
        assertEquals("Gym", saved[0].getName());

        screen.unlock();
        screen.drag(0, 60);
        // Spinner position 1 holds the first saved favourite, so selecting it must centre the
        // camera on saved[0]'s latitude to within 1e-6.
        screen.activity.findViewById(R.id.mapContainerSelectFavoriteButton).performClick();
        android.widget.Spinner spinner = screen.activity.findViewById(R.id.mapContainerSelectFavoriteSpinner);
        spinner.setSelection(1);
        // A condition that is never true makes the wait last its full 100 ms, which lets pending
        // work on the screen run.
        screen.wait(() -> false, 100);
        assertEquals(saved[0].getLatitude(), screen.map.mapWrapper.getCameraPosition().getTarget().latitude, 1e-6);

        showFavoritesList();
        ListView list = screen.activity.findViewById(R.id.favorites_list);
        // Tapping row 0 reopens the same name form, so the earlier field reference still shows
        // Gym; saving must edit in place and leave exactly one favourite.
        list.performItemClick(null, 0, 0);
        assertEquals("Gym", name.getText().toString());
        name.setText("Pool");
        screen.activity.findViewById(R.id.favoriteButtonsPositiveButton).performClick();
        saved = UserProfileHandler.favorites(screen.activity);
        assertEquals(1, saved.length);
        assertEquals("Pool", saved[0].getName());
    }

    @Test
    public void mapLockedUntilUnlockConfirmedThenLockedAgain() throws Exception {
        // Stores touch as off and sends the same local broadcast the settings screen uses, so the
        // map must react by showing its unlock button.
        UserProfileHandler.save_user_map_touch_enabled(screen.activity, false);
        LocalBroadcastManager.getInstance(screen.activity).sendBroadcast(new Intent(SettingsFragment.SETTINGS_UPDATED_ACTION));
        screen.wait(() -> false, 100);
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.mapContainerSelectUnlockMapButton).getVisibility());
        LatLng start = screen.map.mapWrapper.getCameraPosition().getTarget();
        // While the map is locked, a swipe must leave the camera target unchanged to within 1e-9
        // degrees.
        screen.swipe(0, 40);
        assertEquals(start.latitude, screen.map.mapWrapper.getCameraPosition().getTarget().latitude, 1e-9);
        screen.unlock();
        screen.swipe(0, 40);
        LatLng moved = screen.map.mapWrapper.getCameraPosition().getTarget();
        assertNotEquals(start.latitude, moved.latitude, 1e-6);
        // Tapping the unlock button a second time relocks the map, so the third swipe must leave
        // the camera where the second one put it.
        screen.activity.findViewById(R.id.mapContainerSelectUnlockMapButton).performClick();
        screen.wait(() -> false, 100);
        screen.swipe(0, 40);
        assertEquals(moved.latitude, screen.map.mapWrapper.getCameraPosition().getTarget().latitude, 1e-9);
    }

    @Test
    public void firstScreenCampaignAndCities() throws Exception {
        // The campaign dialog must appear within 3000 ms, and the cities list must by then hold
        // only Athens.
        assertTrue(screen.wait(() -> screen.dialog("campaign_dialog_fragment") != null, 3000));
        assertEquals(1, screen.map.cities_list.size());
        assertEquals("Athens", screen.map.cities_list.get(0).getName());
    }
}
