/*
 * Holds one catalog entry as Gson fills it from the JSON keys named in the annotations. It also
 * carries a flag that the app sets after checking the disk, and it builds the entry's local file
 * path.
 */
package map.models;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.List;

/**
 * One entry of a map catalog ({"maps":[...]}), read with Gson.
 */
public class Map {

    @SerializedName("id")
    protected String id;
    @SerializedName("version")
    protected Double version;
    @SerializedName("urls")
    protected List<String> urls;
    /**
     * Being a primitive, size reads as 0 when the entry has no "size" key, unlike version, which
     * stays null.
     */
    @SerializedName("size")
    protected long size;
    @SerializedName("checksum")
    protected String checksum;
    @SerializedName("extension")
    protected String extension;
    @SerializedName("names")
    protected Names names;

    // Found on disk with the catalog's size; not part of the catalog.
    private transient boolean alreadyDownloaded;

    public String getId() {
        return id;
    }

    public Double getVersion() {
        return version;
    }

    public List<String> getUrls() {
        return urls;
    }

    public long getSize() {
        return size;
    }

    public String getChecksum() {
        return checksum;
    }

    public String getExtension() {
        return extension;
    }

    public Names getNames() {
        return names;
    }

    /**
     * The downloaded file: "<rootDir>/<id>.<extension>".
     */
    public File getLocalFile(String rootDir) {
        // For example, id "greece" and extension "map" under rootDir give rootDir/greece.map, the
        // same path for every call with that rootDir.
        return new File(rootDir, id + "." + extension);
    }

    public boolean isAlreadyDownloaded() {
        return alreadyDownloaded;
    }

    public void setAlreadyDownloaded(boolean alreadyDownloaded) {
        this.alreadyDownloaded = alreadyDownloaded;
    }
}
