package librarized;

import android.app.Activity;
import android.content.Context;

import org.sipdroid.sipua.ui.SipReceiver;
import org.zoolu.sip.dialog.InviteDialog;

/**
 * Starts the app's own SIP engine (sipdroid) and places calls through it.
 */
public class SipUtils {
    /**
     * onSipText type of a registration result.
     */
    private static final int REGISTRATION_RESULT = 5;

    /**
     * The engine has no realm setting: the account is the user on the domain. The registration
     * result goes to the delegate.
     */
    public static void initSip(Context context, SipApplicationDelegate delegate, String username, String password, String realm, String domain) {
        boolean registered = SipReceiver.engine(context).register(username, password, domain);
        delegate.onSipText(REGISTRATION_RESULT, registered ? "Registered" : "Registration failed", registered, 0, 0);
    }

    /**
     * Calls the extension through the engine; the listener hears when it rings, is answered and
     * ends.
     */
    public static void call_menu(String extension, Activity activity, InviteDialog.OutgoingCallListener outgoingCallListener) {
        SipReceiver.engine(activity).call(extension, outgoingCallListener);
    }
}
