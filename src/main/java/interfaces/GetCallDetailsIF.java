package interfaces;

import org.json.JSONObject;

/**
 * Listener of tasks.GetCallDetailsTask: the whole ci_json reply on success, a message otherwise.
 */
public interface GetCallDetailsIF {
    void GetCallDetailsTaskCompleted(JSONObject response);

    void GetCallDetailsTaskFailedWithError(String error);
}
