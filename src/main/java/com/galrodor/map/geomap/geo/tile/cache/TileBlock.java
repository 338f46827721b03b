/*
 * One decoded tree block: count parallel arrays give each entry's bounds and value, and leaf says
 * whether entries are tiles.
 */
package com.galrodor.map.geomap.geo.tile.cache;

class TileBlock
{
    boolean leaf = false;
    int count    = 0;
    /**
     * Entry i's tile id is baseIndex plus the values of all entries before it.
     */
    int baseIndex = 0;

    int[] xStarts = null;
    int[] yStarts = null;
    int[] xEnds = null;
    int[] yEnds = null;
    int[] values = null;

    TileBlock (int count, boolean leaf)
    {   this.count = count;
        this.leaf = leaf;
        xStarts = new int[count];
        yStarts = new int[count];
        xEnds = new int[count];
        yEnds = new int[count];
        values = new int[count];
    }
};
