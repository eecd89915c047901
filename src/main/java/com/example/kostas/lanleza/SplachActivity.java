/*
 * Shows a splash screen that checks the device, then fetches server settings and moves on to the
 * login screen. onCreate sets the app locale, checks for Google Maps and Play Services, and starts
 * getMainSetting only when both are present. getMainSetting chains requests: a response naming a
 * smartaxi URL triggers another request against that URL's client.aspx, and a response without one
 * leads to push registration and then LogInActivity. A failed request to the eu base URL is
 * retried once against the com base URL. A later failure shows either a closing error dialog or an
 * alternative phone/SMS panel, chosen by server_id. The preference SERVER_SETTINGS_URL_USED is
 * rewritten at each switch so it tracks the settings URL in use.
 */
package com.example.kostas.lanleza;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import definitions.LanguageHandler;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import gcm.GCM;

import java.util.Locale;

import org.json.JSONObject;

/**
 * The splash activity can also be relaunched with an EXIT extra to end the app's process.
 */
public class SplachActivity extends Activity {

    static final int CLOSE_APP_REQUEST = 1;

    ImageView splash_image;

    /**
     * Static, so it is shared by every instance; onCreate assigns it before any request callback
     * reads it.
     */
    static SharedPreferences shared_preferences;

    /**
     * The alternative-call panels are made visible only by the error branch of getMainSetting; the
     * phone and SMS rows get their click listeners in onCreate.
     */
    LinearLayout linear_alternative_call;
    RelativeLayout no_connection_relative;
    LinearLayout linear_phone_call;
    LinearLayout linear_sms_call;

    // who called variable
    static final int call_via_phone = 0;
    /**
     * Passed to MsgCallDialogFragment under the key who_called to choose which text the dialog
     * shows.
     */
    static final int call_via_sms = 1;


    /**
     * Everything after the EXIT check sits in the else branch, so a close request never inflates
     * the layout or sends a request.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //change language of the app
        setLocale(LanguageHandler.changeAppLanguage(savedInstanceState,getApplicationContext()),savedInstanceState);

        shared_preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Seeds the preference with the first URL tried, before any request, so the network
        // callbacks can log and overwrite it.
        shared_preferences.edit().putString("SERVER_SETTINGS_URL_USED", getString(R.string.base_url_eu)).apply();

        /*****************
         CALLED TO CLOSE
         ****************/
        if (getIntent().getBooleanExtra("EXIT", false)) {
            // finish() followed by System.exit(0) ends the whole process, not just this activity.
            Log.i("LanleZa", "Called to close");
            finish();
            System.exit(0);
        }

