/*
 * Gives LogInBaseFragment a code-built form and keeps saved credentials in the private "login"
 * preferences. The base reads saved values through the read hooks and fills the widgets returned
 * by the widget hooks. logIn goes through the base's performLogin, which calls login with the
 * checkbox state. login saves the values and sends a setdevice GET on its own thread, storing the
 * reply in answer.
 */
package example;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import comms.Comms;
import driver.fragments.LogInBaseFragment;

/**
 * A login form: the base fills in the credentials saved on this device; login() remembers them when
 * asked and checks them with the dispatch server.
 */
public class LogInFragment extends LogInBaseFragment {
    /**
     * Static, and must be set before logIn; the request URL is built from it.
     */
    public static String server;
    public EditText username, password;
    public CheckBox remember;
    /**
     * Written by the worker thread and polled from the test thread, hence volatile.
     */
    public volatile String answer;

    private SharedPreferences prefs() {
        // Mode 0 is private; every read and write below goes through this one file.
        return getActivity().getSharedPreferences("login", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout form = new LinearLayout(getActivity());
        // The fields are assigned inside addView, so the hooks return the very widgets in the
        // form.
        form.addView(username = new EditText(getActivity()));
        form.addView(password = new EditText(getActivity()));
        form.addView(remember = new CheckBox(getActivity()));
        return form;
    }

    public void logIn() {
        // An empty array fills the base's generic argument.
        performLogin(new Object[0]);
    }

    @Override
    protected <T> void login(boolean checked, final String user, final String pass, T[] arr, boolean sendInit) {
        saveUsername(user);
        // Unchecked saves an empty password, so the next start finds no password to fill in.
        savePassword(checked ? pass : "");
        prefs().edit().putString("device", currentDeviceID()).apply();
        // Values are URI-encoded so spaces or '&' in them cannot break the query; the reply lands
        // in answer.
        new Thread(() -> answer = Comms.performGET(server + "client.aspx?calltype=setdevice&username=" + Uri.encode(user)
                + "&password=" + Uri.encode(pass))).start();
    }

    @Override protected String readSavedPassword(String defValue) { return prefs().getString("password", defValue); }
    @Override protected String readSavedUsername(String defValue) { return prefs().getString("username", defValue); }
    @Override protected String readSavedDeviceID(String defValue) { return prefs().getString("device", defValue); }
    @Override protected void saveUsername(String value) { prefs().edit().putString("username", value).apply(); }
    @Override protected void savePassword(String value) { prefs().edit().putString("password", value).apply(); }
    @Override protected CheckBox rememberPasswordCheckBox() { return remember; }
    @Override protected EditText passwordEditText() { return password; }
    @Override protected EditText usernameEditText() { return username; }
    @Override protected boolean isLoginWithoutUsername() { return false; }
    /**
     * A single credential set is reported, with a fixed device id of "device-1".
     */
    @Override protected int deviceCredentialsCount() { return 1; }
    @Override protected String currentDeviceID() { return "device-1"; }
}
