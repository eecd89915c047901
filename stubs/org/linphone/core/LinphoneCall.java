// Stand-in for the Linphone SIP library (org.linphone.core.LinphoneCall), whose native stack can't
// be had here: a call that rings until it is accepted.
package org.linphone.core;

public class LinphoneCall {
    private boolean accepted;

    boolean isAccepted() {
        return accepted;
    }

    void accept() {
        accepted = true;
    }
}
