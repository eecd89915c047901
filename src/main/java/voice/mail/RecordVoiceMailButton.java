/*
 * Turns touches into voicemail recording and draws a circular control whose ring fills with
 * recording time or upload progress. Touch events are interpreted according to the current
 * RecordMode. They call startRecording and stopRecording, which drive the shared VoiceMailManager
 * and a DrawThread that advances elapsedMillis. The same class is registered as a FileUpload
 * listener, so its upload callbacks switch the drawing between microphone and upload states.
 * onDraw reads the flags recording and uploading, plus elapsedMillis and uploadProgress, and all
 * of these are written from touch, timer or upload callbacks.
 */
package voice.mail;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import datacontractserialization.DataContractSerialization;

import qualeria.UploadIcon;

import misc.FileUpload;

public class RecordVoiceMailButton extends View  implements View.OnTouchListener, FileUpload.FileUploadListener  {

    /**
     * Minimum press length in milliseconds for MANUAL_LONG: a 600 ms press starts recording on
     * release, while a 400 ms press does nothing.
     */
    private static final long  LONG_CLICK_TIMEOUT = 500;
    private boolean moved;

    /**
     * Picks how onTouch reacts: PTT records while the finger is down, MANUAL toggles on each
     * press, and MANUAL_LONG starts after a long press and stops on the next release; getNumber
     * exposes the fixed ids 0 to 2 and MANUAL is the default.
     */
    public enum RecordMode implements DataContractSerialization.EnumWithIdUtils.EnumWithId {
        MANUAL(0), PTT(1), MANUAL_LONG(2);

        private final int id;

        private RecordMode(int id) {
            this.id = id;
        }

        @Override
        public int getNumber() {
            return id;
        }

        @Override
        public DataContractSerialization.EnumWithIdUtils.EnumWithId defaultValue() {
            return MANUAL;
        }

    }

    /**
     * Set by DrawThread when it starts; elapsedMillis is measured from it.
     */
    private long startTimestamp;
    private Paint fillPaint, strokePaint, bgPaint;
    private int currentColor;
    private PointF start = new PointF();
    private PointF end = new PointF();
    private RecordingStatusListener recordingStatusListener = null;
    private long startTime;
    private long endTime;
    /**
     * Initialised from VoiceMailManager in init; if it is null, no branch in onTouch matches, so
     * touches are consumed without effect.
     */
    private RecordMode recordMode;
    /**
     * Passed to VoiceMailManager.stop, so it receives the finished file; it may stay null.
     */
    private VoiceMailManager.OnVoicemailRecordingCompletedListener onVoicemailRecordingCompletedListener = null;

    public RecordMode getRecordMode() {
        return recordMode;
    }

    public void setRecordMode(RecordMode recordMode) {
        this.recordMode = recordMode;
    }

    public interface RecordingStatusListener {
        void onRecordingStarted();
        void onRecordingStopped();
    }

    /**
     * ACTION_CANCEL is handled like a release, so a PTT recording also ends when the gesture is
     * taken away from the view.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            start.set(v.getX(), v.getY());
            startTime = System.currentTimeMillis();
            moved = false;
            if(recordMode == RecordMode.PTT) {
                startRecording();
            }
            if(recordMode == RecordMode.MANUAL)
                onPerformClick();
        } else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            endTime = System.currentTimeMillis();
            end.set(v.getX(), v.getY());
            if(recordMode == RecordMode.PTT) {
                stopRecording();
            } else if(recordMode == RecordMode.MANUAL_LONG) {
                if(recording) {
                    stopRecording();
                }else {
                    // Press length from ACTION_DOWN to release, e.g. down at 1000 and up at 1700
                    // gives 700, which exceeds 500 and starts recording.
                    long delta = Math.abs(endTime - startTime);
                    if(delta > LONG_CLICK_TIMEOUT) {
                        startRecording();
                    }
                }
            }
        } else if(event.getAction() == MotionEvent.ACTION_MOVE) {
            moved = true;
        }
        // Consuming every event keeps this listener receiving the rest of the gesture, including
        // the UP that PTT and MANUAL_LONG rely on.
        return true;
    }

    public void setRecordingStatusListener(RecordingStatusListener recordingStatusListener) {
        this.recordingStatusListener = recordingStatusListener;
    }

    /**
     * The value becomes the ring fraction in onDraw; postInvalidate is usable from any thread, so
     * the redraw is queued whichever thread FileUpload reports on.
     */
    @Override
    public void onFileUploadProgress(FileUpload fileUpload, float progress) {
        uploadProgress = progress;
        postInvalidate();
    }

