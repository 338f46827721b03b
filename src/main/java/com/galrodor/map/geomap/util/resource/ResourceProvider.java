package com.galrodor.map.geomap.util.resource;

/**
 * This interface is used to retrieve Resources from a repository and to
 * translate Resource names into local files.
 *
 */

public interface ResourceProvider extends FileLocator, ResourceSource, ResourceLoader
{
}
