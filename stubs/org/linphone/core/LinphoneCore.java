// Stand-in for the Linphone SIP library (org.linphone.core.LinphoneCore), whose native stack can't
// be had here. There is no SIP network; the rules are:
// - work is done, and the listener called, only inside iterate(), which the owner calls regularly;
// - registering a proxy config succeeds only when the proxy is on this machine (localhost or a
//   loopback address) and an auth info for the identity's user was added; otherwise it fails;
// - invite needs a registered account ("Error" otherwise). Calling an identity registered by
//   another core of this process rings there ("IncomingReceived"), and acceptCall there runs both
//   ends; any other peer answers one second later. Either end's terminateCall ends both.
// - the microphone mute and the playback gain (dB) are kept; no audio flows.
package org.linphone.core;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LinphoneCore {
    public static final class RegistrationState {
        public static final RegistrationState RegistrationProgress = new RegistrationState("RegistrationProgress");
        public static final RegistrationState RegistrationOk = new RegistrationState("RegistrationOk");
        public static final RegistrationState RegistrationFailed = new RegistrationState("RegistrationFailed");

        private final String name;

        private RegistrationState(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    static final long ANSWER_DELAY_MS = 1000;

    /** Identities "user@host" registered by the cores of this process. */
    private static final Map<String, LinphoneCore> registered = new HashMap<>();

    private final LinphoneCoreListener listener;
    private final List<Event> events = new ArrayList<>();
    private final List<LinphoneAuthInfo> authInfos = new ArrayList<>();
    private String identity;
    private LinphoneCall current;
    private boolean micMuted;
    private float playbackGain;

    private static final class Event {
        final long due;
        final Runnable work;

        Event(long due, Runnable work) {
            this.due = due;
            this.work = work;
        }
    }

    LinphoneCore(LinphoneCoreListener listener) {
        this.listener = listener;
    }

    private void post(long delay, Runnable work) {
        synchronized (events) {
            events.add(new Event(SystemClock.uptimeMillis() + delay, work));
        }
    }

    private Runnable report(final LinphoneCall call, final LinphoneCall.State state, final String message) {
        return () -> listener.callState(this, call, state, message);
    }

    /** Does the work that is due and reports it to the listener. */
    public void iterate() {
        List<Runnable> due = new ArrayList<>();
        long now = SystemClock.uptimeMillis();
        synchronized (events) {
            for (Iterator<Event> it = events.iterator(); it.hasNext(); ) {
                Event e = it.next();
                if (e.due <= now) {
                    due.add(e.work);
                    it.remove();
                }
            }
        }
        for (Runnable work : due)
            work.run();
    }

    public void addAuthInfo(LinphoneAuthInfo info) {
        synchronized (authInfos) {
            authInfos.add(info);
        }
    }

    /** Registers the account when the config asks to. */
    public void addProxyConfig(final LinphoneProxyConfig cfg) throws LinphoneCoreException {
        if (!cfg.register)
            return;
        post(0, () -> {
            listener.registrationState(this, cfg, RegistrationState.RegistrationProgress, "Registration in progress");
            String failure = registrationFailure(cfg);
            if (failure != null) {
                listener.registrationState(this, cfg, RegistrationState.RegistrationFailed, failure);
                return;
            }
            synchronized (LinphoneCall.class) {
                identity = user(cfg.identity) + "@" + host(cfg.identity);
                registered.put(identity, this);
            }
            listener.registrationState(this, cfg, RegistrationState.RegistrationOk, "Registration successful");
        });
    }

    private String registrationFailure(LinphoneProxyConfig cfg) {
        String host = cfg.proxyHost.replaceFirst(":\\d+$", "");
        if (!host.equalsIgnoreCase("localhost") && !host.startsWith("127.") && !host.equals("::1"))
            return "cannot reach SIP server " + cfg.proxyHost;
        String user = user(cfg.identity);
        synchronized (authInfos) {
            for (LinphoneAuthInfo info : authInfos)
                if (user.equals(info.username) && info.password != null && !info.password.isEmpty())
                    return null;
        }
        return "no credentials for " + cfg.identity;
    }

    /** Calls "user@host" (or "sip:user@host"). */
    public LinphoneCall invite(String uri) throws LinphoneCoreException {
        if (user(uri) == null || host(uri) == null)
            throw new LinphoneCoreException("bad address " + uri);
        final LinphoneCall call = new LinphoneCall(this, false);
        synchronized (LinphoneCall.class) {
            if (identity == null) {
                call.phase = LinphoneCall.Phase.ENDED;
                post(0, report(call, LinphoneCall.State.Error, "not registered"));
                return call;
            }
            current = call;
            LinphoneCore callee = registered.get(user(uri) + "@" + host(uri));
            if (callee != null && callee != this) {
                LinphoneCall incoming = new LinphoneCall(callee, true);
                call.other = incoming;
                incoming.other = call;
                callee.current = incoming;
                callee.post(0, callee.report(incoming, LinphoneCall.State.IncomingReceived, "Incoming call from " + identity));
            } else {
                post(ANSWER_DELAY_MS, () -> {
                    synchronized (LinphoneCall.class) {
                        if (call.phase != LinphoneCall.Phase.RINGING)
                            return;
                        call.phase = LinphoneCall.Phase.RUNNING;
                    }
                    listener.callState(this, call, LinphoneCall.State.StreamsRunning, "Streams running");
                });
            }
        }
        return call;
    }

    /** Accepting a ringing incoming call runs both ends; a call already taken can't be accepted again. */
    public void acceptCall(LinphoneCall call) throws LinphoneCoreException {
        synchronized (LinphoneCall.class) {
            if (call == null || call.core != this || !call.incoming || call.phase != LinphoneCall.Phase.RINGING)
                throw new LinphoneCoreException("no ringing call to accept");
            call.phase = LinphoneCall.Phase.RUNNING;
            call.other.phase = LinphoneCall.Phase.RUNNING;
            post(0, report(call, LinphoneCall.State.StreamsRunning, "Streams running"));
            call.other.core.post(0, call.other.core.report(call.other, LinphoneCall.State.StreamsRunning, "Streams running"));
        }
    }

    public LinphoneCall getCurrentCall() {
        synchronized (LinphoneCall.class) {
            return current;
        }
    }

    public void terminateCall(LinphoneCall call) {
        synchronized (LinphoneCall.class) {
            if (call.phase == LinphoneCall.Phase.ENDED)
                return;
            end(call);
            if (call.other != null)
                call.other.core.end(call.other);
        }
    }

    private void end(LinphoneCall call) {
        call.phase = LinphoneCall.Phase.ENDED;
        if (current == call)
            current = null;
        post(0, report(call, LinphoneCall.State.CallEnd, "Call terminated"));
    }

    public void muteMic(boolean muted) {
        micMuted = muted;
    }

    public boolean isMicMuted() {
        return micMuted;
    }

    public void setPlaybackGain(float gain) {
        playbackGain = gain;
    }

    /** The user of "sip:user@host" or "user@host", or null when the address is not so formed. */
    static String user(String uri) {
        String[] parts = split(uri);
        return parts == null ? null : parts[0];
    }

    static String host(String uri) {
        String[] parts = split(uri);
        return parts == null ? null : parts[1];
    }

    private static String[] split(String uri) {
        if (uri == null)
            return null;
        String rest = uri.startsWith("sip:") ? uri.substring(4) : uri;
        int at = rest.indexOf('@');
        if (at <= 0 || at == rest.length() - 1 || rest.indexOf('@', at + 1) >= 0 || rest.matches(".*\\s.*"))
            return null;
        return new String[] { rest.substring(0, at), rest.substring(at + 1) };
    }
}
