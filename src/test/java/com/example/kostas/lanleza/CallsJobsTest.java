/*
 * Tests the side menu's past-calls page against one completed ride. openCalls places the ride
 * directly through the server with ask(...), reads the call id from the answer, opens the Calls
 * page and waits until its list holds exactly that one row. tapRowButton expands the first row and
 * presses one of its buttons; each test then follows that button's dialog and checks the result in
 * the UI and, where needed, with another query through ask. The list and call id are fields set by
 * openCalls and used by later steps.
 */
package com.example.kostas.lanleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import definitions.UserProfileHandler;
import host.AppDriver;
import objects.Favorite;

/** Past calls (side menu "Calls"): the list and each row's buttons, against a ride the user took before. */
@RunWith(RobolectricTestRunner.class)
public class CallsJobsTest extends SideBarScreen {

    private ListView list;
    private String callId;

    /** The user took a taxi from Ermou 5 earlier (the driver came at once); the calls page lists it. */
    private void openCalls() throws Exception {
        // Zero delays and a high speed make the ride complete at once, as the calls page needs
        // before listing it.
        server.acceptDelayMs = 0;
        server.boardingDelayMs = 0;
        server.speedMps = 100000;
        // gx and gy are longitude and latitude times 10^6: 23727539 is 23.727539, the values the
        // favourite test checks.
        String made = ask("calltype=call&tp=sc&gx=23727539&gy=37983810&rnm=Ermou&mn=Athens&rn=5&dn=Syntagma&tn=1");
        assertTrue(made, made.startsWith("OK"));
        // The answer is "OK" followed by the call id on its second CRLF-separated line.
        callId = made.split("\r\n")[1];
        tap(R.id.side_bar_calls);
        list = map.findViewById(R.id.calls_list);
        waitFor("the calls", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // Exactly one row, so position 0 is always this ride.
        assertEquals(1, list.getAdapter().getCount());
    }

    /** Taps the row, whose buttons then show, and taps one of them. */
    private void tapRowButton(int id) {
        waitFor("the row", () -> list.getChildCount() > 0);
        // A click on row 0 expands it; its buttons show only afterwards.
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitFor("the row's buttons", () -> list.getChildAt(0).findViewById(R.id.call_row_buttons).isShown());
        list.getChildAt(0).findViewById(id).performClick();
        // Lets the button's handler and the dialogs it opens run before the caller looks for them.
        settle();
    }

    private AlertDialog latestAlert(String what) {
        // Waits until the loader has gone as well, so the returned dialog is the answer rather
        // than the progress one.
        waitFor(what, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(MapContainerFragment.loader.isShowing()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aNewUserIsToldThereAreNoCallsYet() {
        tap(R.id.side_bar_calls);
        // The progress dialog shows first, so it is skipped until the real answer appears.
        waitFor("the answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals(map.getString(R.string.no_previous_calls), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(map.getString(R.string.side_bar_calls), ((TextView) map.findViewById(R.id.side_bar_information_text)).getText().toString());
    }

    @Test
    public void repeatPlacesTheSameCallAgain() throws Exception {
        openCalls();
        tapRowButton(R.id.call_row_repeat_call);
        AlertDialog confirm = latestAlert("the repeat question");
        assertTrue(shadowOf(confirm).getMessage().toString().contains("Ermou Athens"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the side bar closed", () -> !sideBarOpen());
        waitFor("the new call", () -> {
            try {
                // Splitting on "Ermou" in quotes gives 3 parts when it occurs twice, the old call
                // plus the repeat; a failed query counts as not yet.
                return ask("calltype=call&tp=lc&callid=-1&top=20").split("\"Ermou\"").length == 3;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void rateSendsTheStarsAndNoteAndTheRowShowsThem() throws Exception {
        openCalls();
        tapRowButton(R.id.call_row_rate_call);
        AlertDialog drivers = latestAlert("the drivers");
        // The ride had a single driver.
        assertEquals(1, drivers.getListView().getAdapter().getCount());
        shadowOf(drivers).clickOnItem(0);
        settle();
        View rate = dialogView("rate_dialog");
        assertNotNull(rate);
        rate.findViewById(R.id.driver_star_4).performClick();
        rate.findViewById(R.id.car_star_5).performClick();
        ((EditText) rate.findViewById(R.id.rate_notes)).setText("Kind driver");
        rate.findViewById(R.id.rate_rate).performClick();
        waitFor("thanks", () -> map.getString(R.string.thank_you).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor("the rating in the row", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0
                && ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.call_rating)).getText().toString().contains("Car 5☆ Driver 4☆"));
        // A rated call cannot be rated again.
        assertFalse(list.getAdapter().getView(0, null, list).findViewById(R.id.call_row_rate_call).isEnabled());
    }

    /** The message dialog for the call's driver, from the row's "contact driver" button. */
    private View openMessage() throws Exception {
        openCalls();
        tapRowButton(R.id.call_row_contact_driver);
        shadowOf(latestAlert("the drivers")).clickOnItem(0);
        settle();
        return dialogView("message_to_driver_dialog");
    }

    @Test
    public void contactDriverSendsAMessage() throws Exception {
        View message = openMessage();
        assertNotNull(message);
        ((EditText) message.findViewById(R.id.message_to_driver_text)).setText("I left my umbrella");
        message.findViewById(R.id.message_to_driver_send).performClick();
        waitFor("sent", () -> map.getString(R.string.message_sent).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void messageClosedBeforeItsAnswerIsLeftAlone() throws Exception {
        View message = openMessage();
        ((EditText) message.findViewById(R.id.message_to_driver_text)).setText("I am on my way");
        synchronized (server) { // the server busy until the dialog has gone
            message.findViewById(R.id.message_to_driver_send).performClick();
            message.findViewById(R.id.message_to_driver_cancel).performClick();
            waitFor("the dialog closed", () -> dialogView("message_to_driver_dialog") == null);
        }
        // After the lock is released, the late answer gets a second to arrive; no "sent" toast may
        // follow for a closed dialog.
        AppDriver.waitFor(() -> false, 1000);
        assertNotEquals(map.getString(R.string.message_sent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void favouriteSavesThePickUpOfTheCall() throws Exception {
        openCalls();
        tapRowButton(R.id.call_row_favorite_call);
        waitFor("the side bar closed", () -> !sideBarOpen());
        EditText name = map.findViewById(R.id.favoriteNameEditText);
        assertTrue(name.isShown());
        name.setText("Ermou");
        map.findViewById(R.id.favoriteButtonsPositiveButton).performClick();
        settle();
        Favorite saved = null;
        for (Favorite f : UserProfileHandler.favorites(map))
            if ("Ermou".equals(f.getName()))
                saved = f;
        assertNotNull(saved);
        // The favourite takes the ride's pick-up: gy and gx divided by 10^6.
        assertEquals(37.983810, saved.getLatitude(), 1e-5);
        assertEquals(23.727539, saved.getLongitude(), 1e-5);
    }

    @Test
    public void payShowsTheFareAndTheBillingRefusal() throws Exception {
        openCalls();
        tapRowButton(R.id.call_row_pay_call);
        waitFor("the pay dialog", () -> dialogView("pay_dialog") != null);
        View pay = dialogView("pay_dialog");
        // The pay dialog shows the ride's fare, 4.00.
        assertTrue(((TextView) pay.findViewById(R.id.pay_cost_text)).getText().toString().contains("4.00"));
        pay.findViewById(R.id.pay_pay_button).performClick();
        waitFor("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())
                .equals(map.getString(R.string.pay_failed, map.getString(R.string.service_unavailable))));
        // The refusal leaves the call unpaid on the server, payment_status 0.
        assertTrue(ask("calltype=call&tp=ci_json&cids=" + callId).contains("\"payment_status\":0"));
    }
}