        else {
            setContentView(R.layout.activity_splach);

            /*** Instantiate Linear Layouts ***/
            linear_alternative_call = (LinearLayout) findViewById(R.id.linear_alternative_call);
            linear_phone_call = (LinearLayout) findViewById(R.id.linear_phone_call);
            linear_sms_call = (LinearLayout) findViewById(R.id.linear_sms_call);
            no_connection_relative = (RelativeLayout) findViewById(R.id.no_connection_relative);
            splash_image = (ImageView) findViewById(R.id.splash_image);

            /* phone call listener */
            linear_phone_call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The dialog is not cancelable, so it closes only through OK or Cancel; Cancel
                    // does nothing beyond closing it.
                    final AlertDialog alert = new AlertDialog.Builder(SplachActivity.this)
                            .setTitle(getResources().getString(R.string.call_via_telephone))
                            .setMessage(getString(R.string.make_telephone_call))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Log.i("LanleZa", "call via phone");


                                    Intent phonecall_intent = new Intent();
                                    // ACTION_DIAL only opens a dialer with the number filled in;
                                    // the user still has to place the call.
                                    phonecall_intent.setAction(Intent.ACTION_DIAL);
                                    phonecall_intent.setData(Uri.parse("tel:5550100"));
                                    Intent chooserIntent = Intent.createChooser(phonecall_intent, getResources().getString(R.string.choose_dialer));

                                    // The resolve check runs on the plain dial intent rather than
                                    // the chooser, and startActivity is skipped when no app can
                                    // dial, which avoids an ActivityNotFoundException.
                                    if (phonecall_intent.resolveActivity(getPackageManager()) != null) {
                                        startActivity(chooserIntent);
                                    }
                                }
                            })
                            .setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setCancelable(false)
                            .create();

                    alert.show();
                }
            });

            /* sms call listener */
            linear_sms_call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The SMS option depends on a flag from the saved server settings, so before
                    // getMainSetting has saved a response it reflects whatever
                    // ServerSettingHandler returns for missing data.
                    if (ServerSettingHandler.sms_call_enabled(SplachActivity.this)) {

                        // create custom fragment and instantiate it with
                        // the who called variable triggering required text
                        final Bundle init_fragment_args = new Bundle();
                        init_fragment_args.putInt("who_called", call_via_sms);
                        MsgCallDialogFragment msg_call_dialog_fragment = new MsgCallDialogFragment();
                        msg_call_dialog_fragment.setArguments(init_fragment_args);

                        // The style must be set before show() so the dialog is created full
                        // screen.
                        msg_call_dialog_fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
                        msg_call_dialog_fragment.show(SplachActivity.this.getFragmentManager(), "msg_call_dialog_fragment");
                    }
                    else {
                        final AlertDialog alert = new AlertDialog.Builder(SplachActivity.this)
                                .setTitle(getResources().getString(R.string.alert))
                                .setMessage(getString(R.string.temporary_not_available))
                                .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setCancelable(false)
                                .create();

                        alert.show();
                    }
                }
            });


            if (getActionBar() != null) {
                getActionBar().hide();
            }

            // A missing Maps or Play Services app only shows a warning dialog here; the real
            // effect is that both flags gate the settings request below.
            boolean maps_installed = isGoogleMapsInstalled();

            if (maps_installed) {
                Log.i("LanleZa", "Maps installed");

            }
            else {
                AlertDialog alert = new AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.alert))
                        .setMessage(getString(R.string.google_maps_not_installed))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .setCancelable(false)
                        .create();

                alert.show();
            }

            // isPlayServicesConfigured may also show an update toast as a side effect.
            boolean services_installed = isPlayServicesConfigured();

            if(services_installed){
                Log.i("LanleZa", "Services installed");
            }
            else {
                AlertDialog alert = new AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.alert))
                        .setMessage(getString(R.string.google_play_services_not_installed))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .setCancelable(false)
                        .create();

                alert.show();
            }


            // If either check failed, no request is made, so the user stays on the splash screen
            // with the warning dialog.
            if (maps_installed && services_installed) {
                getMainSetting(getResources().getString(R.string.base_url_eu)); //setting URL
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_splach, menu);
        // Returning false keeps the inflated menu from being shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


    /* server settings volley request */
    public void getMainSetting(final String settings_url_folder) {

        // Each call creates and starts its own queue, and both callbacks stop it once this single
        // request finishes.
        final RequestQueue queue_request = Volley.newRequestQueue(this);
        queue_request.start();

        String url = null;

        // A group_id of "-1" selects the server-wide call. For example, folder F with server_id S
        // gives F?calltype=serv_info&sid=S; any other group G gives
        // F?calltype=serv_grp_info&sid=S&gid=G.
        if (getResources().getString(R.string.group_id).equals("-1")) {
            url = settings_url_folder + "?calltype=serv_info&sid=" + getResources().getString(R.string.server_id);
        }
        else {
            url = settings_url_folder + "?calltype=serv_grp_info&sid=" + getResources().getString(R.string.server_id) + "&gid=" + getResources().getString(R.string.group_id);
        }

        Log.i("LanleZa", "server settings url: " + url);

        JsonObjectRequest stringRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Display the response string.
                        queue_request.stop();
                        Log.i("LanleZa", "server_info_url: " + settings_url_folder);
                        Log.i("LanleZa", "server_info: " + response);
                        // Settings are saved before smartaxiURL is read, because that method reads
                        // the freshly saved response.
                        ServerSettingHandler.save_server_settings(getApplicationContext(), response);

                        String smaxtaxi_url = ServerSettingHandler.smartaxiURL(getApplicationContext());

                        // The literal string "null" is treated as absent too, since a JSON null
                        // may come through as that text.
                        if (smaxtaxi_url != null && !smaxtaxi_url.isEmpty() && !smaxtaxi_url.equals("null")) {
                            Log.i("LanleZa", "tried to load null");
                            String str_url = shared_preferences.getString("SERVER_SETTINGS_URL_USED", "");
                            Log.i("LanleZa", "SERVER_SETTINGS_URL_USED: " + str_url);


                            // Records the redirect so SERVER_SETTINGS_URL_USED points at the
                            // smartaxi URL instead of the base URL.
                            shared_preferences.edit().putString("SERVER_SETTINGS_URL_USED", smaxtaxi_url).apply();

                            // For example, a smartaxi URL X becomes X/client.aspx, and
                            // getMainSetting runs again with that as the folder, repeating the
                            // whole response handling.
                            final String where_to_connect = String.format(Locale.US, "%s/%s", ServerSettingHandler.smartaxiURL(getApplicationContext()), "client.aspx");
                            getMainSetting(where_to_connect);
                        }
                        else {

                            /** create gcm connection **/
                            String str_url = shared_preferences.getString("SERVER_SETTINGS_URL_USED", "");
                            Log.i("LanleZa", "SERVER_SETTINGS_URL_USED: " + str_url);

                            // Reached only when no further redirect is named; push registration
                            // then leads to the login screen whether it succeeds or fails.
                            register_for_push();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        queue_request.stop();
                        Log.i("LanleZa", "Error Response: " + error);

                        // Only a failure of the eu base URL falls back to the com base URL.
                        // Failures of the com URL or of a client.aspx redirect go to the else
                        // branch, so the fallback happens at most once per chain.
                        if (settings_url_folder.equals(getResources().getString(R.string.base_url_eu))) {

                            String str_url = shared_preferences.getString("SERVER_SETTINGS_URL_USED", "");
                            Log.i("LanleZa", "SERVER_SETTINGS_URL_USED: " + str_url);


                            shared_preferences.edit().putString("SERVER_SETTINGS_URL_USED", getString(R.string.base_url_com)).apply();

                            getMainSetting(getResources().getString(R.string.base_url_com));
                        }
                        else {
                            // For server ids other than "45" and "57", the dialog's only button
                            // finishes the activity; those two ids instead swap the splash image
                            // for the alternative call options.
                            if (!getResources().getString(R.string.server_id).equals("45") && !getResources().getString(R.string.server_id).equals("57")) {
                                AlertDialog alert = new AlertDialog.Builder(SplachActivity.this)
                                        .setTitle(getResources().getString(R.string.alert))
                                        .setMessage(getString(R.string.server_or_connection_error))
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                finish();
                                            }
                                        })
                                        .setCancelable(false)
                                        .create();

                                alert.show();
                            }
                            else {
                                // The splash image is made invisible rather than gone, so it keeps
                                // its place in the layout.
                                splash_image.setVisibility(View.INVISIBLE);
                                linear_alternative_call.setVisibility(View.VISIBLE);
                                no_connection_relative.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
        // Add the request to the RequestQueue.
        queue_request.add(stringRequest);
    }


    /**
     * Starts push registration with the app id from resources; both delegate outcomes end in
     * goToLogInScreen.
     */
    public void register_for_push(){
        GCM.Init(getResources().getString(R.string.gcm_app_id), new GCM.GCMDelegate() {
            @Override
            public Context getGCMContext() {
                // The base context is handed to GCM as the context it works in, in place of the
                // activity itself.
                return SplachActivity.this.getBaseContext();
            }

            @Override
            public void GCMRegistationFailed(String error_message) {
                Log.i("Splash","Error on push registration: "+error_message);
                goToLogInScreen(1);
            }

            @Override
            public void CGMRegistrationCompleted(String regId) {
                Log.d("", regId);
                // An empty registration id is not saved, so whatever id was stored before stays in
                // place.
                if (!regId.isEmpty()) {
                    UserProfileHandler.save_gcm_id(getBaseContext(), regId);
                }
                goToLogInScreen(1);
            }
        }, getBaseContext());
    }

    //GCM
    public static void receivedGCMMessage(Context view, Bundle extras){
        // Static so that push-handling code can show the message on any context it holds; a dialog
        // needs a context able to display windows, such as an Activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(view);
        builder.setMessage(extras.getString("message"));
        builder.setPositiveButton("OK", null);
        builder.setCancelable(false).create().show();
    }

    /**
     * Opens LogInActivity right away; the DELAY argument is not read, and this activity is not
     * finished.
     */
    public void goToLogInScreen(int DELAY) {
        Intent intent = new Intent(this, LogInActivity.class);
        startActivity(intent);
    }

    /**
     * Builds a locale from the language code returned by LanguageHandler, sets it as the JVM
     * default, and applies it to this activity's resources.
     */
    private void setLocale(String lang,final Bundle b) {
        Log.d("","set location function: "+lang);
        Locale new_locale = new Locale(lang);
        Locale.setDefault(new_locale);
        Configuration config = new Configuration();
        config.locale = new_locale;
        // Runs before setContentView in onCreate, so the layout and the strings read later resolve
        // in the new language.
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }

    public boolean isGoogleMapsInstalled()
    {
        try
        {
            // getApplicationInfo throws NameNotFoundException when the Maps package is absent; the
            // catch turns that into false.
            getApplicationContext().getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0 );
            return true;
        }
        catch(PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    private boolean isPlayServicesConfigured() {
        boolean ret = false;
        // Only SUCCESS counts as configured, and every other status returns false.
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.getApplicationContext());
        if (status == ConnectionResult.SUCCESS) {
            ret = true;
        }
        else{
            // Only the update-required status adds a toast; other failures return false silently.
            if (status == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED)
                Toast.makeText(this.getApplicationContext(),"please update your google play service",Toast.LENGTH_SHORT).show();
        }
        return ret;
    }


}
