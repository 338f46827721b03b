package com.galrodor.map.geomap.layout.street;

import com.galrodor.map.geomap.feature.BoundedFeatureFilter;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureIterator2;
import com.galrodor.map.geomap.geo.AffineMatrix;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.layout.labeling.LabelBounds;
import com.galrodor.map.geomap.layout.labeling.LabelDistances;
import com.galrodor.map.geomap.layout.labeling.LabelGenerator;
import com.galrodor.map.geomap.layout.labeling.LabelMatcher;
import com.galrodor.map.geomap.layout.labeling.LabelGeneratorCache;
import com.galrodor.map.geomap.layout.street.style.SymbolLayer;
import com.galrodor.map.geomap.layout.street.style.SymbolParams;
import com.galrodor.map.geomap.layout.street.style.SymbolStyle;
import com.galrodor.map.geomap.layout.street.transform.MapTransform;
import com.galrodor.map.geomap.render.Painter;
import com.galrodor.map.geomap.render.ToggleState;
import com.galrodor.map.geomap.util.Disposable;
import com.galrodor.map.geomap.util.StringPattern;
import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.map.geomap.util.list.ObjectList;
import com.galrodor.sdf.SdfNode;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/** A StreetMapLayer-module that draws symbols on map view. */
public class StreetMapLayerSymbol extends AbstractStreetLayer {
	
	/** positioning parameters */
	SymbolParams placement = new SymbolParams();
	
	/**
	 * Each renderFeature call fills the shared placement object, which is read right after, so
	 * features are handled one at a time.
	 */
	SymbolLayer symbolLayer = new SymbolLayer();
	
	/**
	 * When set, endDraw records a hit area per drawn symbol; its tokens are also load properties.
	 */
	StringPattern hitTokens = null;
	/**
	 * Areas handed to listeners by drawGroup; rebuilt every frame.
	 */
	ObjectList hitFeatures = new ObjectList();
	/**
	 * Features whose symbol was placed as a label; with symbolsAsLabels, findFeatureAt searches
	 * only these.
	 */
	ObjectList symbolFeatures = new ObjectList();
	
	boolean symbolsAsLabels = false;
	/**
	 * Stays null unless symbolsAsLabels is set and symbolDistance is greater than zero.
	 */
	LabelDistances symbolLabeler = null;
	boolean needsUpdate = false;
	
	boolean preventLabelOverflow = true;
	boolean allowUnlabeledSymbols = false;
	boolean shiftBorderSymbols = false;
	
	DoublePoint tempPoint = new DoublePoint();
	BoundingBox tempBox = new BoundingBox();
	/**
	 * Allocated only for the length of one pass and null otherwise, so placeFeaturePoint and
	 * placeLabel must run between allocate and recycle.
	 */
	DoubleGeometry geometry = null;
	DoubleGeometry labelGeometry = null;
	ObjectList pendingFeatures = null;
	
	double hitTolerance = 0.0;
	
	/** Creates a new uninitialized layer */
	public StreetMapLayerSymbol() {
	}

