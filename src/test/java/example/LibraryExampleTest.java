/*
 * Runs the example fragments against the DispatchServer stub inside a FragmentActivity: device
 * registration that moves on to the next server, and a login form that refills saved credentials.
 * A fresh stub on a free port and a fresh activity are created before each test; the stub is
 * stopped after it. show commits a transaction and runs it at once, so the fragment's views exist
 * when the test touches them.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import dispatchstub.DispatchServer;
import host.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class LibraryExampleTest {
    /**
     * The user name is the seeded prefix followed by the seeded phone, matching the stub's
     * account.
     */
    private static final String USER = DispatchServer.SEED_PREFIX + DispatchServer.SEED_PHONE;
    private DispatchServer server;
    private FragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        server = DispatchServer.start(0);
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void show(android.support.v4.app.Fragment fragment, boolean replace) {
        android.support.v4.app.FragmentTransaction t = activity.getSupportFragmentManager().beginTransaction();
        (replace ? t.replace(android.R.id.content, fragment) : t.add(android.R.id.content, fragment)).commit();
        // Executing pending transactions runs onCreateView now, so the fragment's view fields are
        // set before use.
        activity.getSupportFragmentManager().executePendingTransactions();
    }

    @Test
    public void deviceRegistrationTriesTheNextServerAndReportsAWrongPassword() {
        // the first server is down: the registration moves on to the next one
        DeviceRegistrationFragment.servers = new String[]{"http://localhost:1/", server.baseUrl()};
        DeviceRegistrationFragment fragment = new DeviceRegistrationFragment();
        show(fragment, false);

        fragment.register(USER, DispatchServer.SEED_PASSWORD);
        assertTrue(AppDriver.waitFor(() -> fragment.registered != null, 5000));
        // The failed first server is reported with the fragment's generic message.
        assertEquals("No answer from the server", fragment.failures.get(0).getErrorMsg());

        // the server that answered is asked first next time
        fragment.failures.clear();
        fragment.register(USER, "wrong");
        assertTrue(AppDriver.waitFor(() -> fragment.failures.size() == 1, 5000));
        // A wrong password comes back as result code -3, and the server's message is shown in an
        // alert.
        assertEquals(-3, fragment.failures.get(0).getResultCode());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("wrong username or password", org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void loginFormIsFilledWithTheCredentialsSavedOnThisDevice() throws Exception {
        // The static server address must be set before logIn builds its URL.
        LogInFragment.server = server.baseUrl();
        LogInFragment first = new LogInFragment();
        show(first, false);
        // nothing saved yet: an empty form, the password field to be typed in
        assertEquals("", first.username.getText().toString());
        assertFalse(first.remember.isChecked());

        first.username.setText(USER);
        first.password.setText(DispatchServer.SEED_PASSWORD);
        first.remember.setChecked(true);
        // The remember box is checked, so the password is saved along with the user name.
        first.logIn();
        assertTrue(AppDriver.waitFor(() -> first.answer != null, 5000));
        assertEquals(0, new JSONObject(first.answer).getInt("resultcode"));

        // the next start finds them: the user name locked until long-pressed, the password in place
        LogInFragment next = new LogInFragment();
        show(next, true);
        assertEquals(USER, next.username.getText().toString());
        // TYPE_NULL keeps the saved user name from being edited; a long press restores
        // TYPE_CLASS_TEXT.
        assertEquals(InputType.TYPE_NULL, next.username.getInputType());
        assertEquals(DispatchServer.SEED_PASSWORD, next.password.getText().toString());
        assertTrue(next.remember.isChecked());
        next.username.performLongClick();
        assertEquals(InputType.TYPE_CLASS_TEXT, next.username.getInputType());
    }
}
