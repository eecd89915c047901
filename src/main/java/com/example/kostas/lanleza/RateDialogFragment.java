/*
 * Shows a rating dialog with two rows of five star images, one for the driver and one for the car,
 * plus an optional note, and submits the ratings to the server. onCreateView reads the call id,
 * driver id and taxi number from the arguments, puts the star views into two lists and attaches
 * click listeners. Each tap stores the zero-based position of the tapped star in driver_rate or
 * car_rate and redraws that row. The rate button passes those positions to send_rate, which
 * converts them to 1–5, builds a GET URL and shows MapContainerFragment's static loader until the
 * Volley reply arrives. A reply containing "OK" shows a thank-you alert whose button toggles
 * CallsFragment's visible_or_not and closes this dialog.
 */
package com.example.kostas.lanleza;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import java.util.ArrayList;
import java.util.Locale;

import misc.JsonParamsToString;

import org.json.JSONException;
import org.json.JSONObject;

public class RateDialogFragment extends DialogFragment {


    Button rate;
    Button cancel;
    ImageView driver1,driver2,driver3,driver4,driver5,car1,car2,car3,car4,car5;
    /**
     * Each list holds one row's stars in the order star 1 to star 5, so a star's position in its
     * list is its star number minus one.
     */
    ArrayList<ImageView> driver_stars ,car_stars;
    EditText note;
    /**
     * Zero-based star positions from 0 to 4, not the ratings themselves; send_rate adds one to
     * each before sending.
     */
    Integer driver_rate,car_rate;
    /**
     * Created on the first submission in send_rate, so it is still null if the user never taps
     * rate; onDestroy checks for that.
     */
    private RequestQueue queue_request;
    View rootView;

    @Override
    public void onStart()
    {
        super.onStart();
        if (getDialog() == null)
            return;
    }

