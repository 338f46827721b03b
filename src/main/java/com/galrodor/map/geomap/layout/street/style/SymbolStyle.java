/*
 * Symbol style read from an SDF node: a symbol instance, built through the plugin resolver when
 * the node has a type, and a size model. apply writes the symbol and its scale into SymbolParams,
 * and getExtent reports that same scale as the margin; prepare and reset pass through to the
 * symbol.
 */
package com.galrodor.map.geomap.layout.street.style;

import com.galrodor.map.geomap.gui.PluginRegistry;
import com.galrodor.map.geomap.layout.street.function.ConstantFunction;
import com.galrodor.map.geomap.layout.street.function.CurveFactory;
import com.galrodor.map.geomap.layout.street.function.DoubleFunction;
import com.galrodor.map.geomap.layout.street.symbol.Symbol;
import com.galrodor.map.geomap.layout.street.transform.MapTransform;
import com.galrodor.map.geomap.util.Disposable;
import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.map.geomap.sdf.SdfProperties;
import com.galrodor.sdf.SdfNode;

import java.io.IOException;

public class SymbolStyle extends BaseStyle
{
	public DoubleFunction		sizeModel	= null;
	public Symbol				symbol		= null;
	
	public SymbolStyle()
	{
	}
	
	public SymbolStyle(SdfNode data, ResourceSource resources) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException
	{
		init(data, resources);
	}
	
	public void apply(MapTransform transform, SymbolParams params)
	{
		double minScale = transform.scaleBase;
		
		// The size model maps baseScale / scaleBase to a factor on scaleBase: with scaleBase 2 and
		// baseScale 6 it is evaluated at 3, and a constant size of 3 gives scale 6. Without a
		// model the scale is scaleBase.
		if(sizeModel != null)
			params.scale = minScale * sizeModel.evaluate(transform.baseScale / minScale);
		else
			params.scale = minScale;
		
		params.symbol = symbol;
	}

	public void init(SdfNode node, ResourceSource resources)
			throws IOException, ClassNotFoundException, IllegalAccessException,
			InstantiationException
	{
		if(node.getProperty("type") != null)
			symbol = (Symbol)SdfProperties.createInstanceWithResolver(node, resources, Symbol.class, PluginRegistry.symbolPainters);
		else
			symbol = null;
		
		// A non-negative "size" becomes a constant model; otherwise a "width" curve is parsed, and
		// with neither the model stays as it was, null on a new instance.
		double width = node.getDouble("size", -1);

		if(width < 0)
		{
			String strWidth = node.getString("width", (String)null);
			if(strWidth != null)
				sizeModel = CurveFactory.parse(strWidth);
		}
		else
			sizeModel = new ConstantFunction(width);
	}

	@Override
	public void prepare(Disposable d)
	{
		// Nothing to prepare when the node had no "type" and symbol is null.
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
		double minScale = transform.scaleBase;
		
		if(sizeModel != null)
			return minScale * sizeModel.evaluate(transform.baseScale / minScale);
		else
			return minScale;
	}
}
