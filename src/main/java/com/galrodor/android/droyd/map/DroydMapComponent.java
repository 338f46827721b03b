package com.galrodor.android.droyd.map;

import android.content.Context;
import android.util.Log;

import com.galrodor.android.geomap.GeoMapView;
import com.galrodor.android.geomap.elevation.ElevationFileLoader;
import com.galrodor.android.geomap.render.BitmapImageSource;
import com.galrodor.android.geomap.render.DrawableImageSource;
import com.galrodor.android.geomap.support.AssetResourceLoader;
import com.galrodor.android.geomap.support.DroydLogSink;
import com.galrodor.map.geomap.elevation.ElevationLayer;
import com.galrodor.map.geomap.feature.BoundedFeatureFilter;
import com.galrodor.map.geomap.feature.FeatureDatabase;
import com.galrodor.map.geomap.feature.ebmd.EbmdFeatureLoader;
import com.galrodor.map.geomap.feature.loader.FeatureLoader;
import com.galrodor.map.geomap.feature.smd.SMDFileLoader;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.render.TextFont;
import com.galrodor.map.geomap.gui.MapNavigator;
import com.galrodor.map.geomap.gui.control2.MouseModeController;
import com.galrodor.map.geomap.layout.labeling.LabelGenerator;
import com.galrodor.map.geomap.layout.labeling.floatline.LineLabelGeneratorFloat;
import com.galrodor.map.geomap.layout.labeling.sign.LabelGeneratorSign;
import com.galrodor.map.geomap.layout.labeling.sign.SignLabel;
import com.galrodor.map.geomap.layout.street.AbstractStreetLayer;
import com.galrodor.map.geomap.layout.street.StreetMapLayerArea;
import com.galrodor.map.geomap.layout.street.StreetMapLayerLine;
import com.galrodor.map.geomap.layout.street.StreetMapLayerSymbol;
import com.galrodor.map.geomap.layout.street.StreetMapRenderable;
import com.galrodor.map.geomap.layout.street.function.ConstantFunction;
import com.galrodor.map.geomap.layout.street.style.AreaStyle;
import com.galrodor.map.geomap.layout.street.style.LineStyle;
import com.galrodor.map.geomap.layout.street.style.SymbolStyle;
import com.galrodor.map.geomap.layout.street.symbol.SymbolPainterClassic;
import com.galrodor.map.geomap.layout.street.top.ScaleBarLayer;
import com.galrodor.map.geomap.layout.street.transform.MapTransform;
import com.galrodor.map.geomap.util.resource.ResourceProvider;
import com.galrodor.sdf.SdfNode;
import com.galrodor.sdf.util.WildcardPattern;

import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The main class of the DRoyd Android SDK API.
 * To display a map, an instance of this class has to be created and
 * assigned to a DroydMapView instance.
 * The DroydMapComponent assigned to a view can be changed.
 */
public class DroydMapComponent
{
	/** No touch control. */
	public static final int TOUCH_CONTROL_NONE = 0;
	/** Rubberbanding control. */
	public static final int TOUCH_CONTROL_RUBBERBAND = 1;
	/** Dragging control. */
	public static final int TOUCH_CONTROL_DRAG_TO_MOVE = 2;
	/** Map update policy: fast update. */ 
	public static final int MAP_UPDATE_FAST = 0;
	/** Map update policy: Basic map update. */
	public static final int MAP_UPDATE_BASIC = 1;
	/** Map update policy: Animated update. */
	public static final int MAP_UPDATE_ANIMATED = 2;
	/** Map update policy: no automatic update, the map is updated on repaint(). */
	public static final int MAP_UPDATE_ONLY_COMPLETE = 3;
	/** Metric distance units. */
	public static final int DISTANCE_UNIT_METRIC = 0;
	/** Imperial (US,UK) distance units. */
	public static final int DISTANCE_UNIT_IMPERIAL = 1;
	
	/** Special value used to tell that there is no
	 *  valid elevation.
	 */
	public static final double INVALID_HEIGHT = Double.MAX_VALUE;
	
	/** Logging tag. */
	private static final String TAG = DroydMapComponent.class.getSimpleName();
	
	/**
	 * These stay null with the no-argument constructor, because only the other constructors call
	 * initialize().
	 */
	ResourceProvider resourceLoader = null;
	GeoMapView geoMapContext = null;
	MapNavigator navigator = null;
	StreetMapRenderable layerManager = null;
	DroydMapView mapView = null;
	SMDFileLoader smdFeatures = null;
	EbmdFeatureLoader ebmdFeatures = null;
	
	/**
	 * Scratch objects that each call using them overwrites; getElevation and the coordinate
	 * methods share them.
	 */
	BoundingBox elevationBox = new BoundingBox();
	
