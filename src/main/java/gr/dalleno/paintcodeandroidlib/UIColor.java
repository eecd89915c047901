/*
 * A packed ARGB color, inherited as color, that keeps a matching CGColor in a public field.
 * FromRGBA and SetAlpha rebuild both together; the int constructors leave CGColor null.
 */
package gr.dalleno.paintcodeandroidlib;

import android.graphics.Color;

public class UIColor extends CGColor {
    public CGColor CGColor;
    public UIColor(){
        super(0);
    }

    public UIColor(int color) {
        super(color);
    }

    public static UIColor FromRGBA(float red, float green, float blue, float alpha) {
        UIColor c = new UIColor();
        // Each channel in 0..1 is scaled by 255 and truncated, so 0.5 becomes 127.
        c.color = Color.argb((int)(alpha * 255.0f),(int)(red * 255.0f),(int)(green * 255.0f),(int)(blue * 255.0f));
        c.CGColor = new CGColor(c.color);
        return c;
    }

    /**
     * Returns a copy of this color with the given alpha, keeping rgb
     */
    public UIColor ColorWithAlpha(float alpha){
        return FromRGBA(Color.red(color) / 255.0f,
                Color.green(color) / 255.0f,
                Color.blue(color) / 255.0f,
                alpha);
    }

    /**
     * The color int and the CGColor field are both replaced so that they stay consistent.
     */
    public void SetAlpha(float alpha){
        UIColor tempColor = ColorWithAlpha(alpha);
        this.color = tempColor.color;
        CGColor = new CGColor(this.color);
    }
}
