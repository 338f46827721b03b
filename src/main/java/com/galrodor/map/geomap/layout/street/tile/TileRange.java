/*
 * Iterates row by row over the tile cells covering a bounding box at the zoom that zoomForScale
 * picks for a map scale. setBounds turns the box into pixel bounds at that zoom, widens them, and
 * converts them to clamped column and row limits. It parks x one before the first column, and each
 * hasNext then advances one cell.
 */
package com.galrodor.map.geomap.layout.street.tile;

import com.galrodor.map.geomap.geo.BoundingBox;

public class TileRange
{
	TileCache			cache			= null;
	
	int					minX			= 0;
	int					minY			= 0;
	int					maxX			= 0;
	int					maxY			= 0;
	
	public int					zoom			= 0;
	public int					columns			= 0;
	public int					rows			= 0;
	
	public int					x				= 0;
	public int					y				= 0;
	
	public TileRange()
	{
	}
	
	public TileRange(TileCache cache, BoundingBox bounds, double mapScale)
	{
		this.cache = cache;
		
		setBounds(bounds, mapScale);
	}
	
	public void setBounds(BoundingBox bounds, double mapScale)
	{
		// With a zero tile size nothing is set, and a new range then yields no tiles.
		if(cache.tileWidth == 0 || cache.tileHeight == 0)
			return;
		
		zoom = cache.zoomForScale(mapScale);
		
		columns = cache.columnsAtZoom(zoom);
		rows = cache.rowsAtZoom(zoom);
		
		/*
		 * Pixel bounds of the area at this zoom level
		 */
		long t_minX =
				(long)((bounds.x - cache.minX)
						/ (cache.maxX - cache.minX) * cache.tileWidth * columns);
		// The lower row limit comes from y + dy and the upper one from y.
		long t_minY =
				(long)((bounds.y + bounds.dy - cache.minY)
						/ (cache.maxY - cache.minY) * cache.tileHeight * rows);
		long t_maxX =
				(long)((bounds.x + bounds.dx - cache.minX)
						/ (cache.maxX - cache.minX) * cache.tileWidth * columns);
		long t_maxY =
				(long)((bounds.y - cache.minY)
						/ (cache.maxY - cache.minY) * cache.tileHeight * rows);
		
		// Widening by 10 pixels pulls in a neighbour tile when an edge lies close to a border:
		// with 256-pixel tiles a left edge at pixel 260 becomes 250, giving column 0 instead of 1.
		t_minX -= 10;
		t_minY -= 10;
		t_maxX += 10;
		t_maxY += 10;
		
		minX = (int)(t_minX / cache.tileWidth);
		minY = (int)(t_minY / cache.tileHeight);
		
		if(minX < 0)
			minX = 0;
		if(minY < 0)
			minY = 0;
		
		maxX = (int)(t_maxX / cache.tileWidth);
		maxY = (int)(t_maxY / cache.tileHeight);
		
		if(maxX >= columns)
			maxX = columns - 1;
		if(maxY >= rows)
			maxY = rows - 1;
		
		/*
		 * Start one before the first column so hasNext() moves onto it
		 */
		x = minX - 1;
		y = minY;
	}
	
	public boolean hasNext()
	{
		if(zoom < cache.minZoom || zoom > cache.maxZoom)
			return false;
		
		x++;
		if(x > maxX)
		{
			x = minX;
			y++;
		}
		
		return y <= maxY;
	}
}
