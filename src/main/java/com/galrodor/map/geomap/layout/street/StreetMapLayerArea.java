/*
 * Draws map area features in several passes and supports labeling and hit testing for them.
 * drawItemSide fills the features of one level (getLevel() equal to cat) and, unless joinAreas or
 * joinFeatures is set, then draws their borders; drawItem draws borders on its own only when
 * joinAreas is set. Every pass runs each feature through layout.applyToFeature into the shared
 * FillParams style, then transforms its shape into the shared scratchGeometry, which each pass
 * allocates and recycles. Features whose style has a symbol are drawn as that symbol at a cached
 * bounding-box center in endDraw rather than as a shape. postLabel and labelItem place names and
 * symbol constraints, and findFeatureAt returns the first feature hit near a point.
 */
package com.galrodor.map.geomap.layout.street;

import com.galrodor.map.geomap.feature.BoundedFeatureFilter;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureIterator2;
import com.galrodor.map.geomap.feature.FeatureNameTemplate;
import com.galrodor.map.geomap.feature.FeatureSorter;
import com.galrodor.map.geomap.feature.loader.FeatureLoadRequest;
import com.galrodor.map.geomap.geo.Angle;
import com.galrodor.map.geomap.geo.AffineMatrix;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.BoundingRegion;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.layout.labeling.LabelBounds;
import com.galrodor.map.geomap.layout.labeling.LabelGenerator;
import com.galrodor.map.geomap.layout.labeling.LabelMatcher;
import com.galrodor.map.geomap.layout.street.style.AreaLayer;
import com.galrodor.map.geomap.layout.street.style.AreaStyle;
import com.galrodor.map.geomap.layout.street.style.FillParams;
import com.galrodor.map.geomap.layout.street.transform.MapTransform;
import com.galrodor.map.geomap.render.Painter;
import com.galrodor.map.geomap.render.ToggleState;
import com.galrodor.map.geomap.render.ViewListener;
import com.galrodor.map.geomap.util.Disposable;
import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.sdf.SdfNode;

import java.io.IOException;

/**
 * The fields style, scratchGeometry and boundsBuffer are shared by the drawing, labeling and
 * hit-test methods, so overlapping calls on one instance would overwrite each other's values;
 * feature lists are read while holding the featureSource lock.
 */
public class StreetMapLayerArea extends AbstractStreetLayer {
    // Property key under which a feature's cached center point is stored
    static String centerPropertyKey = null;
    static {
        // getCenterPoint uses this same key both to look up and to store a feature's center, so
        // the two must stay identical.
        centerPropertyKey = ".center";
    }
    /**
     * Output of layout.applyToFeature; after each call it holds the current feature's fill,
     * border, shadow and symbol settings, and reads later in a loop always refer to the most
     * recently applied feature.
     */
    protected FillParams style = new FillParams();
    /**
     * Must be set by readSettings or applyStyle(AreaStyle) before drawing; only clearListeners
     * checks it for null.
     */
    protected AreaLayer layout = null;
    /**
     * Allocated at the start of drawAreaBorders, drawAreaFills and postLabel and recycled and
     * nulled at their end; helpers such as drawAreaOutline and drawCenterLabel rely on one of
     * those passes holding it.
     */
    private DoubleGeometry scratchGeometry = null;
    protected boolean joinAreas = false;
    protected boolean joinFeatures = false;
    /**
     * Passed to tr.setZoomFactor and used as the divisor of tr.scaleQuality for the precision, so
     * larger values give a smaller precision value.
     */
    protected double drawPrecision = 1.;
    /**
     * Divided by tr.scaleDetail to get the smallest bounding box width and height a feature must
     * have to pass the filter.
     */
    protected double minWidth = 1.f;
    /**
     * Reused for every bounding box computation; methods that read it must do so before the next
     * call overwrites it.
     */
    protected BoundingBox boundsBuffer = new BoundingBox();
    /**
     * When false, drawAreaFills skips its pass whenever state.isVisible() is true; borderAtMotion
     * does the same for drawAreaBorders.
     */
    protected boolean fillAtMotion = true;
    protected boolean borderAtMotion = true;
    /**
     * When true, drawCenterLabel places labels on a single center point instead of the whole
     * transformed shape.
     */
    protected boolean labelCenter = false;
    /**
     * When nonzero, drawItemSide passes zLevel*tr.getMapScale() to a ViewListener painter before
     * the fills, e.g. 0.5 with map scale 2000 gives 1000, and 0 afterwards.
     */
    protected double zLevel = 0.f;

