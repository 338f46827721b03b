package com.galrodor.map.geomap.feature.loader;

import com.galrodor.map.geomap.geo.BoundingRegion;

/**
 * This class defines a set of feature load requests for a FeatureLoader object.
 */
public class FeatureLoadBlock
{
	/** The array of requests to be loaded.
	  */
	public FeatureLoadRequest[] requests = null;

	/** The bounding region of all requests.
	  */
	public BoundingRegion region = new BoundingRegion ();

	/** The lowest pixel per unit resolution in this block.
	  */
	public double min_ppu = -Double.MAX_VALUE;
	
	/** The highest pixel per unit resolution in this block.
	  */
	public double max_ppu = Double.MAX_VALUE;

	/** A list of object ids that should be loaded.
	  */
	public long[] object_ids = null;

	/** A list of name ids that should be loaded.
	  */
	public long[] name_ids = null;
	
	/** Constructor.
	  */
	public FeatureLoadBlock ()
	{
	}
	
	/** Constructor.
	  * @param request a single request.
	  */
	public FeatureLoadBlock (FeatureLoadRequest request)
	{
		// A single request is wrapped in a one-element array so region and resolution range are
		// computed the same way as for many.
		FeatureLoadRequest[] requests = new FeatureLoadRequest[1];
		requests[0] = request;

		setRequests (requests);
	}

	/** Constructor.
	  * @param requests the request array.
	  */
	public FeatureLoadBlock (FeatureLoadRequest[] requests)
	{
		setRequests (requests);
	}

	/** Set the requests.
	  * @param requests the request array.
	  */
	public void setRequests (FeatureLoadRequest[] requests)
	{
		// Assigns the given array itself; region and the ppu range are rebuilt from scratch, so a
		// second call replaces rather than extends the previous bounds.
		this.requests = requests;

		region.clear ();
		// With an empty array the region stays cleared and min_ppu and max_ppu keep their earlier
		// values. Example: requests at 2.0, 0.5 and 8.0 give min_ppu 0.5 and max_ppu 8.0.
		for (int i=0; i<requests.length; i++)
		{
			FeatureLoadRequest request = requests[i];
		
			region.addBoundingRegion (request.bounding_boxes);
		
			// the first request starts the resolution range
			if (i == 0 || request.pixel_per_unit < min_ppu)
				min_ppu = request.pixel_per_unit;
			
			if (i == 0 || request.pixel_per_unit > max_ppu)
				max_ppu = request.pixel_per_unit;
		}
	}

	/** Get contents as string.
	  */
	public String toString ()
	{
		StringBuffer buffer = new StringBuffer ();
		
		buffer.append ("FeatureLoadRequest(" + requests.length + ")\n");
		
		for (int i=0; i<requests.length; i++)
		{
			FeatureLoadRequest request = requests[i];

			buffer.append ("---------- " + i + " ----------\n");
			buffer.append (request.toString ());
		}
		
		return buffer.toString ();
	}
}
