package com.galrodor.map.geomap.geo.tile.cache;

import com.galrodor.map.geomap.hashtable.IntHashtable;

/**
 * Two generations: get reads only current and put writes only previous. A block put is not found
 * until the next rotate().
 */
public class TileCache
{
    /** Maximum number of elements stored per cycle. */ 
    protected int capacity = 0;
    
    /** Number of elements stored since the last rotation. */
    protected int size = 0;
    
    /** Blocks that are looked up by get. */
    protected IntHashtable current  = new IntHashtable();
    
    /** Blocks stored by put; they become the looked-up blocks on the next rotation. */
    protected IntHashtable previous = new IntHashtable();
    
    
    
    /** Creates a new cache with a given capacity. 
        @param capacity The maximum number of elements stored per cycle. When this number is reached, further elements are not added to the cache. */
    public TileCache (int capacity)
    {   this.capacity = capacity;
    }




    /** Fetches a tile block from the cache.
        @param offset   The offset of the tile block in the source is it's id.
        @return         The block found, or <code>null</code> if the block was not present in the cache. */
    public TileBlock get (int offset)
    {   return (TileBlock)current.get (offset);
    }
    
    /** Makes a tile block available in the cache. */
    public void put (int offset, TileBlock block)
    {   if (size < capacity)
        {   size ++;
            previous.put (offset, block);
        }	
    }
    
    /** Swaps the looked-up and the stored blocks and starts a new cycle. */
    public void rotate ()
    {   IntHashtable tmp = current;
        // The old lookup table becomes previous without being cleared, so its entries return on
        // the next rotate unless clear() ran first.
        current = previous;
        previous = tmp; 
        size = 0;
    }
    
    /** Clears the used cache. */
    public void clear ()
    {   current.clear();
    }
    
    /** Clears the data in the cache. */
    public void reset ()
    {   current = new IntHashtable();     
	    previous = new IntHashtable();
	    size = 0;
    }
};
