/*
 * Visits a TileRange's tiles in a square spiral from the middle tile outward, skipping positions
 * outside the bounds and stopping at the first position outside on both axes.
 */
package com.galrodor.map.geomap.layout.street.tile;

import com.galrodor.map.geomap.geo.BoundingBox;

public class SpiralTileRange extends TileRange
{
	int					ring			= 0;
	int					step			= 0;
	
	public SpiralTileRange(TileCache cache, BoundingBox bounds, double mapScale)
	{
		this.cache = cache;
		
		setBounds(bounds, mapScale);
	}
	
	@Override
	public void setBounds(BoundingBox bounds, double mapScale)
	{
		super.setBounds(bounds, mapScale);
		
		ring = 1;
		step = 0;
	}
	
	@Override
	public boolean hasNext()
	{
		boolean xOut;
		boolean yOut;
		
		do
		{
			// Pass ring moves one tile sideways, then ring / 2 rows, then back across; from the
			// middle c the order is c, c+(1,0), c+(1,1), c+(0,1), c+(-1,1), c+(-1,0) and on
			// around.
			if(step == ring)
			{
				ring += 2;
				step = 0;
			}
			
			if(ring == 1)
			{
				x = (minX + maxX) / 2;
				y = (minY + maxY) / 2;
			}
			else if(ring % 4 == 3)
			{
				if(step == 0)
				{
					x += 1;
				}
				else if(step <= ring / 2)
					y += 1;
				else
					x -= 1;
			}
			else
			{
				if(step == 0)
				{
					x -= 1;
				}
				else if(step <= ring / 2)
					y -= 1;
				else
					x += 1;
			}
			
			step++;
			
			xOut = x < minX || x > maxX;
			yOut = y < minY || y > maxY;
			
			if(xOut && yOut)
				return false;
		}
		while(xOut || yOut);
		
		return true;
	}
}
