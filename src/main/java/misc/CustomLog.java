/*
 * Offers debug and error logging methods with empty bodies, so calls produce no output.
 */
package misc;

public class CustomLog {
    public static void d(String tag, String msg) {
    }

    public static void d(String tag, String msg, Throwable e) {
    }

    public static void e(String tag, String msg, Throwable e) {
    }
}
