package com.galrodor.map.geomap.gui;

import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.geo.AffineMatrix;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.layout.street.StreetMapRenderable;
import com.galrodor.map.geomap.layout.street.transform.MapTransform;
import com.galrodor.map.geomap.util.ArrayElementSource;
import com.galrodor.map.geomap.util.ElementSource;
import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.sdf.SdfNode;

import java.util.Vector;

/**
 * Drives view changes for one MapComponent: each operation edits a MapTransform and then either
 * applies it at once or animates towards it.
 */
public class MapNavigator {

  MapComponent component=null;
  StreetMapRenderable layout=null;

  /**
   * Animation duration in milliseconds, also passed to each NavigationAnimation.
   */
  int animationTime=500;

  boolean autoLoad=true;
  boolean synchronous=true;

  boolean suspended=false;
  boolean animated=true;
  boolean autoUpdate=true;

  /**
   * Defaults, overridden by configure: a pan fraction for the keyboard, a zoom factor, and a
   * rotation in revolutions (0.125 is an eighth of a turn, 45 degrees).
   */
  double moveStep=0.5;
  double scaleStep=2.0;
  double rotateStep=0.125;

  Vector listeners=new Vector();

  public MapNavigator(MapComponent component) {
    this.component=component;
    layout=this.component.getLayout();
  }

  public void configure(SdfNode cfg,ResourceSource rs) {
    animationTime=cfg.getInt("animationTime",500);

    animated=cfg.getBoolean("animationEnabled",true);

    moveStep=cfg.getDouble("relativeMove",0.5);
    scaleStep=cfg.getDouble("relativeScale",2.0);
    rotateStep=cfg.getDouble("relativeRotate",0.125);
  }

  /**
   * Called from MapComponent.dispose; component and layout are null afterwards, so the navigator
   * is not usable again.
   */
  void release() {
    component=null;
    layout=null;
  }

  /**
   * The type code is passed through unchanged: 0 before an animation starts, 1 from setViewport, 2
   * when a transform is applied directly or on refresh. No event is built when nobody listens.
   */
  protected void notifyListeners(int type,MapTransform ctx) {
    if(listeners.isEmpty()) return;

    ElementSource t=ArrayElementSource.fromVector(listeners);

    NavigationRequest evt=new NavigationRequest(type,ctx);

    NavigationListener al;
    while((al=(NavigationListener)t.next())!=null) {
      al.onNavigation(evt);
    }
  }

  public void setSuspended(boolean suspend) {
    suspended=suspend;

    component.getEventDispatcher().setVisible(suspend);
  }

  public void setAutoUpdate(boolean enabled) {
    autoUpdate=enabled;
  }

  public void setSynchronous(boolean enabled) {
    synchronous=enabled;
  }

  public void setAnimationTime(int millis) {
    animationTime=millis;
  }

  public int getAnimationTime() {
    return animationTime;
  }

  // *** synchronous operations

  public MapTransform getCurrentTransform()  {
    return layout.getTransformation().copy();
  }

  /**
   * With autoLoad off nothing loads and null is returned. Synchronous mode loads all layers inline
   * and prints load errors instead of throwing. Without animation, or when the offscreen buffer is
   * fully redrawn, a load that first frees memory starts and null is returned. Otherwise a load
   * starts and its block goes to the animation, which checks memory when it ends.
   */
  protected FeatureLoadBlock prepareLoad(MapTransform endc) {
    if(autoLoad) {
      if(synchronous) {
        try { layout.loadLayers(component.getRenderer(),endc); }
        catch(Exception ex) { ex.printStackTrace(); }

        return null;
      }

      // full load without a returned block, otherwise a staged load block
      if(!animated || (layout.isOffscreenEnabled() && layout.isFullRedraw())) {
        component.loadFeaturesFor(endc,true);
        return null;
      }
      else return  component.loadFeaturesFor(endc,false);

    }
    else return null;
  }