	@Override
	public void beforeFrame(MapTransform mapTransform) {
		hitFeatures = new ObjectList();
	}

/**
* Reads layer settings from an SDF node.
* <p>In addition to the settings of the base class and of the symbol layer, the following parameters are supported.
* <p><table border="0">
* <tr><td><b>hitString</b><td>template of the label of hit areas</tr>
* <tr><td><b>preventLabelOverflow</b><td>whether labels must not overlap the symbols</tr>
* <tr><td><b>symbolsAsLabels</b><td>whether the symbols are placed as labels</tr>
* <tr><td><b>allowUnlabeledSymbols</b><td>whether symbols without any label are placed</tr>
* <tr><td><b>symbolDistance</b><td>distance between symbols placed as labels</tr>
* <tr><td><b>shiftBorderSymbols</b><td>whether symbols at the view border are moved into the view</tr>
* <tr><td><b>hitTolerance</b><td>tolerance of the symbol hit test</tr>
* </table>
**/
	@Override
	public void readSettings(SdfNode node, ResourceSource context)
		throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException {
	
		super.readSettings(node, context);

		SymbolLayer layer = new SymbolLayer();
		layer.init(node, context);
		// setSymbolLayer also registers the layer's load properties and owner, so assigning the
		// field alone would not load them.
		setSymbolLayer(layer);
		
		String hitString = node.getString("hitString", (String)null);
		if(hitString != null) {
			hitTokens = new StringPattern(hitString);

			// Every token of the hit template becomes a load property, so features carry the
			// values the template formats.
			Enumeration cve = hitTokens.elements();
			while(cve.hasMoreElements()) {
				addLoadProperty((String)cve.nextElement());
			}
		}
		
		preventLabelOverflow = node.getBoolean("preventLabelOverflow", true);
		symbolsAsLabels = node.getBoolean("symbolsAsLabels", false);
		allowUnlabeledSymbols = node.getBoolean("allowUnlabeledSymbols", false);
		
		if(symbolsAsLabels) {
			double symbolDistance = node.getDouble("symbolDistance", 0.0);
			if(symbolDistance > 0) {
				symbolLabeler = new LabelDistances();
				symbolLabeler.setDistances(0, symbolDistance, 0.0);
			}
		}
		shiftBorderSymbols = node.getBoolean("shiftBorderSymbols", true);
		hitTolerance = node.getDouble("hitTolerance", 0.0);
	}
	
/** Reads the label generators, as done by the base class. */
	@Override
	public void readLabelGenerators(SdfNode node, LabelGeneratorCache context) {
		super.readLabelGenerators(node, context);
	}
	
/** detaches the symbol layer before the listeners are cleared */
	@Override
	public void clearListeners() {
		if(symbolLayer != null) {
			symbolLayer.setListener((Disposable)null);
		}
		super.clearListeners();
	}
	
	/** Sets the symbolLayer of the object.  
	* <p>&nbsp;
	* @param layer - object of class SymbolLayer
	*/
	public void setSymbolLayer(SymbolLayer layer) {
		symbolLayer = layer;
		addLoadProperties(symbolLayer.getRules());
		symbolLayer.setListener(this);
	}
	
/** Sets a symbol layer with the given style.
* <p>A new SymbolLayer object is created using the given <i>style</i> object.
*/
	public void applyStyle(SymbolStyle style) {
		SymbolLayer layer = new SymbolLayer();
		layer.setDefaultStyle(style);
		setSymbolLayer(layer);
	}

	public void setAllowUnlabeledSymbols(boolean allow) {
		allowUnlabeledSymbols = allow;
	}
	
	@Override
	protected void configureFeatureType(MapTransform mapTransform, BoundedFeatureFilter feature) {
		super.configureFeatureType(mapTransform, feature);
		// accept small objects
		feature.min_bb_height = 0;
		feature.min_bb_width = 0;
	}
	
/** determines the scale of appearance */
	@Override
	public double getScale(MapTransform mapTransform) {
		// Before the style has been read the symbol layer cannot report a scale, so a fixed value
		// is returned.
		scale = (styleInitialized ? symbolLayer.getMaxScale(mapTransform) : 50);
		return scale;
	}
	
	@Override
	public void updateHidden(ToggleState enabler, Painter painter, MapTransform mapTransform) {
		super.updateHidden(enabler, painter, mapTransform);
		// Hit areas and label-placed symbols are refilled later in the frame, by endDraw and
		// postLabel.
		if(hitFeatures.size > 0) {
			hitFeatures.clear();
		}
		if(symbolFeatures.size > 0) {
			symbolFeatures.clear();
		}
	}

	@Override
	public void prepareLayout(MapTransform mapTransform) {
		if(!styleInitialized) {
			super.initStyle();
		}
		// The symbol layer's styles are reset on every call, even when the style was already
		// initialized.
		symbolLayer.clearStyles();
	}
	
