/*
 * Builds and paints a street map from named style layers set up by an SDF node, and drives feature
 * loading from a feature database for the current view. init reads the settings, the display
 * transform, a label generator and the layers. updateDrawOrder then derives three orderings (draw
 * groups, label order and load order), and every registered layer ends up in each of them. Loading
 * goes either through prepareLoad/loadView, which queue asynchronously with this object as
 * listener, or through loadLayers, which loads blocking; load events call markChanged so the node
 * repaints. paint fits the shared transformation to the painter bounds, draws layers directly or
 * through a cached raster, and then lets every draw group finish. All selection methods write into
 * the shared activeLayers/activeCount scratch array, so each loop over it must end before the next
 * selection call.
 */
package com.galrodor.map.geomap.layout.street;

import com.galrodor.debug.Log2;
import com.galrodor.debug.Profiler;
import com.galrodor.map.geomap.elevation.LayerBase;
import com.galrodor.map.geomap.feature.BoundedFeatureFilter;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.feature.FeatureDatabase;
import com.galrodor.map.geomap.feature.loader.BlockLoadResult;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.FeatureLoadRequest;
import com.galrodor.map.geomap.feature.loader.LoadEventListener;
import com.galrodor.map.geomap.geo.Angle;
import com.galrodor.map.geomap.geo.AffineData;
import com.galrodor.map.geomap.geo.AffineMatrix;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.linework.RectClipper;
import com.galrodor.map.geomap.gui.PluginRegistry;
import com.galrodor.map.geomap.layout.labeling.LabelGeneratorCache;
import com.galrodor.map.geomap.layout.labeling.LabelMatcher;
import com.galrodor.map.geomap.layout.street.transform.LinearPointTransformation;
import com.galrodor.map.geomap.layout.street.transform.MapTransform;
import com.galrodor.map.geomap.render.ActionNode;
import com.galrodor.map.geomap.render.Color;
import com.galrodor.map.geomap.render.PaintableRaster;
import com.galrodor.map.geomap.render.Painter;
import com.galrodor.map.geomap.render.StreetListener;
import com.galrodor.map.geomap.render.ToggleState;
import com.galrodor.map.geomap.render.TransformListener;
import com.galrodor.map.geomap.util.list.ObjectList;
import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.map.geomap.sdf.SdfInitializable;
import com.galrodor.map.geomap.sdf.SdfProperties;
import com.galrodor.sdf.SdfNode;
import com.galrodor.sdf.SdfNodeBase;
import com.galrodor.sdf.util.WildcardPattern;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Registers itself as listener on every layer in registerLayer and as load listener on every block
 * it queues, so both layer changes and load progress reach markChanged.
 */
public class StreetMapRenderable extends ActionNode implements SdfInitializable, LoadEventListener, LayerStyleListener
{
	//--------------------------------------------------------------------------
	// fields
	//--------------------------------------------------------------------------
	
	// loaded by sdf
	//--------------------------------------------------------------------------
	
	protected Hashtable layers = new Hashtable();
	/**
	 * Vector of Vectors of layer names read from "drawGroups"; each inner vector becomes one group
	 * of drawOrder, and names without a layer are dropped.
	 */
	protected Vector drawGroups = new Vector();
	/**
	 * Names read from "labelOrder"; layers missing from it are appended to labelGroups by
	 * updateDrawOrder.
	 */
	protected Vector labelOrder = new Vector();
	/**
	 * Names read from "loadOrder"; layers missing from it are appended to loadGroups by
	 * updateDrawOrder, and this list also decides visibility order.
	 */
	protected Vector loadOrder = new Vector();
	
	/** List of all layers sorted by visual drawing order. */
	protected ObjectList drawOrder = null;
	
	/** List of all layers sorted by labelling priority. */
	protected ObjectList labelGroups = null;

	/** List of all layers sorted by loading order. */
	protected ObjectList loadGroups = null;
	
	/** Temporary list of layers filled by selectLayers() and selectVisibleLayers(). */
	protected StreetStyle[] activeLayers = null;
	/**
	 * Number of valid entries in activeLayers after the latest select call; entries past it are
	 * left over from earlier selections.
	 */
	protected int activeCount = 0;

	//--- capabilities ---------------------------------------------------------

	protected LabelGeneratorCache labelGenerator = new LabelGeneratorCache();
	
	// attached via setters
	//--------------------------------------------------------------------------
	
	FeatureDatabase featureLoader = null;
	/**
	 * Collection of features added at runtime through addFeature; setFeatureLoader adds it to each
	 * newly attached database.
	 */
	FeatureCollection dynamicFeatures = new FeatureCollection("dynamic");
	/**
	 * Handed to every layer implementing StreetLayerListener, both on registration and through
	 * setElevationModel.
	 */
	LayerBase elevationModel = null;
	
	// built and managed during runtime
	//--------------------------------------------------------------------------
	
	// general
	protected boolean labelAtMotion = false;
	/**
	 * When null, drawLayers does not fill the background; a missing "background" entry in the SDF
	 * node leaves it null.
	 */
	protected Color background = null;
	protected long memoryLimit = 0;  // 0 means always clear, MAX_VALUE means no limit
	/**
	 * When set, paint first loads the default view synchronously (with asyncLoading), and
	 * visibility changes and load events neither queue loads nor mark changes.
	 */
	boolean busy = false;
	/**
	 * When false, onLoadEvent still notifies style listeners but never calls markChanged.
	 */
	boolean reloadOnEvents = true;
	/**
	 * Only affects error code 2 in onLoadEvent; other codes mark changes regardless of it.
	 */
	boolean repaintOnLoadStep = true;
	boolean asyncLoading = true;
	/**
	 * paint draws through cachedBuffer only when this is set and the painter reports
	 * canDrawNative.
	 */
	boolean offscreenEnabled = false;
	/**
	 * With a cached buffer present and a visible state, allows paint to draw the old buffer
	 * shifted instead of redrawing it.
	 */
	boolean fullRedraw = false;
	
