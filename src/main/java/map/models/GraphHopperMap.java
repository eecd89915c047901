/*
 * Derives where a downloaded map lives on disk from the inherited id, version, checksum and
 * extension, formatting with Locale.US so the version always uses a dot, and carries the
 * serialized "separate" flag.
 */
package map.models;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.Locale;

public class GraphHopperMap extends Map {

    @SerializedName("separate")
    private boolean separate;

    public File getUnzippedFolder(String rootDir) {
        // Plain concatenation, so rootDir must end with a separator: "maps/" and id "x" give
        // "maps/x/".
        return new File(rootDir + getId() + "/");
    }

    @Override
    public File getLocalFile(String rootDir) {
        // For id "x", version 2 and checksum "c" the name is "x_2.0_c"; getLocalFileWithExtension
        // adds ".<extension>" to it.
        return new File(rootDir, String.format(Locale.US, "%s_%s", getGenericVersionFile(rootDir, version.doubleValue()).getName(), checksum));
    }

    public File getGenericVersionFile(String rootDir, double version) {
        return new File(rootDir, String.format(Locale.US, "%s_%.1f", id, version));
    }

    public File getLocalFileWithExtension(String rootDir) {
        return new File(rootDir, String.format(Locale.US, "%s.%s", getLocalFile(rootDir).getName(), extension));
    }

    public boolean isSeparate() {
        return separate;
    }

    public void setSeparate(boolean separate) {
        this.separate = separate;
    }
}
