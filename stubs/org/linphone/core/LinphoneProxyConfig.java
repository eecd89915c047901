// Stand-in for the Linphone SIP library (org.linphone.core.LinphoneProxyConfig), whose native stack
// can't be had here: an account "sip:user@host" and the proxy host it registers with.
package org.linphone.core;

public class LinphoneProxyConfig {
    final String identity;
    final String proxyHost;
    final boolean register;

    LinphoneProxyConfig(String identity, String proxyHost, boolean register) {
        this.identity = identity;
        this.proxyHost = proxyHost;
        this.register = register;
    }
}
