/*
 * Keeps one linphone core for the whole process and drives it. Init builds the core and starts a
 * main-thread loop that calls iterate every ITERATE_INTERVAL ms, which is when the core acts and
 * calls back. register gives the core an account to register. initiateCall, hangUpCall, toggleMute
 * and setVolumeGain then act on the core's current call. The core reports back through
 * registrationState and callState, which turn the states this app uses into LinphoneSIPListener
 * calls and drop every other state.
 */
package sip;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneCoreListener;
import org.linphone.core.LinphoneProxyConfig;

/**
 * Process-wide linphone core with one account and one call at a time, created by Init. Its
 * registration and call events go to the LinphoneSIPListener on the main thread.
 */
public class LinphoneSIP implements LinphoneCoreListener {

    public interface LinphoneSIPListener {
        void onRegistering(LinphoneCore core);
        void onRegistrationDone(LinphoneCore core);
        void onRegistrationFailed(LinphoneCore core, String reason);
        void onIncomingCall(LinphoneCore core, LinphoneCall call);
        /**
         * Gets a null core when the core could not be created, and the live core when an invite
         * fails or a call reaches the Error state.
         */
        void onConnectionFailed(LinphoneCore core);
        void onCallEstablished(LinphoneCore core, LinphoneCall call);
        void onCallEnded(LinphoneCore core);
    }

    /**
     * The core only does its work (and calls back) while iterate() is called regularly; it is
     * called on the main thread.
     */
    private static final long ITERATE_INTERVAL = 20;
    /**
     * Bound to the main looper, so the iterate loop and every callback it triggers run on the main
     * thread, whichever thread called Init.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Null until Init runs; each Init replaces it with a new instance and a new core.
     */
    private static LinphoneSIP _instance;
    private final LinphoneSIPListener listener;
    private LinphoneCore core;

    public static void Init(Activity activity, LinphoneSIPListener listener) {
        _instance = new LinphoneSIP(activity, listener);
    }

    public static LinphoneSIP sharedInstance() {
        return _instance;
    }

    private LinphoneSIP(Activity activity, LinphoneSIPListener listener) {
        this.listener = listener;
        try {
            core = LinphoneCoreFactory.instance().createLinphoneCore(this, activity.getApplicationContext());
            // The runnable posts itself again after each iterate, so the loop runs for the life of
            // the process.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    core.iterate();
                    handler.postDelayed(this, ITERATE_INTERVAL);
                }
            });
        } catch (LinphoneCoreException e) {
            // On failure core stays null and no iterate loop is posted.
            e.printStackTrace();
            listener.onConnectionFailed(null);
        }
    }

    public void register(String username, String domain, String password) throws LinphoneCoreException {
        LinphoneCoreFactory factory = LinphoneCoreFactory.instance();
        core.addAuthInfo(factory.createAuthInfo(username, password, null));
        // For user u on domain d the identity is "sip:u@d" and the proxy is "sip:d"; the outcome
        // arrives later through registrationState.
        LinphoneProxyConfig proxyConfig = factory.createProxyConfig(String.format("sip:%s@%s", username, domain), "sip:" + domain, null, true);
        core.addProxyConfig(proxyConfig);
    }

    public void initiateCall(String uri) {
        try {
            // Success is not reported here; the call's progress comes through callState.
            core.invite(uri);
        } catch (LinphoneCoreException e) {
            e.printStackTrace();
            listener.onConnectionFailed(core);
        }
    }

    public void hangUpCall() {
        // Does nothing when the core has no current call.
        LinphoneCall call = core.getCurrentCall();
        if (call != null) {
            core.terminateCall(call);
        }
    }

    public void toggleMute() {
        core.muteMic(!core.isMicMuted());
    }

    /**
     * percent is 0..1 with 0.5 leaving the volume as it is; the core takes a gain in dB.
     */
    public void setVolumeGain(float percent) {
        // The clamp keeps log10 away from zero; for example 0.5 gives 20*log10(1) = 0 dB, 1 gives
        // about +6.02 dB, 0.25 about -6.02 dB, and 0 is clamped to 0.01, giving 20*log10(0.02),
        // about -34 dB. Values above 1 are not capped, so 2 gives about +12 dB.
        core.setPlaybackGain((float) (20 * Math.log10(Math.max(percent, 0.01f) * 2)));
    }

    @Override
    public void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String message) {
        if (state == LinphoneCore.RegistrationState.RegistrationProgress) {
            listener.onRegistering(lc);
        } else if (state == LinphoneCore.RegistrationState.RegistrationOk) {
            listener.onRegistrationDone(lc);
        } else if (state == LinphoneCore.RegistrationState.RegistrationFailed) {
            listener.onRegistrationFailed(lc, message);
        }
    }

    @Override
    public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
        if (state == LinphoneCall.State.IncomingReceived) {
            listener.onIncomingCall(lc, call);
        } else if (state == LinphoneCall.State.StreamsRunning) {
            // Fires on each StreamsRunning state the core reports for a call.
            listener.onCallEstablished(lc, call);
        } else if (state == LinphoneCall.State.Error) {
            listener.onConnectionFailed(lc);
        } else if (state == LinphoneCall.State.CallEnd) {
            listener.onCallEnded(lc);
        }
    }
}
