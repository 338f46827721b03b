package com.galrodor.map.geomap.geo.tile;

/**
 * Box of the tile leaf just read, in file units.
 */
public class ShapeQuery
{
	public int minX;
	public int minY;
	public int maxX;
	public int maxY;
	
	public ShapeQuery()
	{
	}
}
