package com.example.kostas.lanleza;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.animation.AlphaAnimation;
import android.widget.EditText;
import android.widget.Toast;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.model.LatLng;
import definitions.CitiesHandler;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import interfaces.GetCallDetailsIF;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import map.MapWrapperMapFragment;
import misc.JsonParamsToString;
import objects.CallResult;
import objects.City;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tasks.GetCallDetailsTask;

/**
 * Loads the city list from the server, fetches call details for payment, and reverse-geocodes the
 * map centre into the search field.
 */
public class MapContainerFragment extends Fragment implements GetCallDetailsIF, MapWrapperMapFragment.OnMapReadyListener{

    EditText map_search;

    /**
     * This must be set before get_cities_json runs, since the request is added to it directly.
     */
    public static RequestQueue queue_request;

    private Geocoder geocoder;
    boolean moved_map;
    List<Address> current_address_results = new ArrayList<Address>();

    ArrayList<City> cities_list;

    //Payment Dialog
    public static PayDialogFragment pay_dialogFragment;

    //Calls and Payments
    private GetCallDetailsTask get_call_details_task;
    public static ArrayList<CallResult> call_results_array;

//JSON CITIES
    public void get_cities_json(){

        // Requests the centers list with the user's token, then stores the parsed cities through
        // CitiesHandler.
        JSONObject params = new JSONObject();
        try {
            params.put("calltype", "centers_json");
            params.put("tp", "acct");
            // The token goes into the URL query, so it is URI-encoded here.
            params.put("token", Uri.encode(UserProfileHandler.token(getActivity())));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (params.toString()!= null) {

            // Only the first "&" becomes "?", so the query string starts there and later pairs
            // keep their "&" separators.
            String stringParams = JsonParamsToString.convertToString(params).replaceFirst("&", "?");
            String web_server_url= String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getActivity()), ServerSettingHandler.postfix_url(getActivity()));
            String url = web_server_url + stringParams;
            // the full url carries the user's token, so only the server part is logged
            debug("cities list: " + web_server_url);

            JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            debug("Response of centers_json on MapContainerFragment: " + response);
                            try {
                                // A non-zero resultCode skips parsing, but the save below still
                                // runs on whatever cities_list already holds.
                                if (response.getInt("resultCode") == 0) {
                                    JSONArray Centers = response.getJSONArray("Centers");
                                    String id;
                                    String name;
                                    String phone;
                                    String email;
                                    Boolean support_sms;
                                    Boolean support_internet;
                                    String contact_us_url;

                                    for (int i = 0; i < Centers.length(); i++) {
                                        // Every key is required. One missing or mistyped field
                                        // throws, which jumps past the save below. Cities added
                                        // before that entry stay in cities_list, but nothing is
                                        // stored.
                                        id = Centers.getJSONObject(i).getString("id");
                                        name = Centers.getJSONObject(i).getString("city");
                                        phone = Centers.getJSONObject(i).getString("phoneno");
                                        email = Centers.getJSONObject(i).getString("email");
                                        support_sms = Centers.getJSONObject(i).getBoolean("support_sms");
                                        support_internet = Centers.getJSONObject(i).getBoolean("support_internet");
                                        contact_us_url = Centers.getJSONObject(i).getString("contact_us_url");

                                        debug("id: " + id + " name: "+ name + " phone: " + phone + " email: " + email + " support_sms: " + support_sms + " support_internet: " + support_internet + " contact_us_url: " + contact_us_url);


                                        City city = new City(id, name, phone, email, support_sms, support_internet, contact_us_url);

                                        cities_list.add(city);
                                    }
                                }

                                if(cities_list.size()>0) {
                                    JSONArray cities_jArray = new JSONArray();
                                    for (City temp : cities_list) {
                                        // The stored form keeps id, name, both support flags and
                                        // contact_us_url. Phone and email are not saved.
                                        JSONObject j = new JSONObject();
                                        try {

                                            j.put("id", temp.getCityID());
                                            j.put("name", temp.getName());
                                            j.put("support_sms", temp.getSupport_sms());
                                            j.put("support_internet", temp.getSupport_internet());
                                            j.put("contact_us_url", temp.getContact_url());

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        cities_jArray.put(j);
                                    }
                                    debug("Parsed Cities list: " + cities_list.toString());
                                    // The list is saved only when it holds at least one city, so
                                    // an empty reply never overwrites stored cities.
                                    CitiesHandler.save_cities(getActivity(), cities_jArray);

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(getActivity(), getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();

                            }
                            // This runs after success and after a parse failure, logging whatever
                            // is currently stored.
                            debug("retrive stored jArray2 : " + CitiesHandler.cities_jArray(getActivity()));

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    debug("Error Response: " + error);
                    // On a network error nothing is stored and no parsing happens.
                    Toast.makeText(getActivity(), "Something went wrong", Toast.LENGTH_SHORT).show();
                }

            });

            // add the request object to the queue to be executed
            queue_request.add(req);
        }


    }

    //CallResult for Payment
    @Override
    public void GetCallDetailsTaskCompleted(JSONObject json) {
        // callInfo must be present, or the JSONException is only printed and no dialog appears.
        debug("GetCallDetailsTaskCompleted: " + json.toString());
        try {
            final JSONArray callInfo = json.getJSONArray("callInfo");
            // Only a count above one opens the chooser. The else branch also catches an empty
            // callInfo, where getJSONObject(0) throws and nothing is shown.
            if (callInfo.length() > 1) {
                debug(String.format("GetCallDetailsTaskCompleted (multiple calls): %s", json.toString()));
                String[] for_alert = new String[callInfo.length()];
                for (int i = 0; i < callInfo.length(); i++) {
                    // Labels are zero-based ("Call: 0", "Call: 1", ...), so the clicked index maps
                    // directly onto callInfo.
                    for_alert[i] = String.format("Call: %d", i);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.select_call_to_pay))
                        .setItems(for_alert, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The 'which' argument contains the index position
                                // of the selected item

                                debug(String.format("Call: %d Clicked", which));
                                try {
                                    pay(callInfo.getJSONObject(which));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                        .setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // User cancelled the dialog
                            }
                        })
                        .setCancelable(false)
                        .create().show();


            } else {
                debug(String.format("GetCallDetailsTaskCompleted (one call): %s", json.toString()));
                JSONObject singe_call = callInfo.getJSONObject(0);
                pay(singe_call);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void GetCallDetailsTaskFailedWithError(String error) {
        debug("GetCallDetailsTaskFailedWithError: " + error);

    }
    public void get_cost_from_server(){
        String car_ids_string="";
        String call_ids_string="";
        String driver_ids_string="";

        // This builds comma-joined lists with no trailing comma. For example, taxi numbers 12 and
        // 34 give "12,34". An empty array gives empty strings. call_results_array must be
        // non-null.
        for(int i = 0; i< call_results_array.size(); i++){
            car_ids_string = car_ids_string + call_results_array.get(i).getTaxi_no();
            if(i < call_results_array.size()-1 )
            {car_ids_string =  car_ids_string + ",";}
            call_ids_string = call_ids_string + call_results_array.get(i).getTaxi_call_id();
            if(i < call_results_array.size()-1 )
            {call_ids_string =  call_ids_string + ",";}
            driver_ids_string = driver_ids_string + call_results_array.get(i).getDriver_id();
            if(i < call_results_array.size()-1 )
            {driver_ids_string =  driver_ids_string + ",";}
        }
        debug(String.format("get_cost_from_server callIds: %s taxiIds: %s driverIds: %s", call_ids_string, car_ids_string, driver_ids_string));
        get_call_details_task = new GetCallDetailsTask(this);
        // Passing this as the listener routes the result back through GetCallDetailsTaskCompleted
        // or GetCallDetailsTaskFailedWithError.
        get_call_details_task.executeWithToken(getActivity(), UserProfileHandler.token(getActivity()), call_ids_string, "");
    }


    /**
     * This shows either the payment dialog or an alert for one call's JSON. A missing
     * payment_status or taxiStatus throws and shows nothing.
     */
    public void pay(JSONObject call_details){
        try {
            Integer payment_status = call_details.getInt("payment_status");
            Integer taxiStatus = call_details.getInt("taxiStatus");


            switch (payment_status){
                case 0:
                    // The payment dialog opens only for taxiStatus 3 or 254. Any other status with
                    // payment_status 0 gets the not-picked-up alert.
                    if(taxiStatus == 3 || taxiStatus==254 ) {
                        Bundle bundle = new Bundle();
                        // The call is handed over as its JSON text under "call_details" in the
                        // fragment arguments.
                        bundle.putString("call_details", call_details.toString());
                        // The static field always points at the most recently shown payment
                        // dialog.
                        pay_dialogFragment = new PayDialogFragment();
                        pay_dialogFragment.setArguments(bundle);
                        pay_dialogFragment.show(getFragmentManager(), "pay_dialog");
                    }else {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(getResources().getString(R.string.alert))
                                .setMessage(getResources().getString(R.string.taxi_not_picked_up))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        //No payment
                                    }})
                                .setCancelable(false)
                                .create().show();
                    }
                    break;
                case 1:

                        new AlertDialog.Builder(getActivity())
                                .setTitle(getResources().getString(R.string.alert))
                                .setMessage(getResources().getString(R.string.already_paid_call))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        //No payment
                                    }})
                                .setCancelable(false)
                                .create().show();


                    break;
                // Any payment_status other than 0 or 1 shows nothing.
                default:

                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

