/*
 * Holds one configured label placement: an alignment constant and an offset pair.
 */
package com.galrodor.map.geomap.layout.labeling.sign;

public class CandidatePosition {
	public int alignment;
	public double offsetX, offsetY;
}
