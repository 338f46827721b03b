package com.galrodor.map.geomap.layout.street;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.BoundedFeatureFilter;
import com.galrodor.map.geomap.feature.FeatureDatabase;
import com.galrodor.map.geomap.feature.FeatureIterator2;
import com.galrodor.map.geomap.feature.FeatureSorter;
import com.galrodor.map.geomap.feature.loader.FeatureLoadRequest;
import com.galrodor.map.geomap.geo.AffineMatrix;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.BoundingRegion;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.DoublePointBuffer;
import com.galrodor.map.geomap.layout.labeling.LabelGenerator;
import com.galrodor.map.geomap.layout.labeling.LabelGeneratorCache;
import com.galrodor.map.geomap.layout.street.transform.MapTransform;
import com.galrodor.map.geomap.render.Painter;
import com.galrodor.map.geomap.render.ToggleState;
import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.map.geomap.util.list.ObjectList;
import com.galrodor.debug.Log2;
import com.galrodor.sdf.SdfNode;
import com.galrodor.sdf.SdfNodeBase;
import com.galrodor.sdf.util.PooledTokenizer;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/** Base class for street layer implementations. */
public class AbstractStreetLayer extends StreetStyle implements FeatureSourceAware {
	
	/** used to query feature */
	protected BoundedFeatureFilter[] featureTypes = null;

	/** used to load requested features */
	protected FeatureLoadRequest[] loadRequests = null;
	
	/** context used to look up label generators by name */
	protected LabelGeneratorCache labelingContext = null;
	/** list of label generators in the order of their importance */
	protected Vector labelGenerators = new Vector();
	
	protected String featureTypeName = null;
	protected String featureTypeString = null;
	
	/** string properties to add to the loaded features */
	protected Vector loadProperties = new Vector();
	/**
	 * Cached copy of loadProperties; null marks it stale, and it is rebuilt on the next
	 * configureLoadRequest.
	 */
	protected String[] loadPropertyArray = null;
	
	/** source of the features */
	protected FeatureDatabase featureSource = null;
	
	/** feature queried to draw in next step */
	protected ObjectList features = new ObjectList();

	String labelOrderProperty = null;
	protected boolean rendered = false;
	/**
	 * Null when no labelOrderProperty is set; labelOrderedFeatures is the target of its sort.
	 */
	FeatureSorter labelOrder = null;
	protected ObjectList labelOrderedFeatures = new ObjectList();
	
	/** density limit of the features in view */
	protected double density = 0;
	
	/** whether the layer has been read from style file */
	protected boolean styleInitialized = false;
	/**
	 * Kept from init until the first initStyle, so the style is read lazily and only once.
	 */
	private SdfNode styleSettings = null;
	private ResourceSource styleContext = null;
	
	/** Creates a new uninitialized layer. */
	public AbstractStreetLayer() {
	}

	@Override
	public void init(SdfNode node, ResourceSource context)
		throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException {
	
		super.init(node, context);

		SdfNode featureNode = node.getNode("features", (SdfNodeBase)null);
		if(featureNode == null) {
			// Without a "features" node the layer has no feature types and queries nothing.
			setFeatureTypes(new BoundedFeatureFilter[0]);
			return;
		}
		// "type" is a comma-separated list with one filter per pattern; otherwise a single filter
		// is built from "pattern", which must be present.
		String featureTypes = featureNode.getString("type", (String)null);
		if(featureTypes != null) {
			BoundedFeatureFilter[] ftypes;
			{
				PooledTokenizer st = PooledTokenizer.obtain();
				st.reset(featureTypes, ",");
				int num_types = st.countTokens();
				ftypes = new BoundedFeatureFilter[num_types];
				for(int i = 0; i < num_types; i++) {
					ftypes[i] = new BoundedFeatureFilter();
					ftypes[i].type_pattern = st.nextToken();
				}
	
				String lp = featureNode.getString("loadProperties", (String)null);
				if(lp != null) {
					st.reset(lp, ",");
					while(st.hasMoreTokens()) {
						addLoadProperty(st.nextToken());
					}
				}
				st.recycle();
			}
			setFeatureTypes(ftypes);
		} else {
			BoundedFeatureFilter[] ftypes;
			{
				String featurePatterns = featureNode.getString("pattern");
				ftypes = new BoundedFeatureFilter[1];
				ftypes[0] = new BoundedFeatureFilter();
				ftypes[0].setPattern(featurePatterns);
			}
			setFeatureTypes(ftypes);
		}
		
		// Only reached when a "features" node exists, so only such layers read their settings in
		// initStyle.
		styleSettings = node;
		styleContext = context;
		
		density = node.getDouble("featureDensity", 0);
	}
	
