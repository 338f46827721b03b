package com.galrodor.map.geomap.layout.labeling;

import com.galrodor.map.geomap.render.Painter;

/**
*
* Stores the plot information of a text label
*
*/
public abstract class TextLabel extends LabelBounds
	{
	///////////////////////////////////////////////////////
	// Private structures and members
	///////////////////////////////////////////////////////
	// text style metadata, not plotted, but usefull for further information geometrical use
	protected String			text = null;
	/**
	 * LabelMatcher reads this as the label's distances and compares it by identity; null means a
	 * plain overlap test.
	 */
	protected LabelDistances	distances = null;
	
	// priority of label used to place labels
	protected double			priority = 0.;
	
	///////////////////////////////////////////////////////
	// Init
	///////////////////////////////////////////////////////
	public void		setLabel(String text, LabelDistances distances)
		{
		// Count goes back to 0, so a reused label starts without sub-rectangles, and its first
		// extend reinitialises the bounds.
		super.reset();
		this.text = text;
		this.distances = distances;
		}
		
	/**
	* this function sets the label priority
	*
	*/
	public void setPriority(double priority)
		{
		this.priority = priority;
		}
	
	///////////////////////////////////////////////////////
	// Graphics
	///////////////////////////////////////////////////////
	/**
	* this function is used to put the collision boxes of the labelMatching class
	*
	*/
	public abstract void		draw(Painter iPainter);
	
	///////////////////////////////////////////////////////
	// Object overloading
	///////////////////////////////////////////////////////
	@Override
	public String		toString()
		{
		String		s = "\"" + text + "\" (" + priority + ")\n";
		
		s += super.toString();
		
		return s;
		}
	}
