/*
 * Implemented by classes that SdfProperties creates by reflection, so that each can configure
 * itself from its SDF node and resource source.
 */
package com.galrodor.map.geomap.sdf;

import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.sdf.SdfNode;

public interface SdfInitializable {
    public void init(SdfNode node, ResourceSource rs) throws java.io.IOException, ClassNotFoundException, IllegalAccessException, InstantiationException;
}