    /**
     * Reads only the two precision settings; the flags and the layout come from readSettings.
     */
    public void init(SdfNode node, ResourceSource res_src) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException {
        super.init(node,res_src);
        drawPrecision = node.getDouble("drawPrecision", 1.);
        minWidth = node.getDouble("minWidth", 1.f);
    }

    protected void readSettings(SdfNode node, ResourceSource res_src) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException {
        super.readSettings(node, res_src);
        joinAreas = node.getBoolean("joinAreas", false);
        joinFeatures = node.getBoolean("joinFeatures", false);
        borderAtMotion = node.getBoolean("borderAtMotion", true);
        fillAtMotion = node.getBoolean("fillAtMotion", true);
        labelCenter = node.getBoolean("labelCenter", false);
        zLevel = node.getDouble("zLevel", 0.);
        // A new AreaLayer is built from the same node and installed through setLayout, replacing
        // any earlier layout.
        AreaLayer newLayout = new AreaLayer();
        newLayout.init(node, res_src);
        setLayout(newLayout);
    }

    public void setDrawPrecision(double draw_precision) {
        drawPrecision = draw_precision;
    }

    public void setLayout(AreaLayer layout) {
        this.layout = layout;
        // The layer registers itself as the layout's listener.
        this.layout.setListener(this);
    }

    /**
     * This replaces the current layout with a new one holding the given default style.
     */
    public void applyStyle(AreaStyle defaultStyle) {
        AreaLayer newLayout = new AreaLayer();
        newLayout.setDefaultStyle(defaultStyle);
        setLayout(newLayout);
    }

    /**
     * Clears the layout's listener first, so the layout no longer points at this layer, then lets
     * the superclass clear its own.
     */
    public void clearListeners() {
        if (layout != null)
            layout.setListener((Disposable)null);
        super.clearListeners();
    }

    /**
     * Derives filter limits from the transform: minWidth/scaleDetail for the minimum box width and
     * height, and scaleQuality/drawPrecision for the precision. For example minWidth 2 and
     * scaleDetail 4 give 0.5, and scaleQuality 10 with drawPrecision 2 gives 5. With a null
     * transform only the superclass settings apply.
     */
    protected void configureFeatureType(MapTransform tr, BoundedFeatureFilter filter) {
        super.configureFeatureType(tr,filter);
        if (tr!=null) {
            double feature_size = minWidth/tr.scaleDetail;
            double draw_precision = tr.scaleQuality/drawPrecision;
            filter.min_bb_height = feature_size;
            filter.min_bb_width = feature_size;
            filter.precision = draw_precision;
        }
    }

    /**
     * Uses the same precision formula as configureFeatureType, but without its null check, so tr
     * must not be null here.
     */
    protected void configureLoadRequest(MapTransform tr, FeatureLoadRequest flr) {
        super.configureLoadRequest(tr,flr);
        flr.precision = tr.scaleQuality/drawPrecision;
    }

    /**
     * Initializes the style once through the superclass, then clears the layout's styles before
     * the new layout pass.
     */
    public void prepareLayout(MapTransform tr) {
        if (!styleInitialized)
            super.initStyle();
        layout.clearStyles();
    }