	/**
	 * Reused for every frame; collectLabels clears it and sets its bounds before each use.
	 */
	protected LabelMatcher labelBuffer = new LabelMatcher();
	
	// map view
	protected MapTransform transformation = new LinearPointTransformation();
	/**
	 * Receives view changes as listener of transformation; each place that replaces transformation
	 * sets this listener again.
	 */
	protected RectClipper clipper = new RectClipper();  // clipping to current viewport
	
    // picking extension: keep all areas for hit test
    protected Vector hitFeatures = new Vector();

	/**
	 * Profile name reported by paint only for frames drawn while the state is not visible.
	 */
	private static String renderProfileLabel = "rendering (f)";

	//--- initializations ------------------------------------------------------
	
	public StreetMapRenderable()
	{
		super();
		// The clipper follows the transform as its listener. This must be repeated whenever the
		// transform object is replaced, as in readTransformation and setTransformation.
		transformation.setListener(clipper);
	}
	
	public void init
	(
		SdfNode owner,
		ResourceSource resources
	)
	throws IOException, ClassNotFoundException, IllegalAccessException,
	       InstantiationException
	{
		// Order matters: the label generator must be read before the layers, because createLayer
		// passes it to each layer. readTransformation may need featureLoader, which must then
		// already be attached.
		readSettings(owner, resources);
		readTransformation(owner, resources);
		readLabelGenerator(owner, resources);
		readLayers(owner, resources);
	}
	
	private void readSettings
	(
		SdfNode owner,
		ResourceSource resources
	)
	{
		// A missing entry keeps background null, so drawLayers skips the fill.
		background = SdfProperties.getColorOrDefault(owner, "background", (Color)null);
		labelAtMotion = owner.getBoolean("labelAtMotion", false);
		repaintOnLoadStep = owner.getBoolean("repaintOnLoadStep", true);
	}
	
	private void readTransformation
	(
		SdfNode owner,
		ResourceSource resources
	)
	throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException
	{
		// look for definition
		//----------------------------------------------------------------------
		
		SdfNode info = owner.getNode("displayTransformation", (SdfNodeBase)null);
		// Without a "displayTransformation" node the existing transform is kept; it only gets the
		// default position 0,0 and size 180 when its size is not positive.
		if (info == null)
		{
			// not configured at all: keep default when set
			if (transformation.getSize() <= 0) transformation.setPositionAndSize(0, 0, 180);
			return;
		}
		
		// create transformation
		//----------------------------------------------------------------------
		
		MapTransform old = (info.getBoolean("autoAdjust", false) ? null : transformation);
		transformation = (MapTransform) SdfProperties.
				createInstanceWithResolver(
						info, resources, MapTransform.class, PluginRegistry.transforms);
		// A new transform without a positive size takes position, size and rotation from the old
		// one when that is usable; otherwise it fits the database bounds, or falls back to size
		// 180 at 0,0 when the bounds are empty.
		if (transformation.getSize() <= 0)
		{
			// fill in default view when not initialized yet
			if ((old != null) && (old.getSize() > 0))
			{
				DoublePoint p = old.getPosition();
				double size = old.getSize();
				double ang = old.getRotation();
				transformation.setPositionAndSize(p.x, p.y, size);
				transformation.setRotation(ang);
			}
			else
			{
				BoundingBox box = new BoundingBox();
				featureLoader.getBoundingBox2(box);
				if (box.isEmpty())
					transformation.setPositionAndSize(0, 0, 180);
				else
					transformation.fitBox(box);
			}
		}
		// Keeps the screen region of the old transform so the viewport does not change with the
		// replacement.
		if (old != null)
		{
			BoundingBox viewport = old.getViewBox();
			transformation.setBox(viewport);
		}
		
		// The new transform object has no listener yet, so the clipper is attached again here.
		transformation.setListener(clipper);
	}
	
	private void readLabelGenerator
	(
		SdfNode owner,
		ResourceSource resource
	)
	{
		SdfNode generator = owner.getNode("labelGenerator", (SdfNodeBase)null);
		// Without a "labelGenerator" node the generator keeps its current settings.
		if (generator == null) return;
		labelGenerator.init(generator, resource);
	}
	
	private void readLayers
	(
		SdfNode owner,
		ResourceSource resources
	)
	{
		SdfNode layerGroup = owner.getNode("layers");
		// Without a "layers" node the existing layers and all three orderings stay as they are.
		if (layerGroup == null) return;
		// Listeners of the old layers are cleared before the table is emptied, so replaced layers
		// no longer report to their listeners.
		Enumeration oldies = layers.elements();
		while (oldies.hasMoreElements())
			((StreetStyle)oldies.nextElement()).clearListeners();
		layers.clear();
		Enumeration names = layerGroup.getKeys();
		while (names.hasMoreElements())
		{
			String name = (String)names.nextElement();
			SdfNode info = layerGroup.getNode(name);
			// A layer that fails to build is logged and skipped; the remaining layers still load.
			try
			{
				StreetStyle layer = createLayer(name, info, resources);
				registerLayer(layer);
			}
			catch (Exception ex)
			{
				Log2.warning("Could not create street map layer with name "+name);
				ex.printStackTrace();
			}
		}
		drawGroups = owner.getVector("drawGroups");
		// loadOrder and labelOrder fall back to empty vectors, so all layers are then appended by
		// updateDrawOrder in table enumeration order.
		loadOrder = owner.getVector("loadOrder", new Vector());
		labelOrder = owner.getVector("labelOrder", new Vector());
		updateDrawOrder();
	}

