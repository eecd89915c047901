// Stand-in for the Linphone SIP library (org.linphone.core.LinphoneCoreFactory), whose native stack
// can't be had here: makes cores (see LinphoneCore), credentials and accounts "sip:user@host".
package org.linphone.core;

import android.content.Context;

public class LinphoneCoreFactory {
    private static final LinphoneCoreFactory INSTANCE = new LinphoneCoreFactory();

    public static LinphoneCoreFactory instance() {
        return INSTANCE;
    }

    public LinphoneCore createLinphoneCore(LinphoneCoreListener listener, Context context) throws LinphoneCoreException {
        return new LinphoneCore(listener);
    }

    public LinphoneAuthInfo createAuthInfo(String username, String password, String realm) {
        return new LinphoneAuthInfo(username, password, realm);
    }

    /** The identity must be "sip:user@host" and the proxy "sip:host"; the route is not used. */
    public LinphoneProxyConfig createProxyConfig(String identity, String proxy, String route, boolean enableRegister) throws LinphoneCoreException {
        if (LinphoneCore.user(identity) == null || LinphoneCore.host(identity) == null)
            throw new LinphoneCoreException("bad identity " + identity);
        if (proxy == null || !proxy.startsWith("sip:") || proxy.length() == 4)
            throw new LinphoneCoreException("bad proxy " + proxy);
        return new LinphoneProxyConfig(identity, proxy.substring(4), enableRegister);
    }
}
