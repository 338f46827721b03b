/*
 * In beginDraw, empties a reused geometry, lets the map transform fill it through clearGeometry,
 * and draws it in the color read by init.
 */
package com.galrodor.map.geomap.layout.street.top;

import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.layout.street.StreetStyle;
import com.galrodor.map.geomap.layout.street.transform.MapTransform;
import com.galrodor.map.geomap.render.Color;
import com.galrodor.map.geomap.render.Painter;
import com.galrodor.map.geomap.render.ToggleState;
import com.galrodor.map.geomap.sdf.SdfProperties;
import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.sdf.SdfNode;

import java.io.IOException;

public class MapBackground extends StreetStyle
{
    Color color;
    DoubleGeometry geometry;

    public MapBackground()
    {
        this.geometry = new DoubleGeometry();
    }

    @Override
    public void init(SdfNode node, ResourceSource resources) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException
    {
        super.init(node, resources);
        color = SdfProperties.getColor(node, "color");
    }

    @Override
    public void beginDraw(ToggleState state, Painter painter, MapTransform transform)
    {
        // Resetting size rather than allocating keeps one geometry for every frame.
        this.geometry.size = 0;
        transform.clearGeometry(geometry);
        painter.setColor(color);
        painter.drawGeometry(geometry);
    }
}
