/*
 * An axis-aligned rectangle kept as a corner (x, y) with non-negative extents dx and dy, or as an
 * empty box marked by negative extents. Points and other boxes grow it in place. Overlap,
 * containment and clipping tests read the same four public fields, and all edges count as inside.
 * The empty state set by clear and the no-argument constructor is what lets addPoint and
 * addBoundingBox start from nothing.
 */
package com.galrodor.map.geomap.geo;

public class BoundingBox
{
	/**
	 * Corner at Double.MAX_VALUE with extents of -1 is the empty state; dx < 0 is the test the
	 * growing methods use for "no point added yet".
	 */
	public double x= Double.MAX_VALUE;
	public double y= Double.MAX_VALUE;
	public double dx= -1;
	public double dy= -1;

	public BoundingBox()
	{
	}

	public BoundingBox(BoundingBox bb)
	{
		x=bb.x;
		y=bb.y;
		dx=bb.dx;
		dy=bb.dy;
	}

	public BoundingBox(double x,double y,double dx,double dy)
	{
		this.x=x;
		this.y=y;
		this.dx=dx;
		this.dy=dy;
	}

	@Override
    public int hashCode()
	{
		// Adding 0.0 turns -0.0 into 0.0, so boxes that equals finds equal (== treats -0.0 and 0.0
		// as equal) also hash alike.
		int h=Double.valueOf(x+0.0).hashCode();
		h=31*h+Double.valueOf(y+0.0).hashCode();
		h=31*h+Double.valueOf(dx+0.0).hashCode();
		return 31*h+Double.valueOf(dy+0.0).hashCode();
	}

	@Override
    public boolean equals(Object obj)
	{
		if(!(obj instanceof BoundingBox)) return false;
		BoundingBox bb=(BoundingBox)obj;
		if(x==bb.x && y==bb.y && dx==bb.dx && dy==bb.dy) return true;
		return false;
	}

	@Override
    public final String toString()
	{
		return x+","+y+","+dx+","+dy;
	}

	public final void setTo(BoundingBox bb)
	{
		x=bb.x;
		y=bb.y;
		dx=bb.dx;
		dy=bb.dy;
	}

	public final void clear()
	{
		x= Double.MAX_VALUE;
		y= Double.MAX_VALUE;
		dx= -1;
		dy= -1;
	}

	public final void addPoint(DoublePoint pt)
	{
		if(pt==null) return;
		addPoint(pt.x,pt.y);
	}

	public final void addPoint(double ptx, double pty)
	{
		// Example: empty box, add (3,5) gives x=3, y=5, dx=dy=0; then add (1,8): nex=-2 so dx=2,
		// x=1; ney=3 so dy=3.
		if(dx<0)
		{
			x=ptx;
			y=pty;
			dx=0;
			dy=0;
			return;
		}
		double nex=ptx-x;
		if(nex<0)
		{
			dx-=nex;
			x=ptx;
		}
		else
		{
			if(dx<nex) dx=nex;
		}
		double ney=pty-y;
		if(ney<0)
		{
			dy-=ney;
			y=pty;
		}
		else
		{
			if(dy<ney) dy=ney;
		}
	}

	public final void addFirstPoint(DoublePoint pt)
	{
		addFirstPoint(pt.x,pt.y);
	}

	/**
	 * No empty check, so this must open each run of addNextPoint calls; on a cleared box x is
	 * Double.MAX_VALUE and dx is -1.
	 */
	public final void addFirstPoint(double ptx, double pty)
	{
		x=ptx;
		y=pty;
		dx=0;
		dy=0;
	}

	public final void addNextPoint(DoublePoint pt)
	{
		addNextPoint(pt.x,pt.y);
	}

	public final void addNextPoint(double ptx,double pty)
	{
		double nex=ptx-x;
		if(nex<0)
		{
			dx-=nex;
			x=ptx;
		}
		else
		{
			if(dx<nex) dx=nex;
		}
		double ney=pty-y;
		if(ney<0)
		{
			dy-=ney;
			y=pty;
		}
		else
		{
			if(dy<ney) dy=ney;
		}
	}

