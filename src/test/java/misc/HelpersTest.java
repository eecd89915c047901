/*
 * Covers small helpers of the misc package under Robolectric. These are area limits built from
 * encoded polygons, distance formatting in metric and imperial units, two encryption round trips,
 * and package, process and task lookups through shadowed system services. Also covered are
 * fragment display and dismissal, HSL colours, timing summaries in the log and exception logging.
 * Each test builds its own inputs; area builds an Area from JSON around a polygon encoded by
 * PolygonHelper.
 */
package misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.location.Location;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;

import datacontractserialization.DataContractSerialization;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    private static Area area(boolean allow, double south, double west, double north, double east) {
        // The corners run south-west, south-east, north-east, north-west, outlining a rectangle.
        String poly = PolygonHelper.endcodePolygon(Arrays.asList(new LatLng(south, west), new LatLng(south, east),
                new LatLng(north, east), new LatLng(north, west)));
        // Backslashes in the encoded polygon are doubled so the JSON string decodes back to the
        // same text.
        return DataContractSerialization.fromJSON(Area.class, "{\"ID\":1,\"area_name\":\"a\",\"allow\":" + allow + ",\"area_poly\":\"" + poly.replace("\\", "\\\\") + "\"}");
    }

    private static Location at(double lat, double lng) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    @Test
    public void areaLimitsAllowTheAllowedAreaLessTheExcludedOneAndReportChanges() {
        final List<Boolean> changes = new ArrayList<>();
        AreaLimitsHandler limits = new AreaLimitsHandler(changes::add);
        // With no areas set, a point is allowed and hasLimits is false.
        assertTrue(limits.isLocationAllowed(new LatLng(10, 10)));
        assertFalse(limits.hasLimits());

        // An allowed rectangle with a smaller excluded rectangle inside it.
        limits.setAreas(area(true, 37.9, 23.6, 38.1, 23.9), area(false, 37.97, 23.7, 38.0, 23.75));
        assertTrue(limits.hasLimits());
        assertTrue(limits.isLocationAllowed(at(38.05, 23.8)));
        // This point lies inside both rectangles, and the exclusion wins.
        assertFalse(limits.isLocationAllowed(at(37.98, 23.72)));
        // This point lies south of the allowed rectangle.
        assertFalse(limits.isLocationAllowed(at(37.5, 23.8)));
        // This point is inside the allowed rectangle but west of the excluded one.
        assertTrue(limits.isLocationAllowed(at(38.0, 23.65)));
        assertTrue(limits.isLastLocationAllowed());
        // Only three changes are reported, so the repeated refusal at 37.5 adds none.
        assertEquals(Arrays.asList(true, false, true), changes);
    }

    @Test
    public void distancesAreWrittenInTheChosenUnits() {
        Context c = RuntimeEnvironment.getApplication();
        // In metric, 1500 m is written as kilometres with two decimals.
        assertEquals("1.50km", RegionalSettings.UnitSystem.formatDistance(c, 1500, RegionalSettings.UnitSystem.METRIC));
        assertEquals("350 m", RegionalSettings.UnitSystem.formatDistance(c, 350, true, true, true));
        assertEquals("2km", RegionalSettings.UnitSystem.formatDistance(c, 1500, true, false));
        // 1000 m is about 1093.6 yd; the remaining 0.6 yd is about 1.8 ft, written as 1ft.
        assertEquals("1093yd 1ft", RegionalSettings.UnitSystem.formatDistance(c, 1000, RegionalSettings.UnitSystem.IMPERIAL));
        // 4828 m is about 3.0 mi.
        assertEquals("3 mi", RegionalSettings.UnitSystem.formatDistance(c, 4828, false, false, true));
        // 1609.344 m is exactly one statute mile.
        assertEquals(1f, RegionalSettings.UnitSystem.metresToMiles(1609.344f, false), 1e-6);
        assertEquals("Imperial", RegionalSettings.UnitSystem.IMPERIAL.toString(c));
        assertEquals("dd-MM", RegionalSettings.DateFormat.REST.getFormat("-"));
    }

    @Test
    public void encryptedTextDecryptsWithTheSameKey() throws Exception {
        String des = EncryptionHelper.encrypt("taxi 42", "8bytekey");
        assertNotEquals("taxi 42", des);
        assertEquals("taxi 42", EncryptionHelper.decrypt(des, "8bytekey"));
        String aes = EncryptionHelper.encryptAES("taxi 42", "sixteen byte key");
        assertEquals("taxi 42", EncryptionHelper.decryptAES(aes, "sixteen byte key"));
        // A different key gives a different ciphertext for the same text.
        assertNotEquals(aes, EncryptionHelper.encryptAES("taxi 42", "another 16 b key"));
    }

    @Test
    public void packagesAndTasksOfOtherAppsAreFound() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        maps.versionCode = 42;
        maps.applicationInfo = new ApplicationInfo();
        maps.applicationInfo.packageName = maps.packageName;
        // Registering the package through the shadow package manager makes it visible to
        // PackageUtils.
        shadowOf(app.getPackageManager()).installPackage(maps);
        assertEquals(42, PackageUtils.isInstalledAndVersion(app, "com.google.android.apps.maps"));
        assertFalse(PackageUtils.isInstalled(app, "com.example.none"));
        // Only the "apps.maps" fragment matches the installed name, so that name is returned; with
        // "none" alone the result is null.
        assertEquals("com.google.android.apps.maps", PackageUtils.queryInstalledPackage(app, "none", "apps.maps"));
        assertNull(PackageUtils.queryInstalledPackage(app, "none"));
        assertFalse(PackageUtils.isGoogleMarketApp(app));
        // Setting the installer name of this app switches isGoogleMarketApp to true.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        assertTrue(PackageUtils.isGoogleMarketApp(app));

        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo proc = new ActivityManager.RunningAppProcessInfo("com.other.app", 4321, new String[]{"com.other.app"});
        proc.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(manager).setProcesses(Collections.singletonList(proc));
        // The pid comes from the process list set on the shadow, and an unknown name gives -1.
        assertEquals(4321, PackageUtils.getProcessId(app, "com.other.app"));
        assertEquals(-1, PackageUtils.getProcessId(app, "com.none"));
        assertTrue(TaskUtils.otherAppIsRunning(app, "com.other.app"));
        // The process is still listed, yet a cached importance makes otherAppIsRunning false, so
        // importance decides and not mere presence.
        proc.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        assertFalse(TaskUtils.otherAppIsRunning(app, "com.other.app"));

        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName("com.other.app", "com.other.app.Main");
        shadowOf(manager).setTasks(Collections.singletonList(task));
        // The task is found by the package of its base activity.
        assertTrue(TaskUtils.isRunning(app, "com.other.app"));
        assertFalse(TaskUtils.isRunning(app, "com.none"));
    }

    @Test
    public void fragmentsAreShownInTheirContainerAndDismissed() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        container.setId(1234);
        activity.setContentView(container);

        android.app.Fragment fragment = new android.app.Fragment();
        FragmentUtils.showFragment(activity, fragment, 1234);
        // Fragment commits are queued, and executing them makes isAdded and getId reflect the
        // transaction at once.
        activity.getFragmentManager().executePendingTransactions();
        assertTrue(fragment.isAdded());
        assertEquals(1234, fragment.getId());
        FragmentUtils.dismissFragment(activity, fragment, true);
        assertFalse(fragment.isAdded());

        android.support.v4.app.Fragment support = new android.support.v4.app.Fragment();
        FragmentUtils.showSupportFragment(activity, support, 1234);
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(support.isAdded());
        FragmentUtils.dismissSupportFragment(activity, support, true);
        assertFalse(support.isAdded());
    }

    @Test
    public void smallUtilities() {
        // colours from hue, saturation and lightness
        ColorUtils.HSL hsl = new ColorUtils.HSL();
        hsl.S = 100;
        hsl.L = 50;
        assertEquals(Color.RED, ColorUtils.toColor(hsl));
        hsl.H = 120;
        assertEquals(Color.GREEN, ColorUtils.toColor(hsl));
        hsl.S = 0;
        // With no saturation the hue has no effect, and L 50 gives 127 on each channel.
        assertEquals(Color.rgb(127, 127, 127), ColorUtils.toColor(hsl));

        // each step of a timing is logged by its label
        Chronometer chronometer = new Chronometer();
        chronometer.tick("route");
        chronometer.tock("download");
        chronometer.tock("parse");
        chronometer.stop();
        // The summary is the first log entry under the Chronometer tag; it names the first label
        // and then adds one line per tock label and a total.
        String summary = ShadowLog.getLogsForTag("Chronometer").get(0).msg;
        assertTrue(summary, summary.matches("(?s)Summary: route\ndownload took .*\nparse took .*\nTotal .*"));

        // each logged exception gives back its own trace only
        ExceptionLogger.Init();
        assertTrue(ExceptionLogger.Log(new IllegalStateException("first")).contains("first"));
        String second = ExceptionLogger.Log(new IllegalArgumentException("second"));
        assertTrue(second.contains("second"));
        // The second result has no text of the first, so traces do not accumulate between calls.
        assertFalse(second.contains("first"));
    }
}
