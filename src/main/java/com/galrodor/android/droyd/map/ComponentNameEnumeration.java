/*
 * Walks the themes array of a DroydMapComponent in order, returning one theme string per
 * nextElement call.
 */
package com.galrodor.android.droyd.map;

import java.util.Enumeration;

class ComponentNameEnumeration implements Enumeration {
    final DroydMapComponent component;
    int index;

    ComponentNameEnumeration(DroydMapComponent component) {
        this.component = component;
        index = 0;
    }

    @Override
    public boolean hasMoreElements() {
        // The length is read on each call, so the check follows whatever array the component
        // currently holds.
        return index < component.themes.length;
    }

    @Override
    public String nextElement() {
        return component.themes[index++];
    }
}
