/*
 * Enumerates the property keys of a FeatureNameTemplate. With singleKey set it yields that key
 * once, then null; otherwise it yields the entries at odd positions 1, 3, 5 of parts, skipping the
 * keys id, source and type.
 */
package com.galrodor.map.geomap.feature;

import java.util.Enumeration;

class PropertyEnumeration implements Enumeration 
{

    final FeatureNameTemplate owner;
    int index;
    FeatureNameTemplate properties = null;

//----------------------------------------------------------- constructor --

    public PropertyEnumeration(
            FeatureNameTemplate owner,
            FeatureNameTemplate properties)
    {
        this.owner = owner;
        this.index = 1;
        this.properties = properties;
        skipReservedKeys();
    }

//------------------------------------------------ maintain reserved keys --

    protected void skipReservedKeys()
    {
        if (this.properties.singleKey != null)
            return;

        while(index < properties.parts.length)
        {
            String key = properties.parts[index];
            // Compared by reference, so only identical String instances are skipped: parts [a,
            // "id", b, "name"] yields only name.
            if(key == "id" ||
               key == "source" ||
               key == "type")
                index += 2;
            else
                return;
        }
        return;
    }

//------------------------------------------------------------------- next --

    public boolean hasMoreElements()
    {
        if (properties.singleKey != null)
            return index == 1;
        return index < properties.parts.length;
    }

    public Object nextElement()
    {  
        // The key is taken before the index moves on, and reserved keys after it are skipped at
        // once so hasMoreElements stays accurate.
        int i = index;
        index += 2;
        skipReservedKeys();
        if (properties.singleKey != null)
        {
            if (i == 1)
                return properties.singleKey;
            else
                return null;
        }
        return properties.parts[i];
    }
}
