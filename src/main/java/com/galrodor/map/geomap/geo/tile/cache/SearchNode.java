/*
 * A pending tile-tree search entry: bounds, tile id, size value and leaf flag.
 */
package com.galrodor.map.geomap.geo.tile.cache;

public class SearchNode
{
    public SearchNode next = null;

    public int minX;
    public int minY;
    public int maxX;
    public int maxY;
    public int index;

    public int tileId;

    public boolean leaf = false;
};
