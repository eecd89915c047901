/*
 * Posts form-encoded name/value pairs to a URL on the worker thread that the inherited execute
 * starts. It then reports either the response body or the exception message to the delegate, and
 * dismisses the progress dialog on the UI thread. The activity is held only weakly. The static
 * postData overloads can also be called directly, without a thread.
 */
package asynctasks;

import android.app.Activity;

import comms.Comms;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class PostRequestThread extends ProgressThread {

	private final String _url;
	private final PostRequestThreadDelegate _delegate;
	private final WeakReference<Activity> _act;
	private final ArrayList<NameValuePair> _dataToPost;
	
	public PostRequestThread(Activity act, int title, int msg, String url, ArrayList<NameValuePair> dataToPost, PostRequestThreadDelegate delegate) {
		super(act, title, msg);
		_url  = url;
		_delegate = delegate;
		_act = new WeakReference<Activity>(act);
		_dataToPost = dataToPost;
	}

	@Override
	public void run() {
		boolean posted = false;
		try {
			String response = postData(_dataToPost, _url);
			// Set before the success callback, so that if the delegate itself throws, the catch
			// logs the exception but does not also report a failure.
			posted = true;
			_delegate.successfulResponse(response);
		} catch (Exception e) {
			e.printStackTrace();
			if (!posted) {
				_delegate.unsuccessfulResponse(e.getMessage());
			}
		}
		// Runs after both outcomes, so the dialog closes whether or not the post succeeded.
		dismissDialog();
	}
	
	public static String postData(ArrayList<NameValuePair> nvp, String url_path) throws Exception {
		String response = null;
		Comms.UrlEncodedFormEntity uefe = new Comms.UrlEncodedFormEntity(nvp, "UTF-8");
		response = Comms.performPOST(uefe, url_path);
		return response;
	}
    
    /**
     * Same as the two-argument form, but passes the read and connection timeouts through to
     * Comms.performPOST.
     */
    public static String postData(ArrayList<NameValuePair> nvp, String url_path, int readTimeOut, int connectionTimeOut) throws Exception {
		String response = null;
		Comms.UrlEncodedFormEntity uefe = new Comms.UrlEncodedFormEntity(nvp, "UTF-8");
		response = Comms.performPOST(uefe, url_path, readTimeOut, connectionTimeOut);
		return response;
	}
	
	private void dismissDialog() {
		Activity a = _act.get();
		a.runOnUiThread(new Runnable() {
			public void run() {
				if (prd != null &&  prd.isShowing()) {
					prd.dismiss();
				}
			}
			
		});
		
	}
	
	public interface PostRequestThreadDelegate {
		public void successfulResponse(String response);
		public void unsuccessfulResponse(String error_message);
	}

}
