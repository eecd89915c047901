/*
 * Round-trips strings through zlib Deflate: compress deflates the UTF-8 bytes and decompress
 * inflates and decodes them back, turning malformed or truncated input into an IOException.
 */
package gr.dalleno.paintcodeandroidlib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Deflate compression of the serialized paths.
 */
public class CompressionUtils {

    public static byte[] compress(String text) {
        Deflater deflater = new Deflater();
        deflater.setInput(text.getBytes(StandardCharsets.UTF_8));
        // Marks the input complete, so deflate keeps emitting output until finished() turns true.
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (!deflater.finished())
            out.write(buffer, 0, deflater.deflate(buffer));
        // Frees the native zlib memory; the Deflater cannot be used after this.
        deflater.end();
        return out.toByteArray();
    }

    public static String decompress(byte[] data) throws IOException {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                // No output while more input or a dictionary is needed means the data ended early;
                // without this check the loop would spin forever.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
                    throw new IOException("truncated compressed data");
                out.write(buffer, 0, n);
            }
        } catch (DataFormatException e) {
            // Malformed data is reported as IOException, so callers handle one exception type.
            throw new IOException(e);
        } finally {
            inflater.end();
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
