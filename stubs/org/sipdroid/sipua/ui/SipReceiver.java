// Stand-in for the sipdroid SIP client (org.sipdroid.sipua.ui.SipReceiver and its engine), which
// no registry serves. There is no SIP network: register() succeeds only for a domain on this
// machine (localhost or a loopback address); call() needs that registration, then rings and one
// second later is answered, reported to the listener on the main thread; rejectcall() ends it.
// The engine also keeps the call's mute, speaker and volume settings. (register and call are for
// the project's SIP helper that hands calls to this engine.)
package org.sipdroid.sipua.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.zoolu.sip.dialog.InviteDialog;

public class SipReceiver {
    public static Context mContext;
    private static Engine engine;

    public static synchronized Engine engine(Context context) {
        if (context != null)
            mContext = context;
        if (engine == null)
            engine = new Engine();
        return engine;
    }

    public static class Engine {
        static final long ANSWER_DELAY_MS = 1000;

        private final Handler handler = new Handler(Looper.getMainLooper());
        private boolean registered;
        private boolean muted;
        private int speakerMode;
        private float volumeGain = 1f;
        private InviteDialog.OutgoingCallListener call;

        public boolean register(String user, String password, String domain) {
            String host = domain == null ? "" : domain.replaceFirst(":\\d+$", "");
            registered = user != null && !user.isEmpty() && password != null && !password.isEmpty()
                    && (host.equalsIgnoreCase("localhost") || host.startsWith("127."));
            return registered;
        }

        /** Returns false, reporting nothing, when not registered or already in a call. */
        public boolean call(String target, final InviteDialog.OutgoingCallListener listener) {
            if (!registered || call != null || target == null || target.isEmpty())
                return false;
            call = listener;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (call != listener)
                        return;
                    listener.onCallRinging();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (call == listener)
                                listener.onCallEstablished();
                        }
                    }, ANSWER_DELAY_MS);
                }
            });
            return true;
        }

        public void togglemute() {
            muted = !muted;
        }

        /** Sets the audio route and returns the one before. */
        public int speaker(int mode) {
            int old = speakerMode;
            speakerMode = mode;
            return old;
        }

        public void setVolumeGain(float gain) {
            volumeGain = gain;
        }

        public void rejectcall() {
            InviteDialog.OutgoingCallListener ended = call;
            call = null;
            muted = false;
            if (ended != null)
                ended.onCallCompleted();
        }
    }
}
