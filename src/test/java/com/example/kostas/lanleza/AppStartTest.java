package com.example.kostas.lanleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import definitions.ServerSettingHandler;
import host.AppDriver;

/** The app's start: splash → login → map screen, against the dispatch stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private Activity login;

    @Before
    public void startAtSplash() throws Exception {
        AppDriver.startServer();
        AppDriver.prepareDevice(37.983810, 23.727539);
        Robolectric.buildActivity(SplachActivity.class).setup();
        login = AppDriver.followNextActivity(15000);
    }

    @After
    public void stopServer() {
        AppDriver.stopServer();
    }

    private Activity logIn(String phone, String password) throws Exception {
        LogInFragment.telephone_prefix.setText("+30");
        LogInFragment.mobile_text.setText(phone);
        LogInFragment.pass_text.setText(password);
        LogInFragment.login_button.performClick();
        return AppDriver.followNextActivity(5000);
    }

    @Test
    public void splashLoadsServerSettingsThenOpensLogin() {
        assertTrue(login instanceof LogInActivity);
        assertEquals("http://localhost:8089/", ServerSettingHandler.web_server_url(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void rightPhoneAndPasswordOpenTheMapWithTheSideMenu() throws Exception {
        Activity map = logIn("6900000000", "1234");
        assertTrue(map instanceof MapActivity);
        assertNotNull(map.getFragmentManager().findFragmentByTag("map_container_fragment"));
        assertNotNull(map.getFragmentManager().findFragmentByTag("side_menu_fragment"));
    }

    @Test
    public void wrongPasswordShowsTheServersError() throws Exception {
        assertEquals(null, logIn("6900000000", "9999"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.invalid_login_msg), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void emptyPasswordIsRefusedBeforeAnyRequest() throws Exception {
        assertEquals(null, logIn("6900000000", ""));
        assertEquals(login.getString(R.string.log_in_set_input), ShadowToast.getTextOfLatestToast());
    }
}
