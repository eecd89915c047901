/*
 * Binds each appointment in the list to an appointment_row view, reformatting its timestamp with
 * the server's date format and filling the addresses, road number and taxi count as bold-label
 * HTML. Each row carries an edit icon and a cancel icon. Edit saves the appointment's fields
 * through AppointmentDataHandler and opens a DateTimePicker. Cancel sends a GET to the web server
 * and, on an OK reply, deletes the matching calendar event. The action buttons show only on the
 * row whose position equals AppointmentsFragment.position_selected, and the delete flow shows the
 * shared MapContainerFragment.loader and dismisses it in each response path.
 */
package Adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.example.kostas.lanleza.AppointmentsFragment;
import com.example.kostas.lanleza.DateTimePicker;
import com.example.kostas.lanleza.MapContainerFragment;

import comms.Comms;

import definitions.AppointmentDataHandler;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import gr.iqs.sata_client.R;

import java.util.ArrayList;
import java.util.Locale;

import misc.CalendarHandler;
import misc.JsonParamsToString;

import objects.Appointment;

import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentAdapter extends ArrayAdapter {

    /**
     * These are compared with Appointment.getApp_status(). In getView only PROCESSED changes the
     * row, by hiding the edit icon.
     */
    public static final String WHATEVER = "-1";
    public static final String PROCESSED = "1";
    public static final String SCHEDULED = "0";


    /**
     * This is the same list handed to the superclass, so getView reads exactly the items the
     * adapter holds.
     */
    private ArrayList<Appointment> appointments;

    /**
     * This is reassigned from Comms.requestQueue on every delete_appointment call.
     */
    private RequestQueue queue_request;
    /**
     * It is kept as an Activity because the edit flow needs its getFragmentManager to show the
     * DateTimePicker.
     */
    private Activity custom_context;

    public AppointmentAdapter(Activity context, int resource, ArrayList<Appointment> appointments) {
        super(context, resource, appointments);

        this.appointments = appointments;
        this.custom_context = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // 1st get the settings from the server on how to display the date
        final String date_format = ServerSettingHandler.dateFormat(getContext());
        // Lower-casing lets a format written as DD/MM/YYYY match the dd, mm and yyyy replacements
        // below. Only date parts are substituted, so mm here always receives the month.
        String date_with_format = date_format.toLowerCase();


        // Get the data item for this position
        // Check if an existing view is being reused, otherwise inflate the view
        final Appointment appointment = appointments.get(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.appointment_row, parent, false);
        }

        final TextView date =  (TextView) convertView.findViewById(R.id.appointment_date);
        final TextView pick_up_address =  (TextView) convertView.findViewById(R.id.appointment_pick_address);
        final TextView roadno =  (TextView) convertView.findViewById(R.id.appointment_custom_roadno);
        final TextView destination = (TextView) convertView.findViewById(R.id.appointment_destination);
        final TextView taxis_list = (TextView) convertView.findViewById(R.id.appointment_taxis);
        ImageView edit_app = (ImageView) convertView.findViewById(R.id.appointment_row_edit);
        ImageView cancel_app = (ImageView) convertView.findViewById(R.id.appointment_row_cancel);

        // Any status other than PROCESSED shows the icon, including SCHEDULED and WHATEVER.
        // Setting visibility in both branches keeps a recycled row from carrying the previous
        // item's state.
        if (appointment.getApp_status().equals(PROCESSED)) {
            edit_app.setVisibility(View.INVISIBLE);
        }
        else {
            edit_app.setVisibility(View.VISIBLE);
        }

        // Listeners are set again on every bind and capture this call's position and appointment,
        // so a recycled view acts on the item it currently shows.
        edit_app.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("LanleZa", "Edit appointment clicked " + position);

                AlertDialog.Builder build = new AlertDialog.Builder(getContext());
                AlertDialog loading_popup = build.setTitle(getContext().getString(R.string.edit_appointment))
                        .setMessage(getContext().getString(R.string.sure_to_edit_appointment))
                        .setPositiveButton(getContext().getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // These keys are what the edit flow stores. pick_up_city is filled
                                // from getAddress_num, and pass_num is fixed at "1".
                                JSONObject params = new JSONObject();
                                try {
                                    params.put("appointment_id", appointment.getId());
                                    params.put("pick_up_address", appointment.getPick_address());
                                    params.put("pick_up_city", appointment.getAddress_num());
                                    params.put("note", appointment.getNote());
                                    params.put("pick_up_long", appointment.getLng());
                                    params.put("pick_up_lat", appointment.getLat());
                                    params.put("taxis_num", appointment.getTaxi_num());
                                    params.put("pass_num", "1");
                                    params.put("destination", appointment.getDestination());
                                    params.put("adjusted_address_num", appointment.getRoadNo().toString());


                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }


                                // If the first put throws, the object stays empty and nothing is
                                // saved. A failure on a later key still saves the keys put before
                                // it.
                                if (params.length() != 0) {
                                    AppointmentDataHandler.save_appointment_data(getContext(), params);
                                }

                                Bundle args = new Bundle();
                                // who_called is set to 4 in the picker's arguments. The picker is
                                // shown whether or not the data was saved.
                                args.putInt("who_called", 4);
                                DateTimePicker newFragment = new DateTimePicker();
                                newFragment.setArguments(args);
                                newFragment.show(custom_context.getFragmentManager(), "datetimePicker");


                            }
                        })
                        .setNegativeButton(getContext().getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).setCancelable(false).create();
                loading_popup.show();

            }
        });



        cancel_app.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("LanleZa", "Cancel appointment clicked " + position);

                AlertDialog.Builder build = new AlertDialog.Builder(getContext());
                AlertDialog alert_popup = build.setTitle(getContext().getString(R.string.delete_appointment))
                        .setMessage(getContext().getString(R.string.are_you_sure_delete_appointment))
                        .setPositiveButton(getContext().getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Confirming goes straight to the server request; this adapter
                                // never removes the item from its list.
                                delete_appointment(appointment);

                            }
                        })
                        .setNegativeButton(getContext().getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).setCancelable(false).create();
                alert_popup.show();

            }
        });


        String date_first = appointment.getDate();
        Log.i("LanleZa", "appointment date: " + date_first);
        // This turns a stamp into space-separated fields. Tracing the pattern Y-M-DTh:m:s.f gives
        // Y-M-D h:m:s f, whose first two pieces are split below.
        date_first = date_first.replace("T", " ");
        date_first = date_first.replace(".", " ");


        String correct_date_time = String.format(Locale.US, "%s", date_first);
        // If no space is present after the replacements, the row shows the stamp as it stands
        // after the T and dot replacements. With a format of dd/mm/yyyy, the traced example
        // becomes D/M/Y h:m.
        if (!correct_date_time.equals("")) {
            String[] date_array = correct_date_time.split(" ");
            if (date_array.length > 1) {
                String date_chris = date_array[0];
                String time_chris = date_array[1];
                String[] date_array_new = null;
                String year_str = "";
                String month_str = "";
                String day_str = "";
                String hour_str = "";
                String minutes_str = "";
                String time_array_new[] = null;
                date_array_new = date_chris.split("-");
                // Missing date or time pieces leave their strings empty, so the matching
                // placeholders are replaced by nothing instead of throwing.
                if (date_array_new.length > 2) {
                    year_str = date_array_new[0];
                    month_str = date_array_new[1];
                    day_str = date_array_new[2];

                }

                time_array_new = time_chris.split(":");
                if (time_array_new.length > 1) {
                    hour_str = time_array_new[0];
                    minutes_str = time_array_new[1];
                }

                // Replacement order doesn't matter for numeric values, since digits can never form
                // another placeholder.
                date_with_format = date_with_format.replace("dd", day_str);
                date_with_format = date_with_format.replace("mm", month_str);
                date_with_format = date_with_format.replace("yyyy", year_str);

                // Seconds and the part after the dot are dropped; only the hour and minute are
                // appended after a space.
                date_with_format = String.format(Locale.US, "%s %s:%s", date_with_format, hour_str, minutes_str);
                correct_date_time = date_with_format;

            }
        }

        date.setText(correct_date_time);
        /**
         * Display app data addresses
         */
        pick_up_address.setText(appointment.getPick_address());
        // Destination and taxi count always use the left-to-right label format, while the road
        // number goes through localized_string.
        destination.setText(Html.fromHtml(String.format("<b>%s:</b> %s", getContext().getString(R.string.app_destination), (appointment.getDestination()))));

        // The road number is compared both with an empty string and with the integer 0, so either
        // value hides the line. The "-" text is set before hiding so the view never keeps an old
        // number.
        if (!appointment.getRoadNo().equals("") && !appointment.getRoadNo().equals(0)) {
            roadno.setVisibility(View.VISIBLE);
            roadno.setText(Html.fromHtml(localized_string(getContext(), getContext().getString(R.string.calls_roadno),
                    appointment.getRoadNo().toString())));
        } else {
            roadno.setText(Html.fromHtml(localized_string(getContext(), getContext().getString(R.string.calls_roadno),
                    "-")));
            roadno.setVisibility(View.GONE);
        }
        taxis_list.setText(Html.fromHtml(String.format("<b>%s:</b> %s", getContext().getString(R.string.app_taxis), (appointment.getTaxi_num()))));

        // The position tag makes the row findable with findViewWithTag.
        convertView.setTag("appointment_row_" + position);
        LinearLayout buttons_container = (LinearLayout) convertView.findViewById(R.id.appointment_row_buttons);
        // Only the selected row shows its buttons. Every other row sets them to GONE, so a
        // recycled view doesn't keep them open.
        if (position == AppointmentsFragment.position_selected) {
            buttons_container.setVisibility(View.VISIBLE);
            Log.i("LanleZa", "VISIBLE");
        } else {
            buttons_container.setVisibility(View.GONE);
            Log.i("LanleZa", "GONE");
        }

        return convertView;
    }

    /**
     * Sends the cancel as a GET with the parameters in the query string, on the app's one Volley
     * queue. The shared loader stays up until one of the listeners dismisses it.
     */
    public void delete_appointment(final Appointment appointment) {

        queue_request = Comms.requestQueue(getContext());

        JSONObject params = new JSONObject();

        try {
            params.put("calltype", "call");
            params.put("tp", "ca");
            // The token is URI-encoded here because the parameters end up in the query string.
            params.put("token", Uri.encode(UserProfileHandler.token(getContext())));
            params.put("aid", appointment.getId());

        } catch (JSONException e) {
            e.printStackTrace();
        }


        if (params.toString() != null) {

            // Retrieve the parameters as a String and replace the first occurrence of & with ? to form the URL
            String stringParams = JsonParamsToString.convertToString(params).replaceFirst("&", "?");

            // The endpoint is the web server URL with the postfix appended directly, and the
            // parameter string follows.
            String web_server_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getContext()), ServerSettingHandler.postfix_url(getContext()));
            String url = web_server_url;
            url += stringParams;

            // Only the endpoint is logged, without the query parameters.
            Log.i("LanleZa", "Cancel appointment URL: " + web_server_url);



            // The loader is shown before the request is queued, so each of the three outcomes
            // below has to dismiss it.
            MapContainerFragment.loader.setTitle(getContext().getString(R.string.loading));
            MapContainerFragment.loader.setMessage(getContext().getString(R.string.wait_while_loading));
            MapContainerFragment.loader.show();

            StringRequest myReq = new StringRequest(Request.Method.GET,url,new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.i("LanleZa", "cancel appointment response: " + response);

                    // Any body containing OK anywhere counts as success. The calendar event keyed
                    // by the appointment id is deleted before the loader closes.
                    if (response.contains("OK")) {
                        CalendarHandler.delete_event(getContext(), appointment.getId());
                        MapContainerFragment.loader.dismiss();

                        AlertDialog.Builder build = new AlertDialog.Builder(getContext());
                        AlertDialog.Builder builder = build.setTitle(getContext().getString(R.string.appointment_cancelled))
                                .setMessage(getContext().getString(R.string.thank_you))
                                .setNegativeButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Pressing OK inverts the fragment's checkbox, whatever
                                        // its current state.
                                        AppointmentsFragment.visible_or_not.setChecked(!AppointmentsFragment.visible_or_not.isChecked());
                                    }
                                }).setCancelable(false);

                        AlertDialog make_alert = builder.create();
                        make_alert.show();
                    }
                    else {
                        // Any other body is treated as a failed cancel and gets an alert dialog,
                        // not a toast.
                        MapContainerFragment.loader.dismiss();

                        AlertDialog.Builder build = new AlertDialog.Builder(getContext());
                        AlertDialog.Builder builder = build.setTitle(getContext().getString(R.string.alert))
                                .setMessage(getContext().getString(R.string.something_went_wrong))
                                .setNegativeButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).setCancelable(false);

                        AlertDialog make_alert = builder.create();
                        make_alert.show();
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network and HTTP errors end in a short toast instead of a dialog.
                    Log.i("LanleZa", "post response error: " + error);
                    MapContainerFragment.loader.dismiss();

                    Toast.makeText(getContext(), getContext().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();

                }
            });
            queue_request.add(myReq);
        }


    }


    /**
     * Builds an HTML label-value pair whose order follows the layout direction. With label L and
     * value 5, left-to-right gives <b>L:</b> 5 and right-to-left gives 5 <b>:L</b>.
     */
    private String localized_string(Context context, String first_string, String second_string) {
        String localized_string = null;
        // Layout direction exists only from API 17, so older devices always get the left-to-right
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Configuration config = context.getResources().getConfiguration();
            if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                // it's an RTL language
                localized_string = String.format(Locale.US, "%s <b>:%s</b>", second_string, first_string);
            } else {
                // it's not an RTL language
                localized_string = String.format(Locale.US, "<b>%s:</b> %s", first_string, second_string);
            }
        } else {
            localized_string = String.format(Locale.US, "<b>%s:</b> %s", first_string, second_string);
        }

        return localized_string;
    }


}
