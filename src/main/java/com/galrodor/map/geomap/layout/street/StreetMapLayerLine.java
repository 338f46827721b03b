/*
 * Paints a layer of line features in separate passes and also places their labels and finds the
 * feature at a point. The passes are border (drawItem), fill (drawItemSide), and center line or
 * arrows (drawSymbol). Each pass allocates scratchGeometry and clipGeometry and walks the features
 * while holding the featureSource lock. For each feature, clipFeature projects the whole feature,
 * or only its segments at the pass's level (subitem), into scratchGeometry.
 * lineSettings.applyToFeature then fills the shared lineStyle. The paint helpers read both of
 * these, so they work only inside a pass, after those two steps.
 */
package com.galrodor.map.geomap.layout.street;

import com.galrodor.map.geomap.util.holder.IntHolder;
import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.map.geomap.feature.BoundedFeatureFilter;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureIterator2;
import com.galrodor.map.geomap.feature.FeatureNameTemplate;
import com.galrodor.map.geomap.feature.loader.FeatureLoadRequest;
import com.galrodor.map.geomap.geo.AffineMatrix;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.Angle;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.BoundingRegion;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.linework.LineDasher;
import com.galrodor.map.geomap.geo.shape.DoubleGeometryShape;
import com.galrodor.map.geomap.geo.shape.Shape;
import com.galrodor.map.geomap.layout.labeling.LabelGenerator;
import com.galrodor.map.geomap.layout.labeling.LabelMatcher;
import com.galrodor.map.geomap.layout.street.style.LineLayer;
import com.galrodor.map.geomap.layout.street.style.LineStyle;
import com.galrodor.map.geomap.layout.street.style.PaintParams;
import com.galrodor.map.geomap.layout.street.transform.MapTransform;
import com.galrodor.map.geomap.render.Painter;
import com.galrodor.map.geomap.render.ToggleState;
import com.galrodor.sdf.SdfNode;

/**
 *  A StreetMapLayerLine represents a layer of line objects.  It
 *  draws the lines with their fill, border, center line and arrows,
 *  and places labels along them.
 */
public class StreetMapLayerLine extends AbstractStreetLayer
{
    /**
     * Per-feature paint values. applyToFeature overwrites them for each feature, and every paint
     * helper reads them, so they are valid only for the feature just processed.
     */
    protected PaintParams   lineStyle       = new PaintParams ();
    /**
     * Stays null until applySettings runs. The drawing, label and scale methods dereference it
     * once the style is in use, so settings must be applied first.
     */
    protected LineLayer     lineSettings    = null;
    /**
     * When outputState.isVisible() returns true, a false flag here skips the matching part: fill,
     * border, center line or arrows.
     */
    protected boolean       fillAtMotion    = true;
    protected boolean       borderAtMotion  = true;
    protected boolean       centerAtMotion  = true;
    protected boolean       arrowAtMotion   = true;
    protected BoundingBox   boundingBox     = new BoundingBox ();
    /**
     * Divided by transform.scaleDetail to give the minimum bounding-box width and height set on
     * the feature filter.
     */
    protected double        minWidth        = 1.0;
    /**
     * Divides transform.scaleQuality to give the load and filter precision, and is set as the zoom
     * factor before drawing. For example, scaleQuality 4 with drawPrecision 2 gives precision 2.
     */
    protected double        drawPrecision   = 1;

    /**
     * Each pass replaces these with DoubleGeometry.allocate(), then recycles them and sets them to
     * null, so they are null between passes.
     */
    private DoubleGeometry  
            scratchGeometry = new DoubleGeometry (),
            clipGeometry    = new DoubleGeometry (),
            outlineGeometry = new DoubleGeometry ();

    double[] dashLengths = null;
    boolean[] dashVisible = null;

    /**
     *  Loads and initializes the layer.
     */
    @Override
    public void init (SdfNode node, ResourceSource source)
        throws java.io.IOException, ClassNotFoundException,
               IllegalAccessException, InstantiationException
    {
        // Runs first, so the two values read below replace whatever super.init left in these
        // fields.
        super.init (node, source);

        drawPrecision = node.getDouble ("drawPrecision", 1);
        minWidth = node.getDouble ("minWidth", 1);
    }

