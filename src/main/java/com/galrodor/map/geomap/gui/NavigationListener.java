package com.galrodor.map.geomap.gui;

/**
 * Implemented by parties that want to be told about map view navigation.
 */
public interface NavigationListener
{
    /// Receives a map navigation request
    public void onNavigation(NavigationRequest nav);
}
