// Stand-in for the native LAME MP3 encoder wrapper (com.uraroji.garage.android.lame.Encoder), whose
// native library can't be had here. Encodes for real by handing on to the served pure-Java LAME
// port jump3r (de.sciss:jump3r): reads the WAV file's 16-bit little-endian PCM "data" chunk, taken
// at the given sample rate and channel count, and writes the MP3 file.
package com.uraroji.garage.android.lame;

import android.util.Log;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;

public class Encoder {
    private static final String TAG = "Lame";

    /** Returns 1 when the MP3 file was written, 0 when the input can't be read or encoded. */
    public static int convertFileToMp3(String inputPath, String outputPath, int sampleRate, int channels) {
        AudioFormat pcm = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, sampleRate, 16, channels,
                2 * channels, sampleRate, false);
        LameEncoder encoder = null;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(inputPath)));
             OutputStream out = new BufferedOutputStream(new FileOutputStream(outputPath))) {
            long remaining = seekToData(in);
            encoder = new LameEncoder(pcm, LameEncoder.BITRATE_AUTO,
                    channels == 1 ? LameEncoder.CHANNEL_MODE_MONO : LameEncoder.CHANNEL_MODE_AUTO,
                    LameEncoder.QUALITY_MIDDLE, false);
            byte[] pcmBuffer = new byte[encoder.getPCMBufferSize()];
            byte[] mp3Buffer = new byte[encoder.getMP3BufferSize()];
            long total = 0;
            while (remaining > 0) {
                int n = in.read(pcmBuffer, 0, (int) Math.min(pcmBuffer.length, remaining));
                if (n < 0)
                    break;
                remaining -= n;
                total += n;
                int written = encoder.encodeBuffer(pcmBuffer, 0, n, mp3Buffer);
                out.write(mp3Buffer, 0, written);
            }
            out.write(mp3Buffer, 0, encoder.encodeFinish(mp3Buffer));
            if (Lame.isLogging())
                Log.d(TAG, "encoded " + total + " PCM bytes of " + inputPath + " to " + outputPath);
            return 1;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "cannot encode " + inputPath, e);
            return 0;
        } finally {
            if (encoder != null)
                encoder.close();
        }
    }

    /** Reads the RIFF/WAVE header up to the "data" chunk and returns that chunk's length. */
    private static long seekToData(DataInputStream in) throws IOException {
        byte[] id = new byte[4];
        in.readFully(id);
        if (!"RIFF".equals(new String(id, "US-ASCII")))
            throw new IOException("not a RIFF file");
        readLittleInt(in);
        in.readFully(id);
        if (!"WAVE".equals(new String(id, "US-ASCII")))
            throw new IOException("not a WAVE file");
        while (true) {
            in.readFully(id);
            long size = readLittleInt(in) & 0xffffffffL;
            if ("data".equals(new String(id, "US-ASCII")))
                return size;
            skipFully(in, size + (size & 1));
        }
    }

    private static int readLittleInt(DataInputStream in) throws IOException {
        return Integer.reverseBytes(in.readInt());
    }

    private static void skipFully(InputStream in, long n) throws IOException {
        while (n > 0) {
            long skipped = in.skip(n);
            if (skipped <= 0) {
                if (in.read() < 0)
                    throw new EOFException();
                skipped = 1;
            }
            n -= skipped;
        }
    }
}
