package com.example.kostas.lanleza;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;

import org.junit.After;
import org.junit.Before;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import definitions.UserProfileHandler;
import dispatchstub.DispatchServer;
import host.AppDriver;

/** The side menu's jobs start here: the app from its splash, logged in as the stand-in's user, on the map. */
public abstract class SideBarScreen {

    protected DispatchServer server;
    protected Activity map;

    @Before
    public void openTheMap() throws Exception {
        server = DispatchServer.start(AppDriver.PORT);
        AppDriver.prepareDevice(37.983810, 23.727539);
        AppDriver.startAtLogin();
        map = AppDriver.logIn(DispatchServer.SEED_PHONE, DispatchServer.SEED_PASSWORD);
        assertTrue(map instanceof MapActivity);
        openSideBar();
    }

    /** The map's menu button opens the side bar. */
    protected void openSideBar() {
        tap(R.id.bottom_bar_show);
        waitFor("the side bar", () -> sideBarOpen());
    }

    /** Whether the side bar is open, once the frames of its slide are drawn (the host draws them). */
    protected boolean sideBarOpen() {
        View root = map.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888)));
        return ((DrawerLayout) map.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Taps a view the map screen shows, by id. */
    protected void tap(int id) {
        View view = map.findViewById(id);
        assertTrue("not shown: " + map.getResources().getResourceEntryName(id), view != null && view.isShown());
        view.performClick();
        settle();
    }

    protected void settle() {
        map.getFragmentManager().executePendingTransactions();
        AppDriver.waitFor(() -> true, 0);
    }

    protected void waitFor(String what, BooleanSupplier condition) {
        assertTrue("waited for " + what, AppDriver.waitFor(condition, 4000));
    }

    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T fragment(String tag) {
        return (T) map.getFragmentManager().findFragmentByTag(tag);
    }

    protected View dialogView(String tag) {
        DialogFragment dialog = fragment(tag);
        return dialog == null ? null : dialog.getView();
    }

    /** A request to the dispatch stand-in as the logged-in user, e.g. a call the user made before. */
    protected String ask(String query) throws Exception {
        String url = "http://localhost:" + AppDriver.PORT + "/client.aspx?token=" + UserProfileHandler.token(map) + "&" + query;
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
