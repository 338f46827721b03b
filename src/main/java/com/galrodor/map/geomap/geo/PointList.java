/*
 * Keeps a growable array of DoublePoint references plus a count of slots in use. setCapacity
 * reallocates and copies only the first count entries, cutting count if the new size is smaller.
 * ensureCapacity grows the array by half again, starting from at least 2. newPoint returns a
 * filled point from allocatePoint but does not store it in the array.
 */
package com.galrodor.map.geomap.geo;

public class PointList
{
	public DoublePoint[] points = null;
	public int count = 0;
	
	public PointList()
	{
	}
	
	public DoublePoint allocatePoint()
	{
		return new DoublePoint();
	}
	
	public DoublePoint newPoint(double x, double y)
	{
		DoublePoint tmp = allocatePoint();
		tmp.x = x;
		tmp.y = y;
		return tmp;
	}
	
	public void setCapacity(int size)
	{
		if (points == null || size != points.length) {
			DoublePoint[] np = new DoublePoint[size];
			if (count > size)
				count = size;
			if (points != null && count > 0)
				System.arraycopy(points,0,np,0,count);
			points = np;
		}
	}
	
	public final void ensureCapacity(int mini)
	{
		if (points == null || points.length < mini) {
			int tmpSize = 2;
			if (points != null && points.length >= tmpSize)
				tmpSize = points.length;
			// From length 2 and mini 5 the capacity goes 2, 3, 4, then 6.
			while (tmpSize < mini)
				tmpSize += tmpSize>>1;
			setCapacity(tmpSize);
		}
	}
	
	/**
	 * Incrémentation du rectangle d'encombrement d'un rectangle BoundingBox
	 */
	public final void addToBoundingBox(BoundingBox box)
	{
		for (int i = 0; i < count; i++)
			box.addPoint(points[i]);
	}
	
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("[");
		for (int i = 0; i < count; i++)
		{
			if (i > 0)
				buf.append(",");
			buf.append("(");
			buf.append(points[i].x);
			buf.append(",");
			buf.append(points[i].y);
			buf.append(")");
		}
		buf.append("]");
		return buf.toString();
	}
}
