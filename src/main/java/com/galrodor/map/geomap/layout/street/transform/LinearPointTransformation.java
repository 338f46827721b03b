/*
 * Converts between longitude/latitude and screen coordinates using one affine matrix whose x scale
 * is shrunk by the cosine of a reference latitude. updateRegions rebuilds the forward matrix
 * (world to screen) from screen center, rotation, scale and position, then caches its inverse. The
 * other methods apply one of the two matrices in place to points, point buffers and boxes, so
 * their results reflect the last updateRegions call. The point methods named isValid… transform
 * their argument and always return true.
 */
package com.galrodor.map.geomap.layout.street.transform;

import com.galrodor.map.geomap.geo.AffineData;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.BoundingRegion;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.DoublePointBuffer;
import com.galrodor.map.geomap.geo.linework.GeometryFilter;
import com.galrodor.map.geomap.geo.shape.Shape;
import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.sdf.SdfNode;

public class LinearPointTransformation extends MapTransform
{
	/**
	 * Screen units per world unit; updateRegions sets it to the smaller viewBox side divided by
	 * size.
	 */
	double scale = 1.0;
	boolean autoAdjustByLatitude = true;
	boolean minimizeVerticalStretch = true;
	/**
	 * Cosine factor applied to x only; 1.0 until init or updateRegions replaces it.
	 */
	double latitudeCorrection = 1.0;
	/**
	 * Maps world to screen; inverseTransform is recomputed from it whenever it changes, so the two
	 * stay paired.
	 */
	AffineData forwardTransform = new AffineData();
	AffineData inverseTransform = new AffineData();
	/**
	 * Closed rectangle covering every longitude from -180 to 180 and every latitude from -90 to
	 * 90, drawn by clearGeometry.
	 */
	static DoubleGeometry worldBounds = null;

	static
	{
		worldBounds = new DoubleGeometry();
		worldBounds.newArea(-180.0, -90.0);
		worldBounds.addLinearCurve(180.0, -90.0);
		worldBounds.addLinearCurve(180.0, 90.0);
		worldBounds.addLinearCurve(-180.0, 90.0);
	}

	@Override
	public void init(SdfNode node, ResourceSource source)
	{
		super.init(node, source);
		// Read as an angle in degrees and replaced by its cosine on the next line, so 60 gives
		// 0.5.
		latitudeCorrection = node.getDouble("adjustByLatitude", 1.0);
		latitudeCorrection = Math.cos(latitudeCorrection * Math.PI/180.0);
		autoAdjustByLatitude = node.getBoolean("autoAdjustByLatitude", true);
		minimizeVerticalStretch = node.getBoolean("minimizeVerticalStretch", true);
	}

	@Override
	protected void copyFrom(MapTransform orig)
	{
		LinearPointTransformation op = (LinearPointTransformation) orig;
		super.copyFrom(op);
		latitudeCorrection = op.latitudeCorrection;
		autoAdjustByLatitude = op.autoAdjustByLatitude;
		scale = op.scale;
		minimizeVerticalStretch = op.minimizeVerticalStretch;
		forwardTransform.set(op.forwardTransform);
		inverseTransform.set(op.inverseTransform);
	}

	@Override
	protected double computeBaseScale()
	{
		return scale;
	}

	@Override
	protected void updateRegions()
	{
		// For example, a 800 by 600 viewBox with size 2 gives scale 300.
		scale = Math.min(viewBox.dx, viewBox.dy)/size;
		if(autoAdjustByLatitude)
		{
			double reflatitude = position.y;
			if(minimizeVerticalStretch)
			{
				// clamp the reference latitude and move it toward the equator
				if(reflatitude > 60.0)
					reflatitude  = 60.0;
				if(reflatitude < -60.0)
					reflatitude  = -60.0;

				// The XOR is true when the band from reflatitude-size to reflatitude+size crosses
				// zero, and then the equator is used. Otherwise the latitude moves toward the
				// equator by size: 50 with size 10 becomes 40, while 5 with size 10 becomes 0.
				if(((reflatitude+size >= 0.0)^(reflatitude-size >= 0.0)))
					reflatitude = 0.0;
				else if(reflatitude > 0.0)
					reflatitude -= size;
				else
					reflatitude += size;
			}
			latitudeCorrection = Math.cos(reflatitude * Math.PI/180.0);
		}

		// Applied to a point right to left: subtract position, scale x by scale times the
		// correction and y by -scale (flipping the y axis), rotate, then add screenCenter.
		forwardTransform.setIdentity();
		forwardTransform.translate(screenCenter.x, screenCenter.y);
		forwardTransform.rotate(rotation);
		forwardTransform.scale(scale*latitudeCorrection, -scale);
		forwardTransform.translate(-position.x, -position.y);
		// The inverse is refreshed before the base class update runs, so both matrices are current
		// when it does.
		inverseTransform = forwardTransform.getInverse();
		super.updateRegions();
	}

