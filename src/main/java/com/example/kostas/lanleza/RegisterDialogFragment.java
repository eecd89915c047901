/*
 * Collects the sign-up fields, builds a GET request against the configured server and sends it
 * through a Volley queue that lives from onCreateView to onDestroyView. The phone prefix and
 * country start from LogInFragment's values, and tapping the flag or prefix opens
 * ChooseCountryDialogFragment. Tapping the referred text fetches a referrer list and stores the
 * picked id and name in refID and refName, which register adds to the request. On resultCode 0 the
 * response is saved as the profile, the login form is filled when its views exist, and the dialog
 * closes.
 */
package com.example.kostas.lanleza;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import Adapters.ReferrersAdapter;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;
import misc.CheckIfValidText;
import misc.ConvertToMd5;
import objects.Referrer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Registers a new user: phone with its country prefix, name, e-mail, password and who referred
 * the user. A registered user is saved and filled into the login form.
 */
public class RegisterDialogFragment extends DialogFragment {
    /**
     * Static fields shared across instances and reachable from other classes; each onCreateView
     * overwrites them with the new dialog's views and defaults.
     */
    public static String country_iso;
    public static TextView number_prefix;
    public static ImageView flag_image;
    public static String refID;
    public static String refName;
    public static TextView account_referred;

    EditText mobile_text, first_name_text, last_name_text, email_text, pass_text;
    RequestQueue queue_request;