	/**
	 * Transforms the feature shape into the shared geometry, which the caller must have allocated,
	 * and accepts it only when the first item is a point. On success the screen position is
	 * written to tempPoint; returns false when nothing should be placed.
	 */
	protected boolean placeFeaturePoint(Painter painter, MapTransform mapTransform, AffineMatrix matrixSave, Feature feature, DoublePoint tempPoint) {
		mapTransform.transformShape(feature.shape, geometry);
		if(geometry.size < 1 || geometry.types[0] != DoubleGeometry.TYPE_POINT) {
			return false;
		}
		
		tempPoint.x = geometry.x[0];
		tempPoint.y = geometry.y[0];
			
		if(shiftBorderSymbols) {
			BoundingBox box = mapTransform.getViewBox();
			// With shiftBorderSymbols, points outside the view box are rejected before any
			// shifting.
			if(!box.contains(tempPoint)) {
				// point not visible in view box
				return false;
			}
			if(placement.symbol != null) {
				// The shift keeps a one pixel margin: with box.x = 0 and symbol bounds starting at
				// x = -6, the point moves right by 7.
				placement.symbol.getBounds(tempPoint.x, tempPoint.y, placement.scale, placement.offset, tempBox);
				// move the point, if the symbol is not entirely contained in the view box
				if(tempBox.x < box.x) {
					tempPoint.x += box.x - tempBox.x + 1;
				}
				if(tempBox.y < box.y) {
					tempPoint.y += box.y - tempBox.y + 1;
				}
				if(tempBox.x + tempBox.dx > box.x + box.dx) {
					// Example: a view ending at 800 and a symbol ending at 805 moves the point by
					// 800 - 805 - 1 = -6.
					tempPoint.x += (box.x + box.dx) - tempBox.x - tempBox.dx - 1;
				}
				if(tempBox.y + tempBox.dy > box.y + box.dy) {
					tempPoint.y += (box.y + box.dy) - tempBox.y - tempBox.dy - 1;
				}
			}
		}
		// The saved painter transform is applied after the border shift, so the shift works on the
		// untransformed position.
		if(matrixSave != null) {
			matrixSave.transform(tempPoint);
		}
		return true;
	}
	
	@Override
	public void endDraw(ToggleState enabler, Painter painter, MapTransform mapTransform) {
		
		// Symbols placed as labels are drawn by SymbolLabel through the label table, not here.
		if(symbolsAsLabels) {
			return;
		}
		
		if(features.size == 0) {
			return;
		}
		
		// save the painter transform and draw in screen coordinates
		AffineMatrix matrixSave = painter.getTransform();
		painter.setTransform(null);
	
		applyStyle(enabler, painter, mapTransform);
		
		geometry = geometry.allocate();
	
		// Features are read under the lock of the feature source, as in every other pass.
		synchronized(featureSource) {
			for(int i = 0; i < features.size; i++) {
				Feature feature = (Feature)features.elements[i];
				symbolLayer.renderFeature(feature, mapTransform, placement);
				if(placement.symbol != null) {
					if(placeFeaturePoint(painter, mapTransform, matrixSave, feature, tempPoint)) {
						placement.symbol.draw(painter, tempPoint.x, tempPoint.y, placement.scale, placement.offset);
						
						if(hitTokens != null && !enabler.isVisible()) {
							BoundingBox bb = new BoundingBox();
							placement.symbol.getBounds(tempPoint.x, tempPoint.y, placement.scale, placement.offset, bb);
							// The hit area is the closed rectangle of the symbol bounds, labelled
							// with the formatted hit template.
							LabelledArea area = new LabelledArea();
							area.newArea(bb.x, bb.y);
							area.addLinearCurve(bb.x + bb.dx, bb.y);
							area.addLinearCurve(bb.x + bb.dx, bb.y + bb.dy);
							area.addLinearCurve(bb.x, bb.y + bb.dy);
							area.feature = feature;
							area.label = hitTokens.format(feature.properties);
							hitFeatures.add(area);
						}
					}
				}
			}
		}
		geometry.recycle();
		geometry = null;
		painter.setTransform(matrixSave);
	}
	
	@Override
	public void drawGroup(ToggleState enabler, Painter painter, MapTransform mapTransform, Vector listener) {
		// Only forwards the hit areas collected in endDraw; nothing is drawn.
		for(int i = 0; i < hitFeatures.size; i++) {
			listener.addElement(hitFeatures.elements[i]);
		}
	}