	/** assigns load requests for the feature source */	
	public void setFeatureTypes(BoundedFeatureFilter[] features) {
		this.featureTypes = features;
		// One load request per filter, at the same index.
		loadRequests = new FeatureLoadRequest[features.length];
		for(int i = 0; i < features.length; i++) {
			loadRequests[i] = new FeatureLoadRequest(features[i]);
		}
	}
	
	/** reads the label order settings of the layer style. */
	protected void readSettings(SdfNode node, ResourceSource context) 
		throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException {
	
		if(styleInitialized) {
			return;
		}
			
		labelOrderProperty = node.getString("labelOrderProperty", (String)null);
		if(labelOrderProperty != null) {
			String labelOrderTypeName = node.getString("labelOrderType", (String)null);
			// 1: integer order, 2: float order
			int type = 0;
			if(labelOrderTypeName.startsWith("integer")) {
				type = 1;
			} else if(labelOrderTypeName.startsWith("float")) {
				type = 2;
			} else {
				node.fail("unknown order type '" + labelOrderTypeName + "'");
			}
			// A type name ending in "up", e.g. "integer_up", sets increase; any other ending
			// leaves it false.
			boolean increase = labelOrderTypeName.endsWith("up");
			
			labelOrder = new FeatureSorter(labelOrderProperty, type, increase);
			// The sort property must be loaded with the features.
			addLoadProperty(labelOrderProperty);
		} else {
			labelOrder = null;
		}
	
	}
	
	/** Called once before drawing, to initialize the style */	
	@Override
	public void beforeFrame(MapTransform mapTransform) {
		// Fresh lists each frame.
		features = new ObjectList();
		labelOrderedFeatures = new ObjectList();
	}
	
	public void setFeatureSource(FeatureDatabase featureSource) {
		this.featureSource = featureSource;
	}
	
	/** called in order to receive the style update */
	public BoundedFeatureFilter[] getFeatureTypes(MapTransform mapTransform) {
		for(int i = 0; i < featureTypes.length; i++) {
			configureFeatureType(mapTransform, featureTypes[i]);
		}
		return featureTypes;
	}

	public boolean matchesFeature(Feature feature) {
		for(int i = 0; i < featureTypes.length; i++) {
			BoundedFeatureFilter bft = featureTypes[i];
			// A null transform drops the bounding boxes and size minimums, so the match ignores
			// the view. This changes the shared filters, which later queries configure again.
			configureFeatureType(null, bft);

			if(bft.matches(feature)) {
				return true;
			}
		}
		return false;
	}
	
	/** called in order to fill the feature buffer */
	public FeatureLoadRequest[] getLoadRequests(MapTransform mapTransform) {
		for(int i = 0; i < loadRequests.length; i++) {
			configureLoadRequest(mapTransform, loadRequests[i]);
		}
		return loadRequests;
	}

