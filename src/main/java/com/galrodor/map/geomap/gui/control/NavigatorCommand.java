/*
 * A button control that sends its fixed action code to the map navigator's executeCommand when
 * activated. dispose drops the navigator before the base cleanup runs.
 */
package com.galrodor.map.geomap.gui.control;

import com.galrodor.map.geomap.gui.MapNavigator;

class NavigatorCommand extends TransformedControl
{
    MapNavigator navigator;
    int action = 0;

    public NavigatorCommand(MapNavigator navigator,int action)
    {
        this.navigator = navigator;
        this.action = action;
    }

    @Override
    public void onActivate()
    {
        navigator.executeCommand(action);
    }

    @Override
    public void dispose()
    {
        navigator = null;

        super.dispose();
    }
}
