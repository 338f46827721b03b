/*
 * Mutable record of a feature's index, name and selection flag.
 */
package com.galrodor.map.geomap.feature.smd;

/*package*/ class FeatureInfo
{
    int index = -1;
    String name = null;
    boolean selected = false;
}