	/** Re-used position to avoid object allocations. */
	DoublePoint mapPoint = new DoublePoint();
	
	/** Theme names, loaded from sdk.properties. */
	String[] themes = null;
	/** The selected theme. */
	String theme = null;
	/** The control type activated on touch events. */
	int touchControl = TOUCH_CONTROL_NONE;
	/** Map update policy. */
	int mapUpdatePolicy = MAP_UPDATE_BASIC;
	/** Counter for added features. */
	int featureCounter = 0;
	/** current distance unit. */
	int distanceUnit = DISTANCE_UNIT_METRIC;
	
	/** Default constructor; does not initialize the component. */
	public DroydMapComponent()
	{
	}
	
	/**
	 * Constructor, will use themes from the specified directory within "assets".
	 * @param assetPath path within "assets" where themes are located.
	 */
	public DroydMapComponent(String assetPath)
	{
		resourceLoader = new AssetResourceLoader(null, assetPath, true);
		initialize();
	}
	
	/**
	 * Constructor, will use themes from "assets/droyd" using the specified
	 * Android context (e.g. the current view, activity or application).
	 */
	public DroydMapComponent(Context ctx)
	{
		resourceLoader = new AssetResourceLoader(ctx.getAssets(), "droyd", true);
		initialize();
	}
	
	/** 
	 * Initialize this component. 
	 */
	void initialize()
	{
		// Must run after resourceLoader is set. If sdk.properties cannot be read, themes stays
		// null.
		loadThemes();
		
		geoMapContext = new GeoMapView();
		navigator = geoMapContext.getNavigator();
		layerManager = geoMapContext.getLayout();
		
		com.galrodor.debug.Log2.setLogger(new DroydLogSink("DroydSDK"));
		enableLogging(true);
	}
	
	/**
	 * Load the available theme names from the sdk.properties file.
	 */
	void loadThemes()
	{
		Properties prop = new Properties();
		InputStream in = null;
		try {
			in = resourceLoader.openStream("sdk.properties");
			prop.load(in);
		} 
		catch (Exception ex) {
			Log.e(TAG, "Could not load sdk.properties", ex);
			return;
		}
		finally {
			if(in != null)
				try { in.close(); } catch(Exception ex) { }
		}
			
		// Empty entries such as "a,,b" are skipped by the tokenizer, but spaces are kept, so "a,
		// b" yields " b".
		StringTokenizer tok = new StringTokenizer(prop.getProperty("themes"),",");
		themes = new String[tok.countTokens()];
		for(int i=0;i<themes.length;i++)
			themes[i] = tok.nextToken();
	}
	
	/**
	 * Enable/disable logging.
	 * @param enable if true, logging will be enabled.
	 */
	public void enableLogging(boolean enable)
	{
		com.galrodor.debug.Log2.setLevel(enable ? com.galrodor.debug.Log2.DEBUG : com.galrodor.debug.Log2.NONE);
	}

	
	/**
	 * Assign this map component to a view.
	 */
	public void setMapView(DroydMapView view)
	{
		// Reassigning the same view is a no-op, so the theme and touch setup are not repeated.
		if(mapView == view)
			return;
		
		// The default theme is loaded on first attach. This needs at least one theme from
		// sdk.properties.
		if(theme == null)
			setTheme(getDefaultTheme());
		
		// The old canvas is detached first, so one map context is never shown by two canvases.
		if(mapView != null)
			mapView.canvas.setMapComponent(null);
		
		mapView = view;
		
		if(mapView != null)
			mapView.canvas.setMapComponent(geoMapContext);
		
		// Touch enabling is set per canvas, so the stored control type is applied again to the new
		// view.
		setTouchControl(touchControl);
	}
	
	/**
	 * Get the currently assigned map view.
	 */
	public DroydMapView getMapView()
	{
		return mapView;
	}
	
	
	/**
	 * Collect all files matching a pattern under the specified path.
	 * @param dir directory name.
	 * @param pattern a wildcard pattern consisting of combined pattern separated by |
	 * @param vec the vector receiving the matching files.
	 */
	private void collectFiles(File dir, WildcardPattern pattern, Vector vec)	
	{
		// Scans recursively; every pattern match in any subdirectory is added.
		if(dir == null || dir.isDirectory() == false)
			return;
		
		File[] list = dir.listFiles();
		if(list == null)
			return;
		for(int i=0;i<list.length;i++)
		{
			File file = list[i];
			if(file.isDirectory())
				collectFiles(file, pattern, vec);
			else if(file.isFile() && pattern.matches(file.getName()))
				vec.add(file);
		}
	}
	
