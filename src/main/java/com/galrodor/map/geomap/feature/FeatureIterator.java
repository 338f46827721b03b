/*
 * Walks all features in a collection's identity table, returning each element its enumeration
 * yields; callers stop on null.
 */
package com.galrodor.map.geomap.feature;

import java.util.Enumeration;

class FeatureIterator implements FeatureIterator2
{
    Enumeration enumeration = null;

        public FeatureIterator( FeatureCollection fc )
        {
            this.enumeration = fc.feature_identity_directory.elements();
        }

        public Feature next() 
	{
	    return (Feature)enumeration.nextElement();
	}
}
