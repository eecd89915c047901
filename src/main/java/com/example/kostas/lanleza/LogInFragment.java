/*
 * Shows the sign-in screen and sends login and forgotten-password requests to the configured web
 * server as Volley GET calls. The phone, password, dialing-prefix and flag fields are filled from
 * the stored user profile, and each flag image opens a ChooseCountryDialogFragment tagged with its
 * own who_called value. log_in and forgot_password build a URL from the field values, the device
 * locale and string resources, then show the shared non-cancelable loader. Each maps the server's
 * resultCode to an alert, and a login with code 0 saves the profile and opens MapActivity.
 * onResume can log in automatically by clicking the login button when both fields hold text and
 * the profile allows autologin.
 */
package com.example.kostas.lanleza;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.squareup.picasso.Picasso;

import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import java.util.Locale;

import misc.CheckIfValidText;
import misc.ConvertToMd5;

import objects.Country;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view fields are set in onCreateView and used again by onResume and the click handlers.
 * onResume therefore relies on onCreateView having run first, which the fragment lifecycle
 * ensures.
 */
public class LogInFragment extends Fragment {
    View rootView;
    /**
     * These fields are public static, so every instance shares them and they hold the views of the
     * most recent onCreateView call. language_iso and telephone_iso hold the stored language tag
     * and country code that the flags were drawn from.
     */
    public static String language_iso;
    public static ImageView language_flag_image;
    public static Button login_button;
    public static Button register_button;
    public static EditText mobile_text;
    public static EditText pass_text;
    public static TextView telephone_prefix;
    public static ImageView telephone_flag;
    public static String telephone_iso;
    TextView forgot_password_button;
    /**
     * One non-cancelable progress dialog is shared by the login, forgotten-password and autologin
     * paths, and each path shows it before its request.
     */
    ProgressDialog loader;
    SharedPreferences shared_preferences;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The loader is built before the layout so the click handlers and onResume can show it.
        // setCancelable(false) keeps a back press from hiding it while a request is in flight.
        loader = new ProgressDialog(getActivity());
        loader.setCancelable(false);
        loader.setTitle(getActivity().getString(R.string.loading));
        loader.setMessage(getActivity().getString(R.string.wait_while_loading));


        shared_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        rootView = inflater.inflate(R.layout.fragment_log_in, container, false);

