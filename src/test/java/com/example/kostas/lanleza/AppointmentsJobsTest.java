/*
 * Tests the appointments screen reached from the side menu, using SideBarScreen's map activity and
 * helpers such as ask, tap, settle, waitFor and dialogView. A DeviceCalendar provider is built
 * under CalendarContract.AUTHORITY before each test, so the calendar events the app writes land in
 * its static map. booked makes appointments by asking the server directly and saving their events
 * as the booking flow does. The tests then filter the list by a date range and check that two
 * reloads in a row list one row. They also move an appointment, checking the server's date and the
 * event's start, and cancel one, checking that the list, the event and the server's list are all
 * empty.
 */
package com.example.kostas.lanleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import host.AppDriver;
import misc.CalendarHandler;

/** Appointments (side menu "Appointments"): the list between two dates, editing the time, cancelling. */
@RunWith(RobolectricTestRunner.class)
public class AppointmentsJobsTest extends SideBarScreen {

    /** The device's calendar: one calendar, its events kept in memory. */
    public static class DeviceCalendar extends ContentProvider {
        /**
         * Static so tests can read it directly; kept in insertion order, and cleared whenever a
         * provider is created, which happens before each test.
         */
        static final Map<Long, ContentValues> events = new LinkedHashMap<>();
        /**
         * Ids restart at 1 with each new provider.
         */
        long next = 1;

        @Override public boolean onCreate() { events.clear(); return true; }
        /**
         * Answers every query with one calendar whose _ID is 1, whatever the selection, so the app
         * always finds a calendar to write into.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{CalendarContract.Calendars._ID});
            cursor.addRow(new Object[]{1L});
            return cursor;
        }
        @Override public Uri insert(Uri uri, ContentValues values) {
            // The first insert is stored under 1 and returns the uri with /1 appended, the next
            // under 2, and so on.
            events.put(next, values);
            return ContentUris.withAppendedId(uri, next++);
        }
        @Override public int delete(Uri uri, String selection, String[] args) {
            // Takes the event id from the first selection argument; returns 1 when an event was
            // removed and 0 when none had that id.
            return events.remove(Long.parseLong(args[0])) != null ? 1 : 0;
        }
        /**
         * Changes nothing, so a changed start time can show in events only through a delete
         * followed by an insert.
         */
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        @Override public String getType(Uri uri) { return null; }
    }

    private ListView list;

    @Before
    public void installTheCalendar() {
        Robolectric.buildContentProvider(DeviceCalendar.class).create(CalendarContract.AUTHORITY);
    }

