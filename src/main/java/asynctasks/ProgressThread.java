/*
 * A base runnable that can show a non-cancelable progress dialog and then runs its own run method
 * on a new thread. When not silent, the thread starts only from the dialog's show listener, so the
 * work begins after the dialog is visible. When silent, prd is never created and stays null, so
 * subclasses must check it before use.
 */
package asynctasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ProgressThread implements Runnable
{
    protected ProgressDialog prd;
    private boolean silent;
    private final Context context;
    private final int title;
    private final String message;

    public ProgressThread(Context context, int title, int msg)
    {
        this(context, title, msg, false);
    }

    public ProgressThread(Context context, int title, String msg)
    {
        this(context, title, msg, false);
    }

    public ProgressThread(Context context, int title, int msg, boolean silent)
    {
        // Resolves the message string resource through the context once, at construction time.
        this(context, title, context.getString(msg), silent);
    }

    public ProgressThread(Context context, int title, String msg, boolean silent)
    {
        this.silent = silent;
        this.context = context;
        this.title = title;
        message = msg;
    }

    public void execute()
    {
        if (!silent)
        {
            prd = new ProgressDialog(context);
            prd.setCancelable(false);
            prd.setTitle(title);
            prd.setMessage(message);
            prd.setOnShowListener(new DialogInterface.OnShowListener()
            {
                @Override
                public void onShow(DialogInterface dialog)
                {
                    new Thread(ProgressThread.this).start();
                }
            });
            prd.show();
        }
        else
            new Thread(this).start();
    }

    /**
     * Only affects calls to execute made afterwards.
     */
    public void setSilent(boolean silent)
    {
        this.silent = silent;
    }

    @Override
    public void run()
    {
    }
}
