/*
 * Queue entry naming one tile by zoom level, column and row.
 */
package com.galrodor.map.geomap.layout.street.tile;

class TileIndex
{
	public int					zoom	= 0;
	public int					x		= 0;
	public int					y		= 0;
}
