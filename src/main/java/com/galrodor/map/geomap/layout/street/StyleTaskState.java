package com.galrodor.map.geomap.layout.street;

import com.galrodor.map.geomap.render.ChangeEvent;

/**
 * An event that signals the state of the StreetStyle render pipeline.
 */
public class StyleTaskState extends ChangeEvent
{
  public StyleTaskState (StreetMapRenderable source, int id)
  {
    super (source, id);
  }

  /**
   * Kind 1 is a render request, 2 starts data loading and 3 ends it.
   */
  public String toString ()
  {
    switch (this.kind)
    {
      case 1:
        return "rendering requested";
      case 2:
        return "start loading data";
      case 3:
        return "loading data finished";
    }
    return "unknown";
  }
}
