/*
 * A TextView that paints its own text instead of calling the TextView drawing. The text size is
 * set to the clip height and the text is centred. It is drawn filled and then, unless the view is
 * pressed, outlined in a contrasting colour. Colours and typeface are read once from
 * VoiceMailManager during construction. Pressed views use the record colour, and disabled views
 * use the normal colour at reduced alpha.
 */
package voice.mail;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import controls.WidgetConstants;

public class CancelTextView extends TextView {

    /**
     * Fill colour while pressed.
     */
    private int cancelColor;
    private int disabledColor;

    private int normalColor;
    private int normalStrokeColor;

    /**
     * Opaque mid-grey, used only as a threshold in a signed comparison of packed ARGB ints.
     */
    private static final int middle = Color.argb(255, 127, 127, 127);

    /**
     * Created in each constructor before init runs, because init configures it.
     */
    private TextPaint textPaint;
    /**
     * Refilled from the canvas clip on every draw.
     */
    private Rect bounds;

    public CancelTextView(Context context) {
        
        super(context);
        
        bounds = new Rect();
        textPaint = new TextPaint();
        
        init();
    }

    public CancelTextView(Context context, AttributeSet attrs) {
        
        super(context, attrs);
        
        bounds = new Rect();
        textPaint = new TextPaint();

        init();
    }

    public CancelTextView(Context context, AttributeSet attrs, int defStyle) {
        
        super(context, attrs, defStyle);
        
        bounds = new Rect();
        textPaint = new TextPaint();

        init();
    }

    /**
     * Reads colours and typeface once, so later changes in VoiceMailManager are not picked up by
     * existing views.
     */
    private void init() {

        textPaint.setAntiAlias(true);

        VoiceMailManager voiceMailManager = VoiceMailManager.sharedInstance();

        cancelColor = voiceMailManager.getVoicemailRecordColor();
        normalColor = voiceMailManager.getVoicemailButtonAndTextColor();
        
        // For opaque colours the signed comparison orders by red, then green, then blue. Black
        // (0xFF000000) is below the threshold and gets a white outline, while white (0xFFFFFFFF,
        // which is -1) is above it and gets a black outline.
        normalStrokeColor = (normalColor < middle) ? Color.WHITE : Color.BLACK;
        
        textPaint.setTypeface(voiceMailManager.voicemailControlTypeface());
        textPaint.setStrokeWidth(0.5f);

        // The normal colour's RGB with alpha 64 of 255, about a quarter of full opacity.
        disabledColor = Color.argb(64,
                                   Color.red(normalColor),
                                   Color.green(normalColor),
                                   Color.blue(normalColor));


    }

    @Override
    public void onDraw(Canvas canvas) {

        // The visible clip area sets both the text size and the centring.
        canvas.getClipBounds(bounds);

        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAlpha(isEnabled() ? 255 : 64);

        textPaint.setColor(isEnabled() ? (isPressed() ? cancelColor : normalColor)
                                       : disabledColor);

        // The text starts as tall as the clip, and the layout call below fits it into that area.
        textPaint.setTextSize(bounds.height());
        
        Layout layout = WidgetConstants.calculateTextToDraw(getText().toString(), textPaint, bounds
                .width(), bounds.height(), bounds.height(), 1, Layout.Alignment.ALIGN_CENTER);

        canvas.save();
        // Moves the origin so that the layout's centre lands on the clip's centre.
        canvas.translate(bounds.centerX() - layout.getWidth() / 2.0f, bounds.centerY() - layout.getHeight() / 2.0f);
        layout.draw(canvas);

        // When not pressed, the second pass draws a thin contrasting outline over the fill. When
        // pressed, the second pass repeats the fill in the same colour.
        if(!isPressed()) {

            textPaint.setStyle(Paint.Style.STROKE);
            textPaint.setColor(normalStrokeColor);
        }

        layout.draw(canvas);
        // Undoes the translation so later drawing on this canvas is not shifted.
        canvas.restore();
    }
}