	private StreetStyle createLayer
	(
		String name,
		SdfNode info,
		ResourceSource resources
	)
	throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException
	{
		// The layer class is resolved through PluginRegistry.mapLayers, and its name is always set
		// to the SDF key under which it was found.
		StreetStyle layer = (StreetStyle)SdfProperties.createInstanceWithResolver(info, resources, StreetStyle.class, PluginRegistry.mapLayers);
		layer.name = name;
		if (layer instanceof AbstractStreetLayer)
			((AbstractStreetLayer)layer).readLabelGenerators(info, labelGenerator);
		return layer;
	}
	
	protected void registerLayer(StreetStyle layer)
	{
		// Drops any layer already registered under this name, so at most one layer per name exists
		// in the table.
		removeLayer(layer.name);
		layer.addListener(this);
		if (layer instanceof FeatureSourceAware)
			((FeatureSourceAware)layer).setFeatureSource(featureLoader);
		// A new layer receives the current elevation model at once, as setElevationModel gives to
		// existing layers.
		if (layer instanceof StreetLayerListener)
			((StreetLayerListener)layer).onTransformChanged(elevationModel);
		// Only the table is updated here; callers must run updateDrawOrder afterwards, as
		// insertLayer and readLayers do.
		layers.put(layer.name, layer);
	}
	
	@Override
	public synchronized void dispose()
	{
		// Each layer is detached without rebuilding the orderings, since those lists are discarded
		// a few lines later anyway.
		Enumeration users = layers.keys();
		while (users.hasMoreElements()) detachLayer(users.nextElement().toString());
		
		featureLoader.removeCollection(dynamicFeatures.getName());
		dynamicFeatures.dispose();
		dynamicFeatures = null;
		
		featureLoader = null;
		
		layers = null;
		drawGroups = null;
		labelOrder = null;
		drawOrder = null;
		labelGroups = null;
		loadGroups = null;
		loadOrder = null;
		elevationModel = null;
		background = null;
		labelBuffer = null;
		labelGenerator.release();
		labelGenerator = null;
		transformation = null;
		clipper = null;
		hitFeatures = null;
		cachedBuffer = null;
		// Every field used by loading and painting is null afterwards, so no other method of this
		// object may run after dispose.
		super.dispose();
	}
	
	//--- management -----------------------------------------------------------
	
	private void updateDrawOrder()
	{
		// Rebuilt from scratch on every call, so the previous ordering lists are replaced and not
		// edited.
		drawOrder = new ObjectList();
		for (int i=0; i<drawGroups.size(); i++)
		{
			Vector lst = (Vector)drawGroups.elementAt(i);
			ObjectList group = collectLayers(lst);
			// Groups whose names match no layer are left out entirely.
			if (group.size > 0) drawOrder.add(group);
		}
		labelGroups = collectLayers(labelOrder);
		loadGroups = collectLayers(loadOrder);
		
		// Each layer not named in any draw group gets its own group at the end. Example: layers A,
		// B and C with drawGroups [[A],[X]] give drawOrder [[A],[B],[C]] (B and C in table key
		// order), and X is ignored.
		Enumeration users = layers.keys();
		while (users.hasMoreElements())
		{
			StreetStyle layer = (StreetStyle)layers.get(users.nextElement());
			int i=0;
			while ((i<drawOrder.size) && (((ObjectList)drawOrder.elements[i]).indexOf(layer) < 0)) i++;
			if (i >= drawOrder.size)
			{
				ObjectList group = new ObjectList();
				group.add(layer);
				drawOrder.add(group);
			}
			if (loadGroups.indexOf(layer) < 0) loadGroups.add(layer);
			if (labelGroups.indexOf(layer) < 0) labelGroups.add(layer);
		}
		
		// activeLayers must hold the largest list ever selected at once. Example: draw groups of 2
		// and 3 layers and 5 load layers give max 5. The array only grows and is never shrunk.
		int max = 0;
		for (int i=0; i<drawOrder.size; i++)
			max = Math.max(max, ((ObjectList)drawOrder.elements[i]).size);
		max = Math.max(max, labelGroups.size);
		max = Math.max(max, loadGroups.size);
		if ((activeLayers == null) || (activeLayers.length < max))
			activeLayers = new StreetStyle[max];
	}
	
	/**
	 * Resolves names in their given order; unknown names are skipped and a repeated name adds the
	 * same layer twice.
	 */
	private ObjectList collectLayers(Vector names)
	{
		ObjectList lst = new ObjectList();
		for (int i=0; i<names.size(); i++)
		{
			String name = (String)names.elementAt(i);
			Object obj = layers.get(name);
			if (obj != null) lst.add(obj);
		}
		return lst;
	}
	
	/** Collects the non-culled layers of a list into activeLayers,
	 *  in reverse order when requested. */
	public void selectLayers
	(
		ObjectList list,
		ToggleState state,
		MapTransform transformation,
		boolean reversed
	)
	{
		activeCount = 0;
		for (int i=0; i<list.size; i++)
		{
			// With reversed set, index i takes the element counted from the end: for size 3, i=0
			// picks element 2.
			StreetStyle layer = (StreetStyle)(reversed ? list.elements[list.size-i-1] : list.elements[i]);
			// Layers flagged culled are left out, so activeCount may be smaller than list.size.
			if (!layer.culled) activeLayers[activeCount++] = layer;
		}
	}
	
	public void selectVisibleLayers(ToggleState state, MapTransform transformation)
	{
		activeCount = 0;
		// Walks loadGroups, so visible layers come out in load order; unloadView calls this with
		// null state and null transform.
		for (int i=0; i<loadGroups.size; i++)
		{
			StreetStyle layer = (StreetStyle)loadGroups.elements[i];
			if (layer.isVisible(state, transformation))
				  activeLayers[activeCount++] = layer;
		}
	}
	
	//--- attachments ----------------------------------------------------------
	
