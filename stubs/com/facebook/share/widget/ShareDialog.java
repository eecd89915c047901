// Stand-in for the Facebook SDK (com.facebook.share.widget.ShareDialog): the sign-in/share service
// can't be reached here, so the dialog cannot be shown: canShow answers false, and show() reports
// a cancel to the registered callback. Nothing is shared.
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    private static final String TAG = "ShareDialog";
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
    }

    public static boolean canShow(Class<?> contentType) {
        return false;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
    }

    public void show(ShareLinkContent content) {
        Log.i(TAG, "cannot show: the Facebook share service is not available");
        if (callback != null)
            callback.onCancel();
    }
}