    /**
     * Shared error handler for both requests; it shows a toast only while the fragment still has
     * an activity, because a reply can arrive after the fragment is detached, when getString would
     * fail.
     */
    private final Response.ErrorListener show_error = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_fragment_register, container, false);
        // Each dialog builds its own queue, which is stopped again in onDestroyView.
        queue_request = Volley.newRequestQueue(getActivity());
        queue_request.start();

        number_prefix = (TextView) rootView.findViewById(R.id.register_number_prefix);
        flag_image = (ImageView) rootView.findViewById(R.id.register_flag_image);
        account_referred = (TextView) rootView.findViewById(R.id.register_referred);
        mobile_text = (EditText) rootView.findViewById(R.id.register_mobile);
        first_name_text = (EditText) rootView.findViewById(R.id.register_first_name);
        last_name_text = (EditText) rootView.findViewById(R.id.register_last_name);
        email_text = (EditText) rootView.findViewById(R.id.register_email);
        pass_text = (EditText) rootView.findViewById(R.id.register_pass);

        country_iso = LogInFragment.telephone_iso;
        // Copies the login form's prefix text; when that form's prefix view is null the prefix
        // starts empty.
        number_prefix.setText(LogInFragment.telephone_prefix != null ? LogInFragment.telephone_prefix.getText() : "");
        // Resets any referrer chosen in an earlier dialog, since these fields are static; without
        // a new pick no refID is sent.
        refID = null;
        refName = getString(R.string.how_did_you_find_us);
        account_referred.setText(refName);

        View.OnClickListener choose_country = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putInt("who_called", 1);
                ChooseCountryDialogFragment country_fragment = new ChooseCountryDialogFragment();
                country_fragment.setArguments(bundle);
                country_fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
                country_fragment.show(getFragmentManager(), "choose_country_dialog_fragment_register");
            }
        };
        flag_image.setOnClickListener(choose_country);
        number_prefix.setOnClickListener(choose_country);
        account_referred.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                get_referrers();
            }
        });

        ((Button) rootView.findViewById(R.id.register_button_send)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // register runs only when is_empty_field returns true for each of mobile, password
                // and first name; last name and e-mail are not checked here.
                if (CheckIfValidText.is_empty_field(getActivity(), mobile_text.getText().toString())
                        && CheckIfValidText.is_empty_field(getActivity(), pass_text.getText().toString())
                        && CheckIfValidText.is_empty_field(getActivity(), first_name_text.getText().toString())) {
                    register();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.log_in_set_input), Toast.LENGTH_SHORT).show();
                }
            }
        });
        ((Button) rootView.findViewById(R.id.register_button_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Stops the queue's dispatchers once the views are gone, so queued requests are no longer
        // sent.
        if (queue_request != null) {
            queue_request.stop();
        }
        super.onDestroyView();
    }

    private String server_url() {
        // Base URL plus its postfix, both from ServerSettingHandler; each request's query string
        // is appended to this.
        return String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getActivity()), ServerSettingHandler.postfix_url(getActivity()));
    }

    /** Asks the server who may have referred the user and lets the user pick one. */
    private void get_referrers() {
        String url = server_url() + "?calltype=referrers_json&sid=" + getString(R.string.server_id);
        queue_request.add(new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                final ArrayList<Referrer> referrers = new ArrayList<>();
                JSONArray list = response.optJSONArray("Referrers");
                // A missing Referrers array yields an empty list, and the chooser then opens with
                // no rows.
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONObject item = list.optJSONObject(i);
                    referrers.add(new Referrer(item.optString("id"), item.optString("name")));
                }
                // Parsing runs first, but the chooser needs an activity, so a reply arriving after
                // detachment is dropped.
                if (getActivity() == null) {
                    return;
                }
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.how_did_you_find_us)
                        .setAdapter(new ReferrersAdapter(getActivity(), R.layout.referrer_row, referrers), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the tapped row's index in referrers, the same list the
                                // adapter shows.
                                refID = referrers.get(which).getId();
                                refName = referrers.get(which).getName();
                                account_referred.setText(refName);
                            }
                        })
                        .create()
                        .show();
            }
        }, show_error));
    }

    private void register() {
        final String mobile = mobile_text.getText().toString();
        final String pass = pass_text.getText().toString();
        // The prefix is sent without its plus sign, so +30 goes as 30.
        String prefix = number_prefix.getText().toString().replace("+", "");
        // User-typed values are URL-encoded and the password goes only as its ConvertToMd5 hash;
        // lang is the resource locale's toString, such as en_US.
        String url = server_url() + "?calltype=registerV2&phone=" + android.net.Uri.encode(mobile)
                + "&pass=" + ConvertToMd5.md5(pass)
                + "&prefix=" + android.net.Uri.encode(prefix)
                + "&fname=" + android.net.Uri.encode(first_name_text.getText().toString())
                + "&sname=" + android.net.Uri.encode(last_name_text.getText().toString())
                + "&email=" + android.net.Uri.encode(email_text.getText().toString())
                + "&country=" + android.net.Uri.encode(country_iso == null ? "" : country_iso)
                + "&lang=" + getResources().getConfiguration().locale.toString()
                + "&sid=" + getString(R.string.server_id);
        // The gcm parameter is added only when a non-empty stored id exists.
        if (!UserProfileHandler.gcm_id(getActivity()).equals("")) {
            url += "&gcm=" + UserProfileHandler.gcm_id(getActivity());
        }
        // Set only after the user picks a row from the referrer list.
        if (refID != null) {
            url += "&refID=" + android.net.Uri.encode(refID);
        }
        queue_request.add(new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (getActivity() == null) {
                    return;
                }
                // A reply without resultCode gives 9999, which falls into the generic error
                // message below.
                int result = response.optInt("resultCode", 9999);
                if (result == 0) {
                    UserProfileHandler.save_user_profile(getActivity(), response);
                    // The typed password is also stored as entered, alongside the profile taken
                    // from the response.
                    UserProfileHandler.save_user_open_pass(getActivity(), pass);
                    // Filled only when LogInFragment's mobile view exists, so a registration
                    // opened without the login form still saves the profile and closes.
                    if (LogInFragment.mobile_text != null) {
                        LogInFragment.mobile_text.setText(mobile);
                        LogInFragment.pass_text.setText(pass);
                        LogInFragment.telephone_prefix.setText(number_prefix.getText());
                        LogInFragment.telephone_iso = country_iso;
                    }
                    Toast.makeText(getActivity(), getString(R.string.register_completed), Toast.LENGTH_LONG).show();
                    dismiss();
                } else {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.alert))
                            .setMessage(getString(result == -1 ? R.string.mobile_already_in_use : R.string.something_went_wrong))
                            .setPositiveButton(android.R.string.ok, null)
                            .create()
                            .show();
                }
            }
        }, show_error));
    }
}