	public void setFeatureLoader(FeatureDatabase loader)
	{
		// Removes by the literal name "dynamic", which matches the dynamicFeatures collection. An
		// addCollection failure is only printed, and the new loader stays assigned.
		if (featureLoader != null) featureLoader.removeCollection("dynamic");
		featureLoader = loader;
		try
		{
			featureLoader.addCollection(dynamicFeatures);
		}
		catch (Exception ex) { ex.printStackTrace(); }
	}
	
	public void setElevationModel(LayerBase elevationModel)
	{
		// The model is stored first so that layers registered later also receive it in
		// registerLayer.
		this.elevationModel = elevationModel;
		Enumeration users = layers.elements();
		while (users.hasMoreElements())
		{
			Object item = users.nextElement();
			if (item instanceof StreetLayerListener)
			{
				StreetLayerListener listener = (StreetLayerListener)item;
				listener.onTransformChanged(elevationModel);
			}
		}
	}
	
	public FeatureDatabase getFeatureLoader() { return featureLoader; }

	public void addFeature(Feature feature)
	{
		// Only edits the collection held by the feature database; no change is marked here, so a
		// repaint has to be requested separately.
		dynamicFeatures.addFeature(feature);
	}
	
	public void removeFeature(long id)
	{
		dynamicFeatures.removeFeature(id);
	}
	
	//--- operations -----------------------------------------------------------
	
	/** Retrieves a layer by name. */
	public StreetStyle getLayer(String name)
	{
		// Returns null for an unknown name.
		return (StreetStyle)layers.get(name);
	}
	
	/** Lists all layers. */
	public Enumeration getLayers() { return layers.elements(); }
	
	/** Adds a layer, replacing a layer of the same name. */
	public void insertLayer(StreetStyle layer)
	{
		// The layer is registered first, then the orderings are rebuilt so it appears in all three
		// lists before the change is marked.
		registerLayer(layer);
		updateDrawOrder();
		markChanged();
	}
	
	/** Removes a layer by name. */
	public StreetStyle removeLayer(String name)
	{
		// For an unknown name nothing is rebuilt and no change is marked.
		StreetStyle layer = detachLayer(name);
		if (layer == null) return null;
		updateDrawOrder();
		markChanged();
		return layer;
	}
	
	/** Removes a layer without updating the draw order. */
	protected StreetStyle detachLayer(String name)
	{
		// The orderings still reference the removed layer until updateDrawOrder runs.
		StreetStyle layer = (StreetStyle)layers.remove(name);
		if (layer == null) return null;
		layer.removeListener(this);
		layer.clearListeners();
		return layer;
	}

	public MapTransform getTransformation() { return transformation; }
	
	public void setTransformation(MapTransform transformation)
	{
		this.transformation = transformation;
		transformation.setListener(clipper);
	}
	
	public void setLayerVisible(String name, boolean visible)
	{
		StreetStyle layer = getLayer(name);
		// Unknown names and unchanged states return without marking a change.
		if ((layer == null) || (visible == layer.isEnabled())) return;
		// Loading is queued for the current shared transformation before the layer is enabled, and
		// only when turning it on; turning a layer off does not unload its features.
		if (visible && !busy && asyncLoading && (layer instanceof AbstractStreetLayer))
		{
			FeatureLoadRequest[] lst = ((AbstractStreetLayer)layer).
					getLoadRequests(getTransformation());
			featureLoader.requestLoading2(
					new FeatureLoadBlock(lst), this);
		}
		layer.setEnabled(visible);
		markChanged();
	}
	
	public void setLayersVisible(String name, boolean visible)
	{
		// Name is a wildcard pattern matched against layer names, so one call can switch many
		// layers.
		WildcardPattern filter = new WildcardPattern(name);
		Enumeration lst = layers.elements();
		// Load requests are gathered only when turning layers on while not busy and loading
		// asynchronously; otherwise loader stays null.
		ObjectList loader = (visible && !busy && asyncLoading ? new ObjectList() : null);
		boolean changed = false;
		while (lst.hasMoreElements())
		{
			StreetStyle layer = (StreetStyle)lst.nextElement();
			// Layers already in the requested state are skipped before the pattern is tested.
			if (layer.isEnabled() == visible) continue;
			if (filter.matches(layer.getName()))
			{
				layer.setEnabled(visible);
				changed = true;
				if ((loader != null) && (layer instanceof AbstractStreetLayer))
					loader.addAll(((AbstractStreetLayer)layer).getLoadRequests(getTransformation()));
			}
		}
		// Requests of all matching layers are sent as one block, and only when at least one
		// request was gathered.
		if ((loader != null) && (loader.size > 0))
		{
			FeatureLoadRequest[] arr = new FeatureLoadRequest[loader.size];
			loader.copyTo(arr);
			featureLoader.requestLoading2(new FeatureLoadBlock(arr), this);
		}
		if (changed) markChanged();
	}
	
	public void setOffscreenEnabled(boolean offscreenEnabled)
	{
		this.offscreenEnabled = offscreenEnabled;
	}
	
	public boolean isOffscreenEnabled() { return offscreenEnabled; }

	public void setFullRedraw(boolean fullRedraw)
	{
		this.fullRedraw = fullRedraw;
	}
	
	public boolean isFullRedraw() { return fullRedraw; }
	
	/**
	 * Last block queued by prepareLoad; unloadView aborts it before a new one is created.
	 */
	FeatureLoadBlock preLoadBlock = null;
	
	/** Adapts the transform to the painter's bounds and sets its extent. */
	protected void updateView(Painter painter, MapTransform transform)
	{
		// The box is set only when it differs, so an unchanged view does not notify the clipper
		// again; the extent combines the highest layer scale with the painter's transformed
		// bounds.
		BoundingBox box = painter.getBounds();
		if (!transform.getViewBox().equals(box)) transform.setBox(box);
		transform.setExtent(computeMaxScale(transform), painter.getTransformedBounds());
	}
	
