package com.galrodor.map.geomap.feature.http;

import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.sdf.SdfNode;

/**
 * mosaic server loader which opens its child connection over HTTP.
 */
public class MosaicServerLoaderHTTP extends MosaicServerLoader {

	/**
	 * construct unnamed mosaic server loader
	 */
	public MosaicServerLoaderHTTP() {}

	/**
	 * construct named mosaic server loader
	 * @param name
	 */
	public MosaicServerLoaderHTTP(String name) {
		super(name);
	}

	@Override
	protected HttpStreamFactory createConnection(SdfNode childNode, ResourceSource context) {
		// Each call builds a new opener configured from the given child node.
		HttpStreamOpener opener = new HttpStreamOpener();
		opener.init(childNode, context);
		return opener;
	}

}
