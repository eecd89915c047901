/*
 * Small Android helpers for a main-thread handler, the layout direction, hiding the soft keyboard
 * and turning stack traces into text.
 */
package misc;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class MiscUtils {

    /** A handler that runs what is posted to it on the main thread. */
    public static Handler createNewHandler() {
        return new Handler(Looper.getMainLooper());
    }

    public static boolean isRTL(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null)
            return;
        View view = activity.getCurrentFocus();
        // With no focused view, the window's decor view supplies the token, so the keyboard can
        // still be hidden.
        if (view == null)
            view = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Each element goes on its own line, every line ending in a newline; an empty trace gives "".
     */
    public static String printStackTrace(StackTraceElement[] trace) {
        StringBuilder builder = new StringBuilder();
        for (StackTraceElement element : trace)
            builder.append(element.toString()).append('\n');
        return builder.toString();
    }

    public static String printCurrentStackTrace() {
        return printStackTrace(Thread.currentThread().getStackTrace());
    }
}
