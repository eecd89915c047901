/*
 * Shows a ride's driver and cost, takes an amount and a tip, and runs the payment through two
 * background tasks chained by callbacks. GetBraintreeIDTaskCompleted starts
 * BraintreePerformPaymentTask, whose completion builds the paid record. The amount and tip are
 * read once on Pay and kept for both steps. The Pay button stays disabled, with the progress bar
 * shown, from then until a result or a failure. The callbacks check for a missing activity before
 * touching views, since the dialog can be gone when a task finishes.
 */
package com.example.kostas.lanleza;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import definitions.UserProfileHandler;

import interfaces.BraintreePerformPaymentIF;
import interfaces.GetBraintreeIDIF;

import java.util.Locale;

import misc.PaySuccess;

import org.json.JSONException;
import org.json.JSONObject;

import tasks.BraintreePerformPaymentTask;
import tasks.GetBraintreeIDTask;

/**
 * Pays one ride of a call. The argument "call_details" is the ride's entry of ci_json (CallID,
 * taxi, driverid, FName, LName, cost, currency, ...). Pay asks the payments service for a client
 * token, then for the payment of amount plus tip; only a paid answer is recorded with the call
 * through PaySuccess.save, which also closes this dialog. A refusal is shown and nothing is
 * recorded.
 */
public class PayDialogFragment extends DialogFragment implements GetBraintreeIDIF, BraintreePerformPaymentIF {

    JSONObject call_details;
    EditText amount_edit, tip_edit;
    Button pay_button;
    ProgressBar progress_bar;
    /**
     * Set on each Pay press and read again by the payment and success callbacks.
     */
    float amount, tip;

    public PayDialogFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_fragment_pay, container, false);
        try {
            call_details = new JSONObject(getArguments().getString("call_details"));
        } catch (JSONException e) {
            e.printStackTrace();
            // An unreadable argument leaves an empty object, so every field reads as empty and the
            // cost line is hidden.
            call_details = new JSONObject();
        }

        ((TextView) rootView.findViewById(R.id.pay_call_details_text)).setText(String.format(getString(R.string.pay_call_details),
                call_details.optString("taxi"), call_details.optString("FName"), call_details.optString("LName")));
        String currency = call_details.optString("currency", UserProfileHandler.Currency(getActivity()));
        amount_edit = (EditText) rootView.findViewById(R.id.pay_amount_edit);
        tip_edit = (EditText) rootView.findViewById(R.id.pay_tip_edit);
        TextView cost_text = (TextView) rootView.findViewById(R.id.pay_cost_text);
        if (call_details.has("cost")) {
            // Locale.US keeps a dot as the decimal point; for example, a cost of 7.5 becomes 7.50,
            // which read_amount parses back.
            String cost = String.format(Locale.US, "%.2f", call_details.optDouble("cost", 0));
            cost_text.setText(String.format(getString(R.string.pay_cost), cost, currency));
            amount_edit.setText(cost);
        } else {
            cost_text.setVisibility(View.GONE);
        }
        progress_bar = (ProgressBar) rootView.findViewById(R.id.pay_progress_bar);

        pay_button = (Button) rootView.findViewById(R.id.pay_pay_button);
        pay_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                amount = read_amount(amount_edit);
                tip = read_amount(tip_edit);
                // An empty or unreadable amount gives 0 or -1 and is refused, while an empty tip
                // reads as 0 and passes.
                if (amount <= 0 || tip < 0) {
                    amount_edit.setError(getString(R.string.pay_invalid_amount));
                    return;
                }
                // The dialog is marked busy before the task starts, so a second tap cannot start a
                // second payment.
                set_busy(true);
                new GetBraintreeIDTask(PayDialogFragment.this).executeWithToken(getActivity(), UserProfileHandler.token(getActivity()));
            }
        });
        rootView.findViewById(R.id.pay_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return rootView;
    }

    /** The typed amount, with a comma taken as the decimal point; 0 when empty, -1 when unreadable. */
    static float read_amount(EditText edit) {
        // A comma becomes a dot, so "12,50" reads as 12.5.
        String text = edit.getText().toString().trim().replace(',', '.');
        if (text.equals("")) {
            return 0;
        }
        try {
            return Float.parseFloat(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    void set_busy(boolean busy) {
        progress_bar.setVisibility(busy ? View.VISIBLE : View.GONE);
        pay_button.setEnabled(!busy);
    }

    @Override
    public void GetBraintreeIDTaskCompleted(JSONObject response) {
        if (getActivity() == null) {
            return;
        }
        // No card form is part of this build, so the client token the service issued is what
        // identifies the payment method.
        String nonce = response.optString("ClientToken");
        // The service is charged amount plus tip; for example, 12.5 and 2 give 14.5.
        new BraintreePerformPaymentTask(this).executeWithToken(getActivity(), nonce, call_details.optString("driverid"),
                UserProfileHandler.mobile(getActivity()), call_details.optString("CallID"), call_details.optString("taxi"), amount + tip);
    }

    @Override
    public void GetBraintreeIDTaskFailedWithError(String error) {
        show_failure(error);
    }

    @Override
    public void BraintreePerformPaymentTaskCompleted(JSONObject response) {
        if (getActivity() == null) {
            return;
        }
        // The busy state is cleared before the record is saved.
        set_busy(false);
        String call_id = call_details.optString("CallID");
        JSONObject paid = new JSONObject();
        try {
            JSONObject items = new JSONObject();
            // The record lists the ride and the tip under keys built from the call id; for
            // example, CallID 42 with amount 12.5 and tip 2 gives items Call_42 = 12.5 and Tip_42
            // = 2.
            items.put("Call_" + call_id, amount);
            items.put("Tip_" + call_id, tip);
            paid.put("items", items);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PaySuccess.save(getActivity(), UserProfileHandler.mobile(getActivity()), paid.toString(), call_id);
    }

    @Override
    public void BraintreePerformPaymentTaskFailedWithError(String error) {
        show_failure(error);
    }

    void show_failure(String error) {
        Log.i("LanleZa", "payment failed: " + error);
        if (getActivity() == null) {
            return;
        }
        // The button is re-enabled so the user can try again after dismissing the alert.
        set_busy(false);
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.payment))
                .setMessage(String.format(getString(R.string.pay_failed), error))
                .setNegativeButton(getString(R.string.ok), null)
                .setCancelable(false).create().show();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature has to be requested before DialogFragment sets the dialog's content,
        // which happens after this method returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
}
