/*
 * Abstract base for on-screen map controls: a render node that is also an overlay and a mouse
 * handler, with an empty default config init.
 */
package com.galrodor.map.geomap.gui.control;

import com.galrodor.map.geomap.gui.MouseEventHandler;
import com.galrodor.map.geomap.gui.Overlay;
import com.galrodor.map.geomap.render.Node;
import com.galrodor.map.geomap.sdf.SdfInitializable;
import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.sdf.SdfNode;

public abstract class BaseControl extends Node
    implements SdfInitializable, Overlay, MouseEventHandler
{
    public void init(SdfNode root, ResourceSource res)
    {
    }
}
