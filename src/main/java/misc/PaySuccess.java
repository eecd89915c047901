/*
 * Reports a completed payment to the server and acts on the reply. save shows the shared loader
 * from MapContainerFragment and sends the caller phone, call id, payment JSON and user token as a
 * GET query through a Volley queue. Whichever listener Volley calls dismisses the loader. On an OK
 * reply it builds one line per paid item, sends them as a message to every taxi in
 * MapContainerFragment.call_results_array, and then shows a thank-you dialog whose button closes
 * any open pay dialog. The static fields of MapContainerFragment and CallsFragment must be set
 * before save runs.
 */
package misc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.util.Log;
import android.widget.Button;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.example.kostas.lanleza.CallsFragment;
import com.example.kostas.lanleza.MapContainerFragment;

import comms.Comms;

import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import gr.iqs.sata_client.R;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PaySuccess {

    /**
     * Volley queue the payment request is added to; it is reassigned from Comms at the start of
     * every save call.
     */
    static RequestQueue queue_request ;

    public static void save(final Context context, final String caller_phone, final String paypal_json, final String call_id){

        queue_request = Comms.requestQueue(context);

        final JSONObject params = new JSONObject();
        try {

            // Every value except the fixed tp and calltype markers is URI-encoded here, before the
            // parameters are turned into a query string.
            params.put("tp","pay");
            params.put("cp",Uri.encode(caller_phone));
            params.put("cid",Uri.encode(call_id));
            params.put("json", Uri.encode(paypal_json));
            params.put("calltype", "call");
            params.put("token",Uri.encode(UserProfileHandler.token(context)));


        } catch (JSONException e) {
            // A failure here is only logged; the request is still sent with whichever fields were
            // put before it.
            e.printStackTrace();
        }

        if (params.toString() != null) {

            // The loader is a static dialog owned by MapContainerFragment, so it must exist here;
            // it stays up until one of the two listeners below dismisses it.
            MapContainerFragment.loader.setTitle(context.getResources().getString(R.string.sending_request));
            MapContainerFragment.loader.setMessage(context.getResources().getString(R.string.wait_while_loading));
            MapContainerFragment.loader.show();

            // Turns the first & of the converted parameters into ?, so the string can be appended
            // to the base URL as its query part.
            String stringParams = JsonParamsToString.convertToString(params).replaceFirst("&", "?");
            // The base URL is the configured server address followed by its postfix, with no
            // separator between them.
            String web_server_url = String.format(Locale.US, "%s%s",ServerSettingHandler.web_server_url(context),ServerSettingHandler.postfix_url(context));
            String url = web_server_url;
            url = url + stringParams;
            // Only the base URL is logged, not the query that holds the token and payment data.
            Log.i("LanleZa", "payment() URL: " + web_server_url);

            // Volley calls one of the two listeners below once a reply or an error arrives.
            StringRequest myReq = new StringRequest(Request.Method.GET,
                    url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.i("LanleZa", "payment() response: " + response);

                            MapContainerFragment.loader.dismiss();

                            // Only a reply holding "OK" goes on to the driver message and
                            // the thank-you dialog; any other reply is shown as a failure.
                            if (!response.contains("OK")) {
                                new AlertDialog.Builder(context)
                                        .setTitle(context.getString(R.string.payment))
                                        .setMessage(context.getText(R.string.something_went_wrong))
                                        .setNegativeButton(context.getString(R.string.ok), null)
                                        .setCancelable(false).create().show();
                                return;
                            }

                            /**
                             * Send the message to the Taxi
                             */

                            String all_taxi_ids = "";
                            // Joins every taxi number with commas and no spaces, so taxis 12 and 7
                            // give 12,7. With no call results the string stays empty and no driver
                            // message is sent, but the thank-you dialog below still shows.
                            for (int i = 0; i < MapContainerFragment.call_results_array.size() ; i++) {

                                if (i>0)
                                    all_taxi_ids = all_taxi_ids + ",";
                                all_taxi_ids = all_taxi_ids + MapContainerFragment.call_results_array.get(i).getTaxi_no();
                            }

                            if ( !all_taxi_ids.equals("") ){


                                String result_message = "";
                                JSONObject final_for_server = null;
                                try {
                                    // Reads the items object of the payment JSON. The text of each
                                    // key before its first underscore becomes the label, so key
                                    // fare_1 with value 5 adds the line fare:5 followed by the
                                    // user's currency. An item that fails to read is skipped.
                                    final_for_server = new JSONObject(paypal_json);
                                    JSONObject items = final_for_server.getJSONObject("items");

                                    Iterator<String> iter = items.keys();
                                    while (iter.hasNext()) {
                                        String key = iter.next();
                                        try {
                                            Object value = items.get(key);
                                            String before_under = key.split("_")[0];
                                            result_message = result_message + String.format(Locale.US, "%s:%s %s\n",before_under, value.toString(),UserProfileHandler.Currency(context));
                                        } catch (JSONException e) { /* Something went wrong! */ }
                                    }

                                } catch (JSONException e) {
                                    // If the JSON cannot be parsed or has no items object, the
                                    // driver gets this fixed text in place of the item lines.
                                    result_message = "Completed Payment";
                                    e.printStackTrace();
                                }

                                // The driver message resource is filled with the user's first
                                // name, surname and the item lines, in that order.
                                String full_message = String.format(Locale.US, context.getString(R.string.payment_message_to_driver), UserProfileHandler.fname(context),UserProfileHandler.sname(context), result_message);
                                // One call sends the message to every taxi through the
                                // comma-joined id list.
                                SendMessage.send_message(context, all_taxi_ids, full_message);

                            }

                            // Shown after any OK reply. It is not cancelable, so the pay screens
                            // are only cleared through its button.
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle(context.getString(R.string.payment))
                                    .setMessage(context.getText(R.string.thank_you))
                                    .setNegativeButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                            /**
                                             * Hide the Pay button and the dialog
                                             */

                                            if (MapContainerFragment.pay_dialogFragment != null){
                                                // Either pay dialog may be open. Each one is
                                                // dismissed only if its static field is set, and the
                                                // MapContainerFragment pay button is hidden along
                                                // with its dialog.
                                                MapContainerFragment.pay_dialogFragment.dismiss();
                                                MapContainerFragment.complete_call_pay.setVisibility(Button.INVISIBLE );
                                            }

                                            if (CallsFragment.pay_dialogFragment != null ) {
                                                // Flips the CallsFragment visibility checkbox to the
                                                // opposite of its current state before that dialog
                                                // is closed.
                                                CallsFragment.visible_or_not.setChecked(!CallsFragment.visible_or_not.isChecked());
                                                CallsFragment.pay_dialogFragment.dismiss();
                                            }

                                        }
                                    }).setCancelable(false).create().show();



                        }
                    },
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {

                            // Network and server errors land here. The loader is dismissed and the
                            // same failure message as a non-OK reply is shown.
                            Log.i("LanleZa", "payment() error: " + error);
                            MapContainerFragment.loader.dismiss();

                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle(context.getString(R.string.payment))
                                    .setMessage(context.getText(R.string.something_went_wrong))
                                    .setNegativeButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        // Empty handler; the button only closes the dialog.
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    }).setCancelable(false).create().show();

                        }
                    }
            );

            // Adding the request starts it asynchronously, so save returns before either listener
            // runs.
            queue_request.add(myReq);
        }

    }


}
