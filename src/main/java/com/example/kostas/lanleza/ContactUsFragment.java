/*
 * Fetches the dispatch centres from the web server with one Volley GET request and fills three
 * lists from the answer: phone numbers, contact page addresses and email addresses. The request
 * queue is created and started with the view and stopped when the view is destroyed. The progress
 * bar shows from the moment the request is queued until an answer or an error arrives. Answers
 * that come after the view is gone are ignored, and each list keeps a value once and drops empty
 * ones via add_once.
 */
package com.example.kostas.lanleza;

import Adapters.ContactUsAdapter;

import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * How to reach the dispatch centres: their phone numbers, contact pages and email addresses from
 * centers_json, one ContactUsAdapter list each (type 1 dials, 2 opens the page, 3 writes a mail).
 */
public class ContactUsFragment extends Fragment {

    /**
     * One queue per view, living from onCreateView to onDestroyView.
     */
    RequestQueue queue_request;
    ProgressBar progress_bar;
    ListView phones_list, web_list, mail_list;
    /**
     * These lists are kept across calls to get_contacts; add_once stops a repeated fetch from
     * listing a value twice.
     */
    ArrayList<String> phones, webs, mails;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_contact_us, container, false);
        progress_bar = (ProgressBar) rootView.findViewById(R.id.contact_us_progress_bar);
        phones_list = (ListView) rootView.findViewById(R.id.contact_us_phones_list);
        web_list = (ListView) rootView.findViewById(R.id.contact_us_web_list);
        mail_list = (ListView) rootView.findViewById(R.id.contact_us_mail_list);
        phones = new ArrayList<String>();
        webs = new ArrayList<String>();
        mails = new ArrayList<String>();

        queue_request = Volley.newRequestQueue(getActivity());
        queue_request.start();
        // The fetch starts as soon as the views are found, so the lists fill in asynchronously
        // after the view is returned.
        get_contacts();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (queue_request != null) {
            // Stopping the queue halts its dispatching when the view goes away; the callbacks also
            // return early when getView() is null.
            queue_request.stop();
        }
    }

    public void get_contacts() {
        progress_bar.setVisibility(View.VISIBLE);
        JSONObject params = new JSONObject();
        try {
            params.put("calltype", "centers_json");
            params.put("tp", "acct");
            // The token is URI-encoded before it goes into the query, so characters such as '&' or
            // '=' in it cannot split it into other parameters.
            params.put("token", Uri.encode(UserProfileHandler.token(getActivity())));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Turning the first '&' into '?' makes the parameter string begin the query, so it can be
        // appended straight to the server address.
        String stringParams = JsonParamsToString.convertToString(params).replaceFirst("&", "?");
        String web_server_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getActivity()), ServerSettingHandler.postfix_url(getActivity()));
        Log.i("LanleZa", "contact us: " + web_server_url);

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, web_server_url + stringParams, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i("LanleZa", "Response of centers_json on ContactUsFragment: " + response);
                        // The fragment's view may be gone by the time the answer arrives, and
                        // touching its widgets then would fail.
                        if (getView() == null) {
                            return;
                        }
                        progress_bar.setVisibility(View.GONE);
                        try {
                            // resultCode 0 is taken as success; any other code, or a missing field
                            // that makes getInt or getJSONArray throw, shows the generic error
                            // toast.
                            if (response.getInt("resultCode") == 0) {
                                JSONArray centers = response.getJSONArray("Centers");
                                for (int i = 0; i < centers.length(); i++) {
                                    JSONObject center = centers.getJSONObject(i);
                                    add_once(phones, center.optString("phoneno"));
                                    add_once(webs, center.optString("contact_us_url"));
                                    add_once(mails, center.optString("email"));
                                }
                                // Adapters are set only after the loop, so each list appears once
                                // with the values of all centres merged.
                                phones_list.setAdapter(new ContactUsAdapter(getActivity(), R.layout.contact_us_row, phones, 1));
                                web_list.setAdapter(new ContactUsAdapter(getActivity(), R.layout.contact_us_row, webs, 2));
                                mail_list.setAdapter(new ContactUsAdapter(getActivity(), R.layout.contact_us_row, mails, 3));
                            } else {
                                Toast.makeText(getActivity(), getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity(), getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("LanleZa", "Error Response: " + error);
                if (getView() == null) {
                    return;
                }
                progress_bar.setVisibility(View.GONE);
                Toast.makeText(getActivity(), getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
            }
        });
        queue_request.add(req);
    }

    /** Centres often share a number or an address; each is listed once, empty values not at all. */
    static void add_once(ArrayList<String> list, String value) {
        // optString yields "" for a missing key and "null" for a JSON null, so neither is listed;
        // for example, centres with phoneno A, A and none give the single entry A.
        if (!value.equals("") && !value.equals("null") && !list.contains(value)) {
            list.add(value);
        }
    }
}
