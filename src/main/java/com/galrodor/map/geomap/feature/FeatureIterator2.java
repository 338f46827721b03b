/*
 * Pull-style feature sequence whose next returns null at the end instead of throwing.
 */
package com.galrodor.map.geomap.feature;

public interface FeatureIterator2
{
	public Feature next();
}