  /**
   * Jumps without animation. While suspended, listeners are not told and nothing loads, but the
   * transform is still set.
   */
  public synchronized void applyTransform(MapTransform endc) {

    if(!suspended) {
      notifyListeners(2,endc);

      prepareLoad(endc);
    }

    layout.setTransformation(endc);

    // The layout is redrawn here unless auto-update is off, auto-load is on and loading is
    // asynchronous.
    if(autoUpdate || !autoLoad || synchronous) layout.markChanged();
  }

  public synchronized void animateTo(MapTransform endc) {

    notifyListeners(0,endc);

    // Taken straight from the layout, without the copy() used by getCurrentTransform.
    MapTransform startc=layout.getTransformation();

    FeatureLoadBlock load=prepareLoad(endc);

    // The load block is null whenever loading already happened inline.
    NavigationAnimation anim=new NavigationAnimation(this,layout,startc,endc,load);
    anim.setDuration(animationTime);
    anim.restart();

    layout.onLoadEvent(anim);
  }

  /**
   * used by controller to move
   */
  public void setTransform(MapTransform target) {
    // A suspended or non-animated navigator jumps instead of animating.
    if(suspended || !animated) applyTransform(target);
    else animateTo(target);
  }

  public void setAnimated(boolean yes) {
    animated=yes;
  }

  /**
   * Center the view on a specific point.
   * Note that if the point is outside of the valid region,
   * the view will not change.
   */

  public void centerOn(double x,double y) {
    MapTransform ctx=getCurrentTransform();
    DoublePoint point=new DoublePoint(x,y);

    // The view area is null without perspective, so screen coordinates are used as given;
    // otherwise they are mapped back through the inverse projection.
    AffineMatrix area=component.getViewArea();
    if(area!=null) area.transform(point);

    // ignore the request if the point is outside the valid region
    if(ctx.isValidRegionPoint(point)) {
      ctx.setPosition(point);
      setTransform(ctx);
    }
  }

  /**
   * Set the rotation of the view to the specified angle.
   *
   * @param rot absolute rotation
   */

  public void setRotation(double rot) {
    MapTransform ctx=getCurrentTransform();

    ctx.setRotation(rot);

    setTransform(ctx);
  }

  /**
   * Move the view to the location specified.
   */

  public void translateBy(double dx,double dy) {
    MapTransform ctx=getCurrentTransform();

    ctx.setPosition(dx,dy);

    setTransform(ctx);
  }

  /**
   * Change the scale without applying any rotation
   * and without moving the view.
   *
   * @param scale absolute scale
   */

  public void setScale(double scale) {
    MapTransform ctx=getCurrentTransform();

    ctx.setSizeFromUnits(scale);

    setTransform(ctx);
  }

  /**
   * Changes the scale around a fixed point.
   *
   * @param scale scale factor
   */

  public void zoomAt(double x,double y,double scale) {
    MapTransform ctx=getCurrentTransform();
    ctx.zoomAndRotateBy(x,y,scale,0.0);
    setTransform(ctx);
  }

  public void zoomOutAt(double cx,double cy) {
    // With the default scaleStep of 2.0, this passes 0.5 and zoomInAt passes 2.0.
    zoomAt(cx,cy,1.0/scaleStep);
  }

  public void zoomInAt(double cx,double cy) {
    zoomAt(cx,cy,scaleStep);
  }

  public void fitRect(double x,double y,double w,double h) {
    MapTransform ctx=getCurrentTransform();

    DoublePoint p=new DoublePoint(x+w/2,y+h/2);

    AffineMatrix area=component.getViewArea();
    if(area!=null) area.transform(p);

    if(ctx.isValidRegionPoint(p)) {
      // The larger ratio governs. A view box of 800x600 and a rectangle of 400x150 give max(0.5,
      // 0.25) = 0.5.
      ctx.scaleSizeBy(Math.max(w/ctx.getViewBox().dx,h/ctx.getViewBox().dy));
      ctx.setPosition(p);
      setTransform(ctx);
    }
  }

