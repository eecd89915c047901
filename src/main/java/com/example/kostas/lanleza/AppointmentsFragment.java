/*
 * Loads the appointments for the stored token with a GET request and filters them on the device by
 * the From/To range before handing them to AppointmentAdapter. Static fields carry the state that
 * other screens change: the range strings and their labels, the selected row, and the checkbox,
 * whose every toggle triggers a fresh load. A tap on a row stores its position and redraws the
 * list, and each reload resets that position to -1. edit_appointment needs no instance: it sends
 * the saved appointment back with a new time, then moves its calendar event and toggles the
 * checkbox, when one has been set, to refresh the list.
 */
package com.example.kostas.lanleza;

import Adapters.AppointmentAdapter;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import definitions.AppointmentDataHandler;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import misc.CalendarHandler;
import misc.JsonParamsToString;

import objects.Appointment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's appointments (tp=la), limited to the dates chosen with the From and To fields. The
 * DateTimePicker (who_called 2 and 3) fills those fields and flips visible_or_not, and so does the
 * adapter after a cancel; any flip reloads the list. Editing an appointment's time comes back
 * here through edit_appointment.
 */
public class AppointmentsFragment extends Fragment {

    View rootView;
    ListView appointments_list;
    ArrayList<Appointment> appointments;
    AppointmentAdapter appointments_adapter;
    RequestQueue queue_request;
    ProgressBar progress_bar;
    /**
     * The position of the row last tapped, -1 when none; reset to -1 on every reload because
     * positions change when the list is rebuilt.
     */
    public static int position_selected;
    /**
     * Its checked state carries no meaning; only a change of state matters, as the signal to
     * reload, so code outside this class flips it instead of calling get_appointments on an
     * instance.
     */
    public static CheckBox visible_or_not;
    public static TextView appointment_date_from, appointment_date_to;
    /**
     * "yyyy/MM/dd HH:mm:ss" as the DateTimePicker writes them; "" leaves that end of the range
     * open.
     */
    public static String appointment_date_from_variable = "", appointment_date_to_variable = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The static fields outlive any one fragment, so a new view starts with no selection and
        // an open range; without this, a range chosen on an earlier visit would filter the first
        // load.
        position_selected = -1;
        appointment_date_from_variable = "";
        appointment_date_to_variable = "";
        appointments = new ArrayList<Appointment>();

        rootView = inflater.inflate(R.layout.fragment_appointments, container, false);
        progress_bar = (ProgressBar) rootView.findViewById(R.id.appointments_progress_bar);

        // One queue per view, stopped again in onDestroyView.
        queue_request = Volley.newRequestQueue(getActivity());
        queue_request.start();

