package com.galrodor.map.geomap.geo.tile.cache;

import com.galrodor.map.geomap.util.io.ByteReader;
import com.galrodor.map.geomap.geo.tile.TileReader;

/** A tile source that provides readers of the type CachedTileReader. */
public class CachedTileSource extends TileSource
{
    /** Creates a new CachedTileSource.
        This constructor creates an empty source that can be opened later using the {@link #open open} method. */
    public CachedTileSource ()
    {
    }
    
    /** Creates a new CachedTileSource and opens the given data source. */
    public CachedTileSource (ByteReader source,  int blockSize)
    {   super (source, blockSize);
    }


    
    /** Creates a reader to access the tiles. */
    public TileReader createReader (int[] filter)
    {   return new CachedTileReader (filter, this);
    }
};
