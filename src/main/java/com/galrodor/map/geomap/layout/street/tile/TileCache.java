/*
 * Caches map tiles under one long key per zoom level and grid cell, with subclasses supplying
 * loadTile. enqueueArea marks each missing tile of an area with a shared placeholder object and
 * queues it, middle first, on a background TileLoadThread that calls fetchTile. loadArea fetches a
 * range on the calling thread instead. Lookups treat the placeholder as absent, and retainArea,
 * clearMemory and flushQueue drop entries.
 */
package com.galrodor.map.geomap.layout.street.tile;

import com.galrodor.debug.Log2;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.hashtable.LongHashtable;
import lombok.SneakyThrows;

public abstract class TileCache
{
	public int					tileWidth	= 256;
	public int					tileHeight	= 256;
	public int					rootColumns	= 1;
	public int					rootRows	= 1;
	public int					zoomFactor	= 2;
	
	public int					minZoom		= 0;
	public int					maxZoom		= 32;
	/**
	 * Adjusts the zoom level that is used to load map tiles. A positive value
	 * selects higher resolution tiles.
	 */
	public double				zoomOffset	= 0;
	
	/**
	 * World extent covered by the root grid; zoomForScale and TileRange measure coordinates
	 * relative to it.
	 */
	public double				minX;
	public double				maxX;
	public double				maxY;
	public double				minY;
	
	protected LongHashtable		tiles		= new LongHashtable();
	protected Object			placeholder	= new Object();
	
	protected TileLoadThread		loader		= null;
	
	public void setZoomOffset(double offset)
	{
		zoomOffset = offset;
	}
	
	protected abstract Object loadTile(int zoom, int x, int y);
	
	public final int zoomForScale(double mapScale)
	{
		// Zoom is log base zoomFactor of the world width at mapScale over the root grid's pixel
		// width, plus zoomOffset, cut toward zero and clamped: a world width of 1024 at mapScale
		// with one 256-wide root column and factor 2 gives log2 4 = 2.
		int zoom =
				(int)(Math.log(mapScale
						/ (rootColumns * tileWidth) * (maxX - minX))
						/ Math.log(zoomFactor) + zoomOffset);
		if(zoom < minZoom)
			zoom = minZoom;
		if(zoom > maxZoom)
			zoom = maxZoom;
		
		return zoom;
	}
	
	public final int columnsAtZoom(int zoom)
	{
		int result = rootColumns;
		for(int i = 0; i < zoom; i++)
			result *= zoomFactor;
		return result;
	}
	
	public final int rowsAtZoom(int zoom)
	{
		int result = rootRows;
		for(int i = 0; i < zoom; i++)
			result *= zoomFactor;
		return result;
	}
	
	public final long tileKey(int zoom, int x, int y)
	{
		/*
		 * The keys of a level start after the keys of all coarser levels; the
		 * offset is the geometric sum of the grid sizes of those levels.
		 */
		int area = columnsAtZoom(zoom);
		// With a 1 by 1 root and factor 2, zoom 0 uses key 0, zoom 1 keys 1 to 4 (offset (4 - 1) /
		// 3 = 1), and zoom 2 keys 5 to 20 (offset (16 - 1) / 3 = 5).
		return x + y * (long)area
				+ ((long)area * rowsAtZoom(zoom) - (long)rootColumns
						* rootRows) / (zoomFactor * zoomFactor - 1);
	}
	
	public Object peekTile(int zoom, int x, int y)
	{
		Object result = tiles.get(tileKey(zoom, x, y));
		if(result != placeholder)
			return result;
		
		return null;
	}
	
	public Object getCachedTile(long key)
	{
		Object result;
		synchronized(tiles)
		{
			result = tiles.get(key);
		}
		if(result != placeholder)
			return result;
		
		return null;
	}
	
	public void enqueueArea(BoundingBox area, double mapScale)
	{
		if(loader == null)
		{
			loader = new TileLoadThread(this);
			loader.start();
		}
		
		SpiralTileRange st = new SpiralTileRange(this, area, mapScale);
		synchronized(tiles)
		{
			while(st.hasNext())
			{
				long key = tileKey(st.zoom, st.x, st.y);
				// A tile already loaded or queued is skipped, so no key is queued twice.
				if(tiles.get(key) != null)
					continue;
				
				tiles.put(key, placeholder);
				
				loader.enqueue(st.zoom, st.x, st.y);
			}
		}
	}
	
	public void loadArea(BoundingBox area, double mapScale)
	{
		TileRange tr = new TileRange(this, area, mapScale);
		while(tr.hasNext())
			fetchTile(tr.zoom, tr.x, tr.y);
	}
	
	@SneakyThrows
	protected void fetchTile(int zoom, int x, int y)
	{
		/*
		 * The tile may already have been loaded since it was queued
		 */
		long key = tileKey(zoom, x, y);
		
		Object current = tiles.get(key);
		if(current != null && current != placeholder)
			return;
		if(current == null)
			tiles.put(key, placeholder);
		
		Object tile = loadTile(zoom, x, y);
		// On failure the placeholder stays, so enqueueArea will not queue this tile again until
		// clearMemory, or a retainArea leaving it out, drops the key.
		if(tile == null)
			throw new Exception("could not load tile (" + zoom + "," + x + "," + y
					+ ")");
		
		synchronized(tiles)
		{
			tiles.put(key, tile);
		}
	}
	
	public boolean isBusy()
	{
		// Counts only queued tiles, not one the loader has already taken and is fetching.
		return loader != null && !loader.queue.isEmpty();
	}
	
	public void flushQueue()
	{
		if(loader != null)
		{
			loader.drainQueue();
		}
	}
	
	public void retainArea(BoundingBox area, double mapScale)
	{
		LongHashtable nTiles = new LongHashtable();
		
		synchronized(tiles)
		{
			// Keeps only entries in the area's range at this scale's zoom, placeholders included;
			// tiles at every other zoom are dropped.
			TileRange tr = new TileRange(this, area, mapScale);
			while(tr.hasNext())
			{
				long key = tileKey(tr.zoom, tr.x, tr.y);
				
				Object current = tiles.get(key);
				if(current != null)
					nTiles.put(key, current);
			}
			
			Log2.info("TileLoader.clearMemory(): " + tiles.size() + " -> "
					+ nTiles.size());
			tiles = nTiles;
		}
	}
	
	public void clearMemory()
	{
		synchronized(tiles)
		{
			tiles = new LongHashtable();
		}
	}
	
	public void stopLoader()
	{
		if(loader != null)
			loader.interrupt();
	}
}
