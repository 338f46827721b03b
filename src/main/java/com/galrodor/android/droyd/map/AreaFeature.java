package com.galrodor.android.droyd.map;

import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.shape.DoubleGeometryShape;

import java.util.Collection;

/**
 * A map feature with an area geometry.
 * The coordinates are given in map units.
 *
 * @see com.galrodor.android.droyd.map.DroydMapComponent
 */

public class AreaFeature extends Feature
{	

	/**
	 * Every method here casts data.shape to DoubleGeometryShape, so the constructor must install
	 * that type.
	 */
	public AreaFeature()
	{
		data.shape = new DoubleGeometryShape();
	}

	/**
	 * Define the points of the area.
	 * @param x the x-coordinates in map units.
	 * @param y the y-coordinates in map units.
	 * @param idx index at which the points start.
	 * @param n the number of points.
	 */
	public void setPoints(double[] x,double y[],int idx,int n)
	{
		// The first point gets TYPE_AREA and all later points get TYPE_COORD.
		LineFeature.fillShapeFromArrays(DoubleGeometry.TYPE_AREA, x, y, idx, n, 
			(DoubleGeometryShape)data.shape);
	}

	/**
	 * Define the point collection of the area.
	 * @param coll the points (Point instances) in map units.
	 */
	public void setPoints(Collection coll)
	{
		LineFeature.fillShapeFromCollection(DoubleGeometry.TYPE_AREA, coll,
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
	 * get a point from the area.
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
	 * Add a point to the area.
	 * The point is appended at the end of the point list.
	 * @param x map space x-coordinate.
	 * @param y map space y-coordinate.
	 */
	public void addPoint(double x,double y)
	{
		DoubleGeometryShape shape = ((DoubleGeometryShape)data.shape);
		// The first point opens the area; later points extend it.
		if(shape.size == 0)
			shape.newArea(x, y);
		else
			shape.addLinearCurve(x,y);
		// Reset so that the bounding box covers the newly added point.
		shape.resetBoundingBox();
	}
	
	/**
	 * remove a point from the area.
	 * @param i index of the point beginning at 0.
	 */
	public void removePoint(int i)
	{
		DoubleGeometryShape shape = (DoubleGeometryShape)data.shape;
		shape.removePoint(i);
		// Once the first point is removed, the new first point gets the same start type TYPE_AREA that
		// setPoints gives it.
		if(i == 0 && shape.size > 0)
			shape.types[0] = DoubleGeometry.TYPE_AREA;
	}
}
