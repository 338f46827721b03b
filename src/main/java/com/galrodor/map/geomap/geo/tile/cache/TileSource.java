package com.galrodor.map.geomap.geo.tile.cache;

import com.galrodor.debug.Log2;
import com.galrodor.map.geomap.util.io.ByteReader;
import com.galrodor.map.geomap.util.ByteBuffer;

/**
 * Reads tree blocks from a byte source, optionally through a TileCache, and counts requests and
 * cache hits.
 */
public class TileSource
{
    /** The tile file where all the operations are performed. */
    protected ByteReader source = null;

    protected int blockSize = 0;

    /** Offset of the root block. */
    protected int minSize = 0;
    protected boolean cacheEnabled = false;

    protected int dataLength = 0;

    protected TileCache cache = null;

    /** Statistics : numbers of calls to getBlock(). */
    protected int requests = 0;

    /** Statistics : numbers of hits in the cache when blocks are requested. */
    protected int hits = 0;

    /** Creates a new tile source that is not associated with a data source. A source must be associated with a data source by calling the {@link #open open} method before tiles can be read. */
    public TileSource ()
    {   
    }


    /** Creates a new TileSource and opens the given data source. */
    public TileSource (ByteReader source,  int blockSize)
    {   open (source, blockSize);
    }
    
    
    
    //
    // open, close
    //
    
    /** Sets the cache that will be used by this source. A null cache is allowed. */
    public void setCache (TileCache cache)
    {   this.cache = cache;   
    }
    

    
    /** Opens a tile data source. The block size also becomes the offset of the root block. */
    public void open (ByteReader source, int blockSize)
    {   this.source = source;
        this.blockSize = blockSize;
        dataLength = source.length();
        // The root block sits at offset blockSize, so the bytes before it are never parsed as a
        // block.
        minSize = blockSize;
    }
    
                
    
    //
    // stats
    //
    
    /** Gets the underlying data source provided at set-up time. */
    public ByteReader getSource ()
    {   return source;
    }

    
    /** Gets the number of resource lookups since the last reset. */
    public int getRequests ()
    {   return requests;
    }

    
    /** Gets the number of cache hits since the last reset. */    
    public int getHits ()
    {   return hits;
    }

    
    /** Resets the statistics collection. */
    public void resetStats ()
    {   requests = 0;
        hits     = 0;
    }
    
                
    
    //
    // reading
    //

