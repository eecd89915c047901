package com.example.kostas.lanleza;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import definitions.CallDataHandler;
import definitions.CallUnexpectedKilled;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import interfaces.GetCallDetailsIF;
import java.util.ArrayList;
import java.util.Locale;
import map.MapWrapper;
import map.MapWrapperMapFragment;
import misc.ConvertToMd5;
import misc.JsonParamsToString;
import objects.CallResult;
import objects.Taxi;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that places a taxi call and polls the server for its result. It then shows the coming
 * taxis, or goes back to the default map mode when no taxi is found, the call is invalid or the
 * timeout runs out.
 */
public class MapContainerFragment extends Fragment implements GetCallDetailsIF,  MapWrapperMapFragment.OnMapReadyListener

{

    String call_id;

    public static ArrayList<CallResult> call_results_array;

    public static RequestQueue queue_request;
    public static ProgressDialog loader;


    ArrayList<Taxi> coming_taxi_array_list;

    ArrayList<String> coming_taxis_arrivated;

    Boolean active_taxi_handler;

    LinearLayout call_results_container;
    LinearLayout completed_linear_top;

    LinearLayout bottom_coming_view;
    RelativeLayout bottom_bar_main;
    ImageView iq_marker;
    ImageView bottom_bar_menu;
    LinearLayout type_selected_linear;
    ImageView bottom_bar_filter;

    private String selected_car_type;

    LinearLayout complete_linear_button;

    EditText map_search;

    ListView call_results_list;
    SharedPreferences shared_preferences;
    Boolean active_taxi_positions_handler;

    MapWrapper map_2;

    Boolean finished_get_call_results;
    long call_result_millisecs;