    /**
     *  Reads the layer settings from the SDF node.
     *
     *  @see #init
     */
    @Override
    protected void readSettings (SdfNode node, ResourceSource source)
        throws java.io.IOException, ClassNotFoundException,
               IllegalAccessException, InstantiationException
    {
        super.readSettings (node, source);

        borderAtMotion = node.getBoolean ("borderAtMotion", true);
	fillAtMotion   = node.getBoolean ("fillAtMotion",   true);
	centerAtMotion = node.getBoolean ("centerAtMotion", true);
	arrowAtMotion  = node.getBoolean ("arrowAtMotion",  true);

        drawPrecision = node.getDouble ("drawPrecision", 1);
        minWidth = node.getDouble ("minWidth", 1);

        // This local shadows the field; applySettings stores it into the field.
        LineLayer lineSettings = new LineLayer ();
        lineSettings.init (node, source);
        applySettings (lineSettings);
    }




    public void setDrawPrecision (double value)
    {
        drawPrecision = value;
    }

    public void applySettings (LineLayer settings)
    {
        // If the new settings have no arrows, dash arrays left by earlier settings stay as they
        // are.
        lineSettings = settings;
	if (lineSettings.hasArrows ())
	{
	    // The dash arrays exist only for layers with arrows. drawDashedLine writes into them for
	    // each feature.
	    dashLengths = new double[2];
	    dashVisible = new boolean[2];
	    // Only the visibility is fixed here: the first entry is drawn and the second is a hidden
	    // gap.
	    dashVisible[0] = true;
	    dashVisible[1] = false;
	}
    }

    public void applyStyle (LineStyle style)
    {
        // Wraps a single style as the default style of a fresh LineLayer, replacing any previous
        // settings.
        LineLayer lineSettings = new LineLayer ();
        lineSettings.setDefaultStyle (style);
        applySettings (lineSettings);
    }

    @Override
    protected void configureFeatureType (MapTransform transform,
                                         BoundedFeatureFilter featureType)
    {
        super.configureFeatureType (transform, featureType);
        if (transform != null)
        {
            // For example, minWidth 1 with scaleDetail 0.5 gives a minimum box size of 2 in
            // feature units.
            double size = minWidth / transform.scaleDetail;
            double precision = transform.scaleQuality / drawPrecision;
            featureType.min_bb_height = size;
            featureType.min_bb_width  = size;
            featureType.precision = precision;
        }
    }

    @Override
    protected void configureLoadRequest (MapTransform transform,
                                         FeatureLoadRequest request)
    {
        super.configureLoadRequest (transform, request);
        // The same precision as configureFeatureType, but transform is used here without a null
        // check.
        request.precision = transform.scaleQuality / drawPrecision;
    }


    @Override
    protected void applyStyle (ToggleState outputState, Painter painter,
                               MapTransform transform)
    {
        super.applyStyle (outputState, painter, transform);

        // Centering is 0 only while visible and not drawing high quality at motion; otherwise it
        // is 1.
        if (outputState.isVisible () && !highQualityAtMotion)
            painter.setCentered (0);
        else
            painter.setCentered (1);
    }


    @Override
    public double getScale (MapTransform transform)
    {
        // Before the style is initialized, the scale is fixed at 50.0. The result is also stored
        // in the scale field.
        scale = (styleInitialized)? lineSettings.getMaxScale (transform):50.0;
        return scale;
    }