	/** Determines the highest scale out of all layers in draw order. */
	protected double computeMaxScale(MapTransform transform)
	{
		// Starts at 0, so with no layers or only non-positive scales the result is 0. Example:
		// scales 2, 5 and 3 give 5.
		double max = 0;
		for (int i=0; i<drawOrder.size; i++)
		{
			ObjectList layers = (ObjectList)drawOrder.elements[i];
			for (int n=0; n<layers.size; n++)
			{
				double scale = ((StreetStyle)layers.elements[n]).getScale(transform);
				if (scale > max) max = scale;
			}
		}
		return max;
	}
	
	/** Stops loading and initiates a new asynchronous loading operation.
	 *  Optionally clears features not needed for the new view. */
	public FeatureLoadBlock prepareLoad
	(
		Painter painter,
		MapTransform transform,
		boolean checkMemory
	)
	{
		// tune view
		//--- work on a copy of the current transformation unless one is given ---
		
		transform = (transform == null ? transformation.copy() : transform);
		// An invalid transform returns null before anything is unloaded or queued.
		if (!transform.isValid()) return null;
		// Views are fitted first, then the previous load is aborted and visible layers disposed by
		// unloadView, and only then is the new block created.
		updateView(painter, transform);
		
		// free resource in old view from map and loading resources
		//----------------------------------------------------------------------
		
		unloadView(painter);
		
		// create and queue new incremental loading
		//----------------------------------------------------------------------
		
		preLoadBlock = createLoadBlock(painter, transform);
		
		// checkMemory clears features directly, without the memory threshold of clearIfLowMemory,
		// keeping those matched by the new block's requests.
		if (checkMemory) clearFeatures(painter, transform, preLoadBlock);
		// A null block (invalid view or no requests) queues nothing, yet the visible layers still
		// receive endFrame below.
		if (preLoadBlock != null) featureLoader.requestLoading2(preLoadBlock, this);

		// notify visible layers
		//----------------------------------------------------------------------
		
		selectVisibleLayers(null, transform);
		for (int i=0; i<activeCount; i++)
			activeLayers[i].endFrame(transform);
		
		// notify painter
		//----------------------------------------------------------------------
		
		if (painter instanceof TransformListener)
			((TransformListener)painter).onDetached(transform);
		return preLoadBlock;
	}
	
	public FeatureLoadBlock loadView
	(
		Painter painter,
		boolean clear
	)
	{
		// The shared transformation is fitted to the painter first, so the copy passed on carries
		// the painter bounds.
		updateView(painter, transformation);
		return prepareLoad(painter, transformation.copy(), clear);
	}
	
	public void unloadView(Painter painter)
	{
		// stop loading
		//----------------------------------------------------------------------
		
		if (preLoadBlock != null)
			featureLoader.abortRequests2(preLoadBlock);
		
		// unload layers
		//----------------------------------------------------------------------
		
		selectVisibleLayers(null, null);
		// Every layer visible with no state and no transform is disposed, releasing its loaded
		// content before a new view.
		for (int i=0; i<activeCount; i++)
			activeLayers[i].dispose();
		
		// notify painter that the view was reset
		//----------------------------------------------------------------------
		
		if (painter instanceof TransformListener)
			((TransformListener)painter).onReset();
	}
	
	/** Loads all layers sychronously and activates them. Blocks thread. */
	public void loadLayers(Painter painter, MapTransform transform)
	{
		// tune view
		//----------------------------------------------------------------------
		
		updateView(painter, transform);
		// Layers prepare their layout for the view before they produce load requests.
		updateLayers(transform);
		
		// create load requests and load them
		//----------------------------------------------------------------------
		
		FeatureLoadBlock block = createLoadBlock(painter, transform);
		// Memory is freed before the blocking load so the new features fit; a null block is only
		// logged.
		clearIfLowMemory(painter, transform, block);
		if (block != null)
		{
			featureLoader.loadBlock(block);
		}
		else
			Log2.warning("invalid request in StreetMapRenderable.load("+transform.toString()+")");

		// notify visible layers
		//----------------------------------------------------------------------
		
		selectVisibleLayers(null, transform);
		// afterFrame runs only for layers visible in the loaded view.
		for (int i=0; i<activeCount; i++)
			activeLayers[i].afterFrame(transform);
		
		// notify painter that the view was loaded
		//----------------------------------------------------------------------

		if (painter instanceof TransformListener)
			((TransformListener)painter).onAttached(transform);
	}

	public void loadDefaultView(Painter painter)
	{
		// Works on a copy, so the view fitting in loadLayers does not alter the shared
		// transformation.
		loadLayers(painter, transformation.copy());
	}
	
	/** Updates all layers for a coming view. */
	protected void updateLayers(MapTransform transform)
	{
		selectVisibleLayers(null, transform);
		for (int i=0; i<activeCount; i++)
			activeLayers[i].prepareLayout(transform);
	}
	
	/** Generates all load requests for the given view. */
	protected synchronized FeatureLoadBlock createLoadBlock(Painter painter, MapTransform transform)
	{
		// Synchronized, so concurrent callers do not interleave their use of the shared
		// activeLayers array here.
		updateView(painter, transform);
		if (!transform.isValid())
		{
			Log2.warning("invalid transformation in StreetMapRenderable.getLoadRequests(): "+transform.toString());
			return null;
		}
		ObjectList lst = new ObjectList();
		
		selectVisibleLayers(null, transform);
		for (int i=0; i<activeCount; i++)
		{
			StreetStyle layer = activeLayers[i];
			// Only AbstractStreetLayer instances contribute requests; other layer types load
			// nothing.
			if (layer instanceof AbstractStreetLayer)
			{
				FeatureLoadRequest[] list = ((AbstractStreetLayer)layer).getLoadRequests(transform);
				for (int n=0; n<list.length; n++)
					lst.add(list[n]);
			}
		}
		// Returns null instead of an empty block, so callers test for null before queuing.
		if (lst.size == 0) return null;
		FeatureLoadRequest[] res = new FeatureLoadRequest[lst.size];
		for (int i=0; i<res.length; i++)
			res[i] = (FeatureLoadRequest)lst.elements[i];
		return new FeatureLoadBlock(res);
	}
	
