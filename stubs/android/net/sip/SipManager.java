// Stand-in for Android's platform SIP API (android.net.sip.SipManager), gone from API 35. There is
// no SIP network here; the rules are:
// - the API and VoIP are supported when the device declares the features android.software.sip
//   and android.software.sip.voip (PackageManager); no Wi-Fi-only restriction;
// - registration (started by open) succeeds only for a domain on this machine (localhost or a
//   loopback address: the one place a server can run here) and fails with an error otherwise;
//   events reach the registration listener on the main thread;
// - a call needs an open local profile and a well-formed peer "user@domain"; it rings back, then
//   the peer answers (SipAudioCall);
// - a call comes in when another SipManager of this process calls a profile that was opened with
//   an incoming-call PendingIntent and registered: that PendingIntent is sent with the call's id
//   filled in; takeAudioCall(intent, listener) takes the ringing call and answerCall establishes
//   both ends.
package android.net.sip;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

public class SipManager {
    static final int ERROR_SERVER_UNREACHABLE = -12;
    private static final long REGISTRATION_SECONDS = 3600;
    private static final String EXTRA_CALL_ID = "android.net.sip.call_id";

    /** Registered profiles of this process that take calls, by URI. */
    private static final Map<String, Session> reachable = new HashMap<>();
    /** Incoming calls not taken yet, by id. */
    private static final Map<String, SipAudioCall> offered = new HashMap<>();
    private static int lastCallId;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Session> sessions = new HashMap<>();
    private final Context context;

    private static final class Session {
        final SipProfile profile;
        final PendingIntent incomingCall;
        SipRegistrationListener listener;

        Session(SipProfile profile, PendingIntent incomingCall, SipRegistrationListener listener) {
            this.profile = profile;
            this.incomingCall = incomingCall;
            this.listener = listener;
        }
    }

    private SipManager(Context context) {
        this.context = context;
    }

    public static SipManager newInstance(Context context) {
        return isApiSupported(context) ? new SipManager(context) : null;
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
        final Session session = new Session(localProfile, incomingCallPendingIntent, listener);
        sessions.put(uri, session);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (sessions.get(uri) != session)
                    return;
                boolean registered = isLocalDomain(session.profile.getSipDomain());
                if (registered && session.incomingCall != null)
                    reachable.put(uri, session);
                SipRegistrationListener l = session.listener;
                if (l == null)
                    return;
                l.onRegistering(uri);
                if (registered)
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
        Session session = sessions.remove(localProfileUri);
        if (session != null && reachable.get(localProfileUri) == session)
            reachable.remove(localProfileUri);
    }

    public SipAudioCall makeAudioCall(String localProfileUri, String peerProfileUri,
                                      SipAudioCall.Listener listener, int timeout) throws SipException {
        Session local = sessions.get(localProfileUri);
        if (local == null)
            throw new SipException("profile not opened: " + localProfileUri);
        SipProfile peer;
        try {
            peer = SipProfile.parse(peerProfileUri);
        } catch (ParseException e) {
            throw new SipException("bad peer " + peerProfileUri, e);
        }
        SipAudioCall call = new SipAudioCall(peer, listener);
        Session callee = reachable.get(peer.getUriString());
        if (callee == null) {
            call.dial();
            return call;
        }
        final String id = String.valueOf(++lastCallId);
        SipAudioCall incoming = new SipAudioCall(local.profile, null);
        offered.put(id, incoming);
        call.ring(incoming);
        try {
            callee.incomingCall.send(context, 0, new Intent().putExtra(EXTRA_CALL_ID, id));
        } catch (PendingIntent.CanceledException e) {
            offered.remove(id);
            incoming.close();
        }
        return call;
    }

    /** Takes the ringing incoming call whose id the intent sent for it carries. */
    public SipAudioCall takeAudioCall(Intent incomingCallIntent, SipAudioCall.Listener listener) throws SipException {
        SipAudioCall call = offered.remove(incomingCallIntent.getStringExtra(EXTRA_CALL_ID));
        if (call == null)
            throw new SipException("no incoming call in " + incomingCallIntent);
        call.setListener(listener);
        return call;
    }

    static boolean isLocalDomain(String host) {
        return host.equalsIgnoreCase("localhost") || host.startsWith("127.") || host.equals("::1");
    }
}