    /** Paints the border of the line features. */
    @Override
    public void drawItem (ToggleState outputState, Painter painter,
		          MapTransform transform, int subitem)
    {
        // Each cheap check returns before any buffer is allocated, so the early returns need no
        // recycling.
        if (!lineSettings.hasBorder ())
            return;
	if (outputState.isVisible () && !borderAtMotion)
	    return;

        if (features.size == 0)
            return;

	applyStyle (outputState, painter, transform);
	// In the non-visible state, level passes above 0 use alignment (1, 0) for the border.
	if (!outputState.isVisible () && subitem > 0)
	    painter.setAlign (1, 0);

        // Fresh buffers are needed because clipFeature and drawBorder write into these fields.
        scratchGeometry = DoubleGeometry.allocate ();
        clipGeometry = DoubleGeometry.allocate ();

        synchronized (featureSource)
        {
            // Set before clipFeature so that every transformShape and projectGeometry call uses
            // this precision.
            transform.setZoomFactor (drawPrecision);
            for (int i = 0; i < features.size; i++)
            {
                Feature feature = (Feature) features.elements[i];
		// Pass 0 takes every feature. Higher passes take only features with FLAG_HAS_LEVEL.
		if (subitem == 0 || (feature.flags & Feature.FLAG_HAS_LEVEL) != 0)
		{
		    if (clipFeature (transform, feature, subitem))
		    {
			// Must follow clipFeature and come before drawBorder, which reads the border color and
			// widths from lineStyle.
			lineSettings.applyToFeature (feature, transform,
                                                     lineStyle);
			if (lineStyle.borderColor != null)
			    drawBorder (outputState, painter, transform,
					subitem);
		    }
		}
            }
        }
        // Recycled and nulled so a later helper call outside a pass cannot reuse stale points.
        scratchGeometry.recycle ();
        scratchGeometry = null;
        clipGeometry.recycle ();
        clipGeometry = null;
    }

    

    public void drawBorder (ToggleState outputState, Painter painter,
			    MapTransform transform, int subitem)
    {
        // The stroke width sets the scale and the border width the offset. For a dashed border,
        // the maximum length is borderDash times borderWidth, so borderDash 3 with borderWidth 2
        // gives 6.
        painter.setScale (lineStyle.strokeWidth);
	painter.setOffset (lineStyle.borderWidth);
        painter.setColor (lineStyle.borderColor);
	if (lineStyle.borderDash > 0.0)
	{
	    painter.setMode (1);
	    painter.setMaxLength (lineStyle.borderDash * lineStyle.borderWidth);
	    painter.setAlign (0, 0);
	    painter.drawGeometry (scratchGeometry);
	    painter.setMode (0);
	    // Mode and centering are reset to 0 and 1 after the dashed border, whatever applyStyle had
	    // set.
	    painter.setCentered (1);
	}
	else
	    painter.drawGeometry (scratchGeometry);
	// The offset is reset so that fill and center passes on the same painter are not drawn offset.
	painter.setOffset (0.0);
    }


    /** Paints the fill part of the item. */
    @Override
    public void drawItemSide (ToggleState outputState, Painter painter,
			    MapTransform transform, int subitem)
    {
        // Same flow as drawItem, but paints with strokeColor instead of the border color.
        if (!lineSettings.hasFill ())
            return;
	if (outputState.isVisible () && !fillAtMotion)
	    return;

        if (features.size == 0)
            return;

	applyStyle (outputState, painter, transform);

        scratchGeometry = DoubleGeometry.allocate ();
        clipGeometry = DoubleGeometry.allocate ();

        synchronized (featureSource)
        {
            transform.setZoomFactor (drawPrecision);
            for (int i = 0; i < features.size; i++)
            {
                Feature feature = (Feature) features.elements[i];
		if (subitem == 0 || (feature.flags & Feature.FLAG_HAS_LEVEL) != 0)
		{
		    if (clipFeature (transform, feature, subitem))
		    {
			lineSettings.applyToFeature (feature, transform,
                                                     lineStyle);
			if (lineStyle.strokeColor != null)
			{
			    // fillFeature does not set the scale, so it is set here from this feature's stroke
			    // width.
			    painter.setScale (lineStyle.strokeWidth);
			    fillFeature (outputState, painter);
			}
		    }
		}
	    }
        }
        scratchGeometry.recycle ();
        scratchGeometry = null;
        clipGeometry.recycle ();
        clipGeometry = null;
    }


