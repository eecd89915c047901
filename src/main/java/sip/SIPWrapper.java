/*
 * Routes SIP calling to one of three backends: the platform android.net.sip stack through
 * SIPManager, Linphone through LinphoneSIP, or the SipReceiver/SipUtils engine (APP). The backend
 * is chosen by updateProfile and stored in voipSource. UI actions such as talk and hang-up
 * touches, call starts and volume gain are sent to that backend. Backend callbacks for
 * registration, call start and end, and text events go to the SIPWrapperListener and can drive an
 * optional SIPIncomingDialog on the UI thread. Init stores a static instance that sharedInstance
 * returns, and methods that dispatch on voipSource need updateProfile to have run first.
 */
package sip;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.net.sip.SipAudioCall;
import android.net.sip.SipException;
import android.net.sip.SipManager;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.ref.WeakReference;
import java.util.List;

import librarized.SipApplicationDelegate;
import librarized.SipUtils;

import misc.PreferencesUtils;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.sipdroid.sipua.ui.SipReceiver;
import org.zoolu.sip.dialog.InviteDialog;

public class SIPWrapper implements
		SIPManager.SIPManagerListener, SIPIncomingDialog.SIPIncomingDialogInterface,
		SipApplicationDelegate, LinphoneSIP.LinphoneSIPListener {
    /**
     * Name of the preferences store for the volume gain: the constructor reads it and
     * setVolumeGain writes it.
     */
    private static final String SIP_WRAPPER_PREFS = "sipWrapperPrefs";
    private static final String TAG = SIPWrapper.class.getSimpleName();

	/**
	 * Callbacks to the hosting UI. Those reached through onSipText and the dialog helpers run on
	 * the UI thread. The rest are called directly on whatever thread the backend callback arrives.
	 */
	public interface SIPWrapperListener {
		void onCallHangup();
		void onCallAnswer();
		void playSound(Sounds sound);
		boolean showDefaultDialog();
		void sipRegistrationFailed();
		void sipRegistrationSuccessful();
		void stateChanged(int call_state);
		void updateDialogBasedOnState(int call_state);
	}

	public enum Sounds {
		INCOMING_CALL,
		END_OF_OUTGOING_CALL,
		RINGING
	}

	/**
	 * A weak reference, so the static _instance does not by itself keep the Activity reachable.
	 * Once the Activity is collected, act.get() returns null.
	 */
	private final WeakReference<Activity> act;
	private final SIPWrapperListener listener;
	/**
	 * Null until updateProfile picks a backend. Any value other than ANDROID or LINPHONE is
	 * handled by the APP engine branches.
	 */
	private SIPManager.VOIPSource voipSource;
	/**
	 * Created by showDialog and reused while it is still showing.
	 */
	private SIPIncomingDialog sipDialog;

	private float volumeGain = .5f;

    public static final String PREF_SIP_VOLUME_GAIN_KEY = "volume";
    public static final String LAST_TEXT_KEY = "ltk";
    /**
     * A negative pseudo-state, so the ringing report from the APP engine's outgoing-call listener
     * stays apart from the states the backends report.
     */
    public static final int CALL_STATE_RINGING = -1;
    private static SIPWrapper _instance;

	public SIPWrapper(Activity activity, SIPWrapperListener l) {
		listener = l;
		act = new WeakReference<Activity>(activity);
        // PreferencesUtils.get returns an Object, hence the cast. It falls back to .5f when
        // nothing has been stored.
        volumeGain = (Float) PreferencesUtils.get(act.get(), SIP_WRAPPER_PREFS, PREF_SIP_VOLUME_GAIN_KEY, .5f);

		SIPManager.Init(activity, this);
		LinphoneSIP.Init(activity, this);
	}

	/**
	 * With ANDROID the touch handling and return value come from SIPManager. With LINPHONE mute
	 * toggles on down, up and cancel, so a press flips mute and the release flips it back. For
	 * example, starting muted, ACTION_DOWN unmutes and ACTION_UP mutes again. Returning false
	 * leaves the event unconsumed. The APP branch toggles the same way, plays a sound on each
	 * toggle and consumes the event.
	 */
	public boolean onTalkTouch(View view, MotionEvent event) {
		boolean rtn = true;
		if (voipSource.equals(SIPManager.VOIPSource.ANDROID)) {
			rtn = SIPManager.sharedInstance().onTouch(view, event);
		}
		else if (voipSource.equals(SIPManager.VOIPSource.LINPHONE)) {
			if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				LinphoneSIP.sharedInstance().toggleMute();
			}
			rtn = false;
		}
		else {
			if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				listener.playSound(Sounds.END_OF_OUTGOING_CALL);
				SipReceiver.engine(SipReceiver.mContext).togglemute();
			}
		}

		return rtn;
	}

	public boolean onHangUpTouch(View view, MotionEvent event) {
		// one hang-up per tap: on release, or from the dialog's Cancel button (no event)
		if (event == null || event.getAction() == MotionEvent.ACTION_UP) {
			hangUp();
			hideDialog();
		}

		// Returning true on ACTION_DOWN makes the view keep receiving the gesture, so the
		// ACTION_UP that hangs up actually arrives.
		return true;
	}

    public void onGainPercentageChanged(float percent) {
        setVolumeGain(percent);
    }

    public float getGain() {
        return volumeGain;
    }

	/**
	 * Only the ANDROID branch notifies the listener here. Exceptions from the platform and
	 * Linphone branches are printed, not rethrown.
	 */
	public void hangUp() {
		if (voipSource.equals(SIPManager.VOIPSource.ANDROID)) {
			try {
				SIPManager.sharedInstance().call.endCall();
				if (listener != null)
				{
					listener.onCallHangup();
				}
			} catch (SipException e) {
				e.printStackTrace();
			}
		}
		else if (voipSource.equals(SIPManager.VOIPSource.LINPHONE)) {
			try {
				LinphoneSIP.sharedInstance().hangUpCall();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
            SipReceiver.engine(act.get()).rejectcall();
		}

	}

	/**
	 * Does nothing while voipSource is null. The ANDROID and LINPHONE branches dial
	 * "extension@sipServer", so "101" and "host" give "101@host". The APP branch dials the bare
	 * extension and does not use sipServer.
	 */
	public void startCall(String extension, String sipServer) {
		if (voipSource != null) {
			if (voipSource.equals(SIPManager.VOIPSource.ANDROID)) {
				String uri = String.format("%s@%s", extension, sipServer);
				SIPManager.sharedInstance().initiateCall(uri);
			}
			else if (voipSource.equals(SIPManager.VOIPSource.LINPHONE)) {
				String uri = String.format("%s@%s", extension, sipServer);
				LinphoneSIP.sharedInstance().initiateCall(uri);
			}
			else {
                // When the APP engine reports ringing, onCallAnswer brings the app forward and
                // opens the dialog before the ringing state is applied. Establishment passes state
                // 3 to the dialog update.
                SipUtils.call_menu(extension, act.get(), new InviteDialog.OutgoingCallListener() {
                    public void onCallEstablished() {
						Log.d(TAG, "onCallEstablished");
                        updateDialogBasedOnState(3);
                    }

                    public void onCallCompleted() {
						Log.d(TAG, "onCallCompleted");
                    }

                    public void onCallRinging() {
						Log.d(TAG, "onCallRinging");
                        onCallAnswer();
                        updateDialogBasedOnState(CALL_STATE_RINGING);
                    }
                });
			}
		}
	}

	/**
	 * Notifies the listener, then closes the default dialog if one is used.
	 */
	public void onCallHangup() {
		listener.onCallHangup();
		hideDialog();
	}

	/**
	 * Brings the activity forward first, so the dialog shown last can appear over the lock screen.
	 * Any failure from the APP engine's speaker call is ignored, so the sound and the dialog still
	 * follow.
	 */
	public void onCallAnswer() {
		bringToFront(getSipApplicationActivity());
		listener.onCallAnswer();
        try {
            SipReceiver.engine(SipReceiver.mContext).speaker(0);
        } catch (Exception e) {}

		listener.playSound(Sounds.INCOMING_CALL);
		showDialog();
	}

	public void playSound(Sounds sound) {
		listener.playSound(sound);
	}

	/**
	 * The window flags let the activity show over the keyguard and turn the screen on. On
	 * HONEYCOMB and later it scans the running tasks and moves to the front each one whose base
	 * activity's short component string (for example "{pkg/.Main}") matches this activity's, with
	 * home moved along.
	 */
	public static void bringToFront(final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Window window = activity.getWindow();
				window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
				window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
				window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
					List<ActivityManager.RunningTaskInfo> currentRunningTasks = activityManager.getRunningTasks(Integer.MAX_VALUE);

					for (int i = 0; i < currentRunningTasks.size(); i++) {
						String  taskName = currentRunningTasks.get(i).baseActivity.toShortString();
						String activityName = activity.getComponentName().toShortString();

						if (taskName.equalsIgnoreCase(activityName)) {
							activityManager.moveTaskToFront(currentRunningTasks.get(i).id, ActivityManager.MOVE_TASK_WITH_HOME);
						}
					}
				}


			}
		});
	}

	/**
	 * Posts to the UI thread and saves the latest event text under LAST_TEXT_KEY. For example,
	 * text "Registered" with call_state 0 is saved as "Sip: Registered Call State 0". Each event,
	 * registration result or not, ends in stateChanged and a dialog update.
	 */
	public void onSipText(final int type, final String text,
			final boolean isAvailable, final long base, final int call_state) {
		act.get().runOnUiThread(new Runnable() {
			@Override
			public void run() {
                String tmpText = "Sip: " + text + " Call State " + call_state;
                Log.d(TAG, tmpText);
                PreferencesUtils.set(getSipApplicationActivity(), SIPWrapper.class, LAST_TEXT_KEY, tmpText);

				// registration result event
				if (type == 5) {
					if (isAvailable) {
						listener.sipRegistrationSuccessful();
					} else {
						listener.sipRegistrationFailed();
					}
				}
				listener.stateChanged(call_state);
				updateDialogBasedOnState(call_state);
			}
		});
	}

	public Activity getSipApplicationActivity() {
		return act.get();
	}

	/**
	 * Acts only once Init has created the instance, and only tears down SIPManager.
	 */
	public static void onDestroy(Context context) {
		if (_instance != null) {
			SIPManager.destroy(context);
		}
	}

    public void onRegistering(LinphoneCore core) {

    }

    public void onRegistrationDone(LinphoneCore core) {
        listener.sipRegistrationSuccessful();
    }

    public void onRegistrationFailed(LinphoneCore core, String reason) {
        listener.sipRegistrationFailed();
    }

    /**
     * Linphone incoming calls are accepted at once, without asking the listener. A failure is only
     * printed.
     */
    public void onIncomingCall(LinphoneCore core, LinphoneCall call) {
        try {
            core.acceptCall(call);
        } catch (LinphoneCoreException e) {
            e.printStackTrace();
        }
    }

    public void onConnectionFailed(LinphoneCore core) {
    }

    public void onCallEstablished(LinphoneCore core, LinphoneCall call) {
        listener.onCallAnswer();
    }

    public void onCallEnded(LinphoneCore core) {
        listener.onCallHangup();
    }

    /**
     * The value is stored and persisted even before a backend exists, so a later construction
     * restores it. It is not clamped, and it is passed as given to the current backend.
     */
    public void setVolumeGain(float percent) {
        volumeGain = percent;
        PreferencesUtils.set(act.get(), SIP_WRAPPER_PREFS, PREF_SIP_VOLUME_GAIN_KEY, percent);
        if (voipSource == null) {
            return;
        }
        if (voipSource.equals(SIPManager.VOIPSource.ANDROID)) {
            SIPManager.sharedInstance().setVolumeGain(percent);
        }
        else if (voipSource.equals(SIPManager.VOIPSource.LINPHONE)) {
            LinphoneSIP.sharedInstance().setVolumeGain(percent);
        }
        else {
            SipReceiver.engine(SipReceiver.mContext).setVolumeGain(percent);
        }
    }

    public float getVolumeGain() {
        return volumeGain;
    }

    public static void Init(Activity act, SIPWrapperListener listener) {
        _instance = new SIPWrapper(act, listener);
    }

    /**
     * Does nothing unless the listener uses the built-in dialog. The dismiss is posted to the UI
     * thread.
     */
    private void hideDialog() {
		if (listener.showDefaultDialog()) {
			act.get().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (sipDialog != null) {
						sipDialog.dismiss();
					}
				}
			});
		}
	}

    /**
     * Skips creating a dialog while one is already showing, so calls never stack dialogs. A new
     * dialog takes the voipSource current at that moment.
     */
    protected void showDialog() {
        if (listener.showDefaultDialog()) {
            act.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "SIP onCallAnswer");
                    if (sipDialog == null || !sipDialog.isShowing()) {
                        sipDialog = new SIPIncomingDialog(act.get(), SIPWrapper.this, voipSource);
                        sipDialog.show();
                    }
                }
            });
        }
    }

    /**
     * Sends the state either to the built-in dialog, and drops it if that dialog is not showing,
     * or to the listener's own UI.
     */
    private void updateDialogBasedOnState(final int call_state) {
		act.get().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "updateDialogBasedOnState " + call_state);
				if (listener.showDefaultDialog()) {
					if (sipDialog != null  && sipDialog.isShowing()) {
						sipDialog.updateDialogBasedOnState(call_state);
					}
				} else {
					listener.updateDialogBasedOnState(call_state);
				}
			}
		});
	}

    public static SIPWrapper sharedInstance() {
        return _instance;
    }

	/**
	 * Returns the backend actually in use, which may differ from the one requested. ANDROID on a
	 * device without SIP API or VoIP support, or one whose platform setup throws, ends as APP. A
	 * Linphone registration error leaves voipSource unchanged and reports failure. Any other
	 * source goes to APP.
	 */
	public SIPManager.VOIPSource updateProfile(Context context, SIPManager.VOIPSource source, String username, String password, String domain, String realm) {
		if (source.equals(SIPManager.VOIPSource.ANDROID) && SipManager.isApiSupported(context) && SipManager.isVoipSupported(context)) {
			try {
				SipManager.isSipWifiOnly(context);
				SIPManager.sharedInstance().updateProfile(context, username, password, domain);
				voipSource = SIPManager.VOIPSource.ANDROID;
			} catch (Exception e) {
				initAPPSip(context, source, username, password, domain, realm);
			}
		}
		else if (source.equals(SIPManager.VOIPSource.LINPHONE)){
			try {
				LinphoneSIP.sharedInstance().register(username, domain, password);
				voipSource = source;
			} catch (LinphoneCoreException e) {
				e.printStackTrace();
				listener.sipRegistrationFailed();
			}

		}
		else {
			initAPPSip(context, source, username, password, domain, realm);
		}

		return voipSource;
	}

	/**
	 * Records APP whatever source was passed. realm is given before domain, in the order
	 * SipUtils.initSip takes them.
	 */
	private void initAPPSip(Context context, SIPManager.VOIPSource source, String username, String password, String domain, String realm) {
		SipUtils.initSip(context, this, username, password, realm, domain);
		voipSource = SIPManager.VOIPSource.APP;
	}

	public void onRegistering(String sipProfileName) {

	}

	public void onRegistrationDone(String sipProfileName, long expiryTime) {
		listener.sipRegistrationSuccessful();
	}

	public void onRegistrationFailed(String sipProfileName, int errorCode, String errorMessage) {
		listener.sipRegistrationFailed();
	}

	/**
	 * Same as onCallAnswer, but without the speaker call and the incoming-call sound.
	 */
	public void onCallEstablished(SipAudioCall call) {
		bringToFront(getSipApplicationActivity());
		listener.onCallAnswer();
		showDialog();
	}

	public void onCallEnded(SipAudioCall call) {
		listener.onCallHangup();
		hideDialog();
	}

	/**
	 * Connection errors from the platform backend are reported to the listener as a failed
	 * registration.
	 */
	public void onConnectionError(Exception exception) {
		listener.sipRegistrationFailed();
	}
}
