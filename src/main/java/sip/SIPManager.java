/*
 * Wraps the platform SipManager as a process-wide instance made by Init and fetched with
 * sharedInstance. Construction registers a broadcast receiver for SIP_ACTION and creates the
 * platform manager. A local profile is opened only after updateProfile supplies a non-empty
 * username, domain and password. The profile is opened with a PendingIntent that broadcasts that
 * same action, and registration events are logged and forwarded to the SIPManagerListener.
 * initiateCall starts an outgoing audio call whose establish and end events reach the same
 * listener. destroy closes the call and profile and unregisters the receiver.
 */
package sip;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.sip.SipAudioCall;
import android.net.sip.SipException;
import android.net.sip.SipManager;
import android.net.sip.SipProfile;
import android.net.sip.SipRegistrationListener;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.lanleza.miscutils.R;

import datacontractserialization.DataContractSerialization;

import java.lang.ref.WeakReference;
import java.text.ParseException;

public class SIPManager {
    private final static String TAG = SIPManager.class.getSimpleName();

    /**
     * Created once and then reused; me is rebuilt on each profile initialization, and call holds
     * the latest outgoing call.
     */
    public SipManager manager = null;
    public SipProfile me = null;
    public SipAudioCall call = null;

    /**
     * Empty until updateProfile; if any of the three is empty, initializeLocalProfile returns
     * without opening a profile.
     */
    private String username = "";
    private String domain = "";
    private String password = "";

    /**
     * Used both for the receiver's filter and the PendingIntent given to the platform manager, so
     * the two always match.
     */
    private final static String SIP_ACTION = "android.ANYTHING.INCOMING_CALL";


    /**
     * Null until Init; destroy and VOIPSource.toString both read it.
     */
    private static SIPManager _instance;
    public IncomingCallReceiver callReceiver;
    public SIPManagerListener listener;
    /**
     * Held weakly so this object does not keep the context alive; get() can return null once the
     * context is collected.
     */
    private final WeakReference<Context> context;

    /**
     * getNumber supplies the stable id used for serialization, and APP is the default value.
     */
    public static enum VOIPSource implements DataContractSerialization.EnumWithIdUtils.EnumWithId {
        APP(0, R.string.sip_source_app),
        ANDROID(1, R.string.sip_source_android),
        LINPHONE(2, R.string.sip_source_linphone);

        private final int id;
        private final int stringID;


        private VOIPSource(int id, int stringID) {
            this.id = id;
            this.stringID = stringID;
        }

        @Override
        public int getNumber() {
            return this.id;
        }

        @Override
        public DataContractSerialization.EnumWithIdUtils.EnumWithId defaultValue() {
            return APP;
        }

        @Override
        public String toString() {
            // Gives the localized label once an instance exists; otherwise the constant name, such
            // as "APP".
            if (_instance != null) {
                return _instance.context.get().getString(this.stringID);
            }
            return name();
        }
    }

    public static interface SIPManagerListener {
        public void onCallEnded(final SipAudioCall call);
        public void onCallEstablished(final SipAudioCall call);

        public void onRegistering(final String localProfileUri);
        public void onRegistrationFailed(final String localProfileUri, int errorCode, String errorMessage);
        public void onRegistrationDone(final String localProfileUri, long expiryTime);
        public void onConnectionError(Exception e);
    }

    public SIPManager(final Context context, final SIPManagerListener listener) {
        this.listener = listener;
        this.context = new WeakReference<>(context);
        final IntentFilter filter = new IntentFilter();
        filter.addAction(SIP_ACTION);
        this.callReceiver = new IncomingCallReceiver();
        context.registerReceiver(this.callReceiver, filter);
        // Credentials are still empty here, so only the platform manager is created and no profile
        // is opened.
        initializeManager(context);
    }

    public static void destroy(final Context context) {
        // Init must have run first, since _instance is used without a null check.
        if (_instance.call != null) {
            _instance.call.close();
        }
        _instance.closeLocalProfile();
        if (_instance.callReceiver != null) {
            // A failed unregister, for example when the receiver is already unregistered, is
            // ignored so shutdown continues.
            try {
                context.unregisterReceiver(_instance.callReceiver);
            } catch (final Exception ignore) {
            }
        }
    }

    public static void Init(final Context context, final SIPManagerListener listener) {
        // Each call replaces the instance; the previous instance's receiver stays registered
        // unless destroy ran before.
        _instance = new SIPManager(context, listener);
    }

    public static SIPManager sharedInstance() {
        return _instance;
    }


    public void initializeManager(Context context) {
        if (this.manager == null) {
            this.manager = SipManager.newInstance(context);
        }

        initializeLocalProfile(context);
    }

