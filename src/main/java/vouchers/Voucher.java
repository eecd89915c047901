package vouchers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.lanleza.miscutils.R;

import controls.WidgetConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import misc.MiscUtils;
import misc.OrderedHashMap;
import misc.TextToCalculation;

import objects.Size;

import org.apache.commons.io.FileUtils;

import signature.BaseSignatureActivity;

/**
 * This helper class handles display and logic for displaying vouchers
 */
public class Voucher implements InputDialog.OnValueSetListener {
    public static final String SAVED_PATH = "/saved_vouchers/";
    private static final String VOUCHER_EXTENSION = "vchr";
    public static final String SIGNATURE_REPLACEMENT_NAME_EXTRA = "SIGNATURE_REPLACEMENT_NAME_EXTRA";
    private static final String TAG = "Voucher";
    /**
     * When true, the voucher is locked for editing
     */
    private boolean formLocked = false;
    /**
     * Supplied and stored locally
     */
    private  VoucherProvider voucherProvider;
    private final InputDialog.DynamicContentProvider dynamicContentProvider;
    private SaveableVoucher lastSaveableVoucher;

    public void setStatus(VoucherStatus voucherStatus) {
        this.voucherStatus = voucherStatus;
    }

    /**
     * Delete all local values
     */
    public void clear() {
        // Unlike reset(), this also removes the keys, so valid() then has no fields to check.
        values.clear();
        voucherDrawable.invalidateSelf();
    }

    public void deleteLast(Context context, String[] replacementNamesThatLeadToFiles) {
        // Does nothing until a save in onValueSet has produced a saved voucher.
        if (lastSaveableVoucher != null) {
            Voucher.delete(context, lastSaveableVoucher, replacementNamesThatLeadToFiles);
        }
    }

    public enum VoucherStatus {
        CREATED, STARTED, ALL, COMPLETED
    }

    private VoucherDrawable voucherDrawable;
    /**
     * Bitmaps for check and edit
     */
    private final Bitmap checkIconBitmap, editOptionalIcon, editIcon;
    /**
     * List of rects we use to detect touch
     */
    private final HashMap<Rect, Replacement> replacementsRect = new HashMap<>();
    private Replacements replacements;
    /**
     * New input dialog or validation dialogs for each voucher
     */
    private InputDialog inputDialog;
    /**
     * Handle single click simulation
     */
    private Handler handler;
    /**
     * Runs background saves one at a time, in the order they were requested
     */
    private final ExecutorService saveExecutor = new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * Keep the reference for activity to avoid leaks
     */
    private final WeakReference<Activity> activity;
    /**
     * When this voucher was started
     */
    private long voucherStartDate;
    /**
     * Replacement values
     */
    private final OrderedHashMap<String, ReplacedValue>values = new OrderedHashMap<>();
    private File voucherFile;
    /**
     * Pressed replacement for visual display showing a button is being clicked
     */
    private Replacement pressedReplacement;
    /**
     * The current status of the voucher
     */
    private VoucherStatus voucherStatus = VoucherStatus.CREATED;
    /**
     * Custom tag used to derive the unique ID
     */
    private String customIDTag = "";

