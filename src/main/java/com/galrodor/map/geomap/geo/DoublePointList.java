package com.galrodor.map.geomap.geo;

/**
 * A PointList whose points each carry a DoubleGeometry point type.
 */
public class DoublePointList extends PointList
{
	public byte[] types = null;
	
	public DoublePointList()
	{
	}
	
	/**
	 * Creates the point object that addPoint(type, x, y) stores.
	 */
	public DoublePoint createPoint()
	{
		return allocatePoint();
	}
	
	public void setCapacity(int size)
	{
		super.setCapacity(size);
		if (types == null || types.length != size) {
			byte[] nt = new byte[size];
			if (types != null)
				System.arraycopy(types,0,nt,0,Math.min(count,size));
			types = nt;
		}
	}
	
	/**
	 * Appends the point with its type and returns its index.
	 */
	public int addPoint(byte type, DoublePoint point)
	{
		ensureCapacity(count+1);
		points[count] = point;
		types[count] = type;
		return count++;
	}
	
	public int addPoint(byte type, double x, double y)
	{
		DoublePoint p = createPoint();
		p.x = x;
		p.y = y;
		return addPoint(type, p);
	}
}
