/*
 * Fetches the details of one or more calls from the backend as JSON and passes the result to the
 * listener given to the constructor. The request goes on the queue returned by Comms.requestQueue
 * instead of a queue built here, and neither callback stops that queue. Success is decided by the
 * reply's "response" field. A value of 1 sends the whole reply to the completion callback. A value
 * of 0, any other value, a missing or unreadable field, or a network error sends the localized
 * service-unavailable text to the failure callback.
 */
package tasks;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import comms.Comms;

import definitions.ServerSettingHandler;

import gr.iqs.sata_client.R;

import interfaces.GetCallDetailsIF;

import org.json.JSONException;
import org.json.JSONObject;

public class GetCallDetailsTask {

    /**
     * Receives both outcomes. It is set once in the constructor.
     */
    private GetCallDetailsIF IF;

    public GetCallDetailsTask(GetCallDetailsIF inIF) {

        IF = inIF;
    }

    /**
     * Server values of the "response" field. Here 1 means success, unlike the ErrorCode checks in
     * the payment tasks, where 0 does.
     */
    public static final int FAILED = 0;
    public static final int SUCCESS = 1;
    /**
     * Builds the URL, queues the request and returns at once. The reply arrives later through the
     * callbacks.
     */
    public void executeWithToken(Context context, String randomToken, String callids, String appids) {

        // The queue comes from Comms instead of being created here. Since neither callback stops
        // it, it can stay in use for later requests.
        RequestQueue queue_request = Comms.requestQueue(context);
        // The page name comes from a string resource instead of being fixed in code.
        String web_server_url = String.format("%s%s", ServerSettingHandler.web_server_url(context),context.getString(R.string.postfix_url));
        // The token, call ids and app ids go into the query exactly as given, so a value such as
        // "12,15" is sent as those characters.
        String url =
                String.format("%s?calltype=call&tp=ci_json&asArray=1&token=%s&cids=%s&appids=%s",
                                                                                               web_server_url,
                                                                                               randomToken,
                                                                                               callids,
                                                                                               appids);

        // The token is kept out of the log
        Log.i("LanleZa", "GetCallDetailsTask ci_json url: " + web_server_url);

        JsonObjectRequest req =
                new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.i("LanleZa", "Response of GetCallDetailsTask: " + response);

                        try {
                            // Only selects the single default branch of the switch below. It has
                            // no connection to the server's SUCCESS value.
                            int errorCode = SUCCESS;
                            switch (errorCode) {
                                // this is a default case
                                default: {
                                    // getInt throws JSONException if "response" is missing or is
                                    // not an integer, and the catch below handles that.
                                    int serverCode = response.getInt("response");
                                    switch (serverCode) {
                                        // An explicit failure from the server gets the same
                                        // generic text as an unknown value.
                                        case FAILED:
                                            IF.GetCallDetailsTaskFailedWithError(context.getString(R.string.service_unavailable));
                                            break;
                                        case SUCCESS:
                                            // Only the value 1 reaches this point, and the whole
                                            // reply object is forwarded.
                                            IF.GetCallDetailsTaskCompleted(response);
                                            break;
                                        default: {
                                            IF.GetCallDetailsTaskFailedWithError(context.getString(R.string.service_unavailable));
                                        }
                                        break;
                                    }
                                }
                                break;
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.i("LanleZa", "Json parsing error: " + e.toString());
                            // Malformed replies get the same message as a server failure.
                            IF.GetCallDetailsTaskFailedWithError(context.getString(R.string.service_unavailable));
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i("LanleZa", "Error Response: " + error);
                        // A network or HTTP error. The queue is left running here, unlike the
                        // payment tasks, because it is not owned by this method.
                        IF.GetCallDetailsTaskFailedWithError(context.getString(R.string.service_unavailable));
                    }

                });

        // Queueing starts the request asynchronously.
        queue_request.add(req);
    }
}