	@Override
	public void labelItem(ToggleState enabler, Painter painter, MapTransform mapTransform,
		LabelMatcher labelTable) {
		// Constraints are only needed when labels must avoid symbols; symbols placed as labels are
		// already in the label table.
		if(!preventLabelOverflow || symbolsAsLabels || features.size == 0) {
			return;
		}
	
		// register the symbol bounds so that labels do not overlap the symbols
		BoundingBox bb = new BoundingBox();
		
		AffineMatrix matrixSave = painter.getTransform();
		geometry = geometry.allocate();
		
		synchronized(featureSource) {
			for(int i = 0; i < features.size; i++) {
				Feature feature = (Feature)features.elements[i];
				symbolLayer.renderFeature(feature, mapTransform, placement);
				if(placement.symbol != null) {
					if(placeFeaturePoint(painter, mapTransform, matrixSave, feature, tempPoint)) {
						placement.symbol.getBounds(tempPoint.x, tempPoint.y, placement.scale, placement.offset, bb);
						if(bb != null) {
							LabelBounds b = LabelBounds.obtain();
							b.setFromBox(bb);
							labelTable.addConstraint(b);
						}
					}
				}
			}
		}
		geometry.recycle();
		geometry = null;
	}
	
/** Places the labels of the features and, if enabled, the symbols as labels.
* @param painter the object responsable for screen drawing
*/
	@Override
	public void postLabel(ToggleState enabler, Painter painter, MapTransform mapTransform,
		LabelMatcher labelTable) {

		if(features.size == 0) {
			return;
		}

		if(enabler.isVisible()) {
			if(!labelAtMotion) return;
		}
		
		// With symbolsAsLabels the pass continues even when labelling is disabled, so symbols can
		// still be placed.
		if(!symbolsAsLabels && !enabler.isEnabled()) {
			return;
		}
		
		int num_labels = getLabelGeneratorCount();
		if(!symbolsAsLabels && num_labels == 0) {
			return;
		}

		int nvalid_labels = 0;
		LabelGeneratorSpec[] cve = null;
		if(enabler.isEnabled()) {
			// Sized for all generators, but only the first nvalid_labels entries are used, and
			// these keep priority order.
			cve = new LabelGeneratorSpec[labelGenerators.size()];
			for(int i = 0; i < num_labels; i++) {
				LabelGeneratorSpec ge = getLabelGenerator(i, mapTransform.scaleDetail);
				if(ge != null) {
					cve[nvalid_labels++] = ge;
				}
			}
		}
		
		if(!symbolsAsLabels && nvalid_labels == 0) {
			return;
		}
		
		AffineMatrix matrixSave = painter.getTransform();
		
		synchronized(featureSource) {
			ObjectList labelFeatures = features;
			
			if(labelOrder != null) {
				// The sorted list is scratch space and is cleared after the pass.
				labelOrder.sort(features, labelOrderedFeatures);
				labelFeatures = labelOrderedFeatures;
			}
			
			geometry = geometry.allocate();
			labelGeometry = labelGeometry.allocate();
	
			for(int i = 0; i < labelFeatures.size; i++) {
				Feature feature = (Feature)labelFeatures.elements[i];
				symbolLayer.renderFeature(feature, mapTransform, placement);

				if(placeFeaturePoint(painter, mapTransform, matrixSave, feature, tempPoint)) {

					SymbolLabel symbolLabel = null;
					// the symbol itself is placed as a label
					if(symbolsAsLabels) {
						// If the symbol cannot be placed, the feature gets no text labels either.
						symbolLabel = createSymbolLabel(enabler, painter, labelTable, tempPoint);
						if(symbolLabel == null) {
							continue;
						}
					}
					
					boolean labeled = false;
					// Every active generator with non-empty text tries to place a label; one
					// success is enough to count as labeled.
					for(int j = 0; j < nvalid_labels; j++) {
						LabelGeneratorSpec ge = cve[j];
						String featureText = ge.template.format(feature);
						if(featureText != null && featureText.length() != 0) {
							// place the correct label
							if(placeLabel(enabler, painter, mapTransform, labelTable, ge.labelGenerator, tempPoint, featureText)) {
								labeled = true;
							}
						}
					}
					
					// Added after the text labels, and only if at least one text label was placed
					// or unlabeled symbols are allowed. With no active generators, only
					// allowUnlabeledSymbols lets symbols through.
					if(symbolLabel != null && (allowUnlabeledSymbols || labeled)) {
						labelTable.addLabel(symbolLabel);
						symbolFeatures.add(feature);
					}
				}
			}
			geometry.recycle();
			geometry = null;
			labelGeometry.recycle();
			labelGeometry = null;
		}
		if(labelOrder != null) {
			labelOrderedFeatures.clear();
		}
	}
	