	//--- data loading ---------------------------------------------------------
	
	// generic listener for async loading
	public void onLoadEvent(BlockLoadResult result)
	{
		// Error code 1 notifies listeners with a StyleTaskState of 2, codes 3, 4 and 5 with one of
		// 3, and other codes notify nothing; this happens even when reloadOnEvents is off.
		if (result.errorCode == 1)
			notifyListeners(new StyleTaskState(this, 2));
		else if ((result.errorCode == 3)
		|| (result.errorCode == 4)
		|| (result.errorCode == 5))
			notifyListeners(new StyleTaskState(this, 3));
		if (!reloadOnEvents) return;
		// When not busy, codes 3, 4 and 5 always mark a change, and code 2 only with
		// repaintOnLoadStep.
		if ((!busy) && (((result.errorCode == 2) && repaintOnLoadStep)
					|| (result.errorCode == 5)
					|| (result.errorCode == 4)
					|| (result.errorCode == 3)))
			markChanged();
	}
	
	public BoundedFeatureFilter[] collectFeatures(Painter painter, MapTransform transform)
	{
		// Validity is checked before the view is fitted; an invalid transform returns null, while
		// a valid one with no matching layers returns an empty array.
		if (!transform.isValid()) return null;
		updateView(painter, transform);
		Vector lst = new Vector();
		
		selectVisibleLayers(null, transform);
		for (int i=0; i<activeCount; i++)
		{
			StreetStyle layer = activeLayers[i];
			if (layer instanceof AbstractStreetLayer)
			{
				BoundedFeatureFilter[] list = ((AbstractStreetLayer)layer).getFeatureTypes(transform);
				for (int n=0; n<list.length; n++)
					lst.addElement(list[n]);
			}
		}
		
		BoundedFeatureFilter[] res = new BoundedFeatureFilter[lst.size()];
		for (int i=0; i<res.length; i++)
			res[i] = (BoundedFeatureFilter)lst.elementAt(i);
		return res;
	}
	
	/** Clears features from the database that are not needed for the
	 *  given view, or all features when the view is not valid. */
	public void clearFeatures
	(
		Painter painter,
		MapTransform transform,
		FeatureLoadBlock request
	)
	{
		long start = 0;
		if (Profiler.enabled) start = System.currentTimeMillis();

		// signal layers to release resources to allow clearing database
		//----------------------------------------------------------------------
		
		Enumeration users = layers.elements();
		// beforeFrame goes to every layer, not only the visible ones, so each can release
		// resources before the database is cleared.
		while (users.hasMoreElements())
			((StreetStyle)users.nextElement()).beforeFrame(transform);
		
		// clear deprecated features
		//----------------------------------------------------------------------
		
		int total = featureLoader.getFeatureCount();
		int remaining = total;
		if (total > 0)
		{
			// A given block's requests serve as filters; otherwise the filters are collected from
			// the visible layers for this view.
			if ((transform != null) && transform.isValid())
			{
				// clear database up to current view
				BoundedFeatureFilter[] filters = (request != null ? 
						request.requests : collectFeatures(painter, transform));
				featureLoader.clearUpTo2(filters);
				remaining = featureLoader.getFeatureCount();
			}
			else
			{
				// no valid view: empty database
				featureLoader.clearAll();
				Log2.info("cleared "+total+" features (100%)");
			}
		}
		
		// do the profiling
		//----------------------------------------------------------------------
		
		if (Profiler.enabled)
		{
			long used = System.currentTimeMillis()-start;
			int cleared = total-remaining;
			String msg = "cleared "+cleared+" of "+total+" features";
			// Percentage uses integer division. Example: total 200 and remaining 50 give cleared
			// 150 and 75%.
			if (total > 0) msg = msg+"("+(cleared*100/total)+"%)";
			Profiler.output("clearup", used, msg);
		}
	}
	
	/** Marks this renderable as changed when one of its layers changed. */
	public void onLoadEvent(StreetStyle layer)
	{
		// Called by layers this object registered with, so any layer change requests a repaint.
		markChanged();
	}
	
	//--- memory management ----------------------------------------------------
	
	public void setMemoryLimit(long bytes) { memoryLimit = bytes; }
	
	private long usedMemory()
	{
		// Heap in use is the total heap minus its free part, as reported by the Java runtime.
		return Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory();
	}
	
	/** Clears features when the used memory exceeds 80% of the memory limit,
	 *  always when no limit is set. */
	public void clearIfLowMemory(Painter painter, MapTransform transform, FeatureLoadBlock requests)
	{
		// MAX_VALUE disables clearing, 0 always clears, and any other limit clears above 80%.
		// Example: a limit of 1,000,000 bytes clears once more than 800,000 bytes are in use.
		if (memoryLimit == Long.MAX_VALUE) return;
		if ((memoryLimit == 0) || (usedMemory() > memoryLimit*0.8))
			clearFeatures(painter, transform, requests);
	}
	
	//--- rendering ------------------------------------------------------------

	PaintableRaster cachedBuffer = null;
	/**
	 * Holds the inverse of the view transform in effect when the buffer was last drawn with
	 * fullRedraw; combinedTransform and bufferTransform are scratch values reused by every shifted
	 * paint.
	 */
	AffineData inverseTransform = new AffineData();
	AffineData combinedTransform = new AffineData();
	AffineMatrix bufferTransform = new AffineMatrix();

	// force repainting cached buffer
	boolean forceRepaint = false;
	
	/**
	 * paint does not reset this flag, so the buffer is redrawn on every paint until it is set back
	 * to false.
	 */
	public void setForceRepaint(boolean force) { forceRepaint = force; }

