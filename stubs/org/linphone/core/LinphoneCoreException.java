// Stand-in for the Linphone SIP library (org.linphone.core.LinphoneCoreException), whose native
// stack can't be had here.
package org.linphone.core;

public class LinphoneCoreException extends Exception {
    public LinphoneCoreException(String message) {
        super(message);
    }
}
