/*
 * Wraps MediaPlayer to remember the loaded path, cache the duration at start, and report playback
 * progress to one listener from a background thread every 100 ms. start replaces the running
 * progress thread, which is one static thread for all players, and stop interrupts it. When
 * playback ends, the thread sends a final duration/duration update and exits.
 */
package voice.mail;

import android.media.MediaPlayer;

import java.io.IOException;

public class VoicemailPlayer extends MediaPlayer {
	/**
	 * MediaPlayer has no getter for its source, so the path is kept here for listeners to compare
	 * against.
	 */
	private String dataSource;
	private float duration;
	private OnProgressListener onProgressListener;
	private static final long REFRESH_PROGRESS_INTERVAL = 100;

	/**
	 * Static: starting any player interrupts the progress thread left from the previous start.
	 */
	private static Thread progressThread;

	public float cachedDuration() {
		return duration;
	}

	@Override
	public void setDataSource(String path) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
		super.setDataSource(path);
		dataSource = path;
	}

	public String getDataSource() {
		return dataSource;
	}

	public void setOnProgressListener(OnProgressListener onProgressListener) {
		this.onProgressListener = onProgressListener;
	}

	@Override
	public void start() throws IllegalStateException {
		if (progressThread != null && progressThread.isAlive()) {
			progressThread.interrupt();
		}

		// Read once here; cachedDuration returns this value.
		duration = getDuration();
		// reports the playback progress until playback ends or the thread is interrupted
		progressThread = new Thread() {
			@Override
			public void run() {
				do {
					float lastPosition = VoicemailPlayer.this.getCurrentPosition();
					// Once playback stops, reports position equal to duration so listeners show
					// the clip as finished.
					if (!VoicemailPlayer.this.isPlaying()) {
						VoicemailPlayer.this.onProgressListener.onProgress(VoicemailPlayer.this, VoicemailPlayer.this.duration,
								VoicemailPlayer.this.duration);
						break;
					}
					VoicemailPlayer.this.onProgressListener.onProgress(VoicemailPlayer.this, lastPosition, VoicemailPlayer.this.duration);

					try {
						Thread.sleep(REFRESH_PROGRESS_INTERVAL);
					} catch (InterruptedException e) {
						VoicemailPlayer.this.onProgressListener.onProgress(VoicemailPlayer.this, lastPosition, VoicemailPlayer.this.duration);
						// Re-asserts the interrupt flag that sleep cleared, after a last update,
						// then exits.
						Thread.currentThread().interrupt();
						break;
					}
					lastPosition = VoicemailPlayer.this.getCurrentPosition();
					if (isInterrupted()) {
						VoicemailPlayer.this.onProgressListener.onProgress(VoicemailPlayer.this, lastPosition, VoicemailPlayer.this.duration);
						Thread.currentThread().interrupt();
						break;
					}

				} while (true);
			}
		};
		setVolume(1.0f, 1.0f);
		super.start();
		progressThread.start();

	}

	@Override
	public void stop() throws IllegalStateException {
		super.stop();
		if (progressThread != null && progressThread.isAlive()) {
			progressThread.interrupt();
		}
	}

	public interface OnProgressListener {
		public void onProgress(VoicemailPlayer voicemailPlayer, float currentPosition, float duration);
	}
}
