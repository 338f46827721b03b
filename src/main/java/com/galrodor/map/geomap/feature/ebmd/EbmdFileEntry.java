/*
 * Declares a package-private holder pairing a file path with a label.
 */
package com.galrodor.map.geomap.feature.ebmd;

class EbmdFileEntry {
	public String path;
	public String label;
}
