/*
 * Turns an exception's stack trace into a string, logs it and returns it, reusing one static
 * writer created by Init.
 */
package misc;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionLogger {
    private static final String TAG = ExceptionLogger.class.getSimpleName();
    private static StringWriter _writer;
    private static PrintWriter _printWriter;

    public static void Init() {
        _writer = new StringWriter();
        _printWriter = new PrintWriter(_writer);
    }


    public static String Log(Exception exception) {
        String out;
        try {
            // Clears the shared buffer so each call returns only this exception's trace; any
            // failure, including a call before Init, yields an empty string.
            _writer.getBuffer().setLength(0);
            exception.printStackTrace(_printWriter);
            out = _writer.toString();
            Log.d(TAG, out);
        } catch (Exception e) {
            out = "";
        }
        return out;
    }
}