	/** Renders all layers to the painter, optionally through an offscreen buffer. */
	@Override
	public void paint
	(
		ToggleState state,
		Painter painter
	)
	{
		// load view synchronously while busy
		if (busy && asyncLoading) try
		{
			// A failure here is only printed, and painting goes on with whatever is loaded.
			loadDefaultView(painter);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		long start = 0;
		String profileName = null;
		if (Profiler.enabled) start = System.currentTimeMillis();
		
		// update transformation from painter bounds
		//----------------------------------------------------------------------
		
		BoundingBox box = painter.getBounds();
		if (!transformation.getViewBox().equals(box)) transformation.setBox(box);
		// With an invalid view nothing is drawn and no layer receives finishDraw.
		if (!transformation.isValid()) return;
		// location is the shared transformation itself, so box changes made while drawing into the
		// buffer act on it and are undone afterwards.
		MapTransform location = transformation;
		
		if ((!offscreenEnabled)||(!painter.canDrawNative()))
		{
			if (!state.visible) profileName = renderProfileLabel;
			// draw complete map to screen graphics
			drawLayers(state, painter, location);
		}
		else
		{
			// draw map to buffer, then that buffer to screen
			boolean drewOld = true;
			// Sizes are truncated to int, so a bounds width of 800.7 needs a buffer 800 wide; any
			// mismatch creates a new buffer.
			if ((cachedBuffer == null) || (cachedBuffer.getWidth() != (int)box.dx) || (cachedBuffer.getHeight() != (int)box.dy))
			{
				// new buffer to create
				// TODO: dispose an old one
				cachedBuffer = painter.createRaster((int)box.dx, (int)box.dy);
				drewOld = false;
			}
			// The buffer is drawn untransformed when it is new, when fullRedraw is off, or when
			// the state is not visible; otherwise the old buffer is shifted.
			if ((!drewOld)||(!fullRedraw)||(!state.isVisible()))
			{
				// redraw buffer if needed and draw it untransformed
				AffineMatrix savedTransform = painter.getTransform();
				// The inverse of the transform the buffer was drawn with is stored here. In the
				// shifting branch below it yields current × inverse(old), the shift from buffer
				// pixels to their new place.
				if (fullRedraw && ((!drewOld)||forceRepaint))
				{
					location.applyTo(inverseTransform);
					inverseTransform = inverseTransform.invert();
				}
				
				// Buffer contents are only redrawn when the buffer is new or forceRepaint is set;
				// otherwise the previous contents are blitted as they are.
				if ((!drewOld)||forceRepaint)
				{
					if (!state.visible) profileName = renderProfileLabel;
					Painter side = cachedBuffer.getPainter();
					// The buffer painter takes the screen transform so its bounds match, and
					// location is switched to those bounds for drawing and then set back to the
					// screen box.
					side.setTransform(savedTransform);
					BoundingBox bufBox = side.getBounds();
					if (!location.getViewBox().equals(bufBox)) location.setBox(bufBox);
					drawLayers(state, cachedBuffer.getPainter(), location);
					if (!location.getViewBox().equals(box)) location.setBox(box);
				}
				// Cleared so the raster lands at box.x, box.y in device pixels, then the saved
				// transform is restored for later drawing.
				painter.setTransform((AffineMatrix)null);
				painter.drawRaster(cachedBuffer, box.x, box.y);
				painter.setTransform(savedTransform);
			}
			else
			{
				// clear background and draw the buffer moved by the view change
				painter.setOrder(2);
				painter.setColor(background);
				painter.finish();
				// combinedTransform becomes current view times the stored inverse, the move from
				// old buffer pixels to their new place.
				transformation.applyTo(combinedTransform);
				combinedTransform.multiply(inverseTransform);
				AffineMatrix immediateTransform = painter.getTransform();
				if (immediateTransform != null)
				{
					// bufferTransform is set to the painter transform, multiplied with the
					// combined move and then with the painter inverse, so the move is expressed in
					// the painter's own frame.
					AffineMatrix reverted = new AffineMatrix(immediateTransform);
					reverted.invert();
					bufferTransform.set(immediateTransform);
					bufferTransform.multiplyAffine(combinedTransform);
					bufferTransform.multiply(reverted);
				}
				else
				{
					// no transform, then the buffer is coordinate compatible with the target screen region
					bufferTransform.set(combinedTransform);
				}
				painter.setTransform(bufferTransform);
				painter.drawRaster(cachedBuffer, box.x, box.y);
				// Restores the painter transform that was in effect before the shifted blit.
				painter.setTransform(immediateTransform);
			}
		}
		
		// finish drawing of all layer groups
		//----------------------------------------------------------------------
		
		for (int i=0; i<drawOrder.size; i++)
		{
			// finishDraw runs on the screen painter in every path, after direct or buffered
			// drawing.
			selectLayers((ObjectList)drawOrder.elements[i], state, location, false);
			for (int n=0; n<activeCount; n++)
				activeLayers[n].finishDraw(state, painter, location);
		}
		
		if (Profiler.enabled && (profileName != null)) Profiler.
			output(profileName, System.currentTimeMillis()-start, location.toString());
	}
	
	/**
	 * Draws one complete frame: background, hidden state, labels, item passes per draw group, end
	 * passes, labels on top and hit areas.
	 */
	public void drawLayers(ToggleState state, Painter painter, MapTransform location)
	{
        // hit testing extension
        if (painter instanceof StreetListener)
            ((StreetListener)painter).onStreetChanged(this);
		//----------------------------------------------------------------------
		
		// start painting
		
		if (state.isVisible()) painter.setOrder(2);
		else painter.setOrder(1);
		// Recomputed for this painter, since a buffer painter may report other bounds than the
		// screen.
		location.setExtent(computeMaxScale(location), painter.getTransformedBounds());
		if (background != null)
		{
			painter.setColor(background);
			painter.finish();
		}
		painter.begin();
		
		// update hidden state of all layers
		
		for (int n=0; n<loadGroups.size; n++)
		{
			StreetStyle layer = ((StreetStyle)loadGroups.elements[n]);
			// Hidden state is refreshed for every layer before any group selection below reads it.
			layer.updateHidden(state, painter, location);
		}
		
		// collect labels on request
		
		LabelMatcher matcher = null;
		// Labels are placed before the layers are drawn and painted after them by matcher.draw, so
		// they lie on top.
		if (labelAtMotion || !state.isVisible())
		{
			// Labels are collected only with labelAtMotion or a not-visible state; otherwise
			// matcher stays null and no labels are drawn.
			matcher = labelBuffer;
			collectLabels(state, painter, location, matcher);
		}
		
		// draw items
		
		for (int i=0; i<drawOrder.size; i++)
		{
			// Per draw group, beginDraw runs first, then eleven zoom steps from -5 to 5, each with
			// item, side and symbol passes. Example: layer A flagged at zoom 0 and B at -1 and 0
			// give B items at -1, then at 0: A items, B items, A sides, B sides, A symbols, B
			// symbols.
			selectLayers((ObjectList)drawOrder.elements[i], state, location, false);
			for (int n=0; n<activeCount; n++)
				activeLayers[n].beginDraw(state, painter, location);
			for (int zoom=-5; zoom<=5; zoom++)
			{
				for (int n=0; n<activeCount; n++)
				{
					if (activeLayers[n].getZoomFlag(zoom))
						activeLayers[n].drawItem(state, painter, location, zoom);
				}
				for (int n=0; n<activeCount; n++)
				{
					if (activeLayers[n].getZoomFlag(zoom))
						activeLayers[n].drawItemSide(state, painter, location, zoom);
				}
				for (int n=0; n<activeCount; n++)
				{
					if (activeLayers[n].getZoomFlag(zoom))
						activeLayers[n].drawSymbol(state, painter, location, zoom);
				}
			}
		}
		
		// draw combined items
		
		for (int i=0; i<drawOrder.size; i++)
		{
			// endDraw runs only after every group has drawn its items, so combined items lie above
			// all of them.
			selectLayers((ObjectList)drawOrder.elements[i], state, location, false);
			for (int n=0; n<activeCount; n++)
				activeLayers[n].endDraw(state, painter, location);
		}
		
		if (matcher != null) matcher.draw(painter);
        // Hit areas are gathered before painter.end, from the same culled selection as drawing.
        collectHits(state, painter, location);
		painter.end();
	}

    /**
     * The list is emptied on each drawLayers call, so hitTest only sees areas from the last frame.
     */
    private void collectHits (ToggleState state, Painter painter, MapTransform location)
    {
        //----------------------------------------------------------------------
		
		hitFeatures.removeAllElements();
		
		// collect hit areas
		
		for (int i=0; i<drawOrder.size; i++)
		{
			selectLayers((ObjectList)drawOrder.elements[i], state, location, false);
			for (int n=0; n<activeCount; n++)
				activeLayers[n].drawGroup(state, painter, location, hitFeatures);
		}
    }

    /**
     * Finds the first collected area containing the given position.
     */
    public LabelledArea hitTest (double x, double y)
    {
		// Areas are tested in collection order, which follows draw order from the first group;
		// null means no area contains the point.
		for (int i=0; i<hitFeatures.size(); i++)
		{
			LabelledArea area = (LabelledArea)hitFeatures.elementAt(i);
			if (Angle.contains(area, x, y)) return area;
		}
		return null;
    }
    
	/** Collects all labels before drawing */
	private void collectLabels
	(
		ToggleState state,
		Painter target,
		MapTransform location,
		LabelMatcher paintable
	)
	{
		// The matcher is reset and bounded to the current view box before any layer posts labels.
		paintable.clear();
		paintable.setBounds(location.getViewBox());
		
		// labelItem runs for all draw groups first, then postLabel in label priority order.
		addLabelLayers(state, target, location, paintable);
		
		selectLayers(labelGroups, state, location, false);
		for (int i=0; i<activeCount; i++)
		{
			StreetStyle layer = activeLayers[i];
			// With the state disabled, only StreetMapLayerSymbol layers post labels.
			if (state.isEnabled())
				layer.postLabel(state, target, location, paintable);
			else if (layer instanceof StreetMapLayerSymbol)
				layer.postLabel(state, target, location, paintable);
		}
	}
	
	private void addLabelLayers
	(
		ToggleState state,
		Painter target,
		MapTransform location,
		LabelMatcher paintable
	)
	{
		// Goes through every draw group in drawing order so each non-culled layer adds its item
		// labels once.
		for (int i=0; i<drawOrder.size; i++)
		{
			selectLayers((ObjectList)drawOrder.elements[i], state, location, false);
			for (int n=0; n<activeCount; n++)
			{
				StreetStyle layer = activeLayers[n];
				layer.labelItem(state, target, location, paintable);
			}
		}
	}

	//--- picking --------------------------------------------------------------
	
	public Feature pickFeature
	(
		ToggleState state,
		Painter target,
		double xScreen,
		double yScreen,
		double distance
	)
	{
		MapTransform location = transformation;
		Feature fnd = null;
		// Groups are searched from the last drawn to the first, so features drawn on top are found
		// first; within a group, list order applies.
		for (int i=drawOrder.size-1; i>=0; i--)
		{
			selectLayers((ObjectList)drawOrder.elements[i], state, transformation, false);
			for (int n=0; n<activeCount; n++)
			{
				StreetStyle layer = activeLayers[n];
				if (layer instanceof AbstractStreetLayer)
					fnd = ((AbstractStreetLayer)layer).
						findFeatureAt(state, target, location, xScreen, yScreen, distance);
				// The first non-null hit ends the search; layers that are not AbstractStreetLayer
				// are passed over.
				if (fnd != null) break;
			}
			if (fnd != null) return fnd;
		}
		return fnd;
	}

}