    /**
     * Minutes are always 30 and seconds stay as they are now; daysAhead(1, 10) is tomorrow at
     * 10:30.
     */
    private static Calendar daysAhead(int days, int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 30);
        return c;
    }

    /** An appointment booked before (with its calendar event, as the booking saves it); returns its id. */
    private String booked(Calendar when) throws Exception {
        // Month is counted from 0, hence +1; no field is zero-padded, so 9:05 would print as
        // "9:5".
        String dt = String.format(Locale.US, "%d/%d/%d %d:%d", when.get(Calendar.YEAR), when.get(Calendar.MONTH) + 1,
                when.get(Calendar.DAY_OF_MONTH), when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE));
        // The date holds '/', ' ' and ':', so it is encoded before going into the query.
        String answer = ask("calltype=call&tp=sa&gx=23727539&gy=37983810&rnm=Ermou&mn=Athens&tn=1&dt=" + Uri.encode(dt));
        // The new appointment's id is the second line of the CRLF-separated answer.
        String id = answer.split("\r\n")[1];
        CalendarHandler.save_event(map, when.getTimeInMillis(), "Taxi", "Ermou", "Ermou Athens", id);
        return id;
    }

    private void openAppointments(int expected) {
        tap(R.id.side_bar_appointments);
        list = map.findViewById(R.id.appointments_list);
        // Waits until the adapter exists and holds exactly the expected number of rows.
        waitFor(expected + " appointments", () -> list.getAdapter() != null && list.getAdapter().getCount() == expected);
    }

    private void pick(Calendar when) {
        View picker = dialogView("datetimePicker");
        ((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        ((TimePicker) picker.findViewById(R.id.timePicker)).setHour(when.get(Calendar.HOUR_OF_DAY));
        ((TimePicker) picker.findViewById(R.id.timePicker)).setMinute(when.get(Calendar.MINUTE));
        // Date, hour and minute are set on the pickers before OK; settle lets the result apply.
        picker.findViewById(R.id.date_time_picker_ok_button).performClick();
        settle();
    }

    /** Taps the row, whose buttons then show. */
    private View selectRow() {
        waitFor("the row", () -> list.getChildCount() > 0);
        // Clicks the first row, at position 0 with id 0.
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitFor("the row's buttons", () -> list.getChildAt(0).findViewById(R.id.appointment_row_buttons).isShown());
        return list.getChildAt(0);
    }

    private void confirm() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Confirms with the latest alert's positive button.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void listKeepsTheAppointmentsBetweenTheChosenDates() throws Exception {
        booked(daysAhead(1, 10));
        booked(daysAhead(10, 10));
        openAppointments(2);
        map.findViewById(R.id.appointment_date_to).performClick();
        settle();
        // An end date 5 days ahead at 0:30 keeps the day-1 booking and drops the day-10 one.
        pick(daysAhead(5, 0));
        waitFor("only the first", () -> list.getAdapter().getCount() == 1);
        assertTrue(((TextView) map.findViewById(R.id.appointment_date_to)).getText().length() > 0);
        map.findViewById(R.id.appointment_date_from).performClick();
        settle();
        // A start date 2 days ahead then excludes the day-1 booking too, leaving none.
        pick(daysAhead(2, 0));
        waitFor("none", () -> list.getAdapter().getCount() == 0);
    }

    @Test
    public void twoReloadsAtOnceListTheAppointmentOnce() throws Exception {
        booked(daysAhead(1, 10));
        openAppointments(1);
        // two reloads before either answer, as two date picks in quick succession ask
        AppointmentsFragment.visible_or_not.toggle();
        AppointmentsFragment.visible_or_not.toggle();
        AppDriver.waitFor(() -> false, 1500);
        // One row after both answers: the second load must not add to the first.
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void editMovesTheAppointmentAndItsCalendarEvent() throws Exception {
        String id = booked(daysAhead(1, 10));
        openAppointments(1);
        selectRow().findViewById(R.id.appointment_row_edit).performClick();
        settle();
        // The edit asks for confirmation before the date and time picker opens.
        confirm();
        Calendar later = daysAhead(3, 18);
        pick(later);
        waitFor("sent", () -> map.getString(R.string.appointment_sent).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // The server reports the date as year-month-day, 'T', then hour:minute, here 18:30 from
        // daysAhead(3, 18).
        String date = String.format(Locale.US, "%04d-%02d-%02dT18:30", later.get(Calendar.YEAR), later.get(Calendar.MONTH) + 1, later.get(Calendar.DAY_OF_MONTH));
        assertTrue(ask("calltype=call&tp=la").contains("\"id\":\"" + id + "\",\"date\":\"" + date));
        // Still one event after the move: the old one is gone and the new one is in its place.
        assertEquals(1, DeviceCalendar.events.size());
        long start = DeviceCalendar.events.values().iterator().next().getAsLong(CalendarContract.Events.DTSTART);
        // Compared in whole minutes, since daysAhead keeps the current seconds and milliseconds.
        assertEquals(later.getTimeInMillis() / 60000, start / 60000);
    }

    @Test
    public void cancelRemovesTheAppointmentAndItsCalendarEvent() throws Exception {
        booked(daysAhead(1, 10));
        openAppointments(1);
        assertEquals(1, DeviceCalendar.events.size());
        selectRow().findViewById(R.id.appointment_row_cancel).performClick();
        settle();
        confirm();
        waitFor("cancelled", () -> map.getString(R.string.appointment_cancelled).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        // The negative button closes the "cancelled" alert; the list is then expected to empty.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor("an empty list", () -> list.getAdapter().getCount() == 0);
        assertEquals(0, DeviceCalendar.events.size());
        assertTrue(ask("calltype=call&tp=la").contains("\"Appointments\":[]"));
    }
}
