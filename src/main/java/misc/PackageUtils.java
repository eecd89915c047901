package misc;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

public class PackageUtils {

    /**
     * Returns the version code for the specified package name
     * @param context context of the caller
     * @return int versionCode of the app_package specified, -1 if the package wasn't found on device
     */
    public static int isInstalledAndVersion(Context context, String app_package) {
        PackageManager pm = context.getPackageManager();
        int versionCode = -1;

        try
        {
            PackageInfo info = pm.getPackageInfo(app_package, PackageManager.GET_ACTIVITIES);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {

        }

        return versionCode;
    }


    public static boolean isInstalled(Context context, String app_package){
        return isInstalledAndVersion(context, app_package) >= 0 ;
    }


    public static int getProcessId(Context context, String app_package){

        int pid = -1;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> runningProcesses = manager.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo info : runningProcesses) {

            for (String pkg_name : info.pkgList) {

                if (pkg_name.equals(app_package))
                    return info.pid;
            }
        }

        return pid;

    }

    public static boolean isGoogleMarketApp(Context ctx) {
        String installerPackageName = ctx.getPackageManager().getInstallerPackageName(ctx.getPackageName());
        return installerPackageName != null ? installerPackageName.contains("com.android.vending"): false;
    }

    /**
     * Tries to find if a package (or set of package names) are installed on the device.
     * @param context context of the caller
     * @param pack_names set of strings to search on
     * @return package string if installed null otherwise
     */

    public static String queryInstalledPackage(Context context, String... pack_names){

        final PackageManagerWrapper packageManager = new PackageManagerWrapper(context);
        List<PackageInfo> packages = packageManager.getInstalledPackages(0);
        if (packages != null)
            for(PackageInfo p : packages)
                for (String matching_pack : pack_names)
                    if (p.packageName.contains(matching_pack))
                        return p.packageName;

        return null;


    }

}
