/*
 * Binds each past taxi call to a list row and wires up the row's action buttons. getView turns the
 * call's date, payment, road number and ratings into HTML labels through localized_string. It
 * shows the button bar only on the row that CallsFragment marks as selected, and it hides the pay,
 * rate and contact controls when the server settings turn them off. The rate and contact buttons
 * fetch the call's drivers over Volley and let the user pick one. Repeat stores the call as new
 * call data and switches the map to waiting mode. Pay starts GetCallDetailsTask, whose callback
 * picks a call and passes it to pay().
 */
package Adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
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
import com.example.kostas.lanleza.CallsFragment;
import com.example.kostas.lanleza.MapContainerFragment;
import com.example.kostas.lanleza.NavigationDrawerFragment;
import com.example.kostas.lanleza.PayDialogFragment;
import com.example.kostas.lanleza.RateDialogFragment;
import com.google.android.gms.maps.model.LatLng;

import comms.Comms;

import definitions.CallDataHandler;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import gr.iqs.sata_client.R;

import interfaces.GetCallDetailsIF;

import java.util.ArrayList;
import java.util.Locale;

import misc.JsonParamsToString;

import objects.Call;
import objects.Driver;
import objects.Favorite;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tasks.GetCallDetailsTask;

/**
 * Acts as the list adapter for call rows and also as the listener for GetCallDetailsTask, so the
 * pay flow comes back into this object through GetCallDetailsTaskCompleted or
 * GetCallDetailsTaskFailedWithError.
 */
public class CallsAdapter extends ArrayAdapter implements GetCallDetailsIF {
    /**
     * Holds the price text of the row most recently bound by getView. It is set on every path
     * through the payment block before it is read, both for the price label and for the decision
     * to enable the pay button.
     */
    String final_price_string;
    /**
     * This is the same list that is handed to the ArrayAdapter constructor, so a position given to
     * getView indexes straight into it.
     */
    private ArrayList<Call> calls;
    /**
     * Kept as an Activity rather than a plain Context because the rate, pay and repeat flows need
     * its fragment manager to show dialogs and to find the map fragment.
     */
    private Activity custom_context;
    /**
     * Reassigned from Comms.requestQueue on every rate or contact click, and used right away to
     * enqueue that click's request.
     */
    private RequestQueue queue_request;
    /**
     * Only the most recently started details task is kept here. Each pay click replaces it with a
     * new task that reports back to this adapter.
     */
    private GetCallDetailsTask get_call_details_task;

    /**
     * The Activity is passed to super as its Context and is also stored, so that getContext() and
     * custom_context refer to the same object.
     */
    public CallsAdapter(Activity context, int resource, ArrayList<Call> calls) {
        super(context, resource, calls);
        this.calls = calls;
        this.custom_context = context;
    }


