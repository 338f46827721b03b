package com.galrodor.map.geomap.feature.loader;

import com.galrodor.map.geomap.feature.BoundedFeatureFilter;

/**
 * This class defines a single feature load request for a FeatureLoader object.
 */
public class FeatureLoadRequest extends BoundedFeatureFilter
{

	public boolean load_shape = false;
	
	/**
	 * Null and an empty array stay distinct: the copy constructor copies only a non-null array and
	 * toString prints null versus [].
	 */
	public String[] load_properties = null;

	/** Constructor.
	 */
	public FeatureLoadRequest ()
	{
	}
	
	/** Constructor.
	  * @param other the bounded feature filter to copy from.
	  */
	public FeatureLoadRequest (BoundedFeatureFilter other)
	{
		super (other);
	}
	
	/** Copy constructor.
	 *	@param other the object to initialize this object from.
	 */
	public FeatureLoadRequest (FeatureLoadRequest other)
	{
		// The properties array gets a new array so either request can change it alone; the strings
		// themselves are shared.
		super (other);
		
		if (other.load_properties != null)
		{
			load_properties = new String[other.load_properties.length];
			for (int i=0; i<load_properties.length; i++)
				this.load_properties[i] = other.load_properties[i];
		}

		this.load_shape = other.load_shape;
	}

	/** Get contents as string.
	 */
	public String toString ()
	{
		// Extends the superclass description with one name = value line per field.
		String description = super.toString ();
		
		description += "load_shape = " + load_shape + "\n";
		
		if (load_properties == null)
			description += "load_properties = null\n";
		else
		{
			description += "load_properties = [";
			for (int i=0; i<load_properties.length; i++)
			{
				if (i > 0) description += ",";
				description += load_properties[i];
			}
			description += "]\n";
		}
		
		return description;
	}
}