	/**
	 * Load the map features from the specified directory.
	 * This routine will automatically distinguish EBMD files from SMD files.
	 * The cache size is at least 1 MB.
	 * The insertion order is as follows: first SMD files,
	 * then overview EBMD files, followed by the other
	 * EBMD files. 
	 * @param path source for the SMD and EBMD files.
	 * @param cacheBytes the amount of bytes which are allowed to be allocated for the cache.
	 */
	public void setDataDirectory(File path,int cacheBytes)
	{
		// The cache has a floor of 1 MiB; for example, 500000 becomes 1048576.
		if(cacheBytes < 1024*1024)
			cacheBytes = 1024*1024;
		Log.i(TAG, "using data directory "+path+" with "+cacheBytes+" bytes of cache");
		FeatureDatabase db = geoMapContext.getFeatures();
		// Each call replaces all loaders from any earlier data directory.
		db.removeAllLoaders();
		
		Vector list = new Vector();
		
		WildcardPattern smdPattern = new WildcardPattern("*.smd|OSM_World_Overview.smd");
		WildcardPattern ebmdPattern = new WildcardPattern("*.ebmd");
		WildcardPattern ovEbmdPattern = new WildcardPattern("*OVERVIEW.ebmd");
		
		
		collectFiles(path,smdPattern,list);
		if(list.size() > 0)
		{
			smdFeatures = new SMDFileLoader("SMDFiles");
			smdFeatures.setVisible(false);
			// The try covers the whole loop, so one failing file stops the remaining SMD files.
			// The loader is still registered.
			try {
				for(int i=0;i<list.size();i++)
					smdFeatures.loadFile((File)list.get(i),true);
			} 
			catch(Exception ex) { ex.printStackTrace(); }
			db.replaceLoader(smdFeatures);
		}
		else
		{
			FeatureLoader fl = db.getLoader("SMDFiles");
			if(fl != null)
				fl.dispose();
		}
		
		// The list is reused for each file group and must be cleared between scans.
		list.clear();
		collectFiles(path,ovEbmdPattern,list);
		
		if(list.size() > 0)
		{
			EbmdFeatureLoader ebmdOv = new EbmdFeatureLoader("EBMDOverviewFiles",cacheBytes);
			ebmdOv.setDataSource(resourceLoader);
			for(int i=0;i<list.size();i++)
			{
				// Per-file try: a bad overview file is skipped and the others still load.
				try { ebmdOv.addMapFile(((File)list.get(i)).getAbsolutePath()); }
				catch(Exception ex) { ex.printStackTrace(); }
			}
			
			db.replaceLoader(ebmdOv);
		}
		
		list.clear();
		collectFiles(path,ebmdPattern,list);
		
		// remove overview maps from standard EBMD list
		for(int i=0;i<list.size();i++)
		{
			// "*.ebmd" also matches overview files, so they are removed here. Stepping i back
			// rechecks the element that shifted into slot i.
			if(ovEbmdPattern.matches(((File)list.get(i)).getName()))
			{
				list.remove(i);
				i = i-1;
			}
		}
		
		if(list.size() > 0)
		{
			ebmdFeatures = new EbmdFeatureLoader("EBMDFiles",cacheBytes);
			// Features from these files are visible from 400 upward, with no upper limit.
			ebmdFeatures.setVisibility(400, Double.MAX_VALUE);
			ebmdFeatures.setExcludedTypes(new String[] {
					"7212000",
					"71010881",
					"71010882",
					"71010883",
					"71010810",
					"71010820",
					"71010830",
					"71010840",
					"71010850",
					"71010900",
					"31011010",
					"7299101",
					"7299102"
			});
			
			for(int i=0;i<list.size();i++)
			{
				String fname = ((File)list.get(i)).getAbsolutePath();
				// addMapFile is called outside any try. A runtime exception propagates and skips
				// the final repaint.
				ebmdFeatures.addMapFile(fname);
			}
			
			db.replaceLoader(ebmdFeatures);
		}
		else {
			FeatureLoader fl = db.getLoader("EBMDFiles");
			if(fl != null)
				fl.dispose();
		}
		
		// Repaints once, after all loaders have been replaced.
		navigator.refresh();
	}
	
	/**
	 * Set the data file for elevation rendering.
	 * @param file the elevation file.
	 */
	public void setElevationFile(java.io.File file)
	{
		try {
			ElevationLayer layer = new ElevationFileLoader();
			SdfNode node = new SdfNode();
			node.setString("file", file.getAbsolutePath());
			// 57.296 is about 180/π.
			node.setDouble("heightCorrectionFactor", 57.296);
			node.setDouble("detailShift", 0);
			node.setInt("defaultHeight", 0);
			layer.init(node, resourceLoader);
			// Set only after init succeeds, so a failed load keeps any previous elevation layer.
			geoMapContext.setElevationModel(layer);
		}
		catch (Exception ex) { ex.printStackTrace(); }
	}
	
