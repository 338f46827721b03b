/*
 * Draws one symbol at a fixed place in the view rather than at a map feature. A SymbolLayer helper
 * is configured from the same node and takes this layer as its listener. prepareLayout clears the
 * helper's styles, and finishDraw has it resolve a symbol with no feature into placement, then
 * draws that symbol at offsets computed from the view box and the margins. clearListeners detaches
 * the helper before the base class clears its own listeners.
 */
package com.galrodor.map.geomap.layout.street.top;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.layout.labeling.LabelMatcher;
import com.galrodor.map.geomap.layout.street.StreetStyle;
import com.galrodor.map.geomap.layout.street.style.SymbolLayer;
import com.galrodor.map.geomap.layout.street.style.SymbolParams;
import com.galrodor.map.geomap.layout.street.transform.MapTransform;
import com.galrodor.map.geomap.render.Painter;
import com.galrodor.map.geomap.render.ToggleState;
import com.galrodor.map.geomap.util.Disposable;
import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.sdf.SdfNode;

import java.io.IOException;

public class IconLayer extends StreetStyle
{
    /**
     * A margin of zero or more is measured from the left or top edge, a negative one back from the
     * right or bottom edge.
     */
    private double horizontalMargin, verticalMargin;
    private SymbolLayer iconHelper;
    private BoundingBox iconBounds;
    private SymbolParams placement;

    public IconLayer()
    {
        this.horizontalMargin = 0;
        this.verticalMargin = 0;
        this.iconHelper = new SymbolLayer();
        this.iconBounds = new BoundingBox();
        this.placement = new SymbolParams();
    }

    @Override
    public void labelItem(ToggleState state, Painter painter, MapTransform transform, LabelMatcher labelMatcher)
    {
        // Nothing to do
    }

    @Override
    public void init(SdfNode node, ResourceSource resources) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException
    {
        super.init(node, resources);
        this.iconHelper.init(node, resources);
        this.iconHelper.setListener(this);
        this.horizontalMargin = node.getDouble("horizontalMargin", 0);
        this.verticalMargin = node.getDouble("verticalMargin", 0);
    }

    @Override
    public void clearListeners()
    {
        this.iconHelper.setListener((Disposable)null);
        super.clearListeners();
    }

    @Override
    public void prepareLayout(MapTransform transform)
    {
        this.iconHelper.clearStyles();
    }

    @Override
    public void finishDraw(ToggleState state, Painter painter, MapTransform transform)
    {
        BoundingBox viewBounds = transform.getViewBox();
        double xOffset = resolveOffset(viewBounds.dx, this.iconBounds.dx, this.horizontalMargin);
        double yOffset = resolveOffset(viewBounds.dy, this.iconBounds.dy, this.verticalMargin);

        // renderFeature fills placement with the symbol and its scale; when it leaves symbol null
        // nothing is drawn.
        this.iconHelper.renderFeature(null, transform, this.placement);
        if(this.placement.symbol == null)
            return;

        this.placement.symbol.draw(painter, xOffset, yOffset, this.placement.scale, 0);
    }

     // A negative position is measured from the far edge of the window
     private double resolveOffset(double window, double flag, double pos)
     {
         // With a window of 800, pos 30 gives 30 and pos -30 gives 770.
         if(pos >= 0.0)
             return pos;
         return window + pos;
     }
}
