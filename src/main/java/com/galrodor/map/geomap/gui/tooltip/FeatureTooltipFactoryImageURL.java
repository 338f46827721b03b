/*
 * Image tooltip factory that fills a URL template from the feature's properties and loads the
 * image through the resource source. The source is cast to a loader, so it must also be a
 * ResourceLoader.
 */
package com.galrodor.map.geomap.gui.tooltip;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.gui.MapComponent;
import com.galrodor.map.geomap.render.Raster;
import com.galrodor.map.geomap.util.StringPattern;
import com.galrodor.map.geomap.util.resource.ResourceLoader;
import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.sdf.SdfNode;

public class FeatureTooltipFactoryImageURL extends ImageTooltipFactory {
	ResourceSource	source = null;
	StringPattern	urlTemplate = null;
	Raster			image = null;

	@Override
	public void init(SdfNode node, ResourceSource source) {
		super.init(node, source);

		this.source = source;
		urlTemplate = new StringPattern(node.getString("url"));
	}

	@Override
	protected Raster createImage(MapComponent view, Feature feature) {
		String url = urlTemplate.format(feature.properties);
		// A null URL yields no image, which the base class caches as invalid for this feature.
		if (url == null)
			return null;

		ResourceLoader loader = (ResourceLoader)source;
		return loader.getResource(url);
	}
}