    @Override
    public void onFileUploadCompleted(FileUpload fileUpload) {
        progress = 0;
        uploading = false;
        postInvalidate();
    }

    /**
     * Clearing recording leaves uploading as the only active state, so onDraw shows the upload
     * colour and icon.
     */
    @Override
    public void onFileUploadStarted(FileUpload fileUpload) {
        progress = 0;
        recording = false;
        uploading = true;
        postInvalidate();
    }

    @Override
    public void onFileUploadFailed(FileUpload fileUpload, Exception ex) {
        // Returns the view to its idle look: white ring and microphone icon.
        uploading = false;
        postInvalidate();
    }

    /**
     * Redraws every 500 ms while recording. Only reaching MAX_RECORDING_DURATION turns recording
     * off. A stop signal or interrupt just ends the loop.
     */
    private class DrawThread extends Thread {

        /**
         * Needed besides interrupt(): an interrupt that lands in sleep is caught below and clears
         * the interrupted flag, so only this flag reliably ends the loop.
         */
        private boolean stopSignalled;
        @Override
        public void run() {
            startTimestamp = System.currentTimeMillis();
            // With 500 ms ticks and the 30000 ms cap, the loop redraws about 60 times before the
            // timeout path below runs.
            while(!isInterrupted() && !stopSignalled && elapsedMillis < VoiceMailManager.MAX_RECORDING_DURATION) {
                elapsedMillis = System.currentTimeMillis() - startTimestamp;
                RecordVoiceMailButton.this.postInvalidate();
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if(elapsedMillis >= VoiceMailManager.MAX_RECORDING_DURATION) {
                // Stopped on the UI thread, where the touches start and stop recording too.
                post(new Runnable() {
                    @Override
                    public void run() {
                        stopRecording();
                    }
                });
            }
        }
    }

    /**
     * When set, onDraw paints a half-transparent black disc behind the rings.
     */
    private boolean drawBackground;

    public void setDrawBackground(boolean drawBackground) {
        this.drawBackground = drawBackground;
        invalidate();
    }

    public RecordVoiceMailButton(Context context) {
        super(context);
        init();
    }

    public RecordVoiceMailButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RecordVoiceMailButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private float progress;
    private float progressDegrees;
    private int strokeWidth;
    private int red;
    private MicrophoneIcon microphoneIcon;
    private boolean recording;
    private int uploadingColor;
    private boolean uploading;
    private UploadIcon uploadIcon;
    private float uploadProgress;
    private DrawThread thread;
    /**
     * Dereferences VoiceMailManager.sharedInstance(), so VoiceMailManager.Init must run before any
     * of these constructors. The colours and the record mode are read once, here.
     */
    private void init() {
        red = VoiceMailManager.sharedInstance().getVoicemailRecordColor();
        uploadingColor = VoiceMailManager.sharedInstance().getVoicemailUploadColor();
        recordMode = VoiceMailManager.sharedInstance().getRecordMode();
        microphoneIcon = new MicrophoneIcon(red, false);
        uploadIcon = new UploadIcon(uploadingColor);
        // A View skips onDraw unless this is cleared.
        setWillNotDraw(false);
        // onDraw applies this width to strokePaint, replacing the 10 set just below.
        strokeWidth = 1;

        strokePaint = new Paint();
        strokePaint.setStrokeWidth(10);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(Color.WHITE);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(Color.WHITE);

        bgPaint = new Paint();
        bgPaint.setAntiAlias(true);
        bgPaint.setColor(Color.BLACK);
        bgPaint.setAlpha(127);

        // The view handles its own touches through onTouch.
        setOnTouchListener(this);

    }


