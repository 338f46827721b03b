/*
 * Groups the on-screen navigation buttons into one render node. init reads up to ten optional
 * button sections from the config and adds a NavigatorCommand child for each section that is
 * present. handleEvent offers a mouse event to the buttons in the order they were added, until one
 * of them takes it.
 */
package com.galrodor.map.geomap.gui.control;

import com.galrodor.map.geomap.gui.MapComponent;
import com.galrodor.map.geomap.gui.MapMouseEvent;
import com.galrodor.map.geomap.gui.MouseEventHandler;
import com.galrodor.map.geomap.gui.Overlay;
import com.galrodor.map.geomap.render.CompositeNode;
import com.galrodor.map.geomap.sdf.SdfInitializable;
import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.sdf.SdfNode;

public class ControlSet extends CompositeNode
    implements SdfInitializable, Overlay, MouseEventHandler
{
    MapComponent owner = null;

    public ControlSet(MapComponent owner)
    {
        this.owner = owner;
    }

    public void init(SdfNode root, ResourceSource res)
    {
        // The number is the action code passed to the navigator's executeCommand. Buttons absent from
        // the configuration are skipped.
        addButton(root.getNode("buttonUp",null),res,1);
        addButton(root.getNode("buttonDown",null),res,5);
        addButton(root.getNode("buttonLeft",null),res,7);
        addButton(root.getNode("buttonRight",null),res,3);
        addButton(root.getNode("buttonZoomIn",null),res,9);
        addButton(root.getNode("buttonZoomOut",null),res,10);
        addButton(root.getNode("buttonTurnLeft",null),res,12);
        addButton(root.getNode("buttonTurnRight",null),res,13);
        addButton(root.getNode("buttonNorth",null),res,11);
        addButton(root.getNode("buttonExit",null),res,15);
    }

    /**
     * The navigator is fetched from the owner when the button is added, so the owner must already
     * return its navigator by the time init runs.
     */
    protected void addButton(SdfNode node,ResourceSource src,int action)
    {
        if(node==null)
            return;
        TransformedControl cmd = new NavigatorCommand(owner.getNavigator(),action);
        cmd.init(node,src);
        addChild(cmd);
    }

    /**
     * The first child, in the order init added them (up, down, left, right, then zoom and turn),
     * that returns true consumes the event. Every child is cast to BaseControl, so only
     * BaseControl children may be added.
     */
    public boolean handleEvent(MapMouseEvent ie)
    {
        for(int i=0;i<children.size();i++)
        {
            BaseControl control = (BaseControl)children.elementAt(i);
            if(control.handleEvent(ie))
                return true;
        }

        return false;
    }

    @Override
    public void dispose()
    {
        super.dispose();

        // The owner reference is cleared after the base disposal has run over the children.
        owner = null;
    }
}
