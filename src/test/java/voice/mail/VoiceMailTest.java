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
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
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
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import misc.FileUpload;
import server.IServer;

@RunWith(RobolectricTestRunner.class)
public class VoiceMailTest {
    private HttpServer http;
    private String query;
    private byte[] uploaded;
    private final byte[] stored = "stored voice mail".getBytes();
    private Context context;
    private final CountDownLatch uploadDone = new CountDownLatch(1);
    private File uploadedFile;

    private final IServer server = new IServer() {
        public boolean isLoggedIn() { return true; }
        public String getWebSrv_Url() { return "http://localhost:" + http.getAddress().getPort() + "/"; }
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
        http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        http.createContext("/", exchange -> {
            query = exchange.getRequestURI().getQuery();
            uploaded = IOUtils.toByteArray(exchange.getRequestBody());
            byte[] reply = exchange.getRequestURI().getPath().equals("/voicemail.aspx")
                    ? "{\"result\":\"OK\",\"filename\":\"srv_41.mp3\"}".getBytes() : stored;
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(reply); }
        });
        http.start();
        context = RuntimeEnvironment.getApplication();
        final Location location = new Location("gps");
        location.setLatitude(38.5);
        location.setLongitude(23.25);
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
                for (int i = 0; i + 1 < sizeInBytes; i += 2, t++) {
                    short sample = (short) (8000 * Math.sin(t * 2 * Math.PI * 440 / 8000));
                    audioData[offsetInBytes + i] = (byte) sample;
                    audioData[offsetInBytes + i + 1] = (byte) (sample >> 8);
                }
                try {
                    Thread.sleep(sizeInBytes / 16);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return sizeInBytes;
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(2500, 0));
    }

    @After
    public void tearDown() {
        http.stop(0);
    }

    @Test
    public void floatingIconRecordsEncodesUploadsAndRenames() throws Exception {
        Robolectric.buildService(VoicemailFloatingIcon.class).create();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        List<View> overlays = ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
        assertEquals(1, overlays.size());
        View overlay = overlays.get(0);
        // one logged-in server: nothing to choose
        assertEquals(View.INVISIBLE, overlay.findViewById(R.id.voicemailFloatingServerSpinner).getVisibility());
        assertEquals(server, ((Spinner) overlay.findViewById(R.id.voicemailFloatingServerSpinner)).getSelectedItem());
        View record = overlay.findViewById(R.id.voicemailFloatingIconRecorddButton);
        View cancel = overlay.findViewById(R.id.voicemailFloatingIconCancelTextView);

        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(cancel.isEnabled());
        Thread.sleep(700);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(uploadDone.await(20, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cancel.isEnabled());

        assertEquals("tp=rec&drvID=7&posX=23250000&posY=38500000&taxiNo=TX+12&dur=2&dbtype=1", query);
        // the MP3 replaced the WAV and took the server's name after the upload
        File folder = new File(VoiceMailManager.rootPath(context), "out");
        assertEquals(new File(folder, "srv_41.mp3"), uploadedFile);
        assertArrayEquals(uploaded, FileUtils.readFileToByteArray(uploadedFile));
        assertEquals(1, folder.list().length);
        // an MP3 frame starts with 11 set sync bits
        assertEquals(0xFFE0, ((uploaded[0] & 0xFF) << 8 | uploaded[1] & 0xE0));
    }

    @Test
    public void uploadsAFileUnderOneHundredBytes() throws Exception {
        File small = new File(context.getCacheDir(), "small.mp3");
        FileUtils.writeByteArrayToFile(small, new byte[50]);
        VoiceMailManager.sharedInstance().uploadFile(server.getWebSrv_Url() + "voicemail.aspx", small, null, uploadCallback);
        assertTrue(uploadDone.await(10, TimeUnit.SECONDS));
        assertEquals(50, uploaded.length);
        assertEquals("srv_41.mp3", uploadedFile.getName());
    }

    @Test
    public void playsAVoiceMailAfterDownloadingIt() throws Exception {
        VoicemailControl control = new VoicemailControl(context);
        control.setFilePath(new File(context.getFilesDir(), "in_5.mp3").getAbsolutePath(), true, 1);
        control.play();
        File local = VoiceMailManager.constructPath(context, true, "in_5.mp3");
        for (int i = 0; i < 100 && !control.isPlaying(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(control.isPlaying());
        assertEquals("tp=play&furl=voicemail/out/in_5.mp3&drvID=7&check=1&dbtype=1", query);
        assertArrayEquals(stored, FileUtils.readFileToByteArray(local));
    }
}