    /**
     * Paths and rectangles are reused and reset in every onDraw to avoid allocating per frame.
     */
    Path outerCircle = new Path();
    Path innerCircle = new Path();
    Path path = new Path();
    PointF center = new PointF();
    RectF circleRect = new RectF();
    RectF innerRect = new RectF();
    RectF arcRect = new RectF();
    private float radius;
    private float startAngle;
    private float endAngle;
    private float resultInnerX;
    private float resultInnerY;
    private float innerRadius;
    private float textSize;
    private Rect bounds = new Rect();
    private long elapsedMillis;

    /**
     * Draws two concentric circle outlines, a filled band between them covering progress times 360
     * degrees, and an upload or microphone icon in the middle.
     */
    @Override
    public void onDraw(Canvas canvas) {

        // Uploading outranks recording, so the upload colour shows even if both flags are set.
        if(uploading) {
            currentColor = uploadingColor;
        } else if(recording) {
            currentColor = red;
        } else {
            currentColor = Color.WHITE;
        }

        strokePaint.setColor(currentColor);
        fillPaint.setColor(currentColor);

        if(uploading) {
            progress = uploadProgress;
        } else {
            // Recording progress is the share of the 30000 ms cap, e.g. 15000 ms elapsed gives 0.5
            // and so 180 degrees below.
            progress = (float) elapsedMillis / (float) VoiceMailManager.MAX_RECORDING_DURATION;
        }

        canvas.getClipBounds(bounds);
        outerCircle.reset();
        path.reset();
        innerCircle.reset();

        strokePaint.setStrokeWidth(strokeWidth);
        center.set((float) bounds.width() / 2, (float) bounds.height() / 2);
        // Half the shorter side minus twice the stroke, e.g. 200x100 bounds with stroke 1 give 50
        // - 2 = 48.
        radius = (Math.min(bounds.width(), bounds.height()) / 2.0f - strokeWidth * 2);

        progressDegrees = (360.0f * progress);
        startAngle = 0;
        endAngle = progressDegrees;

        circleRect.set(center.x - radius, center.y - radius, center.x + radius, center.y + radius);
        outerCircle.addCircle(circleRect.centerX(), circleRect.centerY(), radius, Path.Direction.CW);

        if(drawBackground) {
            canvas.drawCircle(circleRect.centerX(), circleRect.centerY(), radius, bgPaint);
        }

        // Shrinks the rectangle by 10% of radius on each side: for radius 48 that is 4.8, which
        // leaves 86.4 across, matching innerRadius 43.2.
        circleRect.inset(radius * .1f, radius * .1f);
        innerRect.set(circleRect);
        innerRadius = radius * .9f;
        innerCircle.addCircle(innerRect.centerX(), innerRect.centerY(), innerRadius, Path.Direction.CW);

        // Point on the inner circle at endAngle, where the outer arc's end connects to the inner
        // arc; Android angles run clockwise from the positive x axis.
        resultInnerY = Math.round(center.y + (innerRadius * Math.sin(Math.toRadians(startAngle) + Math.toRadians(endAngle))));
        resultInnerX = Math.round(center.x + (innerRadius * Math.cos(Math.toRadians(startAngle) + Math.toRadians(endAngle))));

        // Outline of the band: the outer arc from startAngle to endAngle, a line inward, the inner
        // arc back to startAngle, then closed.
        path.moveTo(center.x - radius, center.y);
        arcRect.set(center.x - radius, center.y - radius, center.x + radius, center.y + radius);
        path.arcTo(arcRect, startAngle, endAngle - startAngle);
        path.lineTo(resultInnerX, resultInnerY);
        arcRect.set(center.x - innerRadius, center.y - innerRadius, center.x + innerRadius, center.y + innerRadius);
        path.arcTo(arcRect, endAngle, startAngle - endAngle);
        path.lineTo(center.x - radius, center.y);
        path.close();

        textSize = innerRect.height() / 2;

        canvas.save();
        // A 180-degree turn about the centre, so the progress band starts on the left instead of
        // the right; the icons are drawn after restore and stay upright.
        canvas.rotate(180, bounds.centerX(), bounds.centerY());
        canvas.drawPath(outerCircle, strokePaint);
        canvas.drawPath(innerCircle, strokePaint);
        canvas.drawPath(path, fillPaint);
        canvas.restore();
        // Shrinks by a quarter of the width on each side, so the icon takes the middle half, e.g.
        // 86.4 across becomes 43.2.
        innerRect.inset(innerRect.width() * .25f, innerRect.width() * .25f);
        if(uploading) {
            uploadIcon.setBounds((int) innerRect.left, (int) innerRect.top, (int) innerRect.right, (int) innerRect.bottom);
            uploadIcon.draw(canvas);
        } else {
            microphoneIcon.setBounds((int) innerRect.left, (int) innerRect.top, (int) innerRect.right, (int) innerRect.bottom);
            microphoneIcon.draw(canvas);
        }
    }

