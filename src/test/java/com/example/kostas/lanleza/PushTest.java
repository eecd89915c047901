/*
 * Checks how push messages reach the app while a MapScreen is open; the screen is opened before
 * each test and stopped after it. The push helper sends the broadcast the device would send and
 * expects the app's receiver to start GcmIntentService. It then runs that service's handler
 * directly and lets the screen run briefly. The tests look at the resulting notifications, or at
 * the alert dialog shown over the map.
 */
package com.example.kostas.lanleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import gcm.GcmIntentService;

/** Push messages reaching the app through its receiver and service, with the map screen open. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private MapScreen screen;

    @Before
    public void start() throws Exception {
        screen = new MapScreen();
        screen.open();
    }

    @After
    public void stop() {
        screen.stop();
    }

    /** A push as the device delivers it: the broadcast to the app's receiver, then the service it starts (run here as Android would). */
    private void push(String msgtype, String message) {
        // setPackage limits delivery to this app's receivers.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(RuntimeEnvironment.getApplication().getPackageName());
        push.putExtra("msgtype", msgtype);
        push.putExtra("message", message);
        // Taxi id 1001 is fixed here, and the expected driver title is formatted with it.
        push.putExtra("taxiid", "1001");
        push.putExtra("title", "News");
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(push, null);
        screen.wait(() -> false, 50);
        // Robolectric records started services instead of running them, so the test takes the
        // recorded intent, checks that it targets GcmIntentService and calls handleIntent itself.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(service);
        assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(GcmIntentService.class, service).create().handleIntent();
        screen.wait(() -> false, 50);
    }

    @Test
    public void eachMessageTypeGetsItsNotification() {
        Context app = RuntimeEnvironment.getApplication();
        // Message types 0 to 5 index this array; type 3 expects the driver title formatted with
        // 1001, and type 5 expects the title extra News.
        String[] titles = {app.getString(R.string.message_from_lanleza), app.getString(R.string.message_from_client),
                app.getString(R.string.message_from_center), String.format(app.getString(R.string.message_from_driver), "1001"),
                app.getString(R.string.side_bar_campaigns), "News"};
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int type = 0; type < titles.length; type++) {
            push(String.valueOf(type), "text " + type);
            String text = "text " + type;
            // Notifications from earlier loop rounds stay posted, so each round finds its own
            // notification by its unique text.
            Notification posted = shadowOf(manager).getAllNotifications().stream()
                    .filter(n -> text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))).findFirst().orElse(null);
            assertNotNull(text, posted);
            assertEquals(titles[type], posted.extras.getString(Notification.EXTRA_TITLE));
        }
    }

    @Test
    public void messageShownOverTheOpenMap() {
        // Type 3 is the driver's message; with the map open, it must also appear as an alert
        // dialog carrying the message text.
        push("3", "I am outside");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("I am outside", String.valueOf(shadowOf(dialog).getMessage()));
    }
}
