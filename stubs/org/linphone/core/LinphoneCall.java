// Stand-in for the Linphone SIP library (org.linphone.core.LinphoneCall), whose native stack can't
// be had here: one end of a call. It rings until it is accepted (a call between two cores of this
// process) or the peer elsewhere answers, then runs until either end terminates it.
package org.linphone.core;

public class LinphoneCall {
    public static final class State {
        public static final State IncomingReceived = new State("IncomingReceived");
        public static final State StreamsRunning = new State("StreamsRunning");
        public static final State Error = new State("Error");
        public static final State CallEnd = new State("CallEnd");

        private final String name;

        private State(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    enum Phase { RINGING, RUNNING, ENDED }

    // Phases change under the lock on LinphoneCall.class: the two ends live on different cores.
    final LinphoneCore core;
    final boolean incoming;
    Phase phase = Phase.RINGING;
    /** The other end, when it is a call of this process. */
    LinphoneCall other;

    LinphoneCall(LinphoneCore core, boolean incoming) {
        this.core = core;
        this.incoming = incoming;
    }
}
