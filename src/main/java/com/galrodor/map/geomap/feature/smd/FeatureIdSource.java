package com.galrodor.map.geomap.feature.smd;

import com.galrodor.map.geomap.util.io.ByteReader;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.geo.tile.ShapeQuery;
import com.galrodor.map.geomap.geo.tile.TileReader;
import com.galrodor.map.geomap.geo.tile.cache.CachedTileSource;
import com.galrodor.map.geomap.geo.tile.cache.SearchNode;
import com.galrodor.map.geomap.geo.tile.cache.TileSearch;
import com.galrodor.map.geomap.util.ByteBuffer;

class FeatureIdSource extends TileSearch implements TileReader {
	ByteReader source2;
	FeatureCollection collection;
	long idOffset = 0;
	
	public FeatureIdSource(int tileList[], int headerSize, int tileSize, long[] tileRefs, CachedTileSource source, FeatureCollection collection, long offset2) {
		super(tileList, headerSize, tileSize, tileRefs, source);
		this.collection = collection;
		this.source2 = source.getSource();
		this.idOffset = offset2;
	}
		
public long read(ByteBuffer buffer, ShapeQuery query) { // must skip if already loaded into collection
		SearchNode leaf;
		while (true) {
			if ((leaf = nextLeaf(query)) == null) {
				return -1;
			}
			if (collection != null) {
				Feature feature = collection.getFeature(leaf.tileId + idOffset);
				if (feature != null) {
					continue;
				}
			}
			try {
				source2.seek(leaf.tileId);
				buffer.readFully(source2, leaf.index);
				return leaf.tileId + idOffset;
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			return -1;
		}
	}
}
