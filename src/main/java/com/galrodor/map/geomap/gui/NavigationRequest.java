package com.galrodor.map.geomap.gui;

import com.galrodor.map.geomap.layout.street.transform.MapTransform;

/** Map navigation request: an action code and the target transform.
  */
public class NavigationRequest
{
    /**
     * -1 means no action has been set. The default constructor leaves the transform null as well.
     */
    public int action = -1;
    public MapTransform transform = null;

    public NavigationRequest()
    {
    }

    public NavigationRequest(int a, MapTransform t)
    {
        action = a;
        transform = t;
    }
}
