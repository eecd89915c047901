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

    @Override
    public void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint){}

    public List<MapElementContainer> getLabels(Set<Tile> currentTileSet)
    {
        this.lastLabelStoreVersion = labelStore.getVersion();

        List<MapElementContainer> labelsToDraw = labelStore.getVisibleItems(currentTileSet);

        this.elementsToDraw = LayerUtil.collisionFreeOrdered(labelsToDraw);

        Collections.sort(this.elementsToDraw);

        return elementsToDraw;
    }
}
