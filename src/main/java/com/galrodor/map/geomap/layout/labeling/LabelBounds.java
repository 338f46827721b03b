package com.galrodor.map.geomap.layout.labeling;

import com.galrodor.map.geomap.util.list.ObjectList;
import com.galrodor.map.geomap.geo.BoundingBox;

/**
*
* Stores the bounds of a label: an overall box and optional sub-rectangles.
*
*/
public class LabelBounds
	{
	///////////////////////////////////////////////////////
	// Private members
	///////////////////////////////////////////////////////
	//
	// bounding box of the overall text
	//
	protected double			minX;
	protected double			minY;
	protected double			maxX;
	protected double			maxY;
	
	protected double[]			coords = null;

	protected int				count = 0;

	// shared pool
	private static final ObjectList	pool = new ObjectList();

	///////////////////////////////////////////////////////
	// Constructor, destructor
	///////////////////////////////////////////////////////
	public LabelBounds()
		{
		}


	///////////////////////////////////////////////////////
	// Functions
	///////////////////////////////////////////////////////
	protected void	reset()
		{
		// The coords array and the min/max values are kept; the next extend starts over from count
		// 1, which reinitialises min/max.
		count = 0;
		}

	public void		extend(double x, double y, double dx, double dy)
		{
		// Count is incremented first, so count == 1 below marks the first rectangle. Rectangle k
		// occupies slots k*4 to k*4+3 as x, y, x2, y2.
		int			i = (count++) * 4;
		
		double		x2 = x + dx;
		double		y2 = y + dy;
		
		// optionnaly grow the array if necessary
		if (coords == null)
			{
			coords = new double[4];
			}
		else if (coords.length <= i)
			{
			// The length is always a multiple of 4, so when growth is needed i equals the length,
			// and one doubling always fits: 4, 8, 16 slots hold 1, 2, 4 rectangles.
			double[]		tmp = new double[2 * coords.length];
			System.arraycopy(coords, 0, tmp, 0, coords.length);
			coords = tmp;
			}
		
		// first item stored in this array: initialize the min-max values
		if (count == 1)
			{
			minX = x;
			minY = y;
			maxX = x2;
			maxY = y2;
			}
		
		else
			{
			if (x < minX)
				minX = x;
			if (y < minY)
				minY = y;
			if (x2 > maxX)
				maxX = x2;
			if (y2 > maxY)
				maxY = y2;
			}
		
		coords[i++] = x;
		coords[i++] = y;
		coords[i++] = x2;
		coords[i++] = y2;
		}
	/**
	 * Count drops to 0, so this box alone is the shape; the coords array is kept for reuse.
	 */
	public void		setBounds(double x, double y, double dx, double dy)
		{	
		count = 0;
		minX = x;
		minY = y;
		maxX = x + dx;
		maxY = y + dy;
		}
	public void		setFromBox(BoundingBox box)
		{
		setBounds(box.x, box.y, box.dx, box.dy);
		}
	
	public final boolean		overlaps(LabelBounds other)
		{
		return overlaps(other, 0.0);
		}
	
	/**
	 * The distance enlarges every box of other on all sides. If other has no sub-rectangles, its
	 * overall box is enough.
	 */
	protected final boolean		overlaps(LabelBounds other, double distance)
		{
		// test if strictly outside main bounding box
		if (!intersects(other.minX - distance, other.minY - distance, other.maxX + distance, other.maxY + distance))
			{
			return false;
			}

		// 0 means "big bounding box declared", return true
		if (other.count == 0) return true;
			
		// for each retangles, do the same test
		int				j = 0;
		double[]		c = other.coords;
		
		for (int i = 0; i < other.count; i++)
			{
			if (intersects(c[j] - distance, c[j + 1] - distance, c[j + 2] + distance, c[j + 3] + distance))
				{
				return true;
				}
			
			j += 4;
			}
		
		// no overlap of big bounding box, no overlap of all "subrectangles"
		return false;
		}
	
	/**
	 * Closed intervals: boxes whose edges only touch count as intersecting. With sub-rectangles,
	 * at least one of them must be hit as well as the overall box.
	 */
	protected final boolean		intersects(double u1, double v1, double u2, double v2)
		{
		// Test the perfect case of no-intersection of boxes
		// very fast avoidance of intersection
		if ((u2 < minX) || (v2 < minY) || (u1 > maxX) || (v1 > maxY))
			{
			return false;
			}
		
		// 0 means "big bounding box declared", return true
		if (count == 0)
			{
			return true;
			}

		// for each retangles, do the same test
		int				j = 0;
		double[]		c = coords;
		
		for (int i = 0; i < count; i++)
			{
			if ((u2 >= c[j]) && (v2 >= c[j + 1]) && (u1 <= c[j + 2]) && (v1 <= c[j + 3]))
				{
				return true;
				}
			
			j += 4;
			}
		
		// no overlap of big bounding box, no overlap of all "subrectangles"
		return false;
		}
	
	///////////////////////////////////////////////////////
	// Object overloading
	///////////////////////////////////////////////////////
	@Override
	public String		toString()
		{
		String		s = minX + "," + minY + " " + maxX + " " + maxY + "\n";
		
		for (int i = 0; i < count; i++)
			{
			int			j = i * 4;
			
			s += "" + coords[j] + "," + coords[j + 1]
				+ "," + coords[j + 2] +	"," + coords[j + 3] + "\n";
			}
		
		return s;
		}
	
	// runtime pooling, 
	public final void release()
		{
		// The pool is static and shared, so both release and obtain lock it. Release an instance
		// once and stop using it; it is handed out again unchanged.
		synchronized (pool)
			{
			pool.add(this);
			}
		}
	
	// takes a LabelBounds from the pool or creates a new one
	public final static LabelBounds obtain()
		{
		synchronized (pool)
			{
			if (pool.size == 0)
				{			
				return new LabelBounds();
				}
			else
				{
				// Pops the last pooled instance and clears the slot. The instance still holds its
				// old bounds and rectangles until setBounds or setLabel resets them.
				LabelBounds		lb = (LabelBounds) pool.elements[--pool.size];
				pool.elements[pool.size] = null;
				return lb;
				}
			}
		}
	}
