package interfaces;

import org.json.JSONObject;

/**
 * Listener of tasks.GetBraintreeIDTask: the whole reply on success, a message otherwise.
 */
public interface GetBraintreeIDIF {
    void GetBraintreeIDTaskCompleted(JSONObject response);

    void GetBraintreeIDTaskFailedWithError(String error);
}
