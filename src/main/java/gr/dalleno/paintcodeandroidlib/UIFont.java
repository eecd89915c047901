/*
 * Builds an anti-aliased Paint with the given text size and a typeface loaded from the app's
 * assets by file name; if loading throws, the default typeface is kept.
 */
package gr.dalleno.paintcodeandroidlib;

import android.graphics.Paint;
import android.graphics.Typeface;

public class UIFont extends Paint
{
	public static UIFont FromName(android.content.Context context, String fontName, float size)
	{
		UIFont f = new UIFont();
		f.setTextSize(size);
		f.setAntiAlias(true);
		try
		{

			f.setTypeface(Typeface.createFromAsset(context.getAssets(), fontName));
		} catch (Exception e)
		{

		}
		return f;
	}
}