    /**
     * Chooses painter centering after the superclass settings: 0 when state.isVisible() is true
     * and highQualityAtMotion is false, otherwise 1.
     */
    protected void applyStyle(ToggleState state, Painter gfx, MapTransform tr) {
        super.applyStyle(state, gfx, tr);
        if (state.isVisible() && !highQualityAtMotion)
            gfx.setCentered(0);
        else
            gfx.setCentered(1);
    }

    /**
     * Computes the center once per feature and keeps it in the feature's properties; callers that
     * pass it to tr.isValidPoint copy it first with new DoublePoint.
     */
    protected DoublePoint getCenterPoint(Feature f) {
        DoublePoint center = (DoublePoint)f.properties.getProperty(centerPropertyKey);
        if (center == null) {
            center = computeCenterPoint(f);
            f.properties.setProperty(centerPropertyKey, center);
        }
        return center;
    }

    /**
     * Returns the bounding-box center, not a centroid: a box at x 10, y 20 with dx 4 and dy 6
     * gives (12, 23). Overwrites boundsBuffer.
     */
    protected DoublePoint computeCenterPoint(Feature f) {
        f.shape.getBoundingBox(boundsBuffer);
        return new DoublePoint(boundsBuffer.x+boundsBuffer.dx/2.,
                               boundsBuffer.y+boundsBuffer.dy/2.);
    }

    /**
     * Stores and returns the layout's maximum scale, or 50 before the style is initialized.
     */
    public double getScale(MapTransform tr) {
        scale = (styleInitialized?layout.getMaxScale(tr):50.);
        return scale;
    }

    /**
     * Draws only symbols, at each feature's cached center when the transform accepts that point;
     * shapes come from the other passes. Unlike them, it does not filter features by level.
     */
    public void endDraw(ToggleState state, Painter gfx, MapTransform tr) {
        if (features.size==0)
            return;
        applyStyle(state,gfx,tr);
        synchronized(featureSource) {
            for (int i=0; i<features.size; i++) {
                Feature f = (Feature)(features.elements[i]);
                layout.applyToFeature(f,tr,style);
                if (style.symbol!=null) {
                    DoublePoint c = new DoublePoint(getCenterPoint(f));
                    if (tr.isValidPoint(c))
                        style.symbol.draw(gfx, c.x, c.y, style.scale, style.offset);

                }
            }
        }
    }

    /**
     * With joinAreas the border pass runs here; otherwise drawItemSide draws borders after the
     * fills.
     */
    public void drawItem(ToggleState state, Painter gfx, MapTransform tr, int cat) {
        if (joinAreas)
            drawAreaBorders(state,gfx,tr,cat);
    }

    protected void drawAreaBorders(ToggleState state, Painter gfx, MapTransform tr, int cat) {
        if (state.isVisible() && !borderAtMotion)
            return;
        // The layout-level check runs before any scratch geometry is allocated.
        boolean shadows = layout.hasBorder() || layout.hasShadow();
        if (!shadows)
            return;
        if (features.size==0)
            return;
        applyStyle(state,gfx,tr);
        scratchGeometry = DoubleGeometry.allocate();
        synchronized(featureSource) {
            // The zoom factor is set before any transformShape call in the loop.
            tr.setZoomFactor(drawPrecision);
            for (int i=0; i<features.size; i++) {
                Feature f = (Feature)(features.elements[i]);
                if (f.getLevel()!=cat)
                    continue;
                layout.applyToFeature(f,tr,style);
                // Only features with a border or shadow color and no symbol get an outline.
                if ((style.borderColor!=null || style.shadowColor!=null)&&style.symbol==null)
                    drawAreaOutline(state, gfx, tr, f);
            }
        }
        // Released after the loop; the field stays null until the next pass allocates one.
        scratchGeometry.recycle();
        scratchGeometry=null;
    }