	/**
	 * Get elevation at the specified position.
	 * @param x map projection coordinate
	 * @param y map projection coordinate.
 	 * @return elevation in meters, or Double.MAX_VALUE if no value available.
	 */
	public double getElevation(double x,double y)
	{
		com.galrodor.map.geomap.elevation.LayerBase layer = geoMapContext.getElevationModel();
		if(layer == null)
			return INVALID_HEIGHT;
		
		
		// Zero-sized box at the query point, so only the tile under the point is requested.
		elevationBox.x = x;
		elevationBox.y = y;
		elevationBox.dx = 0;
		elevationBox.dy = 0;
		try {
			// The same scale value 1e20 is passed here and to setScale below.
			layer.prepareBounds(elevationBox,1e20);
		}
		catch(Exception ex) {
			com.galrodor.debug.Log2.warning("elevation tile could not be loaded", ex);
			return INVALID_HEIGHT;
		}
		layer.setScale(1e20);
		// Multiplies by 6371009·π/180, about 111195 m per unit. For example, a raw value of 0.01
		// gives about 1112 m.
		return layer.heightAt(x, y) * 6371009.0 / 180.0 * Math.PI;
	}
	
	
	/** release resources. */
	public void dispose()
	{
		geoMapContext.dispose();
	}
	
	/**
	 * Transform a position on the canvas to map coordinates.
	 * @param p the position in (pixel) screen coordinates, will be replaced by map coordinates.
	 * @return false if the position could not be transformed.
	 */
	public boolean screenToMap(Point p)
	{
		// Pixels are converted to canvas map units, then to map coordinates. Requires an assigned
		// view, and p is left unchanged on failure.
		mapPoint.x = p.x;
		mapPoint.y = p.y;
		
		mapView.canvas.toMapUnits(mapPoint);
		if(geoMapContext.dragPoint(mapPoint) == false)
			return false;
		
		p.x = mapPoint.x;
		p.y = mapPoint.y;
		return true;
	}
	
	
	/**
	 * Transform a position from map coordinates to screen position.
	 * @param p the position in map coordinates, will be replaced by (pixel) screen coordinates.
	 * @return false if the position could not be transformed.
	 */
	public boolean mapToScreen(Point p)
	{
		mapPoint.x = p.x;
		mapPoint.y = p.y;
		// The reverse order of screenToMap: map coordinates are converted first, then canvas
		// units. p is unchanged on failure.
		if(geoMapContext.panToPoint(mapPoint) == false)
			return false;
		
		mapView.canvas.toScreenUnits(mapPoint);
		p.x = mapPoint.x;
		p.y = mapPoint.y;
		return true;
	}

	/**
	 * Get the default theme name.
	 * @return the default theme name.
	 */
	public String getDefaultTheme()
	{
		// Assumes sdk.properties was loaded and listed at least one theme.
		return themes[0];
	}
	
	/**
	 * Get an enumeration of available theme names.
	 * @return an enumeration of theme names (elements are Strings).
	 */
	public Enumeration getThemeNames()
	{
		return new ComponentNameEnumeration(this);
	}
	
	/**
	 * Get the name of the current theme.
	 * @return the name of the current theme.
	 */
	public String getTheme()
	{
		return theme;
	}
	
	/**
	 * Set the name of the theme.
	 * @param name the name of the theme configuration file (without the extension, which is always .cfg).
	 */
	public void setTheme(String name)
	{
		try {
			// Once a theme is in force, a new one is first loaded into a map context of its own, so
			// that one failing to load leaves the current theme and settings as they were.
			if(theme != null)
				new GeoMapView().loadTheme("themes/"+name+".cfg",resourceLoader);
			geoMapContext.loadTheme("themes/"+name+".cfg",resourceLoader);
		}
		catch(Exception ex) {
			Log.e(TAG, "could not load theme "+name, ex);
			return;
		}
		
		theme = name;
		// Once the theme has loaded, the stored touch control and update policy are applied again
		// to the new state.
		layerManager.setFullRedraw(true);
		setTouchControl(touchControl);
		setMapUpdatePolicy(mapUpdatePolicy);
	}
	

	
	/**
	 * Set the control type.
	 * <ul>
	 *  <li>{@link #TOUCH_CONTROL_NONE}: No map control on pointer-down events.</li>
	 *  <li>{@link #TOUCH_CONTROL_RUBBERBAND}: Pointer-down events are used for rubberband zooming.</li>
	 *  <li>{@link #TOUCH_CONTROL_DRAG_TO_MOVE}: Dragging the pointer moves the map.</li>
	 * </ul>
	 * @param type the desired control type.
	 */
	public void setTouchControl(int type)
	{
		// Stored even without a view, so that setMapView can apply it later. Values other than the
		// three constants are stored but change nothing.
		touchControl = type;
		switch(type)
		{
		case TOUCH_CONTROL_NONE:
			if(mapView != null)
				mapView.canvas.setTouchEnabled(false);
			break;
			
		case TOUCH_CONTROL_DRAG_TO_MOVE:
			if(mapView != null)
				mapView.canvas.setTouchEnabled(true);
			MouseModeController mm = geoMapContext.getController();
			if(mm != null)
				mm.setMoveWhenDragged(true);
			break;
			
		case TOUCH_CONTROL_RUBBERBAND:
			if(mapView != null)
				mapView.canvas.setTouchEnabled(true);
			mm = geoMapContext.getController();
			if(mm != null)
				mm.setMoveWhenDragged(false);
			break;
		}
	}
	
