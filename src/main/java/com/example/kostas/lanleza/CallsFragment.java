/*
 * Shows the user's recent taxi calls, fetched from the server with Volley, as a selectable list.
 * onCreateView builds the views and a request queue, then calls get_calls_history at once; ticking
 * or unticking the checkbox calls it again. get_calls_history empties the list, sends a GET whose
 * query string carries the token and filters, and on success fills a new CallsAdapter with only
 * the calls whose IsRantevou is false. The selected row lives in the static position_selected,
 * which a row click sets and each refresh resets to -1. onDestroyView cancels this fragment's
 * pending requests and stops the queue.
 */
package com.example.kostas.lanleza;

import Adapters.CallsAdapter;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import java.util.ArrayList;
import java.util.Locale;

import misc.JsonParamsToString;

import objects.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallsFragment extends Fragment{

    FrameLayout rootView;
    ListView calls_list;
    ArrayList<Call> calls;
    CallsAdapter calls_adapter;
    RequestQueue queue_request;
    /**
     * Static, so it outlives a single fragment instance; -1 means no row is selected.
     */
    public static int position_selected;
    ProgressBar progress_bar;
    public static CheckBox visible_or_not;
    public static DialogFragment pay_dialogFragment;
    String prev_clicked_tag;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Reset on every view creation because the static value would otherwise carry a selection
        // over from an earlier view.
        position_selected = -1;
        prev_clicked_tag = "";
        calls = new ArrayList<Call>();


        rootView = (FrameLayout) inflater.inflate(R.layout.fragment_calls, container, false);
        progress_bar = (ProgressBar) rootView.findViewById(R.id.call_progress_bar);

        // A new queue is made on each view creation, since onDestroyView stops the previous one.
        queue_request = Volley.newRequestQueue(getActivity());
        queue_request.start();

        calls_list = (ListView) rootView.findViewById(R.id.calls_list);
        get_calls_history();

        visible_or_not = (CheckBox) rootView.findViewById(R.id.visible_or_not_calls);
        // The checked state is not read: any toggle clears the selection and reloads the whole
        // history.
        visible_or_not.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.i("LanleZa", "refresh");
                position_selected = -1;
                get_calls_history();
            }
        });

        calls_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Marks the row as checked in the ListView and records its index for the adapter's
                // rebind.
                calls_list.setItemChecked(position, true);
                position_selected = position;
                // The adapter shows the buttons on the selected row only, so the rows are bound again.
                calls_adapter.notifyDataSetChanged();
            }
        });

        return rootView;
    }

    /**
     * Must run after onCreateView has set progress_bar, calls_list and queue_request, since it
     * uses all three.
     */
    public void get_calls_history(){
        progress_bar.setVisibility(View.VISIBLE);
        // Emptying the shared list and notifying the existing adapter, if there is one, hides the
        // old rows while the request runs; on the first load there is no adapter yet.
        calls.clear();
        if(calls_adapter != null){
            calls_adapter.notifyDataSetChanged();
        }
        JSONObject params = new JSONObject();
        try {
            params.put("calltype", "call");
            params.put("tp", "lc");
            params.put("callid", -1);
            // The token is URI-encoded before it goes into the parameters because it ends up
            // inside the query string.
            params.put("token", Uri.encode(UserProfileHandler.token(getActivity())));
            params.put("top", 20);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }


        if(params.toString()!=null)
        {


            // The first '&' in the converted parameter string becomes '?', so the result can be
            // appended straight to the server URL as its query.
            String stringParams = JsonParamsToString.convertToString(params).replaceFirst("&", "?");
            // Server address and postfix are joined with Locale.US so the formatting does not
            // depend on the device locale.
            String web_server_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getActivity()), ServerSettingHandler.postfix_url(getActivity()));
            String url = web_server_url  + stringParams;
            // the full url carries the user token, so only the server part is logged
            Log.i("LanleZa", "lc: " + web_server_url);

            JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.i("LanleZa", "Response of Call_Results: " + response);
                            try {
                                // Any status string containing "OK" counts as success; anything
                                // else shows the generic error toast.
                                if (response.getString("status").contains("OK")) {
                                    // An empty Calls array shows a non-cancelable alert whose OK
                                    // button only closes it, and the list stays empty.
                                    if(response.getJSONArray("Calls").length() > 0){
                                        JSONArray calls_json = response.getJSONArray("Calls");
                                        for(int i = 0; i < calls_json.length(); i++){
                                            // Each field read with getString or getBoolean throws
                                            // JSONException if it is absent, which ends the loop
                                            // and shows the error toast from the catch block.
                                            String CallID = calls_json.getJSONObject(i).getString("CallID");
                                            String date = calls_json.getJSONObject(i).getString("date");
                                            String RoadName = calls_json.getJSONObject(i).getString("RoadName");
                                            String Municipality = calls_json.getJSONObject(i).getString("Municipality");
                                            Boolean IsRantevou = calls_json.getJSONObject(i).getBoolean("IsRantevou");
                                            String Result = calls_json.getJSONObject(i).getString("Result");
                                            String Destination = calls_json.getJSONObject(i).getString("Destination");
                                            String rating_driver = calls_json.getJSONObject(i).getString("rating_driver");
                                            String rating_taxi = calls_json.getJSONObject(i).getString("rating_taxi");
                                            String payment = calls_json.getJSONObject(i).getString("payment");
                                            String lon = calls_json.getJSONObject(i).getString("GeoX");
                                            String lat = calls_json.getJSONObject(i).getString("GeoY");
                                            // RoadNo is optional and stays 0 when the server
                                            // leaves it out.
                                            Integer RoadNo = 0;
                                            if(calls_json.getJSONObject(i).has("RoadNo")){
                                                RoadNo = calls_json.getJSONObject(i).getInt("RoadNo");
                                            }
                                            Log.i("LanleZa", "lc RoadNo: " + RoadNo);

                                            Call call = new Call(CallID, date, RoadName, Municipality, IsRantevou, Result, Destination, rating_driver, rating_taxi, payment, lon, lat, RoadNo);
                                            // Appointment calls are built but dropped, so a reply
                                            // with only appointments leaves the list empty without
                                            // the no-previous-calls alert.
                                            if(!IsRantevou){
                                                calls.add(call);
                                            }
                                        }
                                        // The response can arrive after the view is gone;
                                        // getView() being null then skips touching the list.
                                        if(calls.size() > 0 && getView() != null){
                                            // A fresh adapter is created on each successful load,
                                            // wrapping the same calls list that the next refresh
                                            // clears.
                                            calls_adapter = new CallsAdapter(getActivity(), R.layout.call_row, calls);
                                            calls_list.setAdapter(calls_adapter);
                                        }
                                    } else{
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        builder.setTitle(getResources().getString(R.string.alert)).setMessage(getResources().getString(R.string.no_previous_calls))
                                                .setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {


                                                    }
                                                })
                                                .setCancelable(false).create().show();
                                    }

                                } else {
                                    Log.i("LanleZa", getResources().getString(R.string.something_went_wrong));
                                    Toast.makeText(getActivity(), getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(getActivity(), getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();


                            }
                            // Hidden after both the success path and a JSON parse failure, since
                            // both fall through to here.
                            progress_bar.setVisibility(View.GONE);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network or HTTP failures hide the spinner and show a fixed English message
                    // instead of the string resource used elsewhere.
                    progress_bar.setVisibility(View.GONE);
                    Log.i("LanleZa", "Error Response: " + error);
                    Toast.makeText(getActivity(), "Something went wrong", Toast.LENGTH_SHORT).show();
                }
            });
            // add it to the RequestQueue
            req.setTag(this);
            // The tag set just above lets onDestroyView cancel this request with cancelAll(this).
            queue_request.add(req);
        }

    }



    /**
     * Detaching the adapter and cancelling tagged requests keeps late responses from working on a
     * destroyed view; the stopped queue is replaced in the next onCreateView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        calls_list.setAdapter(null);
        queue_request.cancelAll(this);
        queue_request.stop();
        Log.i("LanleZa", "On destroy");


    }





}