    /**
     * Transforms the shape into scratchGeometry, draws the shadow side faces first and the border
     * after them with fillGeometry. An empty transformed shape draws nothing.
     */
    void drawAreaOutline(ToggleState state, Painter gfx, MapTransform tr, Feature f) {
        tr.transformShape(f.shape,scratchGeometry);
        if (scratchGeometry.size==0)
            return;
        if (style.shadowColor!=null) {
            // drawOffsetQuads overwrites scratchGeometry with its 4-point quads, so the
            // transformed outline is held in polygon and put back afterwards for the border.
            DoubleGeometry polygon = scratchGeometry;
            scratchGeometry = DoubleGeometry.allocate();
            drawOffsetQuads(state,gfx,tr,polygon);
            scratchGeometry.recycle();
            scratchGeometry = polygon;
        }
        // Joined drawing doubles the width and adds half a unit. For example, borderWidth 3 becomes
        // 6.5, against 3 when not joined.
        if (!(joinAreas || (joinFeatures&&style.fillColor!=null)))
            gfx.setScale(style.borderWidth);
        else
            gfx.setScale(style.borderWidth*2+0.5);
        if (style.borderColor!=null) {
            gfx.setColor(style.borderColor);
            // Dashing switches the painter to mode 1 with a segment length of
            // borderDash*borderWidth, e.g. 4*3 = 12. It is reset to mode 0 after the fill so later
            // geometry is drawn solid.
            if (style.borderDash>0) {
                gfx.setMode(1);
                gfx.setMaxLength(style.borderDash*style.borderWidth);
            }
            gfx.fillGeometry(scratchGeometry);
            if (style.borderDash>0)
                gfx.setMode(0);
        }
    }

    // Draws one shifted quad per polygon edge, giving the area a side face
    void drawOffsetQuads(ToggleState state, Painter gfx, MapTransform tr, DoubleGeometry polygon) {
        gfx.setColor(style.shadowColor);
        // The side faces use the offset (shadowOffsetX, shadowOffsetY), negated when
        // style.shadowShiftGeometry; drawStyledAreaFill subtracts the same offset then, so the fill
        // lands on the far ends of these quads.
        gfx.setScale(1.);
        double shadow_shift_x = style.shadowOffsetX;
        double shadow_shift_y = style.shadowOffsetY;
        if (style.shadowShiftGeometry) {
            shadow_shift_x = -shadow_shift_x;
            shadow_shift_y = -shadow_shift_y;
        }
        // Each side face is a 4-point geometry: one area entry followed by three coordinate
        // entries, rewritten for every edge.
        scratchGeometry.setSize(4);
        scratchGeometry.types[0] = DoubleGeometry.TYPE_AREA;
        scratchGeometry.types[1] = DoubleGeometry.TYPE_COORD;
        scratchGeometry.types[2] = DoubleGeometry.TYPE_COORD;
        scratchGeometry.types[3] = DoubleGeometry.TYPE_COORD;
        // The type tested for every primitive is read once from index 0, before the loop.
        byte type = polygon.types[0];
        for (int i=0, n = 0; i<polygon.size; i = n) {
            // n is where the next primitive starts, so entries i to n-1 form one ring.
            n = polygon.nextPrimitive(i+1);
            if (type==DoubleGeometry.TYPE_AREA ||
                type==DoubleGeometry.TYPE_AREA_PART) {
                for (int k=i; k<n; k++) {
                    // The last vertex links back to the ring's first to close it: for a ring at
                    // entries 4 to 7 the edges are 4-5, 5-6, 6-7 and 7-4.
                    int l = (k==n-1?i:k+1);
                    // Corners run k, l, shifted l, shifted k, so the quad spans the edge and its
                    // shifted copy without crossing itself.
                    scratchGeometry.x[0] = polygon.x[k];
                    scratchGeometry.y[0] = polygon.y[k];
                    scratchGeometry.x[1] = polygon.x[l];
                    scratchGeometry.y[1] = polygon.y[l];
                    scratchGeometry.x[2] = polygon.x[l]+shadow_shift_x;
                    scratchGeometry.y[2] = polygon.y[l]+shadow_shift_y;
                    scratchGeometry.x[3] = polygon.x[k]+shadow_shift_x;
                    scratchGeometry.y[3] = polygon.y[k]+shadow_shift_y;
                    gfx.drawGeometry(scratchGeometry);
                    gfx.fillGeometry(scratchGeometry);
                }
            }
        }
    }

