/*
 * Records voicemail audio, encodes it to MP3, stores it in per-direction cache folders, and
 * uploads or downloads voicemail files. A single instance created by Init is shared through
 * sharedInstance, and many of its methods pass configuration queries straight to the
 * VoiceMailProvider supplied at creation. record starts a Recorder writing a WAV file. stop
 * finishes it, replaces it with an MP3 and reports the file. sendVoicemail then builds the upload
 * URL and hands the file to uploadFile, which parses the server's JSON reply and renames the local
 * file. Every path is resolved through resolveInside, so names cannot point outside the voicemail
 * folders.
 */
package voice.mail;

import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.media.MediaPlayer;
import android.media.MediaRecorder;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.lanleza.miscutils.R;
import com.uraroji.garage.android.lame.Encoder;
import com.uraroji.garage.android.lame.Lame;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Locale;

import misc.FileDownloader;
import misc.FileUpload;
import misc.FileDownloader.OnFileDownloadedListener;
import misc.Recorder;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;

import server.IServer;

public class VoiceMailManager implements VoiceMailProvider {

    /**
     * Recording cap in milliseconds; RecordVoiceMailButton stops recording at this value and uses
     * it as the denominator of its progress ring.
     */
    public static final int MAX_RECORDING_DURATION = 30000;

    /**
     * The id is sent as the dbtype query parameter of the upload URL.
     */
    public enum DB_TYPE {
        TAXI_DRIVER(0), MOBILITY(1);

        private final int id;