    public Voucher(Activity activity, ImageView imageView, final File file,
                   VoucherProvider voucherProvider, InputDialog.DynamicContentProvider dynamicContentProvider) {
        handler = MiscUtils.createNewHandler();
        this.activity = new WeakReference<>(activity);
        voucherDrawable = new VoucherDrawable();
        this.voucherProvider = voucherProvider;
        this.voucherFile = file;
        this.dynamicContentProvider = dynamicContentProvider;

        checkIconBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.check_icon);
        editOptionalIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.edit_optional_icon);
        editIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.edit_icon);
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The pressed replacement is captured before the field is cleared below, so
                    // the delayed runnable still knows which one was tapped. The 500 ms delay lets
                    // the released state be drawn before the dialog opens.
                    final Replacement replacement = pressedReplacement;
                    if (replacement != null && isEditable(replacement)) {
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                handleReplacement(replacement);
                            }
                        }, 500);
                    }
                    pressedReplacement = null;
                } else if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Rects are iterated in HashMap order, so with overlapping rects the winner is
                    // not defined.
                    for (Rect r : replacementsRect.keySet()) {
                        if (r.contains((int) event.getX(), (int) event.getY())) {
                            pressedReplacement = replacementsRect.get(r);
                            break;
                        }
                    }
                }
                voucherDrawable.invalidateSelf();
                // Every event is consumed so that this view keeps receiving MOVE and UP after
                // DOWN.
                return true;
            }
        });
        imageView.setImageDrawable(voucherDrawable);
    }

    /**
     * Locks the form against further editing
     */
    public void LockForm() {
        this.formLocked = true;
    }

    /**
     * Get a replacement value from the input
     * @param name  Name of the replacment
     * @return  Replaced value (could be null)
     */
    public ReplacedValue getValue(String name) {
        return values.get(name);
    }

    /**
     * Reset all values from start
     */
    public void reset() {
        voucherStatus = VoucherStatus.CREATED;
        values.clear();
        // Every replacement gets a null entry so that valid() iterates over all names, including
        // fields never filled in.
        for (Replacement r : replacements.getReplacements()) {
            values.put(r.getName(), null);
        }
    }

    /**
     * Call this to mark the starting of the voucher.
     * If this voucher was previously opened or saved to filesystem, it will auto-continue
     */
    public void start() {
        this.voucherStartDate = System.currentTimeMillis();
        // The timestamp is set first because getUniqueID falls back to it when no custom tag is
        // set. A saved voucher of any status is resumed.
        SaveableVoucher existingSaveableVoucher = Voucher.fetchWithID(this.activity.get(), getUniqueID(), VoucherStatus.ALL);
        if (existingSaveableVoucher != null) {
            resume(existingSaveableVoucher);
        }
        voucherProvider.onNewVoucherStarted(this, replacements.getReplacements(), values);
        // Runs after resume, so any resumed status is replaced by STARTED.
        this.voucherStatus = VoucherStatus.STARTED;
    }

    /**
     * Just redraw the drawable(we assume we have new input)
     */
    public void redraw() {
        voucherDrawable.invalidateSelf();
    }

    /**
     * Checks if this will validate
     * @return  valid?
     */
    public boolean valid() {
        boolean result = true;
        for (String name : values.getKeys()) {
            Replacement replacement = this.replacements.replacementForName(name);
            // Only the first missing required field opens its input, so a failed check prompts for
            // one field at a time. Calculated values and values set by another replacement are
            // never required here.
            if (values.get(name) == null && !isOptional(replacement) && replacement.getType() != ReplacementType.calculated_value && replacement.setBy() == null) {
                result = false;
                handleReplacement(replacement);
                break;
            }
        }
        return result;
    }

    /**
     * Checks if the fields are editable
     * The check if for enabled from only
     * @return  True if the fields are editable
     */
    private boolean isEditable(Replacement replacement) {
        // A non-editable replacement is never editable. A locked form blocks all editing. An
        // enabledFrom field is editable only once the enabling field has a value.
        boolean result = !formLocked;
        String enabledFromKey = replacement.getEnabledFrom();
        boolean editable = replacement.isEditable();
        if (!editable) {
            result = editable;
        } else if (enabledFromKey != null) {
            result = result && values.get(enabledFromKey) != null;
        }
        return result;
    }

    /**
     * Checks if the field is optional.
     * An optional field is always optional.
     * A non optional field with an enabledFrom value is optional while the enabling field has no value
     * @return  True if ane field is optional
     */
    private boolean isOptional(Replacement replacement) {
        boolean result;
        String enabledFromKey = replacement.getEnabledFrom();
        boolean optional = replacement.isOptional();
        if (enabledFromKey == null ) {
            result = optional;
        } else {
            //If this has an enabled key, a non optional field is optional only while it is disabled
            result = optional ? true : values.get(enabledFromKey) == null;
        }
        return result;
    }

    /**
     * Resume the selected voucher
     * @param selectedVoucher  Selected voucher
     */
    public void resume(SaveableVoucher selectedVoucher) {
        reset();
        this.values.putAll(selectedVoucher.values);
        this.voucherStartDate = selectedVoucher.getVoucherStartDate();
        this.voucherStatus = selectedVoucher.getStatus();
        redraw();
    }

    /**
     * Get the date when instance of this voucher was started
     * @return  Date when this was started
     */
    public long getStartDate() {
        return this.voucherStartDate;
    }

    /**
     * Get the ID of the unique
     * @return  If a custom tag is set, the provider's ID for that tag is returned, else the start date is returned
     */
    public long getUniqueID() {
        // An empty tag falls back to the start date.
        return customIDTag.length() > 0 ? this.voucherProvider.getUniqueID(customIDTag) : voucherStartDate;
    }

    /**
     * Get the custom tag used to derive the unique ID
     * @return  Custom ID tag
     */
    public String getCustomIDTag() {
        return customIDTag;
    }

    /**
     * Set the custom tag used to derive the unique ID
     * @param customIDTag   Custom ID tag
     */
    public void setCustomIDTag(String customIDTag) {
        this.customIDTag = customIDTag;
    }

    /**
     * Get final exported file location
     * @return  Final exported file location
     */
    public File exportedFile() {
        return Voucher.exportedFile(this.activity.get(), this.voucherStartDate);
    }

    public static File exportedFile(Context context, long voucherStartDate) {
        // Example: start date 1234 gives saved_vouchers/exported_1234.jpg under getFilesDir().
        return new File(context.getFilesDir(), String.format(Locale.US, "%sexported_%d.jpg", SAVED_PATH, voucherStartDate));
    }

    /**
     * Handle a clicked replacement
     * @param clickedReplacement    Clicked replacement
     */
    private void handleReplacement(Replacement clickedReplacement) {
        // Non-editable and calculated replacements never open input. Signatures go to a separate
        // activity, and all other types share one dialog.
        if (clickedReplacement.isEditable() && clickedReplacement.getType() != ReplacementType.calculated_value) {
            if (clickedReplacement.getType() == ReplacementType.signature) {
                showSignature(clickedReplacement);
            } else if (inputDialog == null || !inputDialog.isShowing()) {     //Don't display if one is being displayed
                inputDialog = InputDialog.showForReplacement(this.activity.get(), clickedReplacement,
                    this.dynamicContentProvider, values.get(clickedReplacement.getName()), this.voucherProvider.defaultValidationErrorFormat(), this);
            }
        }
    }

    /**
     * Show the signature dialog for this replacement
     * @param replacement   Replacement
     */
    private void showSignature(Replacement replacement) {
        VoucherProvider vp = this.voucherProvider;
        Intent signatureIntent = new Intent(activity.get(), vp.provideSignatureActivity());
        // onActivityResult reads this extra from the result to know which replacement the
        // signature belongs to.
        signatureIntent.putExtra(SIGNATURE_REPLACEMENT_NAME_EXTRA, replacement.getName());
        vp.populateSignatureIntent(signatureIntent);
        this.activity.get().
                startActivityForResult(
                        signatureIntent
                        , this.voucherProvider.provideSignatureRequestCode());
    }

    /**
     * Callback when something is set from the input dialog
     * @param replacement   Spefic replacement
     * @param val           Value set
     */
    @Override
    public void onValueSet(Replacement replacement, ReplacedValue val) {
        // Steps run in a fixed order: store the value, lock if required, notify replacements whose
        // setBy names this one, recompute calculated values, redraw, then save. Later steps read
        // the values written by earlier ones.
        this.values.put(replacement.getName(), val);
        //Lock the form if this replacement requires it
        if (replacement.isLock_editing_after()) {
            LockForm();
        }
        //Mark children as changed if needed
        for (Replacement r: replacements.getReplacements()) {
            if (replacement.getName().equals(r.setBy())) {
                dynamicContentProvider.onValueSet(Voucher.this, replacement, r, val, values);
            }
        }
        /*Calculate each calculated value and set the result of that*/
        final ArrayList<Replacement> calculatedValuesOrder = new ArrayList<>();
        for (Replacement r : replacements.getReplacements()) {
            if (r.getType() == ReplacementType.calculated_value) {
                calculatedValuesOrder.add(r);
            }
        }
        // Calculated values are evaluated in ascending getOrder. Each result is stored in values
        // before the next runs, so a later calculated value can use an earlier one.
        // Collections.sort is stable, so equal orders keep their declaration order.
        Collections.sort(calculatedValuesOrder, new Comparator<Replacement>() {
            @Override
            public int compare(Replacement lhs, Replacement rhs) {
                return (Integer.valueOf(lhs.getOrder())).compareTo(Integer.valueOf(rhs.getOrder()));
            }
        });
        for (Replacement r : calculatedValuesOrder) {
            if (r.getType() == ReplacementType.calculated_value) {
                float result = calculateValue(r, values);
                this.values.put(r.getName(), new ReplacedValue(r.display(result), result));
            }
        }
        //Inalidate drawable
        voucherDrawable.invalidateSelf();
        //Save this in background
        final SaveableVoucher snapshot = voucherStatus != VoucherStatus.CREATED
                ? new SaveableVoucher(this.getUniqueID(), this.values, this.voucherStatus) : null;
        saveExecutor.execute(new Runnable() {
            @Override
            public void run() {
                lastSaveableVoucher = writeSaveable(snapshot);
            }
        });
    }

    /**
     * Recursive nunmber of times a char can be replaced
     * @param replacement   Replacement to count
     * @param formatString  Format to check
     * @param replacements  Binding replacements
     * @param holder        Map to hold this replacement
     */
    private static void countReplacements(Replacement replacement, String formatString, ArrayList<Replacement> replacements, HashMap<Replacement, Integer> holder) {
        for (Replacement r : replacements) {
            String formatCode = "["+r.getName()+"]";
            if (formatString.contains(formatCode)) {
                Integer count = holder.get(replacement);
                count = count + 1;
                holder.put(replacement, count);
                //Update the format string
                formatString = formatString.replace(formatCode, r.getFormat());
                countReplacements(replacement, formatString, replacements, holder);
            }
        }
    }

    /**
     * Save this voucher as jpg to memory with fixed sizes
     * @param fileToExportTo    File to export this to
     */
    public void exportJPG(File fileToExportTo) {
        //Lets create the drawable
        float ratio = replacements.getImageWidth() / replacements.getImageHeight();
        // The exported height is always 640 px and the width follows the template's ratio.
        int maxDim = 640;
        float width = ratio * maxDim;

        Bitmap bitmap = Bitmap.createBitmap((int) width, maxDim, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Export mode hides edit icons for this single draw and is switched back right after.
        voucherDrawable.setExport(true);
        voucherDrawable.draw(canvas);
        voucherDrawable.setExport(false);
        //bitmap is prepared
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Stored as JPEG at quality 70. Write errors are only printed, and the bitmap is recycled
        // either way.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bos);
        byte[] bitmapdata = bos.toByteArray();
        try {
            if (!fileToExportTo.getParentFile().exists()) {
                fileToExportTo.getParentFile().mkdirs();
            }
            if (!fileToExportTo.exists()) {
                fileToExportTo.createNewFile();
            }
            FileUtils.writeByteArrayToFile(fileToExportTo, bitmapdata);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Set the replacements for this voucher.
     * @param replacements Replacements for this voucher
     */
    public void setReplacements(Replacements replacements) {
        this.replacements = replacements;
        reset();
    }

    /**
     * Scale the given rect and it's offsets
     * @param replacementRect   Rect to scale
     * @return  Scaled bounds of the replacement
     */
    private Rect calculateScale(float scale, float centerX, float centerY, Rect replacementRect) {
        float diffCenterX1 = centerX - replacementRect.centerX();
        float diffCenterY1 = centerY - replacementRect.centerY();
        float diffCenterX2 = scale * replacementRect.centerX();
        float diffCenterY2 = scale * replacementRect.centerY();
        float calculatedCenterX = diffCenterX1 * scale;
        float calculatedCenterY = diffCenterY1 * scale;
        float width = replacementRect.width() * scale;
        float height = replacementRect.height() * scale;
        replacementRect.left = (int) (centerX - calculatedCenterX - width / 2);
        replacementRect.top = (int) (centerY - calculatedCenterY - height / 2);
        replacementRect.right = (int) (replacementRect.left + width);
        replacementRect.bottom = (int) (replacementRect.top + height);
        return replacementRect;
    }

    /**
     * Calculate the value for a replacement
     * @param replacement   Replacement to calculate value for
     * @param replacements  bindings to replacement
     * @return              Calculated value for the replacement
     */
    private float calculateValue(Replacement replacement, HashMap<String, ReplacedValue> replacements) {
        // Each "[name]" in the format is replaced by that value's toString, and a missing value
        // becomes "0". Example: "[a]*[b]" with a = 3 and b unset becomes "3*0" and yields 0. Any
        // parse or calculation error is printed and the result is 0.
        String val = replacement.getFormat();
        for (String s : replacements.keySet()) {
            ReplacedValue replacedValue = replacements.get(s);
            String replaceVal = "0";
            if (replacedValue != null) {
                replaceVal = replacements.get(s).getValue().toString();
            }
            val = val.replace("["+s+"]", replaceVal);
        }
        float result = 0;
        try {
            result = TextToCalculation.calculate(new TextToCalculation.TextWrapper(val));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Handles the results from signature view
     * @param requestCode   Request Code of the activity result
     * @param resultCode    result code of the activity result
     * @param data  Intent data
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean result = false;
        // Returns true only for the signature request code with RESULT_OK, so the caller knows the
        // result was consumed here. Cancel leaves the previous value untouched.
        if (requestCode == this.voucherProvider.provideSignatureRequestCode() && resultCode == Activity.RESULT_OK) {
            final String signaturePath = data.getStringExtra("signaturePath");
            final String replacementName = data.getStringExtra(SIGNATURE_REPLACEMENT_NAME_EXTRA);
            ImageView iv = new ImageView(this.activity.get());
            iv.setImageURI(Uri.fromFile(new File(signaturePath)));
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity.get());
            builder.setCancelable(false);
            builder.setView(iv);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    for (Replacement replacement: replacements.getReplacements()) {
                        if (replacement.getName().equals(replacementName)) {
                            // The display text is empty and the value is the signature file path.
                            // draw reads that path to render the image, and delete removes the
                            // file.
                            onValueSet(replacement, new ReplacedValue("", signaturePath));
                            break;
                        }
                    }
                }
            });
            builder.setNeutralButton(R.string.retry, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    for (Replacement replacement: replacements.getReplacements()) {
                        if (replacement.getName().equals(replacementName)) {
                            showSignature(replacement);
                            break;
                        }
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.setTitle(R.string.app_name);
            builder.show();
            result = true;
        }
        return result;
    }

    /**
     * Get list of saved vouchers with the given status (or all of them)
     * @return some saved vouchers
     */
    public static ArrayList<SaveableVoucher> fetchAll(Context context, VoucherStatus voucherStatus) {
        ArrayList<SaveableVoucher> result;
        File dir = new File(context.getFilesDir(), SAVED_PATH);
        if (!dir.exists()) {
            boolean success = dir.mkdirs();
            if (!success) {
                Log.d(TAG, "Error creating dir");
            }
        }
        // Only IOException is caught. A file Gson cannot parse throws out of this method.
        Collection<File> fileCollection = FileUtils.listFiles(dir, new String[]{VOUCHER_EXTENSION, "."+VOUCHER_EXTENSION}, false);
        result = new ArrayList<>(fileCollection.size());
        Gson gson = new Gson();
        for (File f : fileCollection) {
            try {
                SaveableVoucher saveableVoucher = gson.fromJson(FileUtils.readFileToString(f), SaveableVoucher.class);
                // With ALL every readable file is returned; otherwise only files whose status
                // matches exactly.
                if (voucherStatus != VoucherStatus.ALL) {
                    if (saveableVoucher.getStatus() == voucherStatus) {
                        result.add(saveableVoucher);
                    }
                } else {
                    result.add(saveableVoucher);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Fetch voucher with given ID
     * @param ID  ID of voucher
     * @return  Voucher object
     */
    public static SaveableVoucher fetchWithID(Context context, long ID, VoucherStatus voucherStatus) {
        SaveableVoucher saveableVoucher = null;
        // ID 1234 resolves to the file 1234.vchr inside the saved vouchers folder under
        // getFilesDir(). A status of ALL accepts any saved status; otherwise a mismatch returns
        // null.
        File dir = new File(context.getFilesDir(), SAVED_PATH + "/" + String.valueOf(ID) + "." + VOUCHER_EXTENSION);
        if (dir.exists()) {
            Gson gson = new Gson();
            try {
                saveableVoucher = gson.fromJson(FileUtils.readFileToString(dir), SaveableVoucher.class);
                if (voucherStatus != VoucherStatus.ALL) {
                    if (saveableVoucher.getStatus() != voucherStatus) {
                        saveableVoucher = null;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                saveableVoucher = null;
            }
        }
        return saveableVoucher;
    }

    /**
     * deleteQuietly never throws, so missing files are ignored. The listed names must hold file
     * paths as their values, as signatures do.
     */
    public static void delete(Context context, SaveableVoucher saveableVoucher, String[] replacementNamesThatLeadToFile) {
        File dir = SaveableVoucher.file(context, saveableVoucher);
        FileUtils.deleteQuietly(dir);
        //Delete any signature file
        for (String s : replacementNamesThatLeadToFile) {
            ReplacedValue replacedValue = saveableVoucher.values.get(s);
            if (replacedValue != null && replacedValue.getValue() != null) {
                FileUtils.deleteQuietly(new File((String)replacedValue.getValue()));
            }
        }
        //Also delete exported files
        FileUtils.deleteQuietly(exportedFile(context, saveableVoucher.getVoucherStartDate()));
    }

    public SaveableVoucher save() {
        SaveableVoucher saveableVoucher = null;
        // A voucher that was never started is not written. The file is named by getUniqueID(),
        // stored as the start date, which is the same name fetchWithID looks up.
        if (voucherStatus != VoucherStatus.CREATED) {
            // The map entries are copied into the saveable object, so later edits to values do not
            // change this snapshot.
            saveableVoucher = new SaveableVoucher(this.getUniqueID(), this.values, this.voucherStatus);
            writeSaveable(saveableVoucher);
        }
        return saveableVoucher;
    }

    private synchronized SaveableVoucher writeSaveable(SaveableVoucher saveableVoucher) {
        if (saveableVoucher != null) {
            Gson gson = new Gson();
            String json = gson.toJson(saveableVoucher);
            //Save to file
            File file = SaveableVoucher.file(this.activity.get(), saveableVoucher);
            try {
                FileUtils.write(file, json);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return saveableVoucher;
    }

    public interface VoucherProvider {

        String defaultValidationErrorFormat();
        /**
         * Called when a new voucher is stated (established)
         * @param voucher    Instance of voucher calling this
         * @param replacement   Returns the replcements
         * @param values    Returns passed values
         */
        void onNewVoucherStarted(Voucher voucher, Replacement[] replacement, OrderedHashMap<String, ReplacedValue> values);

        /**
         * Get unique Identifier from a custom tag
         * @param tag Custom ID tag
         */
        long getUniqueID(String tag);

        Class <? extends BaseSignatureActivity> provideSignatureActivity();

        void populateSignatureIntent(Intent intent);

        short provideSignatureRequestCode();
    }

    public static class SaveableVoucher {
        private long voucherStartDate;
        private final OrderedHashMap<String, ReplacedValue> values = new OrderedHashMap<>();
        private VoucherStatus status;

        public static File file(Context context, SaveableVoucher saveableVoucher) {
            return new File(context.getFilesDir(),
                    String.format(Locale.US, "%s%d." + VOUCHER_EXTENSION, SAVED_PATH, saveableVoucher.getVoucherStartDate()));
        }

        public SaveableVoucher(long voucherStartDate, OrderedHashMap<String, ReplacedValue> values, VoucherStatus voucherStatus) {
            this.voucherStartDate = voucherStartDate;
            this.values.putAll(values);
            this.status = voucherStatus;
        }

        public long getVoucherStartDate() {
            return voucherStartDate;
        }

        public boolean isCompleted() {
            return status == VoucherStatus.COMPLETED;
        }

        public VoucherStatus getStatus() {
            return status;
        }
    }

    /**
     * Drawable rendering the voucher image with its replacement values
     */
    private class VoucherDrawable extends Drawable {
        private ImageEdit imageEdit;
        private float scale;
        private float centerX;
        private float centerY;
        private float offsetX;
        private float offsetY;
        private float bitmapDestWidth;
        private float bitmapDestHeight;
        private TextPaint textPaint = WidgetConstants.textPaint(Color.BLACK, 40);
        private boolean changedBounds;
        private Rect tempRect = new Rect();
        private boolean isPressed;
        /**
         * Blank paint to draw bitmaps
         */
        private Paint paint = WidgetConstants.fillPaint(Color.WHITE);
        private int dim = -1;
        private int oldDim;
        /**Use this variable to cache bitmaps for use in over dimension**/
        private  Bitmap voucherBitmap;
        private Paint debutPaint= WidgetConstants.strokePaint(Color.MAGENTA, 2);
        private float ratio;
        /**
         * Size of the scaled bitmap
         */
        private Size sizeOfScaledBitmap;
        /**
         * True when exporting, so edit icons are not drawn
         */
        private boolean export;

        public VoucherDrawable() {
            this.imageEdit = new ImageEdit(activity.get());
        }

        @Override
        public void draw(final Canvas canvas) {
            // Hit areas are rebuilt on every draw by the replacement listener, so touches always
            // match the last drawn layout.
            replacementsRect.clear();
            // Compares the canvas size with the one from the previous draw. dim is also reused as
            // an icon size inside the replacement listener below, so oldDim keeps the canvas size.
            dim = Math.max(canvas.getWidth(), canvas.getHeight());
            changedBounds = oldDim != dim;
            oldDim = dim;
            if (changedBounds || voucherBitmap == null) {
                if (voucherBitmap != null  && !voucherBitmap.isRecycled()) {
                    voucherBitmap.recycle();
                }
                Bitmap bitmap = WidgetConstants.decodeLargeFile(activity.get(), voucherFile.getAbsolutePath(), dim, dim);
               voucherBitmap = WidgetConstants.createScaledCore(bitmap, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()));
                // createScaledCore may hand back the same Bitmap it was given, so the decoded
                // source is recycled only when a separate scaled copy was made. Recycling it
                // otherwise would destroy the bitmap that every later draw uses.
                if (bitmap != null && !bitmap.isRecycled() && !voucherBitmap.equals(bitmap)) {
                    bitmap.recycle();
                }
            }
            float targetScale;
            // Each ratio is canvas size over bitmap size. When the vertical ratio is larger, the
            // horizontal one is used if scaling by the vertical would push the width past the
            // canvas. Example: canvas 800x1000 and bitmap 500x500 give 1.6 and 2.0; 500 * 2.0 =
            // 1000 > 800, so the scale is 1.6.
            float dragToX = 1 / Math.abs(((float) voucherBitmap.getWidth() / canvas.getWidth()));
            float dragToY = 1 / Math.abs((float)voucherBitmap.getHeight() / canvas.getHeight());
            if (dragToY > dragToX) {
                if (voucherBitmap.getWidth() * dragToY > canvas.getWidth()) {
                    targetScale = dragToX;
                } else {
                    targetScale = dragToY;
                }
            } else {
                targetScale = dragToX;
            }
            this.scale = targetScale;
            centerX = canvas.getWidth() / 2f;
            centerY = canvas.getHeight() / 2f;
            canvas.save();
            canvas.scale(scale, scale, centerX, centerY);
            bitmapDestWidth = voucherBitmap.getWidth();
            bitmapDestHeight = voucherBitmap.getHeight();
            offsetX = (canvas.getWidth() - bitmapDestWidth) / 2;
            offsetY = (canvas.getHeight() - bitmapDestHeight) / 2;
            paint.setAlpha(255);
            canvas.drawBitmap(voucherBitmap, offsetX, offsetY, paint);
            imageEdit.processPng(voucherFile.getAbsolutePath(), values, replacements, new ImageEdit.OnReplacementDetectedListener() {
                float scaledWidth;
                @Override
                public void onReplacementDetected(Replacement replacement, final float srcWidth, final float srcHeight, ReplacedValue val) {
                    Rect actualRect = replacement.getRect(srcWidth, bitmapDestWidth);
                    tempRect.set(actualRect);
                    isPressed = replacement.equals(pressedReplacement);
                    // A pressed replacement is drawn at alpha 64 out of 255 as touch feedback.
                    textPaint.setAlpha(isPressed ? 64 : 255);
                    paint.setAlpha(isPressed ? 64 : 255);
                    // Replacement rects are in bitmap coordinates; the offsets place them in
                    // canvas coordinates before scaling.
                    tempRect.left += offsetX;
                    tempRect.right += offsetX;
                    tempRect.top += offsetY;
                    tempRect.bottom += offsetY;
                    // A copy is scaled because tempRect is reused for drawing below. Rect compares
                    // by value, so two replacements with identical bounds share one key and only
                    // the last one stays touchable.
                    replacementsRect.put(calculateScale(scale, centerX, centerY, new Rect(tempRect)), replacement);
                    if (val != null) {
                        if (replacement.getType() == ReplacementType.signature) {
                            File file = new File((String)val.getValue());
                            actualRect.inset(2, 2);
                            dim = Math.min(actualRect.width(), actualRect.height());
                            // The signature file is decoded on every draw, and the scaled copy is
                            // recycled right after it is drawn.
                            Bitmap bitmap = WidgetConstants.decodeLargeFile(activity.get(), file.getAbsolutePath(), actualRect.width(), actualRect.height());
                            // A tall signature is narrowed to keep its aspect ratio, but never
                            // below 1 px wide; otherwise it fills a square of side dim. Example: a
                            // 100x200 signature in an 80x60 area gives dim 60 and width 30.
                            if (bitmap.getHeight() > bitmap.getWidth()) {
                                ratio = (float) bitmap.getWidth() / (float) bitmap.getHeight();
                                scaledWidth = ratio * dim;
                                if (scaledWidth < 1) {
                                    scaledWidth = 1f;
                                    dim = (int) (scaledWidth / ratio);
                                }
                            }  else {
                                scaledWidth = dim;
                            }
                            Bitmap scaledBitmap = WidgetConstants.createScaledCore(bitmap, new Rect(0, 0, (int) scaledWidth, dim));
                            sizeOfScaledBitmap = WidgetConstants.calculateScaledBitmapSize(scaledBitmap, new RectF(0, 0, (int) scaledWidth, dim));
                            tempRect.left = (int) (offsetX + ((int) (actualRect.centerX() - scaledWidth / 2f)));
                            tempRect.top = (int) (offsetY + ((int) (actualRect.centerY() - dim / 2f)));
                            tempRect.right = (int) (tempRect.left + scaledWidth);
                            tempRect.bottom = tempRect.top + dim;
                            canvas.drawBitmap(scaledBitmap, null, tempRect, paint);
                            if (!scaledBitmap.isRecycled()) {
                                scaledBitmap.recycle();
                            }
                        } else if (replacement.getType() == ReplacementType.check) {
                            // The value must be a Boolean. Unchecked boxes draw nothing.
                            boolean checked = (boolean) val.getValue();
                            if (checked) {
                                actualRect.inset(2, 2);
                                dim = Math.min(actualRect.width(), actualRect.height());
                                sizeOfScaledBitmap = WidgetConstants.calculateScaledBitmapSize(checkIconBitmap, new RectF(0, 0, actualRect.width(), actualRect.height()));
                                tempRect.left = (int) (offsetX + ((int) (actualRect.centerX() - sizeOfScaledBitmap.getWidth() / 2f)));
                                tempRect.top = (int) (offsetY + ((int) (actualRect.centerY() - sizeOfScaledBitmap.getHeight() / 2f)));
                                tempRect.right = tempRect.left + dim;
                                tempRect.bottom = tempRect.top + dim;
                                canvas.drawBitmap(checkIconBitmap, null, tempRect, paint);
                            }
                        } else {
                            String display = val.getDisplay();
                            if (display != null) {
                                // The text is laid out within the replacement's rect and centered
                                // on it.
                                StaticLayout layout = WidgetConstants.calculateTextToDraw(display, textPaint, actualRect.width(), actualRect.height(),
                                        actualRect.height(), 1, Layout.Alignment.ALIGN_CENTER);
                                canvas.save();
                                canvas.translate(offsetX + (actualRect.centerX() - layout.getWidth() / 2f)
                                        , offsetY + (actualRect.centerY() - layout.getHeight() / 2f));
                                layout.draw(canvas);
                                canvas.restore();
                            }
                        }
                    } else if (isEditable(replacement) && !export) {
                        actualRect.inset(2, 2);
                        dim = Math.min(actualRect.width(), actualRect.height());
                        Bitmap theBitmap = replacement.isOptional() ? editOptionalIcon : editIcon;
                        sizeOfScaledBitmap = WidgetConstants.calculateScaledBitmapSize(theBitmap, new RectF(0, 0, actualRect.width(), actualRect.height()));
                        tempRect.left = (int) (offsetX + ((int) (actualRect.centerX() - sizeOfScaledBitmap.getWidth() / 2f)));
                        tempRect.top = (int) (offsetY + ((int) (actualRect.centerY() - sizeOfScaledBitmap.getHeight() / 2f)));
                        tempRect.right = tempRect.left + dim;
                        tempRect.bottom = tempRect.top + dim;
                        canvas.drawBitmap(theBitmap, null, tempRect, paint);
                    }
                }
            });
            canvas.restore();
            if (!export) {
            }
        }

        public void setExport(boolean export) {
            this.export = export;
        }

        @Override
        public void setAlpha(int i) {

        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {

        }

        @Override
        public int getOpacity() {
            // The voucher bitmap is drawn with full alpha over the whole area.
            return PixelFormat.OPAQUE;
        }
    }
}
