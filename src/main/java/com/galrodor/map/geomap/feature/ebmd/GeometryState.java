/*
 * A LoaderState with nothing beyond the loader link and request.
 */
package com.galrodor.map.geomap.feature.ebmd;

class GeometryState extends LoaderState
{
	GeometryState(final MicroMapFeatureLoader base) {	super(base);}
}