	@Override
	public void setRotation(double angle)
	{
		super.setRotation(angle);
	}

	@Override
	public boolean isValidPoint(DoublePoint p)
	{
		// x is saved first because p.x is overwritten before the new p.y is computed from it.
		double oldx = p.x;
		p.x = forwardTransform.a * oldx + forwardTransform.b * p.y + forwardTransform.c;
		p.y = forwardTransform.d * oldx + forwardTransform.e * p.y + forwardTransform.f;
		return true;
	}

	@Override
	public boolean isValidRegionPoint(DoublePoint p)
	{
		// The same in-place step as isValidPoint, but through the inverse matrix.
		double oldx = p.x;
		p.x = inverseTransform.a * oldx + inverseTransform.b * p.y + inverseTransform.c;
		p.y = inverseTransform.d * oldx + inverseTransform.e * p.y + inverseTransform.f;
		return true;
	}

	@Override
	public boolean isValidPoints(DoublePointBuffer s)
	{
		// Only the first size entries are transformed, in place, with the forward matrix.
		int i, pc = s.size;
		double[] x = s.x;
		double[] y = s.y;

		for(i=0; i<pc; i++)
		{
			double oldx = x[i];
			double oldy = y[i];
			x[i] = forwardTransform.a * oldx + forwardTransform.b * oldy + forwardTransform.c;
			y[i] = forwardTransform.d * oldx + forwardTransform.e * oldy + forwardTransform.f;
		}
		return true;
	}

	@Override
	public void transformShape(Shape l, DoubleGeometry g)
	{
		super.transformShape(l, g);
	}

	@Override
	public void transformShapeClipped(Shape geo, DoubleGeometry r, boolean addParentPoints)
	{
		// The shape's bounds are mapped to screen space; if they lie wholly inside visibleBox,
		// points are only thinned at pixelScale and transformed, with no clipping.
		geo.getBoundingBox(tempBox);
		transformBox(tempBox);
		if(visibleBox.contains(tempBox))
		{
			if(geo instanceof DoubleGeometry)
				GeometryFilter.reducePoints((DoubleGeometry)geo, r, pixelScale);
			else
			{
				geo.getGeometry(r);
				GeometryFilter.reducePoints(r, r, pixelScale);
			}
			isValidPoints(r);
			return;
		}
		else
		{
			// Otherwise the geometry is clipped to the first visible region box into the shared
			// tempGeometry, transformed, and handed to the listener, which writes the result into
			// r.
			if(geo instanceof DoubleGeometry)
				GeometryFilter.clipToBox((DoubleGeometry)geo, tempGeometry, pixelScale, visibleRegion.bounding_boxes[0]);
			else
			{
				geo.getGeometry(tempGeometry);
				GeometryFilter.clipToBox(tempGeometry, tempGeometry, pixelScale, visibleRegion.bounding_boxes[0]);
			}
			isValidPoints(tempGeometry);
			listener.clip(tempGeometry, r, addParentPoints);
		}
	}

