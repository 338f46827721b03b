/*
 * Packs a DoubleGeometry into a byte buffer as scaled integer coordinates and unpacks it again,
 * serving both its points and its bounds through Shape. encode writes a header (reference point,
 * extent, point count), then run-length type bytes and coordinate deltas for each point.
 * getBoundingBox reads only the header, while getGeometry reads everything. Both readers restart
 * at pos 0 and multiply by the scale field, so that field must hold the scale used when encoding.
 */
package com.galrodor.map.geomap.geo.shape;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.util.ByteBuffer;
import com.galrodor.map.geomap.varint.BufferVarInt;

public class CompressedShape extends ByteBuffer implements Shape
{
    /**
     * Grid size in coordinate units: an encoded value n decodes to n * scale, so x=3.7 with scale
     * 0.5 comes back as 3.5.
     */
    public double scale;

    public CompressedShape() {
        this.scale = 1.0;
    }

    public CompressedShape(double scale, DoubleGeometry geom) {
        encode(scale, geom);
    }

    public void encode(double scale, DoubleGeometry geom) {
        reset();
        this.scale = scale;
        double boxX = Double.MAX_VALUE;
        double boxY = Double.MAX_VALUE;
        double boxMaxX = -Double.MAX_VALUE;
        double boxMaxY = -Double.MAX_VALUE;
        for(int i=0;i<geom.size;i++)
        {
            double x = geom.x[i];
            double y = geom.y[i];
            if (x < boxX)
                boxX = x;
            if (y < boxY)
                boxY = y;
            if (x > boxMaxX)
                boxMaxX = x;
            if (y > boxMaxY)
                boxMaxY = y;
        }
        // Coordinates are divided by scale and truncated toward zero. With scale 0.5, x=3.7
        // becomes 7. The reference point is rounded down, so it stays below negative minima too.
        int refX = (int)Math.floor(boxX / scale);
        int refY = (int)Math.floor(boxY / scale);

        // header: reference point, extent and number of points
        BufferVarInt.writeSignedInt(this, refX);
        BufferVarInt.writeSignedInt(this, refY);
        // The extent counts grid steps from the reference to the truncated maximum; getBoundingBox
        // adds one more step when it rebuilds the box.
        BufferVarInt.writeUnsignedInt(this, (int)(boxMaxX / scale)-refX);
        BufferVarInt.writeUnsignedInt(this, (int)(boxMaxY / scale)-refY);
        BufferVarInt.writeUnsignedInt(this, geom.size);

        int endTypes = 0;
        int oldX,oldY,newX,newY;
        byte type;
        oldX = refX;
        oldY = refY;
        for(int i=0;i<geom.size;i++)
        {
            // runs of equal types are written once, with the high bit set and a run length
            if (i == endTypes)
            {
                type = geom.types[i];
                endTypes = i+1;
                while (endTypes < geom.size && geom.types[endTypes] == type)
                    endTypes++;
                if (endTypes == i+1)
                    writeRawByte(type);
                else
                {
                    // The decoder reads a set high bit as the run flag, so types must stay within
                    // 0..127. Example: types A,C,C,C,D are written as A, then C|0x80 with length
                    // 3, then D.
                    writeRawByte(type | 0x80);
                    BufferVarInt.writeUnsignedInt(this, endTypes - i);
                }
            }

            // coordinates are stored as deltas to the previous point
            newX = (int)(geom.x[i] / scale);
            newY = (int)(geom.y[i] / scale);
            BufferVarInt.writeSignedInt(this, newX - oldX);
            BufferVarInt.writeSignedInt(this, newY - oldY);
            oldX = newX;
            oldY = newY;
        }
        trim();
    }

