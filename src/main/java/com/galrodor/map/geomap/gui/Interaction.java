package com.galrodor.map.geomap.gui;

/** Interactive map UI feature that is attached to a MapComponent.
  */
public class Interaction
{
    protected MapComponent target = null;
    /**
     * True only between attach and detach. Reset does nothing more than detach.
     */
    boolean active = false;

    public void attach(MapComponent target)
    {
        active = true;
        this.target = target;
    }

    public void detach()
    {
        active = false;
        target = null;
    }

    public void reset()
    {
        detach();
    }
}
