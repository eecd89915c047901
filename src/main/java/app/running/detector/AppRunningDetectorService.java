/*
 * Runs a floating overlay icon that can be dragged around the screen and opens a chosen activity
 * on a double press. onCreate builds the overlay window, its touch, click and long-click
 * listeners, and a watcher thread. onStartCommand then reads intent extras to set the icon alpha,
 * the default position and the target activity, and can switch to a blinking red icon with an HTML
 * text panel. The touch listener and placeWindow share one WindowManager.LayoutParams object, and
 * dragged positions are saved to preferences and restored.
 */
package app.running.detector;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.text.Html;
import android.util.StateSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanleza.miscutils.R;

import controls.WidgetConstants;

import misc.PreferencesUtils;
import misc.TaskUtils;

public class AppRunningDetectorService extends Service {

	private static final String TAG = AppRunningDetectorService.class.getSimpleName();
	/**
	 * Holds a fully qualified class name, loaded with Class.forName and started on a double press.
	 */
	public static final String ACTIVITY_CLASS_KEY = "class";
	/**
	 * Holds a float array with at least two elements, read as fractions of screen width and
	 * height; for example {0.75, 0.2} on a 1080x1920 display gives x = 810 - ICON_SIZE and y = 384
	 * + 100.
	 */
	public static final String DEFAULT_POSITION_ON_SCREEN_KEY = "DEF_POS";
	public static final String FLOATING_ICON_ALPHA_KEY = "fia";
	public static final String HAS_INFO_KEY = "hasPapagalo";
	public static final String INFO_KEY = "callDetails";

	/**
	 * Preference keys for the last dragged position; placeWindow reads -1 when they are unset.
	 */
	private static final String POSITION_X = "POS_X";
	private static final String POSITION_Y = "POS_Y";

	public static int ID_NOTIFICATION = 2018;

	private WindowManager windowManager;
	private RelativeLayout layout;
	private ImageView iv;
	private PopupWindow pwindo;
	/**
	 * Both are replaced in onCreate: ICON_SIZE comes from a dimension resource and the stroke is
	 * 2% of it, so a 100 px icon gets a 2 px ring.
	 */
	private float STROKE_SIZE = 4.0f;
	private int ICON_SIZE = 100;
	private Class<Activity> activityClass;
	private PointF defaultPositionOnScreen;
	private WindowManager.LayoutParams windowParams;
	private float floatingIconAlpha;
	private Bundle data;
	private boolean hasPapagalo;
	private TextView callDetailsTextView;
	private ObjectAnimator blinkAnimator;
	
	/**
	 * Holds the time in milliseconds of the previous ACTION_DOWN, which the touch listener uses to
	 * detect a double press.
	 */
	long lastPressTime;
	boolean mHasDoubleClicked = false;
	/**
	 * Set to true by any ACTION_MOVE after the last ACTION_DOWN; the long-click handler checks it
	 * so that a drag does not stop the service.
	 */
	protected boolean moved;
	
	private Boolean _enable = true;
	
	/**
	 * This id lets the text panel be placed RIGHT_OF the icon inside the RelativeLayout.
	 */
	private int imageViewId = 0x001;

	/**
	 * Any exception in these steps, such as missing extras, a null position array, an unknown
	 * class, or a null iv when onCreate returned early, is printed and the remaining steps are
	 * skipped. START_STICKY is returned in every case.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		if (intent != null) {
			try {
				data = intent.getExtras(); 
				hasPapagalo = data.getBoolean(HAS_INFO_KEY, false);
				floatingIconAlpha = data.getFloat(FLOATING_ICON_ALPHA_KEY);
				float[] pos = data.getFloatArray(DEFAULT_POSITION_ON_SCREEN_KEY);
				defaultPositionOnScreen = new PointF(pos[0], pos[1]);
				activityClass = (Class<Activity>) Class.forName(data.getString(ACTIVITY_CLASS_KEY));
				iv.setAlpha(floatingIconAlpha);
				// onCreate placed the window before the default position was known
				placeWindow(windowParams);
				windowManager.updateViewLayout(layout, windowParams);
				// The panel is shown, and the icon's pressed-state list is replaced by a single
				// red-ringed drawable. Alpha animates to 0 and back each second, forever, and any
				// earlier animator is cancelled first so only one runs.
				if (data != null && hasPapagalo) { 
					callDetailsTextView.setVisibility(View.VISIBLE);
					iv.setImageDrawable(new ImageDrawable(android.R.attr.state_active));
					ObjectAnimator anim = ObjectAnimator.ofFloat(iv, "alpha", 0);
					anim.setRepeatMode(ValueAnimator.REVERSE);
					anim.setRepeatCount(ValueAnimator.INFINITE);
					anim.setDuration(1000);
					if (blinkAnimator != null) {
						blinkAnimator.cancel();
					}
					blinkAnimator = anim;
					anim.start();
					// INFO_KEY is rendered as HTML; a missing value gives empty text.
					callDetailsTextView.setText(Html.fromHtml(data.getString(INFO_KEY, "")));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return Service.START_STICKY;
	}

	/**
	 * Draws the launcher icon as a circle inside a ring. The ring colour comes from the
	 * constructor state: amber when pressed, red when active, white otherwise.
	 */
	public class ImageDrawable extends Drawable {
		public Paint paint = new Paint();
		private Rect bounds;
		private RectF rect;
		private int dim;
		private int w;
		private int h;

