// Stand-in for Android's platform SIP API (android.net.sip.SipManager), gone from API 35. There is
// no SIP network here; the rules are:
// - the API and VoIP are supported when the device declares the features android.software.sip
//   and android.software.sip.voip (PackageManager); no Wi-Fi-only restriction;
// - registration (started by open) succeeds only for a domain on this machine (localhost or a
//   loopback address: the one place a server can run here) and fails with an error otherwise;
//   events reach the registration listener on the main thread;
// - a call needs an open local profile and a well-formed peer "user@domain"; it rings back, then
//   the peer answers (SipAudioCall). Nothing calls in.
package android.net.sip;

import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

public class SipManager {
    static final int ERROR_SERVER_UNREACHABLE = -12;
    private static final long REGISTRATION_SECONDS = 3600;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Session> sessions = new HashMap<>();

    private static final class Session {
        final SipProfile profile;
        SipRegistrationListener listener;

        Session(SipProfile profile, SipRegistrationListener listener) {
            this.profile = profile;
            this.listener = listener;
        }
    }

    private SipManager() {
    }

    public static SipManager newInstance(Context context) {
        return isApiSupported(context) ? new SipManager() : null;
    }

    public static boolean isApiSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SIP);
    }

    public static boolean isVoipSupported(Context context) {
        return isApiSupported(context)
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SIP_VOIP);
    }

    public static boolean isSipWifiOnly(Context context) {
        return false;
    }

    public void open(SipProfile localProfile, PendingIntent incomingCallPendingIntent,
                     SipRegistrationListener listener) throws SipException {
        final String uri = localProfile.getUriString();
        final Session session = new Session(localProfile, listener);
        sessions.put(uri, session);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (sessions.get(uri) != session)
                    return;
                SipRegistrationListener l = session.listener;
                if (l == null)
                    return;
                l.onRegistering(uri);
                if (isLocalDomain(session.profile.getSipDomain()))
                    l.onRegistrationDone(uri, System.currentTimeMillis() + REGISTRATION_SECONDS * 1000);
                else
                    l.onRegistrationFailed(uri, ERROR_SERVER_UNREACHABLE,
                            "cannot reach SIP server " + session.profile.getSipDomain());
            }
        });
    }

    public void setRegistrationListener(String localProfileUri, SipRegistrationListener listener) throws SipException {
        Session session = sessions.get(localProfileUri);
        if (session == null)
            throw new SipException("profile not opened: " + localProfileUri);
        session.listener = listener;
    }

    public void close(String localProfileUri) throws SipException {
        sessions.remove(localProfileUri);
    }

    public SipAudioCall makeAudioCall(String localProfileUri, String peerProfileUri,
                                      SipAudioCall.Listener listener, int timeout) throws SipException {
        if (!sessions.containsKey(localProfileUri))
            throw new SipException("profile not opened: " + localProfileUri);
        SipProfile peer;
        try {
            peer = SipProfile.parse(peerProfileUri);
        } catch (ParseException e) {
            throw new SipException("bad peer " + peerProfileUri, e);
        }
        SipAudioCall call = new SipAudioCall(peer, listener);
        call.dial();
        return call;
    }

    static boolean isLocalDomain(String host) {
        return host.equalsIgnoreCase("localhost") || host.startsWith("127.") || host.equals("::1");
    }
}
