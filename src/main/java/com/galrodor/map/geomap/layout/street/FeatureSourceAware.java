package com.galrodor.map.geomap.layout.street;

import com.galrodor.map.geomap.feature.FeatureDatabase;

/** acceptor of a feature source */
public interface FeatureSourceAware {

/** initializes the feature source */
	public void setFeatureSource(FeatureDatabase featureData);
	
}