	/**
	 * Get the current mouse control type.	
	 * @return the current mouse control type.
	 */
	public int getTouchControl()
	{
		return touchControl;
	}
	
	/**
	 * Set the map update policy.
	 * <ul>
	 *   <li>MAP_UPDATE_FAST: fast update without animation.</li>
	 *   <li>MAP_UPDATE_BASIC: basic update without animation.</li>
	 *   <li>MAP_UPDATE_ANIMATED: animated update.</li>
	 *   <li>MAP_UPDATE_ONLY_COMPLETE: no automatic update, the map is updated on repaint().</li>
	 * </ul>
	 * 
	 * @param policy the desired policy (see above).
	 *
	 */
	public void setMapUpdatePolicy(int policy)
	{
		// FAST suspends the navigator. On leaving it, the map is prepared and repainted once to
		// catch up.
		if(mapUpdatePolicy == MAP_UPDATE_FAST && policy != MAP_UPDATE_FAST)
		{
			navigator.refresh();
		}
		
		// An unknown policy is stored but leaves the navigator unchanged.
		mapUpdatePolicy = policy;
		
		switch(policy)
		{
		case MAP_UPDATE_FAST:
			navigator.setAnimated(false);
			navigator.setSuspended(true);
			navigator.setAutoUpdate(true);
			break;
		case MAP_UPDATE_BASIC:
			navigator.setAnimated(false);
			navigator.setSuspended(false);
			navigator.setAutoUpdate(true);
			break;
		case MAP_UPDATE_ANIMATED:
			navigator.setAnimated(true);
			navigator.setSuspended(false);
			navigator.setAutoUpdate(true);
			break;
		case MAP_UPDATE_ONLY_COMPLETE:
			navigator.setAnimated(false);
			navigator.setSuspended(false);
			navigator.setAutoUpdate(false);
			break;
		}
	}	
	
	/**
	 * Get the map update policy. 
	 * @see #setMapUpdatePolicy(int)
	 * @return the selected policy.
	 */
	public int getMapUpdatePolicy()
	{
		return mapUpdatePolicy;
	}
	
	/**
	 * Set the time in milliseconds for the animation.
	 * @param time_ms the time in milliseconds.
	 */
	public void setAnimationTime(int time_ms)
	{
		navigator.setAnimationTime(time_ms);
	}
	
	/**
	 * Get the current animation time in milliseconds.
	 * @return the time in ms.
	 */
	public int getAnimationTime()
	{
		return navigator.getAnimationTime();
	}

	/**
	 * Set the unit for the scale bar to metric or imperial units.
	 * @param unit one of the constants DISTANCE_UNIT_METRIC or DISTANCE_UNIT_IMPERIAL.
	 */
	public void setDistanceUnit(int unit)
	{
		// Stored even if no "ScaleBar" layer exists. Any value other than imperial selects metric
		// units.
		distanceUnit = unit;
		
		ScaleBarLayer sbar = (ScaleBarLayer)geoMapContext.getLayout().getLayer("ScaleBar");
		if(sbar != null)
		{
			if(unit == DISTANCE_UNIT_IMPERIAL)
				sbar.setUnits(1);
			else
				sbar.setUnits(0);
		}
	}
	
	/**
	 * Get the current unit of the scale bar.
	 * @return the unit type (DISTANCE_UNIT_METRIC or DISTANCE_UNIT_IMPERIAL).
	 */
	public int getDistanceUnit()
	{
		return distanceUnit;
	}

	/**
	 * Set the scale.
	 * @param scale the new scale.
	 */
	public void setScale(double scale)
	{
		navigator.setScale(scale);
	}
	
	/**
	 * Set the scale by a factor.
	 * @param factor the factor, 1 means no change.
	 */
	public void zoomBy(double factor)
	{
		navigator.scaleBy(factor);
	}

