/*
 * A mutable pair of key and value strings; copyFrom copies both fields.
 */
package com.galrodor.map.geomap.feature.props;

public class PropertyEntry {
	public String key = null;
	public String value = null;

	public void copyFrom(PropertyEntry src) {
		this.key = src.key;
		this.value = src.value;
	}

}
