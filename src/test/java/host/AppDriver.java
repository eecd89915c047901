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
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.example.kostas.lanleza.LogInFragment;
import com.example.kostas.lanleza.SplachActivity;

import dispatchstub.DispatchServer;

/**
 * Android's part of running the app under Robolectric: the dispatch stand-in on this machine, a
 * device with Google Maps installed and a GPS fix, the main looper run while the app waits for
 * the network, each SurfaceView given its surface, and the screens read back as text and pictures.
 */
public class AppDriver {
    public static final int PORT = 8089;
    private static DispatchServer server;
    private static final List<WindowSurface> surfaces = new ArrayList<>();
    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

    /** Starts a fresh dispatch stand-in on the port the app's resources name. */
    public static synchronized void startServer() throws IOException {
        stopServer();
        server = DispatchServer.start(PORT);
    }

    /** The running stand-in; holding its lock keeps its answers back. */
    public static synchronized DispatchServer server() {
        return server;
    }

    /** Stops the stand-in; the app's run ends, so the surfaces given to its windows go too. */
    public static synchronized void stopServer() {
        for (WindowSurface surface : new ArrayList<>(surfaces))
            surface.destroy();
        if (server != null)
            server.stop();
        server = null;
        controllers.clear();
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
        fix(app, latitude, longitude);
    }

    /** A new GPS fix, as the device's location provider reports it through the context's location manager. */
    public static void fix(Context context, double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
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

    /** Launches the app at its splash screen and follows it to the login screen. */
    public static Activity startAtLogin() throws ClassNotFoundException {
        Robolectric.buildActivity(SplachActivity.class).setup();
        return followNextActivity(15000);
    }

    /** Types the phone (with the stand-in's prefix) and password on the login screen and taps "Log in"; the screen it opens, or null. */
    public static Activity logIn(String phone, String password) throws ClassNotFoundException {
        LogInFragment.telephone_prefix.setText("+" + DispatchServer.SEED_PREFIX);
        LogInFragment.mobile_text.setText(phone);
        LogInFragment.pass_text.setText(password);
        LogInFragment.login_button.performClick();
        return followNextActivity(5000);
    }

    /** Waits for the app to start another activity and starts it; null when none is asked for in time. */
    public static Activity followNextActivity(long timeoutMillis) throws ClassNotFoundException {
        final Application app = RuntimeEnvironment.getApplication();
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, timeoutMillis);
        if (next[0] == null || next[0].getComponent() == null)
            return null;
        Class<? extends Activity> cls = Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, next[0]).setup();
        Activity activity = controller.get();
        controllers.put(activity, controller);
        final View root = activity.getWindow().getDecorView();
        root.getViewTreeObserver().addOnGlobalLayoutListener(() -> giveSurfaces(root));
        giveSurfaces(root);
        return activity;
    }

    /** The Back key on the activity; one that finishes is destroyed, as the system does. */
    public static void pressBack(Activity activity) {
        activity.onBackPressed();
        if (activity.isFinishing())
            controllers.remove(activity).pause().stop().destroy();
    }

    /**
     * The window manager's part for SurfaceViews, which Robolectric leaves out: each laid-out
     * SurfaceView of the window gets a surface of its size (its holder's callbacks hear it created
     * and changed), taken away when the view leaves the window.
     */
    private static synchronized void giveSurfaces(View view) {
        if (view instanceof SurfaceView && view.isAttachedToWindow() && view.getWidth() > 0 && view.getHeight() > 0) {
            WindowSurface surface = null;
            for (WindowSurface s : surfaces)
                if (s.view == view)
                    surface = s;
            if (surface == null)
                surfaces.add(new WindowSurface((SurfaceView) view));
            else
                surface.resize();
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                giveSurfaces(((ViewGroup) view).getChildAt(i));
    }

    /**
     * A SurfaceView's surface: a canvas on a back buffer while locked, shown from the front buffer
     * once posted. The window punches a hole where the view is, and the surface shows through it.
     */
    private static class WindowSurface implements SurfaceHolder {
        final SurfaceView view;
        private final ShadowSurfaceView.FakeSurfaceHolder holder;
        private final View.OnAttachStateChangeListener detach;
        private Bitmap back;
        private Bitmap front;

        WindowSurface(SurfaceView view) {
            this.view = view;
            holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
            detach = new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    destroy();
                }
            };
            view.addOnAttachStateChangeListener(detach);
            back = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            front = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            // the view's first frame is drawn: from now on the window leaves its place to the surface
            ReflectionHelpers.setField(view, "mDrawFinished", true);
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks()))
                callback.surfaceCreated(this);
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks()))
                callback.surfaceChanged(this, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        }

        synchronized void resize() {
            if (back.getWidth() == view.getWidth() && back.getHeight() == view.getHeight())
                return;
            back = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            front = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks()))
                callback.surfaceChanged(this, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        }

        void destroy() {
            synchronized (AppDriver.class) {
                if (!surfaces.remove(this))
                    return;
            }
            view.removeOnAttachStateChangeListener(detach);
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks()))
                callback.surfaceDestroyed(this);
        }

        /** What the surface shows now, drawn at the view's place in the window. */
        synchronized void drawShown(Canvas canvas) {
            int[] at = new int[2];
            view.getLocationInWindow(at);
            canvas.drawBitmap(front, at[0], at[1], null);
        }

        @Override
        public synchronized Canvas lockCanvas() {
            return new Canvas(back);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public synchronized void unlockCanvasAndPost(Canvas canvas) {
            new Canvas(front).drawBitmap(back, 0, 0, null);
        }

        @Override
        public synchronized Rect getSurfaceFrame() {
            return new Rect(0, 0, back.getWidth(), back.getHeight());
        }

        @Override
        public void addCallback(Callback callback) {
            holder.addCallback(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            holder.removeCallback(callback);
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        @Override
        public Surface getSurface() {
            return null;
        }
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

    private static synchronized List<WindowSurface> surfacesOf(View root) {
        List<WindowSurface> list = new ArrayList<>();
        for (WindowSurface surface : surfaces)
            if (surface.view.getRootView() == root)
                list.add(surface);
        return list;
    }

    /** Saves the screen as target/screens/NAME.png. */
    public static File snapshot(Activity activity, String name) throws IOException {
        Bitmap bitmap = screen(activity);
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** What the activity's window shows now, with its surfaces. */
    public static Bitmap screen(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Bitmap window = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(window));
        // the surfaces lie below the window, showing through the holes it leaves them
        Canvas screen = new Canvas(bitmap);
        for (WindowSurface surface : surfacesOf(root))
            surface.drawShown(screen);
        screen.drawBitmap(window, 0, 0, null);
        return bitmap;
    }
}
