/*
 * Records microphone audio to one 3GP file on external storage and passes its path to a callback
 * when recording stops. Init creates a process-wide instance that sharedInstance returns, which is
 * null until Init runs. Calls go startRecording, then stopRecording; onPause drops an active
 * recorder without firing the callback.
 */
package ptt;

import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import java.io.IOException;

public class PushToTalk {

	private MediaRecorder mRecorder;
	private String path;
	private OnRecordingCompletedListener onRecordingCompletedListener;

	private String TAG;
	private static PushToTalk mInstance;

	public static PushToTalk sharedInstance()
	{
		return mInstance;
	}
	
	public static void Init(String tag)
	{
		mInstance = new PushToTalk(tag);
	}
	
	public PushToTalk(String tag)
	{
		TAG = tag;
	}
	
	public void startRecording(OnRecordingCompletedListener onRecordingCompletedListener) 
	{
		this.onRecordingCompletedListener = onRecordingCompletedListener;
		
		// Every recording uses the same file name, so each new one replaces the last.
		path = recordingFileName();
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mRecorder.setOutputFile(path);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

		try {
			mRecorder.prepare();
		} catch (IOException e) {
			Log.e(TAG, "prepare() failed");
			mRecorder.release();
			mRecorder = null;
			return;
		}

		mRecorder.start();
	}

	private String recordingFileName()
	{
		String mFileName = Environment.getExternalStorageDirectory().getAbsolutePath();
		mFileName += "/audiorecordtest.3gp";

		return mFileName;
	}

	public void stopRecording() 
	{
		// The recorder is null after a failed prepare, after onPause or after an earlier stop.
		if (mRecorder == null) {
			return;
		}
		try {
			mRecorder.stop();
		} catch (RuntimeException e) {
			Log.e(TAG, "stop() failed");
			return;
		} finally {
			mRecorder.release();
			mRecorder = null;
		}
		
		// Reached only when stop succeeds; the listener is the one passed to the latest
		// startRecording.
		onRecordingCompletedListener.onRecordingCompleted(path);
	}

	public void onPause() 
	{
		if (mRecorder != null) 
		{
			mRecorder.release();
			mRecorder = null;
		}
	}
		
	
	public static interface OnRecordingCompletedListener
	{
		public void onRecordingCompleted(String path);

	}
}
