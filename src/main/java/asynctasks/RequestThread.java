package asynctasks;

import android.app.Activity;
import android.content.Context;

import comms.Comms;

import misc.ExceptionLogger;

/**
 * GET variant of ProgressThread. The delegate supplies the activity used to close the dialog, so
 * it is not held here.
 */
public class RequestThread extends ProgressThread
{

	protected final String _url;
	protected final RequestThreadDelegate _delegate;
	private int timeoutConnection = 10000;
	
	/**
	 * 
	 * @param context A context to show the dialog after we call {@link #execute()}
	 * @param title Dialog title string id
	 * @param msg Dialog message string id
	 * @param url Url to send GET requests
	 * @param delegate A class that implements @link {@link RequestThreadDelegate} to communicate with.
	 */
	public RequestThread(Context context, int title, int msg, String url, RequestThreadDelegate delegate)
	{
		super(context, title, msg);
		_url  = url;
		_delegate = delegate;
	}
	
	/**
	 * 
	 * @param context A context to show the dialog after we call {@link #execute()}
	 * @param title Dialog title string id
	 * @param msg Dialog message String
	 * @param url Url to send GET requests
	 * @param delegate A class that implements @link {@link RequestThreadDelegate} to communicate with.
	 */
	public RequestThread(Context context, int title, String msg, String url, RequestThreadDelegate delegate) {
		super(context, title, msg);
		_url  = url;
		_delegate = delegate;
	}

	@Override
	public void run() {
            boolean received = false;
            try {
                String response = Comms.performGET(_url, Comms.READ_TIMEOUT, timeoutConnection);
                received = true;
                _delegate.successfulResponse(response);
                // Dismissed only after the delegate callback returns, on either path.
                dimissDialog();
            } catch (Exception e) {
                ExceptionLogger.Log(e);
                if (!received) {
                    _delegate.unsuccessfulResponse(e.getMessage());
                }
                dimissDialog();
            }
	}
	
	protected void dimissDialog() {
            try {
                // Any failure while getting the activity or posting to it is swallowed, so closing
                // the dialog is best effort and never reaches the caller.
                Activity a = _delegate.getActivity();
                a.runOnUiThread(new Runnable() {
                    public void run() {
                            // prd stays null in silent mode, since no dialog was created.
                            if (prd != null) {
                                    prd.dismiss();
                            }
                    }

                });
            } catch (Exception ex){
                
            }
		
	}
	public void setTimeoutConnection(int timeoutConnection) {
		this.timeoutConnection = timeoutConnection;
	}
	public interface RequestThreadDelegate {
		Activity getActivity();
		public void successfulResponse(String response);
		public void unsuccessfulResponse(String error_message);
	}

}