	/**
	 * Set the scale and position so that the given point keeps its position.
	 * @param dx x-coordinate of the anchor point in pixels.
	 * @param dy y-coordinate of the anchor point in pixels.
	 * @param factor the zoom to apply to the scale.
	 */
	public void anchoredZoomBy(double dx, double dy, double factor) 
	{
		mapPoint.x = dx;
		mapPoint.y = dy;
		
		// Converts the anchor pixel to canvas map units before zooming. Rotation is left unchanged
		// (0.0) and a view must be assigned.
		mapView.canvas.toMapUnits(mapPoint);
		
		MapTransform transform = navigator.getCurrentTransform();
		transform.zoomAndRotateBy(mapPoint.x,mapPoint.y, factor, 0.0);
		navigator.setTransform(transform);
	}

	
	/**
	 * Move the map by a delta.
	 * @param dx the x-direction delta.
	 * @param dy the y-direction delta. 
	 */
	public void moveBy(double dx, double dy)
	{
		navigator.panBy(dx, dy);
	}
	
	/**
	 * Rotate the map by the given angle.
	 * @param degrees the rotation angle to add.
	 */
	public void rotateBy(double degrees)
	{
		// The navigator takes fractions of a full turn; for example, 90 degrees becomes 0.25.
		navigator.rotateBy(degrees / 360.0);
	}
	
	/**
	 * Move the current center to the indicated map-space coordinates.
	 * @param x x-coordinate.
	 * @param y y-coordinate.
	 */
	public void setPosition(double x, double y)
	{
		navigator.translateBy(x, y);
	}
	
	
	/**
	 * Set the bounding box of the currently visible map space.
	 * @param p1x first point x coordinate.
	 * @param p1y first point y coordinate.
	 * @param p2x second point x coordinate.
	 * @param p2y second point y coordinate.
	 */
	public void setBoundingBox(double p1x,double p1y,double p2x,double p2y)
	{
		// Corners can be given in any order. For example, (10,20) and (4,8) give x=4, y=8, dx=6,
		// dy=12.
		double x = Math.min(p1x,p2x);
		double y = Math.min(p1y,p2y);
		
		double dx = Math.abs(p2x-p1x);
		double dy = Math.abs(p2y-p1y);
		
		BoundingBox box = new BoundingBox(x,y,dx,dy);
		navigator.zoomToBox(box);
	}
	
	/**
	 * Move the map using an anchor point.
	 * The first point is given in view pixels and converted by the canvas
	 * before it is passed to the transform together with the second point.
	 * @param mapx x coordinate of the anchor in view pixels.
	 * @param mapy y coordinate of the anchor in view pixels.
	 * @param px x coordinate of the target.
	 * @param py y coordinate of the target.
	 */
	public void anchoredSetPosition(double mapx,double mapy,double px,double py)
	{
		mapPoint.x = mapx;
		mapPoint.y = mapy;
		mapView.canvas.toMapUnits(mapPoint);
		
		MapTransform transform = navigator.getCurrentTransform();
		transform.dragMap(px,py,mapPoint.x, mapPoint.y);
		navigator.setTransform(transform);
	}
	
	/**
	 * Set the position and scale of the view in one step, so that only one redraw has
	 * to be done.
	 * @param x the new x position
	 * @param y the new y position
	 * @param scale the new scale
	 */
	public void setPositionScale(double x,double y,double scale)
	{
		// Both changes go into one transform, so only one setTransform and one redraw happen.
		MapTransform trans = navigator.getCurrentTransform();
	
		trans.setPosition(x,y);
		trans.setSizeFromUnits(scale);
		
		navigator.setTransform(trans);
	}
	
	/**
	 * Set the view rotation in angle degrees.
	 * @param r the new rotation angle in degrees.
	 */
	public void setRotation(double r)
	{
		// Takes radians here, unlike rotateBy; for example, 90 degrees becomes about 1.571.
		navigator.setRotation(r / 180.0 * Math.PI);
	}

	/** 
	 * Get the current longitude position.
	 * @return the current position.
	 */
	public double getLongitude()
	{
		return layerManager.getTransformation().getPosition().x;
	}
	
	/** 
	 * Get the current latitude position.
	 * @return the current position.
	 */
	public double getLatitude()
	{
		return layerManager.getTransformation().getPosition().y;
	}
	
	/**
	 * Get the current scale.
	 * @return the map view scale.
	 */
	public double getScale()
	{
		return layerManager.getTransformation().getSizeInUnits();
	}
	
	/**
	 * Get the current rotation of the view.
	 * @return the current rotation.
	 */
	public double getRotation()
	{
		return layerManager.getTransformation().getRotation();
	}
	
	/**
	 * Get the names of the map layers (including fixed ones).
	 * @return an <code>Enumeration</code> of <code>String</code> objects.
	 */
	public Enumeration getLayerNames()
	{
		Enumeration en = layerManager.getLayers();
		return new LayerNameEnumeration(this,en);
	}
		
