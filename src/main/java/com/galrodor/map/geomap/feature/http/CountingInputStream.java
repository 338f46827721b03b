/*
 * Wraps another input stream and counts the bytes actually delivered through its read and skip
 * calls, passing every other call straight to the wrapped stream.
 */
package com.galrodor.map.geomap.feature.http;

import java.io.IOException;
import java.io.InputStream;

class CountingInputStream extends InputStream {
  InputStream in = null;
  int count = 0;

  public CountingInputStream(InputStream in) {
    this.in = in;
  }

  public int getCount() {
    return count;
  }

  public int read() throws IOException {
    int b = in.read();
    // End of stream (-1) is not counted.
    if (b != -1) count++;
    return b;
  }

  public int available() throws IOException {
    return in.available();
  }

  public void close() throws IOException {
    in.close();
    in = null;
  }

  public synchronized void mark(int readlimit) {
    in.mark(readlimit);
  }

  public boolean markSupported() {
    return in.markSupported();
  }

  public int read(byte[] b) throws IOException {
    int n = in.read(b);
    // Only positive results add, so -1 at end of stream and 0 for an empty buffer leave the count
    // alone.
    if (n > 0) count += n;
    return n;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    int n = in.read(b, off, len);
    if (n > 0) count += n;
    return n;
  }

  public synchronized void reset() throws IOException {
    // The count is not rewound, so bytes read again after a reset are counted again.
    in.reset();
  }

  public long skip(long n) throws IOException {
    // Skipped bytes count as consumed, the same as read ones.
    int c = (int)in.skip(n);
    count += c;
    return c;
  }
}
