/*
 * Sends one payment request to the backend's payments page as a GET, with the nonce, driver,
 * customer, call, taxi and amount in the query string. The outcome goes back through the listener
 * given to the constructor. Each call builds its own Volley queue, and whichever callback runs
 * stops it. A JSON reply whose ErrorCode is 0 reaches the completion callback. Any other code, a
 * missing or unreadable ErrorCode, or a network error reaches the failure callback with the
 * localized service-unavailable text.
 */
package tasks;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import definitions.ServerSettingHandler;

import gr.iqs.sata_client.R;

import interfaces.BraintreePerformPaymentIF;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Class for performing payment request to the backend service,
 * and handles the returned result
 *
 * */
public class BraintreePerformPaymentTask {

    /**
     * Receives both outcomes. It is set once in the constructor and only called from the two
     * Volley callbacks.
     */
    private BraintreePerformPaymentIF IF;

    public BraintreePerformPaymentTask(BraintreePerformPaymentIF inIF) {

        IF = inIF;
    }

    /**
     * Only feeds the outer switch in onResponse, which has just a default branch, so its value
     * never changes the path taken.
     */
    public static final int SUCCESS = 0;

    public void executeWithToken(Context context, final String nonce, String drvID, String custID, String callID, String taxiNo, float amount) {

        // A new queue per call. Both callbacks stop it, so its worker threads end after this
        // single request.
        RequestQueue queue_request = Volley.newRequestQueue(context);
        String web_server_url = String.format("%s%s", ServerSettingHandler.web_server_url(context),"payments.aspx");

        // %f always writes six decimals, so an amount of 12.5 is sent as 12.500000. The other
        // values go into the query string as given.
        String url =
                String.format(Locale.US, "%s?tp=braintree_pay&nonce=%s&drvID=%s&custID=%s&callID=%s&taxiNo=%s&amount=%f", web_server_url, nonce,
                                                                                                               drvID, custID, callID,
                                                                                                               taxiNo, amount);

        // The payment nonce is kept out of the log
        Log.i("LanleZa", "BraintreePerformPaymentTask braintree_getid url: " + web_server_url);

        // The query string carries all the data, so the request body is null.
        JsonObjectRequest req =
                new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        // The queue is stopped before the reply is handled, so it is released even
                        // if the handling below throws.
                        queue_request.stop();
                        Log.i("LanleZa", "Response of BraintreePerformPaymentTask: " + response);

                        try {
                            int errorCode = SUCCESS;
                            switch (errorCode) {
                                // this is a default case
                                default: {
                                    // getInt throws JSONException when the key is absent or cannot
                                    // be read as an int, which sends control to the catch below.
                                    int serverCode = response.getInt("ErrorCode");
                                    switch (serverCode) {
                                        case 0:
                                            IF.BraintreePerformPaymentTaskCompleted(response);
                                            break;
                                        default: {
                                            // Any non-zero code, for example 3, gives the same
                                            // generic message, and the server's own details are
                                            // not passed on.
                                            IF.BraintreePerformPaymentTaskFailedWithError(context.getString(R.string.service_unavailable));
                                        }
                                        break;
                                    }
                                }
                                break;
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.i("LanleZa", "Json parsing error: " + e.toString());
                            // A malformed reply is reported exactly like a server-side failure, so
                            // the caller only ever sees one kind of error.
                            IF.BraintreePerformPaymentTaskFailedWithError(context.getString(R.string.service_unavailable));
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Covers timeouts, connection failures and non-2xx HTTP statuses. The
                        // queue is stopped here too, because onResponse will not run.
                        queue_request.stop();
                        Log.i("LanleZa", "Error Response: " + error);
                        IF.BraintreePerformPaymentTaskFailedWithError(context.getString(R.string.service_unavailable));
                    }

                });

        // Adding the request starts it asynchronously, so this method returns before either
        // callback has run.
        queue_request.add(req);
    }
}
