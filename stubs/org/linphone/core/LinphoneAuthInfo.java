// Stand-in for the Linphone SIP library (org.linphone.core.LinphoneAuthInfo), whose native stack
// can't be had here: a user's password for a realm (any realm when null).
package org.linphone.core;

public class LinphoneAuthInfo {
    final String username;
    final String password;
    final String realm;

    LinphoneAuthInfo(String username, String password, String realm) {
        this.username = username;
        this.password = password;
        this.realm = realm;
    }
}
