package interfaces;

import org.json.JSONObject;

/**
 * Listener of tasks.BraintreePerformPaymentTask: the whole reply on success, a message otherwise.
 */
public interface BraintreePerformPaymentIF {
    void BraintreePerformPaymentTaskCompleted(JSONObject response);

    void BraintreePerformPaymentTaskFailedWithError(String error);
}
