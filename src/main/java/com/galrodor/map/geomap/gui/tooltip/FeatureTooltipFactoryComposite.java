/*
 * Chooses which configured tooltip factory handles a feature. init builds one child factory per
 * nested config node. The node keyed "default" becomes the fallback; every other node goes into
 * two parallel vectors of optional feature filter and factory. createTooltip walks those vectors
 * in order and delegates to the first matching entry, otherwise to the fallback.
 */
package com.galrodor.map.geomap.gui.tooltip;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.PatternFilter;
import com.galrodor.map.geomap.gui.MapComponent;
import com.galrodor.map.geomap.gui.PluginRegistry;
import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.map.geomap.sdf.SdfProperties;
import com.galrodor.sdf.SdfNode;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class FeatureTooltipFactoryComposite implements TooltipFactory {
	TooltipFactory	fallback = null;
	Vector			featureFilters = new Vector();
	Vector			tooltipFactories = new Vector();

	public void init(SdfNode node, ResourceSource source) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException {
		// Clearing first stops re-initialisation from appending duplicates; fallback is not
		// cleared, so an earlier default remains if the new config has none.
		featureFilters.removeAllElements();
		tooltipFactories.removeAllElements();

		Enumeration keys = node.getKeys();
		while (keys.hasMoreElements()) {
			String key = (String)keys.nextElement();
			Object value = node.getProperty(key);

			if (value instanceof SdfNode) {  
				SdfNode itemNode = (SdfNode)value;
				TooltipFactory factory = (TooltipFactory)SdfProperties.createInstanceWithResolver(itemNode, source, TooltipFactory.class, PluginRegistry.tooltipFactories);

				if (key.equals("default")) {
					fallback = factory;
				} else {
					String filterSpec = itemNode.getString("features", (String)null);
					PatternFilter filter = (filterSpec != null) ? new PatternFilter(filterSpec) : null;

					// Both vectors grow together, so index i pairs a filter with its factory;
					// entries without a features key store a null filter.
					featureFilters.addElement(filter);
					tooltipFactories.addElement(factory);
				}
			}
		}
	}

	public Tooltip createTooltip(MapComponent view, Feature feature) {
		for (int i=0; i<featureFilters.size(); i++) {
			PatternFilter filter = (PatternFilter)featureFilters.elementAt(i);
			// A null filter matches any feature, so such an entry takes every feature that reaches
			// it in key enumeration order.
			if ((filter == null) || filter.matches(feature)) {
				TooltipFactory factory = (TooltipFactory)tooltipFactories.elementAt(i);
				return factory.createTooltip(view, feature);
			}
		}

		return (fallback != null) ? fallback.createTooltip(view, feature) : null;
	}
}
