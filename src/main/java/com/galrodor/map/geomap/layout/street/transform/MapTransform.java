/*
 * Base class for a map view transform that holds a geographic position, size and rotation, clamps
 * them to configured limits, and keeps derived regions and scales in step with a pixel view box.
 * The position, size, rotation and bounds setters all end in updateRegions. It maps viewBox and
 * visibleBox back through transformBoxToRegion into fullRegion and visibleRegion, then recomputes
 * the scales from the subclass's computeBaseScale. Geometry passes through transformGeometry and,
 * when a RectClipper listener is set, is clipped to visibleBox. setBounds, setExtent and
 * setPadding keep visibleBox equal to the view box plus the extent box and a margin. The scratch
 * objects tempPoint, tempBox and tempGeometry are reused by every conversion, so each call
 * overwrites the previous one's intermediate results.
 */
package com.galrodor.map.geomap.layout.street.transform;

import com.galrodor.debug.Log2;
import com.galrodor.map.geomap.geo.AffineData;
import com.galrodor.map.geomap.geo.Angle;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.BoundingRegion;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.DoublePointBuffer;
import com.galrodor.map.geomap.geo.MercatorMath;
import com.galrodor.map.geomap.geo.linework.GeometryFilter;
import com.galrodor.map.geomap.geo.linework.RectClipper;
import com.galrodor.map.geomap.geo.shape.Shape;
import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.map.geomap.sdf.SdfInitializable;
import com.galrodor.sdf.SdfNode;

public abstract class MapTransform implements SdfInitializable
{
	// map transform for rendering; output geometry is clipped against the visible box

	// limits
	protected double maxOutputWidth;
	/**
	 * Checked only in setBounds. A view box wider, taller or larger in area than these limits is
	 * rejected with a warning.
	 */
	protected double maxOutputHeight;
	protected double maxOutputSize;

	/**
	 * Bounds enforced by clampSize and clampPosition on every size or position change; the
	 * position bounds default to the whole longitude/latitude range.
	 */
	protected double minSize;
	protected double maxSize;
	protected double minPosX;
	protected double minPosY;
	protected double maxPosX;
	protected double maxPosY;

	protected double screenCenterX;		// relative position of the screen center within the view box
	protected double screenCenterY;

	// persistent data
	protected DoublePoint position;
	protected double size;
	protected double rotation;
	public double magnification;
	public double scaleBase;
	public double detail;
	public double quality;
	
	// dynamic settings
	public double scaleMagnified;		// scale after magnification
	public double scaleDetail;			// scale depending on the detail setting
	public double scaleQuality;			// scale depending on the quality setting
	public double baseScale;
	public double extraScale;
	/**
	 * Divided by scaleQuality to give pixelScale, the point-reduction tolerance used by
	 * transformShapeClipped.
	 */
	protected double zoomFactor;
	public double pixelScale;		// tolerance passed to the geometry filter (zoomFactor/scaleQuality)

	// estimated regions
	protected BoundingRegion fullRegion;	// region of the view box
	protected BoundingRegion visibleRegion;// region of the visible box
	protected BoundingBox viewBox;			// current view box in pixel coordinates
	protected BoundingBox visibleBox;		// view box plus extent box and margin
	protected DoublePoint screenCenter;
	protected double extentMargin;
	protected BoundingBox extentBox;		// current extent in screen coordinates

	// clipper
	protected RectClipper listener;
	
	// scratch
	protected DoubleGeometry tempGeometry;
	protected BoundingBox tempBox;
	protected DoublePoint tempPoint;


	public MapTransform()
	{
		minSize = 0.00001;
		maxSize = 360.0;
		minPosX = -180.0;
		minPosY = -90.0;
		maxPosX = 180.0;
		maxPosY = 90.0;
		maxOutputWidth = Double.POSITIVE_INFINITY;
		maxOutputHeight = Double.POSITIVE_INFINITY;
		maxOutputSize = Double.POSITIVE_INFINITY;

		screenCenterX = 0.5;
		screenCenterY = 0.5;

		position = new DoublePoint();
		size = 0;
		rotation = 0;			// in radians
		magnification = 1.0;
		scaleBase = 1;
		detail = 1.0;
		quality = 1.0;

		fullRegion = new BoundingRegion();
		viewBox = new BoundingBox();
		screenCenter = new DoublePoint();
		zoomFactor = 1.0;
		listener = null;

		// dynamic
		baseScale = -1.0;
		// These stay at -1 until updateScales first runs, through setScales or any navigation or
		// bounds setter, so getMapScale and pixelScale are negative before that.
		scaleMagnified = -1.0;
		scaleQuality = -1.0;
		scaleDetail = -1.0;
		extraScale = -1.0;

		// scratch
		tempGeometry = new DoubleGeometry();
		tempBox = new BoundingBox();
		visibleRegion = new BoundingRegion();
		visibleBox = new BoundingBox();
		extentMargin = 0;
		extentBox = null;				// by default, no screen coordinate restriction
		tempPoint = new DoublePoint();
		pixelScale = 0;
	}
	
