/*
 * Opens an input stream for a URL, sending the given buffer as the request body when it is
 * non-null.
 */
package com.galrodor.map.geomap.feature.http;

import com.galrodor.map.geomap.util.ByteBuffer;

import java.io.IOException;
import java.io.InputStream;

public interface HttpStreamFactory extends com.galrodor.map.geomap.sdf.SdfInitializable {
    public InputStream open(String url, ByteBuffer post) throws IOException;
}
