/*
 * Describes a region as a list of axis-aligned boxes whose union is the covered area. New boxes
 * are merged with existing ones whenever their joint bounding box is barely larger than the two
 * areas added together, which keeps the list short. Boxes live in a pooled array whose slots are
 * reused, so clearing and removing never drop the box objects. The Shape queries succeed as soon
 * as any single member box passes, and the region can be turned into an overall box or a set of
 * rectangular areas.
 */
package com.galrodor.map.geomap.geo;

import com.galrodor.map.geomap.geo.shape.Shape;

public class BoundingRegion implements Shape
{
    /**
     * Only the first bounding_boxes_size slots are live; slots beyond hold spare boxes that
     * addBoundingBox overwrites.
     */
    public BoundingBox[] bounding_boxes = null; 
    public int bounding_boxes_size = 0;

    public BoundingRegion()
    {
    }

    public BoundingRegion(double x, double y, double dx, double dy)
    {
        addBoundingBox(x,y,dx,dy);
    }
    
    public BoundingRegion(BoundingBox b)
    {
        addBoundingBox(b);
    }
    
    public BoundingRegion(BoundingRegion region)
    {
        setTo(region);
    }
    
    protected void resizeBoundingBoxes(int new_size)
    {
        // Capacity grows to the next power of two at or above new_size (5 gives 8); old references
        // are kept and new slots get fresh boxes, so no slot is ever null. Shrinking only lowers
        // the count.
        if(bounding_boxes==null || new_size>bounding_boxes.length)
        {
            int size = 1;
            while(size<new_size) size<<=1;
            BoundingBox[] old_bounding_boxes = bounding_boxes;
            bounding_boxes = new BoundingBox[size];
            if(old_bounding_boxes!=null)
                System.arraycopy(old_bounding_boxes,0,bounding_boxes,0,old_bounding_boxes.length);
            
            for(int i = old_bounding_boxes==null?0:old_bounding_boxes.length; i<size; i++)
                bounding_boxes[i] = new BoundingBox();
        }
        bounding_boxes_size = new_size;
    }

    public void clear()
    {
        // The box objects stay in the array for reuse.
        bounding_boxes_size = 0;
    }
    
    public int getBoundingBoxNum()
    {
        return bounding_boxes_size;
    }
    
    public BoundingBox getBoundingBoxAt(int i)
    {
        // Returns the live pooled object, not a copy; the index is checked only against the array
        // length, so keep it below getBoundingBoxNum.
        return bounding_boxes[i];
    }
    
    public void setTo(BoundingBox b)
    {
        // Replaces the whole region with one copy of b, with no merging.
        resizeBoundingBoxes(1);
        bounding_boxes[0].setTo(b);
    }

    public void setTo(BoundingRegion region)
    {
        resizeBoundingBoxes(region.bounding_boxes_size);
        for(int i = 0; i< bounding_boxes_size; i++) 
            bounding_boxes[i].setTo(region.bounding_boxes[i]);
    }
    
    
    public void addBoundingBox(BoundingBox b)
    {
        addBoundingBox(b.x,b.y,b.dx,b.dy);
    }
    
    public void removeBoundingBox(int i)
    {
        BoundingBox b = bounding_boxes[i];
        // After the shift, the last live slot still holds the same object as the slot before it.
        // Putting the removed object there keeps every slot distinct, so a later add cannot
        // overwrite a live box through a shared reference.
        System.arraycopy(bounding_boxes,i+1,bounding_boxes,i,bounding_boxes_size-i-1);
        bounding_boxes_size--;
        bounding_boxes[bounding_boxes_size] = b;
    }

    public void addBoundingRegion(BoundingRegion region)
    {
        for(int j = 0; j<region.bounding_boxes_size; j++)
        {
            BoundingBox b = region.bounding_boxes[j];
            addBoundingBox(b.x,b.y,b.dx,b.dy);
        }
    }

    protected boolean tryMergeBoxes(BoundingBox b0, BoundingBox b1)
    {
        double min_x = (b0.x<b1.x)?b0.x:b1.x;
        double min_y = (b0.y<b1.y)?b0.y:b1.y;
        double max_x = (b0.x+b0.dx>b1.x+b1.dx)?(b0.x+b0.dx):(b1.x+b1.dx);
        double max_y = (b0.y+b0.dy>b1.y+b1.dy)?(b0.y+b0.dy):(b1.y+b1.dy);
        // Merge rule: the union's bounding area may exceed the two areas' sum by at most 1%.
        // (0,0,2,2) with (2,0,2,2) gives 8 against 8 and merges; (0,0,1,1) with (5,5,1,1) gives 36
        // against 2.02 and does not.
        double area = (max_x-min_x)*(max_y-min_y);
        double area0 = b0.dx*b0.dy;
        double area1 = b1.dx*b1.dy;

        if(area <= (area0+area1)*1.01)
        {
            // Only b0 is grown; the caller removes b1.
            b0.x = min_x;
            b0.y = min_y;
            b0.dx = max_x-min_x;
            b0.dy = max_y-min_y;
            return true;
        }
        return false;
    }
    
