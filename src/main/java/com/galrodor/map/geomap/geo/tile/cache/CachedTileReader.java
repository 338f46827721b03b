package com.galrodor.map.geomap.geo.tile.cache;

import com.galrodor.debug.Log2;
import com.galrodor.map.geomap.geo.tile.ShapeQuery;
import com.galrodor.map.geomap.geo.tile.TileReader;
import com.galrodor.map.geomap.util.ByteBuffer;

/** This reader provides access to the tiles of a CachedTileSource. */
class CachedTileReader extends TileSearch implements TileReader

{
    /** Creates a new reader. */
    public CachedTileReader (int[] filter, CachedTileSource source)
    {   super (filter, source);    
    }



    /** Reads the next tile into the buffer.

        @param query    If non-null, receives the minimum and maximum X and Y coordinates of the tile read.

        @return         The id of the tile read into the buffer, or a negative id if no tile is left or it could not be read. */
    public long read (ByteBuffer buffer, ShapeQuery query)
    {   SearchNode node = nextLeaf (query);
        // null covers both the end of the tree and an unreadable block, so both return -1.
        if (node == null)
            return -1;
        
        // The tile id is the byte offset of the tile. node.index is its byte length taken from the
        // parent block.
        try {  source.source.seek (node.tileId);
               buffer.readFully (source.source,  node.index);
           }
        catch (Exception e)
        {   Log2.error ("could not read from "+ source.source, e);
            return -1;
        }

        return node.tileId;
    }
};
