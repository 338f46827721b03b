/*
 * Daemon worker that takes tile positions from a TaskQueue and loads each through the cache's
 * fetchTile, so loading stays off the calling thread; enqueue adds positions and drainQueue
 * discards pending ones.
 */
package com.galrodor.map.geomap.layout.street.tile;

import com.galrodor.debug.Log2;
import com.galrodor.map.geomap.util.task.TaskQueue;

class TileLoadThread extends Thread
{
	TileCache			cache		= null;
	TaskQueue			queue		= new TaskQueue();
	
	public TileLoadThread(TileCache cache)
	{
		super("TileLoaderThread");
		this.setDaemon(true);
		
		this.cache = cache;
	}
	
	public void drainQueue()
	{
		/*
		 * Removes every queued tile and its placeholder from the cache.
		 */
		synchronized(queue)
		{
			try
			{
				while(!queue.isEmpty())
				{
					TileIndex ti = (TileIndex)queue.dequeue();
					
					long key = cache.tileKey(ti.zoom, ti.x, ti.y);
					
					cache.tiles.remove(key);
				}
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public void enqueue(int zoom, int x, int y)
	{
		TileIndex ti = new TileIndex();
		ti.x = x;
		ti.y = y;
		ti.zoom = zoom;
		
		queue.enqueue(ti);
	}
	
	@Override
	public void run()
	{
		while(true)
		{
			TileIndex ti;
			try
			{
				// An interruption while dequeuing ends the thread; stopLoader causes one.
				ti = (TileIndex)queue.dequeue();
			}
			catch(InterruptedException e)
			{
				return;
			}

			try
			{
				cache.fetchTile(ti.zoom, ti.x, ti.y);
			}
			catch(Exception e)
			{
				// An interruption thrown out of fetchTile also ends the thread; any other failure
				// is logged and the loop goes on to the next tile.
				if(e instanceof InterruptedException)
					return;
				
				Log2.warning("Warning: could not load tile ("
								+ ti.zoom + "," + ti.x + "," + ti.y
								+ ") (" + e.getMessage() + ")");
			}
		}
	}
}
