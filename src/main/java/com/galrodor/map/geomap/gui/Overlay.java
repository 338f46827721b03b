/*
 * Marker type; MapComponent keeps these in its overlay list.
 */
package com.galrodor.map.geomap.gui;

public interface Overlay {

}
