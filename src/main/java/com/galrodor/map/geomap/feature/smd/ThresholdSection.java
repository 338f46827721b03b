package com.galrodor.map.geomap.feature.smd;

import com.galrodor.map.geomap.util.ByteBuffer;
import com.galrodor.map.geomap.util.io.ByteReader;
import com.galrodor.map.geomap.geo.tile.cache.CachedTileSource;

import java.io.IOException;

/**
 *  Class to read tile threshold sections.
 *
 *  Each section starts with a threshold value which decides whether
 *  the section has to be read for a request.
 */

class ThresholdSection extends CachedTileSource
{
	double threshold;

	/**
	 * The section begins with an 8-byte double threshold. Its tile data opens right after, at the
	 * position reached once the threshold is read.
	 */
	public ThresholdSection(ByteReader source, int position) throws IOException
	{
		source.seek(position);

		ByteBuffer buf = new ByteBuffer();
		buf.readFully(source, 8);
		threshold = buf.readDouble();
		open(source, source.position());
	}
}
