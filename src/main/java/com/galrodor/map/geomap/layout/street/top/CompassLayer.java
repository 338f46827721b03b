/*
 * Draws a compass image in a corner of the view, turned by the map's rotation. init loads the
 * image through an SvgLayer set up from the same node and reads margins, size and showIfNorth.
 * finishDraw drops the painter's transform so it can place the image against the painter bounds,
 * builds one matrix from corner position, rotation and fit-to-size scale, draws the image with it,
 * and puts the old transform back. When showIfNorth is false, a rotation within 0.01 either side
 * of zero skips drawing.
 */
package com.galrodor.map.geomap.layout.street.top;

import com.galrodor.map.geomap.geo.AffineData;
import com.galrodor.map.geomap.geo.AffineMatrix;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.layout.labeling.LabelMatcher;
import com.galrodor.map.geomap.layout.render.SvgLayer;
import com.galrodor.map.geomap.layout.street.StreetStyle;
import com.galrodor.map.geomap.layout.street.transform.MapTransform;
import com.galrodor.map.geomap.render.Painter;
import com.galrodor.map.geomap.render.ToggleState;
import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.sdf.SdfNode;

import java.io.IOException;

public class CompassLayer extends StreetStyle
{
    SvgLayer compass = null;

    /** Margins from the left and top edge, or from the right and bottom edge if negative */
    protected double marginX = -25.0;
    protected double marginY = 25.0;

    /** Scaled up or down to fit this size */
    protected double size = 32.0;

    /** Show the compass also when the map points north */
    protected boolean showIfNorth = true;

    /**
     * Reused by every finishDraw call and reset to identity each time.
     */
    AffineData matrix = new AffineData();

    @Override
    public void init(SdfNode node, ResourceSource resources) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException
    {
        super.init(node, resources);
        compass = new SvgLayer();
        compass.init(node, resources);
        marginX = node.getDouble("marginX", -25);
        marginY = node.getDouble("marginY", 25);
        size = node.getDouble("size", 32);
        showIfNorth = node.getBoolean("showIfNorth", true);
    }

    @Override
    public void labelItem(ToggleState state, Painter gc, MapTransform transform, LabelMatcher labelMatcher)
    {
        // Nothing to label
    }

    @Override
    public void finishDraw(ToggleState state, Painter gc, MapTransform transform)
    {
        applyStyle(state, gc, transform);
        double rotation = transform.getRotation();

        if(!showIfNorth && rotation >= -0.01 && rotation <= 0.01)
        {
            return;
        }
        AffineMatrix old = gc.getTransform();
        gc.setTransform(null);

        BoundingBox cbbox = compass.getBounds();
        // The larger image side is fitted to size: a 64 by 48 image with size 32 gets scale 0.5.
        double cmax = cbbox.dx > cbbox.dy ? cbbox.dx : cbbox.dy;
        double scale = size / cmax;

        BoundingBox bounds = gc.getBounds();
        double x, y;
        // With marginX -25 and bounds starting at x 0 with width 800, the compass point sits at x
        // 775.
        if(marginX >= 0)
            x = bounds.x + marginX;
        else
            x = bounds.x + bounds.dx + marginX;
        if(marginY >= 0)
            y = bounds.y + marginY;
        else
            y = bounds.y + bounds.dy + marginY;

        matrix.setIdentity();
        matrix.translate(x, y);
        matrix.rotate(rotation);
        matrix.scale(scale, scale);
        DoublePoint point = compass.getPoint();
        // The final translate moves the image's reference point from getPoint onto (x, y), so
        // rotation and scaling turn about that point.
        matrix.translate(-point.x, -point.y);
        compass.draw(gc, matrix);
        // Restores the transform saved before drawing so later painting is unaffected.
        gc.setTransform(old);
    }
}
