/*
 * Holds request state for a MicroMapFeatureLoader: a hashtable cache, a pending vector, a counter
 * and a reusable record.
 */
package com.galrodor.map.geomap.feature.ebmd;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Request cache state.
 */
class EbmdRequestCache extends LoaderState {
	final MicroMapFeatureLoader owner;

	Hashtable cache = new Hashtable();
	Vector pending = new Vector();
	int count = 0;

	FeatureRecord state = new FeatureRecord();

	EbmdRequestCache(MicroMapFeatureLoader feat) {
		super(feat);
		// Keeps a typed reference to the owning loader.
		owner = feat;
	}

}
