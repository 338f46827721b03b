package com.galrodor.map.geomap.layout.street;

import com.galrodor.map.geomap.feature.FeatureNameTemplate;
import com.galrodor.map.geomap.geo.Range;
import com.galrodor.map.geomap.layout.labeling.LabelGenerator;
import com.galrodor.map.geomap.sdf.SdfProperties;
import com.galrodor.sdf.SdfNode;

/** instantiation of the label generator */
class LabelGeneratorSpec {
	/** the source template */
	FeatureNameTemplate template = null;
	/** the source label generator factory */
	String generatorName = null;
	/** instantiated generator */
	LabelGenerator labelGenerator = null;
	/** scale restriction (optional) */
	Range visibility = null;
	
	/**
	 * Higher priority puts the generator earlier in the layer's list.
	 */
	int priority = 0;
	
	/** layer that this label generator is added to */
	final AbstractStreetLayer owner;
	
	/** instantiates direct with template and generator */
	public LabelGeneratorSpec(AbstractStreetLayer owner, String template, LabelGenerator labelGenerator) {
		this.owner = owner;
		this.template = new FeatureNameTemplate(template);
		// The generator is given directly, so no lookup by name is needed.
		this.labelGenerator = labelGenerator;
	}
	
	/** creates generator spec from sdf object */
	public LabelGeneratorSpec(AbstractStreetLayer owner, SdfNode node) {
		this.owner = owner;
		
		String key = node.getString("key", (String)null);
		if(key != null) {
			// "key" is shorthand for the template "${key}"; otherwise "text" is required.
			template = new FeatureNameTemplate("${" + key + "}");
		} else {
			String templateString = node.getString("text");
			template = new FeatureNameTemplate(templateString);
		}
		generatorName = node.getString("generator");
		// Optional; null means visible at every scale.
		visibility = SdfProperties.getIntervalOrDefault(node, "visibility", (Range)null);
		priority = node.getInt("priority", 0);
	}
	
	public boolean isVisibleAt(double scale) {
		if(visibility == null) {
			return true;
		}
		return visibility.contains(scale);
	}
}
