package com.galrodor.map.geomap.geo.tile;

import com.galrodor.map.geomap.util.ByteBuffer;

/** Provides access to tile data.
    <P>
    Each call of the read method moves to the next tile.
    <BR>
    If no tile is left, the read method returns a negative tile id.
*/
public interface TileReader
{   /** Reads the next tile into the buffer.

        @param query    If non-null, receives the minimum and maximum X and Y coordinates of the tile read.

        @return         The id of the tile read into the buffer, or a negative id if no tile is left or it could not be read. */
    public long read (ByteBuffer buffer, ShapeQuery query);
}
