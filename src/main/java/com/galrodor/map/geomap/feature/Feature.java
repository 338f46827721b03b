/*
 * Holds one map feature: its source collection name, id, type string, geometry, property set,
 * optional per-segment properties and a bitmask of FLAG_ values. The flag helpers set and clear
 * bits, and the editing and level methods read them. A level is stored in the property set under
 * PROPERTY_KEY_LEVEL as an IntHolder, with FLAG_HAS_LEVEL marking that one is present, so flag and
 * entry agree only when the level is changed through setLevel.
 */
package com.galrodor.map.geomap.feature;

import com.galrodor.map.geomap.feature.props.ArrayPropertySet;
import com.galrodor.map.geomap.feature.props.EmptyPropertySet;
import com.galrodor.map.geomap.feature.props.PropertySet;
import com.galrodor.map.geomap.geo.shape.EmptyShape;
import com.galrodor.map.geomap.geo.shape.PointListShape;
import com.galrodor.map.geomap.geo.shape.Shape;
import com.galrodor.map.geomap.util.holder.IntHolder;

public class Feature 
{
        /**
         * The name of the source feature collection.
         */
    public String source = null;

        /**
         * The unique-ID of this feature within it's feature collection.
         */
    public static final long NO_ID = -1;
    public long id = NO_ID;

        /**
         * The type string of this feature.
         */
    public String type = null;
        
        /**
         * The feature's geometry.
         */
    public Shape shape = null;
    
        /**
         * The feature's property set.
         */
    public PropertySet properties = null;
    
        /**
         * Optional feature's properties for each segment.
         * This may be null.
         */
    public PropertySet[] segmentProperties = null;
    
    /**
     * Bitmask of the FLAG_ constants below; each is a distinct power of two, so several combine,
     * e.g. CHANGEABLE|SHAPE_CHANGED is 5.
     */
    public int flags = 0;
    
        public static final int FLAG_CHANGEABLE = 1;
        public static final int FLAG_PROPERTIES_CHANGED = 2;
        /**
         * Warning: changing geometry is currently only supported by PointListShape
         */
        public static final int FLAG_SHAPE_CHANGED = 4;
        public static final int FLAG_HAS_LEVEL = 8;
        public static final int FLAG_MARKED = 16;
    
//------------------------------------------------------------ constructors --
    
    public Feature()
    {
        // The shape and properties start as the shared empty instances, so they are non-null on a
        // new feature; setLevel swaps the empty set out before writing into it.
        this.shape = EmptyShape.EMPTY;
        this.properties = EmptyPropertySet.INSTANCE;
        this.id = NO_ID;
    }

//---------------------------------------------------------------- toString --

    public String toString()
    {
        String result = "";
        result += "id: " + id + "\n";
        result += "type: " + type + "\n";
        result += "flags: 0x" + Integer.toHexString(flags) + "\n";
        result += "properties: " + properties + "\n";
        result += "geometry: " + shape + "\n";
        return result;
    }
    
//-------------------------------------------------- flag - manipulation (2) --

        public void setFlags( int flag )
        {
            // ORs the bits in and leaves others alone: flags 1 with setFlags(4) becomes 5.
            flags = flags | flag;
        }
        
        public void removeFlags( int flag )
        {
            // Clears only the given bits: flags 5 with removeFlags(4) becomes 1.
            flags = flags & ~flag;
        }
        
//------------------------------------------------------------ is_editing (2) --
        
        public boolean isChangeable()
        {
            // A shape other than PointListShape makes this false even when FLAG_CHANGEABLE is set.
            return ((flags & FLAG_CHANGEABLE) != 0) && (shape instanceof PointListShape);
        }
        
            public boolean changed()
            {
                return ( (flags & (FLAG_PROPERTIES_CHANGED | FLAG_SHAPE_CHANGED)) != 0 );
            }

//--------------------------------------------------------------- level (2) --

        public static final String PROPERTY_KEY_LEVEL = "level";

        public int getLevel()
        {
            // Without FLAG_HAS_LEVEL the property set is not read, so a level entry written some
            // other way is ignored and 0 is returned.
            if ( ((flags & FLAG_HAS_LEVEL) == 0) || (properties == null))
                return 0;
            Object property = properties.getProperty(PROPERTY_KEY_LEVEL);
            if (property == null)
                return 0;
            // The entry must be an IntHolder, as setLevel stores it; any other type fails the
            // cast.
            return ((IntHolder)property).value;
        }
        
        public void setLevel( int lv )
        {
            // Level 0 means no level: the flag is cleared and the entry removed, so getLevel gives
            // 0 either way.
            if (lv == 0)
            {
                removeFlags(FLAG_HAS_LEVEL);
                if (properties != null)
                    properties.removeProperty(PROPERTY_KEY_LEVEL);
            }
            else
            {
                setFlags(FLAG_HAS_LEVEL);
                if ((properties == null) || (properties instanceof EmptyPropertySet))
                    properties = new ArrayPropertySet();
                IntHolder level = new IntHolder();
                level.value = lv;
                properties.setProperty(PROPERTY_KEY_LEVEL,level);
            }
        }
        
//---------------------------------------------------------------------------

}
