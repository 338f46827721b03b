/*
 * Presents an enumeration of StreetStyle objects as their names, delegating iteration to the
 * wrapped source one element at a time.
 */
package com.galrodor.android.droyd.map;

import com.galrodor.map.geomap.layout.street.StreetStyle;

import java.util.Enumeration;

class LayerNameEnumeration implements Enumeration {
    final DroydMapComponent component;
    final Enumeration source;

    LayerNameEnumeration(DroydMapComponent component, Enumeration source) {
        this.component = component;
        this.source = source;
    }

    @Override
    public boolean hasMoreElements() {
        return source.hasMoreElements();
    }

    @Override
    public String nextElement() {
        // Each element of source must be a StreetStyle, or the cast throws ClassCastException.
        return ((StreetStyle) source.nextElement()).getName();
    }
}
