package com.galrodor.map.geomap.util.resource;

import com.galrodor.map.geomap.render.Raster;

/**
*   Interface for classes that load Resources as Rasters.
*/
public interface ResourceLoader
{
	/*! Loads Resource as Raster.
	*   \param src Location of object.
    *   \return Loaded raster.
	*/
	public Raster getResource(String src);
}