	@Override
	public boolean transformBox(BoundingBox box)
	{
		// A negative width marks an empty box, which is returned unchanged.
		if(box.dx < 0.0)
			return true;

		double min_x, min_y, max_x, max_y;

		double tx, ty;
		
		// All four corners are transformed and their extremes kept, because rotation can make any
		// corner the minimum or maximum.
		double a = forwardTransform.a;
		double b = forwardTransform.b;
		double d = forwardTransform.d;
		double e = forwardTransform.e;
		double c = forwardTransform.c;
		double f = forwardTransform.f;

		double bx = box.x;
		double by = box.y;
		min_x = tx = a*bx+b*by+c;
		min_y = ty = d*bx+e*by+f;

		max_x = tx;
		max_y = ty;

		// Corners are visited as (x,y), (x+dx,y), (x+dx,y+dy), (x,y+dy).
		bx += box.dx;
		tx = a*bx+b*by+c;
		ty = d*bx+e*by+f;
		if(tx < min_x)
			min_x = tx;
		if(ty < min_y)
			min_y = ty;
		if(tx > max_x)
			max_x = tx;
		if(ty > max_y)
			max_y = ty;

		by += box.dy;
		tx = a*bx+b*by+c;
		ty = d*bx+e*by+f;
		if(tx < min_x)
			min_x = tx;
		if(ty < min_y)
			min_y = ty;
		if(tx > max_x)
			max_x = tx;
		if(ty > max_y)
			max_y = ty;

		bx = box.x;
		tx = a*bx+b*by+c;
		ty = d*bx+e*by+f;
		if(tx < min_x)
			min_x = tx;
		if(ty < min_y)
			min_y = ty;
		if(tx > max_x)
			max_x = tx;
		if(ty > max_y)
			max_y = ty;

		box.x = min_x;
		box.y = min_y;
		box.dx = max_x-min_x;
		box.dy = max_y-min_y;

		return true;
	}

	@Override
	public boolean transformBoxToRegion(BoundingBox box, BoundingRegion to)
	{
		// An empty box yields an empty region.
		if(box.dx < 0.0)
		{
			to.clear();
			return true;
		}

		double min_x, min_y, max_x, max_y;

		double tx, ty;
		
		double a = inverseTransform.a;
		double b = inverseTransform.b;
		double d = inverseTransform.d;
		double e = inverseTransform.e;
		double c = inverseTransform.c;
		double f = inverseTransform.f;

		double bx = box.x;
		double by = box.y;
		min_x = tx = a*bx+b*by+c;
		min_y = ty = d*bx+e*by+f;

		max_x = tx;
		max_y = ty;

		bx += box.dx;
		tx = a*bx+b*by+c;
		ty = d*bx+e*by+f;
		if(tx < min_x)
			min_x = tx;
		if(ty < min_y)
			min_y = ty;
		if(tx > max_x)
			max_x = tx;
		if(ty > max_y)
			max_y = ty;

		by += box.dy;
		tx = a*bx+b*by+c;
		ty = d*bx+e*by+f;
		if(tx < min_x)
			min_x = tx;
		if(ty < min_y)
			min_y = ty;
		if(tx > max_x)
			max_x = tx;
		if(ty > max_y)
			max_y = ty;

		bx = box.x;
		tx = a*bx+b*by+c;
		ty = d*bx+e*by+f;
		if(tx < min_x)
			min_x = tx;
		if(ty < min_y)
			min_y = ty;
		if(tx > max_x)
			max_x = tx;
		if(ty > max_y)
			max_y = ty;

		// The region becomes one axis-aligned box enclosing the four corners, which under rotation
		// covers more than the screen box itself.
		to.clear();
		to.addBoundingBox(min_x, min_y, max_x-min_x, max_y-min_y);
		return true;
	}

	@Override
	public void transformPoints(DoublePointBuffer s)
	{
		// Inverse of isValidPoints: maps screen coordinates back to world coordinates in place.
		int i, pc = s.size;
		double[] x = s.x;
		double[] y = s.y;

		for(i=0; i<pc; i++)
		{
			double oldx = x[i];
			double oldy = y[i];
			x[i] = inverseTransform.a * oldx + inverseTransform.b * oldy + inverseTransform.c;
			y[i] = inverseTransform.d * oldx + inverseTransform.e * oldy + inverseTransform.f;
		}
	}

	@Override
	public void setPositionRaw(double x, double y)
	{
		// x and y are offsets from the screen center as fractions of the viewBox size, with y
		// counted the opposite way. The resulting point goes through the inverse matrix before it
		// becomes the new position.
		DoublePoint p = new DoublePoint();
		p.x = viewBox.x + (screenCenterX+x)*viewBox.dx;
		p.y = viewBox.y + (screenCenterY-y)*viewBox.dy;
		isValidRegionPoint(p);
		setPosition(p);
	}

	@Override
	public String toString()
	{
		String rc = super.toString();
		rc += " correction="+latitudeCorrection;
		return rc;
	}

	@Override
	public void clearGeometry(DoubleGeometry to)
	{
		// The whole-world rectangle is run through transformGeometry into the target.
		transformGeometry(worldBounds, to);
	}

	@Override
	public void applyTo(AffineData to)
	{
		// Copies the forward matrix, not the inverse.
		to.set(forwardTransform);
	}
}
