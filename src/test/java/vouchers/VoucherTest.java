/*
 * Tests the voucher form drawn over a template image: fields defined in JSON sit in rectangles on
 * a 400 by 200 template, and a tap inside one opens an input dialog or the signature screen. The
 * main test fills a number field, watches the calculated field follow it, waits for the autosave
 * and resumes the voucher under the same id. It then exports it and deletes it. Further tests
 * cover the signature screen's result and the clamping of a time picker to a field's limits.
 */
package vouchers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TimePicker;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;

import misc.OrderedHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import signature.BaseSignatureActivity;

@RunWith(RobolectricTestRunner.class)
public class VoucherTest {

    /**
     * Three fields: km is a number with minimum 0 in (0,0)-(100,50); total is calculated as km*2+1
     * in (0,100)-(100,150); sign is a signature field in (200,100)-(300,200). The single quotes
     * become double quotes before parsing.
     */
    private static final String REPLACEMENTS = "{'image_width':400,'image_height':200,'replacements':["
            + "{'name':'km','title':'Km','type':'number','minValue':'0','coords':{'topLeftX':0,'topLeftY':0,'bottomRightX':100,'bottomRightY':50}},"
            + "{'name':'total','type':'calculated_value','format':'[km]*2+1','coords':{'topLeftX':0,'topLeftY':100,'bottomRightX':100,'bottomRightY':150}},"
            + "{'name':'sign','type':'signature','coords':{'topLeftX':200,'topLeftY':100,'bottomRightX':300,'bottomRightY':200}}]}";

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final ImageView imageView = new ImageView(activity);

    private final Voucher.VoucherProvider provider = new Voucher.VoucherProvider() {
        public String defaultValidationErrorFormat() { return "%s is not valid"; }
        public void onNewVoucherStarted(Voucher v, Replacement[] r, OrderedHashMap<String, ReplacedValue> values) { }
        // The id is always 42, which is why fetchWithID with 42 finds the saved voucher and a
        // second newVoucher resumes its values.
        public long getUniqueID(String tag) { return 42; }
        public Class<? extends BaseSignatureActivity> provideSignatureActivity() { return BaseSignatureActivity.class; }
        public void populateSignatureIntent(Intent intent) { }
        public short provideSignatureRequestCode() { return 5; }
    };

    /**
     * Writes a white PNG the same size as image_width and image_height, then builds and starts a
     * voucher with the custom tag "call-42".
     */
    private Voucher newVoucher() throws Exception {
        File template = new File(activity.getFilesDir(), "template.png");
        Bitmap white = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(template)) {
            white.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Voucher voucher = new Voucher(activity, imageView, template, provider, new InputDialog.DynamicContentProvider() {
            public ReplacementDropdownValue[] valuesForReplacement(Replacement r) { return null; }
            public void onValueSet(Voucher v, Replacement r, Replacement d, ReplacedValue val, HashMap<String, ReplacedValue> values) { }
        });
        voucher.setReplacements(new Gson().fromJson(REPLACEMENTS.replace('\'', '"'), Replacements.class));
        voucher.setCustomIDTag("call-42");
        voucher.start();
        return voucher;
    }

    /**
     * Renders the image view's drawable onto a 400 by 200 bitmap; tap calls it once before
     * touching.
     */
    private Bitmap draw() {
        Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        imageView.getDrawable().draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Taps use template coordinates: (50,25) lies in km's rectangle and (250,150) in sign's. The
     * 600 ms idle lets delayed work after the tap run.
     */
    private void tap(int x, int y) {
        draw();
        imageView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        imageView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private static EditText findEditText(View view) {
        return findView(view, EditText.class);
    }

    /**
     * Depth-first search that returns the first view of the given type, starting with the view
     * itself, or null if none is found.
     */
    private static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = findView(((ViewGroup) view).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    public void fillSaveResumeExportAndDelete() throws Exception {
        Voucher voucher = newVoucher();
        tap(50, 25);
        InputDialog dialog = (InputDialog) ShadowDialog.getLatestDialog();
        findEditText(dialog.getWindow().getDecorView()).setText("-3");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // -3 is below km's minimum of 0, so the dialog stays open with the error.
        assertTrue(dialog.isShowing()); // below the minimum
        findEditText(dialog.getWindow().getDecorView()).setText("12.5");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        // Values display with two decimals: 12.5 becomes "12.50", and the total is 12.5 * 2 + 1 =
        // 26, shown as "26.00".
        assertEquals("12.50", voucher.getValue("km").getDisplay());
        assertEquals("26.00", voucher.getValue("total").getDisplay());
        assertFalse(voucher.valid()); // the signature is still missing

        Voucher.SaveableVoucher saved = null;
        // Polls up to 100 times at 20 ms intervals, about two seconds, because the saved voucher
        // may not be found at once.
        for (int i = 0; i < 100 && saved == null; i++) {
            Thread.sleep(20);
            saved = Voucher.fetchWithID(activity, 42, Voucher.VoucherStatus.STARTED);
        }
        assertNotNull(saved);
        Voucher resumed = newVoucher();
        assertEquals("26.00", resumed.getValue("total").getDisplay());

        resumed.exportJPG(resumed.exportedFile());
        Bitmap exported = BitmapFactory.decodeFile(resumed.exportedFile().getPath());
        // The export is 3.2 times the template on both axes: 400 becomes 1280 and 200 becomes 640.
        assertEquals(1280, exported.getWidth());
        assertEquals(640, exported.getHeight());
        // Deleting with the signature field names removes the exported image, and afterwards no
        // voucher of any status is left.
        Voucher.delete(activity, saved, new String[]{"sign"});
        assertFalse(resumed.exportedFile().exists());
        assertEquals(0, Voucher.fetchAll(activity, Voucher.VoucherStatus.ALL).size());
    }

    @Test
    public void signatureFieldOpensTheSignatureScreen() throws Exception {
        newVoucher();
        tap(250, 150);
        // A tap in the signature rectangle starts the provider's signature activity for a result.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BaseSignatureActivity.class.getName(), request.getComponent().getClassName());

        BaseSignatureActivity screen = Robolectric.buildActivity(BaseSignatureActivity.class, request).setup().get();
        // The content's first child is the root; its child at index 0 is the drawing pad, and the
        // second child of its child at index 1 confirms the signature.
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        View pad = root.getChildAt(0);
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 60, 40, 0));
        ((ViewGroup) root.getChildAt(1)).getChildAt(1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        // The result names the replacement being signed and gives a path to an image that decodes.
        assertEquals("sign", result.getStringExtra(Voucher.SIGNATURE_REPLACEMENT_NAME_EXTRA));

        assertNotNull(BitmapFactory.decodeFile(result.getStringExtra("signaturePath")));
    }

    @Test
    public void timeLimitsApplyToTheTimeOfDay() {
        // A time field limited to 08:00 through 20:00. Hours outside the range are clamped: 7
        // becomes 8, 21 becomes 20, and 12 is kept.
        Replacement start = new Gson().fromJson("{'name':'start','type':'time','displayFormat':'HH:mm','minValue':'08:00','maxValue':'20:00'}"
                .replace('\'', '"'), Replacement.class);
        InputDialog dialog = InputDialog.showForReplacement(activity, start, null, null, "%s", (r, v) -> { });
        TimePicker picker = findView(dialog.getWindow().getDecorView(), TimePicker.class);
        picker.setHour(12);
        assertEquals(12, (int) picker.getHour());
        picker.setHour(7);
        assertEquals(8, (int) picker.getHour());
        picker.setHour(21);
        assertEquals(20, (int) picker.getHour());
    }
}