	/////////////////////////////////////////////////
	// clipper
	/////////////////////////////////////////////////
	
	public void setListener(RectClipper listener)
	{
		// The listener must be non-null because it is dereferenced at once. It starts bounded by
		// viewBox alone until setExtent, setPadding or setBounds widens it to visibleBox.
		this.listener = listener;
		this.listener.setBounds(viewBox);
	}
	
	public RectClipper getListener()
	{
		return listener;
	}

	
	
	/////////////////////////////////////////////////
	// extent and scales
	/////////////////////////////////////////////////
	
	
	public void setExtent(double width, BoundingBox extent)
	{
		// The extent box is compared by reference, so passing a different box object with equal
		// values still triggers a rebuild.
		if (extentMargin==width && extentBox==extent)
			return;
		
		extentMargin = width;
		extentBox = extent;
		visibleBox.setTo(viewBox);
		if (extentBox!=null)
			visibleBox.addBoundingBox(extentBox);
		visibleBox.extend(width);
		// Unlike setBounds, this refreshes only visibleRegion directly and does not recompute the
		// scales.
		transformBoxToRegion(visibleBox, visibleRegion);
		if (listener!=null)
			listener.setBounds(visibleBox);
	}
	
	public void setPadding(double width)
	{
		// Example: viewBox (0,0,800,600) with width 16 gives visibleBox (-16,-16,832,632). The
		// width is not stored in extentMargin, so a later setBounds rebuilds visibleBox without
		// it. visibleRegion is not recomputed here, and the listener must be set.
		visibleBox.x = viewBox.x-width;
		visibleBox.y = viewBox.y-width;
		visibleBox.dx = viewBox.dx+2*width;
		visibleBox.dy = viewBox.dy+2*width;
		if (extentBox!=null)
			visibleBox.addBoundingBox(extentBox);
		listener.setBounds(visibleBox);
	}
	
	public void setScales(double magnification, double scaleBase)
	{
		this.magnification = magnification;
		// The stored scaleBase already includes the magnification, e.g. magnification 2 and
		// scaleBase 3 store 6. updateScales then divides by this product.
		this.scaleBase = scaleBase*magnification;
		updateScales();
	}
	
	public void setScaleFactor(double scaleBase)
	{
		// Reuses the current magnification, so the factor passed is scaled by it again rather than
		// replacing the stored product.
		setScales(magnification, scaleBase);
	}
	
	/////////////////////////////////////////////////
	// script init
	/////////////////////////////////////////////////
	
	@Override
	public void init(SdfNode node, ResourceSource src)
	{
		// The limits are read before the position and size so that setPosition and setSize clamp
		// against the configured values.
		this.minSize = node.getDouble("minSize", 0.00001);
		this.maxSize = node.getDouble("maxSize", 360.0);
		
		this.minPosX = node.getDouble("minPosX", -180.0);
		this.maxPosX = node.getDouble("maxPosX", 180.0);
		this.minPosY = node.getDouble("minPosY", -90.0);
		this.maxPosY = node.getDouble("maxPosY", 90.0);

		this.maxOutputWidth = node.getDouble("maxOutputWidth", Double.POSITIVE_INFINITY);
		this.maxOutputHeight = node.getDouble("maxOutputHeight", Double.POSITIVE_INFINITY);
		double defaultMaxOutputSize = Double.POSITIVE_INFINITY;
		// The area limit defaults to width times height only when both are finite, e.g. 4096 by
		// 4096 gives 16777216; otherwise it stays infinite.
		if (maxOutputWidth!=Double.POSITIVE_INFINITY && maxOutputHeight!=Double.POSITIVE_INFINITY)
		{
			defaultMaxOutputSize = maxOutputWidth*maxOutputHeight;
		}
		this.maxOutputSize = node.getDouble("maxOutputSize", defaultMaxOutputSize);

		double x = node.getDouble("initPosX", position.x);
		double y = node.getDouble("initPosY", position.y);
		setPosition(x, y);
		
		// Parsed after the position is set, because unit suffixes convert through unitsToSize,
		// which depends on the latitude of the current position.
		String szText = node.getString("initSize", null);
		if (szText!=null)
			setSize( parseSize(szText) );

		this.screenCenterX = node.getDouble("screenCenterX", 0.5);
		this.screenCenterY = node.getDouble("screenCenterY", 0.5);
		this.magnification = node.getDouble("magnification", 1.0);
		this.detail = node.getDouble("detail", 1.0);
		this.quality = node.getDouble("quality", 1.0);
	}
	
