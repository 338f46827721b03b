/*
 * Moves the map view from a start transform to a target transform, one animation step per call of
 * interpolate. Each step before the target is reached applies an interpolated transform to the
 * layout and tells the navigator's listeners with code 1. After the target is reached, a later
 * call finishes the animation. It tells the listeners with code 2, may free memory through the
 * layout, and hides the status.
 */
package com.galrodor.map.geomap.gui;

import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.layout.street.StreetMapRenderable;
import com.galrodor.map.geomap.layout.street.transform.MapTransform;
import com.galrodor.map.geomap.render.Painter;
import com.galrodor.map.geomap.render.TimedAnimation;
import com.galrodor.map.geomap.render.ToggleState;

/** Navigates the map view from one transform to another over time.
  */
class NavigationAnimation extends TimedAnimation
{
    MapNavigator navigator;
    MapTransform fromTransform,toTransform;
    StreetMapRenderable layout;
    FeatureLoadBlock loadBlock = null;
    boolean targetReached = false;

    public NavigationAnimation(MapNavigator navigator,
        StreetMapRenderable layout, MapTransform from, MapTransform to,
        FeatureLoadBlock loadBlock
        )
    {
        super(layout);
        this.navigator = navigator;
        fromTransform = from.copy();
        toTransform = to.copy();
        this.layout = layout;
        this.loadBlock = loadBlock;
    }

    @Override
    public void interpolate(ToggleState status,Painter p,double k,long dt)
    {
        // Once targetReached is set, every later call runs the finishing branch again.
        if(!targetReached)
        {
            MapTransform transform;

            // k is the progress value from the base class, e.g. k=0.4 applies
            // fromTransform.interpolate(toTransform,0.4), and any k of 1 or more snaps to the
            // exact target.
            if(k<1)
            {
                transform = fromTransform.interpolate(toTransform,k);
            }
            else
            {
                transform = toTransform;
                targetReached = true;
            }

            navigator.notifyListeners(1,transform);
            layout.setTransformation(transform);
            status.setVisible(true);

            // Left false even on the step that reaches the target, so the animation gets one more
            // call, and that call runs the finishing branch.
            finished = false;
        }
        else
        {
            onFinished();
            navigator.notifyListeners(2,toTransform);
            // The low-memory cleanup runs only when a load block was given to the constructor.
            if(loadBlock!=null)
                layout.clearIfLowMemory(p,toTransform,loadBlock);
            layout.setTransformation(toTransform);
            status.setVisible(false);

            finished = true;
        }
    }
}
