/*
 * Adapts an Enumeration of features to FeatureIterator2, returning null once the enumeration has
 * no more elements.
 */
package com.galrodor.map.geomap.feature;

import java.util.Enumeration;

class EnumerationFeatureIterator implements FeatureIterator2
{
	Enumeration enumeration = null;

	public EnumerationFeatureIterator(Enumeration enumeration)
	{
		this.enumeration = enumeration;
	}
	public Feature next()
	{
		if(!enumeration.hasMoreElements()) return null;
		return (Feature)enumeration.nextElement();
	}
}
