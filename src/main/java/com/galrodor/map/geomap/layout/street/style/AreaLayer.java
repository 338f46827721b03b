/*
 * Builds area styles from SDF nodes for a layer, picks the style for each feature and writes its
 * values into FillParams. Every style passed through createStyle or setDefaultStyle goes through
 * updateFlags, which records whether any of them draws a fill, border or shadow.
 */
package com.galrodor.map.geomap.layout.street.style;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.layout.street.transform.MapTransform;
import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.sdf.SdfNode;

import java.io.IOException;

public class AreaLayer extends StyleLayer
{
	protected AreaStyle				fillStyle	= null;
	protected VariationSet			lineStyle	= null;
	
	boolean							hasFill		= false;
	boolean							hasBorder	= false;
	boolean							hasShadow	= false;
	
	@Override
	protected BaseStyle newStyle()
	{
		return new AreaStyle();
	}
	
	@Override
	protected BaseStyle createStyle(SdfNode data, ResourceSource resources) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException
	{
		AreaStyle result = (AreaStyle)super.createStyle(data, resources);
		updateFlags(result);
		return result;
	}

	/**
	 * Flags only go from false to true, so one style with a border color makes hasBorder true for
	 * the whole layer.
	 */
	protected void updateFlags(AreaStyle style)
	{
		if(style.fillColor != null)
			hasFill = true;
		if(style.borderColor != null)
			hasBorder = true;
		if(style.shadowColor != null)
			hasShadow = true;
	}
	
	@Override
	public void setDefaultStyle(BaseStyle style)
	{
		super.setDefaultStyle(style);
		updateFlags((AreaStyle)style);
	}

	public boolean hasFill()
	{
		return hasFill;
	}

	public boolean hasBorder()
	{
		return hasBorder;
	}

	public boolean hasShadow()
	{
		return hasShadow;
	}
	
	public void applyToFeature(Feature feature, MapTransform transform, FillParams params)
	{
		// With no style for the feature, params keep whatever the previous feature wrote.
		AreaStyle style = (AreaStyle)getStyle(feature, transform);
		if(style != null)
			style.apply(transform, params);
	}
}
