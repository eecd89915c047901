/*
 * Checks the floating bubble that AppRunningDetectorManager shows while an activity is paused.
 * Pausing queues a start of AppRunningDetectorService, which the test builds from that intent once
 * overlay drawing is allowed. The test then finds the bubble among the window manager's views and
 * checks where it sits and its details text. It checks that clicks toggle that text and that only
 * the second of two touch-downs reopens the activity. Finally onResume must make the service stop
 * itself, and destroying it must take the bubble off the window manager.
 */
package app.running.detector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.lanleza.miscutils.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppRunningDetectorTest {

    @Test
    public void bubbleShowsCallDetailsReopensTheActivityAndGoesOnResume() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The PointF is the bubble's place as fractions of the screen's width and height, as the
        // position asserts below show; the text is HTML and is shown with its tags removed.
        AppRunningDetectorManager.onPause(activity, "<b>Taxi 12</b> arrives", 0.8f, new PointF(0.9f, 0.2f));
        Intent started = shadowOf(activity).getNextStartedService();
        // Must be set before the service is created so it is allowed to add its overlay window.
        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<AppRunningDetectorService> controller = Robolectric.buildService(AppRunningDetectorService.class, started).create().startCommand(0, 1);

        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl windows = Shadow.extract(windowManager);
        List<View> views = windows.getViews();
        // the activity's own window comes first
        ViewGroup bubble = (ViewGroup) views.get(1);
        // placed at the default position: right of the middle, so one icon to the left
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) bubble.getLayoutParams();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        int icon = (int) activity.getResources().getDimension(R.dimen.app_running_icon_size);
        // Width 1000 px with a 48 px icon would give x = 900 - 48 = 852; y is the height fraction
        // plus a fixed 100 px.
        assertEquals((int) (0.9f * width) - icon, params.x);
        assertEquals((int) (0.2f * height) + 100, params.y);

        TextView details = (TextView) bubble.getChildAt(1);
        assertEquals("Taxi 12 arrives", details.getText().toString());
        assertEquals(View.VISIBLE, details.getVisibility());
        bubble.performClick();
        assertEquals(View.GONE, details.getVisibility());
        bubble.performClick();
        assertEquals(View.VISIBLE, details.getVisibility());

        // A single touch-down opens nothing; the second one, arriving right after, starts the
        // activity.
        bubble.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
        bubble.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(Activity.class.getName(), shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());

        AppRunningDetectorManager.onResume();
        // onResume makes the service stop itself; destroying it is what takes the bubble off the
        // window manager.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        assertFalse(windows.getViews().contains(bubble));
    }
}
