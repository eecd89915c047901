// Stand-in for Google Play services' location (com.google.android.gms.location.LocationRequest):
// the Play services host app can't run here. How often and how accurately fixes are wanted.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    private static final int PRIORITY_BALANCED = 102;

    private long interval = 60 * 1000L;
    private long fastestInterval = -1;
    private int priority = PRIORITY_BALANCED;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    /** Fixes closer together than this are not passed on; unset, it is the interval. */
    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public long getFastestInterval() {
        return fastestInterval < 0 ? interval : fastestInterval;
    }

    public int getPriority() {
        return priority;
    }
}