//GEOCODER TASK
    // Request an address based on user's position
    class geocodeMarker extends AsyncTask<LatLng, Void, Address>
    {
        private long initiated_timestamp;
        private AlphaAnimation anim;

        // refresh address geocodeMarker
        @Override
        protected void onPreExecute(){
            debug("geocodeMarker onPreExecute");
            initiated_timestamp = System.currentTimeMillis();
            // The no-address text stays visible until onPostExecute replaces it.
            map_search.setText(R.string.no_address);
        }

        // retrieve geocodeMarker
        @Override
        protected void onPostExecute(Address address){
            debug("geocodeMarker onPostExecute address: " + address);
            // Both branches flag the map as moved and refresh car types and the nearest taxi time.
            // Only the displayed text differs, so a failed lookup still triggers the refresh.
            if(address != null){
                map_search.setText(formatAddress(address));
                moved_map=true;
                refresh_car_types();
                time_to_nearest_taxi();
            }else{
                map_search.setText(R.string.no_address);
                moved_map=true;
                refresh_car_types();
                time_to_nearest_taxi();
            }
        }

        @Override
        protected void onCancelled(){
        }

        // get geocodeMarker from background thread
        @Override
        protected Address doInBackground(LatLng... arg0) {
            Address address = null;

            // Only the first LatLng is used, so execute must be given at least one.
            LatLng map_center = arg0[0];
            double map_center_lat = map_center.latitude;
            double map_center_long = map_center.longitude;

            debug("map_center_lat: " + map_center_lat + " map_center_long: " + map_center_long);

            // Resetting to null first means a failed lookup (IOException) cannot leave an earlier
            // lookup's results in place to be read below.
            current_address_results = null;
            try {		// request 1 result for the specified lat/lon query
                // Only one result is requested, and only index 0 is read below.
                current_address_results = geocoder.getFromLocation(map_center_lat, map_center_long, 1);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if(current_address_results != null && current_address_results.size()>0){
                address = current_address_results.get(0);
                debug("lat: " + map_center_lat + " long: " + map_center_long);
            }
            return address;
        }
    }

}
