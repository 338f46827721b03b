/*
 * Fills a caller's Color for an altitude ratio, from a loaded definition string.
 */
package com.galrodor.map.geomap.layout.street.terrain;

import com.galrodor.map.geomap.render.Color;

public interface ColorScheme
{
    public void load(String definition);

    public void colorAt(float altitudeRatio, Color color);
}
