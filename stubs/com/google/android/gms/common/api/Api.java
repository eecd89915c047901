// Stand-in for Google Play services (com.google.android.gms.common.api.Api): the Play services host
// app can't run here. An API a client can add; it is usable when the device offers what it needs.
package com.google.android.gms.common.api;

import android.content.Context;

public abstract class Api {
    protected abstract boolean isAvailable(Context context);
}
