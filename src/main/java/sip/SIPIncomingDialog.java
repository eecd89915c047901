/*
 * Builds the non-cancelable call dialog: a row with a talk and a hang-up image button, a volume
 * label and a seek bar, all on a black vertical layout. Touches, gain changes and the Cancel
 * button go to a SIPIncomingDialogInterface listener, which also supplies the starting gain.
 * updateDialogBasedOnState, driven by a numeric call state, enables the talk button and starts or
 * stops a blinking alpha animation on it. While that animation runs, the ringing sound is played
 * periodically through SIPWrapper. Dismissing the dialog cancels the animation.
 */
package sip;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanleza.miscutils.R;

import controls.WidgetConstants;

public class SIPIncomingDialog extends AlertDialog {

    /**
     * Receives every button touch, gain change and Cancel press, and is read once during
     * construction for the initial gain.
     */
    private final SIPIncomingDialogInterface listener;
    private final ImageView microfone;
    private final ImageView hangup;

    /**
     * Stays null until the first ringing state; each later ringing state cancels it and then
     * replaces it with a new animator.
     */
    private ObjectAnimator animation;
    /**
     * Counts animation repeats so the ringing sound plays only on every eighth one; reset to 0
     * whenever ringing restarts.
     */
    private int counter;

    private final int cyan;

