/*
 * Reuses Mapsforge's label layer to compute labels without painting them. The draw method is
 * empty. getLabels asks the label store for the labels covering a tile set, removes the colliding
 * ones and sorts the rest.
 */
package map.mapsforge;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.mapelements.MapElementContainer;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Tile;
import org.mapsforge.map.layer.labels.LabelLayer;
import org.mapsforge.map.layer.labels.LabelStore;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.util.LayerUtil;

public class LabelsExtractorLayer extends LabelLayer
{

    public LabelsExtractorLayer(GraphicFactory graphicFactory, LabelStore labelStore, DisplayModel displayModel)
    {
        super(graphicFactory, labelStore);
        this.displayModel = displayModel;
    }

    /**
     * Left empty so the layer never paints; labels are read only through getLabels.
     */
    @Override
    public void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint){}

    public List<MapElementContainer> getLabels(Set<Tile> currentTileSet)
    {
        // Records the label store version it read, as LabelLayer's own drawing does.
        this.lastLabelStoreVersion = labelStore.getVersion();

        // The label store takes the set's corner tiles.
        Tile upperLeft = null, lowerRight = null;
        for (Tile tile : currentTileSet) {
            // For tiles (3,5), (4,5), (3,6) and (4,6), this yields upper left (3,5) and lower
            // right (4,6); an empty set leaves both corners null.
            if (upperLeft == null || tile.tileX <= upperLeft.tileX && tile.tileY <= upperLeft.tileY) upperLeft = tile;
            if (lowerRight == null || tile.tileX >= lowerRight.tileX && tile.tileY >= lowerRight.tileY) lowerRight = tile;
        }
        List<MapElementContainer> labelsToDraw = labelStore.getVisibleItems(upperLeft, lowerRight);

        this.elementsToDraw = LayerUtil.collisionFreeOrdered(labelsToDraw);

        // Sorted by the containers' natural ordering, then kept in elementsToDraw and also
        // returned.
        Collections.sort(this.elementsToDraw);

        return elementsToDraw;
    }
}
