/*
 * Base for factories whose tooltip is an image produced by createImage. The first request for a
 * feature builds the image, scales it down to fit maxSize and caches it in the feature's
 * properties, so later requests reuse it. A failed load is cached as an invalid marker, so it is
 * not retried.
 */
package com.galrodor.map.geomap.gui.tooltip;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.props.EmptyPropertySet;
import com.galrodor.map.geomap.gui.MapComponent;
import com.galrodor.map.geomap.render.Raster;
import com.galrodor.map.geomap.render.TextFont;
import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.sdf.SdfNode;

public abstract class ImageTooltipFactory implements TooltipFactory {
	TextFont font 		= null;
	int      maxSize 	= Integer.MAX_VALUE;

	public void init(SdfNode node, ResourceSource source) {
		maxSize = node.getInt("maxSize", Integer.MAX_VALUE);
	}

	protected abstract Raster createImage(MapComponent view, Feature feature) throws Exception;

	public Tooltip createTooltip(MapComponent view, Feature feature) {
		// the image (or an invalid marker) is cached in the feature properties
		Object image = feature.properties.getProperty("#tooltip_img#");
		if (image == null) {
			Raster r = null;
			try {
				r = createImage(view, feature);
			} catch (Exception ex) {
				// An exception is printed and then handled like a null image.
				ex.printStackTrace();
			}
			if (r == null) {
				if (feature.properties != EmptyPropertySet.INSTANCE)
					feature.properties.setProperty("#tooltip_img#", "<invalid>");
				return null;
			}

			int dx = r.getWidth();
			int dy = r.getHeight();

			if ((dx > maxSize) || (dy > maxSize)) {
				// Scales uniformly by the tighter side: 400x200 with maxSize 100 gives min(0.25,
				// 0.5) = 0.25, so the result is 100x50.
				double scale = Math.min((double)maxSize / dx, (double)maxSize / dy);
				r = r.subImage((int)(dx * scale), (int)(dy * scale));
			}

			feature.properties.setProperty("#tooltip_img#", r);
			return new ImageTooltip(this, r);
		} else if (image != "<invalid>") {
			return new ImageTooltip(this, (Raster)image);
		} else {
			return null;
		}
	}

}
