// Stand-in for the Linphone SIP library (org.linphone.core.LinphoneCoreListener), whose native
// stack can't be had here: the registration and call events a core reports from iterate().
package org.linphone.core;

public interface LinphoneCoreListener {
    void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String message);

    void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message);
}
