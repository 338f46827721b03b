package com.galrodor.map.geomap.layout.labeling;

import com.galrodor.map.geomap.util.list.ObjectList;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.render.Painter;

/**
 * Greedy placement: every accepted label becomes an obstacle for later ones, so the order of
 * tryPlace calls decides which labels win.
 */
public class LabelMatcher
	{
	///////////////////////////////////////////////////
	// Internal members
	///////////////////////////////////////////////////
	
	// objects in these two lists have to implement: minX,minY and maxX,maxY, and overlap method:
	// LabelBounds does implement it
	private ObjectList			fixedConstraints = new ObjectList();
	protected ObjectList		labels = new ObjectList();
	
	private BoundingBox			bounds = null;
	
	private TextLabel			lastLabel = null;
	
	// number of checked labels
	int		placedCount = 0;
	
	///////////////////////////////////////////////////
	// Construction
	///////////////////////////////////////////////////

	public LabelMatcher()
		{
		clear();
		}
	
	
	/**
	 * Fixed constraints go back to the LabelBounds pool and must not be used after this. Placed
	 * labels are only dropped from the list.
	 */
	public void	clear()
		{
		// release all LabelBounds
		int							count = fixedConstraints.size;
		
		for (int i = 0; i < count; i++)
			{
			((LabelBounds) fixedConstraints.elements[i]).release();
			}
		
		// clear all lists
		labels.clear();
		fixedConstraints.clear();
		}
	
	public void		setBounds(BoundingBox bounds)
		{
		this.bounds = bounds;
		}
		
	///////////////////////////////////////////////////
	// complex matching problem solving
	///////////////////////////////////////////////////
	/**
	* Return true if the label can be placed without overlaping previous setted labels or given fixed Constraints
	*
	*/
	public boolean	canPlace(TextLabel label)
		{
		// increment the number of checked labels
		placedCount++;
		
		// test bounding box
		if (bounds != null)
			{
			// The label must lie entirely inside bounds; touching the edge is allowed.
			if (label.minX < bounds.x || label.minY < bounds.y ||
				label.maxX > bounds.x + bounds.dx || label.maxY > bounds.y + bounds.dy)
				{
				return false;
				}
			}
		
		double minX = label.minX, minY = label.minY, maxX = label.maxX, maxY = label.maxY;
		
		// test if label overlaps with a fixed constraint 
		int									count = fixedConstraints.size;
		Object[]							elements = fixedConstraints.elements;
		for (int i = 0; i < count; i++)
			{
			LabelBounds c = (LabelBounds) elements[i];
			
			// Cheap rejection on the overall boxes before the detailed test.
			if (minX > c.maxX || minY > c.maxY || c.minX > maxX || c.minY > maxY)
				{
				continue;
				}
			
		    // When neither has sub-rectangles, the overall boxes already intersect here, so
		    // overlaps is skipped.
		    if ((label.count == 0 && c.count == 0) || label.overlaps(c))
				return false;
			}
		
		// test if label overlaps with a precedent laid label
		count = labels.size;
		elements = labels.elements;
		// Labels compare distances by object identity; null means a plain overlap test with no
		// margin.
		LabelDistances						distances = label.distances;

		// no distances defined: plain overlap test
		if (distances == null)
			{
			for (int i = 0; i < count; i++)
				{
				TextLabel l = (TextLabel) elements[i];
				if (minX > l.maxX || minY > l.maxY || l.minX > maxX || l.minY > maxY)
					continue;
				
			    if ((label.count == 0 && l.count == 0) || label.overlaps(l))
					return false;
				}
			}

		// plugin distances
		else
			{
			double								distance = 0.;
			for (int i = 0; i < count; i++)
				{
				TextLabel		l = (TextLabel) elements[i];
				
				// not from the same generator: use inter-generator distance
				if (label.distances != l.distances)
					distance = distances.otherDistance;

				// same generator: 2 alternatives
				else
					{
					// same label
					if (label.text != null && label.text.equals(l.text))
						distance = distances.sameGeneratorSameLabelDistance;

					// different label
					else
						distance = distances.sameGeneratorDistance;
					}
					
				// Every box is widened by distance on each side. For example, with distance 5, a
				// candidate at minX 100 against a label ending at maxX 96 is still tested, since
				// 100 > 101 is false.
				if (minX > l.maxX + distance || minY > l.maxY + distance || l.minX > maxX + distance || l.minY > maxY + distance)
					continue;
				
			    if ((label.count == 0 && l.count == 0) || label.overlaps(l, distance))
					return false;
				}
			}

		// no mutual overlapping case...
		return true;
		}

	/**
	* this function add a fixedConstraint
	*
	*/
	public void			addConstraint(LabelBounds constraint)
		{
		fixedConstraints.add(constraint);
		}
	
	/**
	* add a label to be compared with
	*
	*/
	public void		addLabel(TextLabel label)
		{
		labels.add(label);
		}

	///////////////////////////////////////////////
	// Computing
	///////////////////////////////////////////////
	/**
	* Set this generator to be tried to put into the matching class
	* 
	* get all label candidates to the labelling algorithm and look if they can be place integrally
	*
	*/
	public boolean tryPlace(LabelGenerator generator)
		{
		TextLabel		label;
		
		// The previous candidate is passed back to get the next one. On acceptance lastLabel is
		// cleared, so the next generator starts from its first candidate.
		while ((label = generator.nextCandidate(lastLabel)) != null)
			{
			lastLabel = label;
			
			if (canPlace(label))
				{
				// accept the label
				addLabel(label);
				lastLabel = null;
				generator.finish();
				return true;
				}
			}
		
		// finish runs on both paths.
		lastLabel = null;
		generator.finish();
		return false;
		}

	/**
	* this function shows every placed label
	*
	*/
	public void		draw(Painter iPainter)
		{
		placedCount = 0;
		
		for (int i = 0; i < labels.size; i++)
			{
			((TextLabel)labels.elements[i]).draw(iPainter);
			}
		}
	
	///////////////////////////////////////////////
	// Object overloading
	///////////////////////////////////////////////
	@Override
	public String		toString()
		{
		String				s = "LabelMatcher:\n";
		
		s += "  labels=" + labels + "\n";
		s += "  constraints=" + fixedConstraints;
		
		return s;
		}
	}
