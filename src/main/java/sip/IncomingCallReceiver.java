package sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.sip.SipAudioCall;
import android.util.Log;

/**
 * Registered by SIPManager for the intent the platform SipManager broadcasts on an incoming call.
 * It answers the call, makes it SIPManager's current call and reports it established to the
 * SIPManager's listener.
 */
public class IncomingCallReceiver extends BroadcastReceiver {
    private static final String TAG = IncomingCallReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        final SIPManager sipManager = SIPManager.sharedInstance();
        SipAudioCall incomingCall = null;
        try {
            SipAudioCall.Listener listener = new SipAudioCall.Listener() {
                @Override
                public void onCallEnded(SipAudioCall call) {
                    sipManager.listener.onCallEnded(call);
                }
            };
            incomingCall = sipManager.manager.takeAudioCall(intent, listener);
            incomingCall.answerCall(30);
            incomingCall.startAudio();
            // every call starts unmuted, as outgoing ones do
            if (incomingCall.isMuted()) {
                incomingCall.toggleMute();
            }
            sipManager.call = incomingCall;
            sipManager.updateStatus(incomingCall);
            sipManager.listener.onCallEstablished(incomingCall);
        } catch (Exception e) {
            Log.d(TAG, "Incoming call failed", e);
            if (incomingCall != null) {
                incomingCall.close();
            }
        }
    }
}