    /**
     *  Collects the segments of a multi-level feature that are at the
     *  desired level into clipGeometry. Returns true if any segment
     *  was collected.
     */
    boolean collectSegmentsAtLevel (Feature feature, int scaleTag, int level)
    {
        // A DoubleGeometryShape is read in place. Other shapes are copied into scratchGeometry,
        // which clipFeature overwrites only after the segments are copied out.
        DoubleGeometry geometry = null;
        if (feature.shape instanceof DoubleGeometryShape)
            geometry = (DoubleGeometryShape) feature.shape;
        else
        {
            feature.shape.getGeometry (scratchGeometry);
            geometry = scratchGeometry;
        }

	// Cleared first, because matching segments are appended with copyFrom.
	clipGeometry.setSize (0);

	int from = 0;
	// Stops when either the segment properties or the points run out, so points beyond the last
	// property entry are never collected.
	for (int j = 0;
	     j < feature.segmentProperties.length && from < geometry.size;
	     j++)
	{
            // Searching from from+1 guarantees progress. The points from 'from' up to 'to' form
            // segment j, and 'from' then advances to 'to'.
            int to = geometry.nextSegment (from+1);
            IntHolder tagHolder =
                (IntHolder) feature.segmentProperties[j].getProperty ("level");
	    // The level comes from the segment's "level" property. When that property is absent,
	    // scaleTag is used.
	    int tag = (tagHolder != null)? tagHolder.value: scaleTag;
	    // For example, a feature at level 1 whose segment has no level property gets tag 1, so
	    // that segment is collected in pass 1.
	    if (tag == level)
		clipGeometry.copyFrom (geometry, from, to - from);
	    from = to;
	}

	return (clipGeometry.size > 0); 
    }


    boolean clipFeature (MapTransform transform, Feature feature, int subitem)
    {
	// Features without FLAG_HAS_LEVEL are drawn only in pass 0. Flagged features are drawn whole
	// when they have no segment properties and their level equals subitem, with a missing level
	// counting as 0. Otherwise only their segments at level subitem are projected into
	// scratchGeometry.
	if ((feature.flags & Feature.FLAG_HAS_LEVEL) == 0)
	    if (subitem == 0)
	    {
		transform.transformShape (feature.shape, scratchGeometry);
		return (scratchGeometry.size > 0);
	    }
	    else
		return false;

	IntHolder tagHolder =
                (IntHolder) feature.properties.getProperty ("level");
	int tag = (tagHolder != null)? tagHolder.value: 0;
	if (feature.segmentProperties == null)
	{
	    if (tag == subitem)
	    {
		transform.transformShape (feature.shape, scratchGeometry);
		return (scratchGeometry.size > 0);
	    }
	    else
		return false;
	}

	// The feature's own level becomes the default for segments that have no level of their own.
	if (collectSegmentsAtLevel (feature, tag, subitem))
	{
	    // Projects the collected, untransformed points, whereas the whole-feature branches use
	    // transformShape.
	    transform.projectGeometry (clipGeometry, scratchGeometry);
	    return (scratchGeometry.size > 0);
	}
	else
	    return false;
    }


    /**
     *  Draws the feature in scratchGeometry with the fill color.
     */
    void fillFeature (ToggleState outputState, Painter painter)
    {
	// For a dashed fill, the maximum length is strokeDash times strokeWidth. The color is set in
	// both branches because lineStyle changes for each feature.
	if (lineStyle.strokeDash > 0)
	{
	    painter.setMode (1);
	    painter.setMaxLength (lineStyle.strokeDash * lineStyle.strokeWidth);
	    painter.setAlign (0, 0);
	    painter.setColor (lineStyle.strokeColor);
	    painter.drawGeometry (scratchGeometry);
	    painter.setMode (0);
	    painter.setCentered (1);
	}
	else
	{
	    painter.setColor (lineStyle.strokeColor);
	    painter.drawGeometry (scratchGeometry);
	}
    }


