package com.galrodor.map.geomap.util.resource;

/**
 *   Interface for classes that retrieve Resources.
 */
public interface ResourceSource extends com.galrodor.sdf.resource.ResourceOpener
{
}