	public final void addBoundingBox(BoundingBox bb)
	{
		// An empty argument changes nothing, and an empty receiver simply takes a copy of the
		// argument.
		if(bb.dx<0) return;
		if(dx<0)
		{
			x=bb.x;
			y=bb.y;
			dx=bb.dx;
			dy=bb.dy;
			return;
		}
		// The left edge moves first with dx widened to keep the old right edge, so the right-edge
		// test below compares against the unchanged far side.
		if(bb.x<x)
		{
			dx=x+dx-bb.x;
			x=bb.x;
		}
		if(bb.y<y)
		{
			dy=y+dy-bb.y;
			y=bb.y;
		}
		if(bb.x+bb.dx>x+dx)
		{
			dx=bb.x+bb.dx-x;
		}
		if(bb.y+bb.dy>y+dy)
		{
			dy=bb.y+bb.dy-y;
		}
	}

	public boolean intersects(BoundingBox b)
	{
		// Touching edges count as intersecting; neither box is checked for emptiness.
		if(b.x+b.dx<x) return false;
		if(b.y+b.dy<y) return false;
		if(x+dx<b.x) return false;
		if(y+dy<b.y) return false;
		return true;
	}

	public boolean inVicinity(BoundingBox b, double tolx, double toly)
	{
		// Each gap is widened by the tolerance, so boxes up to tolx apart horizontally and toly
		// vertically still count as near.
		if(b.x+b.dx+tolx<x) return false;
		if(x+dx+tolx<b.x) return false;
		if(b.y+b.dy+toly<y) return false;
		if(y+dy+toly<b.y) return false;
		return true;
	}

	public final BoundingBox getIntersection(BoundingBox b)
	{
		double min_x, max_x;
		double min_y, max_y;
		if(b.x > x) min_x = b.x;
		else min_x = x;
		if(b.x+b.dx < x+dx) max_x = b.x+b.dx;
		else max_x = x+dx;
		// Disjoint boxes give null, while boxes that only touch give a box of zero width or
		// height.
		if(max_x < min_x) return null;
		if(b.y > y) min_y = b.y;
		else min_y = y;
		if(b.y+b.dy < y+dy) max_y = b.y+b.dy;
		else max_y = y+dy;
		if(max_y < min_y) return null;
		return new BoundingBox(min_x,min_y,max_x-min_x,max_y-min_y);
	}

	public final boolean contains(BoundingBox b)
	{
		if(!(x<=b.x && y<=b.y && (b.x+b.dx)<=(x+dx) && (b.y+b.dy)<=(y+dy))) return false;
		return true;
	}

	public final boolean contains(DoublePoint p)
	{
		return x<=p.x && y<=p.y && p.x<=x+dx && p.y<=y+dy;
	}

	public final boolean contains(double X, double Y)
	{
		return x<=X && y<=Y && X<=x+dx && Y<=y+dy;
	}
	
	public final void extend(double dx, double dy)
	{
		// The parameters hide the fields, hence this.dx; a negative amount shrinks the box.
		x-=dx;
		y-=dy;
		this.dx+=2*dx;
		this.dy+=2*dy;
	}
	
	public final void extend(double d)
	{
		extend(d,d);
	}
	
	public void clip(BoundingBox b)
	{
		// The far edges are saved before x and y move; for disjoint boxes dx or dy ends up
		// negative, which isEmpty reports.
		double x1=x+dx;
		double y1=y+dy;
		if(b.x>x) x=b.x;
		if(b.y>y) y=b.y;
		dx=Math.min(x1,b.x+b.dx)-x;
		dy=Math.min(y1,b.y+b.dy)-y;
	}
	
	public final double getArea()
	{
		return dx*dy;
	}

	public final boolean isEmpty()
	{
		return dx<0 || dy<0;
	}
	
	public final double getMaxExtension()
	{
		return dx>dy?dx:dy;
	}

}
