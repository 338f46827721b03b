/*
 * Central map view object that builds its collaborators from an Sdf configuration and routes work
 * between them. init or loadTheme creates the feature database, elevation model, street layout,
 * renderer, navigator, widgets and mouse and tooltip controllers. Added components are sorted by
 * interface into three role lists: input handlers, overlays and event listeners. Input goes
 * through dispatchInput and events through fireEvent. Each feature load first recomputes an
 * optional perspective projection from the renderer bounds. Its inverse, viewArea, maps screen
 * points back for the navigator. dispose releases everything, after which the object must not be
 * used.
 */
package com.galrodor.map.geomap.gui;

import com.galrodor.debug.Log2;
import com.galrodor.debug.Profiler;
import com.galrodor.map.geomap.elevation.LayerBase;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureDatabase;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.geo.AffineMatrix;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.DoublePointBuffer;
import com.galrodor.map.geomap.gui.control.ControlSet;
import com.galrodor.map.geomap.gui.control2.MouseModeController;
import com.galrodor.map.geomap.gui.tooltip.Tooltip;
import com.galrodor.map.geomap.gui.tooltip.TooltipController;
import com.galrodor.map.geomap.gui.tooltip.TooltipLookup;
import com.galrodor.map.geomap.layout.street.StreetMapRenderable;
import com.galrodor.map.geomap.layout.street.transform.MapTransform;
import com.galrodor.map.geomap.render.ChangeEvent;
import com.galrodor.map.geomap.render.ChangeListener;
import com.galrodor.map.geomap.render.CompositeNode;
import com.galrodor.map.geomap.render.Node;
import com.galrodor.map.geomap.render.Painter;
import com.galrodor.map.geomap.render.StreetListener;
import com.galrodor.map.geomap.render.ToggleState;
import com.galrodor.map.geomap.util.ArrayElementSource;
import com.galrodor.map.geomap.util.ElementSource;
import com.galrodor.map.geomap.util.TimerThread;
import com.galrodor.map.geomap.sdf.SdfInitializable;
import com.galrodor.map.geomap.sdf.SdfProperties;
import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.sdf.SdfNode;
import com.galrodor.sdf.SdfNodeBase;
import com.galrodor.sdf.parser.SdfReader;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class MapComponent implements SdfInitializable,ChangeListener {

  protected ResourceSource context;

  protected FeatureDatabase features=null;
  protected LayerBase elevationModel=null;
  protected StreetMapRenderable layout=null;

  protected MapNavigator navigator=null;

  /**
   * Passed to the layout when picking features, and made visible or hidden by the navigator when
   * it suspends, drags or refreshes.
   */
  protected ToggleState eventDispatcher=new ToggleState();
  protected Painter renderer=null;

  /**
   * This component listens on it (see the constructor), so changes from widgets and other added
   * nodes arrive at onChanged.
   */
  protected CompositeNode changeNotifier=new CompositeNode();

  /**
   * Overlays in list order; Node overlays are also children of changeNotifier.
   */
  protected Vector toolOverlays=new Vector();

  /**
   * Offered each mouse event in list order by dispatchInput until one consumes it.
   */
  protected Vector inputHandlers=new Vector();
  protected Vector eventListeners=new Vector();
  protected Vector components=new Vector();

  protected ControlSet buttons=null;
  protected MouseModeController controller=null;
  protected TooltipController tooltipManager=null;

  /**
   * While true, loadFeaturesFor loads nothing and returns null.
   */
  protected boolean locked=false;
  protected boolean disposed=false;

  /**
   * Zero turns the projection off. Larger values narrow the bottom edge of the mapped trapezoid
   * more (see updateProjection).
   */
  protected double perspective=0.0;
  protected double viewAngle=0.0;

  /**
   * Null whenever perspective is zero; otherwise rebuilt on each updateProjection call.
   */
  protected AffineMatrix projectionArea=null;
  /**
   * One reused matrix that holds the inverse of projectionArea; getViewArea hides it while there
   * is no projection.
   */
  protected AffineMatrix viewArea=new AffineMatrix();

  public MapComponent() {
    super();

    eventDispatcher=new ToggleState();
    features=new FeatureDatabase();
    layout=new StreetMapRenderable();
    // Created after the layout because MapNavigator's constructor reads getLayout() and keeps that
    // reference.
    navigator=new MapNavigator(this);

    changeNotifier.addListener(this);
  }

// *** interfaces and accessors ***

  public void onChanged(ChangeEvent e) {
    // Only kind-1 events whose source reports a change are handled. A change of the layout itself
    // clears the task listeners, and any other source resets them.
    if(e.kind==1 && e.source.isChanged()) {
      if(e.source==layout) {
        clearListeners();
      }
      else {
        resetListeners();
      }
    }
  }

// *** configuration ***

  protected void applyConfig(SdfNode props) {
    // Runs before any factory call below, so the registry tables passed to them (elevations,
    // renderEngines) are loaded from this map node.
    PluginRegistry.load(props);
  }

  public void init(SdfNode cfg,ResourceSource rs)
    throws IOException,ClassNotFoundException,IllegalAccessException,InstantiationException {

    context=rs;

    SdfNode map=cfg.getNode("map");

    applyConfig(map);

    features.init(map,rs);

    SdfNode elevation=map.getNode("elevation",(SdfNodeBase)null);
    if(elevation!=null) {
      // The previous elevation model is reset before it is replaced; with no elevation node, the
      // old model stays.
      if(elevationModel!=null) elevationModel.reset();
      elevationModel=(LayerBase)SdfProperties.createInstanceWithResolver(
        elevation,rs,LayerBase.class,PluginRegistry.elevations
      );
    }

    // The loader and elevation model are set on the layout before layout.init, which runs with
    // them already in place.
    layout.addListener(this);
    layout.setFeatureLoader(features);
    layout.setElevationModel(elevationModel);

    layout.init(map,rs);

    renderer=(Painter)SdfProperties.createInstanceFromProperty(map,"renderEngine",rs,Painter.class,PluginRegistry.renderEngines);

    // init navigator (animation parameters):

    SdfNode nav=cfg.getNode("controller.navigation",(SdfNodeBase)null);
    // A missing navigation node becomes an empty one, so navigator.configure falls back to its
    // defaults (500 ms animation, move 0.5, scale 2.0, rotate 0.125).
    if(nav==null) nav=new SdfNode();

    navigator.configure(nav,rs);

    // The current value is the default, so a reload without "perspective" keeps the earlier
    // setting.
    perspective=map.getDouble("perspective",perspective);

    // The previous theme's widgets are taken out before the new theme's ones go in.
    if(buttons!=null) {
      removeOverlay(buttons);
      removeInputHandler(buttons);
    }

    SdfNode ui=cfg.getNode("widgets",(SdfNodeBase)null);
    if(ui!=null) {
      buttons=new ControlSet(this);
      buttons.init(ui,rs);

      changeNotifier.addChild(buttons);

      // add it first:
      inputHandlers.insertElementAt(buttons,0);

      // Together with the handler inserted above, the widgets sit at the front of both lists, so
      // dispatchInput offers events to them before any other handler.
      toolOverlays.insertElementAt(buttons,0);
    }

    configureTools(cfg,rs);

    // A synchronous load locks the component and makes the navigator synchronous and unanimated.
    setLocked(map.getBoolean("synchronousLoad",false));

    // The default of -1 leaves the layout limit untouched; 0 and any positive value are passed on.
    int bytes=map.getInt("maxMemory",-1);
    if(bytes>=0) {
      layout.setMemoryLimit(bytes);
    }
  }

  protected void configureTools(SdfNode cfg,ResourceSource rs)
    throws    IOException,ClassNotFoundException,IllegalAccessException,InstantiationException {

    // replace mouse controller:

    if(controller!=null) {
      // The old controller is unregistered and reset before a new one is built. When the config
      // has no "controller" node, none remains.
      removeComponent(controller);
      controller.reset();
      controller=null;
    }

    SdfNode mouse=cfg.getNode("controller",(SdfNodeBase)null);
    if(mouse!=null) {
      controller=new MouseModeController();
      controller.init(mouse,rs);

      addComponent(controller);
    }

    // replace tooltip controller:

    if(tooltipManager!=null) {
      // Same replacement rule as the mouse controller: without a "tooltip" node, no tooltip
      // controller remains.
      removeComponent(tooltipManager);
      tooltipManager.reset();
      tooltipManager=null;
    }

    SdfNode tips=cfg.getNode("tooltip",(SdfNodeBase)null);
    if(tips!=null) {
      tooltipManager=new TooltipController();
      tooltipManager.init(tips,rs);

      addComponent(tooltipManager);
    }
  }

// *** components (overlay, composite) ***

  public void addOverlay(Overlay o) {
    // Vector.indexOf compares with equals, so an equal overlay is not listed twice.
    if(toolOverlays.indexOf(o)<0) toolOverlays.addElement(o);
    // Drawable overlays are drawn and watched for changes through changeNotifier.
    if(o instanceof Node) changeNotifier.addChild((Node)o);
  }

  public void removeOverlay(Overlay o) {
    toolOverlays.removeElement(o);
    if(o instanceof Node) changeNotifier.removeChild((Node)o);
  }

  public void addInputHandler(MouseEventHandler handler) {
    if(inputHandlers.indexOf(handler)<0) inputHandlers.addElement(handler);
  }

  public void removeInputHandler(MouseEventHandler handler) {
    inputHandlers.removeElement(handler);
  }

  public void dispatchInput(MapMouseEvent e) {
    // Handlers are tried in list order, so the widgets inserted at index 0 in init come first.
    ElementSource t=ArrayElementSource.fromVector( inputHandlers );

    Object o;
    while((o=t.next())!=null) {
      // stop once a handler consumed the event
      if( ((MouseEventHandler)o).handleEvent(e) ) break;
    }
  }

  public void addEventListener(MapEventListener l) {
    if(eventListeners.indexOf(l)<0) eventListeners.addElement(l);
  }

  public void removeEventListener(MapEventListener l) {
    eventListeners.removeElement(l);
  }

  public void fireEvent(MapEvent e) {
    // Unlike dispatchInput, every listener receives the event; a listener cannot stop delivery.
    ElementSource t=ArrayElementSource.fromVector( eventListeners );

    Object o;
    while((o=t.next())!=null) {
      ((MapEventListener)o).onEvent(e);
    }
  }

  /**
   * An object that implements several roles is put in each matching list. attach is called last,
   * after registration.
   */
  public void addComponent(Interaction o) {
    if(o instanceof MouseEventHandler)
      addInputHandler( (MouseEventHandler)o );

    if(o instanceof Overlay)
      addOverlay((Overlay)o);

    if(o instanceof MapEventListener)
      addEventListener( (MapEventListener)o );

    if(components.indexOf(o)<0) components.addElement(o);

    o.attach(this);
  }

  public void removeComponent(Interaction o) {
    // detach runs before the component leaves the role lists, the reverse of addComponent's order.
    o.detach();

    if(o instanceof MouseEventHandler)
      removeInputHandler( (MouseEventHandler)o );

    if(o instanceof Overlay)
      removeOverlay((Overlay)o);

    if(o instanceof MapEventListener)
      removeEventListener( (MapEventListener)o );

    components.removeElement(o);
  }

  public MouseModeController getController() {
    return controller;
  }

  public void setTooltipActive(boolean on) {
    // Without a configured tooltip controller, this call does nothing.
    if(tooltipManager==null) return;

    if(on) addComponent(tooltipManager);
    else   removeComponent(tooltipManager);
  }

  // composite (only changenotifier-enabled)

  public void addChild(Node child) {
    changeNotifier.addChild(child);
  }

  public void removeChild(Node child) {
    changeNotifier.removeChild(child);
  }

  public FeatureDatabase getFeatures() {
    return features;
  }

  public StreetMapRenderable getLayout() {
    return layout;
  }

  public MapNavigator getNavigator() {
    return navigator;
  }

  public ToggleState getEventDispatcher() {
    return eventDispatcher;
  }

  public Painter getRenderer() {
    return renderer;
  }

  public void setElevationModel(LayerBase elev) {
    elevationModel=elev;

    layout.setElevationModel(elev);

    // A renderer that follows street changes is told at once, so it sees the new elevation model.
    if(renderer instanceof StreetListener) ((StreetListener)renderer).onStreetChanged(layout);
  }

  public LayerBase getElevationModel() {
    return elevationModel;
  }

// *** API: data access ***

  public FeatureLoadBlock loadFeatures() {
    // Loads the current view synchronously, with no target transform.
    return loadFeaturesFor(null,true);
  }

  public FeatureLoadBlock loadFeaturesFor(MapTransform ctx,boolean sync) {
    // The projection is recomputed on every load because it depends on the current renderer
    // bounds.
    if(!locked) {
      updateProjection();

      renderer.setTransform(projectionArea); // null for no 3-d

      // With a target transform the layout prepares a load for that view; otherwise it loads the
      // view it already shows.
      if(ctx!=null) return layout.prepareLoad(renderer,ctx,sync);
      else return layout.loadView(renderer,sync);
    }
    else return null;
  }

// *** event handling ***

  public AffineMatrix getViewArea() {
    // Null tells callers such as MapNavigator.centerOn and fitRect to skip the screen-to-map
    // correction.
    if(projectionArea==null) return null;
    else return viewArea;
  }

  public boolean panToPoint(DoublePoint dp) {
    MapTransform ctx=layout.getTransformation();
    // The point is rejected only when a transformation exists and judges it invalid. On success dp
    // is projected in place, so the caller's object changes.
    if(ctx!=null && !ctx.isValidPoint(dp))
      return false;

    if(projectionArea!=null)
      projectionArea.transform(dp);

    return true;
  }

  public boolean dragPoint(DoublePoint dp) {
    // dp is mapped back through the inverse projection in place before it is checked against the
    // valid region.
    if(projectionArea!=null) viewArea.transform(dp);
    return (layout.getTransformation().isValidRegionPoint(dp));
  }

  public void setLocked(boolean l) {
    locked=l;

    navigator.setSynchronous(l);
    navigator.setAnimated(!l);
  }

  protected void updateProjection() {
    // Exact zero is the only value that turns perspective off and restores a layout scale factor
    // of 1.
    if(perspective==0) {
      projectionArea=null;
      layout.getTransformation().setScaleFactor(1.0);
      return;
    }

    BoundingBox box=renderer.getBounds();

    projectionArea=new AffineMatrix();

    DoublePointBuffer from=new DoublePointBuffer();
    // Fraction cut from each side of the bottom edge. For example, perspective 1 gives
    // 0.5-0.5/2=0.25, so the bottom corners sit at 25% and 75% of the width.
    double dx=(0.5-0.5/(1+perspective));
    from.addPoint(box.x,box.y-box.dy*perspective*0);
    from.addPoint(box.x+box.dx,box.y-box.dy*perspective*0);
    from.addPoint(box.x+box.dx*(1-dx),box.y+box.dy);
    from.addPoint(box.x+box.dx*dx,box.y+box.dy);

    DoublePointBuffer to=new DoublePointBuffer();
    // Target quad is the full bounds, so the narrower bottom edge of the source trapezoid is
    // stretched to full width.
    to.addPoint(box.x,box.y);
    to.addPoint(box.x+box.dx,box.y);
    to.addPoint(box.x+box.dx,box.y+box.dy);
    to.addPoint(box.x,box.y+box.dy);

    projectionArea.setFromQuadPair(from,to);

    DoublePoint dp=new DoublePoint();
    dp.x=box.x;
    dp.y=box.y;

    projectionArea.transform(from);

    // view area is the inverse of the projection
    viewArea.set(projectionArea);
    viewArea.invert();

    // Shrinks the layout scale as perspective grows; perspective 1 gives 1/(1+0.5), about 0.667.
    layout.getTransformation().setScaleFactor(1.0/(1+perspective*0.5));
  }

  // tools: tooltip

  public Tooltip findTooltip(double x,double y) {
    // Children of changeNotifier are asked first, in iteration order, then the layout; the first
    // non-null tooltip wins.
    ElementSource c=changeNotifier.childIterator();
    Object obj=null;

    while((obj=c.next())!=null) {
      if(obj instanceof TooltipLookup) {
        Tooltip result=((TooltipLookup)obj).tooltipAt(x,y);
        if(result!=null) return result;
      }
    }

    if(layout instanceof TooltipLookup) {
      Tooltip result=((TooltipLookup)layout).tooltipAt(x,y);
      if(result!=null) return result;
    }

    return null;
  }

  public Feature pickFeature(double x,double y,double range) {
    if(layout==null) return null;

    // The projection is refreshed before picking so that x and y are read in the same space the
    // renderer draws.
    updateProjection();

    renderer.setTransform(projectionArea); // null for no 3-d

    return layout.pickFeature(
      eventDispatcher,renderer,
      x, y, range
    );
  }

// *** unsorted things ***

  public void resetListeners() { addTaskListener(null); }

  public void clearListeners() { removeTaskListener(null); }

  public void addTaskListener(Lifecycle task) {
  }

  public void removeTaskListener(Lifecycle task) {
  }

  public void postTask(Runnable task) {
  }

  public void dispose() {
    // After this, collaborators are released and their fields nulled, so the component must not be
    // used again.
    disposed=true;

    Log2.info("dispose MapComponent");

    // Components are reset first: an active mouse mode removes its overlay and handlers then.
    Enumeration en=components.elements();
    while(en.hasMoreElements()) {
      Interaction c=(Interaction)en.nextElement();
      c.reset();
    }
    components=null;

    toolOverlays=null;

    inputHandlers=null;
    eventListeners=null;

    changeNotifier.removeListener(this);
    changeNotifier.dispose();

    navigator.release();
    navigator=null;

    layout.dispose();
    layout=null;

    features.dispose2();
    features=null;

    if(elevationModel!=null) {
      elevationModel.reset();
      elevationModel=null;
    }

    eventDispatcher=null;
    renderer=null;

    TimerThread.shutdown();
  }

  protected String themeName=null;

  public void loadTheme(String theme,ResourceSource ctx)
  throws IOException,ClassNotFoundException,IllegalAccessException,InstantiationException {

    // Null or empty theme names and the theme already loaded return at once.
    if(theme==null || theme.length()==0) return;
    if(theme.equals(themeName)) return;

    long start=0;
    if(Profiler.enabled) start=System.currentTimeMillis();

    SdfReader reader=new SdfReader();
    SdfNode cfg=reader.loadFromLocator(theme,ctx);

    init(cfg,ctx);
    // Recorded only after init has returned without an exception, so a failed load of the same
    // theme can be retried.
    themeName=theme;

    if(Profiler.enabled)
      Profiler.output("theme",System.currentTimeMillis()-start,"loading " + theme);

    // After the new configuration, the current view is loaded synchronously and task listeners are
    // cleared.
    loadFeatures();
    clearListeners();
  }

}