        // Implement to choose language
        Bundle bundle_language = new Bundle();
        // who_called tells ChooseCountryDialogFragment which picker opened it: 4 for the language
        // flag here, 5 for the telephone prefix further down.
        bundle_language.putInt("who_called", 4);
        // The dialog is created once per view and captured by the listener, so repeated taps reuse
        // the same instance.
        final ChooseCountryDialogFragment languageFragment = new ChooseCountryDialogFragment();
        languageFragment.setArguments(bundle_language);
        languageFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
        language_flag_image = (ImageView) rootView.findViewById(R.id.language_flag_image);
        language_flag_image.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View v) {
                Log.i("LanleZa", "Clicked flag");
                // Showing a dialog fragment that is already added throws IllegalStateException, so
                // a second tap while it is open does nothing.
                if (languageFragment.isAdded()) {
                    return;
                }
                languageFragment.show(getFragmentManager(), "choose_country_dialog_fragment_login");
                // This runs the show transaction at once, so isAdded is already true when a fast
                // second tap reaches the check above.
                getFragmentManager().executePendingTransactions();
            }
        });

        language_iso = UserProfileHandler.user_language(getActivity());
        Log.i("Settings", "user_language: " + language_iso);
        if (language_iso != null) {
            // This keeps only what follows the last underscore, because the greedy .* eats up to
            // it. "el_GR" gives "GR", then "gr" for the image name, while a value with no
            // underscore such as "en" passes through unchanged.
            String country_iso = language_iso.replaceAll(".*_", "");
            Country.countryFromISO2(getActivity(), country_iso);
            String flag_url = String.format(Locale.US, "http://www.geonames.org/flags/x/%s.gif", country_iso.toLowerCase());
            Log.i("Flag: ", flag_url);
            // Picasso loads the flag image asynchronously into the ImageView. The URL is formatted
            // with Locale.US so the result does not depend on the device locale.
            Picasso.with(getActivity()).load(flag_url).into(language_flag_image);
        } else {
            Log.i("Settings", "user_language null");
        }

        login_button = (Button) rootView.findViewById(R.id.log_in_button);

        // Implement to choose phone prefix
        Bundle bundle_telephone_prefix = new Bundle();
        // This is the same picker as the language flag, but with who_called 5 and its own tag, so
        // the two dialogs are separate instances.
        bundle_telephone_prefix.putInt("who_called", 5);
        final ChooseCountryDialogFragment languageFragmentForTel = new ChooseCountryDialogFragment();
        languageFragmentForTel.setArguments(bundle_telephone_prefix);
        languageFragmentForTel.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
        telephone_flag = (ImageView) rootView.findViewById(R.id.telephone_flag);
        telephone_flag.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View v) {
                Log.i("LanleZa", "Clicked flag");
                if (languageFragmentForTel.isAdded()) {
                    return;
                }
                languageFragmentForTel.show(getFragmentManager(), "choose_telephone_dialog_fragment_login");
                getFragmentManager().executePendingTransactions();
            }
        });


        // Login fields
        mobile_text = (EditText) rootView.findViewById(R.id.login_mobile);
        telephone_prefix = (TextView) rootView.findViewById(R.id.telephone_prefix);
        telephone_flag = (ImageView) rootView.findViewById(R.id.telephone_flag);
        pass_text = (EditText) rootView.findViewById(R.id.log_in_pass);
        forgot_password_button = (TextView) rootView.findViewById(R.id.forgot_password_button);

        // The phone and stored password are prefilled from the profile, and these prefilled values
        // are what let onResume log in automatically.
        mobile_text.setText(UserProfileHandler.mobile(getActivity()));
        pass_text.setText(UserProfileHandler.user_open_pass(getActivity()));


        // The stored country code's Country supplies the dialing prefix text. When countryFromISO2
        // returns null, the prefix label keeps its layout text.
        telephone_iso = UserProfileHandler.country(getActivity());
        Log.i("Settings", "telephone_iso: " + telephone_iso);
        if (telephone_iso != null) {
            Country country = Country.countryFromISO2(getActivity(), telephone_iso);
            if (country != null) {
                telephone_prefix.setText(country.getPhone());
            }

            // The telephone flag URL uses the stored code directly, lower-cased, whereas the
            // language flag first strips everything up to the underscore.
            String flag_url = String.format(Locale.US, "http://www.geonames.org/flags/x/%s.gif", telephone_iso.toLowerCase());
            Log.i("Flag: ", flag_url);
            Picasso.with(getActivity()).load(flag_url).into(telephone_flag);
        } else {
            Log.i("Settings", "telephone_iso null");
        }


        // Forgot password command
        forgot_password_button.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Title and message are reset on each tap because the loader is shared and
                // onResume also sets them.
                loader.setTitle(getActivity().getString(R.string.loading));
                loader.setMessage(getActivity().getString(R.string.wait_while_loading));
                String username = mobile_text.getText().toString();
                // The request goes out only when CheckIfValidText.is_empty_field returns true for
                // the typed phone. Otherwise a toast with forgot_pass_not_empty_username is shown.
                if (CheckIfValidText.is_empty_field(getActivity(), username)) {
                    forgot_password();
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.forgot_pass_not_empty_username), Toast.LENGTH_SHORT).show();
                }

            }
        });


        // Login button
        login_button.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                loader.setTitle(getActivity().getString(R.string.loading));
                loader.setMessage(getActivity().getString(R.string.wait_while_loading));
                Log.i("LanleZa", "Clicked Login");
                String user_mobile = mobile_text.getText().toString();
                String user_mobile_prefix = telephone_prefix.getText().toString();
                String user_password = pass_text.getText().toString();
                // Both checks run before the branch. Using & on the two Boolean values unboxes
                // them and yields true only when both are true.
                Boolean valid_mobile = CheckIfValidText.is_empty_field(getActivity(), user_mobile);
                Boolean valid_password = CheckIfValidText.is_empty_field(getActivity(), user_password);

                boolean valid_input = false;
                if (valid_mobile & valid_password) {
                    valid_input = true;
                }

                if (valid_input) {
                    // The prefix is read from the label, set from the stored country or by the
                    // picker, and log_in strips any plus sign from it.
                    log_in(user_mobile_prefix, user_mobile, user_password);
                } else {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.log_in_set_input), Toast.LENGTH_SHORT).show();
                }
            }
        });


        // Register button
        register_button = (Button) rootView.findViewById(R.id.register_button);
        register_button.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Log.i("LanleZa", "Clicked Register");
                // A new full-screen RegisterDialogFragment is created on each tap and shown under
                // the tag "registerDialog".
                RegisterDialogFragment newFragment = new RegisterDialogFragment();
                newFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
                newFragment.show(getFragmentManager(), "registerDialog");
            }
        });


        return rootView;
    }

    /**
     * Sends one login GET request and reacts to its resultCode. prefix may carry a plus sign, and
     * mobile is URL-encoded. pass arrives as plain text: only its MD5 hash goes in the URL, and
     * the plain text is stored on success.
     */
    public void log_in(String prefix, String mobile, final String pass) {

        // Maps a bare language code to the locale tag sent to the server. For example, a locale
        // whose toString() is "el" is looked up here and sent as "el_GR".
        JSONObject lang_dict = new JSONObject();
        try {
            lang_dict.put("en", "en_US");
            lang_dict.put("el", "el_GR");
            lang_dict.put("tr", "tr_TR");
            lang_dict.put("de", "de_DE");
            lang_dict.put("es", "es_ES");
            lang_dict.put("bg", "bg_BG");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        String lang_for_send;
        // Below Lollipop the locale string is sent as is. From Lollipop on it is looked up in
        // lang_dict, and any locale string not in the map, such as "el_GR" or "fr", throws
        // JSONException and is sent raw instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            lang_for_send = getResources().getConfiguration().locale.toString();
            Log.i("LanleZa", "current language: " + lang_for_send);
        } else {
            try {
                lang_for_send = lang_dict.getString(getResources().getConfiguration().locale.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                lang_for_send = getResources().getConfiguration().locale.toString();
            }
            Log.i("LanleZa", "current language: " + lang_for_send);
        }


        // The loader is shown before the queue is built. Every resultCode branch except success
        // dismisses it, and so does onErrorResponse when the activity is still attached.
        loader.show();
        // A new queue is made for each call, and both callbacks stop it once the single request
        // has finished.
        final RequestQueue queue_request = Volley.newRequestQueue(getActivity());
        queue_request.start();

        // A prefix of "+30" becomes "30"; replace removes every plus sign in the string, not only
        // a leading one.
        if (prefix.contains("+")) {
            prefix = prefix.replace("+", "");
        }

        String md5_pass = ConvertToMd5.md5(pass);
        // The base server URL and the postfix are joined with no separator between them.
        String web_server_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getActivity()), ServerSettingHandler.postfix_url(getActivity()));
        String app_version = getResources().getString(R.string.app_version);
        // The dots are stripped first, then the letter v, so a version string "v1.2.3" becomes
        // "123".
        app_version = app_version.replace(".", "");
        app_version = app_version.replace("v", "");
        String url = web_server_url + "?calltype=loginV2&phone=" + Uri.encode(mobile) + "&pass=" + md5_pass + "&sid=" + getResources().getString(R.string.server_id) + "&prefix=" + prefix + "&lang=" + lang_for_send + "&app_version=" + app_version;
        // The GCM id is added only when a non-empty one is stored. It is compared with equals, so
        // gcm_id must not return null here.
        if (!UserProfileHandler.gcm_id(getActivity()).equals("")) {
            url += "&gcm=" + UserProfileHandler.gcm_id(getActivity());
        }
        // A group_id resource of "-1" means no group, and gid is then left out of the URL.
        if (!getResources().getString(R.string.group_id).equals("-1")) {
            url += "&gid=" + getResources().getString(R.string.group_id);
        }
        // The password hash is masked so it never reaches the log
        Log.i("Login", "Login url: " + url.replace("&pass=" + md5_pass, "&pass=***"));
        // Volley delivers both callbacks on the main thread, so they can touch views and show
        // dialogs directly.
        JsonObjectRequest stringRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i("LanleZa", "Response of login: " + response);
                        queue_request.stop();
                        // The screen may be gone by now (turned, say), and the answer with it.
                        if (getActivity() == null) {
                            return;
                        }
                        // 9999 matches no case, so a missing or non-integer resultCode falls into
                        // default and shows the service-unavailable alert.
                        int status = 9999;
                        try {
                            status = response.getInt("resultCode");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        switch (status) {
                            case 0:
                                Log.i("LanleZa", "SUCCESS");
                                // The profile JSON and the plain password are stored, which is
                                // what onCreateView prefills and what autologin relies on.
                                UserProfileHandler.save_user_profile(getActivity(), response);
                                UserProfileHandler.save_user_open_pass(getActivity(), pass);

                                UserProfileHandler.printer(getActivity());

                                Intent intent = new Intent(getActivity(), MapActivity.class);
                                startActivity(intent);

                                break;

                            // Codes 1, -1, -2, -3 and 2 each dismiss the loader and show a
                            // non-cancelable alert. Each has its own message, except 2, which
                            // shares the service-unavailable text with default.
                            case 1:
                                loader.dismiss();
                                Log.i("LanleZa", "BLOCKED");
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(getResources().getString(R.string.alert))
                                        .setMessage(getResources().getString(R.string.blocked_phone))
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            // The button only closes the alert and takes no
                                            // further action.
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        })
                                        .setCancelable(false).create().show();
                                break;

                            case -1:
                                loader.dismiss();
                                Log.i("LanleZa", "USED_PHONE");
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(getResources().getString(R.string.alert))
                                        .setMessage(getResources().getString(R.string.mobile_already_in_use))
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        })
                                        .setCancelable(false).create().show();
                                break;

                            case -2:
                                loader.dismiss();
                                Log.i("LanleZa", "PENDING_REGISTRATION");
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(getResources().getString(R.string.alert))
                                        .setMessage(getResources().getString(R.string.account_under_validation))
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        })
                                        .setCancelable(false).create().show();
                                break;

                            case -3:
                                loader.dismiss();
                                Log.i("LanleZa", "WRONG_CREDENTIALS");
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(getResources().getString(R.string.alert))
                                        .setMessage(getResources().getString(R.string.invalid_login_msg))
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        })
                                        .setCancelable(false).create().show();
                                break;

                            case 2:
                                loader.dismiss();
                                Log.i("LanleZa", "DB_EXCEPTION");
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(getResources().getString(R.string.alert))
                                        .setMessage(getResources().getString(R.string.service_unavailable))
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        })
                                        .setCancelable(false).create().show();
                                break;

                            default:
                                loader.dismiss();
                                Log.i("LanleZa", "ERROR");
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(getResources().getString(R.string.alert))
                                        .setMessage(getResources().getString(R.string.service_unavailable))
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        })
                                        .setCancelable(false).create().show();
                                break;
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures and unparsable responses land here. The queue is stopped before
                // the detached check, so it is stopped even when the fragment is gone.
                queue_request.stop();
                if (getActivity() == null) {
                    return;
                }
                loader.dismiss();
                Log.i("LanleZa", "Error Response: " + error);
                new AlertDialog.Builder(getActivity())
                        .setTitle(getResources().getString(R.string.alert))
                        .setMessage(getResources().getString(R.string.service_unavailable))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .setCancelable(false).create().show();
            }
        }
        );
        // With zero retries the request is sent once and fails after Volley's default timeout, so
        // a login is never sent twice. The backoff multiplier has no effect without retries.
        int DEFAULT_TIMEOUT_MS = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
        int DEFAULT_MAX_RETRIES = 0;
        float DEFAULT_BACKOFF_MULT = 1f;
        RetryPolicy retryPolicy = new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(retryPolicy);
        // The request is queued last, after its retry policy is set, on the queue started above.
        queue_request.add(stringRequest);
    }

    /**
     * Runs after onCreateView and on each return to the screen. Texts are re-applied from
     * resources here, so they follow the current locale.
     */
    public void onResume() {
        super.onResume();
        Log.i("LanleZa", "LoginFragment onResume");
        // Only the phone is refreshed from the profile; the password field keeps what onCreateView
        // or the user put there.
        mobile_text.setText(UserProfileHandler.mobile(getActivity()));

        mobile_text.setHint(R.string.PHONE_SECTION_HEADER);
        pass_text.setHint(R.string.password_hint);
        login_button.setText(R.string.login);
        register_button.setText(R.string.register);
        forgot_password_button.setText(R.string.forgot_my_password);

        // This repeats the flag logic from onCreateView, so a language changed while away is shown
        // on return.
        language_iso = UserProfileHandler.user_language(getActivity());
        Log.i("LanleZa", "user_language: " + language_iso);
        if (language_iso != null) {
            String country_iso = language_iso.replaceAll(".*_", "");
            Country.countryFromISO2(getActivity(), country_iso);
            String flag_url = String.format(Locale.US, "http://www.geonames.org/flags/x/%s.gif", country_iso.toLowerCase());
            Log.i("Flag: ", flag_url);
            Picasso.with(getActivity()).load(flag_url).into(language_flag_image);
        } else {
            Log.i("LanleZa", "user_language null");
        }

        // Autologin
        if (!mobile_text.getText().toString().isEmpty() && !pass_text.getText().toString().isEmpty() && UserProfileHandler.autologin(getActivity())) {
            loader.show();
            Log.i("LanleZa", "Autologin called");
            login_button.performClick();
        } else {
            // Dismissing also closes a loader left open by an earlier path, and title and message
            // are reset for the next use.
            loader.dismiss();
            loader.setTitle(getActivity().getString(R.string.loading));
            loader.setMessage(getResources().getString(R.string.wait_while_loading));
        }
    }

    /**
     * Asks the server to recover the password for the phone shown in the fields. Validation is
     * left to the caller, and the loader is shown at once.
     */
    public void forgot_password() {
        loader.show();
        // Prefix and phone are read from the views, not passed in, so they reflect the screen at
        // tap time. "+30" is sent as "30".
        String prefix = telephone_prefix.getText().toString();
        String mobile = mobile_text.getText().toString();
        if (prefix.contains("+")) {
            prefix = prefix.replace("+", "");
        }
        // Uses the same language mapping as log_in: from Lollipop on, "de" becomes "de_DE", and
        // anything not in the map is sent as the raw locale string.
        JSONObject lang_dict = new JSONObject();

        try {
            lang_dict.put("en", "en_US");
            lang_dict.put("el", "el_GR");
            lang_dict.put("tr", "tr_TR");
            lang_dict.put("de", "de_DE");
            lang_dict.put("es", "es_ES");
            lang_dict.put("bg", "bg_BG");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        String lang_for_send;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            lang_for_send = getResources().getConfiguration().locale.toString();
            Log.i("LanleZa", "current language: " + lang_for_send);
        } else {
            try {
                lang_for_send = lang_dict.getString(getResources().getConfiguration().locale.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                lang_for_send = getResources().getConfiguration().locale.toString();
            }
            Log.i("LanleZa", "current language: " + lang_for_send);
        }

        final RequestQueue queue_request = Volley.newRequestQueue(getActivity());
        queue_request.start();
        String web_server_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getActivity()), ServerSettingHandler.postfix_url(getActivity()));

        // Unlike the login URL, this one carries no password, app version or GCM id, and the phone
        // and prefix appear in a different order. gid is added the same way.
        String url = web_server_url + "?calltype=forgotV2&phone=" + Uri.encode(mobile) + "&sid=" + getResources().getString(R.string.server_id) + "&lang=" + lang_for_send + "&prefix=" + prefix;
        if (!getResources().getString(R.string.group_id).equals("-1")) {
            url += "&gid=" + getResources().getString(R.string.group_id);
        }
        Log.i("LanleZa", "Forgot pass url: " + url);
        // No retry policy is set on this request, so Volley's default policy applies here, unlike
        // in log_in.
        JsonObjectRequest forgotRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i("LanleZa", "Response of forgot: " + response);
                        queue_request.stop();
                        if (getActivity() == null) {
                            return;
                        }


                        try {
                            // This is checked before resultCode. When ClientActivationMethod
                            // contains "CODE", the server's passCode is shown through the
                            // your_password_is format and the method returns without reading
                            // resultCode.
                            if (response.has("ClientActivationMethod")) {
                                if (response.getString("ClientActivationMethod").contains("CODE")) {
                                    loader.dismiss();

                                    new AlertDialog.Builder(getActivity())
                                            .setTitle(getResources().getString(R.string.alert))
                                            .setMessage(String.format(Locale.US, getResources().getString(R.string.your_password_is), response.getString("passCode")))
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                }
                                            })
                                            .setCancelable(false).create().show();

                                    return;
                                }
                            }
                        } catch (JSONException e) {
                            // If the method value or passCode cannot be read, the exception lands
                            // here before the alert is shown, and handling falls through to the
                            // resultCode switch.
                            e.printStackTrace();
                        }


                        // As in log_in, 9999 sends a missing resultCode to the default branch.
                        int forgot_status = 9999;
                        try {
                            forgot_status = response.getInt("resultCode");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        Log.i("LanleZa", "forgot status: " + String.valueOf(forgot_status));
                        switch (forgot_status) {
                            // The alert tells the user the password will arrive by SMS shortly.
                            case 0:
                                loader.dismiss();
                                Log.i("LanleZa", "SUCCESS");

                                new AlertDialog.Builder(getActivity())
                                        .setTitle(getResources().getString(R.string.alert))
                                        .setMessage(getResources().getString(R.string.password_via_sms_shortly))
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        })
                                        .setCancelable(false).create().show();
                                break;

                            case 1:
                                loader.dismiss();
                                Log.i("LanleZa", "BLOCKED");
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(getResources().getString(R.string.alert))
                                        .setMessage(getResources().getString(R.string.blocked_phone))
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        })
                                        .setCancelable(false).create().show();
                                break;

                            case -1:
                                loader.dismiss();
                                Log.i("LanleZa", "USED_PHONE");
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(getResources().getString(R.string.alert))
                                        .setMessage(getResources().getString(R.string.mobile_already_in_use))
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        })
                                        .setCancelable(false).create().show();
                                break;

                            case -2:
                                loader.dismiss();
                                Log.i("LanleZa", "PENDING_REGISTRATION");
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(getResources().getString(R.string.alert))
                                        .setMessage(getResources().getString(R.string.account_under_validation))
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        })
                                        .setCancelable(false).create().show();
                                break;

                            // Here -3 shows invalid_mobile_msg, whereas the same code in log_in
                            // shows invalid_login_msg.
                            case -3:
                                loader.dismiss();
                                Log.i("LanleZa", "WRONG_CREDENTIALS");
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(getResources().getString(R.string.alert))
                                        .setMessage(getResources().getString(R.string.invalid_mobile_msg))
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        })
                                        .setCancelable(false).create().show();
                                break;

                            case 2:
                                loader.dismiss();
                                Log.i("LanleZa", "DB_EXCEPTION");
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(getResources().getString(R.string.alert))
                                        .setMessage(getResources().getString(R.string.service_unavailable))
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        })
                                        .setCancelable(false).create().show();
                                break;

                            default:
                                loader.dismiss();
                                Log.i("LanleZa", "ERROR");
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(getResources().getString(R.string.alert))
                                        .setMessage(getResources().getString(R.string.service_unavailable))
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        })
                                        .setCancelable(false).create().show();
                                break;
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue_request.stop();
                if (getActivity() == null) {
                    return;
                }
                loader.dismiss();
                Log.i("LanleZa", "ERROR");
                new AlertDialog.Builder(getActivity())
                        .setTitle(getResources().getString(R.string.alert))
                        .setMessage(getResources().getString(R.string.service_unavailable))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .setCancelable(false).create().show();
            }
        }
        );
        // The request is queued on the queue started above, and both callbacks stop that queue
        // when the answer arrives.
        queue_request.add(forgotRequest);
    }

}
