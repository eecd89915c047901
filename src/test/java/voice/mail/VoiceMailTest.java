/*
 * Tests the voice mail manager against a local dispatch stub server. The flows covered are
 * recording from the floating overlay icon, encoding to MP3, uploading and renaming, cancelling,
 * reporting a non-JSON reply as an error, and downloading a file again before playing it. setUp
 * starts the server, builds the provider as a dynamic proxy that answers by method name, and
 * replaces the microphone and media-info shadows. The upload callback stores its result in fields
 * that the tests read after waiting on a one-shot latch.
 */
package voice.mail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Spinner;

import com.lanleza.miscutils.R;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import dispatchstub.DispatchServer;
import server.IServer;

@RunWith(RobolectricTestRunner.class)
public class VoiceMailTest {
    private DispatchServer dispatch;
    private Context context;
    /**
     * Counted down once by either callback. uploadedFile is set only on success, so a null after
     * the wait means the error path ran.
     */
    private final CountDownLatch uploadDone = new CountDownLatch(1);
    private File uploadedFile;

    /**
     * A single logged-in server with driver "7". Its URL comes from the stub server, which must
     * therefore be started before any upload.
     */
    private final IServer server = new IServer() {
        public boolean isLoggedIn() { return true; }
        public String getWebSrv_Url() { return dispatch.baseUrl(); }
        public String getDriverId() { return "7"; }
        public String getTaxiNumber() { return "TX 12"; }
        public void getImage(Context c, ImageView iv) { iv.setImageResource(R.drawable.ic_launcher); }
    };

    private final VoiceMailManager.OnVoicemailUploadCompletedListener uploadCallback = new VoiceMailManager.OnVoicemailUploadCompletedListener() {
        public void onVoicemailUploadCompleted(File file) { uploadedFile = file; uploadDone.countDown(); }
        public void onVoicemailUploadError(String msg) { uploadDone.countDown(); }
    };

