/*
 * Records timestamps for labelled steps and logs each step's duration and the total. tick resets
 * the lists and stamps the start, each tock stamps one step, and stop logs the summary. stop needs
 * tick first, since with no stamps it indexes an empty list.
 */
package misc;

import android.util.Log;

import java.util.ArrayList;

public class Chronometer {
    private final static String TAG = Chronometer.class.getSimpleName();
    private final ArrayList<Long> times = new ArrayList<>();
    private final ArrayList<String> labels = new ArrayList<>();
    private String action;

    public void tick(String action) {
        this.action = action;
        times.clear();
        labels.clear();
        times.add(System.currentTimeMillis());
    }

    public void tock(String message) {
        times.add(System.currentTimeMillis());
        labels.add(message);
    }

    public void stop() {
        StringBuilder builder = new StringBuilder("Summary: " + action);
        for (int i = 0; i < times.size() - 1; i++) {
            long diff = times.get(i + 1) - times.get(i);
            float secs = diff / 1000f;
            // Step i spans stamps i and i+1: stamps 1000 and 1250 log the label with 0.25 seconds
            // (250 millis).
            builder.append(String.format("\n%s took %.2f\" (%d millis)", labels.get(i), secs, diff));
        }
        long total = times.get(times.size() - 1) - times.get(0);
        builder.append(String.format("\nTotal %.2f\" (%d millis)", total / 1000f, total));
        Log.d(TAG, builder.toString());
    }

}
