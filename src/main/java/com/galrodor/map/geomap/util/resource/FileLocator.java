package com.galrodor.map.geomap.util.resource;

/**
*   This interface is used to map relative file names to files.
*/
public interface FileLocator
{
	/*! Maps a relative name into full filename.
    *   \param 		filename	Filename.
    *   \return 	Full file or null if not found.
    */
    public java.io.File locateFile(String filename);
}
