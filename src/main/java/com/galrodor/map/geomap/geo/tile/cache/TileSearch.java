/*
 * Walks a tile tree depth-first with an explicit stack, handing out one leaf per nextLeaf call.
 * Each call pops nodes: a leaf is returned, while an inner node's block is fetched from the source
 * and its entries that pass the selection, box filter and minimum-size tests are pushed, then
 * reversed so the first entry is popped first. Entry ids are running offsets from the block's base
 * index. The stack starts with one inner root node at the source's root offset.
 */
package com.galrodor.map.geomap.geo.tile.cache;

import com.galrodor.map.geomap.util.list.ObjectList;
import com.galrodor.map.geomap.geo.tile.ShapeQuery;

public class TileSearch
{
    /** The tile file where all the operations are performed. */
    protected TileSource source = null;

    protected int limit = 0;


    /** A boundary-point coordinate filter,  len/4 boxes as xmin, ymin, xmax, ymax. */
    protected int[] filter = null;

    /**
     * An entry is skipped only when it is narrower than minWidth and also shorter than minHeight.
     */
    protected int minWidth  = 0;
    protected int minHeight = 0;

    /**
     * When non-null, an entry is kept only if some value lies in its id range [id, id + size).
     */
    protected long selection[] = null;


    int count = 0;


    /** Holds the current location in the file during a search. */
    protected ObjectList  stack = new ObjectList();


    /** Class used to search through the tile tree for a given tile index buffer. */
    public TileSearch (int[] filter, TileSource source)
    {   source.resetStats();

        this.filter = filter;
        this.minWidth = 0;
        this.minHeight = 0;
        this.source = source;

        // Root seed: not a leaf, with the root block offset as tile id, so the first pop reads the
        // root block.
        SearchNode node = new SearchNode();
        node.tileId = source.minSize;
        node.leaf = false;
        stack.add (node);
    }



    /** Class used to search through the tile tree for a given tile index buffer. */
    public TileSearch (int[] filter, int minWidth, int minHeight, long[] selection, TileSource source)
    {   source.resetStats();

        this.filter = filter;
        this.minWidth = minWidth;
        this.minHeight = minHeight;
        this.selection = selection;
        this.source = source;

        SearchNode node = new SearchNode();
        node.tileId = source.minSize;
        node.leaf = false;
        stack.add (node);
    }



    /**
     * Returns the next leaf with its bounds copied into query, or null when the stack is empty or
     * a block cannot be read.
     */
    protected SearchNode nextLeaf (ShapeQuery query)
    {   while (true)
        {   if (stack.size == 0)
                return null;    // eof

            // The popped slot keeps its object, and the first child pushed below reuses it, so
            // node's fields must be read before that loop.
            SearchNode node = (SearchNode)stack.elements[--stack.size];

            if (node.leaf)
            {   if (query != null)
                {    query.minX = node.minX;
                     query.minY = node.minY;
                     query.maxX = node.maxX;
                     query.maxY = node.maxY;
                }
                return node;
            }

            TileBlock block = null;
            if (source.cacheEnabled  &&  node.next != null)
                block = source.getBlock (node.tileId,  node.minX,  node.minY);
            else
                block = source.getBlock (node.tileId,  0,  0);

            if (block == null)
                return null;

            // Entry i starts at baseIndex plus all earlier sizes; e.g. base 100 and sizes 10, 20
            // give ids 100 and 110.
            int iValue = block.baseIndex;
            int size = 0;

            int iStack = stack.size;

            // Room for every entry, so elements[stack.size] below is always a valid index.
            stack.ensureCapacity (stack.size + block.count);

            for (int i=0; i<block.count; i++)
            {   iValue += size;
                size = block.values[i];

                if (selection != null)
                {   int j;
                    for (j=0;  j < selection.length;  j++)
                    {   long v = selection[j];
                        if (iValue <= v  &&  v < iValue+size)
                            break;
                    }
                    if (j >= selection.length)
                        continue;           // not selected
                }

                int blockMinX = block.xStarts[i];
                int blockMinY = block.yStarts[i];
                int blockMaxX = block.xEnds[i];
                int blockMaxY = block.yEnds[i];

                if (filter != null)
                {   int j = 0;
                    // Inclusive overlap with any box; e.g. box 0,0,10,10 keeps an entry from x 10
                    // to 20 that touches it at x 10.
                    for (;  j < filter.length;  j+=4)                        
                        if (filter[j] <= blockMaxX  &&  filter[j+1] <= blockMaxY  &&  filter[j+2] >= blockMinX  &&  filter[j+3] >= blockMinY)
                            break;

                    if (j >= filter.length)
                        continue;           // outside bounding box
                }

                if (blockMaxX-blockMinX < minWidth  &&  blockMaxY-blockMinY < minHeight)
                    continue;   // node too small

                SearchNode child = (SearchNode)stack.elements[stack.size];
                if (child == null)
                {   child = new SearchNode();
                    stack.elements[stack.size] = child;
                }
                stack.size ++;

                child.leaf  = block.leaf;
                // The size becomes the byte length the reader reads after seeking to tileId.
                child.index = size;
                child.tileId = iValue;
                child.minX = blockMinX;
                child.minY = blockMinY;
                child.maxX = blockMaxX;
                child.maxY = blockMaxY;
            }
            
            // reverse the order of the new children on the stack so
            // that the first child of the block is popped first
            //
            int len = (stack.size - iStack) / 2;
            // With three new children len is 1: first and last swap, the middle one stays.
            int max = stack.size - 1;
            for (int i=0;  i<len;  i++)
            {   Object tmp = stack.elements[iStack+i];
                stack.elements[iStack+i] = stack.elements[max - i];
                stack.elements[max - i] = tmp;
            }

            node.next = null;
        }
    }
};