    /**
     *  Draws the center lines or arrows for the line layer
     */
    @Override
    public void drawSymbol (ToggleState outputState, Painter painter,
			    MapTransform transform, int subitem)
    {
	// The symbol pass is skipped at motion only when both center lines and arrows are disabled
	// there.
	if (outputState.isVisible () && !centerAtMotion && !arrowAtMotion)
	    return;
        if (!lineSettings.hasCenter () && !lineSettings.hasArrows ())
	    return;

        if (features.size == 0)
            return;

	applyStyle (outputState, painter, transform);

        // Set outside the lock here, unlike the border and fill passes; the effect on the
        // transforms is the same.
        transform.setZoomFactor (drawPrecision);

        scratchGeometry = DoubleGeometry.allocate ();
        clipGeometry = DoubleGeometry.allocate ();
        // The arrow path also needs outlineGeometry for the arrow shapes.
        outlineGeometry = DoubleGeometry.allocate ();

        synchronized (featureSource)
        {
            for (int i = 0; i < features.size; i++)
            {
                Feature feature = (Feature) features.elements[i];
		if (subitem == 0 || (feature.flags & Feature.FLAG_HAS_LEVEL) != 0)
		{
		    if (clipFeature (transform, feature, subitem))
		    {
			lineSettings.applyToFeature (feature, transform,
                                                     lineStyle);
			// A center color takes precedence: such a feature never gets arrows, even when it has
			// an arrow color, and at motion with centerAtMotion off it gets nothing.
			if (lineStyle.centerColor != null || lineStyle.arrowColor != null)
			{
			    if (lineStyle.centerColor != null)
			    {
				if (!outputState.isVisible () || centerAtMotion)
				    drawCenterLine (outputState, painter);
			    }
			    else if (!outputState.isVisible () || arrowAtMotion)
				drawDashedLine (outputState, painter);
			}
		    }
		}
	    }
        }
        scratchGeometry.recycle ();
        scratchGeometry = null;
        clipGeometry.recycle ();
        clipGeometry = null;
        outlineGeometry.recycle ();
        outlineGeometry = null;
    }


    void drawDashedLine (ToggleState outputState, Painter painter)
    {
	// The alignment is saved because the shaft case changes it. It is restored only in that case.
	int oldAlignX = painter.getAlignX ();
	int oldAlignY = painter.getAlignY ();

	painter.setColor (lineStyle.arrowColor);

	// A shaft needs both a positive length and a positive width. Only then are the alignment and
	// the scale changed.
	boolean shaft = (lineStyle.arrowShaftLength > 0.0 && lineStyle.arrowShaftWidth > 0.0);
	if (shaft)
	{
	    painter.setAlign (0, 0);
	    painter.setScale (lineStyle.arrowShaftWidth);
	}

	// Compute dash pattern
	double arrowWidth  = lineStyle.arrowWidth;
	double dashSize    = lineStyle.arrowLength;
	double shaftSize   = (shaft)? lineStyle.arrowShaftLength: 0.0;
	// For example, arrowLength 6 with arrowShaftLength 2 gives visible dashes of 8.
	dashSize += shaftSize;

        // The pattern has two entries: a visible dash of arrow plus shaft length, then an
        // invisible gap of arrowSpacing.
        dashLengths[0] = dashSize;
        dashLengths[1] = lineStyle.arrowSpacing;
	// Splits the projected line in scratchGeometry into visible dashes written to clipGeometry.
	// The third argument is one third of the arrow spacing.
	LineDasher.dashLine (scratchGeometry, clipGeometry,
                             lineStyle.arrowSpacing / 3.0,
			     false, dashLengths, dashVisible, false);

	// outlineGeometry holds the arrow drawn for each dash.
	outlineGeometry.setSize (4 + ((shaft)? 2: 0));
	// Entry 0 opens an area that the next three coordinates complete as the arrowhead. With a
	// shaft, entries 4 and 5 add a separate line.
	outlineGeometry.types [0] = DoubleGeometry.TYPE_AREA;
	outlineGeometry.types [1] = DoubleGeometry.TYPE_COORD;
	outlineGeometry.types [2] = DoubleGeometry.TYPE_COORD;
	outlineGeometry.types [3] = DoubleGeometry.TYPE_COORD;
	if (shaft)
	{
	    outlineGeometry.types [4] = DoubleGeometry.TYPE_LINE;
	    outlineGeometry.types [5] = DoubleGeometry.TYPE_COORD;
	}

	// dashRatio is the shaft's share of each dash. With arrowLength 6 and arrowShaftLength 2,
	// dashSize is 8 and the arrow base sits a quarter of the way along the dash.
	double dashRatio = shaftSize / dashSize;

	// Each dash becomes an arrow; dashes shorter than half the
	// dash size are skipped.
	for (int i = 0; i < clipGeometry.size; i += 2)
	{
	    double x0 = clipGeometry.x [i + 0];
	    double y0 = clipGeometry.y [i + 0];
	    double x1 = clipGeometry.x [i + 1];
	    double y1 = clipGeometry.y [i + 1];
	    double dx = x1 - x0;
	    double dy = y1 - y0;
	    double len = Math.sqrt (dx*dx + dy*dy);
	    // With dashSize 8, any dash of length 4 or less, such as a short piece at the end of the
	    // line, gets no arrow.
	    if (len <= 0.5 * dashSize) continue;

	    // Start of the arrow, shifted by the shaft part of the dash.
	    // Points (0) and (2) are the left and right edge of the
	    // arrow base.
	    double xi = x0 * (1.0 - dashRatio) + x1 * dashRatio;
	    double yi = y0 * (1.0 - dashRatio) + y1 * dashRatio;
	    // xd and yd are the dash direction scaled to half the arrow width, and (-yd, xd) is its
	    // normal. With arrowWidth 4 along a dash with dx 10 and dy 0, the base points are (xi,
	    // yi+2) and (xi, yi-2).
	    double deltaScale = 0.5 * arrowWidth / len;
	    double xd = dx * deltaScale;
	    double yd = dy * deltaScale;
	    outlineGeometry.x [0] = xi - yd;
	    outlineGeometry.y [0] = yi + xd;

	    // Point (1) lies 20% of the way from the base to the tip
	    outlineGeometry.x [1] = 0.8 * xi + 0.2 * x1;
	    outlineGeometry.y [1] = 0.8 * yi + 0.2 * y1;

	    outlineGeometry.x [2] = xi + yd;
	    outlineGeometry.y [2] = yi - xd;

	    // Point (3) is the arrow tip
	    outlineGeometry.x [3] = x1;
	    outlineGeometry.y [3] = y1;

	    if (shaft)
	    {
		outlineGeometry.x [4] = x0;
		outlineGeometry.y [4] = y0;
		// The shaft runs from the dash start to halfway between the arrow base and the tip, so it
		// overlaps the head.
		outlineGeometry.x [5] = 0.5 * (xi + x1);
		outlineGeometry.y [5] = 0.5 * (yi + y1);
	    }

	    painter.drawGeometry (outlineGeometry);
	}

	if (shaft)
	    painter.setAlign (oldAlignX, oldAlignY);
    }


