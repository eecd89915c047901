/*
 * Shows simple alert dialogs in two ways. Static showMessage overloads resolve string resources
 * and post the dialog through a shared handler, while a fluent Builder wraps AlertDialog.Builder
 * and shows the dialog directly. Init must run before any showMessage call, because the handler
 * stays null until then. A null title or message is simply left out.
 */
package misc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Html;

import com.lanleza.miscutils.R;

public class DialogHelper {
    /**
     * Created by Init through MiscUtils.createNewHandler; every showMessage call posts its dialog
     * through it.
     */
    private static Handler handler;

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static void showMessage(Context context, int title_id, int message_id) {
        final String title = context.getString(title_id);
        final String message = context.getString(message_id);
        showMessage(context, title, message);
    }

    public static void showMessageOnlyTitle(Context context, int title_id) {
        final String title = context.getString(title_id);
        final String message = null;
        showMessage(context, title, message);
    }

    public static void showMessageOnlyMessage(Context context, int message_id) {
        final String title = null;
        final String message = context.getString(message_id);
        showMessage(context, title, message);
    }

    public static void showMessage(final Context context, final String title, final String message) {
        // Building and showing happen inside the posted runnable, on the handler's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                if (title != null)
                    builder.setTitle(title);
                if (message != null)
                    builder.setMessage(message);
                // OK with a null listener just closes the dialog.
                builder.setPositiveButton(R.string.ok, null);
                builder.create().show();
            }
        });
    }

    public static void showMessage(final Context context, final int title_id, final String message) {
        final String title = context.getString(title_id);
        showMessage(context, title, message);
    }


    public static void Init() {
        handler = MiscUtils.createNewHandler();
    }

    public static class Builder {
        private final AlertDialog.Builder mBuilder;
        private DialogInterface.OnDismissListener onDismissListener;
        private DialogInterface.OnShowListener onShowListener;

        public Builder(Context context) {
            mBuilder = new AlertDialog.Builder(context);
            // A default OK button is set up front; positiveButton replaces it.
            mBuilder.setPositiveButton(R.string.ok, null);
        }

        public Builder title(int titleId) {
            mBuilder.setTitle(titleId);
            return this;
        }

        public Builder title(String titleId) {
            mBuilder.setTitle(titleId);
            return this;
        }

        public Builder message(int messageId) {
            return message(mBuilder.getContext().getString(messageId));
        }

        public Builder message(String message) {
            // The message is parsed as HTML, so tags such as <b> render as formatting.
            mBuilder.setMessage(Html.fromHtml(message));
            return this;
        }

        public Builder onDismiss(DialogInterface.OnDismissListener onDismissListener) {
            this.onDismissListener = onDismissListener;
            return this;
        }

        /**
         * The listeners are stored in the Builder and attached to the created dialog just before
         * it shows, so onDismiss and onShow may be called in any order among the other setters.
         */
        public AlertDialog show() {
            AlertDialog dialog = mBuilder.create();
            dialog.setOnDismissListener(onDismissListener);
            dialog.setOnShowListener(onShowListener);
            dialog.show();
            return dialog;
        }

        public Builder positiveButton(int buttonId, DialogInterface.OnClickListener onClickListener) {
            mBuilder.setPositiveButton(buttonId, onClickListener);
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            mBuilder.setCancelable(cancelable);
            return this;
        }

        public Builder onShow(DialogInterface.OnShowListener onShowListener) {
            this.onShowListener = onShowListener;
            return this;
        }
    }
}
