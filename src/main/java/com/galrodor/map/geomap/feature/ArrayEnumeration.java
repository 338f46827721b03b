package com.galrodor.map.geomap.feature;

import java.util.Enumeration;

/**
 * Yields the pattern's keys in array order (none without property pairs); nextElement() past the end throws.
 */
class ArrayEnumeration implements Enumeration 
{
    int index = 0;
    PatternFilter array = null;
    
        public ArrayEnumeration( PatternFilter array )
	{
	    this.array = array;
        }

        public boolean hasMoreElements()
	{
	    return array.keys != null && index < array.keys.length;
	}

        public Object nextElement()
		{
	    return array.keys[index++];
	}
}
