package com.galrodor.map.geomap.layout.street.symbol;

import com.galrodor.map.geomap.render.Painter;

/**
 * Something drawn at a point in screen coordinates, as SymbolLabel does.
 */
public interface StreetSymbol
{
	public void draw(Painter painter, double x, double y, double size, double angle);
}
