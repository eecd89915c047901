/*
 * Checks whether a package is running, either through the task list or, from Lollipop on, through
 * the process list. The task-based checks compare the package of a task's base activity with the
 * given name, ignoring case.
 */
package misc;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import java.util.Iterator;
import java.util.List;

public class TaskUtils {

    /**
     * Checks whether the given package has a running task.
     */

    public static boolean isRunning(Context context, String myPackage){

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every task. The loop returns on the first task whose base
        // activity belongs to the package.
        for (ActivityManager.RunningTaskInfo task : manager.getRunningTasks(Integer.MAX_VALUE)) {
            if (myPackage.equalsIgnoreCase(task.baseActivity.getPackageName())) {
                return true;
            }
        }

        return false;
    }


    public static boolean otherAppIsRunning(Context context, String myPackage){

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(Integer.MAX_VALUE);
        List<ActivityManager.RunningAppProcessInfo> procs = manager.getRunningAppProcesses();

        // From Lollipop on the process list is used. A process belongs to the package if its name
        // equals it or starts with it plus a colon, so a.b matches a.b and a.b:remote but not
        // a.bc.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Iterator<ActivityManager.RunningAppProcessInfo> iterator = procs.iterator();
            while (iterator.hasNext()) {
                ActivityManager.RunningAppProcessInfo proc = iterator.next();
                // The first matching process decides: cached (400) or gone (1000) counts as not running
                if (proc.processName.equals(myPackage) || proc.processName.startsWith(myPackage + ":"))
                    return proc.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED && proc.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_GONE;
            }

            return false;
        } else {
            // Before Lollipop the same base-activity match as isRunning is used.
            for (ActivityManager.RunningTaskInfo task : tasks) {
                if (myPackage.equalsIgnoreCase(task.baseActivity.getPackageName())) {
                    return true;
                }
            }
        }

        return  false;

    }

}