        appointment_date_from = (TextView) rootView.findViewById(R.id.appointment_date_from);
        appointment_date_from.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 2 tells the picker it is filling the From field, 3 the To field.
                show_date_picker(2);
            }
        });
        appointment_date_to = (TextView) rootView.findViewById(R.id.appointment_date_to);
        appointment_date_to.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show_date_picker(3);
            }
        });

        appointments_list = (ListView) rootView.findViewById(R.id.appointments_list);
        // The first load uses the open range set above.
        get_appointments();

        visible_or_not = (CheckBox) rootView.findViewById(R.id.visible_or_not_appointments);
        visible_or_not.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.i("LanleZa", "refresh appointments");
                position_selected = -1;
                get_appointments();
            }
        });

        appointments_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                appointments_list.setItemChecked(position, true);
                // The adapter shows the edit and cancel buttons on this row only.
                position_selected = position;
                if (appointments_adapter != null) {
                    appointments_adapter.notifyDataSetChanged();
                }
            }
        });

        return rootView;
    }

    /**
     * The picker learns through who_called which field it fills, and is shown as a dialog tagged
     * datetimePicker.
     */
    void show_date_picker(int who_called) {
        Bundle args = new Bundle();
        args.putInt("who_called", who_called);
        DateTimePicker newFragment = new DateTimePicker();
        newFragment.setArguments(args);
        newFragment.show(getFragmentManager(), "datetimePicker");
    }

    /**
     * Builds a GET URL from the call type, tp=la and the URL-encoded token; on an OK status it
     * rebuilds the list from the Appointments array, keeping only those whose date passes
     * in_date_range for the current static range.
     */
    public void get_appointments() {
        progress_bar.setVisibility(View.VISIBLE);
        appointments.clear();
        JSONObject params = new JSONObject();
        try {
            params.put("calltype", "call");
            params.put("tp", "la");
            params.put("token", Uri.encode(UserProfileHandler.token(getActivity())));
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // The first & is swapped for ?, so the joined parameters are appended to the base URL as
        // its query string.
        String stringParams = JsonParamsToString.convertToString(params).replaceFirst("&", "?");
        String web_server_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getActivity()), ServerSettingHandler.postfix_url(getActivity()));
        String url = web_server_url + stringParams;
        // the full url carries the user token, so only the server part is logged
        Log.i("LanleZa", "la: " + web_server_url);

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i("LanleZa", "Response of la: " + response);
                        // The view may be gone by the time the reply arrives, so the reply is
                        // dropped rather than touching widgets of a destroyed layout; the progress
                        // bar is then left as it was.
                        if (getView() == null) {
                            return;
                        }
                        try {
                            // contains, not equals, so any status text holding OK counts as
                            // success.
                            if (response.getString("status").contains("OK")) {
                                // Cleared again here, not only when the request starts: if two
                                // loads overlap, each reply starts from an empty list, so no rows
                                // are doubled.
                                appointments.clear();
                                JSONArray appointments_json = response.getJSONArray("Appointments");
                                for (int i = 0; i < appointments_json.length(); i++) {
                                    JSONObject a = appointments_json.getJSONObject(i);
                                    // RoadNo is optional and stays 0 when absent, as in the calls list.
                                    Integer RoadNo = 0;
                                    if (a.has("RoadNo")) {
                                        RoadNo = a.getInt("RoadNo");
                                    }
                                    Appointment appointment = new Appointment(a.getString("id"), a.getString("date"),
                                            a.getString("pick_address"), a.getString("address_num"), RoadNo,
                                            a.getString("destination"), a.getString("note"), a.getString("lat"),
                                            a.getString("lng"), a.getString("taxi_num"), a.getString("app_status"));
                                    // The request carries no dates, so the range is applied only
                                    // here, and any change of range needs a full reload.
                                    if (in_date_range(appointment.getDate(), appointment_date_from_variable, appointment_date_to_variable)) {
                                        appointments.add(appointment);
                                    }
                                }
                                // A new adapter every time, so rows that left the range disappear.
                                appointments_adapter = new AppointmentAdapter(getActivity(), R.layout.appointment_row, appointments);
                                appointments_list.setAdapter(appointments_adapter);
                                if (appointments.isEmpty()) {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.no_appointments), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(getActivity(), getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity(), getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                        }
                        // Reached after success and after both error branches above, but not when
                        // the view was gone.
                        progress_bar.setVisibility(View.GONE);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Hidden even without an activity; only the toast needs one, for its context and
                // resources.
                progress_bar.setVisibility(View.GONE);
                Log.i("LanleZa", "Error Response: " + error);
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                }
            }
        });
        queue_request.add(req);
    }

    /**
     * Whether an appointment's date ("yyyy-MM-ddTHH:mm:ss..." from the server) lies within from..to
     * ("yyyy/MM/dd HH:mm:ss", either may be "" for no limit). A date that cannot be read is kept.
     */
    static boolean in_date_range(String date, String from, String to) {
        // Only date, hours and minutes of the server text are read: parse stops at the end of the
        // pattern and ignores what follows, so for a server time ending T10:30:45 and a from bound
        // ending 10:30:00, when equals the bound and the appointment is kept.
        SimpleDateFormat server_format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        SimpleDateFormat picker_format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        try {
            // The T separator becomes a space to fit server_format.
            long when = server_format.parse(date.replace("T", " ")).getTime();
            // An empty bound skips its check; both bounds are inclusive, because only strictly
            // earlier or later dates are rejected.
            if (!from.equals("") && when < picker_format.parse(from).getTime()) {
                return false;
            }
            if (!to.equals("") && when > picker_format.parse(to).getTime()) {
                return false;
            }
        } catch (ParseException e) {
            // A bound that cannot be parsed lands here too and skips any check still left, so the
            // appointment stays in the list.
            Log.i("LanleZa", "appointment date not read: " + date);
        }
        return true;
    }

    /**
     * Moves the appointment that the adapter saved through AppointmentDataHandler to new_date
     * ("yyyy/MM/dd HH:mm"): tp=sa with its id as aid. On "OK" its calendar event is moved too and
     * the list reloads.
     */
    public static void edit_appointment(final Context context, final String new_date) {
        // optString gives "" for any key the saved data lacks, so such fields are sent empty
        // instead of failing the call.
        final JSONObject appointment = AppointmentDataHandler.appointment_data(context);
        final String appointment_id = appointment.optString("appointment_id");

        JSONObject params = new JSONObject();
        try {
            params.put("cc", "Android");
            params.put("tp", "sa");
            params.put("aid", Uri.encode(appointment_id));
            params.put("cp", Uri.encode(UserProfileHandler.mobile(context)));
            params.put("rnm", Uri.encode(appointment.optString("pick_up_address")));
            params.put("mn", Uri.encode(appointment.optString("pick_up_city")));
            params.put("rn", Uri.encode(appointment.optString("adjusted_address_num")));
            params.put("cm", Uri.encode(appointment.optString("note")));
            // The list keeps the pick-up as the server sent it, in micro-degrees.
            params.put("gx", appointment.optString("pick_up_long"));
            params.put("gy", appointment.optString("pick_up_lat"));
            params.put("tn", appointment.optString("taxis_num"));
            params.put("calltype", "call");
            params.put("token", Uri.encode(UserProfileHandler.token(context)));
            params.put("dn", Uri.encode(appointment.optString("destination")));
            params.put("pn", Uri.encode(UserProfileHandler.fname(context) + " " + UserProfileHandler.sname(context)));
            params.put("vt", "-1");
            params.put("push", Uri.encode(UserProfileHandler.gcm_id(context)));
            params.put("pass_no", appointment.optString("pass_num"));
            // dt carries the new time; every other field is the saved appointment unchanged.
            params.put("dt", Uri.encode(new_date));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String stringParams = JsonParamsToString.convertToString(params).replaceFirst("&", "?");
        String web_server_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(context), ServerSettingHandler.postfix_url(context));
        String url = web_server_url + stringParams;
        Log.i("LanleZa", "Edit appointment: " + web_server_url);

        // Not cancelable, so the user waits for the reply; both listeners dismiss it.
        final ProgressDialog loader = new ProgressDialog(context);
        loader.setCancelable(false);
        loader.setTitle(context.getString(R.string.sending_request));
        loader.setMessage(context.getString(R.string.wait_while_loading));
        loader.show();

        // A queue of its own, since this static method has no fragment queue; both listeners stop
        // it after the single request.
        final RequestQueue queue = Volley.newRequestQueue(context);
        queue.start();
        StringRequest req = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i("LanleZa", "edit appointment response: " + response);
                queue.stop();
                loader.dismiss();
                if (response.contains("OK")) {
                    // The reply may carry the server's id for the appointment on its second line:
                    // OK\r\n57 gives server_id 57, while a one-line OK keeps the old id.
                    String[] parts = response.split("\r\n");
                    String server_id = parts.length > 1 ? parts[1] : appointment_id;
                    try {
                        // new_date must match yyyy/MM/dd HH:mm; if it does not, the calendar steps
                        // are skipped, but the success dialog and the reload below still happen.
                        long start = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).parse(new_date).getTime();
                        String location = appointment.optString("pick_up_address") + " " + appointment.optString("pick_up_city");
                        String description = context.getString(R.string.pick_up_address_for_calendar) + location;
                        if (!appointment.optString("destination").equals("")) {
                            description += " " + context.getString(R.string.pick_up_destination_for_calendar) + appointment.optString("destination");
                        }
                        // The old event is removed by the old id and the new one stored under
                        // server_id.
                        CalendarHandler.delete_event(context, appointment_id);
                        CalendarHandler.save_event(context, start,
                                String.format(Locale.US, context.getString(R.string.taxi_appointment_on), new_date),
                                description, location, server_id);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    new AlertDialog.Builder(context)
                            .setMessage(context.getString(R.string.appointment_sent))
                            .setPositiveButton(context.getString(R.string.ok), null)
                            .setCancelable(false).create().show();
                    // Flipping the checkbox fires its listener, which resets the selection and
                    // reloads the list; the field is null when no AppointmentsFragment view was
                    // ever created.
                    if (visible_or_not != null) {
                        visible_or_not.setChecked(!visible_or_not.isChecked());
                    }
                } else {
                    new AlertDialog.Builder(context)
                            .setTitle(context.getString(R.string.alert))
                            .setMessage(context.getString(R.string.something_went_wrong))
                            .setNegativeButton(context.getString(R.string.ok), null)
                            .setCancelable(false).create().show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("LanleZa", "edit appointment error: " + error);
                queue.stop();
                loader.dismiss();
                Toast.makeText(context, context.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
            }
        });
        queue.add(req);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the queue's dispatchers; the getView check in the reply listener covers a reply
        // that still arrives.
        queue_request.stop();
        // Detaches the adapter from the list before the view is dropped.
        appointments_list.setAdapter(null);
    }
}
