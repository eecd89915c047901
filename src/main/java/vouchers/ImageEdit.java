package vouchers;

import android.content.Context;
import android.graphics.BitmapFactory;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Reads an image's size and reports its replacements with the widths needed to scale them. Only a
 * weak reference to the context is kept.
 */
public class ImageEdit
{
	private final WeakReference<Context> context;
	
    public ImageEdit(Context context)
    {
    	this.context = new WeakReference<Context>(context);
    }
    
    public interface OnReplacementDetectedListener
    {
    	void onReplacementDetected(Replacement replacement, float srcWidth,
    			float destWidth, ReplacedValue value);
    }
	
    /**
    * Reads the size of the image and reports every replacement together with the widths needed to scale its coordinates.
    * @param imageFile Full path and file name of the image on the file system.
    * @param values Values given for replacements, mapped by replacement name.
    * @param replacementObj Contains coordinates of replacement values, relating to original width and height of the image.
    * @param onReplacementDetectedListener Called once for each replacement.
     */
    public void processPng(String imageFile, HashMap<String, ReplacedValue> values, Replacements replacementObj, OnReplacementDetectedListener onReplacementDetectedListener)
    {
    	// Decode only the bounds of the image.
    	final BitmapFactory.Options options = new BitmapFactory.Options();
    	// With inJustDecodeBounds set, decodeFile returns no bitmap and only fills outWidth and
    	// outHeight, so the pixels are never loaded.
    	options.inJustDecodeBounds = true;    	
    	BitmapFactory.decodeFile(imageFile, options);
    	
    	// Get the image's width and the original width that the replacement coordinates reference.
    	float srcWidth = replacementObj.getImageWidth(); 
    	// Replacement.getRect(srcWidth, destWidth) scales by destWidth / srcWidth. For example, a
    	// layout 1000 wide on a file 500 wide halves every coordinate.
    	float destWidth = options.outWidth;

    	// Trigger handler to draw this replacement on the image.
    	for (Replacement replacement : replacementObj.getReplacements())
        {
    		// A replacement with no entry in values is still reported, with a null value.
    		ReplacedValue value = values.get(replacement.getName());
        	onReplacementDetectedListener.onReplacementDetected(replacement, srcWidth, destWidth, value);
        }
    }

}
