// Stand-in for the Linphone SIP library (org.linphone.core.LinphoneCore), whose native stack can't
// be had here: accepting a ringing call takes it; a call already taken can't be accepted again.
package org.linphone.core;

public class LinphoneCore {
    public void acceptCall(LinphoneCall call) throws LinphoneCoreException {
        if (call == null || call.isAccepted())
            throw new LinphoneCoreException("no ringing call to accept");
        call.accept();
    }
}