    /**
     * Rebuilds every part of the row on each call, because a recycled convertView still shows the
     * text, visibility, enabled state and listeners of whatever call it displayed before.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The format is lowercased on the next line so that upper-case tokens such as "DD" or
        // "YYYY" still match the lowercase "dd", "mm" and "yyyy" replacements further down.
        String date_format = ServerSettingHandler.dateFormat(getContext());
        String date_with_format = date_format.toLowerCase();
        // Get the data item for this position
        final Call call = calls.get(position);
        // Check if an existing view is being reused, otherwise inflate the view
        Log.i("LanleZa", String.valueOf(position));
        Boolean enable_buttons = true;
        // A row view is inflated only when there is none to recycle. Otherwise the existing view
        // is overwritten field by field below.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.call_row, parent, false);
        }
        final String result = call.getResult();
        String payment_result = call.getPayment();
        // An empty payment string means no payment record, and the price becomes "-". Any other
        // value must be JSON with an "items" object keyed by the call id.
        if (!payment_result.equals("")) {
            try {
                JSONObject payment_json = new JSONObject(payment_result);
                Log.i("LanleZa", "payment_json: " + payment_json);
                // For call id 42 the keys read are "Tip_42" and "Call_42". If either key is
                // missing, or the text is not JSON, the catch below sets the no-payment-info text
                // instead of a price.
                Double tip_from_json = payment_json.getJSONObject("items").getDouble("Tip_" + call.getCallID());
                Double price_from_json = payment_json.getJSONObject("items").getDouble("Call_" + call.getCallID());
                Double percentage;
                // A zero price would make the division below yield Infinity or NaN, so the tip
                // percentage is forced to 0 in that case.
                if (price_from_json != 0) {
                    percentage = ((tip_from_json / price_from_json) * 100);
                } else {
                    percentage = 0d;
                }
                String s_percentage;

                s_percentage = String.format(Locale.US, "%.0f", percentage) + "%";
                // With price 10 and tip 1.5 this gives "10.00<cur> + 1.50<cur>(15%)
                // <b>11.50<cur></b>", where <cur> is the profile's currency string and the total
                // is shown in bold.
                final_price_string = String.format(Locale.US, "%.2f%s + %.2f%s(%.0f%s) <b>%.2f%s</b>", price_from_json, UserProfileHandler.Currency(getContext()), tip_from_json, UserProfileHandler.Currency(getContext()), percentage, "%", price_from_json + tip_from_json, UserProfileHandler.Currency(getContext()));
            } catch (JSONException e) {
                e.printStackTrace();
                // The fallback text is not "-", so a row whose payment data cannot be parsed still
                // counts as having payment info, and its pay button is disabled further down.
                final_price_string = getContext().getString(R.string.no_payment_info);
            }
        } else {
            final_price_string = "-";
        }
        // Lookup view for data population
        TextView date = (TextView) convertView.findViewById(R.id.call_date);
        TextView pick_up_address = (TextView) convertView.findViewById(R.id.call_pick_address);
        TextView roadno = (TextView) convertView.findViewById(R.id.call_custom_roadno);
        TextView destination = (TextView) convertView.findViewById(R.id.call_destination);
        TextView taxis_list = (TextView) convertView.findViewById(R.id.call_taxis);
        TextView price = (TextView) convertView.findViewById(R.id.call_price);
        TextView rating = (TextView) convertView.findViewById(R.id.call_rating);
        LinearLayout buttons_container = (LinearLayout) convertView.findViewById(R.id.call_row_buttons);
        // Only the row whose position equals the static CallsFragment.position_selected shows its
        // buttons. Every other row must set GONE explicitly, because a recycled view may still
        // have the bar visible from an earlier bind.
        if (position == CallsFragment.position_selected) {
            buttons_container.setVisibility(View.VISIBLE);
            Log.i("LanleZa", "VISIBLE");
        } else {
            buttons_container.setVisibility(View.GONE);
            Log.i("LanleZa", "GONE");
        }

        ImageView repeat_call = (ImageView) convertView.findViewById(R.id.call_row_repeat_call);
        ImageView rate_call = (ImageView) convertView.findViewById(R.id.call_row_rate_call);
        ImageView pay_call = (ImageView) convertView.findViewById(R.id.call_row_pay_call);
        ImageView contact_driver = (ImageView) convertView.findViewById(R.id.call_row_contact_driver);
        ImageView call_row_favorite_call = (ImageView) convertView.findViewById(R.id.call_row_favorite_call);

        // Populate the data into the template view using the data object
        final String full_address = String.format(Locale.US, "%s %s", call.getRoadName(), call.getMunicipality());
        String date_first = call.getDate();
        Log.i("LanleZa", "call date: " + date_first);
        // Turning "T" and "." into spaces splits a value shaped "date T time . fraction" into
        // space-separated parts. Index 0 is then the date and index 1 is the time, and any
        // fraction after it is ignored.
        date_first = date_first.replace("T", " ");
        date_first = date_first.replace(".", " ");
        String correct_date_time = String.format(Locale.US, "%s", date_first);

        // Rebuild the date/time using the server-provided date format
        if (!correct_date_time.equals("")) {
            String[] date_array = correct_date_time.split(" ");
            if (date_array.length > 1) {
                String year_str = "", month_str = "", day_str = "";
                String hour_str = "", minutes_str = "";

                String date_chris = date_array[0];
                String time_chris = date_array[1];
                String[] date_array_new = date_chris.split("-");
                // The date is expected as year-month-day. If it has fewer than three parts, the
                // fields stay empty and the tokens in the format are replaced with nothing.
                if (date_array_new.length > 2) {
                    year_str = date_array_new[0];
                    month_str = date_array_new[1];
                    day_str = date_array_new[2];
                }
                String[] time_array_new = time_chris.split(":");
                if (time_array_new.length > 1) {
                    hour_str = time_array_new[0];
                    minutes_str = time_array_new[1];
                }

                // For date parts y, m and d and a format "dd/mm/yyyy", the text becomes "d/m/y",
                // and then " hh:mm" from the time is appended. Seconds are dropped.
                date_with_format = date_with_format.replace("dd", day_str);
                date_with_format = date_with_format.replace("mm", month_str);
                date_with_format = date_with_format.replace("yyyy", year_str);
                date_with_format = String.format(Locale.US, "%s %s:%s", date_with_format, hour_str, minutes_str);
                correct_date_time = date_with_format;
            }
        }

        date.setText(correct_date_time);
        pick_up_address.setText(full_address);

        // An empty destination is shown as "-" so that the label always has a value.
        if (!call.getDestination().equals("")) {
            destination.setText(Html.fromHtml(localized_string(getContext(), getContext().getString(R.string.calls_destination), call.getDestination())));
        } else {
            destination.setText(Html.fromHtml(localized_string(getContext(), getContext().getString(R.string.calls_destination), "-")));
        }

        // The road-number line is shown only when the call has a road number other than 0.
        // Otherwise it is given "-" and hidden with GONE, so it takes no space in the row.
        if (!call.getRoadNo().equals("") && !call.getRoadNo().equals(0)) {
            roadno.setVisibility(View.VISIBLE);
            roadno.setText(Html.fromHtml(localized_string(getContext(), getContext().getString(R.string.calls_roadno), call.getRoadNo().toString())));
        } else {
            roadno.setText(Html.fromHtml(localized_string(getContext(), getContext().getString(R.string.calls_roadno), "-")));
            roadno.setVisibility(View.GONE);
        }
        // The call's result text is placed under the taxis label as it is, with no parsing.
        taxis_list.setText(Html.fromHtml(localized_string(getContext(), getContext().getString(R.string.calls_taxis), call.getResult())));
        price.setText(Html.fromHtml(localized_string(getContext(), getContext().getString(R.string.calls_price), final_price_string)));

        String d_rate = "";
        String t_rate = "";
        // Both an empty string and the literal text "null" count as no rating. A rating such as
        // "3.6" is rounded by "%.0f" and shown as "Car 4☆".
        if (!call.getRating_taxi().isEmpty() && !call.getRating_taxi().equals("null")) {
            Float rate = Float.parseFloat(call.getRating_taxi());
            t_rate = String.format(Locale.US, "Car %.0f", rate);
            t_rate += "☆";
        }
        if (!call.getRating_driver().isEmpty() && !call.getRating_driver().equals("null")) {
            Float rate = Float.parseFloat(call.getRating_driver());
            d_rate = String.format(Locale.US, "Driver %.0f", rate);
            d_rate += "☆";
        }

        String full_rate = "-";
        // The combined rating is shown only when both the car and the driver ratings exist. If
        // either one is missing, the label stays "-".
        if (!d_rate.equals("") && !t_rate.equals("")) {
            full_rate = String.format(Locale.US, "%s %s", t_rate, d_rate);

        }
        // Rating stays available, at full opacity, only while the combined rating is "-". Once
        // both ratings exist, the button is disabled and dimmed to 0.7 alpha.
        if (full_rate.equals("-")) {
            rate_call.setEnabled(true);
            rate_call.setAlpha(1.0f);
        } else {
            rate_call.setEnabled(false);
            rate_call.setAlpha(0.7f);
        }
        rating.setText(Html.fromHtml(localized_string(getContext(), getContext().getString(R.string.calls_rating), full_rate)));

        // Listeners are set again on every bind so that they capture this call and position,
        // rather than those of the call the recycled view showed earlier.
        if (enable_buttons) {

            repeat_call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("LanleZa", "Repeat call clicked " + String.valueOf(position));
                    // Asks for confirmation before repeating. The message lists the pickup
                    // address, the road number when it is not 0, and the destination, in the same
                    // layout order that localized_string uses.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(getContext().getString(R.string.repeat_call))
                            .setMessage(Html.fromHtml(get_repeat_alert_message(getContext(), full_address, call.getRoadNo(), call.getDestination())))
                            .setPositiveButton(getContext().getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The call object is the final one captured when this row was
                                    // bound, so the repeated call is the one this row showed when
                                    // it was clicked.
                                    repeat_call_function(call);
                                }
                            })
                            .setNegativeButton(getContext().getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // User cancelled the dialog
                                }
                            })
                            .setCancelable(false)
                            .create()
                            .show();
                }
            });

            rate_call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("LanleZa", "Rate call clicked " + String.valueOf(position));
                    // Filled by the response listener and then read by the chooser dialog, which
                    // is why it is final and created anew for each click.
                    final ArrayList<Driver> drivers = new ArrayList<>();
                    // Each click sends on the app's one Volley queue.
                    queue_request = Comms.requestQueue(getContext());
                    JSONObject params = new JSONObject();

                    try {
                        // Asks the server for the drivers on this call, with action "get". The
                        // token and email are URI-encoded before they are stored in the
                        // parameters.
                        params.put("calltype", "rate");
                        params.put("token", Uri.encode(UserProfileHandler.token(getContext())));
                        params.put("callid", call.getCallID());
                        params.put("email", Uri.encode(UserProfileHandler.email(getContext())));
                        params.put("action", "get");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (params.toString() != null) {
                        // The first '&' of the converted parameters becomes '?', so the parameter
                        // string can be appended straight after the base URL and postfix as a
                        // query.
                        String stringParams = JsonParamsToString.convertToString(params).replaceFirst("&", "?");
                        String web_server_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getContext()), ServerSettingHandler.postfix_url(getContext()));
                        String url = web_server_url;
                        url = url + stringParams;
                        Log.i("LanleZa", "Rating get URL: " + web_server_url);
                        // The loader is a static dialog shared through MapContainerFragment. It is
                        // shown here and dismissed in each success branch and in the error
                        // listener, so it never stays up after a reply.
                        MapContainerFragment.loader.setTitle(getContext().getString(R.string.loading));
                        MapContainerFragment.loader.setMessage(getContext().getString(R.string.wait_while_loading));
                        MapContainerFragment.loader.show();
                        StringRequest myReq = new StringRequest(Request.Method.GET, url,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        Log.i("LanleZa", "post response: " + response);
                                        // Success is judged only by "OK" appearing anywhere in the
                                        // body. The rest of the body is then read as
                                        // CRLF-separated lines.
                                        if (response.contains("OK")) {
                                            String[] confirmed_data = response.split("\\r\\n");
                                            Log.i("LanleZa", "confirmed data is size: " + confirmed_data.length);
                                            // The loop starts at 1, so the first line, which
                                            // carries the status, is never read as a driver. Empty
                                            // lines are skipped.
                                            for (int i = 1; i < confirmed_data.length; i++) {
                                                Log.i("LanleZa", String.format(Locale.US, "driver %d : %s: ", i, confirmed_data[i]));
                                                if (confirmed_data[i].isEmpty()) continue;
                                                String[] driver_details = confirmed_data[i].split("~");
                                                // A line must split on "~" into at least five fields
                                                // to become a Driver. Shorter lines are dropped
                                                // without notice, and any fields beyond the fifth
                                                // are ignored.
                                                if (driver_details.length > 4) {
                                                    Driver driver = new Driver(driver_details[0], driver_details[1], driver_details[2], driver_details[3], driver_details[4]);
                                                    drivers.add(driver);
                                                }
                                            }
                                            MapContainerFragment.loader.dismiss();
                                            if (drivers.size() > 0) {
                                                // Each choice reads "taxi number, name", and its
                                                // index matches the Driver at the same index in
                                                // drivers. This is what lets the click handler use
                                                // which directly.
                                                final String[] for_alert = new String[drivers.size()];
                                                for (int i = 0; i < drivers.size(); i++) {
                                                    for_alert[i] = String.format(Locale.US, "%s %s", drivers.get(i).getTaxi_num(), drivers.get(i).getName());
                                                }
                                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                                builder.setTitle(getContext().getString(R.string.select_driver_to_rate))
                                                        .setItems(for_alert, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                Log.i("LanleZa", String.format("callid: %s id: %s taxino: %s", call.getCallID(), drivers.get(which).getId(), drivers.get(which).getTaxi_num()));

                                                                // Passing callid, taxino and dirverid to Ratedialogfragment
                                                                Bundle bundle = new Bundle();
                                                                // RateDialogFragment receives the call id, the
                                                                // driver id and the taxi number under these keys.
                                                                // The rating itself happens in that fragment.
                                                                bundle.putString("call_id", call.getCallID());
                                                                bundle.putString("driver_id", drivers.get(which).getId());
                                                                bundle.putString("taxino", drivers.get(which).getTaxi_num());

                                                                RateDialogFragment newFragment = new RateDialogFragment();
                                                                newFragment.setArguments(bundle);
                                                                newFragment.show(custom_context.getFragmentManager(), "rate_dialog");
                                                            }
                                                        })
                                                        .setNegativeButton(getContext().getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                // User cancelled the dialog
                                                            }
                                                        })
                                                        .setCancelable(false)
                                                        .create()
                                                        .show();
                                            } else {
                                                // An OK reply with no usable driver lines gets the
                                                // same not-available dialog as a reply without OK.
                                                MapContainerFragment.loader.dismiss();
                                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                                builder.setTitle(getContext().getString(R.string.rating_not_available))
                                                        .setMessage(getContext().getString(R.string.call_not_available_for_rating))
                                                        .setNegativeButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                // User cancelled the dialog
                                                            }
                                                        })
                                                        .setCancelable(false)
                                                        .create()
                                                        .show();
                                            }
                                        } else {
                                            MapContainerFragment.loader.dismiss();
                                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                            builder.setTitle(getContext().getString(R.string.rating_not_available))
                                                    .setMessage(getContext().getString(R.string.call_not_available_for_rating))
                                                    .setNegativeButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            // User cancelled the dialog
                                                        }
                                                    })
                                                    .setCancelable(false)
                                                    .create()
                                                    .show();
                                        }
                                    }

                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.i("LanleZa", "post response error: " + error);
                                MapContainerFragment.loader.dismiss();
                                // On a network or server error the loader is dismissed and a short
                                // toast is shown. No dialog appears.
                                Toast.makeText(getContext(), getContext().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();

                            }

                        }
                        );
                        queue_request.add(myReq);
                    }
                }
            });

            call_row_favorite_call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // GeoY is used as the latitude and GeoX as the longitude, so the favourite
                    // marks the call's pickup point.
                    Favorite favorite = new Favorite(new LatLng(Double.valueOf(call.getGeoY()), Double.valueOf(call.getGeoX())), Favorite.FavoriteType.GENERAL);
                    Intent intent = new Intent("gr.lanleza.client.CREATE_FAVORITE_ACTION");
                    intent.putExtra("moveToLoc", true);
                    intent.putExtra("favoriteKey", favorite);

                    // The synchronous send runs the registered receivers for this action before
                    // the side bar is toggled on the next line.
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcastSync(intent);

                    NavigationDrawerFragment.change_visibility_side_bar();
                }
            });


            // The pay button is disabled when the result mentions "cancelled" in any letter case,
            // or when the row has any price text other than "-". That includes the no-payment-info
            // text.
            if (result.toLowerCase().contains("cancelled") || !final_price_string.equals("-")) {
                Log.i("LanleZa", "result: " + result + " final_price_string: " + final_price_string);
                pay_call.setAlpha(0.7f);
                pay_call.setEnabled(false);
            } else {
                pay_call.setAlpha(1.0f);
                pay_call.setEnabled(true);
            }

            pay_call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("LanleZa", "Pay call clicked " + String.valueOf(position));
                    // Paying does not use the row's data directly. The server details for the call
                    // are fetched first, and the flow continues in GetCallDetailsTaskCompleted.
                    get_details(call.getCallID());
                }
            });

            contact_driver.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("LanleZa", "Contact driver call clicked " + String.valueOf(position));
                    Log.i("LanleZa", "Call ID for the selected contact: " + call.getCallID());
                    final ArrayList<Driver> drivers = new ArrayList<>();
                    queue_request = Comms.requestQueue(getContext());
                    // These are the same "rate"/"get" parameters that the rate button sends. Here
                    // they are used to list the drivers who took part in the call so the user can
                    // contact one.
                    JSONObject params = new JSONObject();

                    try {
                        params.put("calltype", "rate");
                        params.put("token", Uri.encode(UserProfileHandler.token(getContext())));
                        params.put("callid", call.getCallID());
                        params.put("email", Uri.encode(UserProfileHandler.email(getContext())));
                        params.put("action", "get");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (params.toString() != null) {
                        String stringParams = JsonParamsToString.convertToString(params).replaceFirst("&", "?");
                        String web_server_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getContext()), ServerSettingHandler.postfix_url(getContext()));
                        String url = web_server_url;
                        url = url + stringParams;
                        Log.i("LanleZa", "Rating get URL (for getting drivers participated on call): " + web_server_url);
                        MapContainerFragment.loader.setTitle(getContext().getString(R.string.loading));
                        MapContainerFragment.loader.setMessage(getContext().getString(R.string.wait_while_loading));
                        MapContainerFragment.loader.show();
                        StringRequest myReq = new StringRequest(Request.Method.GET, url,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        Log.i("LanleZa", "post response: " + response);
                                        if (response.contains("OK")) {
                                            String[] confirmed_data = response.split("\\r\\n");
                                            Log.i("LanleZa", "confirmed data is size: " + confirmed_data.length);
                                            for (int i = 1; i < confirmed_data.length; i++) {
                                                Log.i("LanleZa", String.format(Locale.US, "driver %d : %s: ", i, confirmed_data[i]));
                                                if (confirmed_data[i].isEmpty()) continue;
                                                String[] driver_details = confirmed_data[i].split("~");
                                                if (driver_details.length > 4) {
                                                    Driver driver = new Driver(driver_details[0], driver_details[1], driver_details[2], driver_details[3], driver_details[4]);
                                                    drivers.add(driver);
                                                }
                                            }
                                            MapContainerFragment.loader.dismiss();
                                            if (drivers.size() > 0) {
                                                final String[] for_alert = new String[drivers.size()];
                                                for (int i = 0; i < drivers.size(); i++) {
                                                    for_alert[i] = String.format(Locale.US, "%s %s", drivers.get(i).getTaxi_num(), drivers.get(i).getName());
                                                }
                                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                                builder.setTitle(getContext().getString(R.string.select_driver_to_contact))
                                                        .setItems(for_alert, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                Log.i("LanleZa", String.format(Locale.US, "callid: %s id: %s taxino: %s", call.getCallID(), drivers.get(which).getId(), drivers.get(which).getTaxi_num()));
                                                                // Sends the message through MapContainerFragment,
                                                                // using the chosen driver's taxi number, this call's
                                                                // id and the fixed argument "1".
                                                                MapContainerFragment.send_message_to_driver(drivers.get(which).getTaxi_num(), call.getCallID(), "1");
                                                            }
                                                        })
                                                        .setNegativeButton(getContext().getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                // User cancelled the dialog
                                                            }
                                                        })
                                                        .setCancelable(false)
                                                        .create()
                                                        .show();
                                            } else {
                                                MapContainerFragment.loader.dismiss();
                                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                                builder.setTitle(getContext().getString(R.string.contact_not_available))
                                                        .setMessage(getContext().getString(R.string.call_not_available_for_contact))
                                                        .setNegativeButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                // User cancelled the dialog
                                                            }
                                                        })
                                                        .setCancelable(false)
                                                        .create()
                                                        .show();
                                            }
                                        } else {
                                            MapContainerFragment.loader.dismiss();
                                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                            builder.setTitle(getContext().getString(R.string.contact_not_available))
                                                    .setMessage(getContext().getString(R.string.call_not_available_for_contact))
                                                    .setNegativeButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            // User cancelled the dialog
                                                        }
                                                    })
                                                    .setCancelable(false)
                                                    .create()
                                                    .show();
                                        }
                                    }

                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.i("LanleZa", "post response error: " + error);
                                MapContainerFragment.loader.dismiss();
                                Toast.makeText(getContext(), getContext().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                            }

                        }
                        );
                        queue_request.add(myReq);
                    }
                }
            });
        }

        // INVISIBLE is used rather than GONE, so disabled controls keep their space and the row
        // layout does not shift between server settings.
        if (!ServerSettingHandler.contactDriverEnabled(getContext())) {
            contact_driver.setVisibility(View.INVISIBLE);
        } else {
            contact_driver.setVisibility(View.VISIBLE);
        }
        // Turning off payment hides the price label along with the pay button. Likewise, turning
        // off rating hides the rating label along with the rate button.
        if (!ServerSettingHandler.paymentEnabled(getContext())) {
            pay_call.setVisibility(View.INVISIBLE);
            price.setVisibility(View.INVISIBLE);
        } else {
            pay_call.setVisibility(View.VISIBLE);
            price.setVisibility(View.VISIBLE);
        }
        if (!ServerSettingHandler.ratingEnabled(getContext())) {
            rate_call.setVisibility(View.INVISIBLE);
            rating.setVisibility(View.INVISIBLE);
        } else {
            rate_call.setVisibility(View.VISIBLE);
            rating.setVisibility(View.VISIBLE);
        }

        // Return the completed view to render on screen
        convertView.setTag("call_row_" + String.valueOf(position));
        return convertView;
    }

    /**
     * Turns a past call into new call data and switches the app into waiting-for-taxi mode. It
     * repeats the pickup address, city, coordinates and road number, and sends one taxi, one
     * passenger, an empty note and an empty destination.
     */
    public void repeat_call_function(Call call) {

        // Every comma and dot is removed from the coordinates before saving, so a value such as
        // "12.345" is stored as "12345".
        String lon = call.getGeoX().replace(",", "").replace(".", "");
        String lat = call.getGeoY().replace(",", "").replace(".", "");
        JSONObject params = new JSONObject();
        try {
            params.put("pick_up_address", call.getRoadName());
            params.put("pick_up_city", call.getMunicipality());
            params.put("note", "");
            params.put("pick_up_long", lon);
            params.put("pick_up_lat", lat);
            params.put("taxis_num", "1");
            params.put("pass_num", "1");
            params.put("destination", "");
            params.put("adjusted_address_num", call.getRoadNo().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The data is saved only if at least one key went in before any JSONException. If the
        // first put failed, nothing is saved.
        if (params.length() != 0) {
            CallDataHandler.save_call_taxi_data(getContext(), params);
        }
        Log.i("LanleZa", "Place call clicked");
        SharedPreferences shared_preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Both flags are cleared before the map switches mode, so the waiting mode starts as a
        // normal request rather than an appointment.
        shared_preferences.edit().putBoolean("get_taxis_flag", false).apply();
        shared_preferences.edit().putBoolean("is_appointment", false).apply();
        // The map fragment is found by its "map_container_fragment" tag. If it is not attached,
        // only a log line is written, but the side bar is still toggled below.
        Fragment map_frag = custom_context.getFragmentManager().findFragmentByTag("map_container_fragment");
        if (map_frag != null) {
            MapContainerFragment df = (MapContainerFragment) map_frag;
            df.change_to_waiting_taxi_mode();
        } else {
            Log.i("LanleZa", "map_frag is null");
        }
        NavigationDrawerFragment.change_visibility_side_bar();
        Log.i("LanleZa", "repeat call: get_taxis_flag");
    }

    /**
     * Each call creates a new task with this adapter as its listener, then runs it with the user's
     * token, the call id and an empty final argument.
     */
    private void get_details(String call_id) {
        get_call_details_task = new GetCallDetailsTask(this);
        get_call_details_task.executeWithToken(getContext(), UserProfileHandler.token(getContext()), call_id, "");
    }

    @Override
    public void GetCallDetailsTaskCompleted(JSONObject json) {
        Log.i("LanleZa", "GetCallDetailsTaskCompleted: " + json.toString());
        try {
            JSONArray callInfo = json.getJSONArray("callInfo");
            if (callInfo.length() > 1) {
                Log.i("LanleZa", String.format("GetCallDetailsTaskCompleted (multiple calls): %s", json.toString()));
                // The choices are labelled only by their index, "Call: 0", "Call: 1" and so on, so
                // which maps straight to the index in callInfo.
                final String[] for_alert = new String[callInfo.length()];
                for (int i = 0; i < callInfo.length(); i++) {
                    for_alert[i] = String.format("Call: %d", i);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getContext().getString(R.string.select_call_to_pay))
                        .setItems(for_alert, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.i("LanleZa", String.format("Call: %d Clicked", which));
                                try {
                                    pay(callInfo.getJSONObject(which));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                        .setNegativeButton(getContext().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User cancelled the dialog
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();

            } else {
                Log.i("LanleZa", String.format("GetCallDetailsTaskCompleted (one call): %s", json.toString()));
                JSONObject singe_call = callInfo.getJSONObject(0);
                pay(singe_call);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void GetCallDetailsTaskFailedWithError(String error) {
        Log.i("LanleZa", "GetCallDetailsTaskFailedWithError: " + error);
    }

    /**
     * Decides from payment_status and taxiStatus whether to open the payment dialog. If either key
     * is missing or not an int, the JSONException is logged and nothing is shown.
     */
    public void pay(JSONObject call_details) {
        try {
            Integer payment_status = call_details.getInt("payment_status");
            Integer taxiStatus = call_details.getInt("taxiStatus");

            switch (payment_status) {
                case 0: //not yet paid
                    // Only the taxiStatus values 3 and 254 open the payment dialog while
                    // payment_status is 0. Any other value shows the taxi-not-picked-up alert
                    // instead.
                    if (taxiStatus == 3 || taxiStatus == 254) {
                        //Push call_details to the payment fragment
                        Bundle bundle = new Bundle();
                        bundle.putString("call_details", call_details.toString());
                        // The dialog is stored in the static CallsFragment.pay_dialogFragment
                        // before it is shown, and it receives the full details JSON as a string
                        // under "call_details".
                        CallsFragment.pay_dialogFragment = new PayDialogFragment();
                        CallsFragment.pay_dialogFragment.setArguments(bundle);
                        CallsFragment.pay_dialogFragment.show(custom_context.getFragmentManager(), "pay_dialog");
                    } else { //call not yet completed
                        new AlertDialog.Builder(getContext())
                                .setTitle(getContext().getString(R.string.alert))
                                .setMessage(getContext().getString(R.string.taxi_not_picked_up))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // do nothing
                                    }
                                })
                                .setCancelable(false)
                                .create()
                                .show();
                    }
                    break;
                case 1://already paid
                    new AlertDialog.Builder(getContext())
                            .setTitle(getContext().getString(R.string.alert))
                            .setMessage(getContext().getString(R.string.already_paid_call))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                            /* User clicked on OK */
                                }
                            })
                            .setCancelable(false)
                            .create()
                            .show();
                    break;
                // A payment_status other than 0 or 1 does nothing at all.
                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an HTML "label: value" pair with the label in bold. On API 17 and above with a
     * right-to-left layout the order is reversed. For example, "Price" and "-" give "<b>Price:</b>
     * -" left to right and "- <b>:Price</b>" right to left.
     */
    private String localized_string(Context context, String first_string, String second_string) {
        String s;
        // Layout direction only exists from API 17, so older devices always get the left-to-right
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Code for Jelly Bean and above
            Configuration config = context.getResources().getConfiguration();
            if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                s = String.format(Locale.US, "%s <b>:%s</b>", second_string, first_string);
            } else {
                s = String.format(Locale.US, "<b>%s:</b> %s", first_string, second_string);
            }
        } else {
            s = String.format(Locale.US, "<b>%s:</b> %s", first_string, second_string);
        }
        return s;
    }

    /**
     * Builds the HTML body of the repeat dialog, with lines joined by <br/>. The road-number line
     * appears only when RoadNo is not 0, and the comparison unboxes RoadNo, so a null value would
     * throw.
     */
    private String get_repeat_alert_message(Context context, String full_address, Integer RoadNo, String destination) {
        String s;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Code for Jelly Bean and above
            Configuration config = context.getResources().getConfiguration();
            if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                // Right to left, each line is "value <b>:label</b>", which mirrors the order used
                // by localized_string.
                if (RoadNo == 0) {
                    s = String.format(Locale.US, "%s <b>:%s</b> <br/> %s <b>:%s</b>", full_address, context.getString(R.string.pickup_word), destination, context.getString(R.string.app_destination));
                } else {
                    s = String.format(Locale.US, "%s <b>:%s</b> <br/> %s <b>:%s</b> <br/> %s <b>:%s</b>", full_address, context.getString(R.string.pickup_word), RoadNo.toString(), context.getString(R.string.calls_roadno), destination, context.getString(R.string.app_destination));
                }
            } else {
                // Left to right, each line is "<b>label:</b> value". Pickup comes first, then the
                // optional road number, then the destination.
                if (RoadNo == 0) {
                    s = String.format(Locale.US, "<b>%s:</b> %s <br/> <b>%s:</b> %s", context.getString(R.string.pickup_word), full_address, context.getString(R.string.app_destination), destination);
                } else {
                    s = String.format(Locale.US, "<b>%s:</b> %s <br/> <b>%s:</b> %s <br/>  <b>%s:</b> %s", context.getString(R.string.pickup_word), full_address, context.getString(R.string.calls_roadno), RoadNo.toString(), context.getString(R.string.app_destination), destination);
                }
            }
        } else {
            // Below API 17 the left-to-right layout is always used, exactly as in the branch
            // above.
            if (RoadNo == 0) {
                s = String.format(Locale.US, "<b>%s:</b> %s <br/> <b>%s:</b> %s", context.getString(R.string.pickup_word), full_address, context.getString(R.string.app_destination), destination);
            } else {
                s = String.format(Locale.US, "<b>%s:</b> %s <br/> <b>%s:</b> %s <br/>  <b>%s:</b> %s", context.getString(R.string.pickup_word), full_address, context.getString(R.string.calls_roadno), RoadNo.toString(), context.getString(R.string.app_destination), destination);
            }
        }
        return s;
    }


}
