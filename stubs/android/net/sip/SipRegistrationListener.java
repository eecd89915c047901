// Stand-in for Android's platform SIP API (android.net.sip.SipRegistrationListener), gone from API 35.
package android.net.sip;

public interface SipRegistrationListener {
    void onRegistering(String localProfileUri);

    void onRegistrationDone(String localProfileUri, long expiryTime);

    void onRegistrationFailed(String localProfileUri, int errorCode, String errorMessage);
}
