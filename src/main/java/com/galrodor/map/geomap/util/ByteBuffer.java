/*
 * Growable byte array with a cursor (pos) and a data length (limit), used to write and read
 * little-endian values. Writes extend limit through ensureLimit, while reads only advance pos.
 * readFully and copyFrom refill the buffer from position zero. Buffers can be returned to a shared
 * pool with recycle and taken back with obtain.
 */
package com.galrodor.map.geomap.util;

import com.galrodor.map.geomap.util.list.ObjectList;
import com.galrodor.map.geomap.util.io.ByteReader;

import java.io.IOException;
import java.io.OutputStream;

public class ByteBuffer {
  public byte[] buf = null;
  public int limit = 0;
  public int pos = 0;

  public ByteBuffer() {
    buf = new byte[16];
  }

  public ByteBuffer(int len) {
    buf = new byte[len];
  }

  final public void reset() {
    limit = 0;
    pos = 0;
  }

  public final int size() {
    return limit;
  }

  public final void ensureCapacity(int cap) {
    if (buf.length < cap) {
      // Doubles from the current length until cap fits, so length 16 and cap 40 gives 32 then 64;
      // max with 1 covers a zero-length array. Old contents are not carried into the new array.
      int newcap = Math.max(buf.length << 1, 1);
      while (newcap < cap) {
        newcap <<= 1;
      }
      byte[] nbuf = new byte[newcap];
      buf = nbuf;
    }
  }

  /**
   * Ensures that the ByteBuffer contains enough data. In other words, make
   * limit at least len. Check if the capacity of the buffer is large enough, if
   * not, double the capacity (repeatedly if needed).
   * 
   * @param len the required limit
   */
  public final void ensureLimit(int len) {
    if (limit < len) {
      if (buf.length < len) {
        int newcap = Math.max(buf.length << 1, 1);
        while (newcap < len) {
          newcap <<= 1;
        }
        byte[] nbuf = new byte[newcap];
        // Only bytes up to the old limit are copied into the larger array.
        System.arraycopy(buf, 0, nbuf, 0, limit);
        buf = nbuf;

      }
      // Limit only grows here; setLength assigns it afterwards so it can also shrink.
      limit = len;
    }
  }

  public final void trim() {
    if (limit < buf.length) {
      byte[] nbuf = new byte[limit];
      System.arraycopy(buf, 0, nbuf, 0, limit);
      buf = nbuf;
    }
  }

  public final void setLength(int len) {
    ensureLimit(len);
    limit = len;
  }

  public final void writeByte(byte v) {
    ensureLimit(pos + 1);
    buf[pos++] = v;
  }

  public final void writeRawByte(int v) {
    ensureLimit(pos + 1);
    // Keeps only the low 8 bits of v.
    buf[pos++] = (byte) v;
  }

  public final void writeInt(int v) {
    ensureLimit(pos + 4);
    // Little-endian order, so 0x12345678 is written as the bytes 78 56 34 12.
    buf[pos++] = (byte) (v & 0xff);
    buf[pos++] = (byte) (v >>> 8 & 0xff);
    buf[pos++] = (byte) (v >>> 16 & 0xff);
    buf[pos++] = (byte) (v >>> 24 & 0xff);
  }

  public final void writeBytes(byte[] b) {
    ensureLimit(pos + b.length);
    System.arraycopy(b, 0, buf, pos, b.length);
    pos += b.length;
  }

  public final void writeBytesRange(byte[] b, int off, int len) {
    ensureLimit(pos + len);
    System.arraycopy(b, off, buf, pos, len);
    pos += len;
  }

  public final void writeBuffer(ByteBuffer b) {
    writeBytesRange(b.buf, 0, b.limit);
  }

  public final boolean hasRemaining() {
    return pos < limit;
  }

  public final boolean readBoolean() {
    // Only the byte value 1 reads as true; any other value is false.
    return buf[pos++] == 1;
  }

  public final int readUnsignedByte() {
    return buf[pos++] & 0xff;
  }

  public final int readInt() {
    // Reassembles the little-endian order used by writeInt. Pos is not checked against limit, so
    // reading past limit returns old bytes, or throws ArrayIndexOutOfBoundsException at the end of
    // the array.
    return (buf[pos++] & 0xff) | (buf[pos++] & 0xff) << 8 | (buf[pos++] & 0xff) << 16 | (buf[pos++] & 0xff) << 24;
  }

  public final double readDouble() {
    // Eight little-endian bytes form the IEEE 754 bit pattern; masking with 0xffL stops sign
    // extension from reaching the high bits.
    return Double.longBitsToDouble((buf[pos++] & 0xffL) | (buf[pos++] & 0xffL) << 8 | (buf[pos++] & 0xffL) << 16 | (buf[pos++] & 0xffL) << 24 | (buf[pos++] & 0xffL) << 32 | (buf[pos++] & 0xffL) << 40 | (buf[pos++] & 0xffL) << 48 | (buf[pos++] & 0xffL) << 56);
  }

  public final void readFully(ByteReader is, int len) throws IOException {
    if (buf.length < len) {
      ensureCapacity(len);
    }
    pos = 0;
    limit = len;
    // An IOException is raised whenever this single read call returns fewer than len bytes.
    if (is.read(buf, 0, len) < len) {
      throw new IOException("unexpected EOF");
    }
  }

  public final void copyFrom(ByteBuffer is, int len) {
    if (buf.length < len) {
      ensureCapacity(len);
    }
    pos = 0;
    limit = len;
    // Copies from the source's current pos and advances it, so successive calls consume the source
    // in order.
    System.arraycopy(is.buf, is.pos, buf, 0, len);
    is.pos += len;
  }

  @Override
  public final String toString() {
    // Decodes with the platform default charset.
    return new String(buf, 0, limit);
  }
  
  
	public final void writeTo(OutputStream os) throws IOException {
		os.write(buf, 0, limit);
	}
	
	
  
  
  /**
   * A pool of recycled ByteBuffer objects.
   */
  private final static ObjectList pool = new ObjectList();

  /**
   * Add the ByteBuffer to the pool of free buffers.
   */
  public void recycle() {
    synchronized (pool) {
      // Pos and limit are left as they are, so a buffer from obtain keeps its old values until
      // reset.
      pool.add(this);
    }
  }

  /**
   * Obtain a Buffer of bytes.
   */
  public final static ByteBuffer obtain() {
    synchronized (pool) {
      if (pool.size == 0) {
        return new ByteBuffer();
      }
      pool.size--;
      // Takes the last pooled buffer and nulls its slot so the pool holds no extra reference.
      ByteBuffer b = (ByteBuffer) pool.elements[pool.size];
      pool.elements[pool.size] = null;
      return b;
    }
  }

}
