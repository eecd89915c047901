/*
 * Draws a voicemail row as a horizontal bar with a play/pause glyph, a progress fill and a
 * "position/duration" label, and drives playback through one player shared by every instance.
 * setFilePath stores the clip and reads its length with a throwaway MediaPlayer. A click calls
 * play or stop, depending on whether the shared player currently holds this control's path. play
 * resets the shared player and loads and starts the file, or first downloads a missing file and
 * then retries with the downloaded path. The player's progress thread calls onProgress, which
 * updates the label and fill only for the matching path and requests a redraw.
 */
package voice.mail;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import controls.WidgetConstants;

import qualeria.MultimediaButton;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import misc.FileDownloader.OnFileDownloadedListener;

import server.IServer;

public class VoicemailControl extends LinearLayout implements View.OnClickListener, VoicemailPlayer.OnProgressListener {
	/**
	 * Static, so one clip plays at a time across all controls: starting one resets whatever
	 * another control was playing. Each control picks its glyph by comparing the player's data
	 * source with its own filePath.
	 */
	private static VoicemailPlayer mediaPlayer = new VoicemailPlayer();

	private Paint backgroundPaint;
	private TextPaint textPaint;
	private Paint circlePaint;
	private MultimediaButton playButton;
	private String filePath;

	private Rect durationTextRect = new Rect();
	private Rect buttonRect = new Rect();

	private Rect bounds;
	private String durationText = String.format("%s/%s", formattedTime(0), formattedTime(0));

	/**
	 * START|LEFT puts the button at the left and the label in the right quarter. Any other value
	 * set through setDrawableGravity mirrors this.
	 */
	private int gravity = Gravity.START | Gravity.LEFT;

	/**
	 * Fraction of the clip played, 0 at rest and 1 at the end; onDraw multiplies it by the bar
	 * width.
	 */
	private float progress = 0;
	private Rect progressRect = new Rect();
	private MultimediaButton pauseButton;

	private float textStart;

	private int buttonAndTextColor;

	private boolean isInbound;

	/**
	 * Used only when the file is absent, to find the server to download from.
	 */
	private int serverId;

	public VoicemailControl(Context context) {
		super(context);
		init();
	}

	public VoicemailControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public VoicemailControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
		try {
			mediaPlayer.setOnCompletionListener(onCompletionListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Also fills the label with the clip length: a 75,500 ms file gives "00:00/01:15", and a
	 * missing file shows "-/-".
	 */
	public void setFilePath(String filePath, boolean isInbound, int serverId) {
		this.filePath = filePath;
		this.isInbound = isInbound;
		this.serverId = serverId;

		File f = new File(filePath);
		if (f.exists()) {

			// A separate player reads the duration so the shared player, which may be playing
			// another clip, is left untouched; it is released right after.
			MediaPlayer mp = new MediaPlayer();

			try {
				mp.setDataSource(filePath);
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				mp.prepare();
			} catch (Exception e) {
				e.printStackTrace();
			}
			durationText = String.format("%s/%s", formattedTime(mp.getCurrentPosition()), formattedTime(mp.getDuration()));
			mp.release();
		} else {
			durationText = String.format("%s/%s", "-", "-");
		}
		progress = 0;
		postInvalidate();
	}

	private void init() {
		setOnClickListener(this);
		setWillNotDraw(false);

		VoiceMailManager voiceMailManager = VoiceMailManager.sharedInstance();

		backgroundPaint = new Paint();
		backgroundPaint.setColor(voiceMailManager.voicemailControlBackgroundColor());
		backgroundPaint.setAntiAlias(true);

		textPaint = new TextPaint();
		textPaint.setColor(Color.WHITE);
		textPaint.setAntiAlias(true);
		textPaint.setTypeface(voiceMailManager.voicemailControlTypeface());

		circlePaint = new Paint();
		circlePaint.setColor(Color.BLACK);
		circlePaint.setStyle(Paint.Style.STROKE);
		circlePaint.setStrokeWidth(0.25f);
		circlePaint.setAntiAlias(true);

		buttonAndTextColor = voiceMailManager.getVoicemailButtonAndTextColor();
		playButton = new MultimediaButton(buttonAndTextColor, MultimediaButton.MultimediaButtonType.PLAY);
		pauseButton = new MultimediaButton(buttonAndTextColor, MultimediaButton.MultimediaButtonType.PAUSE);
	}

	@Override
	public void onDraw(Canvas canvas) {
		// All geometry is recomputed from the clip bounds on every draw, so a gravity change needs
		// only invalidate.
		bounds = canvas.getClipBounds();
		if (gravity == (Gravity.START | Gravity.LEFT)) {
			// Example with bounds 400 wide and 80 high and progress 0.5: fill 0..200, label box
			// 300..400, button square 0..80.
			progressRect.set(bounds.left, bounds.top, bounds.left + (int) (bounds.width() * progress), bounds.bottom);
			textStart = bounds.left + bounds.width() * 0.75f;
			durationTextRect.set((int) textStart, bounds.top, bounds.right, bounds.bottom);
			buttonRect.set(bounds.left, bounds.top, bounds.left + bounds.height(), bounds.bottom);
		} else {
			// Mirrored: the fill grows from the right edge, the label takes the first quarter, and
			// the button sits in the last height-wide square.
			progressRect.set(bounds.right - (int) (bounds.width() * progress), bounds.top, bounds.right, bounds.bottom);
			textStart = bounds.left + bounds.width() * 0.25f;
			durationTextRect.set(bounds.left, bounds.top, (int) textStart, bounds.bottom);
			buttonRect.set(bounds.right - bounds.height(), bounds.top, bounds.right, bounds.bottom);
		}
		canvas.drawRect(progressRect, backgroundPaint);
		// WidgetConstants fits the text to the label box, and translating the canvas centres it;
		// save/restore keeps that translation from shifting the button drawn afterwards.
		StaticLayout staticLayout = WidgetConstants.calculateTextToDraw(durationText, textPaint, durationTextRect.width(), durationTextRect.height(), 30.0f, 1);
		canvas.save();
		canvas.translate(durationTextRect.centerX() - staticLayout.getWidth() / 2.0f, durationTextRect.centerY() - staticLayout.getHeight() / 2.0f);
		textPaint.setColor(buttonAndTextColor);
		staticLayout.draw(canvas);
		canvas.restore();

		// Shrinks the square by a quarter of its width on each side, so the glyph is half the bar
		// height: 0..80 becomes 20..60.
		buttonRect.inset((int) (buttonRect.width() * 0.25f), (int) (buttonRect.width() * 0.25f));
		playButton.setBounds(buttonRect);
		pauseButton.setBounds(buttonRect);
		if (thisIsTheOnePlaying()) {
			pauseButton.draw(canvas);
		} else {
			playButton.draw(canvas);
		}

	}

	public boolean thisIsTheOnePlaying() {

		// True only while the shared player is playing and its remembered path equals this
		// control's filePath.
		return mediaPlayer != null && mediaPlayer.isPlaying() && mediaPlayer.getDataSource() != null && mediaPlayer.getDataSource().equals(filePath);

	}

	@Override
	public void onClick(View view) {
		if (thisIsTheOnePlaying()) {
			stop();
		} else {
			play();
		}
	}

	public void play() {
		play(null);
	}

	public void play(final MediaPlayer.OnCompletionListener onCompletionListener) {
		// Stopping and resetting first returns the shared player to the idle state that
		// setDataSource needs, and ends any other control's playback.
		stop();
		File f = new File(filePath);
		if (f.exists()) {
			progress = 0;
			postInvalidate();
			mediaPlayer.setOnProgressListener(this);
			try {
				mediaPlayer.setDataSource(filePath);
			} catch (Exception e) {
				e.printStackTrace();
				// On a load failure the label shows "-/-" and the bar empties.
				showUnplayable();
				return;
			}
			try {
				mediaPlayer.prepare();
			} catch (Exception e) {
				e.printStackTrace();
				showUnplayable();
				return;
			}
			// Set on each call, replacing the listener from any earlier play. It pushes a final
			// position-equals-duration update so the bar ends full, then forwards to the caller's
			// listener if one was given.
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					float dur = mediaPlayer.cachedDuration();
					onProgress(mediaPlayer, dur, dur);
					if (onCompletionListener != null) {
						onCompletionListener.onCompletion(mp);
					}

				}
			});

			try {
				mediaPlayer.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// not available locally: download it first, then play
			final String filename = f.getName();
			// Builds the URL from the server id recorded by setFilePath. The downloaded file then
			// replaces filePath, and play runs again with the same completion listener.
			IServer server = VoiceMailManager.sharedInstance().serverFromId(serverId);
			final String url = createRemoteURL(filename, server, isInbound);
			VoiceMailManager.sharedInstance().download(getContext(), url, filename, isInbound, new OnFileDownloadedListener() {

				@Override
				public boolean onFileDownloaded(File file, String filename) {
					if (file.exists()) {
						// download keeps the file at constructPath, which may differ from filePath
						filePath = file.getAbsolutePath();
						play(onCompletionListener);
					}
					// Tells the downloader whether the file arrived.
					return file.exists();
				}
			});
		}
	}