    /**
     * Draws fills first, with the zLevel zoom given to a ViewListener painter only while they run,
     * then resets the painter layer to 0 before the border pass.
     */
    public void drawItemSide(ToggleState state, Painter gfx, MapTransform tr, int cat) {
        if (zLevel!=0 && gfx instanceof ViewListener)
            ((ViewListener)gfx).onZoomChanged(zLevel*tr.getMapScale());
        drawAreaFills(state,gfx,tr,cat);
        if (zLevel!=0 && gfx instanceof ViewListener)
            ((ViewListener)gfx).onZoomChanged(0.);
        gfx.setLayer(0);
        if (!joinAreas && !joinFeatures)
            drawAreaBorders(state,gfx,tr,cat);
    }

    protected void drawAreaFills(ToggleState state, Painter gfx, MapTransform tr, int cat) {
        // Runs when the layout has a fill, or in joinFeatures-only mode, where this pass also
        // draws the outlines.
        boolean has_outlines = (layout.hasFill() || (!joinAreas&&joinFeatures));
        if (!has_outlines)
            return;
        if (state.isVisible() && !fillAtMotion)
            return;
        if (features.size==0)
            return;
        applyStyle(state,gfx,tr);
        scratchGeometry = DoubleGeometry.allocate();
        synchronized(featureSource) {
            tr.setZoomFactor(drawPrecision);
            for (int i=0; i<features.size; i++) {
                Feature f = (Feature)(features.elements[i]);
                if (f.getLevel()!=cat)
                    continue;
                layout.applyToFeature(f,tr,style);
                if (style.symbol==null) {
                    // In joinFeatures-only mode each feature's outline is drawn just before its
                    // own fill, instead of in a separate border pass.
                    if (!joinAreas&&joinFeatures&&(style.borderColor!=null || style.shadowColor!=null))
                        drawAreaOutline(state,gfx,tr,f);
                    if (style.fillColor!=null)
                        drawStyledAreaFill(state, gfx, tr, f, style);
                }
            }
        }
        scratchGeometry.recycle();
        scratchGeometry=null;
    }

    /**
     * Reads the shadow settings from the field this.style, which drawAreaFills also passes in as
     * style, so both refer to the same object there.
     */
    private void drawStyledAreaFill(ToggleState state, Painter gfx, MapTransform tr, Feature f, FillParams style) {
        gfx.setColor(style.fillColor);
        tr.transformShape(f.shape,scratchGeometry);
        if (scratchGeometry.size==0)
            return;
        // Subtracting the shadow offset moves only the scratch copy, placing the fill at the far
        // ends of the side faces drawn by drawOffsetQuads.
        if (this.style.shadowShiftGeometry) {
            for (int i=0; i<scratchGeometry.size; i++) {
                scratchGeometry.x[i] -= this.style.shadowOffsetX;
                scratchGeometry.y[i] -= this.style.shadowOffsetY;
            }
        }
        gfx.drawGeometry(scratchGeometry);
        boolean still_avail = highQualityAtMotion || !state.isVisible();
        // The extra fillGeometry at scale 1 runs only in a joined mode, without a border color,
        // and when highQualityAtMotion is set or state.isVisible() is false.
        if ((joinAreas||joinFeatures) && style.borderColor==null && still_avail) {
            gfx.setScale(1.);
            gfx.fillGeometry(scratchGeometry);
        }
    }

