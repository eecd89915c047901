// Stand-in for Android's platform SIP API (android.net.sip.SipException), gone from API 35.
package android.net.sip;

public class SipException extends Exception {
    public SipException(String message) {
        super(message);
    }

    public SipException(String message, Throwable cause) {
        super(message, cause);
    }
}