    public void get_points_task(int actiontype , int points , String actionID)
    {
        // This local queue hides the static queue_request. Every points request gets a fresh
        // queue, while call requests share the static one.
        RequestQueue queue_request = Volley.newRequestQueue(getActivity());

        String web_server_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getActivity()), "Campains.aspx");

        String url = web_server_url + "?tp=credit&token=" + UserProfileHandler.token(getActivity()) + "&actype="+actiontype;

        // "-1" means no action id, so no acID parameter is added. actionID must not be null.
        if ( ! actionID.equals("-1"))
            url += "&acID=" + actionID;




        Log.i("Campaigns", "Get Points url: " + web_server_url);



        JsonObjectRequest stringRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        debug("Response of Get Points: " + response);

                        // 9999 makes a failed parse of resultCode fall into the default branch. If
                        // resultCode parses but pts is missing, the success branch runs with 0
                        // points.
                        int claim_status = 9999;

                        int claimed_points = 0;

                        try {

                            claim_status  = response.getInt("resultCode");

                            claimed_points = response.getInt("pts");


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        switch (claim_status)
                        {
                            case 0:

                                debug("SUCCESS");

                                // Success is only shown when campaigns are enabled; otherwise it
                                // is just logged.
                                if (ServerSettingHandler.campaignsEnabled(getActivity()))
                                {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setTitle(getResources().getString(R.string.congratulations_text))
                                            .setMessage(String.format(Locale.US, getResources().getString(R.string.won_number_of_points), String.format(Locale.US, "%d", claimed_points)))
                                            .setNegativeButton(getResources().getString(R.string.THANKS), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {



                                                }
                                            }).setCancelable(false).create().show();

                                    won_points_notification(String.format(Locale.US, "%d", claimed_points));
                                }


                                break;

                            default:
                                debug("ERROR");

                                break;



                        }




                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                debug("Error Response: " + error);

            }


        });
        queue_request.add(stringRequest);



    }




    /**
     * Clears the coming-taxi state and the result list, restores the search and filter controls,
     * and unlocks the drawer. It then switches polling back from taxi positions to nearby taxis.
     */
    public void restore_to_default_mode()
    {

        bottom_coming_view.setVisibility(View.INVISIBLE);


        coming_taxi_array_list.clear();

        coming_taxis_arrivated.clear();
        iq_marker.setVisibility(View.VISIBLE);

        call_results_list.setAdapter(null);

        map_2.clear();

        bottom_bar_menu.setVisibility(View.VISIBLE);
        // With no car type chosen the filter button is shown, otherwise the selected-type bar is
        // shown. selected_car_type must not be null.
        if (selected_car_type.equals(""))
            bottom_bar_filter.setVisibility(View.VISIBLE);
        else
            type_selected_linear.setVisibility(View.VISIBLE);
        bottom_bar_main.setBackgroundResource(R.drawable.yellow_bar);


        complete_linear_button.setVisibility(View.INVISIBLE);


        map_search.setVisibility(View.VISIBLE);

        call_results_container.setVisibility(View.GONE);

        completed_linear_top.setVisibility(View.GONE);


        // Both flags are written to preferences before get_near_by_interval is started.
        active_taxi_positions_handler = false;
        shared_preferences.edit().putBoolean("get_taxi_positions_flag",false).apply();

        NavigationDrawerFragment.lock_unlock(0);



        active_taxi_handler = true;
        shared_preferences.edit().putBoolean("get_taxis_flag",true).apply();

        get_near_by_interval();


    }



    public void request_taxis()
    {


        // Each field is read on its own, and a missing key keeps its default. The defaults are ""
        // for most fields, "1" for passenger count and "0" for the adjusted address number.
        String temp_adress = "";
        try {
            if (CallDataHandler.call_taxi_data(getActivity()).getString("destination") != null)
                temp_adress = CallDataHandler.call_taxi_data(getActivity()).getString("destination");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        String temp_long = "";
        try {
            if (CallDataHandler.call_taxi_data(getActivity()).getString("pick_up_long") != null)
                temp_long = CallDataHandler.call_taxi_data(getActivity()).getString("pick_up_long");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        String temp_lat = "";
        try {
            if (CallDataHandler.call_taxi_data(getActivity()).getString("pick_up_lat") != null)
                temp_lat = CallDataHandler.call_taxi_data(getActivity()).getString("pick_up_lat");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        String taxi_num = "";
        try {
            if (CallDataHandler.call_taxi_data(getActivity()).getString("taxis_num") != null)
                taxi_num = CallDataHandler.call_taxi_data(getActivity()).getString("taxis_num");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        String tempdestination = "";
        try {
            if (CallDataHandler.call_taxi_data(getActivity()).getString("destination") != null)
                tempdestination = CallDataHandler.call_taxi_data(getActivity()).getString("destination");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        String temp_passenger_num = "1";
        try {
            if (CallDataHandler.call_taxi_data(getActivity()).getString("pass_num") != null)
                temp_passenger_num = CallDataHandler.call_taxi_data(getActivity()).getString("pass_num");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        String dest_lng = "";
        try {
            if (CallDataHandler.call_taxi_data(getActivity()).getString("dest_lng") != null)
                dest_lng = CallDataHandler.call_taxi_data(getActivity()).getString("dest_lng");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        String dest_lat = "";
        try {
            if (CallDataHandler.call_taxi_data(getActivity()).getString("dest_lat") != null)
                dest_lat = CallDataHandler.call_taxi_data(getActivity()).getString("dest_lat");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        String send_car_type;

        // An empty selected_car_type means no type was chosen and is sent as "-1". It must not be
        // null.
        if (selected_car_type.equals(""))
            send_car_type = "-1";
        else
            send_car_type = selected_car_type;


        String temp_note = "";
        try {
            if (CallDataHandler.call_taxi_data(getActivity()).getString("note") != null)
                temp_note = CallDataHandler.call_taxi_data(getActivity()).getString("note");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        String adjusted_address_num = "0";
        try {
            if (CallDataHandler.call_taxi_data(getActivity()).getString("adjusted_address_num") != null)
                adjusted_address_num = CallDataHandler.call_taxi_data(getActivity()).getString("adjusted_address_num");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        long timeStampObj = System.currentTimeMillis();
        // The client call id is the MD5 of the current time in milliseconds, so two calls made in
        // the same millisecond get the same id. It is saved so that get_call_results sends the
        // same id back.
        String clientcallid = ConvertToMd5.md5(String.valueOf(timeStampObj)); // md5 of the current timestamp

        shared_preferences.edit().putString("clientcallid", clientcallid).apply();


        JSONObject params = new JSONObject();
        try {
            params.put("dev", "Android");
            params.put("tp", "sc");
            // Text values are Uri-encoded before they go into the query. Coordinates, taxi count,
            // vehicle type and passenger count are sent as they are.
            params.put("cp", Uri.encode(UserProfileHandler.mobile(getActivity())));
            params.put("rnm", Uri.encode(CallDataHandler.pick_up_address(getActivity())));
            params.put("mn", Uri.encode(CallDataHandler.pick_up_city(getActivity())));
            params.put("rn", Uri.encode(adjusted_address_num));
            params.put("cm", Uri.encode(temp_note));
            params.put("gx", temp_long);
            params.put("gy", temp_lat);
            params.put("ir", "f");
            debug("Taxis Num: " + taxi_num);
            params.put("tn", taxi_num);
            params.put("calltype", "call");
            params.put("token", Uri.encode(UserProfileHandler.token(getActivity())));
            params.put("dn", Uri.encode(tempdestination));
            params.put("pn", Uri.encode(UserProfileHandler.fname(getActivity()) + " " + UserProfileHandler.sname(getActivity())));
            params.put("vt", send_car_type);
            params.put("pi", "-1");
            params.put("gcm", Uri.encode(UserProfileHandler.gcm_id(getActivity())));
            params.put("pass_no", temp_passenger_num);
            params.put("bp", "f");
            params.put("clientcallid", Uri.encode(clientcallid));

            // Destination coordinates are sent only when both are non-empty.
            if (dest_lat.length()>0 && dest_lng.length()>0)
            {
                params.put("dest_lat", dest_lat);
                params.put("dest_lng", dest_lng);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


        debug("Long: " + temp_long);
        debug("Lat: " + temp_lat);

        if (params.toString()!=null) {

            String stringParams = JsonParamsToString.convertToString(params);

            // The first '&' becomes '?' so the parameters can be appended to the base URL as a
            // query. For example, "&tp=sc&dev=Android" turns into "?tp=sc&dev=Android".
            stringParams = stringParams.replaceFirst("&", "?");

            String web_server_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getActivity()), ServerSettingHandler.postfix_url(getActivity()));

            String url = web_server_url;


            url += stringParams;

            loader.setTitle(getResources().getString(R.string.sending_request));

            loader.setMessage(getResources().getString(R.string.wait_while_loading));
            loader.show();

            final String finalTaxi_num = taxi_num;
            StringRequest myReq = new StringRequest(Request.Method.GET,url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response)
                {
                    debug("post response: " + response);

                    // Any response containing "OK" counts as confirmed. The call id is taken from
                    // the second CRLF-separated line of the body.
                    if (response.contains("OK"))
                    {
                        loader.setMessage(getResources().getString(R.string.wait_while_loading));
                        loader.show();



                        String[] confirmed_data = response.split("\\r\\n");


                        call_id = "";

                        call_id = confirmed_data[1];
                        debug("call_id: " + call_id);



                        // This time starts the window that get_call_results_again checks. It is
                        // saved together with the call id outside this fragment.
                        call_result_millisecs = System.currentTimeMillis();


                        CallUnexpectedKilled.save_killed_call_id(getActivity(),call_id);
                        CallUnexpectedKilled.save_killed_time(getActivity(),call_result_millisecs);


                        get_call_results(finalTaxi_num);

                    }
                    else
                    {
                        loader.dismiss();



                        save_empty_killed_call();

                        restore_to_default_mode();

                    }




                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    debug("post response error: " + error);



                }
            }


            );


            // With zero retries Volley sends the call request at most once, so a slow server
            // cannot receive the same taxi call twice. A timeout of 0 is handed on to the
            // connection as its timeout value.
            int DEFAULT_TIMEOUT_MS = 0;
            int DEFAULT_MAX_RETRIES = 0;
            float DEFAULT_BACKOFF_MULT = 1f;

            myReq.setRetryPolicy(new DefaultRetryPolicy(
                    DEFAULT_TIMEOUT_MS,
                    DEFAULT_MAX_RETRIES,
                    DEFAULT_BACKOFF_MULT));

            queue_request.add(myReq);

        }

    }

    public void get_call_results(final String taxi_num_temp)
    {
        // Stays false while a result request is in flight. Every branch that ends or hands off
        // polling sets it back to true, except the branch that moves to change_to_taxis_coming.
        finished_get_call_results = false;

        String tempdestination = "";
        try {
            if (CallDataHandler.call_taxi_data(getActivity()).getString("destination") != null)
                tempdestination = CallDataHandler.call_taxi_data(getActivity()).getString("destination");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reuses the client call id stored by request_taxis, or "" if none was stored.
        String clientcallid = shared_preferences.getString("clientcallid","");


        JSONObject params = new JSONObject();

        try {
            params.put("tp", "cr_json");
            params.put("cids", call_id);
            params.put("calltype", "call");
            params.put("token", Uri.encode(UserProfileHandler.token(getActivity())));
            params.put("dn", Uri.encode(tempdestination));
            params.put("txN", taxi_num_temp);
            params.put("clientcallid", Uri.encode(clientcallid));

        } catch (JSONException e) {
            e.printStackTrace();
        }





        if (params.toString()!=null)
        {

            String stringParams = JsonParamsToString.convertToString(params);

            stringParams = stringParams.replaceFirst("&", "?");

            String web_server_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getActivity()), ServerSettingHandler.postfix_url(getActivity()));

            String url = web_server_url;

            url += stringParams;

            debug("cr_json: " + url);


            JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>()
                    {
                        @Override
                        public void onResponse(JSONObject response)
                        {

                            debug("Response of Call_Results: " + response);

                            hide_problem_connection();


                            // A status of 0 stops polling, 2 polls again within the window, and
                            // any other value is read as a Results array.
                            if (response!=null && response.has("response"))
                            {
                                // If "response" cannot be read as an int, -1 falls through to the
                                // Results branch.
                                Integer response_status=-1;
                                try {
                                    response_status = response.getInt("response");
                                } catch (JSONException e) {
                                    e.printStackTrace();

                                }

                                switch (response_status)
                                {
                                    case 0:

                                        debug("Stop");

                                        finished_get_call_results = true;

                                        break;

                                    case 2:


                                        debug("get_call_results Again");

                                        finished_get_call_results = true;



                                        get_call_results_again(taxi_num_temp);






                                        break;

                                    default:

                                        debug("Get Taxi Array");


                                        try {
                                            JSONArray results_array = response.getJSONArray("Results");


                                            if (results_array==null)
                                            {



                                                debug("Null results array");


                                                did_not_find_car();



                                            }
                                            else if (results_array.length()==0)
                                            {

                                                debug("No taxis in array,get_call_results Again");




                                                // An empty Results array polls again directly, not
                                                // through get_call_results_again. This path never
                                                // checks the timeout window, so polling goes on for
                                                // as long as the server keeps returning empty
                                                // arrays.
                                                get_call_results(taxi_num_temp);



                                            }
                                            else
                                            {

                                                debug("Find Taxis,so procceed with data (ShowConfirmation) ");


                                                // call_results_array is static, so clearing it here
                                                // also affects every other holder of that list.
                                                call_results_array.clear();

                                                Boolean call_res_valid = true;

                                                for (int i = 0; i < results_array.length(); i++) {

                                                    int call_res = results_array.getJSONObject(i).getInt("call_res");

                                                    // A call_res of 30 in any element throws away every
                                                    // result gathered so far and ends the call.
                                                    if (results_array.getJSONObject(i).getInt("call_res") == 30)
                                                    {
                                                        call_res_valid = false;
                                                        debug("call_res (call_res) not valid");
                                                        call_results_array.clear();
                                                        break;
                                                    }
                                                    // An element with an empty taxi field likewise
                                                    // invalidates the whole response, not just that
                                                    // element.
                                                    if (!results_array.getJSONObject(i).getString("taxi").isEmpty())
                                                    {

                                                        String taxiNo = results_array.getJSONObject(i).getString("taxi");
                                                        debug("cr_json not empty taxi");

                                                        String lic_no = results_array.getJSONObject(i).getString("lic_no");
                                                        String model = results_array.getJSONObject(i).getString("model");
                                                        String call_ID = results_array.getJSONObject(i).getString("call_ID");
                                                        String driverID = results_array.getJSONObject(i).getString("driverid");
                                                        // Image URLs are built from the server base URL plus
                                                        // the id. For example, driverid 12 gives
                                                        // "<base>Images/Driver_12.jpg".
                                                        String driver_image_url = String.format(Locale.US, "%sImages/Driver_%s.jpg", ServerSettingHandler.web_server_url(getActivity()), driverID);

                                                        String car_image_url = String.format(Locale.US, "%sImages/Taxi_%s.jpg", ServerSettingHandler.web_server_url(getActivity()), taxiNo);
                                                        String driver_fname = results_array.getJSONObject(i).getString("FName");
                                                        String driver_lname = results_array.getJSONObject(i).getString("LName");
                                                        String driver_phone = results_array.getJSONObject(i).getString("phone");


                                                        CallResult callResult = new CallResult(taxiNo, lic_no, model, "", 1, call_ID, driver_image_url, car_image_url, driver_fname, driver_lname, driver_phone,driverID);

                                                        call_results_array.add(callResult);
                                                    }
                                                    else
                                                    {
                                                        debug("cr_json empty taxi");
                                                        call_res_valid = false;
                                                        debug("call_res (taxi) not valid");
                                                        call_results_array.clear();
                                                        break;

                                                    }
                                                }




                                                // The loop either fills the list or breaks out with
                                                // the list cleared. A valid list moves on to the
                                                // coming-taxis view, and an invalid one stops
                                                // polling and resets the screen.
                                                if (!call_res_valid)
                                                {
                                                    debug("Stop Everything, called from call_res_valid!=valid");

                                                    finished_get_call_results = true;


                                                    hide_problem_connection();


                                                    debug("Not anymore");
                                                    loader.setTitle("No Taxi Available");
                                                    loader.dismiss();


                                                    did_not_find_car();





                                                }
                                                else if (call_results_array.size()>0)
                                                {
                                                    debug("Procceed to the nex step, called from call_res_valid==valid and taxis > 0");

                                                    change_to_taxis_coming();

                                                }
                                                else
                                                {
                                                    debug("Make the same call again, called from call_res_valid==valid and zero taxis");

                                                    finished_get_call_results = true;

                                                    get_call_results_again(taxi_num_temp);

                                                }



                                            }
                                        } catch (JSONException e) {
                                            // On a parse error the partial list is cleared and a
                                            // toast is shown. Polling is not resumed from here.
                                            e.printStackTrace();
                                            call_results_array.clear();
                                            Toast.makeText(getActivity(), getResources().getText(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                        }





                                        break;

                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    debug("Error Response: " + error);

                    // A network error shows the connection banner and retries within the window.
                    // The next response that arrives hides the banner again.
                    show_problem_connection();

                    finished_get_call_results = true;



                    get_call_results_again(taxi_num_temp);




                }
            });
            queue_request.add(req);

        }
    }

    /**
     * Clears the saved call and returns the map to its default mode.
     */
    public void did_not_find_car()
    {



        save_empty_killed_call();


        restore_to_default_mode();
    }

    /**
     * Polls again only while the window from call_result_millisecs is still open. Otherwise it
     * dismisses the loader and treats the call as unanswered.
     */
    public void get_call_results_again(String taxi_num_temp)
    {
        long now_time_millisecs = System.currentTimeMillis();

        // The polling window is cancelCallTimeout seconds, counted from when the call was
        // confirmed. For example, with a timeout of 60 a retry 45,000 ms after confirmation polls
        // again, while one at 61,000 ms gives up. Retries are issued at once, with no delay
        // between them.
        if (now_time_millisecs - call_result_millisecs <= (ServerSettingHandler.cancelCallTimeout(getActivity())*1000))
        {
            long dif = (now_time_millisecs - call_result_millisecs)/1000;

            debug("Difference: " + dif);

            get_call_results(taxi_num_temp);
        }
        else
        {
            hide_problem_connection();


            debug("Not anymore");
            loader.setTitle("No Taxi Available");
            loader.dismiss();



            did_not_find_car();
        }


    }



}