	SymbolLabel createSymbolLabel(ToggleState enabler, Painter painter, 
			LabelMatcher labelTable, DoublePoint tempPoint)
	{
		if(placement.symbol == null) {
			return null;
		}
		BoundingBox bb = new BoundingBox();
		placement.symbol.getBounds(tempPoint.x, tempPoint.y, placement.scale, placement.offset, bb);
		SymbolLabel symbol = new SymbolLabel();
		symbol.setLabel(null, symbolLabeler);
		symbol.symbol = placement.symbol;
		symbol.anchorX = this.tempPoint.x;
		symbol.anchorY = this.tempPoint.y;
		symbol.symbolSize = placement.scale;
		symbol.setFromBox(bb);

		if(!labelTable.canPlace(symbol)) {
			return null;
		}
		return symbol;
	}
	
	/**
	 * Returns false when the generator rejects the text, otherwise whether the label table
	 * accepted the label.
	 */
	boolean placeLabel(ToggleState enabler, Painter painter, MapTransform mapTransform, 
		LabelMatcher labelTable, LabelGenerator labelGenerator,
		DoublePoint tempPoint, String featureText) {
	
		if(!labelGenerator.isAllowed(featureText)) {
			return false;
		}
		
		double symbol_size = 0;
		if(placement.symbol != null) {
			placement.symbol.getBounds(this.tempPoint.x, this.tempPoint.y,
				placement.scale, placement.offset, tempBox);
			labelGeometry.clear();
			labelGeometry.addPoint((byte)10, tempBox.x, tempBox.y);
			labelGeometry.addPoint((byte)10, tempBox.dx, tempBox.dy);
			// The larger side of the symbol bounds, in map units: bounds of 12 by 20 at
			// magnification 2 give 20 / 2 = 10.
			symbol_size = (tempBox.dx > tempBox.dy ? tempBox.dx : tempBox.dy);
		} else {
			labelGeometry.clear();
			labelGeometry.newPoint(this.tempPoint.x, this.tempPoint.y);
		}
		
		// setup the label callback
		labelGenerator.place(enabler, painter, mapTransform,
			labelGeometry, featureText,
			(symbol_size / mapTransform.magnification));
		
		// try to place the label in the labeling table
		return labelTable.tryPlace(labelGenerator);
	}
	
	@Override
	public Feature findFeatureAt(ToggleState enabler, Painter painter, MapTransform mapTransform, double x, double y, double precision) {
		// Before the style is initialized nothing can be hit.
		if(!styleInitialized) {
			return null;
		}
		
		synchronized(featureSource) {
			FeatureIterator2 candFeatures = null;
			// With symbolsAsLabels only symbols actually placed as labels are tested; otherwise
			// the view is queried again.
			if(!symbolsAsLabels) {
				candFeatures = queryFeatures(mapTransform);
				if(candFeatures == null) {
					return null;
				}
			}
			
			int idx = 0;
			Feature bestFeature = null;
			
			Feature feature;
			geometry = geometry.allocate();
			AffineMatrix matrixSave = painter.getTransform();
			while(true) {
				if(candFeatures != null) {
					feature = candFeatures.next();
					if(feature == null) {
						break;
					}
				} else {
					if(idx >= symbolFeatures.size) {
						break;
					}
					feature = (Feature)symbolFeatures.elements[idx++];
				}
				symbolLayer.renderFeature(feature, mapTransform, placement);
				if(placement.symbol != null) {
					if(placeFeaturePoint(painter, mapTransform, matrixSave, feature, tempPoint)) {
						// The first hit wins, in query order or in placement order.
						if(placement.symbol.hitTest(tempPoint.x, tempPoint.y, placement.scale, placement.offset,
							x, y, hitTolerance)) {
							
							// found a hit
							bestFeature = feature;
							break;
						}
						if(bestFeature != null) {
							break;
						}
					}
				}
			}
			geometry.recycle();
			geometry = null;
			return bestFeature;
		}
	}
	
}
