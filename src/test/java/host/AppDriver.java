package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import dispatchstub.DispatchServer;

/**
 * Android's part of running the app under Robolectric: the dispatch stand-in on this machine, a
 * device with Google Maps installed and a GPS fix, the main looper run while the app waits for
 * the network, and the screens read back as text and pictures.
 */
public class AppDriver {
    public static final int PORT = 8089;
    private static DispatchServer server;

    /** Starts a fresh dispatch stand-in on the port the app's resources name. */
    public static synchronized void startServer() throws IOException {
        stopServer();
        server = DispatchServer.start(PORT);
    }

    public static synchronized void stopServer() {
        if (server != null)
            server.stop();
        server = null;
    }

    public static void prepareDevice(double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        for (String name : new String[]{"com.google.android.apps.maps", "com.google.android.gms"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
    }

    /**
     * Runs the main looper, its clock going on with the real one, until the condition holds; false
     * when it still doesn't after the timeout.
     */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        long last = System.currentTimeMillis();
        while (true) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            if (condition.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Waits for the app to start another activity and starts it; null when none is asked for in time. */
    public static Activity followNextActivity(long timeoutMillis) throws ClassNotFoundException {
        final Application app = RuntimeEnvironment.getApplication();
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, timeoutMillis);
        if (next[0] == null || next[0].getComponent() == null)
            return null;
        Class<? extends Activity> cls = Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, next[0]).setup().get();
    }

    /** The screen's title and visible texts, with the dialog and toast shown last. */
    public static String describe(Activity activity) {
        StringBuilder text = new StringBuilder("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle() + "\n");
        collectTexts(activity.getWindow().getDecorView(), text);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing())
            text.append("dialog: ").append(shadowOf(dialog).getTitle()).append(" / ").append(shadowOf(dialog).getMessage()).append('\n');
        if (ShadowToast.getTextOfLatestToast() != null)
            text.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        return text.toString();
    }

    private static void collectTexts(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            text.append("  ").append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), text);
    }

    /** Saves the screen as target/screens/NAME.png. */
    public static File snapshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
