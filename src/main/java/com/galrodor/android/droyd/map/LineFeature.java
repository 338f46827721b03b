package com.galrodor.android.droyd.map;

import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.shape.DoubleGeometryShape;

import java.util.Collection;
import java.util.Iterator;

/**
 * A map feature with a line geometry. 
 * The coordinates are given in map units.
 *
 * @see com.galrodor.android.droyd.map.DroydMapComponent
 */

public class LineFeature extends Feature
{	
	public LineFeature()
	{
		data.shape = new DoubleGeometryShape();
	}
	
	/**
	 * Fill geometry from coordinate arrays.
	 * @param type the type of the first coordinate.
	 * @param x the x-coordinates in map units.
	 * @param y the y-coordinates in map units.
	 * @param offset offset in array at which the coordinates start.
	 * @param num number of coordinates.
	 * @param shape the shape to fill.
	 */
	final static void fillShapeFromArrays(byte type,double[] x,double[] y,int offset,int num,DoubleGeometryShape shape)
	{
		// Size is set first, so num 0 leaves an empty shape and returns.
		shape.setSize(num);
		if(num == 0)
			return;
		// Copies num values starting at offset. If offset+num exceeds an input array,
		// System.arraycopy throws IndexOutOfBoundsException.
		System.arraycopy(x, offset, shape.x,0,num);
		System.arraycopy(y, offset, shape.y,0,num);
		// The first point gets the given type and the rest get TYPE_COORD; for example, three line
		// points get TYPE_LINE, TYPE_COORD, TYPE_COORD.
		for(int i=0;i<num;i++)
			shape.types[i] = (i==0) ? type : DoubleGeometry.TYPE_COORD;
		shape.resetBoundingBox();
	}
	
	/**
	 * Fill geometry from a collection of coordinates. The collection
	 * elements have to be Point instances.
	 * @param type the type of the first coordinate.
	 * @param points the points
	 * @param shape the shape to fill
	 */
	final static void fillShapeFromCollection(byte type,Collection points,DoubleGeometryShape shape)
	{
		// The size comes from the collection. Elements must be Point instances, otherwise the cast
		// throws ClassCastException.
		shape.setSize(points.size());
		int i=0;
		for (Iterator it = points.iterator(); it.hasNext();)
		{
			Point pnt = (Point) it.next();
			shape.x[i] = pnt.x;
			shape.y[i] = pnt.y;
			shape.types[i] = (i==0) ? type : DoubleGeometry.TYPE_COORD;
			i++;
		}
		
		// Recomputed once, after all points are written.
		shape.resetBoundingBox();	
	}

	/**
	 * Define the points of the line.
	 * If a geodesic line shall be drawn (i.e. a line along
	 * the shortest way on the earth surface), the points used here
	 * have to be taken in a high density from the geodesic line.
	 * @param x the x-coordinates in map units.
	 * @param y the y-coordinates in map units.
	 * @param idx index at which the points start.
	 * @param n the number of points.
	 */
	public void setPoints(double[] x,double y[],int idx,int n)
	{
		// Lines use TYPE_LINE for the first point, where areas use TYPE_AREA.
		fillShapeFromArrays(DoubleGeometry.TYPE_LINE, x, y, idx, n, (DoubleGeometryShape)data.shape);
	}

	/**
	 * Define the point collection of the line.
	 * If a geodesic line shall be drawn (i.e. a line along
	 * the shortest way on the earth surface), the points used here
	 * have to be taken in a high density from the geodesic line.
	 * @param coll the points (Point instances) in map units.
	 */
	public void setPoints(Collection coll)
	{
		fillShapeFromCollection(DoubleGeometry.TYPE_LINE, coll,
			(DoubleGeometryShape)data.shape);
	}
	
	/**
	 * Get the number of defined points.
	 * @return the number of points.
	 */
	public int getPointNum()
	{
		return((DoubleGeometryShape)data.shape).size;
	}
	
	/**
	 * get a point from the line.
	 * @param i index of the point.
	 * @param p the points where the result is stored.
	 */
	public void getPointAt(int i,Point p)
	{
		DoubleGeometryShape shape = (DoubleGeometryShape)data.shape;
		p.x = shape.x[i];
		p.y = shape.y[i];
	}
	
	/**
	 * Add a point to the line.
	 * The point is appended at the end of the point list.
	 * @param x map space x-coordinate.
	 * @param y map space y-coordinate.
	 */
	public void addPoint(double x,double y)
	{
		DoubleGeometryShape shape = ((DoubleGeometryShape)data.shape);
		// The first point starts the line; later points extend it.
		if(shape.size == 0)
			shape.newLine(x, y);
		else
			shape.addLinearCurve(x,y);
		shape.resetBoundingBox();
	}
	
	/**
	 * remove a point from a linear feature.
	 * @param i index of the point beginning at 0.
	 */
	public void removePoint(int i)
	{
		DoubleGeometryShape shape = (DoubleGeometryShape)data.shape;
		shape.removePoint(i);
		// After the first point is removed, the new first point gets the line start type TYPE_LINE.
		if(i == 0 && shape.size > 0)
			shape.types[0] = DoubleGeometry.TYPE_LINE;
	}
}
