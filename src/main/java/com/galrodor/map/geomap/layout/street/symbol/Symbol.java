package com.galrodor.map.geomap.layout.street.symbol;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.render.Painter;
import com.galrodor.map.geomap.sdf.SdfInitializable;
import com.galrodor.map.geomap.util.Disposable;

/**
 * A symbol drawn at a point; created by type from PluginRegistry.symbolPainters and configured by
 * the "symbol" node. Scale is the symbol size that SymbolStyle.apply computes, in pixels.
 */
public abstract class Symbol implements StreetSymbol, SdfInitializable
{
	public abstract void draw(Painter painter, double x, double y, double scale, double offset);

	/**
	 * Writes the box covered by the symbol drawn at (x, y) to out.
	 */
	public abstract void getBounds(double x, double y, double scale, double offset, BoundingBox out);

	public void computeBounds(double x, double y, double scale, double offset, BoundingBox out)
	{
		getBounds(x, y, scale, offset, out);
	}

	/**
	 * True when (px, py) lies in the bounds grown by the tolerance on every side.
	 */
	public boolean hitTest(double x, double y, double scale, double offset, double px, double py, double tolerance)
	{
		BoundingBox box = new BoundingBox();
		getBounds(x, y, scale, offset, box);
		box.extend(tolerance);
		return box.contains(px, py);
	}

	/**
	 * Hands d to whatever the symbol loads, to be released once it is loaded. Nothing by default.
	 */
	public void prepare(Disposable d)
	{
	}

	/**
	 * Called at the start of each layout pass. Nothing by default.
	 */
	public void reset()
	{
	}
}