    /**
     * Sorts the features once into labelOrderedFeatures, then for each label generator available
     * at tr.scaleDetail walks them in that order, skipping null, empty or disallowed names. Symbol
     * features are labeled beside their symbol, others on their shape or center.
     * labelOrderedFeatures is cleared at the end.
     */
    public void postLabel(ToggleState state, Painter gfx, MapTransform tr, LabelMatcher labels) {
        if (state.isVisible() && !labelAtMotion)
            return;
        if (features.size==0)
            return;
        int labels_count = getLabelGeneratorCount();
        if (labels_count==0)
            return;
        tr.setZoomFactor(drawPrecision);
        // The sorter is created on first use and kept for later calls.
        if (labelOrder==null)
            labelOrder = new FeatureSorter(null, 3, false);
        labelOrder.sort(features,labelOrderedFeatures);
        scratchGeometry = DoubleGeometry.allocate();
        for (int label_gen_index = 0; label_gen_index<labels_count; label_gen_index++) {
            // The lock is taken once per generator, not for the whole loop.
            synchronized(featureSource) {
                LabelGeneratorSpec lgen_spec = getLabelGenerator(label_gen_index,tr.scaleDetail);
                if (lgen_spec==null)
                    continue;
                FeatureNameTemplate ftemplate = lgen_spec.template;
                LabelGenerator lgen = lgen_spec.labelGenerator;
                for (int i=0; i<labelOrderedFeatures.size; i++) {
                    Feature f = (Feature)(labelOrderedFeatures.elements[i]);
                    String name = ftemplate.format(f);
                    if (name==null || name.length()==0 || !lgen.isAllowed(name))
                        continue;
                    layout.applyToFeature(f,tr,style);
                    if (style==null)
                        continue;
                    if (style.symbol==null)
                        drawCenterLabel(state, gfx, tr, labels, lgen, f, name);
                    else
                        drawOffsetLabel(state, gfx, tr, labels, lgen, f, name);
                }
            }
        }
        scratchGeometry.recycle();
        scratchGeometry=null;
        labelOrderedFeatures.clear();
    }

    /**
     * The place size is the shape's largest box extent times tr.baseScale, e.g. 0.02 times 5000
     * gives 100. The points are mapped through the painter's transform, when it has one, before
     * the generator places the label.
     */
    void drawCenterLabel(ToggleState state, Painter gfx, MapTransform tr, LabelMatcher labels, LabelGenerator lgen, Feature f, String name) {
        f.shape.getBoundingBox(boundsBuffer);
        final double place = boundsBuffer.getMaxExtension()*tr.baseScale;
        AffineMatrix pr = gfx.getTransform();
        if (labelCenter) {
            DoublePoint center = getCenterPoint(f);
            scratchGeometry.clear();
            scratchGeometry.newPoint(center.x, center.y);
            tr.isValidPoints(scratchGeometry);
            if (pr!=null)
                pr.transform(scratchGeometry);
            lgen.place(state, gfx, tr, scratchGeometry, name, place);
            labels.tryPlace(lgen);
        } else {
            tr.transformShape(f.shape,scratchGeometry);
            if (pr!=null)
                pr.transform(scratchGeometry);
            lgen.place(state, gfx, tr, scratchGeometry, name, place);
            labels.tryPlace(lgen);
        }
    }

    /**
     * Labels a symbol feature using the symbol's bounds rather than the shape's outline.
     */
    void drawOffsetLabel(ToggleState state, Painter gfx, MapTransform tr, LabelMatcher labels, LabelGenerator lgen, Feature f, String name) {
        DoublePoint c = new DoublePoint(getCenterPoint(f));
        tr.isValidPoint(c);
        f.shape.getBoundingBox(boundsBuffer);
        final double place = boundsBuffer.getMaxExtension()*tr.baseScale;
        // place is computed before this call because computeBounds overwrites boundsBuffer with
        // the symbol's bounds.
        style.symbol.computeBounds(c.x, c.y, style.scale, style.offset, boundsBuffer);
        scratchGeometry.clear();
        // The generator receives two entries tagged with type 10: the box's x, y and then its dx,
        // dy.
        scratchGeometry.addPoint((byte) 10, boundsBuffer.x, boundsBuffer.y);
        scratchGeometry.addPoint((byte) 10, boundsBuffer.dx, boundsBuffer.dy);
        AffineMatrix pr = gfx.getTransform();
        if (pr!=null)
            pr.transform(scratchGeometry);
        lgen.place(state, gfx, tr, scratchGeometry, name, place);
        labels.tryPlace(lgen);
    }

