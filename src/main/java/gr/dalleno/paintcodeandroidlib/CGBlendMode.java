/*
 * Maps a blend mode name to the PorterDuff transfer mode used for Android paint compositing; only
 * source-atop is defined.
 */
package gr.dalleno.paintcodeandroidlib;

import android.graphics.PorterDuff;

@SuppressWarnings("unused")
public enum CGBlendMode {
    SourceAtop(PorterDuff.Mode.SRC_ATOP);
    private PorterDuff.Mode xferMode;

    CGBlendMode(PorterDuff.Mode mode) {
        xferMode = mode;
    }

    public PorterDuff.Mode getXferMode() {
        return xferMode;
    }

}
