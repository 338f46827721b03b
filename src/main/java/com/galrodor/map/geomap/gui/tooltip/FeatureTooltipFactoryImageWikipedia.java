/*
 * Image tooltip factory that resolves an image in two steps. It fills an API call template from
 * the feature's properties, opens that URL and scans the XML response for the configured
 * attribute. It then loads the image at the URL found there through the resource source. The
 * source must also be a ResourceLoader for the final cast.
 */
package com.galrodor.map.geomap.gui.tooltip;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.gui.MapComponent;
import com.galrodor.map.geomap.render.Raster;
import com.galrodor.map.geomap.util.StringPattern;
import com.galrodor.map.geomap.util.resource.ResourceLoader;
import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.sdf.SdfNode;

import java.io.InputStream;
import java.io.InputStreamReader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

public class FeatureTooltipFactoryImageWikipedia extends ImageTooltipFactory {
	ResourceSource	source = null;
	StringPattern	urlTemplate = null;
	String			imageAttribute = null;

	@Override
	public void init(SdfNode node, ResourceSource source) {
		super.init(node, source);

		this.source = source;
		urlTemplate = new StringPattern(node.getString("apiCall"));
		// Attribute name looked up with no namespace on each start tag of the response.
		imageAttribute = node.getString("apiImageURLAttribute");
	}

	@Override
	protected Raster createImage(MapComponent view, Feature feature) throws Exception {
		String url = urlTemplate.format(feature.properties);
		if (url == null)
			return null;
		// A missing stream yields no image, so the base class records the feature as invalid and
		// does not ask again.
		InputStream is = source.openStream(url);
		if (is == null)
			return null;

		String imageURL = null;
		try {
			XmlPullParser xp = new KXmlParser();
			xp.setInput(new InputStreamReader(is));

			// the first element carrying the configured attribute yields the image URL
			// Later elements are ignored once a value is found; a document without the attribute
			// yields null. Parser errors propagate and are caught by createTooltip.
			while (true) {
				int eventType = xp.next();
				if (eventType == XmlPullParser.END_DOCUMENT)
					break;

				if (eventType == XmlPullParser.START_TAG) {
					imageURL = xp.getAttributeValue(null, imageAttribute);
					if (imageURL != null)
						break;
				}
			}
		} finally {
			// Closing in finally releases the stream even when parsing throws.
			is.close();
		}
		if (imageURL == null)
			return null;

		ResourceLoader loader = (ResourceLoader)source;
		return loader.getResource(imageURL);
	}
}
