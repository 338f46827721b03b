/*
 * Builds line styles from SDF nodes for a layer, picks the style for each feature and writes its
 * values into PaintParams. Styles from createStyle and the default style from setDefaultStyle both
 * go through updateFlags, so the four has methods report whether any of them paints a fill,
 * border, center line or arrows.
 */
package com.galrodor.map.geomap.layout.street.style;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.layout.street.transform.MapTransform;
import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.sdf.SdfNode;

import java.io.IOException;

public class LineLayer extends StyleLayer
{
	protected LineStyle				lineStyle	= null;
	protected VariationSet			borderStyle	= null;
	
	boolean							hasFill		= false;
	boolean							hasBorder	= false;
	boolean							hasCenter	= false;
	boolean							hasArrows	= false;
	
	@Override
	protected BaseStyle newStyle()
	{
		return new LineStyle();
	}
	
	@Override
	protected BaseStyle createStyle(SdfNode data, ResourceSource resources) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException
	{
		LineStyle result = (LineStyle)super.createStyle(data, resources);
		updateFlags(result);
		return result;
	}

	@Override
	public void setDefaultStyle(BaseStyle style)
	{
		// The default style counts as well, so a flag can be true even when no feature's chosen
		// style uses that part.
		super.setDefaultStyle(style);
		updateFlags((LineStyle)style);
	}
	
	/**
	 * fillColor sets hasFill, borderColor hasBorder, centerColor hasCenter, arrowColor hasArrows; a
	 * flag is never cleared once set.
	 */
	protected void updateFlags(LineStyle style)
	{
		if(style.fillColor != null)
			hasFill = true;
		if(style.borderColor != null)
			hasBorder = true;
		if(style.centerColor != null)
			hasCenter = true;
		if(style.arrowColor != null)
			hasArrows = true;
	}

	public boolean hasFill()
	{
		return hasFill;
	}

	public boolean hasBorder()
	{
		return hasBorder;
	}

	public boolean hasCenter()
	{
		return hasCenter;
	}

	public boolean hasArrows()
	{
		return hasArrows;
	}

	public void applyToFeature(Feature feature, MapTransform transform, PaintParams params)
	{
		// No style for the feature leaves params as the previous feature left them.
		LineStyle style = (LineStyle)getStyle(feature, transform);
		if(style != null)
			style.apply(transform, params);
	}
}
