/*
 * Drives the map screen's taxi call end to end under Robolectric against a local DispatchServer. A
 * fresh MapScreen per test binds that server to the app's port, logs in and loads the map. Tests
 * tune the server's timing fields before open(), then tap through the call dialog and poll app
 * fields, dialogs and notifications through MapScreen.wait. State shared between steps sits in
 * MapContainerFragment's static fields and in ShadowAlertDialog's latest dialog, so a check right
 * after an action reads the newest dialog. DeviceCalendar answers the calendar authority so that a
 * scheduled call's event can be inspected.
 */
package com.example.kostas.lanleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

import definitions.CallUnexpectedKilled;
import definitions.UserProfileHandler;
import objects.Favorite;

/** Calling a taxi from the map screen, against the dispatch stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CallTaxiTest {
    /**
     * One per test: created in start() and released in stop(), so each test gets its own server
     * and login.
     */
    private MapScreen screen;

    @Before
    public void start() throws Exception {
        // The constructor blocks while the port is taken, retrying every 200 ms for up to two
        // minutes before rethrowing the BindException.
        screen = new MapScreen();
    }

    @After
    public void stop() {
        // Stopping both servers frees the port for the next test's MapScreen.
        screen.stop();
    }

    /**
     * Looks inside the shown dialog's window; getDialog() must be non-null, so call this only
     * while the dialog is showing.
     */
    private static View view(CallTaxiDialogFragment call, int id) {
        return call.getDialog().getWindow().getDecorView().findViewById(id);
    }

    /** Two taxis asked for in the call dialog, the call placed; waits for both coming. */
    private void placeCall(CallTaxiDialogFragment call) {
        // One press of the cars plus makes two taxis, the count that the waits below expect.
        view(call, R.id.call_taxi_cars_plus).performClick();
        // The first confirm asks for the estimate; the button is relabelled place_call when the
        // estimate is ready, and only then does the second press place the call.
        view(call, R.id.call_taxi_confirm).performClick();
        screen.wait(() -> ((TextView) view(call, R.id.call_taxi_confirm)).getText().toString().equals(call.getString(R.string.place_call)), 3000);
        view(call, R.id.call_taxi_confirm).performClick();
        // The waits here are not asserted; a timeout shows up later as a failed assertion in the
        // caller.
        screen.wait(() -> screen.map.coming_taxi_array_list != null && screen.map.coming_taxi_array_list.size() == 2, 8000);
    }

    private static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null for a missing or dismissed dialog, so waits comparing a string against it keep
        // polling; a null message becomes the text "null".
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void callFromTheEstimateToCompletionWithPoints() throws Exception {
        // The favourite is saved before open() so that the destination spinner lists it; position
        // 1 must be "Office" for the destination check below.
        Favorite office = new Favorite("Office", Favorite.FavoriteType.WORK);
        office.setLatitude(37.9755);
        office.setLongitude(23.7348);
        UserProfileHandler.save_favorites(RuntimeEnvironment.getApplication(), new Favorite[]{office});
        screen.server.boardingDelayMs = 1500;
        screen.open();
        CallTaxiDialogFragment call = screen.openCallDialog();

        view(call, R.id.call_taxi_cars_plus).performClick();
        // One press; the confirmation must then read 3 passengers.
        view(call, R.id.call_taxi_persons_plus).performClick();
        ((Spinner) view(call, R.id.selectFavoriteDestinationSpinner)).setSelection(1);
        ((EditText) view(call, R.id.call_taxi_note)).setText("Blue door");
        // A 50 ms pause lets the selection and note settle before the first confirm.
        screen.wait(() -> false, 50);
        view(call, R.id.call_taxi_confirm).performClick();
        // The cost text sits in the same window as the confirm button, so it is found through that
        // button's root view.
        TextView cost = (TextView) view(call, R.id.call_taxi_confirm).getRootView().findViewById(R.id.confirm_taxi_cost_text);
        assertTrue(screen.wait(() -> cost.getVisibility() == View.VISIBLE, 3000));
        // Matches "Cost: " plus digits with exactly two decimals, e.g. "Cost: 12.40 EUR"; "Cost:
        // 12.4" would fail.
        assertTrue(cost.getText().toString(), cost.getText().toString().matches("Cost: \\d+\\.\\d\\d.*"));
        assertEquals(call.getString(R.string.confirm_taxi_destination, "Office"),
                ((TextView) view(call, R.id.confirm_taxi_destination_text)).getText().toString());
        assertEquals(call.getString(R.string.confirm_taxi_pass_num, "3"), ((TextView) view(call, R.id.confirm_taxi_passengers_text)).getText().toString());

        // Second press on the relabelled button places the call.
        view(call, R.id.call_taxi_confirm).performClick();
        assertTrue(screen.wait(() -> screen.map.coming_taxi_array_list != null && screen.map.coming_taxi_array_list.size() == 2, 8000));
        // The static results array holds one entry per requested car.
        assertEquals(2, MapContainerFragment.call_results_array.size());
        assertEquals(2, screen.map.coming_taxis_adapter.getCount());
        assertNotNull(screen.map.coming_taxi_array_list.get(0).getMarker());

        NotificationManager notifications = (NotificationManager) screen.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(screen.wait(() -> !screen.map.coming_taxis_arrivated.isEmpty(), 8000));
        // The expected points follow the completed taxis: 20 here with two, 10 in the test where
        // one is cancelled.
        assertTrue(screen.wait(() -> screen.activity.getString(R.string.won_number_of_points, "20").equals(latestDialogMessage()), 8000));
        assertTrue(shadowOf(notifications).getAllNotifications().size() >= 3);
        assertEquals(View.VISIBLE, screen.map.completed_linear_top.getVisibility());
    }

    @Test
    public void cancelOneTaxiTheOtherArrivesAndCompletes() throws Exception {
        screen.server.speedMps = 300;
        screen.server.boardingDelayMs = 5000;
        screen.open();
        placeCall(screen.openCallDialog());
        String other = screen.map.coming_taxi_array_list.get(1).getTaxino();
        // With a null convertView the adapter inflates a fresh row for position 0, so its cancel
        // listener is bound to the first taxi.
        View row = screen.map.coming_taxis_adapter.getView(0, null, screen.map.call_results_list);
        row.findViewById(R.id.call_res_row_cancel_linear).performClick();
        // Confirms the cancel question.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(screen.wait(() -> screen.activity.getString(R.string.call_canceled).equals(latestDialogMessage()), 3000));
        // The cancelled taxi stays in the list at index 0 with status 254 rather than being
        // removed, so the size stays 2.
        assertTrue(screen.wait(() -> screen.map.coming_taxi_array_list.size() == 2
                && screen.map.coming_taxi_array_list.get(0).getTaxi_status().equals(254), 5000));
        // The remaining taxi keeps index 1, checked by the number captured before the cancel.
        assertEquals(other, screen.map.coming_taxi_array_list.get(1).getTaxino());
        assertTrue(screen.wait(() -> screen.map.coming_taxis_arrivated.contains(other), 10000));
        assertTrue(screen.wait(() -> screen.activity.getString(R.string.won_number_of_points, "10").equals(latestDialogMessage()), 10000));
        assertEquals(View.VISIBLE, screen.map.completed_linear_top.getVisibility());
    }

    @Test
    public void messageToTheComingDriverThenCancelTheCall() throws Exception {
        screen.server.speedMps = 1;
        screen.open();
        placeCall(screen.openCallDialog());
        View row = screen.map.coming_taxis_adapter.getView(0, null, screen.map.call_results_list);
        row.findViewById(R.id.call_res_row_msg).performClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the row's choice list opens the message dialog, which is found by its tag.
        shadowOf(choice).clickOnItem(1);
        screen.wait(() -> screen.dialog("message_to_driver_dialog") != null, 2000);
        MessageToDriverDialogFragment message = (MessageToDriverDialogFragment) screen.dialog("message_to_driver_dialog");
        View window = message.getDialog().getWindow().getDecorView();
        ((EditText) window.findViewById(R.id.message_to_driver_text)).setText("I am at the kiosk");
        window.findViewById(R.id.message_to_driver_send).performClick();
        assertTrue(screen.wait(() -> screen.activity.getString(R.string.message_sent).equals(ShadowToast.getTextOfLatestToast()), 3000));
        // Sending closes the message dialog.
        assertFalse(message.isVisible());

        // The results bar's cancel ends the whole call; after confirming, the search bar returns
        // and the results panel hides.
        screen.map.call_results_cancel.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(screen.wait(() -> screen.map.map_search.getVisibility() == View.VISIBLE
                && screen.map.call_results_container.getVisibility() != View.VISIBLE, 3000));
    }

    @Test
    public void pickUpFartherThanAllowedIsRefused() throws Exception {
        screen.open();
        // Device placed 0.2 degrees north, about 0.2 × 111 km ≈ 22 km from a pin left near LAT,
        // which exceeds the 10 km in the refusal message.
        screen.fix(MapScreen.LAT + 0.2, MapScreen.LNG);
        MapScreen.addresses(screen.map, MapScreen.address("Panepistimiou 10", MapScreen.LAT + 0.0005, MapScreen.LNG));
        screen.unlock();
        screen.drag(0, 40);
        screen.tapEstimate();
        assertEquals(screen.activity.getString(R.string.not_more_ten_km, "10 " + screen.activity.getString(R.string.kilometers)), latestDialogMessage());
        // The refusal must come instead of the call dialog.
        assertEquals(null, screen.dialog("call_taxi_dialog_fragment"));
    }

    @Test
    public void callThatReachesNoServerReturnsToTheMap() throws Exception {
        screen.open();
        CallTaxiDialogFragment call = screen.openCallDialog();
        view(call, R.id.call_taxi_confirm).performClick();
        screen.wait(() -> ((TextView) view(call, R.id.call_taxi_confirm)).getText().toString().equals(call.getString(R.string.place_call)), 3000);
        // Nulling the server after stopping it makes the place request fail, and MapScreen.stop()
        // then skips the already stopped server.
        screen.server.stop();
        screen.server = null;
        view(call, R.id.call_taxi_confirm).performClick();
        // Back on the map: no call dialog, the static loader hidden and the bottom menu shown.
        assertTrue(screen.wait(() -> screen.dialog("call_taxi_dialog_fragment") == null && !MapContainerFragment.loader.isShowing()
                && screen.map.bottom_bar_menu.getVisibility() == View.VISIBLE, 5000));
    }

    @Test
    public void callKilledWithTheAppIsResumedOnTheNextStart() throws Exception {
        screen.server.speedMps = 1;
        screen.open();
        placeCall(screen.openCallDialog());
        // A placed call records its id for recovery, so the stored id must not be empty.
        assertNotEquals("", CallUnexpectedKilled.killed_call_id(screen.activity));

        // A second open() logs in again with the same server still running, as after the app was
        // killed.
        screen.open();
        assertTrue(screen.wait(() -> "Resume request".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())), 3000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(screen.wait(() -> screen.map.coming_taxi_array_list != null && screen.map.coming_taxi_array_list.size() == 2, 8000));
        assertEquals(View.VISIBLE, screen.map.call_results_container.getVisibility());
    }

    /** The device's calendar (Android's part): one calendar, the events inserted into it. */
    public static class DeviceCalendar extends ContentProvider {
        /**
         * Static so the test can read what the provider instance created by Robolectric stored; it
         * persists across tests and is cleared at the start of the calendar test.
         */
        static final List<ContentValues> events = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query answers one calendar with _ID 1, whatever the projection or selection.
            MatrixCursor calendars = new MatrixCursor(new String[]{CalendarContract.Calendars._ID});
            calendars.addRow(new Object[]{1L});
            return calendars;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            events.add(values);
            // Each insert's id is the running count, so the first event gets id 1.
            return ContentUris.withAppendedId(uri, events.size());
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void appointmentScheduledWithACalendarEvent() throws Exception {
        DeviceCalendar.events.clear();
        // Registered under CalendarContract.AUTHORITY so the app's calendar inserts and queries
        // reach DeviceCalendar.
        Robolectric.setupContentProvider(DeviceCalendar.class, CalendarContract.AUTHORITY);
        screen.open();
        CallTaxiDialogFragment call = screen.openCallDialog();
        ((CheckBox) view(call, R.id.call_taxi_schedule_button)).setChecked(true);
        screen.wait(() -> screen.dialog("datetimePicker") != null, 2000);
        DateTimePicker picker = (DateTimePicker) screen.dialog("datetimePicker");
        View pickerView = picker.getDialog().getWindow().getDecorView();
        // Tomorrow at 10:30 keeps the appointment in the future whenever the test runs.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        ((DatePicker) pickerView.findViewById(R.id.datePicker)).updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        ((TimePicker) pickerView.findViewById(R.id.timePicker)).setHour(10);
        ((TimePicker) pickerView.findViewById(R.id.timePicker)).setMinute(30);
        pickerView.findViewById(R.id.date_time_picker_ok_button).performClick();
        // A pause lets the picked time reach the call dialog before confirming.
        screen.wait(() -> false, 100);

        view(call, R.id.call_taxi_confirm).performClick();
        // For a scheduled call the button is relabelled schedule instead of place_call.
        screen.wait(() -> ((TextView) view(call, R.id.call_taxi_confirm)).getText().toString().equals(screen.activity.getString(R.string.schedule)), 3000);
        view(call, R.id.call_taxi_confirm).performClick();
        assertTrue(screen.wait(() -> screen.activity.getString(R.string.appointment_sent).equals(latestDialogMessage()), 3000));
        assertEquals(1, DeviceCalendar.events.size());
        Calendar start = Calendar.getInstance();
        // DTSTART is epoch milliseconds; read back in the default zone, it must give tomorrow's
        // day and 10:30.
        start.setTimeInMillis(DeviceCalendar.events.get(0).getAsLong(CalendarContract.Events.DTSTART));
        assertEquals(tomorrow.get(Calendar.DAY_OF_MONTH), start.get(Calendar.DAY_OF_MONTH));
        assertEquals(10, start.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, start.get(Calendar.MINUTE));
    }

    @Test
    public void payTheCompletedCallBillingUnpaidThenPaid() throws Exception {
        screen.server.boardingDelayMs = 300;
        screen.open();
        placeCall(screen.openCallDialog());
        assertTrue(screen.wait(() -> screen.map.completed_linear_top.getVisibility() == View.VISIBLE
                && screen.activity.getString(R.string.won_number_of_points, "20").equals(latestDialogMessage()), 10000));
        // Dismissing leaves this dialog as the latest, so `points` below still refers to it and
        // the wait detects the next dialog by identity.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        AlertDialog points = ShadowAlertDialog.getLatestAlertDialog();
        MapContainerFragment.complete_call_pay.performClick();
        assertTrue(screen.wait(() -> ShadowAlertDialog.getLatestAlertDialog() != points, 3000));
        // Item 0 of the pay choice opens the pay dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(screen.wait(() -> screen.dialog("pay_dialog") != null, 3000));
        PayDialogFragment pay = (PayDialogFragment) screen.dialog("pay_dialog");
        View window = pay.getDialog().getWindow().getDecorView();
        // The amount field comes prefilled.
        assertTrue(((EditText) window.findViewById(R.id.pay_amount_edit)).getText().length() > 0);
        window.findViewById(R.id.pay_pay_button).performClick();
        // With no payment confirmation the dialog reports "The payment was not made…".
        assertTrue(screen.wait(() -> latestDialogMessage() != null && latestDialogMessage().startsWith("The payment was not made"), 3000));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // The billing service answering "paid" (the stand-in never does).
        pay.BraintreePerformPaymentTaskCompleted(new JSONObject().put("Result", "OK").put("TransactionID", "T-1"));
        assertTrue(screen.wait(() -> screen.activity.getString(R.string.thank_you).equals(latestDialogMessage()), 3000));
        // Closing the thank-you dialog must hide the pay button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(screen.wait(() -> MapContainerFragment.complete_call_pay.getVisibility() == View.INVISIBLE, 2000));
    }
}