    /**
     * Registers each symbol's bounds with the matcher as a constraint, through a LabelBounds
     * obtained per feature; features without a symbol add nothing, and no level filter applies.
     */
    public void labelItem(ToggleState state, Painter gfx, MapTransform tr, LabelMatcher labels) {
        if (features.size==0)
            return;
        synchronized(featureSource) {
            for (int i=0; i<features.size; i++) {
                Feature f = (Feature)(features.elements[i]);
                layout.applyToFeature(f,tr,style);
                if (style.symbol!=null) {
                    DoublePoint c = new DoublePoint(getCenterPoint(f));
                    tr.isValidPoint(c);
                    style.symbol.computeBounds(c.x, c.y, style.scale, style.offset, boundsBuffer);
                    LabelBounds region = LabelBounds.obtain();
                    region.setFromBox(boundsBuffer);
                    labels.addConstraint(region);
                }
            }
        }
    }

    /**
     * Returns the first feature in iteration order that is hit, not the nearest one, or null when
     * the style is not yet initialized, no iterator is returned or nothing is hit.
     */
    public Feature findFeatureAt(ToggleState state, Painter gfx, MapTransform tr, double x, double y, double radius) {
        if (!styleInitialized)
            return null;
        DoublePoint plane = toPlane(gfx, x, y);
        x = plane.x;
        y = plane.y;
        tr.setZoomFactor(drawPrecision);
        // The search box is centered on the point with side 2*(radius+1), e.g. radius 3 gives an 8
        // by 8 box.
        double touch_r = radius + 1.;
        BoundingRegion feature_region = new BoundingRegion();
        tr.transformBoxToRegion(new BoundingBox(x-touch_r,y-touch_r,2*touch_r,2*touch_r), feature_region);
        BoundedFeatureFilter[] spec = getFeatureTypes(tr);
        // Each feature filter's bounding boxes are clipped to the region, so only features near
        // the point are fetched.
        for (int i=0; i<spec.length; i++)
            spec[i].bounding_boxes.clip(feature_region);
        DoubleGeometry scratch = DoubleGeometry.allocate();
        synchronized(featureSource) {
            FeatureIterator2 it = featureSource.getFeatures(spec);
            if (it==null) {
                scratch.recycle();
                return null;
            }
            Feature best_feature = null;
            Feature f;
            while ((f = it.next())!=null) {
                layout.applyToFeature(f,tr,style);
                // Symbol features are never returned by this method.
                if (style.symbol!=null)
                    continue;
                boolean hit=false;
                tr.transformShape(f.shape,scratch);
                // A fill hit needs the point inside the shape when radius is at most 1, otherwise
                // a distance below radius. A border hit is checked only without a fill hit and
                // needs a distance up to borderWidth; Double.MAX_VALUE never counts as a hit.
                if (style.fillColor!=null &&
                    ((radius<=1. && Angle.containsPoint(scratch,x,y)) ||
                     (radius>1. && Angle.distanceTo(scratch,x,y)<radius)))
                    hit=true;
                else
                if (style.borderColor!=null) {
                    double d = Angle.distanceWithFlags(scratch, false, false, true, x, y);
                    if (d!=Double.MAX_VALUE && d<=style.borderWidth)
                        hit=true;
                }
                if (hit) {
                    best_feature = f;
                    break;
                }
            }
            scratch.recycle();
            return best_feature;
        }
    }
}
