/*
 * Runs as a started service that places a draggable overlay window holding a voicemail record
 * button, a server picker, a cancel label and a move handle. onCreate builds the view, restores
 * its saved position or derives one from screen fractions, and adds the view to the window
 * manager. Dragging the handle moves the window, and the new coordinates are saved when the touch
 * ends. connectSend sends each finished recording to the server chosen in the spinner, while
 * cancel detaches that send for one recording. The static _instance lets onResume, stop and update
 * reach the running service.
 */
package voice.mail;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanleza.miscutils.R;

import controls.WidgetConstants;

import qualeria.MoveIcon;

import java.io.File;

import misc.PreferencesUtils;

import server.IServer;

public class VoicemailFloatingIcon extends Service {
	/**
	 * Preference keys under the TAG group; the default of -1 means no position was saved.
	 */
	private static final String POSITION_Y = "POS_Y";
	private static final String POSITION_X = "POS_X";
	private static final String TAG = "VoicemailFloatingIcon";

	private Bundle data;
	private WindowManager windowManager;
	private RelativeLayout layout;
	private ImageView voicemailFloatingIconMoveButton;
	private TextView voicemailFloatingIconCancelTextView;
	private ServerAdapter serversAdapter;
	private Spinner voicemailFloatingServerSpinner;
	private RecordVoiceMailButton recordVoiceMailButton;
	/**
	 * Set in onCreate and cleared by stop; onResume starts the service only while it is null.
	 */
	private static VoicemailFloatingIcon _instance = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		if (intent != null) {
			try {
				data = intent.getExtras();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The system does not restart the service after killing it.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		_instance = this;
		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// inflate the view.
		layout = (RelativeLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.voicemail_floating, null);

		voicemailFloatingServerSpinner = (Spinner) layout.findViewById(R.id.voicemailFloatingServerSpinner);

		serversAdapter = new ServerAdapter();
		voicemailFloatingServerSpinner.setAdapter(serversAdapter);
		// With a single logged-in server there is nothing to choose, so the spinner is hidden but
		// keeps its layout space; getSelectedItem still returns that server.
		if (serversAdapter.getCount() == 1) {
			voicemailFloatingServerSpinner.setEnabled(false);
			voicemailFloatingServerSpinner.setVisibility(View.INVISIBLE);
		}

		voicemailFloatingIconCancelTextView = (TextView) layout.findViewById(R.id.voicemailFloatingIconCancelTextView);
		voicemailFloatingIconCancelTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// discard the recording instead of sending it
				recordVoiceMailButton.setOnVoicemailRecordingCompletedListener(null);
				// cancel the recording
				recordVoiceMailButton.onPerformClick();
				// Restores the send listener for the next recording once the cancelled one has
				// stopped without sending.
				connectSend();

			}
		});

		// Enabled only between recording start and stop, by the status listener below.
		voicemailFloatingIconCancelTextView.setEnabled(false);

		VoiceMailManager voiceMailManager = VoiceMailManager.sharedInstance();

		int red = voiceMailManager.getVoicemailRecordColor();
		int textColor = voiceMailManager.getVoicemailButtonAndTextColor();

		voicemailFloatingIconCancelTextView.setTypeface(voiceMailManager.voicemailControlTypeface());

		// States are matched in order: pressed shows the record colour, disabled shows the text
		// colour at alpha 127, and the empty set matches everything else.
		int[][] states = new int[][] { new int[] { android.R.attr.state_pressed }, new int[] { -android.R.attr.state_enabled }, new int[] {}};
		int[] colors = new int[] { red, Color.argb(127, Color.red(textColor), Color.green(textColor), Color.blue(textColor)), textColor};
		ColorStateList colorStateList = new ColorStateList(states, colors);
		voicemailFloatingIconCancelTextView.setTextColor(colorStateList);

		recordVoiceMailButton = (RecordVoiceMailButton) layout.findViewById(R.id.voicemailFloatingIconRecorddButton);
		recordVoiceMailButton.setDrawBackground(true);
		connectSend();

		recordVoiceMailButton.setRecordingStatusListener(new RecordVoiceMailButton.RecordingStatusListener() {
			@Override
			public void onRecordingStarted() {
				voicemailFloatingIconCancelTextView.setEnabled(true);
			}

			@Override
			public void onRecordingStopped() {
				// Posted to the label's queue so the change runs on the UI thread even when the
				// callback arrives on another thread.
				voicemailFloatingIconCancelTextView.post(new Runnable() {

					@Override
					public void run() {
						voicemailFloatingIconCancelTextView.setEnabled(false);
					}
				});
			}
		});
		// The returned size is used below to pull the default position back on screen.
		float size = updateRecordButtonSize();

		voicemailFloatingIconMoveButton = (ImageView) layout.findViewById(R.id.voicemailFloatingIconMoveButton);
		WidgetConstants.stateDrawableClick(voicemailFloatingIconMoveButton, new Drawable[] { new MoveIcon(voiceMailManager.moveIconHighColor()),
				new MoveIcon(voiceMailManager.moveIconNormalColor()) });

		// settings for the LayoutParams of the view layout.
		final WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		// Specify the view position
		params.gravity = Gravity.START | Gravity.TOP;
		Integer valX = (Integer) PreferencesUtils.get(getApplicationContext(), TAG, POSITION_X, -1);
		Integer valY = (Integer) PreferencesUtils.get(getApplicationContext(), TAG, POSITION_Y, -1);
		// A saved position is used only when both coordinates are non-negative.
		if (valX >= 0 && valY >= 0) {
			params.x = valX;
			params.y = valY;
		} else {
			// default position, given as fractions of the screen size
			float offX = Float.parseFloat(getResources().getString(R.string.voicemail_icon_position_x));
			float offY = Float.parseFloat(getResources().getString(R.string.voicemail_icon_position_y));
			float w = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
			float h = getApplicationContext().getResources().getDisplayMetrics().heightPixels;
			// Example: offX 0.9 on a 1000-pixel width with size 150 gives x = 900 - 150 = 750,
			// keeping the icon inside the right edge. A y fraction in the top half instead moves
			// the icon 100 pixels down.
			params.x = (int) (offX * w);
			if (offX > 0.5f) {
				params.x = (int) (params.x - size);
			}
			params.y = (int) (offY * h);
			if (offY > 0.5f) {
				params.y = (int) (params.y - size);
			} else {
				params.y = params.y + 100;
			}
		}

		// Add the view to the window
		windowManager.addView(layout, params);

		try {

			voicemailFloatingIconMoveButton.setOnTouchListener(new View.OnTouchListener() {
				public boolean moved;
				// Refers to the same params object added to the window, so each move edits the
				// live layout parameters.
				private WindowManager.LayoutParams paramsF = params;
				private int initialX;
				private int initialY;
				private float initialTouchX;
				private float initialTouchY;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						moved = false;
						// Window and finger positions at touch-down are the reference for every
						// later move.
						initialX = paramsF.x;
						initialY = paramsF.y;
						initialTouchX = event.getRawX();
						initialTouchY = event.getRawY();
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						// Saving on up or cancel persists the final position, which onCreate reads
						// on the next start.
						PreferencesUtils.set(getApplicationContext(), TAG, POSITION_X, paramsF.x);
						PreferencesUtils.set(getApplicationContext(), TAG, POSITION_Y, paramsF.y);
						break;
					case MotionEvent.ACTION_MOVE:
						moved = true;
						// New position is the start position plus the raw finger travel, in screen
						// coordinates, so it does not depend on the window moving underneath.
						paramsF.x = initialX + (int) (event.getRawX() - initialTouchX);
						paramsF.y = initialY + (int) (event.getRawY() - initialTouchY);
						// Update the layout with new X & Y coordinate
						try {
							windowManager.updateViewLayout(layout, paramsF);
						} catch (Exception e) {
							// layout update failures are ignored
						}
						break;
					}
					// Consumes every event so the handle receives the whole gesture.
					return true;
				}
			});
		} catch (Exception e) {

		}
	}

	private void connectSend() {
		recordVoiceMailButton.setOnVoicemailRecordingCompletedListener(new VoiceMailManager.OnVoicemailRecordingCompletedListener() {

			@Override
			public void onVoicemailRecordingCompleted(File file) {
				// Reads the server when the recording completes, not when connectSend is called,
				// so the spinner choice at that moment is used.
				IServer server = (IServer) voicemailFloatingServerSpinner.getSelectedItem();
				Location last_known_location = VoiceMailManager.sharedInstance().getLastKnownLocation();
				VoiceMailManager.sendVoicemail(getApplicationContext(), file, server, last_known_location, recordVoiceMailButton, VoiceMailManager.sharedInstance()
						.sendVoicemailCallback(getApplicationContext(), server));
			}
		});
	}

	/**
	 * Lists the logged-in servers as icons; reload refetches the array and refreshes the spinner.
	 */
	private class ServerAdapter extends BaseAdapter {
		private IServer[] loggedInServers;

		ServerAdapter() {
			reload();
		}

		private void reload() {
			loggedInServers = VoiceMailManager.sharedInstance().getLoggedInServers();
			notifyDataSetChanged();
		}

		public int getCount() {
			return loggedInServers.length;
		}

		public IServer getItem(int position) {
			return loggedInServers[position];
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled view when one is given; otherwise creates a new ImageView.
			ImageView imageView = (ImageView) convertView;

			if (imageView == null) {
				imageView = new ImageView(getApplicationContext());
			}

			IServer server = getItem(position);
			server.getImage(getApplicationContext(), imageView);
			return imageView;
		}
	}

	public float updateRecordButtonSize() {
		// the record button is scaled by the configured icon size
		float size = this.getResources().getDimension(R.dimen.generic_button_height) * VoiceMailManager.sharedInstance().getVoicemailIconSize();
		RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams((int) size, (int) size);
		lps.addRule(RelativeLayout.BELOW, R.id.voicemailFloatingIconTopLL);
		recordVoiceMailButton.setLayoutParams(lps);

		return size;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the overlay and clears the static instance, unless stop already did so.
		stop();
	}

	public static void onResume(Context context) {
		if (_instance == null) {
			Intent intent = new Intent(context, VoicemailFloatingIcon.class);
			context.startService(intent);
		}
	}

	/**
	 * Removes the overlay before stopping the service and nulls both references, so a second call
	 * does nothing.
	 */
	public static void stop() {
		if (_instance != null) {
			if (_instance.layout != null) {
				_instance.windowManager.removeView(_instance.layout);
				_instance.layout = null;
			}
			_instance.stopSelf();
			_instance = null;
		}
	}

	/**
	 * Does nothing when the service is not running.
	 */
	public static void update() {
		if (_instance != null) {
			_instance.updateRecordButtonSize();
			_instance.serversAdapter.reload();
		}
	}

}
