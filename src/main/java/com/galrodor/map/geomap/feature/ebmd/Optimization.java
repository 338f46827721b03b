/*
 * Holds a label and a best score; appendTo writes only the label.
 */
package com.galrodor.map.geomap.feature.ebmd;

class Optimization
{
	private String label = null;
	private double bestScore = Double.NEGATIVE_INFINITY;
	
	

	public void appendTo(final StringBuffer buff)
	{
		buff.append(label);
	}


}
