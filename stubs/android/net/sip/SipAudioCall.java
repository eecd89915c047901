// Stand-in for Android's platform SIP API (android.net.sip.SipAudioCall), gone from API 35. There
// is no SIP network: the peer rings back at once and answers one second later (see SipManager);
// events reach the listener on the main thread. No audio flows.
package android.net.sip;

import android.os.Handler;
import android.os.Looper;

public class SipAudioCall {
    static final long ANSWER_DELAY_MS = 1000;

    public static class Listener {
        public void onRingingBack(SipAudioCall call) {
        }

        public void onCallEstablished(SipAudioCall call) {
        }

        public void onCallEnded(SipAudioCall call) {
        }
    }

    private enum State { RINGING, ESTABLISHED, ENDED }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SipProfile peer;
    private final Listener listener;
    private State state = State.RINGING;
    private boolean muted;
    private boolean audioStarted;

    SipAudioCall(SipProfile peer, Listener listener) {
        this.peer = peer;
        this.listener = listener;
    }

    void dial() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (state != State.RINGING)
                    return;
                listener.onRingingBack(SipAudioCall.this);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (state != State.RINGING)
                            return;
                        state = State.ESTABLISHED;
                        listener.onCallEstablished(SipAudioCall.this);
                    }
                }, ANSWER_DELAY_MS);
            }
        });
    }

    public SipProfile getPeerProfile() {
        return peer;
    }

    public void startAudio() {
        if (state == State.ESTABLISHED)
            audioStarted = true;
    }

    public boolean isMuted() {
        return muted;
    }

    public void toggleMute() {
        muted = !muted;
    }

    public void endCall() throws SipException {
        if (state == State.ENDED)
            return;
        state = State.ENDED;
        audioStarted = false;
        listener.onCallEnded(this);
    }

    /** Releases the call; a call still going is dropped without a report. */
    public void close() {
        state = State.ENDED;
        audioStarted = false;
    }
}