  public void fitRectFill(double x,double y,double w,double h) {
    MapTransform ctx=getCurrentTransform();

    DoublePoint p=new DoublePoint(x+w/2,y+h/2);

    AffineMatrix area=component.getViewArea();
    if(area!=null) area.transform(p);

    if(ctx.isValidRegionPoint(p)) {
      // Inverse ratios: the same 800x600 box and 400x150 rectangle give max(2, 4) = 4.
      ctx.scaleSizeBy(Math.max(ctx.getViewBox().dx/w,ctx.getViewBox().dy/h));
      ctx.setPosition(p);
      setTransform(ctx);
    }
  }

  public void endInteraction() {
    component.setTooltipActive(false);
  }

  /**
   * Drags the layout's own transform in place rather than a copy; listeners get type 1.
   */
  public void setViewport(double x,double y,double w,double h) {
    MapTransform ctx=layout.getTransformation();

    ctx.dragMap(x,y,w,h);

    notifyListeners(1,ctx);

    component.getEventDispatcher().setVisible(true);
    component.clearListeners();
  }

  /**
   * Listeners get type 2 with the layout's current transform once loading has been requested.
   */
  public void refresh() {
    if(autoLoad) component.loadFeatures();

    component.clearListeners();
    component.getEventDispatcher().setVisible(false);

    notifyListeners(2,layout.getTransformation());
    component.setTooltipActive(true);
  }

// *** developer interface -- keyboard events

  public void panBy(double dx,double dy) {
    moveBy(dx,dy,1.0,0.0);
  }

  public void rotateBy(double drot) {
    moveBy(0,0,1.0,drot);
  }

  public void scaleBy(double dscale) {
    moveBy(0,0,dscale,0.0);
  }

  /**
   * Moves the current view by the parameters specified.
   *
   * @param sx position in east direction
   * @param sy position in north direction
   * @param scale scale factor
   * @param rot rotation correction
   */

  public void moveBy(double sx,double sy,double scale,double rot) {
    // Position, scale and rotation are changed on one transform, so the whole move is a single
    // apply or animation.
    MapTransform ctx=getCurrentTransform();

    ctx.setPositionRaw(sx,sy);
    ctx.scaleSizeBy(scale);
    ctx.rotateByRevolutions(rot);

    setTransform(ctx);
  }

  /**
   * Handles keyboard events in a way that is suitable for developer input,
   * but not for end-user use.
   */

  public void executeCommand(int act) {
    // Codes 1 to 8 pan clockwise from north (sy is north, sx east): 1 north, 2 north-east, 3 east,
    // 4 south-east, 5 south, 6 south-west, 7 west, 8 north-west. Codes 9 to 15 scale, reset or
    // step the rotation, fit the loaded data, or dispose the component. Any other code is ignored.
    if(act==1) panBy(0,moveStep);
    else if(act==2) panBy(moveStep,moveStep);
    else if(act==3) panBy(moveStep,0);
    else if(act==4) panBy(moveStep,-moveStep);

    else if(act==5) panBy(0,-moveStep);
    else if(act==6) panBy(-moveStep,-moveStep);
    else if(act==7) panBy(-moveStep,0);
    else if(act==8) panBy(-moveStep,moveStep);

    else if(act==9) scaleBy(1.0/scaleStep);
    else if(act==10) scaleBy(scaleStep);
    else if(act==11) setRotation(0.0);
    else if(act==12) rotateBy(rotateStep);
    else if(act==13) rotateBy(-rotateStep);

    else if(act==14) {
      BoundingBox box=new BoundingBox();

      layout.getFeatureLoader().getBoundingBox2(box);
      // An empty box leaves the view unchanged.
      if(!box.isEmpty()) zoomToBox(box);
    }
    else if(act==15) component.dispose();

  }

  public void zoomToBox(BoundingBox box) {
    MapTransform ctx=getCurrentTransform();
    ctx.fitBox(box);
    // Always applied directly, whatever the animated flag is.
    applyTransform(ctx);
  }

}