    /** Reads a block from file and convert into a TileBlock instance. */
    protected TileBlock readBlock (int seekPos, int xmin, int ymin)
    {   ByteBuffer buffer = ByteBuffer.obtain();
        int end = 0;

        try {  source.seek (seekPos);
			   // Five bytes cover the longest accepted prefix. A block ending within 5 bytes of
			   // the source end fails here and returns null.
			   buffer.readFully (source, 5);
			
			   // variable-length block size, 7 bits per byte, high bit set on all but the last byte
			   int i = 0;
			   int v = 0;
			   for (;; i++)
                  {   if (i >= 5)
                          throw new IllegalArgumentException ("invalid block length at " + seekPos);
                      // The value is big-endian base-128. Example: bytes 0x81 0x05 give (1<<7)|5 =
                      // 133.
                      v =  v << 7  |  buffer.buf[i] & 0x7F;
                      int more = buffer.buf[i] & 0x80;
                      if (more != 0x80) break;
                  }
			
			   // A fifth byte can shift bits into the sign, so negative lengths are rejected as
			   // well as lengths beyond the source.
			   if (v < 0  ||  v > dataLength)
			       throw new IllegalArgumentException ("invalid block length " + v + " at " + seekPos);
			
			   buffer.pos = i + 1;
			   // v now includes the prefix. Example: a 2-byte prefix with length 133 gives end =
			   // 135.
			   v += buffer.pos;
			   buffer.setLength (v);
			   end = v;
			   
			   // The first 5 bytes are already buffered, so only the rest is read.
			   source.read (buffer.buf, 5, v-5);
			}
        catch (Exception e)
        {   Log2.error ("failed to read from "+ source, e);
            buffer.recycle();
            return null;
        }

        // After the prefix come a leaf flag, a child count of 0 to 255, and five varints per
        // child.
        boolean leaf = buffer.readBoolean();
        int count = buffer.readUnsignedByte();
        TileBlock block = new TileBlock (count, leaf);
        // The source now stands just past this block, where child data begins.
        block.baseIndex = source.position();
        
        byte[] buf = buffer.buf;
        int pos = buffer.pos;
        
        for (int i=0; i<count; i++)
        {
        	int v = 0;
            
            for (;; pos++)
            {   if (pos >= end  ||  pos >= buf.length)
                    return invalidBlock (buffer, seekPos);
                v =  v << 7  |  buf[pos] & 0x7F;
                int more = buf[pos] & 0x80;
                if (more != 0x80) break;
            }

            pos++;
            // Starts are offsets from xmin and ymin. Ends are extents added to the starts.
            block.xStarts[i] = v + xmin;

            v = 0;

            for (;; pos++)
            {   if (pos >= end  ||  pos >= buf.length)
                    return invalidBlock (buffer, seekPos);
                v =  v << 7  |  buf[pos] & 0x7F;
                int more = buf[pos] & 0x80;
                if (more != 0x80) break;
            }
            pos++;
            block.yStarts[i] = v + ymin;
            
            v = 0;
            
            for (;; pos++)
            {   if (pos >= end  ||  pos >= buf.length)
                    return invalidBlock (buffer, seekPos);
                v =  v << 7  |  buf[pos] & 0x7F;
                int more = buf[pos] & 0x80;
                if (more != 0x80) break;
            }
            pos++;
            block.xEnds[i] = v + block.xStarts[i];
            
            v = 0;
            
            for (;; pos++)
            {   if (pos >= end  ||  pos >= buf.length)
                    return invalidBlock (buffer, seekPos);
                v =  v << 7  |  buf[pos] & 0x7F;
                int more = buf[pos] & 0x80;
                if (more != 0x80) break;
            }
            pos++;
            block.yEnds[i] = v + block.yStarts[i];
            
            v = 0;
            
            for (;;pos++)
            {   if (pos >= end  ||  pos >= buf.length)
                    return invalidBlock (buffer, seekPos);
                v =  v << 7  |  buf[pos] & 0x7F;
                int more = buf[pos] & 0x80;
                if (more != 0x80) break;
            }
            pos++;
            // One size outside 0..dataLength rejects the whole block.
            if (v < 0  ||  v > dataLength)
                return invalidBlock (buffer, seekPos);
            block.values[i] = v;
        }
        
        buffer.recycle();
        return block;
    }

    /** Reports a block whose contents do not match its declared length and releases the buffer. */
    private TileBlock invalidBlock (ByteBuffer buffer, int seekPos)
    {   Log2.error ("invalid block data at " + seekPos + " in " + source, null);
        buffer.recycle();
        return null;
    }


    
    //
    // getBlock
    //
    
    /** Gets a resource block at a given position. If this block is currently cached, it is retrieved from the cache.
    
        @param  seekPos     Offset to the position in the file where to block starts.

        @return             The retrieved data block. */
    protected TileBlock getBlock (int seekPos, int xmin, int ymin)
    {   requests ++;
    
        TileBlock block = null;
        
        if (cache != null)
        {    block = cache.get (seekPos);
		
        	 // A hit is put again so the block also lands in the table that the next rotate makes
        	 // visible.
        	 if (block != null)
             {    hits ++;
        	      cache.put (seekPos, block);
        	      return block;
             }
        }
        
        block = readBlock (seekPos, xmin, ymin);
        if (block == null)
        	return null;
        
        // Only fully parsed blocks are cached.
        if (cache != null)
            cache.put (seekPos, block);
        
        return block;
    }
};
