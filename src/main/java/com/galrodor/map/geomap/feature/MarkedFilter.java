/*
 * Predicate accepting features with FLAG_MARKED set; clearUpTo uses its instance to keep them.
 */
package com.galrodor.map.geomap.feature;

import com.galrodor.map.geomap.util.Predicate;

class MarkedFilter implements Predicate
{
    public static final MarkedFilter INSTANCE = new MarkedFilter();
    
    public boolean test( Object x )
    {
        return (((Feature)x).flags & Feature.FLAG_MARKED) != 0;
    }
}