    /**
     * Storing new credentials and re-running initialization closes any open profile and opens one
     * for the new account.
     */
    public void updateProfile(final Context context, final String username, final String password, final String domain) {
        this.username = username;
        this.password = password;
        this.domain = domain;

        this.initializeManager(context);
    }

    public boolean onTouch(final View view, final MotionEvent event) {
        if (this.call != null) {
            // Both press and release toggle mute, so holding the button flips the mute state and
            // letting go flips it back; returning false leaves the event to the view's own
            // handling.
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_DOWN) {
                this.call.toggleMute();
            }
        }
        return false;
    }

    public void setVolumeGain(float volumeGain) {
    }

    public void initializeLocalProfile(Context context) {
        if (this.manager == null) {
            return;
        }

        if (this.me != null) {
            // The old profile is closed before building a new one, so the platform never holds
            // both open at once.
            closeLocalProfile();
        }

        if (this.username.length()  == 0         ||
             this.domain.length() == 0   ||
             this.password.length() == 0)  {
            return;
        }

        try {
            final SipProfile.Builder builder = new SipProfile.Builder(this.username, this.domain);
            builder.setPassword(this.password);
            this.me = builder.build();

            final Intent i = new Intent();
            i.setAction(SIP_ACTION);
            i.setPackage(context.getPackageName());
            // The broadcast is limited to this app's package, and the platform uses it to announce
            // incoming calls.
            final PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_MUTABLE);
            this.manager.open(this.me, pi, null);

            // Registration callbacks are tied to this profile's URI and relayed to the listener
            // after logging.
            this.manager.setRegistrationListener(this.me.getUriString(), new SipRegistrationListener() {
                public void onRegistering(final String localProfileUri) {
                    updateStatus("Registering with SIP Server...");
                    listener.onRegistering(localProfileUri);
                }

                public void onRegistrationDone(String localProfileUri, long expiryTime) {
                    SIPManager.this.updateStatus("Ready");
                    listener.onRegistrationDone(localProfileUri, expiryTime);
                }

                public void onRegistrationFailed(String localProfileUri, int errorCode, String errorMessage) {
                    updateStatus(String.format("Registration for %s failed with error %d msg %s", localProfileUri, errorCode, errorMessage));
                    listener.onRegistrationFailed(localProfileUri, errorCode, errorMessage);
                }
            });
        } catch (final ParseException pe) {
            updateStatus("Connection Error.");
            this.listener.onConnectionError(pe);
        } catch (final SipException se) {
            updateStatus("Connection error.");
            this.listener.onConnectionError(se);
        }
    }


    public void closeLocalProfile() {
        if (this.manager == null) {
            return;
        }
        try {
            if (this.me != null) {
                this.manager.close(this.me.getUriString());
            }
        } catch (final Exception ee) {
            Log.d("onDestroy", "Failed to close local profile.", ee);
        }
    }

    public void initiateCall(final String sipAddress) {
        updateStatus(sipAddress);
        try {
            final SipAudioCall.Listener listener = new SipAudioCall.Listener() {

                @Override
                public void onCallEstablished(final SipAudioCall call) {
                    // Audio starts, then the call is forced unmuted, so the press and release
                    // toggles in onTouch begin from a known state.
                    call.startAudio();
                    if (call.isMuted()) {
                        call.toggleMute();
                    }
                    updateStatus(call);
                    SIPManager.this.listener.onCallEstablished(call);
                }

                @Override
                public void onCallEnded(final SipAudioCall call) {
                    SIPManager.this.listener.onCallEnded(call);
                    updateStatus("Ready.");
                }
            };

            // The timeout is 30 seconds; if no profile is open, me.getUriString() throws and the
            // catch below handles it like any other failure.
            this.call = this.manager.makeAudioCall(this.me.getUriString(), sipAddress, listener, 30);

        } catch (final Exception e) {
            Log.i("", "Error when trying to close manager.", e);
            // On any failure the local profile is closed as well, so registration needs
            // initializeLocalProfile again.
            if (this.me != null) {
                try {
                    this.manager.close(this.me.getUriString());
                } catch (final Exception ee) {
                    Log.i("", "Error when trying to close manager.", ee);
                    ee.printStackTrace();
                }
            }
            // If makeAudioCall threw, call still refers to the previous call, and that call is the
            // one closed here.
            if (this.call != null) {
                this.call.close();
            }
        }
    }

    public void updateStatus(final String status) {
        Log.d(TAG, status);
    }

    public void updateStatus(final SipAudioCall call) {
        // Prefers the display name and falls back to the user name, logged as name@domain.
        String useName = call.getPeerProfile().getDisplayName();
        if (useName == null) {
            useName = call.getPeerProfile().getUserName();
        }
        this.updateStatus(useName + "@" + call.getPeerProfile().getSipDomain());
    }
}