    void drawCenterLine (ToggleState outputState, Painter painter)
    {
	// The same pattern as fillFeature, using the center width and dash. For example, centerDash 2
	// with centerWidth 3 gives a maximum length of 6.
	painter.setScale (lineStyle.centerWidth);
        painter.setColor (lineStyle.centerColor);
	if (lineStyle.centerDash > 0)
	{
	    painter.setMode (1);
	    painter.setMaxLength (lineStyle.centerDash * lineStyle.centerWidth);
	    painter.setAlign (0, 0);
	    painter.drawGeometry (scratchGeometry);
	    painter.setMode (0);
	    painter.setCentered (1);
	}
	else
	    painter.drawGeometry (scratchGeometry);
    }


    @Override
    public void postLabel (ToggleState outputState, Painter painter,
		           MapTransform transform, LabelMatcher matcher)
    {
        if (outputState.isVisible () && !labelAtMotion)
            return;

        if (features.size == 0)
            return;

        // Returns with no allocation when there are no generators. A generator whose spec is null
        // at this scaleDetail is skipped.
        int n = getLabelGeneratorCount ();
        if (n == 0)
            return;

        transform.setZoomFactor (drawPrecision);

	scratchGeometry = DoubleGeometry.allocate ();
	clipGeometry = DoubleGeometry.allocate ();

        for (int i = 0; i < n; i++)
        {
            LabelGeneratorSpec generatorSpec =
                getLabelGenerator (i, transform.scaleDetail);
            if (generatorSpec != null)
            {
                FeatureNameTemplate name = generatorSpec.template;
                LabelGenerator generator = generatorSpec.labelGenerator;
                synchronized (featureSource)
                {
                    for (int j = 0; j < features.size; j++)
                    {
                        Feature feature = (Feature) features.elements[j];
                        // Features whose template gives null get no label.
                        String label = name.format (feature);
                        if (label != null)
                            drawLabel (outputState, painter, transform,
                                       matcher, generator, feature, label);
                    }
                }
            }
        }
        scratchGeometry.recycle ();
        scratchGeometry = null;
	clipGeometry.recycle ();
        clipGeometry = null;
    }


