package com.galrodor.map.geomap.layout.labeling;

import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.layout.street.transform.MapTransform;
import com.galrodor.map.geomap.render.Painter;
import com.galrodor.map.geomap.render.TextFont;
import com.galrodor.map.geomap.render.ToggleState;
import com.galrodor.map.geomap.sdf.SdfInitializable;
import com.galrodor.sdf.SdfNode;
import com.galrodor.sdf.util.PooledTokenizer;
import com.galrodor.sdf.util.WildcardPattern;

import java.util.Vector;

/**
 * <code>LabelGenerator</code> is an abstract class declaring interfaces to generate label candidates and draw them into the map.
 * It holds the distances kept between labels.
 * 
 */
public abstract class LabelGenerator extends LabelDistances implements SdfInitializable
	{
	// prohibit label. Contains wildcard-based pattern
	protected Vector				excludes = new Vector();

	protected boolean						suppressed = false;

	// font config
	protected FontTable			fontTable;


	///////////////////////////////////////////////
	// Config, init, constructor
	///////////////////////////////////////////////

	public void	init(SdfNode config, ResourceSource context)
		{
		// extern configuration
		String			excludeString = config.getString("excludeLabel", (String) null);
		
		// excludeLabel is a comma-separated list with one wildcard pattern per token. The list is
		// never cleared, so patterns add up if init runs again.
		if (excludeString != null)
			{
			// interpret the WildcardPatterns
			PooledTokenizer		t = PooledTokenizer.obtain();
			
			t.reset(excludeString, ",");
			while (t.hasMoreTokens())
				{
				WildcardPattern		pattern = new WildcardPattern(t.nextToken());
				excludes.addElement(pattern);
				}
			
			// Returns the pooled tokenizer; it must not be used after this.
			t.recycle();
			}
		
		// distances between labels
		sameGeneratorSameLabelDistance = config.getDouble("sameGeneratorSameLabelDistance", 0.);
		// All distances default to 0, which still rejects labels whose edges touch. duplicateLabel
		// false sets the same-label distance to Double.MAX_VALUE, so a second label with the same
		// text and the same distances object is rejected wherever it lies.
		sameGeneratorDistance = config.getDouble("sameGeneratorDistance", 0.);
		otherDistance = config.getDouble("otherDistance", 0.);
		
		// label avoidance
		if (!config.getBoolean("duplicateLabel", true))
			sameGeneratorSameLabelDistance = Double.MAX_VALUE;

		// The font comes from fontList, fontAuto or font, in that order.
		fontTable = new FontTable(config);
		}
	
	/**
	 * Replaces any configured table with one font that has no size or scale limits.
	 */
	public void setFont(TextFont font)
		{
		this.fontTable = new FontTable();
		fontTable.setFont(font);
		}
	
	/**
	* check if this term match one of the excludes wildcards
	*
	*/
	public boolean		isAllowed(String s)
		{
		// With no patterns every string is allowed.
		for (int i = 0; i < excludes.size(); i++)
			{
			WildcardPattern		pattern = (WildcardPattern) excludes.elementAt(i);
			
			if (pattern.matches(s))
				{
				return false;
				}
			}
			
		return true;
		}

	//////////////////////////////////////////////////////////////////////////////////
	// Label placement helping
	//////////////////////////////////////////////////////////////////////////////////

	/**
	* Selects a font for the given size and draws the label on the geometry.
	*
	*/
	public void place(ToggleState state, Painter painter, MapTransform transform, DoubleGeometry geometry, String proposedLabel, double size)
		{
		// select the font for this size; null means the label is not drawn
		TextFont			font = fontTable.selectFont(size, transform);

		// A null font means no entry accepts this size and scale, so the label is skipped.
		if (font != null)
			{
			// draw the label at the good size
			drawLabel(state, painter, geometry, proposedLabel, font);
			}
		}

	protected abstract void drawLabel(ToggleState state, Painter painter, DoubleGeometry geometry, String proposedLabel, TextFont font);

	///////////////////////////////////////////////////////////
	// Candidates
	///////////////////////////////////////////////////////////
	/**
	* Returns the next label candidate after the given one, or null when there are no more.
	*
	*/
	public abstract TextLabel nextCandidate(TextLabel lastcandidate);

	/**
	* clear the generator 
	*
	*/
	public abstract void finish();


	///////////////////////////////////////////////////////
	// nothing to release by default
	///////////////////////////////////////////////////////
	public void	dispose()
		{
		}
	}
