/*
 * Mutable holder pairing a feature with a double distance value.
 */
package com.galrodor.map.geomap.feature;

class FeatureDistance
{
	double distance;
	Feature feature;
}
