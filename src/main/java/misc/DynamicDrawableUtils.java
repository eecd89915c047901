/*
 * Builds a drawable that shows one image while pressed and another otherwise.
 */
package misc;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

public class DynamicDrawableUtils {
    public static Drawable simplePressDrawable(Drawable wild, Drawable pressed) {
        StateListDrawable closeAppStateListDrawable = new StateListDrawable();
        closeAppStateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
        // The wildcard matches every state and StateListDrawable picks the first match, so it must
        // come after the pressed entry.
        closeAppStateListDrawable.addState(StateSet.WILD_CARD, wild);
        return closeAppStateListDrawable;
    }
}
