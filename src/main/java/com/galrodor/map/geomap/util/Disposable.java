package com.galrodor.map.geomap.util;

/**
 * An Interface for disposable objects
 */

public interface Disposable {

	/**
	 * Frees resources held by this object; it should not be used afterwards.
	 */
	public void release();
	
}