        DB_TYPE(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    /**
     * Stays null until Init runs; every sharedInstance() caller depends on that order.
     */
    private static VoiceMailManager _instance;
    private static final String TAG = VoiceMailManager.class.getSimpleName();
    public static final String VOICEMAILS_ROOT_PATH = "voicemail";

    private FileUpload fileUpload;
    /**
     * Held weakly so the manager does not keep the context alive; record uses context.get(), which
     * returns null once the context is collected.
     */
    private final WeakReference<Context> context;
    private final VoiceMailProvider voicemailProvider;

    /**
     * Reports an error through the callback, without uploading, when the server is not logged in;
     * otherwise it measures the file's duration and uploads it to a URL built from the server's
     * fields.
     */
    public static void sendVoicemail(Context context, File outputFile, IServer primaryServer, Location location, FileUpload.FileUploadListener externalUploadListener, OnVoicemailUploadCompletedListener onVoicemailUploadCompletedListener) {
        if (!primaryServer.isLoggedIn()) {
            onVoicemailUploadCompletedListener.onVoicemailUploadError(context.getString(R.string.not_logged_in_msg));
        } else {
            int lat = 0;
            int lng = 0;
            if (location != null) {
                // Coordinates are sent as integer microdegrees, e.g. latitude 45.5 becomes
                // 45500000; without a location both stay 0.
                lat = (int) (location.getLatitude() * 1e6);
                lng = (int) (location.getLongitude() * 1e6);
            }
            // The player is used only to read the duration and is released straight away; IO
            // failures are printed and execution continues.
            MediaPlayer mp = new MediaPlayer();
            try {
                mp.setDataSource(outputFile.getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                mp.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
            long duration = mp.getDuration();
            mp.release();
            String url = null;
            try {
                // The server URL is prefixed directly to voicemail.aspx, so it must end with a
                // path separator. Longitude goes to posX and latitude to posY. The duration is
                // sent in whole seconds, e.g. 12345 ms becomes 12.
                url = String.format(Locale.US, "%svoicemail.aspx?tp=rec&drvID=%s&posX=%d&posY=%d&taxiNo=%s&dur=%d&dbtype=%d",
                        primaryServer.getWebSrv_Url(),
                        primaryServer.getDriverId(),
                        lng,
                        lat,
                        URLEncoder.encode(primaryServer.getTaxiNumber(), "UTF-8"),
                        duration / 1000,
                        VoiceMailManager.sharedInstance().getVoicemailDBtype().getId());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            VoiceMailManager.sharedInstance().uploadFile(url, outputFile, externalUploadListener, onVoicemailUploadCompletedListener);
        }
    }

    /**
     * Returns a locally cached copy at once if it exists; otherwise a FileDownloader fetches it to
     * that path and reports through the same listener.
     */
    public void download(Context c, String remoteUrl, String fileName, boolean inbound, OnFileDownloadedListener onFileDonwloadProgressListener) {
        // constructPath throws IllegalArgumentException for a name that resolves outside the in or
        // out folder.
        File localFile = constructPath(c, inbound, fileName);
        if (localFile.exists()) {
            onFileDonwloadProgressListener.onFileDownloaded(localFile, localFile.getAbsolutePath());
        } else {
            FileDownloader fileDownloader = new FileDownloader(c, remoteUrl, localFile.getAbsolutePath(), false, onFileDonwloadProgressListener);
            fileDownloader.start();
        }
    }

    /**
     * This and the following overrides pass each query straight to the provider given to Init.
     */
    @Override
    public float getVoicemailIconSize() {
        return voicemailProvider.getVoicemailIconSize();
    }

    @Override
    public IServer[] getLoggedInServers() {
        return voicemailProvider.getLoggedInServers();
    }

    @Override
    public Location getLastKnownLocation() {
        return voicemailProvider.getLastKnownLocation();
    }

    @Override
    public IServer serverFromId(int selectedServerId) {
        return voicemailProvider.serverFromId(selectedServerId);
    }

    @Override
    public OnVoicemailUploadCompletedListener sendVoicemailCallback(Context context, IServer server) {
        return voicemailProvider.sendVoicemailCallback(context, server);
    }

    @Override
    public int voicemailControlBackgroundColor() {
        return voicemailProvider.voicemailControlBackgroundColor();
    }

    @Override
    public Typeface voicemailControlTypeface() {
        return voicemailProvider.voicemailControlTypeface();
    }

    @Override
    public int moveIconNormalColor() {
        return voicemailProvider.moveIconNormalColor();
    }

    @Override
    public int moveIconHighColor() {
        return voicemailProvider.moveIconHighColor();
    }

    @Override
    public int getVoicemailRecordColor() {
        return voicemailProvider.getVoicemailRecordColor();
    }

    @Override
    public int getVoicemailUploadColor() {
        return voicemailProvider.getVoicemailUploadColor();
    }

    @Override
    public void onRecordingStarted() {
        voicemailProvider.onRecordingStarted();
    }

    @Override
    public boolean isPrimaryServerLoggedIn() {
        return voicemailProvider.isPrimaryServerLoggedIn();
    }

    @Override
    public int getVoicemailButtonAndTextColor() {
        return voicemailProvider.getVoicemailButtonAndTextColor();
    }

    @Override
    public DB_TYPE getVoicemailDBtype() {
        return voicemailProvider.getVoicemailDBtype();
    }

    @Override
    public RecordVoiceMailButton.RecordMode getRecordMode() {
        return voicemailProvider.getRecordMode();
    }

    /**
     * Sample rate and channel count are shared by the Recorder and the MP3 encoder, so the encoder
     * reads the WAV with the format it was written in.
     */
    private static final int SAMPLE_RATE = 8000;
    private static final int BITRATE = 64000;
    private static final int NUM_CHANNELS = 1;

    public interface OnVoicemailRecordingCompletedListener {
        void onVoicemailRecordingCompleted(File voicemail);
    }

    public interface OnVoicemailUploadCompletedListener {
        void onVoicemailUploadCompleted(File file);

        void onVoicemailUploadError(String msg);
    }

    /**
     * Filled by Gson from the upload reply, matching JSON keys to field names; a result of OK,
     * ignoring case, means success.
     */
    public static class VoicemailUploadResponse {
        private String urlpath;
        private String filename;
        private String result;
        private String error;

        public String getFilename() {
            return filename;
        }

        public String getResult() {
            return result;
        }

        public String getError() {
            return error;
        }
    }

    /**
     * Path of the latest recording; it names the WAV while recording and is replaced with the MP3
     * path by stop.
     */
    private String outputFile;
    private int audioSource = MediaRecorder.AudioSource.MIC;

    public static String createVoicemailMessageString(File file) {
        return createVoicemailMessageString(file.getAbsolutePath());
    }

    /**
     * Wraps a path as a JSON object with a single filename key; extractFilePath reads it back.
     */
    public static String createVoicemailMessageString(String filePath) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("filename", filePath);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    public static String extractFilePath(String message) {
        String ret = null;
        try {
            // optString gives an empty string when the key is absent; text that is not JSON leaves
            // ret null.
            ret = new JSONObject(message).optString("filename");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    VoiceMailManager(Context context, final VoiceMailProvider voiceMailProvider) {
        // Turns off logging in the LAME library before any encoding takes place.
        Lame.log(false);
        this.context = new WeakReference<>(context);
        this.voicemailProvider = voiceMailProvider;
    }

    public static VoiceMailManager sharedInstance() {
        return _instance;
    }

    /**
     * Wraps the caller's upload listener so progress and state still reach it, and adds reply
     * handling that reports success or failure through the voicemail callback. A new upload
     * replaces the fileUpload field.
     */
    public void uploadFile(String url, final File file, final FileUpload.FileUploadListener externalUploadListener, final OnVoicemailUploadCompletedListener
            onVoicemailUploadCompletedListener) {
        fileUpload = new FileUpload(url, file.getAbsolutePath(), new FileUpload.FileUploadListener() {
            @Override
            public void onFileUploadProgress(FileUpload fileUpload, float progress) {
                if (externalUploadListener != null) {
                    externalUploadListener.onFileUploadProgress(fileUpload, progress);
                }
            }

            @Override
            public void onFileUploadCompleted(FileUpload fileUpload) {
                if (externalUploadListener != null) {
                    externalUploadListener.onFileUploadCompleted(fileUpload);
                }

                // A reply that Gson cannot parse, or that parses to null, falls through to an
                // error callback with a null message.
                String response = fileUpload.getResponse();
                Gson gson = new Gson();
                VoicemailUploadResponse voicemailUploadResponse = null;
                try {
                    voicemailUploadResponse = gson.fromJson(response, VoicemailUploadResponse.class);
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
                if (voicemailUploadResponse != null) {
                    if ("OK".equalsIgnoreCase(voicemailUploadResponse.getResult())) {
                        File newFile;
                        try {
                            // The server-supplied name is checked to stay inside the file's own
                            // folder; a name such as ../x is reported as an upload error instead
                            // of renaming.
                            newFile = resolveInside(file.getParentFile(), voicemailUploadResponse.getFilename());
                        } catch (IllegalArgumentException e) {
                            onVoicemailUploadCompletedListener.onVoicemailUploadError(e.getMessage());
                            return;
                        }
                        file.renameTo(newFile);
                        // The callback receives the new path whether or not renameTo succeeded.
                        onVoicemailUploadCompletedListener.onVoicemailUploadCompleted(newFile);
                    } else {
                        onVoicemailUploadCompletedListener.onVoicemailUploadError(voicemailUploadResponse.getError());
                    }
                } else {
                    onVoicemailUploadCompletedListener.onVoicemailUploadError(null);
                }
            }

            @Override
            public void onFileUploadStarted(FileUpload fileUpload) {
                if (externalUploadListener != null) {
                    externalUploadListener.onFileUploadStarted(fileUpload);
                }
            }

            @Override
            public void onFileUploadFailed(FileUpload fileUpload, Exception ex) {
                if (externalUploadListener != null) {
                    externalUploadListener.onFileUploadFailed(fileUpload, ex);
                }
            }
        });
        // One percent of the file size, at least one byte: a 64000-byte file gives 640.
        fileUpload.setMaxBufferSize((int) Math.max(1, file.length() / 100));
        fileUpload.start();
    }

    /**
     * Plays the latest recording once. The player is released when playback completes, or
     * immediately if prepare fails.
     */
    public void previewRecording() {
        MediaPlayer m = new MediaPlayer();
        try {
            m.setDataSource(outputFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            m.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            m.release();
            return;
        }
        m.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        m.start();
    }

    private Recorder myAudioRecorder;

    /**
     * Does nothing without an active recorder. Otherwise it stops the recorder, clears it so a
     * second call is harmless, converts the WAV to MP3 and passes the MP3 to the listener if one
     * is given. Any exception is printed and ends the step where it happened.
     */
    public void stop(OnVoicemailRecordingCompletedListener onVoiceRecordingCompletedListener) {
        try {
            if (myAudioRecorder != null) {
                myAudioRecorder.stopRecording();
                myAudioRecorder = null;
                outputFile = encodeToMP3(outputFile).getPath();
                if (onVoiceRecordingCompletedListener != null) {
                    onVoiceRecordingCompletedListener.onVoicemailRecordingCompleted(new File(outputFile));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the MP3 beside the source with the extension swapped, e.g. 1700.wav becomes 1700.mp3.
     * The MP3 path is returned whatever the encoder reports.
     */
    private static File encodeToMP3(String outputFile) {
        File f = new File(outputFile);
        File newOutFile = new File(f.getParentFile(), FilenameUtils.removeExtension(f.getName()) + ".mp3");
        int result = Encoder.convertFileToMp3(f.getAbsolutePath(), newOutFile.getAbsolutePath(), SAMPLE_RATE, NUM_CHANNELS);
        // the source wav is removed only when the encoder reports success (1)
        if (result == 1) {
            FileUtils.deleteQuietly(f);
        }
        return newOutFile;
    }

    public void record() {
        // Ends any running recording first, with no listener, so that file is still converted but
        // not reported.
        stop(null);
        String extension = ".wav";
        // The file is named with the current time in milliseconds and stored in the outbound
        // folder.
        File output = constructPath(context.get(), false, System.currentTimeMillis() + extension);

        myAudioRecorder = new Recorder(context.get(), output.getPath(), SAMPLE_RATE, NUM_CHANNELS);

        // On first use the out folder may not exist yet, so it is created before the file.
        if (!output.getParentFile().exists()) {
            output.getParentFile().mkdirs();
        }
        this.outputFile = output.getAbsolutePath();
        if (!output.exists()) {
            try {
                output.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            myAudioRecorder.startRecording();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run before sharedInstance() is used, including by RecordVoiceMailButton constructors;
     * calling it again replaces the instance.
     */
    public static void Init(Context c, VoiceMailProvider voiceMailProvider) {
        _instance = new VoiceMailManager(c, voiceMailProvider);
    }

    /**
     * Builds paths of the form rootPath/in/name or rootPath/out/name, throwing
     * IllegalArgumentException if the name escapes that folder.
     */
    public static File constructPath(Context c, boolean isInbound, String fileName) {
        String inOutFolder = isInbound ? "in" : "out";
        File file = resolveInside(new File(rootPath(c), inOutFolder), fileName);
        return file;
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved before the check.
     */
    private static File resolveInside(File base, String name) {
        File file = new File(base, name);
        try {
            // The trailing separator stops sibling prefixes from passing: with base /c/out, the
            // name ../outx/f resolves to /c/outx/f, which does not start with /c/out/. A name
            // resolving to the base itself is also rejected.
            String basePath = base.getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(basePath)) {
                throw new IllegalArgumentException("Invalid file name: " + name);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid file name: " + name, e);
        }
        return file;
    }

    public static File rootPath(Context c) {
        // All voicemail files live under the app cache directory in data/voicemail.
        File file = new File(c.getCacheDir(), String.format(Locale.US, "data/%s/", VOICEMAILS_ROOT_PATH));
        return file;
    }

    /**
     * Silently ignores a missing file, and the result of delete is not checked.
     */
    public void deleteMessage(Context c, boolean isInbound, String name) {
        File file = constructPath(c, isInbound, name);
        if (file.exists()) {
            file.delete();
        }
    }

}