	// factory
	public MapTransform copy()
	{
		MapTransform transform = null;
		try
		{
			// This needs an accessible no-argument constructor in the concrete class; on failure
			// the stack trace is printed and copy returns null.
			transform = this.getClass().newInstance();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		transform.copyFrom(this);
		return transform;
	}

	protected void copyFrom(MapTransform other)
	{
		this.minSize = other.minSize;
		this.maxSize = other.maxSize;

		this.minPosX = other.minPosX;
		this.minPosY = other.minPosY;
		this.maxPosX = other.maxPosX;
		this.maxPosY = other.maxPosY;

		this.maxOutputWidth = other.maxOutputWidth;
		this.maxOutputHeight = other.maxOutputHeight;
		this.maxOutputSize = other.maxOutputSize;

		this.magnification = other.magnification;
		this.scaleBase = other.scaleBase;
		this.detail = other.detail;
		this.quality = other.quality;
		this.zoomFactor = other.zoomFactor;
		this.scaleMagnified = other.scaleMagnified;
		this.scaleDetail = other.scaleDetail;
		this.scaleQuality = other.scaleQuality;
		this.pixelScale = other.pixelScale;

		this.size = other.size;
		this.rotation = other.rotation;
		this.position.x = other.position.x;
		this.position.y = other.position.y;
		this.baseScale = other.baseScale;
		this.viewBox.setTo(other.viewBox);
		this.visibleBox.setTo(other.visibleBox);
		this.fullRegion.setTo(other.fullRegion);
		this.visibleRegion.setTo(other.visibleRegion);

		this.extentMargin = other.extentMargin;
		// The extent box and the clipper are shared by reference with the source, while the boxes,
		// regions and points are copied field by field.
		this.extentBox = other.extentBox;

		this.screenCenterX = other.screenCenterX;
		this.screenCenterY = other.screenCenterY;
		this.screenCenter.x = other.screenCenter.x;
		this.screenCenter.y = other.screenCenter.y;
		
		this.listener = other.listener;
	}

	/////////////////////////////////////////////////
	// abstract conversion
	/////////////////////////////////////////////////

	public abstract boolean isValidPoint(DoublePoint p);
	public abstract boolean isValidPoints(DoublePointBuffer buffer);
	public abstract boolean isValidRegionPoint(DoublePoint p);
	public abstract void transformPoints( DoublePointBuffer toBuffer);
	public abstract void setPositionRaw(double geoX, double geoY);
	
	/////////////////////////////////////////////////
	// conversion
	/////////////////////////////////////////////////

	public void clearGeometry(DoubleGeometry geo)
	{
		geo.clear();
	}
	
	public boolean transformBox(BoundingBox box)
	{
		// A negative width marks an empty box, which is accepted and left unchanged.
		if (box.dx<0)
			return true;
		
		tempPoint.x = box.x;
		tempPoint.y = box.y;
		if (!isValidPoint(tempPoint))
			return false;
		
		// The code relies on isValidPoint converting tempPoint in place and returning whether the
		// point is valid. The converted coordinates seed the running min/max.
		double x0 = tempPoint.x, y0 = tempPoint.y;
		double x1 = x0, y1 = y0;
		
		tempPoint.x = (box.x+box.dx);
		tempPoint.y = (box.y);
		if (!isValidPoint(tempPoint))
			return false;
		if (tempPoint.x<x0)
			x0 = tempPoint.x;
		if (tempPoint.y<y0)
			y0 = tempPoint.y;
		if (tempPoint.x>x1)
			x1 = tempPoint.x;
		if (tempPoint.y>y1)
			y1 = tempPoint.y;

		tempPoint.x = (box.x);
		tempPoint.y = (box.y+box.dy);
		if (!isValidPoint(tempPoint))
			return false;
		if (tempPoint.x<x0)
			x0 = tempPoint.x;
		if (tempPoint.y<y0)
			y0 = tempPoint.y;
		if (tempPoint.x>x1)
			x1 = tempPoint.x;
		if (tempPoint.y>y1)
			y1 = tempPoint.y;

		tempPoint.x = (box.x+box.dx);
		tempPoint.y = (box.y+box.dy);
		if (!isValidPoint(tempPoint))
			return false;
		if (tempPoint.x<x0)
			x0 = tempPoint.x;
		if (tempPoint.y<y0)
			y0 = tempPoint.y;
		if (tempPoint.x>x1)
			x1 = tempPoint.x;
		if (tempPoint.y>y1)
			y1 = tempPoint.y;

		// The box is written only after all four corners convert, so a false return leaves it
		// untouched. A rotation yields the axis-aligned bounds of the four converted corners.
		box.x = x0;
		box.y = y0;
		box.dx = x1-x0;
		box.dy = y1-y0;
		return true;
	}
	
	public boolean transformBoxToRegion(BoundingBox box, BoundingRegion region)
	{
		if (box.dx<0)
		{
			region.clear();
			return true;
		}
		
		tempPoint.x = box.x;
		tempPoint.y = box.y;
		if (!isValidRegionPoint(tempPoint))
			return false;
		double x0 = tempPoint.x;
		double x1 = tempPoint.x;
		double y0 = tempPoint.y;
		double y1 = tempPoint.y;
		// The bits of i select the corners: 1 gives (x+dx, y), 2 gives (x, y+dy) and 3 gives
		// (x+dx, y+dy), with corner 0 handled above.
		for (int i = 1; i<4; i++)
		{
			tempPoint.x = (box.x+((i&1)!=0?box.dx:0));
			tempPoint.y = (box.y+((i&2)!=0?box.dy:0));
			if (!isValidRegionPoint(tempPoint))
				return false;
			if (tempPoint.x<x0)
				x0 = tempPoint.x;
			if (tempPoint.y<y0)
				y0 = tempPoint.y;
			if (tempPoint.x>x1)
				x1 = tempPoint.x;
			if (tempPoint.y>y1)
				y1 = tempPoint.y;
		}
		// The region is cleared only on success, so a failed corner keeps its previous contents;
		// an empty box clears it.
		region.clear();
		region.addBoundingBox(x0, y0, x1-x0, y1-y0);
		return true;
	}
	
	protected void transformGeometry(DoubleGeometry geo, DoubleGeometry out)
	{
		out.copyFrom(geo);
		// The copy is converted in place; the boolean result of isValidPoints is not used here.
		isValidPoints(out);
	}

	public void projectGeometry(DoubleGeometry geo, DoubleGeometry out)
	{
		projectGeometryChecked(geo, out, false);
	}

	public void projectGeometryChecked(DoubleGeometry geo, DoubleGeometry out, boolean checkDistance)
	{
		if (listener!=null)
		{
			// With a clipper, the converted points go through tempGeometry and only the clipped
			// result reaches out.
			transformGeometry(geo, tempGeometry);
			listener.clip(tempGeometry, out, checkDistance);
		}
		else
		{
			transformGeometry(geo, out);
		}
	}
	
	
	public void transformShape(Shape shape, DoubleGeometry out)
	{
		transformShapeClipped(shape, out, false);
	}
	/**
	 * Transforms a shape to output coordinates.
	 * If the transformed bounds of the shape lie within the visible box, the shape is
	 * reduced and transformed directly; otherwise it is clipped to the visible region,
	 * transformed and passed through the clipper.
	 */
	public void transformShapeClipped(Shape shape, DoubleGeometry out, boolean addParentPoints)
	{
		shape.getBoundingBox(tempBox);
		boolean boxValid = transformBox(tempBox);
		// Fast path: the converted bounds lie inside visibleBox, so the points are only thinned
		// with the pixelScale tolerance and no clipping is needed.
		if (boxValid && visibleBox.contains( tempBox ))
		{
			if (shape instanceof DoubleGeometry)
				GeometryFilter.reducePoints((DoubleGeometry)shape, tempGeometry, pixelScale);
			else
			{
				shape.getGeometry(tempGeometry);
				// The same geometry serves as input and output of the reduction.
				GeometryFilter.reducePoints(tempGeometry, tempGeometry, pixelScale);
			}

			transformGeometry(tempGeometry, out);
		}
		else
		{
			if (shape instanceof DoubleGeometry)
				GeometryFilter.clipToRegion((DoubleGeometry)shape, out, pixelScale, visibleRegion);
			else
			{
				shape.getGeometry(out);
				GeometryFilter.clipToRegion(out, out, pixelScale, visibleRegion);
			}

			// Slow path: the shape is first cut against visibleRegion in source coordinates, then
			// converted and clipped in output space. This requires a non-null listener.
			transformGeometry(out, tempGeometry);
			// clip to the visible box
			listener.clip(tempGeometry, out, addParentPoints);
		}
	}

	

	
	/////////////////////////////////////////////////
	// navigation
	/////////////////////////////////////////////////
	
	///////////
	// orientation

	public void scaleSizeBy(double scale)
	{
		setSize(this.size*scale);
	}
	
	public void rotateByRevolutions(double revolutions)
	{
		// Revolutions are turned into radians, e.g. 0.25 adds π/2; setRotation normalizes the sum
		// again.
		setRotation(Angle.normalize(this.rotation+revolutions*Math.PI*2));
	}
	
	public void setRotation(double rotation)
	{
		this.rotation = Angle.normalize(rotation);
		updateRegions();
	}
	
	///////////
	// position, geometric

	public synchronized void setPosition(double geoX, double geoY)
	{
		position.x = geoX;
		position.y = geoY;
		clampPosition();
		updateRegions();
	}
	
	public boolean dragMap(double geoXStart, double geoYStart, double geoXEnd, double geoYEnd)
	{
		// Moves to the start point first so the end point is converted under the new position. The
		// position then shifts by start minus the converted end.
		setPosition(geoXStart, geoYStart);
		tempPoint.x = geoXEnd;
		tempPoint.y = geoYEnd;
		if (!isValidRegionPoint(tempPoint))
			return false;
		position.x += geoXStart-tempPoint.x;
		position.y += geoYStart-tempPoint.y;
		clampPosition();
		updateRegions();
		return true;
	}
	
	public boolean zoomAndRotateAt(double geoX, double geoY, double size, double rotation)
	{
		// The point is converted under the current size and rotation. After size and rotation
		// change, dragMap recenters so the same input point converts back to that location again.
		tempPoint.x = geoX;
		tempPoint.y = geoY;
		if (!isValidRegionPoint(tempPoint))
			return false;
		this.size = size;
		clampSize();
		// Rotation is stored here without normalization and without updateRegions; the setPosition
		// inside dragMap refreshes the regions.
		this.rotation = rotation;
		return dragMap(tempPoint.x, tempPoint.y, geoX, geoY);
	}
	
	public boolean zoomAndRotateBy(double geoX, double geoY, double rSize, double rRad)
	{
		// rRad is a fraction of a full turn, as in rotateByRevolutions, e.g. 0.5 adds π.
		return zoomAndRotateAt(geoX, geoY, size*rSize, Angle.normalize(rotation+rRad*Math.PI*2));
	}
	
	
	public synchronized void setPosition(DoublePoint point)
	{
		setPosition(point.x, point.y);
	}
	
	public void fitBox(BoundingBox geoBox)
	{
		if (geoBox.isEmpty())
			return;
		double x = geoBox.x+geoBox.dx/2.0;
		double y = geoBox.y+geoBox.dy/2.0;
		// The larger side becomes the size, e.g. box (10,40,4,2) centers at (12,41) with size 4.
		double s = (geoBox.dx>geoBox.dy)?geoBox.dx:geoBox.dy;
		setPositionAndSize(x, y, s);
	}
	
	public synchronized void setPositionAndSize(double geoX, double geoY, double size)
	{
		this.position.x = geoX;
		this.position.y = geoY;
		clampPosition();
		this.size = size;
		clampSize();
		updateRegions();
	}
	
	public synchronized void setSize(double size)
	{
		this.size = size;
		clampSize();
		updateRegions();
	}
	
	///////////
	// geometric resolution

	/** 
	 * @return degrees per meter at the latitude of the current position
	 */
	public double getLatitudeScale()
	{
		// Divides 180 by the constant times MercatorMath.latitudeFactor at position.y, so the
		// result depends only on the current latitude.
		return 180.0/(2.0015115070354454E07*MercatorMath.latitudeFactor(position.y));
	}
	
	public double getBaseResolution()
	{
		return 8.993203354928916e-06;
	}


	///////////
	// map scale

	public double getMapScale()
	{
		// scale computed at center of view
		double scale = Math.max(getLatitudeScale(), getBaseResolution());
		// The larger of the latitude scale and the base resolution is used, so the base resolution
		// acts as a floor.
		return scale*baseScale;
	}

	///////////
	// geometric units <=> map size

	public double sizeToUnits(double size)
	{
		// scale computed at center of view
		return size/Math.max(getLatitudeScale(), getBaseResolution());
	}

	public double unitsToSize(double units)
	{
		// scale computed at center of view
		return units*Math.max(getLatitudeScale(), getBaseResolution());
	}

	public synchronized void setSizeFromUnits(double units)
	{
		setSize(unitsToSize(units));
	}

	public synchronized double getSizeInUnits()
	{
		// Uses the same floored latitude scale as unitsToSize, so converting back and forth at an
		// unchanged position returns the original value.
		return sizeToUnits(size);
	}

	// private utility

	private double parseSize(String text)
	{
		// The leading run of these characters is the number and the rest is the suffix. For
		// example, "2.5km" gives 2.5 and "km", which is converted as 2500 units. Only uppercase E
		// counts, so "1e3m" splits into "1" and "e3m" and logs a warning. Double.valueOf throws
		// NumberFormatException when there is no numeric prefix.
		String valueChars = "0123456789.+-E";
		int i = 0;
		for (; i<text.length(); i++)
		{
			if (valueChars.indexOf(text.charAt(i))<0)
				break;
		}
		String extension = text.substring(i);
		text = text.substring(0, text.length()-extension.length());
		double value = Double.valueOf(text);
		double result = value;
		if (extension.equalsIgnoreCase("km"))
		{
			value *= 1000;
			result = unitsToSize(value);
		}
		else if (extension.equalsIgnoreCase("m"))
		{
			result = unitsToSize(value);
		}
		else if (extension.equalsIgnoreCase("dm"))
		{
			// The value is divided by 10 before conversion.
			value /= 10.0;
			result = unitsToSize(value);
		}
		else if (extension.equalsIgnoreCase("deg"))
		{
			// keep size in degrees
		}
		else if (extension.length()>0)
		{
			// An unknown suffix only logs a warning, and the number is kept unconverted as a size
			// in degrees.
			Log2.warning("unknown size extension "+extension);
		}
		return result;
	}


	///////////
	// map borders
	
	public synchronized void setBox(BoundingBox box)
	{
		setBounds(box.x, box.y, box.dx, box.dy);
	}
	
	public synchronized void setBounds(double x, double y, double dx, double dy)
	{
		// Written as a negation so that NaN dimensions are also rejected. All rejections,
		// including the limit checks below, leave the view unchanged.
		if (!(dx>0 && dy>0))
			return;
		if (dx>maxOutputWidth)
		{
			Log2.warning("output width too large ("+dx+">"+maxOutputWidth+")");
			return;
		}
		if (dy>maxOutputHeight)
		{
			Log2.warning("output height too large ("+dy+">"+maxOutputHeight+")");
			return;
		}
		double size = dx*dy;
		if (size>maxOutputSize)
		{
			Log2.warning("output size too large ("+size+">"+maxOutputSize+")");
			return;
		}
		
		viewBox.x = x;
		viewBox.y = y;
		viewBox.dx = dx;
		viewBox.dy = dy;
		// The screen center is the relative anchor placed in the box, e.g. x 0, dx 800 and
		// screenCenterX 0.5 give 400.
		screenCenter.x = x+screenCenterX*dx;
		screenCenter.y = y+screenCenterY*dy;
		
		// visibleBox = viewBox + extent box, if any, + margin
		visibleBox.setTo(viewBox);
		if (extentBox!=null)
			visibleBox.addBoundingBox(extentBox);
		visibleBox.extend(extentMargin);
		if (listener!=null)
			listener.setBounds(visibleBox);
		updateRegions();
	}
	
	public synchronized BoundingBox getViewBox()
	{
		return viewBox;
	}
	
	/////////////////////////////////////////////////
	// region mapping
	/////////////////////////////////////////////////
	
	public void setZoomFactor(double ratio)
	{
		zoomFactor = ratio;
		// Uses the current scaleQuality, e.g. ratio 2 over scaleQuality 4 gives 0.5. It is
		// negative while scaleQuality is still -1.
		pixelScale = zoomFactor/scaleQuality;
	}
	
	// derived
	protected void updateRegions()
	{
		// A failed conversion leaves the previous region in place, because transformBoxToRegion
		// returns false before clearing.
		transformBoxToRegion(viewBox, fullRegion);
		transformBoxToRegion(visibleBox, visibleRegion);
		updateScales();
	}

	
	//////////////////////////////////
	// fixed screen scales, internal
	//////////////////////////////////


	protected abstract double computeBaseScale();

	protected void updateScales()
	{
		// scale to screen coordinates
		baseScale = computeBaseScale();
		// scales below respect the detail/quality settings
		scaleMagnified = baseScale/scaleBase;
		// Example: baseScale 10, scaleBase 2, quality 0.5 and detail 1.5 give scaleMagnified 5,
		// scaleQuality 2.5 and scaleDetail 7.5. With zoomFactor 1, pixelScale becomes 0.4.
		scaleQuality = baseScale*quality/scaleBase;
		scaleDetail = baseScale*detail/scaleBase;
		pixelScale = zoomFactor/scaleQuality;
	}
	
	/////////////////////////////////////////////////
	// access / conversion
	/////////////////////////////////////////////////
	
	public BoundingRegion getFullRegion() // region of the view box
	{
		// The returned object is the live field, which later updates overwrite.
		return fullRegion;
	}

	public synchronized BoundingRegion getVisibleRegion() // region of the visible box
	{
		return visibleRegion;
	}

	public DoublePoint getPosition()
	{
		return position;
	}

	public double getSize()
	{
		return size;
	}

	public double getRotation()
	{
		return rotation;
	}

	/////////////////////////////////////////////////
	// interpolation
	/////////////////////////////////////////////////
	
	// interpolates position, size and rotation towards another transform
	public MapTransform interpolate(MapTransform that, double fraction)
	{
		MapTransform out = copy();
		DoublePoint thatPos = that.getPosition();
		out.setPosition(
			(1-fraction)*position.x+fraction*thatPos.x,
			(1-fraction)*position.y+fraction*thatPos.y);
		out.setSize((1-fraction)*getSize()+fraction*that.getSize());
		double toRot = this.rotation;
		double thatRot = that.getRotation();
		// Unwraps the start angle so interpolation takes the short way round. For example, 0.1
		// towards 6.0 becomes 6.383 towards 6.0, and the midpoint 6.19 is normalized by
		// setRotation.
		if (thatRot>toRot && thatRot-toRot>Math.PI)
			toRot += Math.PI*2;
		if (toRot>thatRot && toRot-thatRot>Math.PI)
			toRot -= Math.PI*2;
		out.setRotation((1-fraction)*toRot+fraction*thatRot);
		return out;
	}
	
	/////////////////////////////////////////////////
	// validity
	/////////////////////////////////////////////////
	
	public boolean isValid()
	{
		// The constructor sets size to 0, so the transform is invalid until a size and a non-empty
		// view box are set.
		return size>0 && !viewBox.isEmpty(); 
	}

	/////////////////////////////////////////////////
	// util
	/////////////////////////////////////////////////
	

	protected void clampPosition()
	{
		// Min is applied before max, so inverted limits leave the value at the max bound.
		if (position.x<minPosX)
			position.x = minPosX;
		if (position.x>maxPosX)
			position.x = maxPosX;

		if (position.y<minPosY)
			position.y = minPosY;
		if (position.y>maxPosY)
			position.y = maxPosY;
	}

	protected void clampSize()
	{
		if (size<minSize)
			size = minSize;
		if (size>maxSize)
			size = maxSize;
	}

	/////////////////////////////////////////////////
	// graphics transform
	// base transform: to geo coordinates
	/////////////////////////////////////////////////


	public void applyTo(AffineData affine)
	{
		// The base implementation leaves the affine data as the identity.
		affine.setIdentity();
	}
	
	/////////////////////////////////////////////////
	// debug
	/////////////////////////////////////////////////

	@Override
	public String toString()
	{
		// The ppu field prints baseScale, which is -1 before the scales are first computed.
		return getClass().getSimpleName()+", position="+position
				+" size="+size+" rotation="+rotation 
				+" ppu="+baseScale;
	}
}
