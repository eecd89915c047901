/*
 * Exercises the SIP wrapper singleton under Robolectric with each of its three voice sources
 * (ANDROID, APP, LINPHONE), covering registration, outgoing and incoming calls, the incoming-call
 * dialog's controls, failed registration and the fallback when platform SIP is absent. setUp turns
 * both SIP system features on and initialises the wrapper with a listener that turns each callback
 * into a string in one shared list. It then takes the shared instance that every test drives.
 * Asynchronous steps are flushed by running the main looper, either until idle or for a fixed span
 * of simulated time, before each assertion.
 */
package sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.sip.SipAudioCall;
import android.net.sip.SipManager;
import android.net.sip.SipProfile;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import org.junit.Before;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneCoreListener;
import org.linphone.core.LinphoneProxyConfig;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SIPWrapperTest {
    /**
     * Callbacks are appended in arrival order, and assertions compare the list's toString, such as
     * "[registered, answer]", so both the order and the absence of extra events are checked.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private Activity activity;
    private SIPWrapper sip;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Both features are on so updateProfile can keep the platform source; the last test
        // switches FEATURE_SIP off to see the fallback.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SIP, true);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SIP_VOIP, true);
        // playSound records the enum name, such as INCOMING_CALL, which is why those names appear
        // among the events. showDefaultDialog returns true, and the tests then expect a
        // SIPIncomingDialog to be showing.
        SIPWrapper.Init(activity, new SIPWrapper.SIPWrapperListener() {
            public void onCallHangup() { events.add("hangup"); }
            public void onCallAnswer() { events.add("answer"); }
            public void playSound(SIPWrapper.Sounds sound) { events.add(sound.name()); }
            public boolean showDefaultDialog() { return true; }
            public void sipRegistrationFailed() { events.add("registration failed"); }
            public void sipRegistrationSuccessful() { events.add("registered"); }
            public void stateChanged(int state) { }
            public void updateDialogBasedOnState(int state) { }
        });
        sip = SIPWrapper.sharedInstance();
    }

    /**
     * A touch at the origin with no meta state. Down and up are sent separately because talk acts
     * only while it is held and hang-up acts on release.
     */
    private static MotionEvent touch(int action) {
        return MotionEvent.obtain(0, 0, action, 0, 0, 0);
    }

    /**
     * Runs every task already queued on the main looper without advancing the simulated clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void androidSourceAnswersAnIncomingCallTalksSetsGainAndHangsUp() throws Exception {
        // updateProfile returns the source it actually chose, so expecting ANDROID here also
        // proves no fallback took place.
        assertEquals(SIPManager.VOIPSource.ANDROID, sip.updateProfile(activity, SIPManager.VOIPSource.ANDROID, "1001", "secret", "localhost", "localhost"));
        idle();
        assertEquals("[registered]", events.toString());

        // another phone of this process calls the registered profile
        SipManager phone = SipManager.newInstance(activity);
        // The caller uses profile "200" on the same host in its own SipManager and dials
        // "1001@localhost", the profile just registered. The final 30 is the makeAudioCall timeout
        // in seconds.
        SipProfile caller = new SipProfile.Builder("200", "localhost").build();
        phone.open(caller, null, null);
        phone.makeAudioCall(caller.getUriString(), "1001@localhost", new SipAudioCall.Listener() {
            @Override
            public void onCallEstablished(SipAudioCall call) { events.add("caller talking"); }

            @Override
            public void onCallEnded(SipAudioCall call) { events.add("caller hung up"); }
        }, 30);
        idle();
        // The wrapper's answer is recorded before the caller's side reports the call as
        // established.
        assertEquals("[registered, answer, caller talking]", events.toString());
        SIPIncomingDialog dialog = (SIPIncomingDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ViewGroup content = (ViewGroup) shadowOf(dialog).getView();
        // The dialog's first child holds the talk button at index 0 and hang-up at index 1; the
        // gain slider is the content's child at index 2.
        ViewGroup buttons = (ViewGroup) content.getChildAt(0);
        View talk = buttons.getChildAt(0);
        View hangUp = buttons.getChildAt(1);

        // talk mutes while held
        talk.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        assertTrue(SIPManager.sharedInstance().call.isMuted());
        talk.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        assertFalse(SIPManager.sharedInstance().call.isMuted());

        // the slider shows the gain and sets it when a drag ends
        SeekBar gain = (SeekBar) content.getChildAt(2);
        // The slider maps progress to gain in hundredths: progress 40 becomes 0.4f once the drag
        // ends.
        assertEquals(50, gain.getProgress());
        gain.setProgress(40);
        // setProgress alone does not change the gain, so the end of a drag is simulated by calling
        // the listener's onStopTrackingTouch directly.
        shadowOf(gain).getOnSeekBarChangeListener().onStopTrackingTouch(gain);
        assertEquals(0.4f, sip.getGain(), 0);

        hangUp.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        // Pressing hang-up does nothing yet; only the release, followed by idling, closes the
        // dialog.
        assertTrue(dialog.isShowing());
        hangUp.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        idle();
        assertFalse(dialog.isShowing());
        // containsAll is used because the hang-ups from the two ends have no fixed order; the
        // message prints the whole list on failure.
        assertTrue(events.toString(), events.containsAll(List.of("hangup", "caller hung up")));
    }

    @Test
    public void androidSourceCallIsAnsweredAndHungUp() {
        sip.updateProfile(activity, SIPManager.VOIPSource.ANDROID, "1001", "secret", "localhost", "localhost");
        // An outgoing call to "200@localhost". Idling for two simulated seconds lets timed steps
        // run until the answer callback fires.
        sip.startCall("200", "localhost");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("[registered, answer]", events.toString());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        sip.hangUp();
        idle();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(events.contains("hangup"));
    }

    @Test
    public void appSourceCallRingsIsAnsweredAndHungUp() {
        // The APP engine registers on its own, so the returned source is APP itself.
        assertEquals(SIPManager.VOIPSource.APP, sip.updateProfile(activity, SIPManager.VOIPSource.APP, "1001", "secret", "localhost", "localhost"));
        idle();
        assertEquals("[registered]", events.toString());

        sip.startCall("200", "localhost");
        // Advancing 300 ms is enough for the answer and the two sounds played when the dialog
        // opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // ringing opens the dialog, which rings
        assertEquals("[registered, answer, INCOMING_CALL, RINGING]", events.toString());
        SIPIncomingDialog dialog = (SIPIncomingDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());

        // The touch handler hangs up even when it is given a null view and a null event.
        sip.onHangUpTouch(null, null);
        idle();
        assertFalse(dialog.isShowing());
    }

    /**
     * Advances the main looper's clock by ms milliseconds, running every task that falls due
     * within that span.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void linphoneSourceRegistersCallsAndHangsUp() throws Exception {
        assertEquals(SIPManager.VOIPSource.LINPHONE, sip.updateProfile(activity, SIPManager.VOIPSource.LINPHONE, "1001", "secret", "localhost", "localhost"));
        // With LINPHONE, registration shows up within 100 ms of simulated time.
        idleFor(100);
        assertEquals("[registered]", events.toString());
        sip.startCall("200", "localhost");
        // The outgoing call is answered within 1100 ms; the hang-up that follows adds exactly one
        // event.
        idleFor(1100);
        assertEquals("[registered, answer]", events.toString());
        sip.hangUp();
        idleFor(100);
        assertEquals("[registered, answer, hangup]", events.toString());
    }

    @Test
    public void linphoneSourceAcceptsAnIncomingCall() throws Exception {
        sip.updateProfile(activity, SIPManager.VOIPSource.LINPHONE, "1001", "secret", "localhost", "localhost");
        // A second Linphone core acts as caller "300" on the same host, and its call states are
        // recorded with a "caller " prefix. iterate drives the core's pending work, so it runs
        // before and after the invite.
        LinphoneCore phone = LinphoneCoreFactory.instance().createLinphoneCore(new LinphoneCoreListener() {
            public void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String message) { }
            public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) { events.add("caller " + state); }
        }, activity);
        phone.addAuthInfo(LinphoneCoreFactory.instance().createAuthInfo("300", "pw", null));
        phone.addProxyConfig(LinphoneCoreFactory.instance().createProxyConfig("sip:300@localhost", "sip:localhost", null, true));
        phone.iterate();
        idleFor(100);
        phone.invite("1001@localhost");
        idleFor(100);
        phone.iterate();
        // StreamsRunning on the caller's side shows the wrapper accepted the call and media is
        // flowing.
        assertEquals("[registered, answer, caller StreamsRunning]", events.toString());
    }

    @Test
    public void registrationFailsForAServerElsewhere() throws Exception {
        // A host other than localhost fails for both ANDROID and APP, producing one failure event
        // for each, in order.
        sip.updateProfile(activity, SIPManager.VOIPSource.ANDROID, "1001", "secret", "sip.example.org", "sip.example.org");
        idle();
        sip.updateProfile(activity, SIPManager.VOIPSource.APP, "1001", "secret", "sip.example.org", "sip.example.org");
        idle();
        assertEquals("[registration failed, registration failed]", events.toString());
    }

    @Test
    public void androidSourceWithoutPlatformSipFallsBackToTheAppEngine() {
        // Only FEATURE_SIP is switched off; with it gone, a request for ANDROID comes back as APP.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SIP, false);
        assertEquals(SIPManager.VOIPSource.APP, sip.updateProfile(activity, SIPManager.VOIPSource.ANDROID, "1001", "secret", "localhost", "localhost"));
    }
}
