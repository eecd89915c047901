// Stand-in for the Facebook SDK (com.facebook.FacebookSdk): the sign-in/share service can't be
// reached here. Initialising keeps the application context; nothing is signed in.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }
}
