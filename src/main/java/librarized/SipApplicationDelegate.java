package librarized;

/**
 * Receives the events of the app's own SIP engine (the sipdroid one started by SipUtils.initSip).
 */
public interface SipApplicationDelegate {
    /**
     * type 5 is the registration result, with isAvailable telling whether it succeeded.
     */
    void onSipText(int type, String text, boolean isAvailable, long base, int call_state);
}
