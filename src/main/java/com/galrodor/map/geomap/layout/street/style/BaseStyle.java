/*
 * Base for SDF-initialized styles with empty hooks: reset and prepare do nothing, and getExtent
 * reports no margin.
 */
package com.galrodor.map.geomap.layout.street.style;

import com.galrodor.map.geomap.layout.street.transform.MapTransform;
import com.galrodor.map.geomap.util.Disposable;
import com.galrodor.map.geomap.sdf.SdfInitializable;

public abstract class BaseStyle implements SdfInitializable
{
	protected void reset()
	{
	}
	
	public void prepare(Disposable d)
	{
	}
	
	public double getExtent(MapTransform transform)
	{
		return 0;
	}
}
