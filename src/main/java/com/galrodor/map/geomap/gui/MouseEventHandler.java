/*
 * Single-method callback through which map controls receive mouse events and report whether they
 * consumed them.
 */
package com.galrodor.map.geomap.gui;

public interface MouseEventHandler
{
    public boolean handleEvent(MapMouseEvent e);
}
