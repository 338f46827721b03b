/*
 * One search hit: a name/value pair with an extension, the feature ids it covers, a scale range
 * and a user object.
 */
package com.galrodor.map.geomap.feature.search;

public class SearchEntry
{
	public String name = null;
	public String value = null;
	public String extension = null;
	
	public long[] featureIds = null;
	public int featureCount = 0;
	
	/**
	 * Both scale bounds start at Double.MAX_VALUE.
	 */
	public double minScale = Double.MAX_VALUE;
	public double maxScale = Double.MAX_VALUE;
	
	public Object userObject = null;
	
	public void appendTo(final StringBuffer buff)
	{
		buff		.append(name).append('=').append(value);
		buff		.append(", ext=");
		buff		.append(extension);
		// Only featureCount is written, not the ids; null fields print as 'null'.
		buff		.append(", fids=").append(featureCount);
		buff		.append(", obj=").append(userObject);
		
	}

	public String toString()
	{
		final StringBuffer buff = new StringBuffer();
		appendTo(buff);
		return buff.toString();
	}

}
