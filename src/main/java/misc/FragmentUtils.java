/*
 * Gives one-call helpers for adding and removing fragments with both the platform and the
 * support-library fragment managers.
 */
package misc;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.app.FragmentActivity;

public class FragmentUtils {
    /**
     * Adds on top of whatever the container already holds and uses plain commit, so calling it
     * after the activity has saved its state throws.
     */
    public static void showFragment(final Activity activity, final android.app.Fragment fragment, final int container) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        fragmentManager.beginTransaction().add(container, fragment).commit();
    }
    public static void showSupportFragment(final FragmentActivity activity, final android.support.v4.app.Fragment fragment, final int container) {
        android.support.v4.app.FragmentManager fragmentManager = activity.getSupportFragmentManager();
        fragmentManager.beginTransaction().add(container, fragment).commit();
    }
    public static void dismissFragment(final Activity activity, final android.app.Fragment fragment) {
        dismissFragment(activity, fragment, false);
    }
    /**
     * A null fragment is ignored. Removal uses commitAllowingStateLoss, so it still runs after
     * state is saved, and force executes pending transactions immediately so the fragment is gone
     * on return. Any exception is printed rather than thrown.
     */
    public static void dismissFragment(final Activity activity, final android.app.Fragment fragment, final boolean force) {
        if (fragment != null) {
            try {
                FragmentManager fragmentManager = activity.getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.remove(fragment);
                fragmentTransaction.commitAllowingStateLoss();
                if (force) {
                    activity.getFragmentManager().executePendingTransactions();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Support-library counterpart of dismissFragment without force; the removal may complete after
     * this call returns.
     */
    public static void dismissSupportFragment(final FragmentActivity activity, final android.support.v4.app.Fragment fragment) {
        dismissSupportFragment(activity, fragment, false);
    }
    /**
     * Same null, force and exception handling as the platform version, applied through the support
     * fragment manager.
     */
    public static void dismissSupportFragment(final FragmentActivity activity, final android.support.v4.app.Fragment fragment, final boolean force) {
        if (fragment != null) {
            try {
                android.support.v4.app.FragmentManager fragmentManager = activity.getSupportFragmentManager();
                android.support.v4.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.remove(fragment);
                fragmentTransaction.commitAllowingStateLoss();
                if (force) {
                    activity.getSupportFragmentManager().executePendingTransactions();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