    public void getBoundingBox(BoundingBox bbox)
    {
        pos = 0;
        byte b;
        int oldX,oldY,width,height;
        oldX = 0;
        oldY = 0;
        width = 0;
        height = 0;
        do
        {
          // Variable-length ints are read most significant seven-bit group first, and a set high
          // bit means another byte follows, so 0x82 0x2C reads as 2*128+44 = 300.
          b = buf[pos++];
          oldX = ((oldX << 7) | (0x7f & b));
        }
        while ((b & 0x80) == 0x80);

       // zigzag decoding of a signed value
       oldX = ((oldX & 1) == 1) ? ~(oldX >>> 1) : oldX >>> 1;


        do
        {
          b = buf[pos++];
          oldY = ((oldY << 7) | (0x7f & b));
        }
        while ((b & 0x80) == 0x80);

       oldY = ((oldY & 1) == 1) ? ~(oldY >>> 1) : oldY >>> 1;

        do
        {
          b = buf[pos++];
          width = ((width << 7) | (0x7f & b));
        }
        while ((b & 0x80) == 0x80);
        do
        {
          b = buf[pos++];
          height = ((height << 7) | (0x7f & b));
        }
        while ((b & 0x80) == 0x80);


        bbox.x = oldX * scale;
        bbox.y = oldY * scale;
        // The +1 covers the last grid cell, because the maximum was truncated. Example with scale
        // 0.5 and x from 1.2 to 3.7: the reference is 2 and the extent is 7-2 = 5, so x = 1.0 and
        // dx = 8*0.5-1.0 = 3.0, which spans 1.0 to 4.0.
        bbox.dx = ((oldX+width+1)*scale)-bbox.x;
        bbox.dy = ((oldY+height+1)*scale)-bbox.y;

    }


    /**
     * Rebuilds every point from the header reference plus the running deltas; the results are
     * whole multiples of scale, not the doubles that were encoded.
     */
    public void getGeometry(DoubleGeometry geom)
    {
        pos = 0;
        byte b;
        int size = 0;
        byte type = 0;
        int startTypes = 0;
        int oldX,oldY,newX,newY;

        oldX = 0;
        oldY = 0;
        do
        {
          b = buf[pos++];
          oldX = ((oldX << 7) | (0x7f & b));
        }
        while ((b & 0x80) == 0x80);

       oldX = ((oldX & 1) == 1) ? ~(oldX >>> 1) : oldX >>> 1;

        do
        {
          b = buf[pos++];
          oldY = ((oldY << 7) | (0x7f & b));
        }
        while ((b & 0x80) == 0x80);

       oldY = ((oldY & 1) == 1) ? ~(oldY >>> 1) : oldY >>> 1;

        // skip the stored extent
        do
        {
          b = buf[pos++];
        }
        while ((b & 0x80) == 0x80);
        do
        {
          b = buf[pos++];
        }
        while ((b & 0x80) == 0x80);


        do
        {
          b = buf[pos++];
          size = ((size << 7) | (0x7f & b));
        }
        while ((b & 0x80) == 0x80);

        // The loop writes size entries into x, y and types by index, so setSize must leave arrays
        // at least that long.
        geom.setSize(size);
        for(int i=0;i<size;i++)
        {
            // startTypes is the index at which the next type byte is due; points inside a run
            // reuse the last type without reading anything.
            if (i == startTypes)
            {
                type = buf[pos++];
                if ((type & 0x80) == 0)
                    startTypes++;
                else
                {
                    // Clearing the flag recovers the type. The length that follows counts this
                    // point too, so startTypes jumps past the whole run.
                    type &= 0x7f;
                    int len = 0;
                    do
                    {
                      b = buf[pos++];
                      len = ((len << 7) | (0x7f & b));
                    }
                    while ((b & 0x80) == 0x80);


                    startTypes += len;
                }
            }
            geom.types[i] = type;


            newX = 0;
            do
            {
              b = buf[pos++];
              newX = ((newX << 7) | (0x7f & b));
            }
            while ((b & 0x80) == 0x80);

            newX = ((newX & 1) == 1) ? ~(newX >>> 1) : newX >>> 1;
            newX += oldX;

            newY = 0;
            do
            {
              b = buf[pos++];
              newY = ((newY << 7) | (0x7f & b));
            }
            while ((b & 0x80) == 0x80);

            newY = ((newY & 1) == 1) ? ~(newY >>> 1) : newY >>> 1;
            newY += oldY;

            geom.x[i] = newX * scale;
            geom.y[i] = newY * scale;

            oldX = newX;
            oldY = newY;
        }
    }
}
