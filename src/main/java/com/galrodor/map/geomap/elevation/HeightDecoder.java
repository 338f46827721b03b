/*
 * Expands a delta-coded byte stream into a short array, each output being a running sum times the
 * signed first byte.
 */
package com.galrodor.map.geomap.elevation;

public class HeightDecoder {
  
  // The first byte is a height multiplier, the rest are delta-coded values packed in nibbles and bytes.
  public final static void decode(byte[] data, short[] alt) {
    int clg = 0;
    int cs = 0;

    int ct = 0;
    boolean half = false;
    int p1b = 0xFF & data[ct++];
    for(int i=0;i<alt.length;i++) {
      // A nibble is pending in cs. Below 8 it is a small delta cs-3, 8 to 14 join the next byte's
      // high nibble into a one-byte code, and 15 starts a two-byte delta.
      if(half) {
        if(cs < 8) {
          clg += (cs - 3); half = false;
        }
        else if(cs < 15) {
          p1b = 0xFF & data[ct++];
          clg += ((cs << 4 | (p1b >>> 4)) - 183); cs = p1b & 0xF;
        }
        else {
          p1b = 0xFF & data[ct++];
          clg += (p1b << 8 | (0xFF & data[ct++])); half = false;
        }
      }
      else {
        p1b = 0xFF & data[ct++];
        // For example 0x52 adds 2 now and leaves nibble 2 pending, which adds -1 to the next
        // value.
        if(p1b < 128) {
          clg += ((p1b >>> 4) - 3); cs = p1b & 0xF; half = true;
        }
        else if(p1b < 240) {
          clg += (p1b - 183);
        }
        else {
          p1b = ((p1b & 0xF) << 12) | ((0xFF & data[ct++]) << 4);
          int lo = 0xFF & data[ct++];
          clg += (p1b | (lo >>> 4)); cs = lo & 0xF; half = true;
        }
      }
      alt[i] = (short)(clg * data[0]);
    }
  }

}
