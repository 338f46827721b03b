package com.galrodor.map.geomap.feature.a;

/**
 * A marker interface.
 */
public interface RouteMarker {
}
