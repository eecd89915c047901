package misc;

import android.content.Context;

public class CheckIfValidText {

    /**
     * True when the field holds something besides white space, i.e. it is NOT empty; a null text
     * counts as empty.
     */
    public static Boolean is_empty_field(Context context, String text) {
        return text != null && text.trim().length() > 0;
    }
}