    @Before
    public void setUp() throws Exception {
        // A fresh stub server for each test, stopped in tearDown.
        dispatch = DispatchServer.start(0);
        context = RuntimeEnvironment.getApplication();
        final Location location = new Location("gps");
        location.setLatitude(38.5);
        location.setLongitude(23.25);
        // The proxy answers by method name alone and ignores the arguments. Every method not
        // listed returns Color.RED, and MANUAL record mode means one touch starts a recording and
        // the next stops it.
        VoiceMailManager.Init(context, (VoiceMailProvider) Proxy.newProxyInstance(VoiceMailProvider.class.getClassLoader(),
                new Class<?>[]{VoiceMailProvider.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getLoggedInServers": return new IServer[]{server};
                        case "serverFromId": return server;
                        case "getLastKnownLocation": return location;
                        case "sendVoicemailCallback": return uploadCallback;
                        case "isPrimaryServerLoggedIn": return true;
                        case "getVoicemailDBtype": return VoiceMailManager.DB_TYPE.MOBILITY;
                        case "getRecordMode": return RecordVoiceMailButton.RecordMode.MANUAL;
                        case "getVoicemailIconSize": return 1f;
                        case "voicemailControlTypeface": return Typeface.DEFAULT;
                        case "onRecordingStarted": return null;
                        default: return Color.RED;
                    }
                }));
        // the microphone: a tone, delivered at about the speed a device would record it
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int t;
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // i + 1 < sizeInBytes stops before an odd trailing byte, which is left untouched.
                for (int i = 0; i + 1 < sizeInBytes; i += 2, t++) {
                    short sample = (short) (8000 * Math.sin(t * 2 * Math.PI * 440 / 8000));
                    audioData[offsetInBytes + i] = (byte) sample;
                    audioData[offsetInBytes + i + 1] = (byte) (sample >> 8);
                }
                try {
                    // At 8000 two-byte samples per second, 16 bytes cover 1 ms, so a 3200-byte
                    // read sleeps 200 ms, the time it stands for.
                    Thread.sleep(sizeInBytes / 16);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return sizeInBytes;
            }
        });
        // Every data source reports a duration of 2500 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(2500, 0));
    }

    @After
    public void tearDown() {
        dispatch.stop();
    }

    @Test
    public void floatingIconRecordsEncodesUploadsAndRenames() throws Exception {
        Robolectric.buildService(VoicemailFloatingIcon.class).create();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        List<View> overlays = ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
        // Creating the service adds exactly one overlay view to the window manager.
        assertEquals(1, overlays.size());
        View overlay = overlays.get(0);
        // one logged-in server: nothing to choose
        assertEquals(View.INVISIBLE, overlay.findViewById(R.id.voicemailFloatingServerSpinner).getVisibility());
        assertEquals(server, ((Spinner) overlay.findViewById(R.id.voicemailFloatingServerSpinner)).getSelectedItem());
        View record = overlay.findViewById(R.id.voicemailFloatingIconRecorddButton);
        View cancel = overlay.findViewById(R.id.voicemailFloatingIconCancelTextView);

        // The first touch starts recording and enables cancel. The 700 ms of real time let the
        // recording thread pull audio from the source, and the second touch stops it.
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(cancel.isEnabled());
        Thread.sleep(700);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The upload runs off the main thread, so the test waits up to 20 s. Idling afterwards
        // applies the queued UI updates that disable cancel.
        assertTrue(uploadDone.await(20, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cancel.isEnabled());

        // the MP3 replaced the WAV and took the server's name (driver, number, seconds) after the upload
        File folder = new File(VoiceMailManager.rootPath(context), "out");
        assertEquals(new File(folder, "vm_7_1_2s.mp3"), uploadedFile);
        // One file left in the folder shows the WAV was removed once the MP3 existed.
        assertEquals(1, folder.list().length);
        // an MP3 frame starts with 11 set sync bits
        byte[] mp3 = FileUtils.readFileToByteArray(uploadedFile);
        // The mask keeps all of byte 0 and the top three bits of byte 1, so a frame start reads
        // 0xFF and 0xE0, giving 0xFFE0.
        assertEquals(0xFFE0, ((mp3[0] & 0xFF) << 8 | mp3[1] & 0xE0));
    }

    @Test
    public void cancelDiscardsTheRecording() throws Exception {
        Robolectric.buildService(VoicemailFloatingIcon.class).create();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        View overlay = ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().get(0);
        View cancel = overlay.findViewById(R.id.voicemailFloatingIconCancelTextView);
        // Cancelling 300 ms into the recording means no upload. The latch is still unset after a
        // second, and the folder keeps one MP3 whose name is digits only.
        overlay.findViewById(R.id.voicemailFloatingIconRecorddButton).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Thread.sleep(300);
        cancel.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cancel.isEnabled());
        assertFalse(uploadDone.await(1, TimeUnit.SECONDS));
        // kept on the device under its own name
        String[] kept = new File(VoiceMailManager.rootPath(context), "out").list();
        assertEquals(1, kept.length);
        assertTrue(kept[0].matches("\\d+\\.mp3"));
    }

    @Test
    public void anAnswerThatIsNotJsonIsReportedAsAnUploadError() throws Exception {
        File small = VoiceMailManager.constructPath(context, false, "small.mp3");
        FileUtils.writeByteArrayToFile(small, "a short voice mail".getBytes());
        // The stub's "missing.aspx" answers with something that is not JSON, which must reach the
        // error callback and leave uploadedFile null.
        VoiceMailManager.sharedInstance().uploadFile(dispatch.baseUrl() + "missing.aspx", small, null, uploadCallback);
        assertTrue(uploadDone.await(10, TimeUnit.SECONDS));
        assertEquals(null, uploadedFile);
    }

    @Test
    public void uploadsAFileUnderOneHundredBytesAndPlaysItBackAfterDownloadingIt() throws Exception {
        File small = VoiceMailManager.constructPath(context, false, "small.mp3");
        byte[] data = "fifty bytes of a voice mail, more or less, here...".getBytes();
        FileUtils.writeByteArrayToFile(small, data);
        // Sending through the server renames the file after the upload, exactly as a recording
        // from the overlay is renamed.
        VoiceMailManager.sendVoicemail(context, small, server, null, null, uploadCallback);
        assertTrue(uploadDone.await(10, TimeUnit.SECONDS));
        assertEquals("vm_7_1_2s.mp3", uploadedFile.getName());

        // no longer on the device: playing fetches it from the server first
        assertTrue(uploadedFile.delete());
        VoicemailControl control = new VoicemailControl(context);
        control.setFilePath(uploadedFile.getAbsolutePath(), false, 1);
        control.play();
        for (int i = 0; i < 100 && !control.isPlaying(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(control.isPlaying());
        // The bytes now at the same path match what was uploaded, which proves the download wrote
        // them back there.
        assertArrayEquals(data, FileUtils.readFileToByteArray(uploadedFile));
    }
}