		ImageDrawable(int state) {
			this.paint.setColor(state == android.R.attr.state_pressed ? Color.parseColor("#fbbd00") : Color.WHITE);
			if (state == android.R.attr.state_active) {
				this.paint.setColor(Color.RED);
			}
			this.paint.setAntiAlias(true);
			this.rect = new RectF();
		}

		@Override
		public int getOpacity() {
			// Reports itself as opaque and ignores alpha and colour filters, so fading is done
			// through the ImageView's own alpha.
			return PixelFormat.OPAQUE;
		}

		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
		}

		@Override
		public void draw(Canvas canvas) {
			this.bounds = getBounds();
			// Insets the bounds by the stroke width so the ring fits inside them; the right and
			// bottom edges come from width and height.
			this.rect.set(bounds.left + STROKE_SIZE, bounds.top + STROKE_SIZE, bounds.width() - STROKE_SIZE, bounds.height() - STROKE_SIZE);
			// Decodes the launcher bitmap on every draw and passes it, the canvas and rect to
			// WidgetConstants.getCircleBitmap. Both bitmaps are then recycled because neither is
			// used after this call.
			Bitmap bmp = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ic_launcher, WidgetConstants.BitmapOptions(getApplicationContext()));
			Bitmap circle = WidgetConstants.getCircleBitmap(canvas, bmp, rect);
			if (bmp.isRecycled() == false) {
				bmp.recycle();
			}
			if (circle.isRecycled() == false) {
				circle.recycle();
			}
			this.paint.setStrokeWidth(STROKE_SIZE);
			this.paint.setStyle(Paint.Style.STROKE);
			// The radius is half the smaller side of rect; with 100x100 bounds and a stroke of 2,
			// rect spans 2..98 and the radius is 48.
			canvas.drawCircle(bounds.centerX(), bounds.centerY(), Math.min(rect.width(), rect.height()) / 2, this.paint);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only started.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set before the permission check, so sharedInstance returns this service even when no
		// overlay is created.
		_instance = this;
		final Context context = getApplicationContext();
		// Without overlay permission on API 23 and later, the method returns with no views,
		// listeners or watcher thread, and windowManager, layout and iv stay null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
			return;
		}
		this.windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		layout = new RelativeLayout(this);
		iv = new ImageView(this);
		
		iv.setId(imageViewId);

		StateListDrawable d = new StateListDrawable();
		d.addState(new int[] { android.R.attr.state_pressed }, new ImageDrawable(android.R.attr.state_pressed));
		// Shows the amber ring while pressed and the white ring in every other state.
		d.addState(StateSet.WILD_CARD, new ImageDrawable(android.R.attr.state_empty));
		iv.setImageDrawable(d);
		ICON_SIZE = (int) context.getResources().getDimension(R.dimen.app_running_icon_size);
		STROKE_SIZE = ICON_SIZE * 0.02f;;
		
		layout.addView(iv, new RelativeLayout.LayoutParams(ICON_SIZE, ICON_SIZE));
		
		callDetailsTextView = new TextView(this);

		callDetailsTextView.setPadding(10, 10, 10, 10);
		callDetailsTextView.setTextColor(Color.BLACK);
		callDetailsTextView.setTextSize(28);
		callDetailsTextView.setBackgroundColor(Color.WHITE);
		callDetailsTextView.setVisibility(View.GONE);
		callDetailsTextView.setBackgroundResource(R.drawable.app_running_detector_bg);
		
		RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lps.addRule(RelativeLayout.RIGHT_OF, imageViewId);
		
		layout.addView(callDetailsTextView, lps);
		
		// Creates a phone-type overlay that is not focusable, so keys and focus stay with the app
		// underneath.
		final WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		// TOP|START gravity makes x and y pixel offsets from the top-left corner, which both
		// placeWindow and the drag arithmetic assume.
		params.gravity = Gravity.TOP | Gravity.START;
		windowParams = params;
		placeWindow(params);
		
		this.windowManager.addView(layout, params);
		try{
	        layout.setOnTouchListener(new View.OnTouchListener() {
				private WindowManager.LayoutParams paramsF = params;
				private int initialX;
				private int initialY;
				private float initialTouchX;
				private float initialTouchY;
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					Context context = getApplicationContext();
					// The cases are the MotionEvent codes: 0 down, 1 up, 2 move, 3 cancel.
					switch(event.getAction()) {
		            case 0: 	            	
		            	AppRunningDetectorService.this.moved = false;
		            	long pressTime = System.currentTimeMillis();
		            	// a second press within 300 ms opens the activity
		            	if (pressTime - lastPressTime <= 300) {
		            		Intent intent = new Intent(context, activityClass);
		        			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		        			context.startActivity(intent);
		        			mHasDoubleClicked = true;
		            	} else {
		            		mHasDoubleClicked = false;
		            	}
		            	lastPressTime = pressTime;
		            	
		                // Records the window and finger positions so that moves apply as deltas; a
		                // window at (100,200) with the finger going from (500,600) to (530,580)
		                // ends at (130,180).
		                this.initialX = this.paramsF.x;
		                this.initialY = this.paramsF.y;
		                this.initialTouchX = event.getRawX();
		                this.initialTouchY = event.getRawY();
		                break;
		            case 1:
		            case 3:
		            	// Saves the position on up or cancel so placeWindow restores it later.
		            	PreferencesUtils.set(context, AppRunningDetectorService.class, POSITION_X, paramsF.x);
		    			PreferencesUtils.set(context, AppRunningDetectorService.class, POSITION_Y, paramsF.y);
		                break;
		            case 2:
		            	AppRunningDetectorService.this.moved = true;
		                this.paramsF.x = this.initialX + (int)(event.getRawX() - this.initialTouchX);
		                this.paramsF.y = this.initialY + (int)(event.getRawY() - this.initialTouchY);
		                try{
		                	windowManager.updateViewLayout(layout, this.paramsF);
		                }catch(Exception e){}
		                break;
		            }
		            // Returns false so the click and long-click listeners still get the event.
		            return false;
				}
	        });
	        } catch(Exception e){}
        // A long press stops the service unless the icon was dragged since the last down;
        // onDestroy then removes the overlay.
        layout.setOnLongClickListener(new View.OnLongClickListener() {
			 
			@Override
			public boolean onLongClick(View v) {
				if (moved == false) { 
					AppRunningDetectorService.sharedInstance().stopSelf();
	            }
	            return false;
			}
        });
        // Each click toggles the text panel through showInfo.
        layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showInfo();
				_enable = false;
			}
		});
        // Because checkThread is static, only one watcher runs across instances, and a new one
        // starts only when none is alive.
        if(checkThread == null || !checkThread.isAlive()) {
        	// stops the service once the app or its activity class is gone
        	checkThread = new Thread() {
				@Override
				public void run() {
					while(!isInterrupted()){
						// sleeps first, so onStartCommand has set activityClass before the check
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							break;
						}
						boolean running2 = false;
						Context appContext = null;
						if( (appContext = getApplicationContext()) != null){
							try {
								// If the check throws, running2 stays false and the service stops.
								running2 = TaskUtils.isRunning(appContext, appContext.getPackageName());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// The service also stops when activityClass was never set, for example
						// when no intent arrived or onStartCommand failed.
						if(!running2 || activityClass == null){
							stopSelf();
							break;
						}
					}
				}
			};
			checkThread.start();
        }
		
	}
	/**
	 * _instance is the most recently created service and checkThread is the shared watcher.
	 */
	private static AppRunningDetectorService _instance = null;
	private static Thread checkThread = null;

	/**
	 * The saved position is used only when both coordinates are 0 or more; otherwise the default
	 * fractions are scaled to the display size.
	 */
	private void placeWindow(WindowManager.LayoutParams params) {
		Context context = getApplicationContext();
		Integer valX = (Integer)PreferencesUtils.get(context, AppRunningDetectorService.class, POSITION_X, -1);
		Integer valY = (Integer)PreferencesUtils.get(context, AppRunningDetectorService.class, POSITION_Y, -1);
		if(valX >= 0 && valY >= 0){
			params.x = valX.intValue();
			params.y = valY.intValue();
		}else{
			if(defaultPositionOnScreen == null) defaultPositionOnScreen = new PointF();
			float offX = defaultPositionOnScreen.x;
			float offY = defaultPositionOnScreen.y;
			float w = context.getResources().getDisplayMetrics().widthPixels;
			float h = context.getResources().getDisplayMetrics().heightPixels;
			params.x = (int)(offX * w);
			// On the right half the icon shifts left by its own size to stay on screen. On the
			// lower half it shifts up by its size, and on the upper half it moves down 100 px.
			if (offX > 0.5f) {
				params.x -= ICON_SIZE;
			}
			params.y = (int)(offY * h);
			if (offY > 0.5f) {
				params.y -= ICON_SIZE;
			} else {
				params.y += 100;
			}
		}
	}

	/**
	 * A visible panel is hidden; a hidden one is shown only when the info flag was set by
	 * onStartCommand.
	 */
	protected void showInfo() {
		callDetailsTextView.setVisibility(callDetailsTextView.getVisibility() == View.VISIBLE ? View.GONE : (hasPapagalo ? View.VISIBLE : View.GONE));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (blinkAnimator != null) {
			blinkAnimator.cancel();
			blinkAnimator = null;
		}
		if (checkThread != null) {
			checkThread.interrupt();
			checkThread = null;
		}
		if (layout != null) {
	        this.windowManager.removeView(layout);
		}
	}

	/**
	 * Returns null before any onCreate; onDestroy does not clear it.
	 */
	public static AppRunningDetectorService sharedInstance(){
		return _instance;
	}
}
