/*
 * Static helpers an activity calls from its lifecycle to start and stop AppRunningDetectorService:
 * onPause starts it with the activity's display settings, while onResume and onDestroy stop the
 * running instance. If stopping throws, a one-second repeating Timer retries onResume until a call
 * succeeds, and that successful call cancels the timer. The timer is a single static field shared
 * by all callers.
 */
package app.running.detector;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;

import java.util.Timer;
import java.util.TimerTask;

public class AppRunningDetectorManager
{
    private static Timer timer;

    public static void onResume()
    {
        try
        {
            AppRunningDetectorService serviceFloating = AppRunningDetectorService.sharedInstance();
            if(serviceFloating!=null)
            {
                serviceFloating.stopSelf();
            }

            stopTimer();
        }
        catch(Exception e)
        {
            e.printStackTrace();

            // Only one retry timer exists at a time, so further failures while it runs do not add
            // another.
            if(timer==null)
            {
                timer = new Timer();
                // The first retry comes after 1000 ms, then one every 1000 ms, on the Timer's own
                // thread rather than the main thread.
                timer.scheduleAtFixedRate(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        onResume();
                    }
                }, 1000, 1000);
            }
        }
    }

    private static void stopTimer()
    {
        try
        {
            if(timer!=null)
            {
                timer.cancel();
                timer.purge();
                // A cancelled Timer cannot be scheduled again, so clearing the field lets the next
                // failure create a fresh one.
                timer = null;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void onStop()
    {

    }

    public static void onPause(Activity act,String callDetails,float floatingIconAlpha,PointF defaultPositionOnScreen)
    {
        Intent call = new Intent(act, AppRunningDetectorService.class);

        // Defaults to false and is set to true below only when callDetails is non-null, together
        // with the details themselves.
        call.putExtra("hasPapagalo",false);
        call.putExtra("fia",floatingIconAlpha);
        call.putExtra("DEF_POS",new float[]{defaultPositionOnScreen.x,defaultPositionOnScreen.y});
        call.putExtra("class",act.getClass().getName());
        if(callDetails!=null)
        {
            call.putExtra("hasPapagalo",true);
            call.putExtra("callDetails",callDetails);
        }

        act.startService(call);
    }

    public static void onDestroy()
    {
        onResume();
    }
}