    public void addBoundingBox(double x, double y, double dx, double dy)
    {
        // The new box is written into the next pooled slot before any merging.
        int size = bounding_boxes_size;
        resizeBoundingBoxes(size+1);
        BoundingBox b = bounding_boxes[size];
        b.x = x;
        b.y = y;
        b.dx = dx;
        b.dy = dy;
        
        boolean finished = false;
        // A grown box may now qualify to merge with boxes it missed before, so the scan restarts
        // after every merge until a full pass merges nothing.
        while(!finished)
        {
            // the added box is always the last one, also after earlier boxes were removed
            BoundingBox added_box = bounding_boxes[bounding_boxes_size-1];
            finished = true;

            // Stopping one short of the size skips the added box itself.
            for(int i = 0; i<bounding_boxes_size-1; i++)
            {
                if(tryMergeBoxes(added_box,bounding_boxes[i]))
                {
                    finished = false;
                    removeBoundingBox(i);
                    break;
                }
            }
        }
    }

    public boolean intersects(BoundingBox b)
    {
        for(int i = 0; i< bounding_boxes_size; i++)
        {
            BoundingBox bb = bounding_boxes[i];
            // Touching edges count as overlap; the first overlapping member box ends the search.
            if(b.x+b.dx<bb.x) continue;
            if(b.y+b.dy<bb.y) continue;
            if(bb.x+bb.dx<b.x) continue;
            if(bb.y+bb.dy<b.y) continue;
            return true;
        }
        return false;
    }

    public boolean intersects(double x, double y, double dx, double dy)
    {
        for(int i = 0; i< bounding_boxes_size; i++)
        {
            BoundingBox bb = bounding_boxes[i];
            if(x+dx<bb.x) continue;
            if(y+dy<bb.y) continue;
            if(bb.x+bb.dx<x) continue;
            if(bb.y+bb.dy<y) continue;
            return true;
        }
        return false;
    }
    
    public boolean intersects(BoundingRegion region)
    {
        // True as soon as any member of one region overlaps any member of the other.
        for(int j = 0; j<region.bounding_boxes_size; j++)
        {
            BoundingBox b = region.bounding_boxes[j];
            for(int i = 0; i< bounding_boxes_size; i++)
            {
                BoundingBox bb = bounding_boxes[i];
                if(b.x+b.dx<bb.x) continue;
                if(b.y+b.dy<bb.y) continue;
                if(bb.x+bb.dx<b.x) continue;
                if(bb.y+bb.dy<b.y) continue;
                return true;
            }
        }
        return false;
    }

    public boolean contains(BoundingBox b)
    {
        for(int i = 0; i< bounding_boxes_size; i++)
        {
            BoundingBox bb = bounding_boxes[i];
            // b must fit inside a single member box; a box spanning two adjacent members is
            // reported as not contained.
            if(!(bb.x<=b.x && bb.y<=b.y && (b.x+b.dx)<=(bb.x+bb.dx) && (b.y+b.dy)<=(bb.y+bb.dy))) continue;
            return true;
        }
        return false;        
    }
    
    public boolean contains(double x, double y)
    {
        for(int i = 0; i< bounding_boxes_size; i++)
        {
            BoundingBox bb = bounding_boxes[i];
            if(!(bb.x<=x && bb.y<=y && x<=(bb.x+bb.dx) && y<=(bb.y+bb.dy))) continue;
            return true;
        }
        return false;        
    }

    public boolean containsPoint(DoublePointBuffer pts)
    {
        // True if any one point lies in any box; an empty buffer gives false.
        for(int i=0;i<pts.size;i++)
        {
            double x = pts.x[i];
            double y = pts.y[i];
            for(int j = 0; j< bounding_boxes_size; j++)
            {
                BoundingBox bb = bounding_boxes[j];
                if(!(bb.x<=x && bb.y<=y && x<=(bb.x+bb.dx) && y<=(bb.y+bb.dy))) continue;
                return true;
            }
        }
        return false;
    }
    
    public boolean clip(BoundingRegion clip_region)
    {
        // Each box is clipped against every clip box in turn, so the result lies within all of
        // them, not their union. Boxes left with negative extents stay in the list.
        for(int j = 0; j<clip_region.bounding_boxes_size; j++)
        {
            BoundingBox clip_box = clip_region.bounding_boxes[j];
            for(int i = 0; i< bounding_boxes_size; i++)
            {
                bounding_boxes[i].clip(clip_box);
            }
        }
        return false;
    }

    public void getBoundingBox(BoundingBox bb)
    {
        // An empty region leaves bb in its cleared, empty state.
        bb.clear();
        for(int i = 0; i< bounding_boxes_size; i++) 
            bb.addBoundingBox(bounding_boxes[i]);
    }

    public void getGeometry(DoubleGeometry geometry)
    {
        geometry.clear();
        for(int i = 0; i<bounding_boxes_size; i++)
        {
            BoundingBox b = bounding_boxes[i];
            // Each box becomes its own area traced through corners (x,y), (x+dx,y), (x+dx,y+dy),
            // (x,y+dy).
            geometry.newArea(b.x,b.y);
            geometry.addLinearCurve(b.x+b.dx,b.y);
            geometry.addLinearCurve(b.x+b.dx,b.y+b.dy);
            geometry.addLinearCurve(b.x,b.y+b.dy);
        }
    }
    
    @Override
    public String toString()
    {
        String ret = "";
        for(int i = 0; i< bounding_boxes_size; i++) ret += "[" + bounding_boxes[i] + "] ";
        return ret;
    }

}
