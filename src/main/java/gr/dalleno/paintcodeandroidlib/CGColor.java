/*
 * Wraps one int color value in a public, mutable field.
 */
package gr.dalleno.paintcodeandroidlib;

public class CGColor {
    public int color;

    public CGColor(int color) {
        this.color = color;
    }
}