	private void showUnplayable() {
		stop();
		progress = 0;
		durationText = String.format("%s/%s", "-", "-");
		postInvalidate();
	}

	public static String createRemoteURL(String filename, IServer server, boolean isInbound) {
		// Inbound clips use the "out" folder and check=1; others use the server's driver id as the
		// folder and check=0. Locale.US keeps the %d fields in ASCII digits.
		final String url = String.format(Locale.US, "%sVoicemail.aspx?tp=play&furl=voicemail/%s/%s&drvID=%s&check=%d&dbtype=%d",
				server.getWebSrv_Url(), isInbound ? "out" : server.getDriverId(), filename, server.getDriverId(), isInbound ? 1 : 0,
				VoiceMailManager.sharedInstance().getVoicemailDBtype().getId());
		return url;
	}

	private void stop() {
		try {
			// Each step is wrapped separately, so a state error in stop still lets reset run.
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			mediaPlayer.reset();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onProgress(VoicemailPlayer voicemailPlayer, float currentPosition, float duration) {
		// Skips updates for another control's clip, since the shared player reports to whichever
		// listener was set last. It is called from the player's progress thread, hence
		// postInvalidate.
		if (voicemailPlayer != null && voicemailPlayer.getDataSource() != null && voicemailPlayer.getDataSource().equals(filePath)) {
			durationText = String.format("%s/%s", formattedTime((int) currentPosition), formattedTime((int) duration));
			progress = currentPosition / duration;
			postInvalidate();
		}

	}

	/**
	 * Shows only minutes and seconds: 75,500 ms gives time 75, hours 0, minutes 1, seconds 15, so
	 * "01:15". Whole hours are subtracted before minutes are taken.
	 */
	protected static String formattedTime(int milliseconds) {
		int time = milliseconds / 1000;
		int hours = time / 3600 % 24;
		time -= hours * 3600;
		int minutes = time / 60 % 60;
		time -= minutes * 60;
		int seconds = time;
		return String.format("%02d:%02d", minutes, seconds);
	}

	public boolean isPlaying() {
		return thisIsTheOnePlaying();
	}

	// mirrors the layout for RTL and LTR
	public void setDrawableGravity(int gravity) {
		this.gravity = gravity;
		invalidate();
	}

}
