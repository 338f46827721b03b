/*
 * Symbol values written per feature: the symbol, its scale (1 by default) and an offset.
 */
package com.galrodor.map.geomap.layout.street.style;

import com.galrodor.map.geomap.layout.street.symbol.Symbol;

public class SymbolParams
{
	public Symbol				symbol				= null;
	public double				scale				= 1;
	public double				offset				= 0;
}
