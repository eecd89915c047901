/*
 * Asks the backend's payments page for a client token by sending a GET with a single type
 * parameter. The JSON reply goes to the listener given to the constructor. Each call uses its own
 * Volley queue, which is stopped in whichever callback runs. An ErrorCode of 0 passes the whole
 * reply to the completion callback. Any other code, a missing or unreadable ErrorCode, or a
 * network error passes the localized service-unavailable text to the failure callback.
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

import interfaces.GetBraintreeIDIF;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for requesting Client token from the backend service,
 * and forwards the returned result in the result handler
 *
 * */
public class GetBraintreeIDTask {

    /**
     * Set once in the constructor and called only from the Volley callbacks below.
     */
    private GetBraintreeIDIF IF;

    public GetBraintreeIDTask(GetBraintreeIDIF inIF) {

        IF = inIF;
    }

    /**
     * Only feeds the outer switch in onResponse, which has just a default branch.
     */
    public static final int SUCCESS = 0;
    public void executeWithToken(Context context, String randomToken) {

        // A new queue for this one request. Both callbacks stop it after use.
        RequestQueue queue_request = Volley.newRequestQueue(context);
        String web_server_url = String.format("%s%s", ServerSettingHandler.web_server_url(context),"payments.aspx");
        // Only the request type goes into the query, so the full URL can be logged below.
        String url =
                String.format("%s?tp=braintree_getid", web_server_url);

        Log.i("LanleZa", "GetBraintreeIDTask braintree_getid url: " + url);

        JsonObjectRequest req =
                new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.i("LanleZa", "Response of GetBraintreeIDTask: " + response);
                        // Stopped after logging but before parsing, so the queue is released even
                        // if parsing throws.
                        queue_request.stop();

                        try {
                            int errorCode = SUCCESS;
                            switch (errorCode) {
                                // this is a default case
                                default: {
                                    // A missing or non-integer ErrorCode throws JSONException and
                                    // ends up in the catch below.
                                    int serverCode = response.getInt("ErrorCode");
                                    switch (serverCode) {
                                        case 0:
                                            // On success the full JSON object is handed over, and
                                            // the caller extracts the token from it.
                                            IF.GetBraintreeIDTaskCompleted(response);
                                            break;
                                        default: {
                                            IF.GetBraintreeIDTaskFailedWithError(context.getString(R.string.service_unavailable));
                                        }
                                        break;
                                    }
                                }
                                break;
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.i("LanleZa", "Json parsing error: " + e.toString());
                            // A parse failure is reported the same way as a non-zero code.
                            IF.GetBraintreeIDTaskFailedWithError(context.getString(R.string.service_unavailable));
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i("LanleZa", "Error Response: " + error);
                        // On a network or HTTP error onResponse never runs, so the queue has to be
                        // stopped here as well.
                        queue_request.stop();
                        IF.GetBraintreeIDTaskFailedWithError(context.getString(R.string.service_unavailable));
                    }

                });

        // The request runs asynchronously, and this method returns right after queueing it.
        queue_request.add(req);
    }
}
