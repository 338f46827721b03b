/*
 * Builds text tooltips whose content comes from a feature name template applied to the feature.
 * Font, colours and margin are read once in init and passed to every tooltip it creates.
 */
package com.galrodor.map.geomap.gui.tooltip;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureNameTemplate;
import com.galrodor.map.geomap.gui.MapComponent;
import com.galrodor.map.geomap.render.Color;
import com.galrodor.map.geomap.render.TextFont;
import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.map.geomap.sdf.SdfProperties;
import com.galrodor.sdf.SdfNode;

public class FeatureTooltipFactoryText implements TooltipFactory {
	FeatureNameTemplate	pattern = null;
	TextFont			font = null;
	Color				textColor = Color.BLACK;
	Color				fillColor = null;
	Color				borderColor = null;
	int					margin = 0;

	public void init(SdfNode node, ResourceSource source) {
		String patternText = node.getString("textPattern");
		try {
			pattern = new FeatureNameTemplate(patternText);
		} catch (Exception ex) {
			// An unparsable pattern is reported against the config node through fail.
			node.fail("invalid text pattern '"+patternText+"'");
		}

		font = SdfProperties.getFontOrDefault(node, "font", TextFont.DEFAULT);
		textColor = SdfProperties.getColorOrDefault(node, "textColor", Color.BLACK);
		// Fill and border default to null, which TextTooltip checks before drawing those parts.
		fillColor = SdfProperties.getColorOrDefault(node, "fillColor", (Color)null);
		borderColor = SdfProperties.getColorOrDefault(node, "borderColor", (Color)null);
		margin = node.getInt("textMargin", 5);
	}

	public Tooltip createTooltip(MapComponent view, Feature feature) {
		TextTooltip tooltip = new TextTooltip(font, textColor, fillColor, borderColor, margin);
		tooltip.setText(pattern.format(feature));

		return tooltip;
	}
}
