// Stand-in for the native LAME MP3 encoder wrapper (com.uraroji.garage.android.lame.Lame), whose
// native library can't be had here; the encoding itself is done by Encoder through jump3r.
package com.uraroji.garage.android.lame;

public class Lame {
    private static volatile boolean logging;

    /** Turns the encoder's progress log on or off. */
    public static void log(boolean on) {
        logging = on;
    }

    static boolean isLogging() {
        return logging;
    }
}
