/*
 * Adds nothing to GuidanceMicroMapLoader; its constructor passes path and flags straight through.
 */
package com.galrodor.map.geomap.feature.ebmd;

public class EBMDNative3FeatureLoader extends GuidanceMicroMapLoader
{
	public EBMDNative3FeatureLoader(final String path, final int defaultFlags)
	{
		super(path, defaultFlags);
	}

}
