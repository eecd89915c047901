/*
 * The dialog only prepares the message: the user still sends it from the SMS app. The dialog
 * closes after handing the message over, or on cancel.
 */
package com.example.kostas.lanleza;

import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Calls a taxi by SMS: the user writes the pick-up address and the phone's SMS app opens with it
 * addressed to the taxi centre. who_called 1 is the splash screen without a connection, 2 the side
 * menu.
 */
public class MsgCallDialogFragment extends DialogFragment {

    /**
     * Destination of every SMS call, used in the smsto address.
     */
    static final String SMS_CALL_NUMBER = "5550100";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_fragment_msg_call, container, false);
        // Without arguments, who_called is 2, which gives the side-menu wording.
        int who_called = getArguments() != null ? getArguments().getInt("who_called", 2) : 2;

        TextView title = (TextView) rootView.findViewById(R.id.msg_call_title);
        title.setText(who_called == 1 ? R.string.msg_call_no_connection : R.string.msg_call_info);
        final EditText address = (EditText) rootView.findViewById(R.id.msg_call_address);

        Button send = (Button) rootView.findViewById(R.id.msg_call_send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming means an address of only spaces counts as empty, which keeps the dialog
                // open and shows a hint.
                String text = address.getText().toString().trim();
                if (text.isEmpty()) {
                    Toast.makeText(getActivity(), R.string.msg_call_empty_address, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The smsto scheme together with sms_body opens a new message to that number with
                // the address already typed.
                Intent sms_intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + SMS_CALL_NUMBER));
                sms_intent.putExtra("sms_body", text);
                // If no app handles SMS, nothing opens, yet the dialog still closes below.
                if (sms_intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(sms_intent);
                }
                dismiss();
            }
        });
        rootView.findViewById(R.id.msg_call_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return rootView;
    }
}