	/**
	 * Add a new dynamic map layer on top of the other layers.
	 * @param pattern A pattern for the types of features within the layer.@see #addFeature(String, Feature)
	 * @param layer_style style information for the features rendered by the layer
	 */
	public void addLayer(String pattern,LayerStyle layer_style)
	{
		AbstractStreetLayer layer = null;
		// Line styles are checked first, then area, then point.
		if(layer_style instanceof LineLayerStyle)
			layer = createLineLayer(((LineLayerStyle)layer_style));
		else if(layer_style instanceof AreaLayerStyle)
			layer = createAreaLayer(((AreaLayerStyle)layer_style));
		else if(layer_style instanceof PointLayerStyle)
			layer = createPointLayer(((PointLayerStyle)layer_style));
		
		// The same pattern selects the layer and filters its features.
		layer.setName(pattern);
		
		BoundedFeatureFilter filter = new BoundedFeatureFilter();
		filter.type_pattern = pattern;
		layer.setFeatureTypes(new BoundedFeatureFilter[] { filter });
		
		LabelGenerator labelGen = createLabelGenerator(layer_style);
		// "${label}" reads the "label" property that Feature.setLabel writes.
		if(labelGen != null)
			layer.addLabelGenerator("${label}", labelGen);
		
		layerManager.insertLayer(layer);
	}
	
	/**
	 * Remove a dynamic layer: 
	 * @param pattern the pattern for the layer name.
	 */
	public void removeLayer(String pattern)
	{
		layerManager.removeLayer(pattern);
	}


	/**
	 * Enable/disable  a layer.
	 * @param pattern the pattern for the layer name.
	 * @param enable if true, the layer will be enabled, if false, it will be disabled.
	 */
	public void enableLayer(String pattern,boolean enable)
	{
		layerManager.setLayerVisible(pattern,enable);
	}
	
	/**
	 * Enable/disable multiple layers.
	 * @param pattern the layer name pattern
	 * @param enable if true, the layer will be enabled, if false, it will be disabled.
	 */
	public void enableLayers(String pattern,boolean enable)
	{
		layerManager.setLayersVisible(pattern,enable);
	}
	
	
	/**
	 * Add a feature above the map. The feature won't be copied; changing it has an
	 * effect on the map (after repaint()) and vice versa.
	 * @param type a nonempty string which is used for style checking.
	 * @param feature the feature to add.
	 * @see #removeFeature(Feature)
	 * @see #getFeatureAtPixel(float, float, double)
	 */
	public void addFeature(String type,Feature feature)
	{
		// A non-negative id means the feature is already added. It is removed first, so adding it
		// again never duplicates it.
		if(feature.data.id >= 0)
			removeFeature(feature);
		
		// Ids come from a counter that only increases, so a re-added feature gets a new id.
		feature.data.id = ++featureCounter;
		feature.data.type = type; 
		layerManager.addFeature(feature.data);
	}
	
	/**
	 * Remove a feature from the layer, if existant.
	 * @param feature the feature
	 * @see #addFeature(String, Feature)
	 */
	public void removeFeature(Feature feature)
	{
		layerManager.removeFeature(feature.data.id);
		// NO_ID marks the feature as not added, so a later addFeature skips the removal.
		feature.data.id = com.galrodor.map.geomap.feature.Feature.NO_ID;
	}
	
	/**
	 * Get an overlay feature at the requested position.
	 * @param screen_x x coordinates in pixels on the screen
	 * @param screen_y y coordinates in pixels on the screen
	 * @param max_dist_m the maximum distance from the feature to the screen position.
	 * @return the added feature at the position, null if no match.
	 * @see #addFeature(String, Feature)
	 */
	public Feature getFeatureAtPixel(float screen_x,float screen_y,double max_dist_m)
	{
		mapPoint.x = screen_x;
		mapPoint.y = screen_y;
		mapView.canvas.toMapUnits(mapPoint);
		com.galrodor.map.geomap.feature.Feature f =geoMapContext.pickFeature(mapPoint.x, mapPoint.y, max_dist_m);
		// Picked features that are not FeatureWrapper instances yield null.
		if(f instanceof FeatureWrapper)
			return ((FeatureWrapper)f).getFeature();
		else
			return null;
	}
	
	/**
	 * Repaint the map immediately. Mainly used where the view position was modified and
	 * the update was suppressed (MAP_UPDATE_ONLY_COMPLETE).
	 */
	public void repaint()
	{
		navigator.refresh();
	}
	
