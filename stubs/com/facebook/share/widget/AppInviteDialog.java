// Stand-in for the Facebook SDK (com.facebook.share.widget.AppInviteDialog): the sign-in/share
// service can't be reached here, so the invite dialog cannot be shown: canShow answers false and
// show() sends nothing.
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {
    private static final String TAG = "AppInviteDialog";

    private AppInviteDialog() {
    }

    public static boolean canShow() {
        return false;
    }

    public static void show(Activity activity, AppInviteContent content) {
        Log.i(TAG, "cannot show: the Facebook invite service is not available");
    }
}
