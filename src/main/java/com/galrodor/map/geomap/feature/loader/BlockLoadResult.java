/*
 * Holds the outcome of loading one FeatureLoadBlock: the block, a numeric error code that defaults
 * to 0, and an optional exception.
 */
package com.galrodor.map.geomap.feature.loader;

public class BlockLoadResult {
	public int errorCode = 0;
	public FeatureLoadBlock block = null;
	public Exception error = null;

	public BlockLoadResult() { super(); }
	
	public BlockLoadResult(FeatureLoadBlock block, int errorCode) {
		this.block = block;
		this.errorCode = errorCode;
	}

	/**
	 * Every exception result gets error code 5.
	 */
	public BlockLoadResult(FeatureLoadBlock block, Exception error) {
		this.block = block;
		this.errorCode = 5;
		this.error = error;
	}

}
