/*
 * Shows a dialog where the user types a message to a taxi driver and sends it to the server as a
 * GET request. onCreateView reads the taxi number, call id and optional message category from the
 * fragment arguments, inflates the layout and wires the send and cancel buttons. The send listener
 * disables the send button and hands the values to send_message. send_message builds a query
 * string from a JSON object, the default shared preferences and the user profile, then queues a
 * Volley request. A reply containing "OK" dismisses the dialog, and any other reply or error
 * re-enables the button; onDestroyView cancels requests tagged with this fragment and stops the
 * queue.
 */
package com.example.kostas.lanleza;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import java.util.Locale;

import misc.JsonParamsToString;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageToDriverDialogFragment extends DialogFragment {


    /**
     * Created per view in onCreateView and stopped in onDestroyView; each request is tagged with
     * this fragment so cancelAll(this) can find it.
     */
    RequestQueue queue_request;
    Button send_button;
    SharedPreferences shared_preferences;
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume(){
        super.onResume();
        getDialog().getWindow().setGravity(Gravity.CENTER);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        shared_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());


        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The title feature is requested here, before the returned view becomes the dialog's
        // content, because window features cannot be requested once content has been added.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);

        queue_request = Volley.newRequestQueue(getActivity());
        queue_request.start();


        Bundle taxi_no_bundle = getArguments();

        // A key missing from the arguments gives null; a null msgCateg is tolerated because
        // send_message then leaves it out of the request.
        final String taxi_no = taxi_no_bundle.getString("taxi_no");
        final String taxi_call_id = taxi_no_bundle.getString("taxi_call_id");
        final String msgCateg = taxi_no_bundle.getString("msgCateg");



        View rootView = inflater.inflate(R.layout.dialog_fragment_message_to_driver, container, false);


        final EditText message = (EditText)rootView.findViewById(R.id.message_to_driver_text);


        send_button = (Button)rootView.findViewById(R.id.message_to_driver_send);
        send_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String msg = message.getText().toString();
                Log.i("LanleZa",String.format(Locale.US,"Send to: %s Message: %s",taxi_no,msg));
                // The button stays disabled while the request is in flight so repeated taps do not
                // send duplicates; both failure paths enable it again, and success closes the
                // dialog instead.
                send_button.setEnabled(false);
                send_message(taxi_no,msg,taxi_call_id,msgCateg);

            }
        });

        Button cancel_button = (Button)rootView.findViewById(R.id.message_to_driver_cancel);
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                getDialog().dismiss();

            }
        });

        return rootView;
    }




    @Override
    public void onDestroyView() {
        if (queue_request != null) {
            // A pending send is cancelled, so its answer no longer reaches this closed dialog.
            queue_request.cancelAll(this);
            queue_request.stop();
        }
        super.onDestroyView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_up_down_animation;
        return dialog;
    }

    public void send_message(final String taxi_id,String msg, final String taxi_call_id,String msgCateg)
    {

        // With nothing stored under "clientcallid", an empty string is sent for it.
        String clientcallid = shared_preferences.getString("clientcallid","");
        JSONObject params = new JSONObject();
        try {

            if (!(msgCateg==null)) {
                params.put("msgCateg", msgCateg);
            }
            params.put("tp", "msg");
            params.put("calltype", "call");
            params.put("taxi", taxi_id);
            params.put("callID", taxi_call_id);
            // The message, token, client call id and mobile number are percent-encoded because
            // they are placed directly into the URL's query string; taxi and callID are inserted
            // as given.
            params.put("msg", Uri.encode(msg));
            params.put("token", Uri.encode(UserProfileHandler.token(getActivity())));
            params.put("clientcallid", Uri.encode(clientcallid));
            params.put("user_info",Uri.encode(UserProfileHandler.mobile(getActivity())));

        } catch (JSONException e) {
            e.printStackTrace();
        }


        if (params.toString() !=null) {

            String str_params = JsonParamsToString.convertToString(params);
            // Turns the leading separator into the query marker, so a string such as
            // "&tp=msg&taxi=12" becomes "?tp=msg&taxi=12" and can be appended to the base URL.
            str_params = str_params.replaceFirst("&","?");
            // The base URL is the web server address followed by the postfix path, both read
            // through ServerSettingHandler.
            String str_url = String.format(
                    Locale.US,
                    "%s%s",
                    ServerSettingHandler.web_server_url(getActivity()),
                    ServerSettingHandler.postfix_url(getActivity()));

            String url = str_url + str_params;
            Log.i("LanleZa", "Sent Message to taxi: "+str_url);
            StringRequest myReq = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.i("Message Sent","Response from Message Sent: "+response);
                            // Success means the body contains "OK" anywhere, not that it equals
                            // it; every other body takes the failure branch.
                            boolean status = response.contains("OK");
                            if (status)

                            {

                                Toast.makeText(getActivity(),getResources().getString(R.string.message_sent),Toast.LENGTH_SHORT).show();
                                getDialog().dismiss();
                            }
                            else
                            {
                                Toast.makeText(getActivity(),getActivity().getResources().getText(R.string.something_went_wrong),Toast.LENGTH_SHORT).show();
                                Log.i("LanleZa","Couldn't send message to taxi "+taxi_id);
                                send_button.setEnabled(true);
                            }

                        }
                    },

                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.i("Message to Driver","Error Response when Messaging Driver: "+error);
                            Toast.makeText(getActivity(),getActivity().getResources().getText(R.string.something_went_wrong),Toast.LENGTH_LONG).show();
                            send_button.setEnabled(true);
                        }
                    }
            );

            // Add the request to the RequestQueue.
            myReq.setTag(this);
            queue_request.add(myReq);
        }
        else
        {
            send_button.setEnabled(true);
        }

    }


}
