/*
 * Describes which features to select: an optional type, a list of key=value property entries and a
 * flag mask. A pattern starts empty, is parsed from text by setPattern or is copied from another;
 * matches tests a feature against the type and entries, and getIdString and toString render it as
 * text. Only the first property_patterns_size array slots are in use.
 */
package com.galrodor.map.geomap.feature;

import com.galrodor.map.geomap.feature.props.PropertyEntry;
import com.galrodor.sdf.util.PooledTokenizer;

import java.util.Vector;

public class FeaturePattern
{
    /**
     * A set of properties to match.
     * When a feature matches, each proterty-name taken from this set
     * must also be contained in the feature's properties.
     */
    public PropertyEntry[] property_patterns = null;
    /**
     * The array can be longer than this count, since it is never reallocated smaller.
     */
    public int property_patterns_size = 0;

    /**
     * The feture-type will the compared by equals() or
     * null when no type should be matched.
     */
    public String type_pattern = null;

    /**
     * The flag_pattern that must match 
     * feature.flags.
     * This may also be 0.
     */
    public int flag_pattern = 0;

//-------------------------------------------------------- constructors --

    public FeaturePattern()
    {
    }

    public FeaturePattern( String iString )
    {
        setPattern(iString);
    }

    public FeaturePattern( FeaturePattern from )
    {
        copyFrom(from);
    }

//------------------------------------------------------- copy - methods --

    public void copyFrom( FeaturePattern from )
    {
        // Copies the type and entries into this pattern's own PropertyEntry objects; flag_pattern
        // is not copied and keeps its value.
        this.type_pattern = from.type_pattern;
        resizePropertyPatterns(from.property_patterns_size);
        for (int i = 0 ; i < property_patterns_size ; ++i)
        {
            property_patterns[i].copyFrom(from.property_patterns[i]);
        }
    }

//----------------------------------------------- property - patterns (2) --

        protected void resizePropertyPatterns( int size )
        {
            // Grows only when size exceeds the array length, keeping old entries and filling new
            // slots: length 2 and size 5 copy 2 entries and create 3. A smaller size only lowers
            // the count.
            if( (this.property_patterns == null) ||
                (size > this.property_patterns.length) )
            {
                PropertyEntry[] new_patterns = new PropertyEntry[size];
                if (this.property_patterns != null)
                    System.arraycopy(this.property_patterns, 0, new_patterns, 0, 
                                     this.property_patterns.length);
                int pos = this.property_patterns == null ? 
                          0 : 
                          this.property_patterns.length;
                while (pos < size)
                {
                    new_patterns[pos] = new PropertyEntry();
                    pos++;
                }
                this.property_patterns = new_patterns;
            }
            this.property_patterns_size = size;
        }
        
//--------------------------------------------- matching and comparing (2) --

        public void setPattern( String iString )
        {
            // Everything is reset first, so a string with no pairs leaves an empty pattern.
            this.type_pattern = null;
            this.property_patterns = null;
            this.property_patterns_size = 0;
            PooledTokenizer tokens = PooledTokenizer.obtain();
            // Spaces, '=', commas, tabs and line breaks all separate tokens, so keys and values
            // cannot contain them.
            tokens.reset(iString," =,\r\t\n");
	    Vector items = new Vector();
	    // Tokens are read in pairs and an odd last token is ignored: "type=road,name=Main" gives 4
	    // tokens, 2 pairs, type_pattern road and one entry name=Main.
	    int nItems = tokens.countTokens() / 2;
	    for(int i=0;i<nItems;i++)
	    {
		String tk = tokens.nextToken();
		if( tk.equals("type") )
		{
		    this.type_pattern = tokens.nextToken();
		}
		else
		{
		    items.addElement(tk);
		    items.addElement(tokens.nextToken());
		}
	    }
            // The tokenizer goes back to its pool once parsing ends.
            tokens.recycle();
            if (items.size() == 0) return;
            resizePropertyPatterns(items.size()/2);
            for(int i=0;i<property_patterns_size;i++)
            {
            	property_patterns[i] = new PropertyEntry();
                property_patterns[i].key = (String)items.elementAt(i*2);
                property_patterns[i].value = (String)items.elementAt(i*2+1);
            }
        }
        
            /**
             * Get the value of a property-pattern with given key.
             */
        public String getPropertyPatternValue( String iString )
        {
            int i = 0;
            while ( i < property_patterns_size )
            {
                // The first entry with that key wins; null when none has it.
                if (this.property_patterns[i].key.equals(iString))
                    return property_patterns[i].value;
                ++i;
            }
            return null;
        }

        public boolean matches( Feature f )
        {
            // A null type_pattern accepts any type; flag_pattern plays no part in this test.
            if (this.type_pattern != null)
            {
                if (!(f.type.equals(this.type_pattern)))
                    return false;
            }
            int i = 0;
            while( i < this.property_patterns_size )
            {
                // Each entry needs a String property equal to its value; a missing or non-String
                // property fails the feature.
                Object property = f.properties.getProperty(property_patterns[i].key);
		if (property == null)
                    return false;
                if (!(property instanceof String))
                    return false;
                if (!property_patterns[i].value.equals(property))
                    return false;
                ++i;
            }
            return true;
        }
        
            /**
             * Create a string representation.
             * It has the format:
             * <pre>typename;key1=value1;...</pre>
             */
        public String getIdString()
        {
            // Type road with name=Main gives "road;name=Main;"; without a type the string starts
            // with "null;".
            StringBuffer sb = new StringBuffer();
            if (this.type_pattern != null)
            {
                sb.append(this.type_pattern);
                sb.append(';');
            }
            else
            {
                sb.append("null;");
            }
            for (int i = 0 ; i < property_patterns_size ; ++i)
            {
		sb.append(property_patterns[i].key);
		sb.append('=');
		sb.append(property_patterns[i].value);
                sb.append(';');
            }
            return sb.toString();
        }

        public String toString()
        {
            String result = "";
            result += "type = " + type_pattern + "\n";
            int i = 0;
            while( i < property_patterns_size )
            {
		result += property_patterns[i].key + 
                          " = " + property_patterns[i].value + "\n";
                ++i;
            }
            return result;
        }

    
    
}
