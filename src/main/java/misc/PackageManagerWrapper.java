package misc;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

/**
 * The context's PackageManager, for calls whose failure the caller takes as "no answer".
 */
public class PackageManagerWrapper {

    private final PackageManager packageManager;

    public PackageManagerWrapper(Context context) {
        packageManager = context.getPackageManager();
    }

    /** The installed packages, or null when the package manager cannot list them. */
    public List<PackageInfo> getInstalledPackages(int flags) {
        try {
            return packageManager.getInstalledPackages(flags);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }
}