	/** configures the feature filter for the given transform */
	protected void configureFeatureType(MapTransform mapTransform, BoundedFeatureFilter feature) {
		if(mapTransform == null) {
			feature.bounding_boxes = null;
			feature.min_bb_width = 0;
			feature.min_bb_height = 0;
			return;
		}
		
		BoundingRegion bregion = mapTransform.getFullRegion();
		
		// get bounding box in world coordinates
		// The transform's pixelScale is map units per pixel. Example: 4 pixels per unit give a
		// pixel size of 0.25 units.
		double pixelScale = 1.0 / mapTransform.pixelScale;
		double pixelSize = 1.0 / pixelScale;

		feature.setBoundingBoxes(bregion);
		feature.pixel_per_unit = pixelScale;
		feature.precision = pixelScale / mapTransform.quality;

		// accept all objects of at least one pixel
		feature.min_bb_width = pixelSize;
		feature.min_bb_height = pixelSize;
	}

	/** called once to initialize the property list */
	protected void buildLoadProperties() {
		loadPropertyArray = new String[loadProperties.size()];
		for(int i = 0; i < loadPropertyArray.length; i++) {
			loadPropertyArray[i] = (String)loadProperties.elementAt(i);
		}
	}
	
	/** configures the load request for the given transform */
	protected void configureLoadRequest(MapTransform mapTransform, FeatureLoadRequest feature) {
		configureFeatureType(mapTransform, feature);
		feature.load_shape = true;
		// Rebuilt lazily after addLoadProperty has invalidated the array.
		if(loadPropertyArray == null) {
			buildLoadProperties();
		}
		feature.load_properties = loadPropertyArray;
	}
	
	public FeatureIterator2 queryFeatures(MapTransform mapTransform) {
		return featureSource.getFeatures(getFeatureTypes(mapTransform));
	}
	
	/**
	 * Takes a pixel back through the painter's projection (the tilted 3-d view) to the plane the
	 * shapes are tested in; without a projection the pixel stays as it is.
	 */
	protected static DoublePoint toPlane(Painter painter, double x, double y) {
		DoublePoint p = new DoublePoint(x, y);
		AffineMatrix projection = painter.getTransform();
		if(projection != null) {
			AffineMatrix inverse = new AffineMatrix(projection);
			inverse.invert();
			inverse.transform(p);
		}
		return p;
	}
	
/** called whenever feature boundaries must be examined */
	public Feature findFeatureAt(ToggleState enabler, Painter painter, MapTransform mapTransform, double x, double y, double precision) {
		return null;
	}
	
	/** queries the features for the current view */
	@Override
	public void updateHidden(ToggleState enabler, Painter painter, MapTransform mapTransform) {
		super.updateHidden(enabler, painter, mapTransform);
		
		// A culled layer drops its features without querying.
		if(culled) {
			features.clear();
			return;
		}

		// query features
		featureSource.addFeaturesToBuffer2(getFeatureTypes(mapTransform), features);
		
		// limit the feature density
		if(density > 0) {
			BoundingBox bb = mapTransform.getViewBox();
			// Example: an 800 by 600 view, density 0.01 and magnification 1 give 0.5 * 1400 * 0.01
			// = 7 features at most.
			int maxf = (int)(0.5 * (bb.dx + bb.dy) * density / mapTransform.magnification);
			
			DoubleGeometry geometry = null;
			int num = 0;
			
			BoundingRegion bregion = mapTransform.getFullRegion();
			
			for(int i = 0; i < features.size; i++) {
				Feature feature = (Feature)features.elements[i];
				if(feature.shape instanceof DoublePointBuffer) {
					DoublePointBuffer g = (DoublePointBuffer)feature.shape;
					// Point buffers are tested directly; other shapes are first converted into a
					// shared geometry.
					if(bregion.containsPoint(g)) {
						num++;
					}
				} else {
					if(geometry == null) {
						geometry = DoubleGeometry.allocate();
					}
					feature.shape.getGeometry(geometry);
					
					if(bregion.containsPoint(geometry)) {
						num++;
					}
				}
				// As soon as the count exceeds the limit, the whole layer is culled and all
				// features are dropped.
				if(num > maxf) {
					culled = true;
					features.clear();
					if(geometry != null) {
						geometry.recycle();
					}
					return; 
				}
			}
			if(geometry != null) {
				geometry.recycle();
			}
		}
		
		// Nothing to draw, so the layer is culled.
		if(features.size == 0) {
			culled = true;
			return;
		}
		
		clearZoomFlags();
		for(int i = 0; i < features.size; i++) {
			Feature feature = (Feature)features.elements[i];			
			setZoomFlag(feature.getLevel());
		}
		
		if(!styleInitialized) {
			initStyle();
		}	
	}

