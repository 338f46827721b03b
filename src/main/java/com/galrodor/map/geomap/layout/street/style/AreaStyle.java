/*
 * Area style read from an SDF node: fill, border and shadow colors, a border width curve and dash,
 * shadow offsets and an optional nested symbol. apply writes these into FillParams for one
 * feature, evaluating the border width at the transform's magnified scale and scaling shadow
 * offsets by the map scale. getExtent gives the margin they add around the geometry, and prepare
 * and reset only pass through to the symbol.
 */
package com.galrodor.map.geomap.layout.street.style;

import com.galrodor.map.geomap.layout.street.function.CurveFactory;
import com.galrodor.map.geomap.layout.street.function.DoubleFunction;
import com.galrodor.map.geomap.layout.street.transform.MapTransform;
import com.galrodor.map.geomap.render.Color;
import com.galrodor.map.geomap.util.Disposable;
import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.map.geomap.sdf.SdfProperties;
import com.galrodor.sdf.SdfNode;
import com.galrodor.sdf.SdfNodeBase;

import java.io.IOException;

public class AreaStyle extends BaseStyle
{
	public Color				borderColor		= null;
	public Color				fillColor		= null;
	public DoubleFunction		borderWidth		= null;
	public double				borderDashDistance	= 0;
	public Color				shadowColor		= null;
	public double				shadowOffsetX	= 0;
	public double				shadowOffsetY	= 0;
	public boolean				shadowShiftGeometry	= false;
	
	public SymbolStyle			symbol			= null;
	
	public void init(SdfNode data, ResourceSource resources) throws IOException,
			  ClassNotFoundException, IllegalAccessException,
			  InstantiationException
	{
		fillColor	= SdfProperties.getColorOrDefault(data, "fillColor", (Color)null);
		
		borderColor	= SdfProperties.getColorOrDefault(data, "borderColor", (Color)null);
		shadowColor	= SdfProperties.getColorOrDefault(data, "shadowColor", (Color)null);
		
		// Border width and dash are read only with a border color, and shadow offsets only with a
		// shadow color; otherwise they stay at their initial null or 0.
		if(borderColor != null)
		{
			// "borderWidth" wins over "borderWidthFunction"; with neither, apply uses the
			// transform's width unit scaleBase.
			String strWidth = data.getString("borderWidth", (String)null);
			if(strWidth == null)
				strWidth = data.getString("borderWidthFunction", (String)null);
			
			if(strWidth != null)
				borderWidth = CurveFactory.parse(strWidth);
			
			borderDashDistance = data.getDouble("borderDashDistance", 0);
		}

		if(shadowColor != null)
		{
			// Both offsets default to 1 when a shadow color is given.
			shadowOffsetX = data.getDouble("shadowOffsetX", 1);
			shadowOffsetY = data.getDouble("shadowOffsetY", 1);
			
			shadowShiftGeometry = data.getBoolean("shadowShiftGeometry", false);
		}

		SdfNode node = data.getNode("symbol", (SdfNodeBase)null);
		if(node != null)
			symbol = new SymbolStyle(node, resources);
		else
			symbol = null;
	}
	
	public void apply(MapTransform transform, FillParams params)
	{
		// Each of these fields is written even when null or 0, so none of them carries over from
		// the previous feature.
		params.borderColor = borderColor;
		params.fillColor = fillColor;
		
		if(borderWidth != null)
			params.borderWidth = borderWidth.evaluate(transform.scaleMagnified);
		else
			params.borderWidth = transform.scaleBase;
		
		if(shadowColor != null)
		{
			double mapScale = transform.getMapScale();
			
			params.shadowColor = shadowColor;
			// Shadow offsets are scaled to the map.
			params.shadowOffsetX = shadowOffsetX * mapScale; 
			params.shadowOffsetY = shadowOffsetY * mapScale; 
			
			params.shadowShiftGeometry = shadowShiftGeometry;
			
			// Example: offsets 1,1 at map scale 0.5 give 0.5,0.5 with length about 0.707. That
			// lies between 0 and 1, so both are divided by it, giving about 0.707,0.707 with
			// length 1. Offsets of length 0 or at least 1 stay as scaled.
			double mag = Math.sqrt(params.shadowOffsetX * params.shadowOffsetX + params.shadowOffsetY * params.shadowOffsetY);
			if(mag > 0 && mag < 1)
			{
				params.shadowOffsetX /= mag;
				params.shadowOffsetY /= mag;
			}
		}
		else
		{
			params.shadowColor	= null;
			params.shadowOffsetX	= 0;
			params.shadowOffsetY	= 0;
			params.shadowShiftGeometry	= false;
		}
		params.borderDash	= borderDashDistance;
		
		if(symbol != null)
			symbol.apply(transform, params);
		else
			params.symbol = null;
	}

	@Override
	public void prepare(Disposable d)
	{
		if(symbol != null)
			symbol.prepare(d);
	}
	
	@Override
	public void reset()
	{
		if(symbol != null)
			symbol.reset();
		
	}
	
	@Override
	public double getExtent(MapTransform transform)
	{
		// The extent is the larger of the border width and the scaled shadow offsets, plus 1:
		// border width 2 and offsets 3,1 at map scale 1 give 3 + 1 = 4. Negative offsets never
		// raise it, and with no borderWidth the border adds nothing here.
		double extent = 0;
		
		if(borderWidth != null)
			extent = borderWidth.evaluate(transform.scaleMagnified);
		

		if(shadowColor != null)
		{
			double mapScale = transform.getMapScale();
			double sx = shadowOffsetX * mapScale; 
			double sy = shadowOffsetY * mapScale; 
			
			if(sx > extent)
				extent = sx;
			if(sy > extent)
				extent = sy;
		}
		
		return extent + 1;
	}
}
