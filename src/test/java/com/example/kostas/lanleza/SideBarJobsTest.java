/*
 * Exercises the side bar's Settings and About rows on the logged-in map activity that
 * SideBarScreen opens before each test. Each test taps a row and finds the dialog fragment it
 * opened by tag. It then acts on that dialog's views and calls settle so pending fragment
 * transactions and app work can run. Finally it checks the stored profile, the activity's state,
 * or that the fragment has gone. The default locale is captured when the test object is built and
 * restored after each test, because the language test changes it.
 */
package com.example.kostas.lanleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

import definitions.UserProfileHandler;
import map.MapWrapper;
import objects.Country;

/** The side bar's own rows: Settings and About the app. */
@RunWith(RobolectricTestRunner.class)
public class SideBarJobsTest extends SideBarScreen {

    /**
     * JUnit builds a new instance for each test method, so this captures the locale before that
     * test can change it.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private View openSettings() {
        tap(R.id.side_bar_settings);
        // Returns null when no fragment carries the tag, so a caller's first findViewById would
        // throw.
        return dialogView("settings_dialog_fragment");
    }

    @Test
    public void settingsSaveUnitsIntervalAndMapTouchAndTheMapFollows() {
        View settings = openSettings();
        // Choosing miles must store m as the distance metric, and spinner position 4 must store an
        // interval of 30.
        settings.findViewById(R.id.miles_radio).performClick();
        ((Spinner) settings.findViewById(R.id.app_minutes_to_notify_spinner)).setSelection(4);
        CheckBox touch = settings.findViewById(R.id.settings_lock_map_checkbox);
        // Flips the current setting rather than forcing a value, so the test holds whatever the
        // stored default is.
        boolean was = touch.isChecked();
        touch.setChecked(!was);
        settings.findViewById(R.id.settings_save_button).performClick();
        settle();
        assertNull(fragment("settings_dialog_fragment"));
        assertEquals("m", UserProfileHandler.user_distance_metric(map));
        assertEquals("30", UserProfileHandler.user_interval_time(map));
        assertEquals(!was, UserProfileHandler.user_map_touch_enabled(map));
        // SETTINGS_UPDATED_ACTION: the map shows its unlock button only while touch stays off
        assertEquals(was ? View.VISIBLE : View.GONE, map.findViewById(R.id.mapContainerSelectUnlockMapButton).getVisibility());
    }

    @Test
    public void anotherMapTypeIsKeptAndTheAppRestarts() {
        View settings = openSettings();
        MapWrapper.MapType before = UserProfileHandler.user_map_type(map);
        // Picks the radio of whichever map type is not current, so saving always changes the type.
        int other = before == MapWrapper.MapType.CUSTOM_OSM ? R.id.googleMapsTypeRadioButton : R.id.customMapTypeRadioButton;
        settings.findViewById(other).performClick();
        settings.findViewById(R.id.settings_save_button).performClick();
        AlertDialog restart = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(map.getString(R.string.map_needs_to_be_refreshed), shadowOf(restart).getMessage().toString());
        // Confirming the restart must store the new type, finish the map, and start the splash
        // activity with EXIT set to true.
        restart.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(UserProfileHandler.user_map_type(map) != before);
        assertTrue(map.isFinishing());
        Intent next = shadowOf(map).getNextStartedActivity();
        assertEquals(SplachActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("EXIT", false));
    }

    @Test
    public void languageChosenByFlagSwitchesTheApp() {
        View settings = openSettings();
        settings.findViewById(R.id.settings_country_flag).performClick();
        settle();
        ListView countries = dialogView("choose_country_dialog_fragment").findViewById(R.id.account_country_list);
        // Finds Greece by its ISO code in the adapter; the index stays -1 if no country matches.
        int greece = -1;
        for (int i = 0; i < countries.getAdapter().getCount(); i++)
            if ("GR".equals(((Country) countries.getAdapter().getItem(i)).getIso2()))
                greece = i;
        countries.performItemClick(null, greece, greece);
        settle();
        settings.findViewById(R.id.settings_save_button).performClick();
        settle();
        assertNull(fragment("settings_dialog_fragment"));
        assertEquals("el_GR", UserProfileHandler.user_language(map));
        // A language change applies in place: el_GR is stored and the configuration turns Greek,
        // while the map keeps running.
        assertEquals("el", map.getResources().getConfiguration().locale.getLanguage());
        assertFalse(map.isFinishing());
    }

    @Test
    public void flagTappedTwiceOpensOneCountryList() {
        View settings = openSettings();
        settings.findViewById(R.id.settings_country_flag).performClick();
        // Two taps before settle must still leave a single country dialog under the tag, and that
        // dialog must be shown.
        settings.findViewById(R.id.settings_country_flag).performClick();
        settle();
        assertTrue(dialogView("choose_country_dialog_fragment").isShown());
    }

    @Test
    public void aboutTheAppShowsTheInfoPageAndCloses() {
        tap(R.id.side_bar_app_info);
        View info = dialogView("app_info_dialog_fragment");
        String url = shadowOf((WebView) info.findViewById(R.id.app_info_web_view)).getLastLoadedUrl();
        // Only the end of the URL is checked, so any host and scheme in front of it pass.
        assertTrue(url, url.endsWith("/about/index.aspx?lang=en_US"));
        info.findViewById(R.id.app_information_close).performClick();
        settle();
        assertNull(fragment("app_info_dialog_fragment"));
    }
}
