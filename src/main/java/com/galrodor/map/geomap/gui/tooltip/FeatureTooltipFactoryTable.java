/*
 * Builds table tooltips that list a feature's attributes as name/value rows, with fonts, colours
 * and margin read from config. createTooltip flattens the rows into one string array of
 * alternating names and values. TableTooltip reads this factory's style fields at paint time, so
 * re-running init restyles tooltips already created. Without restrictToPrefix the table starts
 * with id, type, source, level and matching street layers. With it, only properties whose key
 * starts with the prefix are shown, with the prefix removed.
 */
package com.galrodor.map.geomap.gui.tooltip;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.gui.MapComponent;
import com.galrodor.map.geomap.layout.street.AbstractStreetLayer;
import com.galrodor.map.geomap.render.Color;
import com.galrodor.map.geomap.render.TextFont;
import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.map.geomap.sdf.SdfProperties;
import com.galrodor.sdf.SdfNode;

import java.util.Enumeration;
import java.util.Vector;

public class FeatureTooltipFactoryTable implements TooltipFactory {
	TextFont	typeFont = null;
	TextFont	valueFont = null;
	Color		typeColor = Color.BLACK;
	Color		valueColor = Color.BLACK;
	Color		fillColor = null;
	Color		borderColor = null;
	int			margin = 0;
	String		restrictToPrefix = null;

	public void init(SdfNode node, ResourceSource source) {
		typeFont = SdfProperties.getFontOrDefault(node, "typeFont", new TextFont("Arial", 1, 10));
		valueFont = SdfProperties.getFontOrDefault(node, "valueFont", new TextFont("Arial", 1, 10));
		typeColor = SdfProperties.getColorOrDefault(node, "typeColor", Color.BLACK);
		valueColor = SdfProperties.getColorOrDefault(node, "valueColor", Color.BLACK);
		fillColor = SdfProperties.getColorOrDefault(node, "fillColor", Color.WHITE);
		borderColor = SdfProperties.getColorOrDefault(node, "borderColor", Color.BLACK);
		margin = node.getInt("margin", 3);
		restrictToPrefix = node.getString("restrictToPrefix", (String)null);
	}

	/**
	 * Joins with ", " the names of the view's street layers that match the feature, in layout
	 * order, and returns an empty string when none match.
	 */
	public String layerNames(MapComponent view, Feature feature) {
		StringBuffer buffer = new StringBuffer();
		Enumeration layers = view.getLayout().getLayers();
		while (layers.hasMoreElements()) {
			Object o = layers.nextElement();
			if (o instanceof AbstractStreetLayer) {
				AbstractStreetLayer layer = (AbstractStreetLayer)o;

				if (layer.matchesFeature(feature)) {
					if (buffer.length() > 0) 
						buffer.append(", ");
					buffer.append(layer.getName());
				}
			}
		}
		return buffer.toString();
	}

	public Tooltip createTooltip(MapComponent view, Feature feature) {
		Vector v = new Vector();

		if (restrictToPrefix == null) {
			v.addElement("Id");
			v.addElement(Long.toString(feature.id));
			v.addElement("Type");
			v.addElement(feature.type);
			v.addElement("Source");
			v.addElement(feature.source);
			v.addElement("Level");
			v.addElement(Integer.toString(feature.getLevel()));
			v.addElement("Layers");
			v.addElement(layerNames(view, feature));
		}

		// Holds the view's feature collection lock while the property set is enumerated.
		synchronized (view.getFeatures()) {
			Enumeration e = feature.properties.getPropertyNames();
			while (e.hasMoreElements()) {
				String key = (String)e.nextElement();
				Object value = feature.properties.getProperty(key);
				if (value == null)
					continue;
				String valueRepr = value.toString();

				// Dot keys are dropped before prefix matching, so they never appear; with prefix
				// "addr:", key "addr:city" becomes row name "city".
				if (key.startsWith("."))
					continue;
				if (restrictToPrefix != null) {
					if (!key.startsWith(restrictToPrefix))
						continue;
					key = key.substring(restrictToPrefix.length());
				}

				v.addElement(key);
				v.addElement(valueRepr);
			}
		}

		// Copies the vector into the array TableTooltip expects, keeping the name/value order.
		String[] entries = new String[v.size()];
		for (int idx=0; idx<entries.length; idx++)
			entries[idx] = (String)v.elementAt(idx);
		return new TableTooltip(this, entries);
	}
}
