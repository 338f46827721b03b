/*
 * Wraps a droyd Feature as a geomap Feature, keeping the original reachable through getFeature.
 */
package com.galrodor.android.droyd.map;

class FeatureWrapper extends com.galrodor.map.geomap.feature.Feature {
    final Feature feature;

    FeatureWrapper(Feature feature) {
        this.feature = feature;
    }

    public Feature getFeature() {
        return feature;
    }
}