    public SIPIncomingDialog(final Context context, final SIPIncomingDialogInterface listener, SIPManager.VOIPSource voipSource) {
        super(context);
        
        this.listener = listener;

        switch (voipSource) {
            case APP: {
                break;
            }
        }

        // Opaque cyan in ARGB, used as the pressed highlight for both buttons.
        this.cyan = 0xFF00FFFF;

        // The back key cannot dismiss the dialog, so it closes only through the Cancel button or a
        // dismiss call from code.
        this.setCancelable(false);

        final String title = context.getString(R.string.call_in_progress);
        this.setTitle(title);

        final LinearLayout mainLL = new LinearLayout(context);
        mainLL.setBackgroundColor(Color.BLACK);
        mainLL.setOrientation(LinearLayout.VERTICAL);

        final LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

        this.microfone = new ImageView(context);
        this.microfone.setImageResource(R.drawable.microfone_icon_mute);
        this.microfone.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                ImageView iv = (ImageView) v;

                // DOWN highlights the button and UP or CANCEL clears it; other actions such as
                // MOVE leave the background unchanged.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    iv.setBackgroundColor(SIPIncomingDialog.this.cyan);
                }
                else if (event.getAction() == MotionEvent.ACTION_CANCEL
                    || event.getAction() == MotionEvent.ACTION_UP) {
                    iv.setBackgroundColor(Color.TRANSPARENT);
                }
                // The listener's return value decides whether this touch is consumed, and the
                // event is passed through unchanged.
                return listener.onTalkTouch(v, event);
            }
        });

        this.hangup = new ImageView(context);
        this.hangup.setImageResource(R.drawable.hang_up_call_icon);
        this.hangup.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ImageView iv = (ImageView) v;

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    iv.setBackgroundColor(SIPIncomingDialog.this.cyan);
                }
                else if (event.getAction() == MotionEvent.ACTION_CANCEL
                        || event.getAction() == MotionEvent.ACTION_UP) {
                    iv.setBackgroundColor(Color.TRANSPARENT);
                }
                // Every hang-up touch, including MOVE, is forwarded, so the listener must pick the
                // action it reacts to.
                return listener.onHangUpTouch(v, event);
            }
        });

        // Zero width with weight 1 gives each button half the row; the same params object is used
        // for both views.
        final LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        linearLayout.addView(this.microfone, lps);
        linearLayout.addView(this.hangup, lps);
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Zero height with weight 1 lets the button row take whatever height the label and seek
        // bar leave.
        mainLL.addView(linearLayout, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));


        final TextView textView = new TextView(context);
        textView.setText(context.getString(R.string.volume_str));
        textView.setTextColor(Color.WHITE);
        textView.setPadding(5, 5, 5, 5);

        mainLL.addView(textView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.WRAP_CONTENT));

        final SeekBar seekBar = new SeekBar(context);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Gain is reported only when the finger lifts, not on every progress step; with
                // the default max of 100 and progress 40 the listener gets 0.4.
                listener.onGainPercentageChanged((float)seekBar.getProgress()/(float)seekBar.getMax());
            }
        });

        // Maps the stored gain back onto the bar, truncating: a gain of 0.456 with max 100 gives
        // progress 45.
        seekBar.setProgress((int) (listener.getGain()*seekBar.getMax()));

        mainLL.addView(seekBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.WRAP_CONTENT));
        seekBar.setPadding(5, 5, 5, 5);

        this.setView(mainLL);

        this.setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener gets the negative button and a null event, so onHangUpTouch
                        // must accept a null MotionEvent.
                        listener.onHangUpTouch(SIPIncomingDialog.this.getButton(which), null);
                    }
                }
        );

        this.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                // Cancelling here stops the repeat callbacks and therefore the ringing sound once
                // the dialog is gone.
                SIPIncomingDialog.this.stopAnimation();
            }
        });
    }

    // call_state: -1 starts the ringing animation, 3 stops it; the talk button is enabled for 1 and 3
    public void updateDialogBasedOnState(int call_state) {

        // Any other state disables the talk button; for example state 2 disables it but leaves a
        // running blink untouched.
        this.microfone.setEnabled(call_state == 3 || call_state == 1);

        if (call_state == -1) {
            // Cancels any earlier animator first, so two animators never drive the same view's
            // alpha at once.
            this.stopAnimation();
            this.counter = 0;
            this.animation = ObjectAnimator.ofFloat(this.microfone, "alpha", 0.0f, 1.0f);
            // Each cycle fades in over 200 ms, then reverses over 200 ms, and repeats until
            // cancel.
            this.animation.setDuration(200);
            this.animation.setRepeatMode(ObjectAnimator.REVERSE);
            this.animation.setRepeatCount(ObjectAnimator.INFINITE);
            this.animation.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    // Repeats fire about every 200 ms, so counts 0, 8, 16 and so on play the
                    // sound: the first repeat rings, then one ring every 1.6 seconds.
                    if (SIPIncomingDialog.this.counter % 8 == 0) {
                        SIPWrapper.sharedInstance().playSound(SIPWrapper.Sounds.RINGING);
                    }
                    SIPIncomingDialog.this.counter++;
                }
            });
            this.animation.start();
        } else if (call_state == 3) {
            this.stopAnimation();
            // Cancel leaves alpha wherever the blink stopped, possibly near 0, so full visibility
            // is restored explicitly.
            this.microfone.setAlpha(1.0f);
        }
    }

    /**
     * Does nothing when no ringing state was ever received, because the animator is still null.
     */
    private void stopAnimation() {
        if (this.animation != null) {
            this.animation.cancel();
        }
    }


    /**
     * Callbacks the dialog needs: two touch handlers whose results are returned from onTouch, a
     * gain setter given a 0 to 1 fraction, and a gain getter expected in the same range.
     */
    public interface SIPIncomingDialogInterface {
        public boolean onHangUpTouch(View v, MotionEvent event);
        public boolean onTalkTouch(View v, MotionEvent event);
        public void onGainPercentageChanged(float gain);
        public float getGain();

    }

    /**
     * Draws a resource bitmap, identified by the given id, scaled with WidgetConstants to fill the
     * canvas; alpha and colour filters are ignored and it reports itself opaque.
     */
    private class ClickableDrawable extends Drawable {

        private final int _id;
        private final RectF rectF;
        private final Paint paint;

        public ClickableDrawable(int id) {
            this._id = id;
            this.rectF = new RectF();
            this.paint = WidgetConstants.fillPaint(Color.WHITE);
        }

        @Override
        public void draw(Canvas canvas) {
            // The rectangle is reset to the canvas size on every draw, so the bitmap is rebuilt at
            // each draw for the current size.
            this.rectF.set(0.0f, 0.0f, canvas.getWidth(), canvas.getHeight());
            Bitmap bitmap = WidgetConstants.createdScaledAspectRatioBitmap(SIPIncomingDialog.this.getContext(),
                    this.rectF, this._id, WidgetConstants.BitmapOptions(SIPIncomingDialog.this.getContext()));
            canvas.drawBitmap(bitmap,0.0f,0.0f,this.paint);
        }

        @Override
        public void setAlpha(int alpha) {

        }

        @Override
        public void setColorFilter(ColorFilter cf) {

        }

        @Override
        public int getOpacity() {
            return PixelFormat.OPAQUE;
        }
    }
}
