/*
 * Implemented by types that take the Paint they draw with.
 */
package gr.dalleno.paintcodeandroidlib;

import android.graphics.Paint;

public interface Paintable {
    void setPaint(Paint paint);
}
