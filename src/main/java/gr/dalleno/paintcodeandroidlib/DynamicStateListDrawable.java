/*
 * Extends StateListDrawable to remember each added state set and its drawable, in insertion order,
 * so callers can render every state separately.
 */
package gr.dalleno.paintcodeandroidlib;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("WeakerAccess")
public class DynamicStateListDrawable extends StateListDrawable {
    private final ArrayList<int[]> _states = new ArrayList<>();
    /**
     * Keys are compared by array identity, so lookups need the same array passed to addState;
     * drawables are held weakly and may be collected.
     */
    private final HashMap<int[], WeakReference<Drawable>> _drawables = new HashMap<>();

    @Override
    public void addState(int[] stateSet, Drawable drawable) {
        super.addState(stateSet, drawable);
        _states.add(stateSet);
        _drawables.put(stateSet, new WeakReference<>(drawable));
    }

    public ArrayList<int[]> getStates() {
        return _states;
    }

    public Drawable getDrawableForState(int[] stateSet) {
        // An array never passed to addState yields a null reference and throws
        // NullPointerException here; a collected drawable returns null.
        return _drawables.get(stateSet).get();
    }
}
