package com.galrodor.map.geomap.layout.labeling;

/** 
* stores the three label distances (same generator and label, same generator, other generator)
*
*/
public class LabelDistances
	{
	// distance configuration for each labelGenerator
	protected double		sameGeneratorSameLabelDistance = 0.;
	protected double		sameGeneratorDistance = 0.;
	protected double		otherDistance = 0.;

	/**
	 * Argument order is same label, same generator, other. The units are those of the label boxes,
	 * and 0 still rejects touching edges.
	 */
	public void setDistances(double same_generator_same_label, double same_generator, double other)
		{
		sameGeneratorSameLabelDistance = same_generator_same_label;
		sameGeneratorDistance = same_generator;
		otherDistance = other;
		}
	}
