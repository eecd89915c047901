// Stand-in for the zoolu SIP stack used by sipdroid (org.zoolu.sip.dialog.InviteDialog), which no
// registry serves: only the outgoing-call listener the callers implement.
package org.zoolu.sip.dialog;

public class InviteDialog {
    public interface OutgoingCallListener {
        void onCallEstablished();

        void onCallCompleted();

        void onCallRinging();
    }
}