	/**
	 * Fit the view to the bounding box of the EBMD map files.
	 */
	public void showOverview()
	{
		// Does nothing until setDataDirectory has found non-overview EBMD files.
		if(ebmdFeatures == null)
			return;
		
		BoundingBox bbox = new BoundingBox();
		ebmdFeatures.getBoundingBox(bbox);
		MapTransform mt = navigator.getCurrentTransform();
		mt.fitBox(bbox);
		navigator.applyTransform(mt);
	}
		
// CODE FOR MAP DISPLAY

	/**
	 * Get the internal color used in the graphics package.
	 * @param color the DRoyd color (not changed).
	 * @return the internal color.
	 */
	com.galrodor.map.geomap.render.Color toMapColor(Color color)
	{
		// null passes through, so unset colors stay unset in the map styles.
		if(color == null)
			return null;
		return new com.galrodor.map.geomap.render.Color(color.red,color.green,color.blue,color.alpha);
	}
	
	/**
	 * Create a label generator from the layer style.
	 * @param style the style information.
	 * @return the label generator, or null if labels are disabled.
	 */
	LabelGenerator createLabelGenerator(LayerStyle style)
	{
		if(style.labelEnabled == false)
			return null;
		
		if(style instanceof LineLayerStyle)
		{	
			// Line layers get labels along the line; area and point layers get sign labels.
			LineLabelGeneratorFloat genLine = new LineLabelGeneratorFloat();
			genLine.setTextColor(toMapColor(style.labelTextColor));
			genLine.setTextBorderColor(toMapColor(style.labelHaloColor));
			// The font size is truncated; for example, 10.7 becomes 10.
			genLine.setFont(new TextFont("Arial",0,(int)style.labelFontSize));
			return genLine;
		}
		
		LabelGeneratorSign genSign = new LabelGeneratorSign();
		genSign.setTextColor(toMapColor(style.labelTextColor));
		genSign.setTextBorderColor(toMapColor(style.labelHaloColor));
		// Only point layers get a sign position at 0,1 to the north of the icon, one unit off, since
		// labels that touch the icon count as overlapping it.
		if(style instanceof PointLayerStyle)
			genSign.addPosition(0,1,SignLabel.NORTH);
		
		genSign.setFont(new TextFont("Arial",0,(int)style.labelFontSize));
		return genSign;
	}
	
	/**
	 * Create a layer using an instance of LineLayerStyle.
	 * @param style the line feature style
	 */
	AbstractStreetLayer createLineLayer(LineLayerStyle style)
	{
		StreetMapLayerLine lineLayer = new StreetMapLayerLine();
		lineLayer.setDrawPrecision(3.0);
		LineStyle lineStyle = new LineStyle();
		
		lineStyle.fillColor = toMapColor(style.fillColor);
		lineStyle.borderColor = toMapColor(style.borderColor);
		lineStyle.widthFunction = new ConstantFunction(style.width);
		// The border width is applied only when a border color is set; otherwise it is left unset.
		if(lineStyle.borderColor != null)
			lineStyle.borderWidthFunction = new ConstantFunction(style.borderWidth);
		lineStyle.dashDistance = style.dashLength;
		
		lineLayer.applyStyle(lineStyle);
		return lineLayer;
	}
	
	/**
	 * Create a layer using an instance of AreaLayerStyle.
	 * @param style the area feature style
	 */
	AbstractStreetLayer createAreaLayer(AreaLayerStyle style)
	{
		StreetMapLayerArea areaLayer = new StreetMapLayerArea();
		areaLayer.setDrawPrecision(3.0);
		AreaStyle areaStyle = new AreaStyle();
		
		areaStyle.fillColor = toMapColor(style.fillColor);
		areaStyle.borderColor = toMapColor(style.borderColor);
		areaStyle.borderWidth = new ConstantFunction(style.borderWidth);
		
		areaLayer.applyStyle(areaStyle);
		
		return areaLayer;
	}
	
	/**
	 * Create a layer using an instance of PointLayerStyle.
	 * @param style the feature style
	 */
	AbstractStreetLayer createPointLayer(PointLayerStyle style)
	{	
		StreetMapLayerSymbol symLayer = new StreetMapLayerSymbol();
		SymbolStyle symStyle = new SymbolStyle();
		
		SymbolPainterClassic icon = null;
		// A bitmap takes precedence over a drawable when both are set.
		if(style.iconBitmap != null)
			icon = new SymbolPainterClassic(new BitmapImageSource(style.iconBitmap));
		else if(style.iconDrawable != null)
			icon = new SymbolPainterClassic(new DrawableImageSource(style.iconDrawable));
		
		if(icon != null)
			icon.setAnchor(style.anchorX,style.anchorY);
		symStyle.symbol = icon;
		symLayer.applyStyle(symStyle);
		symLayer.setAllowUnlabeledSymbols(true);
		
		return symLayer;
	}
}
