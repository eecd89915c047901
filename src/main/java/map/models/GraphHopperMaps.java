/*
 * Gson target for the GraphHopper catalog; maps stays null when the JSON has no "maps" key.
 */
package map.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The GraphHopper graph catalog.
 */
public class GraphHopperMaps {

    @SerializedName("maps")
    private List<GraphHopperMap> maps;

    public List<GraphHopperMap> getMaps() {
        return maps;
    }
}
