package com.galrodor.map.geomap.feature.http;

import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.sdf.SdfNode;

/**
 * droyd server loader which opens its child connection over HTTP.
 */
public class DroydServerLoaderHTTP extends MosaicServerLoader2 {

	/**
	 * construct unnamed droyd server loader
	 */
	public DroydServerLoaderHTTP() {}

	@Override
	protected HttpStreamFactory createConnection(SdfNode childNode, ResourceSource context) {
		HttpStreamOpener opener = new HttpStreamOpener();
		opener.init(childNode, context);
		return opener;
	}

}