    @Override
    public void onResume(){
        super.onResume();
        getDialog().getWindow().setGravity(Gravity.CENTER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Bundle arguments = getArguments();
        final String call_id = arguments.getString("call_id");
        final String driver_id =  arguments.getString("driver_id");
        final String taxi_no = arguments.getString("taxino");
        // Both ratings start at position 0, so submitting without tapping any star sends a rating
        // of 1 for that row.
        car_rate = 0;

        driver_rate = 0;

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().setCanceledOnTouchOutside(true);
        driver_stars = new ArrayList<ImageView>();
        car_stars = new ArrayList<ImageView>();

        rootView = inflater.inflate(R.layout.dialog_fragment_rate, container, false);

        rate = (Button) rootView.findViewById(R.id.rate_rate);
        cancel = (Button) rootView.findViewById(R.id.rate_cancel);
        driver1 = (ImageView)rootView.findViewById(R.id.driver_star_1);
        driver2 = (ImageView)rootView.findViewById(R.id.driver_star_2);
        driver3 = (ImageView)rootView.findViewById(R.id.driver_star_3);
        driver4 = (ImageView)rootView.findViewById(R.id.driver_star_4);
        driver5 = (ImageView)rootView.findViewById(R.id.driver_star_5);
        car1 = (ImageView)rootView.findViewById(R.id.car_star_1);
        car2 = (ImageView)rootView.findViewById(R.id.car_star_2);
        car3 = (ImageView)rootView.findViewById(R.id.car_star_3);
        car4 = (ImageView)rootView.findViewById(R.id.car_star_4);
        car5 = (ImageView)rootView.findViewById(R.id.car_star_5);

        note = (EditText)rootView.findViewById(R.id.rate_notes);

        driver_stars.add(driver1);
        driver_stars.add(driver2);
        driver_stars.add(driver3);
        driver_stars.add(driver4);
        driver_stars.add(driver5);

        car_stars.add(car1);
        car_stars.add(car2);
        car_stars.add(car3);
        car_stars.add(car4);
        car_stars.add(car5);


        // Each listener finds its own star with indexOf(v), which returns the same position the
        // star was added at, instead of capturing the loop counter.
        for(int i=0; i<5;i++){

            driver_stars.get(i).setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    driver_rate = driver_stars.indexOf(v);

                    // Every star is reset to the unselected image first so that lowering a rating
                    // also clears the stars above the new choice.
                    for (int j=0; j<5; j++){
                        driver_stars.get(j).setImageResource(R.drawable.rate_button_disabled);
                    }

                    // Lights stars 0 through the tapped position; tapping the third star (position
                    // 2) selects stars 0, 1 and 2 and leaves 3 and 4 unselected.
                    for (int j=0; j<=driver_rate; j++){
                        driver_stars.get(j).setImageResource(R.drawable.rate_button_selected);
                    }
                }
            });


        }

        for(int i=0; i<5;i++){

            // Works like the driver row, with car_rate as the stored position and car_stars as the
            // redrawn row.
            car_stars.get(i).setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    car_rate = car_stars.indexOf(v);

                    for (int j=0; j<5; j++){
                        car_stars.get(j).setImageResource(R.drawable.rate_button_disabled);
                    }

                    for (int j=0; j<=car_rate; j++){
                        car_stars.get(j).setImageResource(R.drawable.rate_button_selected);
                    }
                }
            });
        }

        cancel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Closing the dialog sends nothing, and any stars already tapped are discarded
                // with it.
                getDialog().dismiss();
            }

        });

        rate.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){


                if (!note.getText().toString().isEmpty()) {
                    send_rate(call_id, driver_id, taxi_no, car_rate, driver_rate, note.getText().toString());
                }
                else {
                    send_rate(call_id, driver_id, taxi_no, car_rate, driver_rate, "");
                }


            }
        });
    return rootView;
    }

    @Override
    public void onDestroy() {
        if (queue_request != null) {
            queue_request.stop();
        }
        super.onDestroy();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_fade_in_out_animation;
        return dialog;
    }



    public void send_rate(String call_id, String driver_id, String taxi_no,Integer car_rate,Integer driver_rate,String note)
    {

        // Converts positions 0–4 to ratings 1–5; for example, tapping the fourth car star stores
        // position 3, which is sent here as ratingTaxi 4.
        final Integer car_rate_final = car_rate+1;
        final Integer driver_rate_final = driver_rate+1;

        // The queue is created on the first submission and reused. The rate button is never
        // disabled, so each tap sends another request.
        if (queue_request == null) {
            queue_request = Volley.newRequestQueue(getActivity());
            queue_request.start();
        }

        JSONObject params = new JSONObject();
        try {
            params.put("calltype", "rate");
            // The token, email and note are percent-encoded because they go straight into the
            // query string; the driver id, call id and taxi number are inserted as given.
            params.put("token", Uri.encode(UserProfileHandler.token(getActivity())));
            params.put("driverId", driver_id);
            params.put("callid", call_id);
            params.put("taxino", taxi_no);
            params.put("email", Uri.encode(UserProfileHandler.email(getActivity())));
            params.put("ratingTaxi", car_rate_final);
            params.put("ratingDriver", driver_rate_final);
            params.put("note", Uri.encode(note));
            params.put("action", "set");

        } catch (JSONException e) {
            e.printStackTrace();
        }


        if (params.toString() !=null) {

            String str_params = JsonParamsToString.convertToString(params);
            // Replaces the first "&" with "?" so the parameters can be appended to the base URL as
            // its query part, the same way the message dialog builds its URL.
            str_params = str_params.replaceFirst("&","?");
            String str_url = String.format(
                    Locale.US,
                    "%s%s",
                    ServerSettingHandler.web_server_url(getActivity()),
                    ServerSettingHandler.postfix_url(getActivity()));

            String url = str_url + str_params;

            Log.i("LanleZa","Rating set URL: "+str_url);


            // The loader is a static dialog owned by MapContainerFragment; it is shown before the
            // request is queued and dismissed in each of the three reply paths below.
            MapContainerFragment.loader.setTitle(getResources().getString(R.string.loading));
            MapContainerFragment.loader.setMessage(getResources().getString(R.string.wait_while_loading));
            MapContainerFragment.loader.show();


            StringRequest myReq = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            Log.i("LanleZa", "set rate response: "+response);

                            // Any body containing "OK" counts as success; every other body falls
                            // through to the alert in the else branch.
                            if (response.contains("OK"))
                            {
                                MapContainerFragment.loader.dismiss();

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(getActivity().getString(R.string.thank_you))
                                        .setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                // Flips the checked state of CallsFragment's static
                                                // visible_or_not and then closes this rating dialog,
                                                // so the dialog closes only after the user confirms
                                                // the thank-you alert.
                                                CallsFragment.visible_or_not.setChecked(!CallsFragment.visible_or_not.isChecked());
                                                getDialog().dismiss();
                                            }

                                        })
                                        .setCancelable(false)
                                        .create()
                                        .show();
                            }
                            else {

                                MapContainerFragment.loader.dismiss();

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                // The alert's button only closes the alert, which leaves the
                                // rating dialog open with its stars and note so the user can press
                                // rate again.
                                builder.setTitle(getActivity().getString(R.string.alert))
                                        .setMessage(getActivity().getString(R.string.something_went_wrong))
                                        .setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        })
                                        .setCancelable(false)
                                        .create()
                                        .show();

                            }
                        }
                    },


                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            Log.i("LanleZa", "post response error: " + error);
                            // On a network or server error, only the loader is closed and a toast
                            // is shown; the rating dialog stays open for another attempt.
                            MapContainerFragment.loader.dismiss();
                            Toast.makeText(getActivity(), getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();

                        }
                    }
            );

            // Add the request to the RequestQueue.
            queue_request.add(myReq);
        }
    }
}