    /**
     * Does nothing unless the primary server is logged in and no recording is active, so repeated
     * PTT downs or MANUAL_LONG releases cannot start a second recording.
     */
    private void startRecording() {
        VoiceMailManager voiceMailManager = VoiceMailManager.sharedInstance();
        if(voiceMailManager.isPrimaryServerLoggedIn()) {
            if(recording) {
                // do nothing
            } else {
                voiceMailManager.onRecordingStarted();
                if(recordingStatusListener != null) {
                    recordingStatusListener.onRecordingStarted();
                }
                // Resets the ring before the new DrawThread begins counting, so the first frame
                // draws it empty.
                elapsedMillis = 0;
                progress = 0;
                recording = true;
                uploading = false;
                VoiceMailManager.sharedInstance().record();
                startDrawThread();
            }
        }
    }

    /**
     * Guarded by recording, so an UP after a refused start, or the timeout path racing a touch,
     * does not stop the manager twice.
     */
    private void stopRecording() {
        if(recording) {
            if(recordingStatusListener != null) {
                recordingStatusListener.onRecordingStopped();
            }
            recording = false;
            VoiceMailManager.sharedInstance().stop(onVoicemailRecordingCompletedListener);
            stopDrawThread();
        }
    }

    /**
     * MANUAL mode calls this on each ACTION_DOWN, so successive presses alternate between start
     * and stop.
     */
    public void onPerformClick() {
        if(!recording) {
            startRecording();
        } else {
            stopRecording();
        }
    }

    /**
     * The flag is set before the interrupt so the loop sees it even when the interrupt is consumed
     * by sleep.
     */
    private void stopDrawThread() {
        if(thread != null) {
            thread.stopSignalled = true;
            thread.interrupt();
        }
    }

    /**
     * Ends any previous timer first so only one DrawThread updates elapsedMillis.
     */
    private void startDrawThread() {
        stopDrawThread();
        thread = new DrawThread();
        thread.start();
    }

    /**
     * The listener is read only when a recording stops, so it can be set at any time before then.
     */
    public void setOnVoicemailRecordingCompletedListener(VoiceMailManager.OnVoicemailRecordingCompletedListener onVoicemailRecordingCompletedListener) {
        this.onVoicemailRecordingCompletedListener = onVoicemailRecordingCompletedListener;
    }
}
