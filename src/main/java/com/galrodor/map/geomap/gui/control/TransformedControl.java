/*
 * Draws an SVG graphic as a clickable screen control. init reads the drawing, a screen position, a
 * scale and an optional rotation from the config. Each paint rebuilds the placement transform from
 * the current view bounds and stores its inverse. A hit test maps an event point back into the
 * drawing's own coordinates with that inverse, so hits follow the placement from the most recent
 * paint.
 */
package com.galrodor.map.geomap.gui.control;

import com.galrodor.map.geomap.geo.AffineData;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.gui.MapMouseEvent;
import com.galrodor.map.geomap.layout.render.SvgLayer;
import com.galrodor.map.geomap.render.Painter;
import com.galrodor.map.geomap.render.ToggleState;
import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.sdf.SdfNode;
import com.galrodor.sdf.util.PooledTokenizer;

public class TransformedControl extends BaseControl
{
    SvgLayer layer = null;
    AffineData transform = new AffineData();
    AffineData inverseTransform = new AffineData();
    AffineData highlightTransform = new AffineData();
    boolean highlighted = false;
    DoublePoint hitPoint = new DoublePoint();

    double offsetX = 0, offsetY = 0, scale =1, rotation = 0;

    @Override
    public void init(SdfNode root, ResourceSource res)
    {
        layer = new SvgLayer();
        layer.init(root,res);

        PooledTokenizer tk = PooledTokenizer.obtain();
        // The position is two numbers split on spaces or commas, e.g. "-40,20" gives offsetX -40
        // and offsetY 20. Scale is read with no default value, and rotation is in degrees with 0
        // as the default.
        tk.reset(root.getString("position"), " ,");
        String x = tk.nextToken();
        String y = tk.nextToken();
        tk.recycle();    
        offsetX = Double.parseDouble(x);
        offsetY = Double.parseDouble(y);

        scale = root.getDouble("scale");
        rotation = root.getDouble("rotation",0);
    }

    @Override
    public void paint(ToggleState status,Painter p)
    {
        p.setOrder(1);

        // negative offsets are measured from the right/bottom edge
        BoundingBox vb = p.getBounds();
        // Example: with vb.x 0, vb.dx 800 and offsetX -40, x is 760. An offset of 0 counts as
        // measured from the left or top edge.
        double x = (offsetX>=0) ? offsetX : vb.x+vb.dx+offsetX;
        double y = (offsetY>=0) ? offsetY : vb.y+vb.dy+offsetY;
        BoundingBox lb = layer.getBounds();

        // Rebuilt on every paint, so the placement follows changes to the view bounds, such as a
        // resize.
        transform.setIdentity();

        // position
        transform.translate(x, y);
        // scale, around position
        transform.scale(scale,scale);
        // rotation, around position
        transform.rotate(rotation*Math.PI/180);
        // center the object to its position
        transform.translate(-lb.dx/2,-lb.dy/2);
        // Stored for hitTest, which needs to map screen points back into layer coordinates.
        inverseTransform =  transform.createInverse();

        AffineData drawTransform;
        
        if(highlighted)
        {
            // calculate a second transform that draws the object scaled up
            highlightTransform.setIdentity();
            highlightTransform.set(transform);
            // Adds a 1.2 enlargement about the layer centre on top of the normal placement.
            highlightTransform.translate(lb.dx/2,lb.dy/2);
            highlightTransform.scale(1.2,1.2);
            highlightTransform.translate(-lb.dx/2,-lb.dy/2);
            drawTransform = highlightTransform;            
        }
        else
        {
            drawTransform = transform;
        }
        
        layer.draw(p,drawTransform);
    }

    protected boolean hitTest(double x,double y)
    {
        hitPoint.x = x;
        hitPoint.y = y;
        inverseTransform.transform(hitPoint);
        BoundingBox box = layer.getBounds();
        // Edges are inclusive, and the test uses the layer's own bounds, because the point has
        // already been mapped back through the inverse.
        if(hitPoint.x>=box.x && hitPoint.x<=box.x+box.dx
            && hitPoint.y>=box.y && hitPoint.y<=box.y+box.dy)
        {
            return true;
        }
        return false;
    }

    public boolean handleEvent(MapMouseEvent ie)
    {
        // Only type 1 events are hit-tested. Every other event returns false, so ControlSet passes
        // it on to the next control.
        if(ie.type==1)
        {
            if(hitTest(ie.x,ie.y))
            {
                onActivate();
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Does nothing here, so a subclass overrides it to act on a hit.
     */
    public void onActivate()
    {
    }
}
