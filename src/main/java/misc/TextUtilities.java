/*
 * Formats text for display, either with an upper-cased first letter or as an amount with two
 * decimals.
 */
package misc;

import java.util.Locale;

public class TextUtilities
{
    public static String capitalize(String text)
    {
        // Empty input gives null, not an empty string.
        if (text == null || text.isEmpty()) return null;

        return String.valueOf(text.charAt(0)).toUpperCase() + (text.length()>1 ? text.substring(1) : "");
    }

    public static String amountFormat(Double value)
    {
        return String.format(Locale.US, "%.2f", value);
    }
}
