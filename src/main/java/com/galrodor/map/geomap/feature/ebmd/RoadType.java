/*
 * Holds one road type's settings; appendTo writes them as ', key=value' pairs, so they can follow
 * a key already written.
 */
package com.galrodor.map.geomap.feature.ebmd;

class RoadType
{
	private int oneway;
	private double speed;
	private double etaOffset;
	private boolean uTurnAllowed;
	

	public void appendTo(final StringBuffer buff)
	{
		buff.append(", oneway=").append(oneway);
		buff.append(", speed=").append(speed);
		buff.append(", etaOffset=").append(etaOffset);
		buff.append(", uTurnAllowed=").append(uTurnAllowed);
	}


}
