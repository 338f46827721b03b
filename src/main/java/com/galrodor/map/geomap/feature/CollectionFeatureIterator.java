/*
 * Chains the filtered iterators of every collection in a database into one sequence. The
 * collection enumeration is taken once, at construction, and next returns null after the last
 * collection is exhausted.
 */
package com.galrodor.map.geomap.feature;

import java.util.Enumeration;

class CollectionFeatureIterator implements FeatureIterator2
{
	FeatureDatabase database = null;
	BoundedFeatureFilter[] filters = null;
	Enumeration collectionEnum = null;
	FeatureIterator2 current = null;

	public CollectionFeatureIterator(FeatureDatabase database, BoundedFeatureFilter[] filters)
	{
		this.database = database;
		this.filters = filters;
		collectionEnum = database.collections.elements();
	}
	public Feature next() 
	{
		while(true)
		{
			if(current != null)
			{
				Feature feature = current.next();
				if(feature != null) return feature;
			}
			// When the current collection is exhausted, the loop moves to the next one. A
			// collection yielding nothing just loops on to the one after it.
			current = null;

			if(!collectionEnum.hasMoreElements()) return null;
			FeatureCollection collection = (FeatureCollection)collectionEnum.nextElement();
			current = collection.getFeatures(filters);
		}
	}
}
