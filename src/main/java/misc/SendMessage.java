/*
 * Builds a GET URL from the server settings, the user's profile and the stored call id, then
 * queues it on the shared Volley queue. Replies and errors are only logged, so the caller learns
 * nothing of the outcome.
 */
package misc;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import comms.Comms;

import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a text to taxis of the current call without a screen, like the message-to-driver dialog
 * does (tp=msg), and logs the outcome.
 */
public class SendMessage {

    /** taxi_ids: one taxi number or several separated by commas. */
    public static void send_message(Context context, String taxi_ids, String msg) {
        // An empty call id is sent when none has been stored under "clientcallid".
        String clientcallid = PreferenceManager.getDefaultSharedPreferences(context).getString("clientcallid", "");
        JSONObject params = new JSONObject();
        try {
            params.put("tp", "msg");
            params.put("calltype", "call");
            // Each value is URL-encoded here because JsonParamsToString puts values into the query
            // as they are.
            params.put("taxi", Uri.encode(taxi_ids));
            params.put("msg", Uri.encode(msg));
            params.put("token", Uri.encode(UserProfileHandler.token(context)));
            params.put("clientcallid", Uri.encode(clientcallid));
            params.put("user_info", Uri.encode(UserProfileHandler.mobile(context)));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Only the parameter text goes through replaceFirst, so its leading '&' becomes '?' and
        // the base URL is left as it is; for example, "&tp=msg&calltype=call" becomes
        // "?tp=msg&calltype=call".
        String url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(context), ServerSettingHandler.postfix_url(context))
                + JsonParamsToString.convertToString(params).replaceFirst("&", "?");
        Log.i("LanleZa", "send_message to taxis: " + taxi_ids);

        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("LanleZa", "send_message response: " + response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i("LanleZa", "send_message error: " + error);
                    }
                });
        // The request runs asynchronously, so this method returns before any reply arrives.
        Comms.requestQueue(context).add(request);
    }
}
