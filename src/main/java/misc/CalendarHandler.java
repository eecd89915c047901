/*
 * Writes appointments into the Android calendar provider and removes them later. save_event picks
 * the visible calendar with the lowest id and inserts a one-hour event. It then stores the new
 * event id in private preferences, keyed by the server id. delete_event reads that key back,
 * deletes the event and drops the key. A second save for the same server id replaces the stored
 * event id, so only the latest event can then be deleted through it.
 */
package misc;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Log;

import java.util.TimeZone;

/**
 * Appointments in the device calendar. The event made for an appointment is remembered under the
 * appointment's server id, so the same id removes it again.
 */
public class CalendarHandler {

    private static final String PREFERENCES = "CalendarHandler";
    /**
     * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000, added to the start to give DTEND.
     */
    private static final long EVENT_DURATION_MILLIS = 60 * 60 * 1000;

    /**
     * Adds a one-hour event starting at start_millis to the first calendar the device offers.
     * Nothing is saved when there is no calendar or the calendar permission is missing.
     */
    public static void save_event(Context context, long start_millis, String title, String description, String location, String server_id) {
        ContentResolver resolver = context.getContentResolver();
        try {
            // Stays -1 when the query returns no cursor or no row, and then means no calendar was
            // found.
            long calendar_id = -1;
            Cursor cursor = resolver.query(CalendarContract.Calendars.CONTENT_URI,
                    new String[]{CalendarContract.Calendars._ID},
                    CalendarContract.Calendars.VISIBLE + " = ?", new String[]{"1"},
                    CalendarContract.Calendars._ID + " ASC");
            if (cursor != null) {
                // Rows come sorted by ascending _ID, so the first row is the visible calendar with
                // the smallest id.
                if (cursor.moveToFirst())
                    calendar_id = cursor.getLong(0);
                cursor.close();
            }
            if (calendar_id == -1) {
                Log.i("LanleZa", "No calendar to save the appointment in");
                return;
            }

            ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.CALENDAR_ID, calendar_id);
            values.put(CalendarContract.Events.DTSTART, start_millis);
            values.put(CalendarContract.Events.DTEND, start_millis + EVENT_DURATION_MILLIS);
            values.put(CalendarContract.Events.TITLE, title);
            values.put(CalendarContract.Events.DESCRIPTION, description);
            values.put(CalendarContract.Events.EVENT_LOCATION, location);
            values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            Uri event = resolver.insert(CalendarContract.Events.CONTENT_URI, values);
            if (event != null) {
                // The new event id is the last path segment of the returned URI; it is stored
                // under the server id so that delete_event can find the event.
                preferences(context).edit().putLong(server_id, ContentUris.parseId(event)).apply();
            }
        } catch (SecurityException e) {
            Log.i("LanleZa", "No calendar permission: " + e);
        }
    }

    /** Removes the event saved for this appointment, if there is one. */
    public static void delete_event(Context context, String server_id) {
        SharedPreferences preferences = preferences(context);
        // -1 marks a server id with no stored event, for example one never saved or already
        // deleted.
        long event_id = preferences.getLong(server_id, -1);
        if (event_id == -1)
            return;
        try {
            context.getContentResolver().delete(CalendarContract.Events.CONTENT_URI,
                    CalendarContract.Events._ID + " = ?", new String[]{String.valueOf(event_id)});
        } catch (SecurityException e) {
            Log.i("LanleZa", "No calendar permission: " + e);
            // Returning here keeps the stored id, so a later call can try the delete again.
            return;
        }
        preferences.edit().remove(server_id).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
