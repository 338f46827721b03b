/*
 * Loader state tied to a MicroMapFeatureLoader; update has an empty body and no method here
 * changes either counter.
 */
package com.galrodor.map.geomap.feature.ebmd;

/**
 * Loader state that processes requests.
 */
class EbmdRequestTask extends LoaderState {
	final MicroMapFeatureLoader owner;

	private int retryCount = 0;
	private int attempts = 0;

	EbmdRequestTask(MicroMapFeatureLoader feat) {
		super(feat);
		owner = feat;
	}

	public void update() {
	}

}
