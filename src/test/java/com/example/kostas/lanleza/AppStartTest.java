/*
 * Runs the app's start with Robolectric against the dispatch server that AppDriver starts before
 * each test and stops after it. Each test begins on the login screen, reached from the splash with
 * the device placed at a fixed location. The tests cover several paths: the splash saving the
 * server's settings, a good login reaching the map, and the saved login reopening it. They also
 * cover registering, the language picked by the flag travelling with the login, and refusals from
 * the server or from the form. Two more check a login answered after the screen turned and the SMS
 * call offered when the server is down.
 */
package com.example.kostas.lanleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import definitions.ServerSettingHandler;
import dispatchstub.DispatchServer;
import definitions.UserProfileHandler;
import host.AppDriver;
import objects.Country;

/** The app's start: splash → login → map screen, against the dispatch stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Set in startAtSplash; chooseCountry and the tests look up dialogs and views on it.
     */
    private Activity login;

    @Before
    public void startAtSplash() throws Exception {
        AppDriver.startServer();
        AppDriver.prepareDevice(37.983810, 23.727539);
        login = AppDriver.startAtLogin();
    }

    @After
    public void stopServer() {
        AppDriver.stopServer();
    }

    @Test
    public void splashLoadsServerSettingsThenOpensLogin() {
        assertTrue(login instanceof LogInActivity);
        // The saved web server address must be the one the local server answers on.
        assertEquals("http://localhost:8089/", ServerSettingHandler.web_server_url(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void rightPhoneAndPasswordOpenTheMapWithTheSideMenuAgainAfterBack() throws Exception {
        Activity map = AppDriver.logIn("6900000000", "1234");
        assertTrue(map instanceof MapActivity);
        assertNotNull(map.getFragmentManager().findFragmentByTag("map_container_fragment"));
        assertNotNull(map.getFragmentManager().findFragmentByTag("side_menu_fragment"));

        // the user leaves once the screen has settled: its first requests answered (the campaign shown)
        assertTrue(AppDriver.waitFor(() -> map.getFragmentManager().findFragmentByTag("campaign_dialog_fragment") != null, 5000));
        AppDriver.pressBack(map);
        // Login credentials are saved by now, so the next activity opens with no input.
        assertTrue(AppDriver.startAtLogin() instanceof LogInActivity);
        Activity again = AppDriver.followNextActivity(5000); // the saved login logs in by itself
        assertTrue(again instanceof MapActivity);
        MapContainerFragment container = (MapContainerFragment) again.getFragmentManager().findFragmentByTag("map_container_fragment");
        // map_is_loaded is compared with Boolean.TRUE, which also holds off while it is still
        // null.
        assertTrue(AppDriver.waitFor(() -> Boolean.TRUE.equals(container.map_is_loaded), 5000));
        UserProfileHandler.save_user_map_touch_enabled(again, false);
        LocalBroadcastManager.getInstance(again).sendBroadcast(new Intent(SettingsFragment.SETTINGS_UPDATED_ACTION));
        // A condition that is never true makes waitFor a fixed pause, here for the broadcast to
        // reach the map screen.
        AppDriver.waitFor(() -> false, 100);
        assertEquals(View.VISIBLE, again.findViewById(R.id.mapContainerSelectUnlockMapButton).getVisibility());
    }

    /** Taps the control that opens the country list (shown as the dialog with that tag) and picks the country. */
    private void chooseCountry(View opener, String dialogTag, String iso2) {
        opener.performClick();
        AppDriver.waitFor(() -> false, 100);
        // The pause above lets the dialog fragment attach before it is looked up by its tag.
        ListView countries = ((DialogFragment) login.getFragmentManager().findFragmentByTag(dialogTag))
                .getView().findViewById(R.id.account_country_list);
        int row = 0;
        // Scans the rows in order until the ISO code matches, so the code must be in the list.
        while (!iso2.equals(((Country) countries.getAdapter().getItem(row)).getIso2()))
            row++;
        // Clicks with no row view; the position doubles as the id.
        countries.performItemClick(null, row, row);
    }

    @Test
    public void registerWithGermanyThenLogIn() throws Exception {
        login.findViewById(R.id.register_button).performClick();
        AppDriver.waitFor(() -> false, 100);
        View register = ((DialogFragment) login.getFragmentManager().findFragmentByTag("registerDialog")).getView();
        chooseCountry(register.findViewById(R.id.register_number_prefix), "choose_country_dialog_fragment_register", "DE");
        ((EditText) register.findViewById(R.id.register_mobile)).setText("1512345678");
        ((EditText) register.findViewById(R.id.register_first_name)).setText("Anna");
        ((EditText) register.findViewById(R.id.register_pass)).setText("secret");
        register.findViewById(R.id.register_button_send).performClick();
        // The toast is the only sign that registration succeeded, so the test waits up to 5 s for
        // its text.
        assertTrue(AppDriver.waitFor(() -> login.getString(R.string.register_completed).equals(ShadowToast.getTextOfLatestToast()), 5000));
        // No field is typed before this login; it goes through on what the login screen already
        // holds.
        LogInFragment.login_button.performClick();
        assertTrue(AppDriver.followNextActivity(5000) instanceof MapActivity);
    }

    @Test
    public void languageChosenByTheFlagIsSentWithTheLogin() throws Exception {
        chooseCountry(login.findViewById(R.id.language_flag_image), "choose_country_dialog_fragment_login", "GR");
        // Picking a country here restarts the login screen, so a new LogInActivity follows.
        assertTrue(AppDriver.followNextActivity(3000) instanceof LogInActivity);
        assertTrue(AppDriver.logIn("6900000000", "1234") instanceof MapActivity);
        List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("Login");
        // The last request logged under "Login" must carry the chosen language, and the profile
        // must keep it.
        assertTrue(sent.get(sent.size() - 1).msg.contains("&lang=el_GR&"));
        assertEquals("el_GR", UserProfileHandler.user_language(login));
    }

    @Test
    public void wrongPasswordShowsTheServersError() throws Exception {
        // logIn gives null when no new activity follows; the refusal shows as an alert with
        // invalid_login_msg.
        assertEquals(null, AppDriver.logIn("6900000000", "9999"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.invalid_login_msg), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void loginAnsweredAfterTheScreenTurnedIsLeftAlone() throws Exception {
        // Filled straight through LogInFragment's static fields, the prefix taken from the
        // server's seed data.
        LogInFragment.telephone_prefix.setText("+" + DispatchServer.SEED_PREFIX);
        LogInFragment.mobile_text.setText("6900000000");
        LogInFragment.pass_text.setText("9999");
        synchronized (AppDriver.server()) { // the server busy until the screen has turned
            LogInFragment.login_button.performClick();
            login.recreate();
        }
        AppDriver.waitFor(() -> false, 1000);
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // The answer reaches only the screen that was recreated away, so at most a progress dialog
        // may be left on top.
        assertTrue(shown == null || shown instanceof ProgressDialog);
    }

    @Test
    public void emptyPasswordIsRefusedBeforeAnyRequest() throws Exception {
        // Refused on the form itself: only a toast, no new activity.
        assertEquals(null, AppDriver.logIn("6900000000", ""));
        assertEquals(login.getString(R.string.log_in_set_input), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutAConnectionTheSplashOffersACallBySms() throws Exception {
        // the settings of the start above stay saved; now the server can't be reached
        AppDriver.stopServer();
        Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + MsgCallDialogFragment.SMS_CALL_NUMBER));
        ResolveInfo messages = new ResolveInfo();
        messages.activityInfo = new ActivityInfo();
        messages.activityInfo.packageName = "com.example.messages";
        messages.activityInfo.name = "Messages";
        // Gives the package manager one activity that answers SENDTO for this number, so the send
        // has a target.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(sms, messages);

        Activity splash = Robolectric.buildActivity(SplachActivity.class).setup().get();
        // The splash reuses the settings saved by the start above; the alternative call row shows
        // once it gives up reaching the server.
        assertTrue(AppDriver.waitFor(() -> splash.findViewById(R.id.linear_alternative_call).getVisibility() == View.VISIBLE, 10000));
        splash.findViewById(R.id.linear_sms_call).performClick();
        AppDriver.waitFor(() -> false, 100);
        View dialog = ((DialogFragment) splash.getFragmentManager().findFragmentByTag("msg_call_dialog_fragment")).getView();
        ((EditText) dialog.findViewById(R.id.msg_call_address)).setText("Ermou 5, Athens");
        dialog.findViewById(R.id.msg_call_send).performClick();
        Intent sent = shadowOf(splash).getNextStartedActivity();
        assertEquals("smsto:" + MsgCallDialogFragment.SMS_CALL_NUMBER, sent.getDataString());
        // The typed address must travel as the SMS body to the SMS call number.
        assertEquals("Ermou 5, Athens", sent.getStringExtra("sms_body"));
    }
}
