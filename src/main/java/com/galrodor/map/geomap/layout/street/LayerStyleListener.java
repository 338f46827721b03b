package com.galrodor.map.geomap.layout.street;

/** Receives the notifications that a StreetStyle sends to its listeners.
 */
public interface LayerStyleListener
{
   /** Called when the given style notifies its listeners.
    */
   public abstract void onLoadEvent (StreetStyle style);

}
