/*
 * Captures microphone audio into a WAV file in two phases. startRecording opens the file and
 * reserves 44 bytes for the header. It then starts AudioRecord and launches a thread that copies
 * buffers to the file while the volatile recording flag is set. stopRecording clears the flag,
 * stops capture and joins that thread. The thread's finally block writes the header with the final
 * data size and closes the file, and only then is AudioRecord released.
 */
package misc;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records 16-bit PCM from the microphone through AudioRecord into a WAV file. The samples are
 * written by a background thread; the WAV header gets its sizes when the recording stops.
 */
public class Recorder {
    private static final int BITS_PER_SAMPLE = 16;
    /**
     * The size of the canonical PCM WAV header that writeHeader fills: the RIFF chunk heading, a
     * 16-byte fmt chunk and the data chunk heading.
     */
    private static final int HEADER_SIZE = 44;

    private final String path;
    private final int sampleRate;
    private final int channels;
    private AudioRecord audioRecord;
    private Thread recordingThread;
    private volatile boolean recording;

    public Recorder(Context context, String path, int sampleRate, int channels) {
        this.path = path;
        this.sampleRate = sampleRate;
        this.channels = channels;
    }

    public void startRecording() throws IOException {
        int channelConfig = channels == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        final RandomAccessFile out = new RandomAccessFile(path, "rw");
        // Truncating first means that an older, longer file at the path leaves no trailing bytes
        // that would be counted as audio.
        out.setLength(0);
        // Zeros hold the header's place so that samples start at byte 44; the real header is
        // written over them at the end.
        out.write(new byte[HEADER_SIZE]);
        final byte[] buffer = new byte[bufferSize];
        audioRecord.startRecording();
        // The flag is set before the thread starts, so its loop does not exit at once.
        recording = true;
        recordingThread = new Thread() {
            @Override
            public void run() {
                try {
                    while (recording) {
                        int read = audioRecord.read(buffer, 0, buffer.length);
                        if (read > 0) {
                            out.write(buffer, 0, read);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        try {
                            // Everything past the 44-byte header counts as audio data; for
                            // example, a 44,144-byte file gives dataSize 44,100.
                            writeHeader(out, (int) out.length() - HEADER_SIZE);
                        } finally {
                            out.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        recordingThread.start();
    }

    /**
     * Returns once the WAV file is complete.
     */
    public void stopRecording() {
        // With no recording started there is nothing to stop, and because audioRecord is cleared
        // below, a second call also does nothing.
        if (audioRecord == null) {
            return;
        }
        recording = false;
        audioRecord.stop();
        try {
            // Waiting here makes sure the header is written and the file closed before AudioRecord
            // is released and before the caller uses the file.
            recordingThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        audioRecord.release();
        audioRecord = null;
    }

    private void writeHeader(RandomAccessFile out, int dataSize) throws IOException {
        // For example, 44,100 Hz, 2 channels and 16 bits give 44,100 × 2 × 2 = 176,400 bytes per
        // second.
        int byteRate = sampleRate * channels * BITS_PER_SAMPLE / 8;
        out.seek(0);
        out.writeBytes("RIFF");
        // WAV stores numbers little-endian while RandomAccessFile writes big-endian, hence
        // reverseBytes. The RIFF size counts everything after this field: 4 bytes for WAVE, 24 for
        // the fmt chunk and 8 for the data heading, which is 36 plus the data.
        out.writeInt(Integer.reverseBytes(36 + dataSize));
        out.writeBytes("WAVE");
        out.writeBytes("fmt ");
        out.writeInt(Integer.reverseBytes(16));
        // Format tag 1 means uncompressed PCM; the 16 above is this fmt chunk's body length.
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) channels));
        out.writeInt(Integer.reverseBytes(sampleRate));
        out.writeInt(Integer.reverseBytes(byteRate));
        // Block align is the bytes in one frame of all channels, for example 2 channels × 2 bytes
        // = 4.
        out.writeShort(Short.reverseBytes((short) (channels * BITS_PER_SAMPLE / 8)));
        out.writeShort(Short.reverseBytes((short) BITS_PER_SAMPLE));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(dataSize));
    }
}
