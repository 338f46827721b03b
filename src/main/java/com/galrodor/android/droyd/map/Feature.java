package com.galrodor.android.droyd.map;

import com.galrodor.map.geomap.feature.props.ArrayPropertySet;

/**
 * Base class for user-defined features.
 * Features in this class represent a geometry (points, lines, areas) with
 * optional properties like a label.
 */
public class Feature
{
	/** FeatureWrapper to give this feature access to the geometry.
	 *  Internally, this feature is registered in the layer manager
	 *  as a wrapper instance.
	 */
	FeatureWrapper data = null;
	
	public Feature()
	{
		// Every feature owns exactly one wrapper, and that wrapper is what the layer manager
		// stores.
		data = new FeatureWrapper(this);
		// Created here so setLabel works before the feature is added.
		data.properties = new ArrayPropertySet();
	}
	
	/**
	 * Set the label for the Feature.
	 * @param label the label
	 */
	public void setLabel(String label)
	{
		data.properties.setProperty("label", label);
	}
	
	/**
	 * Get the label.
	 * @return the label
	 */
	public String getLabel()
	{
		return (String)data.properties.getProperty("label");
	}
}
