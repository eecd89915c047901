/*
 * Gson target for the mapsforge catalog, holding its entries under the "maps" key as Map objects.
 */
package map.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The mapsforge map catalog.
 */
public class Maps {

    @SerializedName("maps")
    private List<Map> maps;

    public List<Map> getMaps() {
        return maps;
    }
}
