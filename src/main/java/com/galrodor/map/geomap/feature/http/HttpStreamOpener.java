/*
 * Opens connections through HttpURLConnection: a supplied body is written before the response is
 * read, and the response comes back wrapped in a 32 KB buffered stream.
 */
package com.galrodor.map.geomap.feature.http;

import com.galrodor.map.geomap.util.ByteBuffer;
import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.sdf.SdfNode;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpStreamOpener implements HttpStreamFactory {
  final int BUFFER_SIZE = 32*1024;

  public HttpStreamOpener() {}

  /**
   * Takes no configuration; both arguments are ignored.
   */
  public void init(SdfNode node, ResourceSource rs) {}

  public InputStream open(String url, ByteBuffer post) throws IOException {
    URL iurl = new URL(url);
    HttpURLConnection c = (HttpURLConnection)iurl.openConnection();
    c.setAllowUserInteraction(false);
    if(post != null) {
      // Must be set before getOutputStream; sending a body turns the default GET into a POST.
      c.setDoOutput(true);
      OutputStream out = new BufferedOutputStream(c.getOutputStream(), BUFFER_SIZE);
      try {
        post.writeTo(out);
        // Closing flushes the buffered body before the response is requested.
        out.close();
      } catch(IOException e) {
        // On a write failure the stream and connection are closed and the original exception is
        // rethrown.
        try { out.close(); } catch(IOException ignored) {}
        c.disconnect();
        throw e;
      }
    }
    // An HTTP error status surfaces here as an IOException from getInputStream.
    return new BufferedInputStream(c.getInputStream(), BUFFER_SIZE);
  }
}
