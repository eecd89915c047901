// Stand-in for Android's platform SIP API (android.net.sip.SipAudioCall), gone from API 35. There
// is no SIP network: a peer elsewhere rings back at once and answers one second later; a peer
// registered in this process (see SipManager) is rung and answers with answerCall. Ending either
// end ends the other. Events reach the listener on the main thread. No audio flows.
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
    private Listener listener;
    /** The other end, when it is a call of this process. */
    private SipAudioCall other;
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

    /** Rings the callee's end, which is answered by answerCall, instead of a peer elsewhere. */
    void ring(SipAudioCall callee) {
        other = callee;
        callee.other = this;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (state == State.RINGING)
                    listener.onRingingBack(SipAudioCall.this);
            }
        });
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Answers a call that rings at this end; both ends are then established. */
    public void answerCall(int timeout) throws SipException {
        if (state != State.RINGING || other == null || other.state != State.RINGING)
            throw new SipException("no ringing call to answer");
        establish();
        other.establish();
    }

    private void establish() {
        state = State.ESTABLISHED;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (state == State.ESTABLISHED)
                    listener.onCallEstablished(SipAudioCall.this);
            }
        });
    }

    /** The other end hung up or dropped the call. */
    private void endedByPeer() {
        if (state == State.ENDED)
            return;
        state = State.ENDED;
        audioStarted = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) // null while an incoming call is not taken yet
                    listener.onCallEnded(SipAudioCall.this);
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
        if (other != null)
            other.endedByPeer();
    }

    /** Releases the call; a call still going is dropped without a report at this end. */
    public void close() {
        if (state != State.ENDED && other != null)
            other.endedByPeer();
        state = State.ENDED;
        audioStarted = false;
    }
}