	protected void initStyle() {
		if(styleInitialized) {
			return;
		}
		
		// Set after reading, also when it fails, so a failing read is not retried; the error is
		// logged and the layer keeps its defaults.
		try {
			if(styleSettings != null) {
				readSettings(styleSettings, styleContext);
				styleSettings = null;
				styleContext = null;
			}
		} catch(Exception e) {
			Log2.error("could not initialize style for layer " + name, e);
		}
		styleInitialized = true;
	}

	/** adds a new label generator to the label template list */
	public void addLabelGenerator(String labelTemplate, LabelGenerator labelGenerator) {
		LabelGeneratorSpec spec = new LabelGeneratorSpec(this, labelTemplate, labelGenerator);
		insertLabelGenerator(spec);
	}

	/** get the number of available templates */
	protected int getLabelGeneratorCount() {
		return labelGenerators.size();
	}
	
	/** get the valid label generator and template at given index for given scale. Get null if the generator is not activated. */
	protected LabelGeneratorSpec getLabelGenerator(int idx, double scale) {
		LabelGeneratorSpec spec = (LabelGeneratorSpec)labelGenerators.elementAt(idx);
		// Null entries are generators dropped after a failed lookup.
		if(spec == null || !spec.isVisibleAt(scale)) {
			return null;
		}
		if(spec.labelGenerator == null) {
			// Generators are resolved by name on first use; an unknown name is replaced by null so
			// later calls skip it.
			if(labelingContext == null) {
				// context is required, as long as the generator is not initialized
				return null;
			}
			LabelGenerator gen = labelingContext.getGenerator(spec.generatorName);
			if(gen == null) {
				Log2.warning(" label generator " + spec.generatorName + " not found");
				// drop the generator
				labelGenerators.setElementAt(null, idx);
				return null;
			}
			spec.labelGenerator = gen;
		}
		return spec;
	}
	
	/** adds the label generators described by the "labelGenerator" child of the given SDF-node.
	* @param gmap label generator map, used to instantiate required label generators
	*/
	public void readLabelGenerators(SdfNode node, LabelGeneratorCache gmap) {

		labelingContext = gmap;
		
		SdfNode templateNode = node.getNode("labelGenerator", (SdfNodeBase)null);
		if(templateNode != null) {
			Enumeration cve = templateNode.getKeys();
			while(cve.hasMoreElements()) {
				String k = (String)cve.nextElement();
				LabelGeneratorSpec spec = new LabelGeneratorSpec(this, templateNode.getNode(k));
				
				insertLabelGenerator(spec);
				// Template parts become load properties, so features carry the text to format.
				addLoadProperties(spec.template.templateParts());
			}
		}
	}
	
	protected void insertLabelGenerator(LabelGeneratorSpec spec) {
		// inserts the label so that it is above all labels with lower priority
		int idx, num = labelGenerators.size();
		for(idx = 0; idx < num; idx++) {
			LabelGeneratorSpec lspc = (LabelGeneratorSpec)labelGenerators.elementAt(idx);
			if(lspc.priority < spec.priority) {
				break;
			}
		}
		labelGenerators.insertElementAt(spec, idx);
	}
	
	protected void addLoadProperties(Enumeration cve) {
		while(cve.hasMoreElements()) {
			addLoadProperty((String)cve.nextElement());
		}
	}
	
	/** enables a certain property of the feature to be loaded */
	public void addLoadProperty(String loadProperty) {
		// Duplicates are ignored; the cached array is invalidated only on an actual addition.
		if(loadProperties.indexOf(loadProperty) < 0) {
			loadProperties.addElement(loadProperty);
			loadPropertyArray = null;
		}
	}
}