    void drawLabel (ToggleState outputState, Painter painter,
		    MapTransform transform, LabelMatcher matcher,
                    LabelGenerator labelGen, Feature feature, String label)
    {
        if (label == null || label.length () == 0)
            return;
        if (!labelGen.isAllowed (label))
            return;

	// Needed before placing because lineStyle.strokeWidth, used below, depends on the feature.
	lineSettings.applyToFeature (feature, transform, lineStyle);

        AffineMatrix matrix = painter.getTransform ();

	// With a painter transform, the shape is transformed into clipGeometry, mapped by the matrix,
	// and then clipped into scratchGeometry. Without one, it goes straight to scratchGeometry.
	if (matrix != null)
        {
	    transform.transformShape (feature.shape, clipGeometry);
            matrix.transform (clipGeometry);
            transform.getListener ().clip (clipGeometry, scratchGeometry);
        }
	else
	    transform.transformShape (feature.shape, scratchGeometry);

	labelGen.place (outputState, painter, transform, scratchGeometry,
			label, lineStyle.strokeWidth / transform.magnification);
	// The matcher is offered the label only after place has computed its position.
	matcher.tryPlace (labelGen);
    }








    /** 
     *  Returns the feature at the specified cooridinates.  A feature
     *  hits the coordinates if its distance is at most half the line
     *  width plus the tolerance.
     *
     *  @param outputState the output state
     *  @param painter the painter.
     *  @param transform the map transformation
     *  @param x the cooridinate to check
     *  @param y the cooridinate to check
     *  @param tolerance the tolerance
     *
     *  @return the hit feature or null
     */
    @Override
    public Feature
	findFeatureAt (ToggleState outputState,
		       Painter painter, MapTransform transform,
		       double x, double y, double tolerance)
    {
        // Returns null until the style is initialized, because lineSettings is needed for the
        // search radius.
        if (!styleInitialized)
            return null;
        DoublePoint plane = toPlane (painter, x, y);
        x = plane.x;
        y = plane.y;

        transform.setZoomFactor (drawPrecision);
        // For example, a maximum scale of 5 with tolerance 2 gives a search box from x-7 to x+7
        // and from y-7 to y+7.
        double maxWidth = lineSettings.getMaxScale (transform) + tolerance;

	BoundingRegion world_bb = new BoundingRegion ();
	transform.transformBoxToRegion
	    (new BoundingBox (x - maxWidth, y - maxWidth,
	                      2.0 * maxWidth, 2.0 * maxWidth),
	     world_bb);

        // The bounding boxes of the returned filters are narrowed in place to the search region,
        // so only nearby features are iterated.
        BoundedFeatureFilter[] filters = getFeatureTypes (transform);
        for (int f = 0; f < filters.length; f++)
            filters[f].bounding_boxes.clip (world_bb);
        
        Feature feature;
        DoubleGeometry shape = DoubleGeometry.allocate ();
        synchronized (featureSource)
        {

            FeatureIterator2 lineIterator = featureSource.getFeatures (filters);
            if (lineIterator == null)
            {
                // The scratch shape is recycled on each return path.
                shape.recycle ();
                return null;
            }
            while ((feature = lineIterator.next ()) != null)
            {
                lineSettings.applyToFeature (feature, transform, lineStyle);
                double distance =
                    distanceToShape (outputState, transform, feature.shape,
                                     x, y, shape);
                // Double.MAX_VALUE marks no distance. For example, strokeWidth 6 with tolerance 2
                // accepts distances up to 5, and the first feature that matches is returned.
                if (distance != Double.MAX_VALUE
                    && distance <= lineStyle.strokeWidth / 2.0 + tolerance)
                {
                    shape.recycle ();
                    return feature;
                }
            }
        }
        shape.recycle ();
        return null;
    }


    protected double
        distanceToShape (ToggleState outputState,
                         MapTransform transform, Shape shape,
                         double x, double y, DoubleGeometry scratch)
    {
        // The shape is transformed into the caller's scratch buffer, and the distance is measured
        // on those transformed points.
        transform.transformShape (shape, scratch);
        return Angle.distanceTo (scratch, false, true, false, x, y);
    }
}
