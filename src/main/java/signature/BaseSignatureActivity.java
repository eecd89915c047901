/*
 * Builds its layout in code: a drawing pad fills the space above a row of Cancel and OK buttons.
 * The pad collects every finger stroke in one Path, which grows for the life of the activity, and
 * redraws it over white after each touch. On OK the pad is drawn into a new bitmap and written to
 * a file named by the current time. The result intent is set before finish(), so the caller's
 * result handler always gets either a path or a cancel.
 */
package signature;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import vouchers.Voucher;

/**
 * The signature screen a voucher opens for a signature replacement: the user signs with a finger,
 * OK saves the signature as a PNG under filesDir/signatures and returns RESULT_OK with its path in
 * "signaturePath" and the replacement name of the starting intent in
 * Voucher.SIGNATURE_REPLACEMENT_NAME_EXTRA. Cancel returns RESULT_CANCELED.
 */
public class BaseSignatureActivity extends Activity {

    /**
     * Extra key under which the absolute path of the saved PNG is returned.
     */
    public static final String SIGNATURE_PATH_EXTRA = "signaturePath";
    private static final String SIGNATURES_DIR = "signatures";

    private SignatureView signatureView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        signatureView = new SignatureView(this);
        // Height 0 with weight 1 makes the pad take all the height left over once the button row
        // has been measured.
        root.addView(signatureView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout buttons = new LinearLayout(this);
        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAndFinish();
            }
        });
        // Width 0 with equal weights of 1 splits the row into two equal halves, Cancel on the left
        // and OK on the right.
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(ok, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);
        setContentView(root);
    }

    private void saveAndFinish() {
        // The file name is the current time in milliseconds followed by ".png".
        File file = new File(new File(getFilesDir(), SIGNATURES_DIR), System.currentTimeMillis() + ".png");
        // Creates the signatures folder on the first save and ignores the result. If the folder
        // cannot be made, the FileOutputStream below throws FileNotFoundException, which is an
        // IOException and so takes the cancel path.
        file.getParentFile().mkdirs();
        Bitmap bitmap = signatureView.toBitmap();
        // Try-with-resources closes the stream before the finally block runs. PNG is lossless, so
        // the quality value of 100 has no effect on the output.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // A write failure returns RESULT_CANCELED, the same result as the Cancel button, so
            // the caller cannot tell the two apart.
            e.printStackTrace();
            setResult(RESULT_CANCELED);
            finish();
            return;
        } finally {
            // Recycles the bitmap on both paths, including the early return from the catch. This
            // happens only after compress has finished writing, so the pixels are no longer
            // needed.
            bitmap.recycle();
        }
        Intent data = new Intent();
        data.putExtra(SIGNATURE_PATH_EXTRA, file.getAbsolutePath());
        // Passes back the replacement name from the starting intent unchanged; it is null when
        // that intent had none.
        data.putExtra(Voucher.SIGNATURE_REPLACEMENT_NAME_EXTRA,
                getIntent().getStringExtra(Voucher.SIGNATURE_REPLACEMENT_NAME_EXTRA));
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Black strokes following the finger on a white pad.
     */
    private static class SignatureView extends View {
        /**
         * A single Path keeps every stroke. Each ACTION_DOWN starts a new subpath with moveTo, so
         * separate strokes are not joined by a line.
         */
        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        SignatureView(Context context) {
            super(context);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            // Four density-independent pixels, for example 12 pixels on a screen of density 3.
            paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only down, move and up events add to the path; any other action just triggers a
            // redraw.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                path.moveTo(event.getX(), event.getY());
            } else if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP) {
                path.lineTo(event.getX(), event.getY());
            }
            invalidate();
            // Returning true claims the gesture, so the view goes on receiving the move and up
            // events that follow the down.
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The white fill is painted on every draw, so the saved PNG has a white background
            // rather than a transparent one.
            canvas.drawColor(Color.WHITE);
            canvas.drawPath(path, paint);
        }

        Bitmap toBitmap() {
            // Math.max keeps the size at least 1 by 1 before the view is laid out, because
            // createBitmap throws IllegalArgumentException for a width or height of 0.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
            // draw() runs onDraw on the bitmap's canvas, so the file gets the same white pad and
            // strokes that are shown on screen.
            draw(new Canvas(bitmap));
            return bitmap;
        }
    }
}
