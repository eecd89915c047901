/*
 * Holds one replacement's definition: its kind, limits, formats and box on the voucher image. From
 * these it derives display text, a rectangle scaled to the actual image, and a validation message.
 * No method here changes a field.
 */
package vouchers;

import android.graphics.Rect;

import java.util.Locale;

public class Replacement
{
	private String name;
	private String title = "";
	private ReplacementType type;
	private ReplacementDropdownValue[] dropdown_values;
	private String value;
	private boolean dynamic_content;
	private String format;
	private String displayFormat; // How to display the value
	private String set_by; // If set, this replacement is not editable
	private boolean editable = true; // If set_by is set, we are not editable.
	private int order;
	private boolean optional;
	private String enabled_from;
	private String minValue; // Lower limit for numbers, dates and times; for checks, whether the box must be checked
	private String maxValue; // Upper limit for numbers, dates and times
	private ReplacementCoords coords;
	private String validationErrorMessage; // Error message for displaying
	private boolean lock_editing_after = false;
	
	/**
	 * Limit value meaning the current moment; InputDialog compares limits against it literally.
	 */
	public static final String NOW_DATE_VALUE = "[NOW]";
	/**
	 * Tokens inside validationErrorMessage that are replaced by the min and max values.
	 */
	private static final String MIN_VALUE_PLACEHOLDER = "[MIN_VALUE]";
	private static final String MAX_VALUE_PLACEHOLDER = "[MAX_VALUE]";
	
    public String getName()
	{
		return name;
	}

	private Rect getRect()
	{
		return new Rect(coords.getTopLeftX(), coords.getTopLeftY(), coords.getBottomRightX(), coords.getBottomRightY());
	}

	/**
	 * Scales every coordinate by dest over src width and truncates to int; e.g. coordinates for a
	 * 1000 px image drawn at 500 px halve, so x 301 becomes 150. The width ratio is used for y as
	 * well.
	 */
	public Rect getRect(float srcImageWidth, float destImageWidth)
	{
		float ratio = destImageWidth / srcImageWidth;
		Rect rect = new Rect((int)(coords.getTopLeftX() * ratio), (int)(coords.getTopLeftY() * ratio),
				(int)(coords.getBottomRightX() * ratio), (int)(coords.getBottomRightY() * ratio));
		getRect();
		return rect;
	}

	public ReplacementType getType() { return type; }
	
	public ReplacementDropdownValue[] getDropdownValues() { return dropdown_values; }

	public String getValue() { return value; }
	
	public String getFormat() { return format; }
	
	public boolean isDynamicContent() { return dynamic_content; }
	
	/**
	 * Any non-null set_by makes the replacement read-only whatever editable holds.
	 */
	public boolean isEditable() { return (set_by == null ? editable : false); }
	
	public String setBy() { return set_by; }

	public String getTitle() { return title; }

	/**
	 * Without a displayFormat, two decimals in US form, e.g. 3.456 gives "3.46"; a custom format
	 * receives the float as its only argument.
	 */
	public String display(float value)
	{
		String display = (displayFormat == null ? String.format(Locale.US, "%.2f", value) :
				String.format(Locale.US, displayFormat, value));
		return display;
	}
	
	public String getDisplayFormat() { return displayFormat; }
	
	public int getOrder() { return order; }

	public boolean isOptional() { return optional; }

	public String getEnabledFrom() { return enabled_from; }

	public String getMinValue() { return minValue; }

	public String getMaxValue() { return maxValue; }

	/**
	 * Returns null when no message is configured so callers use their default; a placeholder whose
	 * limit is null stays as literal text.
	 */
	public String constructValidationErrorMessage()
	{
		if (this.validationErrorMessage == null)
			return null;

		String message = this.validationErrorMessage;

		if (this.minValue != null) {
			message = message.replace(Replacement.MIN_VALUE_PLACEHOLDER, this.minValue);
		}
		if (this.maxValue != null) {
			message = message.replace(Replacement.MAX_VALUE_PLACEHOLDER, this.maxValue);
		}

		return message;
	}

	public boolean isLock_editing_after()
	{
		return lock_editing_after;
	}
}
