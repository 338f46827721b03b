/*
 * Places a label along each run of a line geometry with its characters upright, so that each
 * character's box is left where the path crosses the box edge. drawLabel stores the text, font
 * metrics and geometry and moves to the first run, so it must come before nextCandidate. Each
 * nextCandidate call tries runs in turn until placeLabel succeeds. placeLabel puts the middle
 * character at the run's midpoint and grows outwards both ways with placeGlyphs, which steps along
 * the path through findExitIndex and records positions via placeGlyph.
 */
package com.galrodor.map.geomap.layout.labeling.floatline;

import com.galrodor.map.geomap.geo.Angle;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.layout.labeling.LabelGenerator;
import com.galrodor.map.geomap.layout.labeling.TextLabel;
import com.galrodor.map.geomap.render.Color;
import com.galrodor.map.geomap.render.Painter;
import com.galrodor.map.geomap.render.TextFont;
import com.galrodor.map.geomap.render.ToggleState;
import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.map.geomap.sdf.SdfProperties;
import com.galrodor.sdf.SdfNode;

public class LineLabelGeneratorBlock extends LabelGenerator {

	Color textColor;
	Color textBorderColor;
	double textBorderWidth;
	Color textShadowColor;
	int textShadowXOffset = 1, textShadowYOffset = 1;
	
	/**
     * Initializer function. Load parameters from SDF.
     */
	@Override
	public void init(SdfNode sdf, ResourceSource source) {
        super.init(sdf, source);

		textColor = SdfProperties.getColorOrDefault(sdf, "textColor", Color.BLACK);
		textBorderColor = SdfProperties.getColorOrDefault(sdf, "textBorderColor", (Color) null);
		textBorderWidth = sdf.getDouble("textBorderWidth", 0.15);
		textShadowColor = SdfProperties.getColorOrDefault(sdf, "textShadowColor", (Color) null);
		textShadowXOffset = sdf.getInt("textShadowXOffset", 1);
		textShadowYOffset = sdf.getInt("textShadowYOffset", 1);
	}

	@Override
	public boolean isAllowed(String objectGroup) {
	    return super.isAllowed(objectGroup);
	}

	// label being candidate rendered

	String text = null;
	char[] chars;
	TextFont font;	
	ToggleState state;
	Painter painter;
	DoubleGeometry geometry;
	/**
	 * After nextSegment, the run in use spans vertex segmentEnd up to, but not including,
	 * segmentStart.
	 */
	int segmentEnd = 0, segmentStart = 0;
		
	DoublePoint point = new DoublePoint();
	
	double ascent = 0.0, descent = 0.0, lineHeight = 0.0, borderWidthPx = 0.0;
		
	// initialize labeller for one geometry
	
	@Override
	public void drawLabel(ToggleState state, Painter painter, DoubleGeometry geometry, String text, TextFont font) {
		this.text = text;
		this.chars = text.toCharArray();
		this.font = font;
		this.painter = painter;
		this.state = state;
		this.geometry = geometry;
		this.segmentStart = 0;
				
		painter.setFont(font);
		this.ascent = painter.getAscent();
		this.descent = painter.getDescent();
		this.lineHeight = ascent + descent;
		// The border width scales with the font: the default 0.15 with an ascent of 20 gives 3.
		// BlockLineLabel copies this value at bind.
		this.borderWidthPx = textBorderWidth * this.ascent;
		
		nextSegment();
	}
	
	// prepare next segment to render

	protected void nextSegment() {
		// Once segmentEnd reaches geometry.size, no run is left and the loop in nextCandidate
		// stops. Otherwise segmentStart moves to the next primitive after segmentEnd.
		segmentEnd = geometry.nextIndex(segmentStart, 2);
		if (segmentEnd >= geometry.size) return;
		segmentStart = geometry.nextPrimitive(segmentEnd+1);
	}
	
	/**
	 * Walks vertices from startIndex toward endIndex, downward when startIndex is larger, and
	 * never visits endIndex itself. For a vertex outside the box, the segment from the previous
	 * point (first the cursor) is cut at each crossed box edge in turn. If a crossing lies along
	 * that box side, the cursor moves there and the vertex index is returned, so the next search
	 * resumes from it. Returns -1 if the path ends inside the box.
	 */
	private int findExitIndex(DoublePoint cursor, int startIndex, int endIndex, double minX, double minY, double maxX, double maxY) {

		int iA = startIndex;
		double ax = cursor.x, ay = cursor.y;
        double bx, by;

        while (iA != endIndex) {
			bx = geometry.x[iA];
			by = geometry.y[iA];
			
			if (bx < minX) {
				cursor.x = minX;
				cursor.y = ay + (by - ay) * (minX - ax) / (bx - ax);
				if (cursor.y >= minY && cursor.y <= maxY) {
					return iA;
				}
			}
			if (bx > maxX) {
				cursor.x = maxX;
				cursor.y = ay + (by - ay) * (maxX - ax) / (bx - ax);
				if (cursor.y >= minY && cursor.y <= maxY) {			
					return iA;
				}
			}
			if (by < minY) {
				cursor.x = ax + (bx - ax) * (minY - ay) / (by - ay);
				cursor.y = minY;
				if (cursor.x >= minX && cursor.x <= maxX) {
					return iA;
				}
			}
			if (by > maxY) {
				cursor.x = ax + (bx - ax) * (maxY - ay) / (by - ay);
				cursor.y = maxY;
				if (cursor.x >= minX && cursor.x <= maxX) {
					return iA;
				}
			}

			ax = bx; ay = by;
			if (iA > endIndex) {
				iA--;
			}
			else {
				iA++;
			}
        }

        return -1;
	}
	
	private void placeGlyph(BlockLineLabel label, int glyphIndex, double x, double y) {
		double w = painter.charWidth(chars[glyphIndex]);
		
		// Centres the text box on the point. For example, ascent 12 and descent 4 give lineHeight
		// 16 and a baseline at y+4, so the glyph spans y-8 to y+8.
		label.glyphX[glyphIndex] = x - w / 2;
		label.glyphY[glyphIndex] = y + lineHeight / 2 - descent;
		
		label.extend(x - w / 2, y - lineHeight / 2, w, lineHeight);
	}
	
	private boolean placeGlyphs(BlockLineLabel label, DoublePoint cursor, int startIndex, int endIndex, char startChar, int i, int iEnd) {
		double lastWidth = painter.charWidth(startChar), w;

		int segIndex = startIndex;

		while (i != iEnd) {
			w = painter.charWidth(chars[i]);
			// The box reaches half of both widths to each side and ascent up and down. For
			// example, widths 8 and 10 give a step of 9 when the path leaves through a side.
			double dd = (lastWidth + w) / 2;

	        int iSegNew = findExitIndex(cursor, segIndex, endIndex, cursor.x - dd, cursor.y - ascent, cursor.x + dd, cursor.y + ascent);

	        if (iSegNew < 0) return false;
	        
			placeGlyph(label, i, cursor.x, cursor.y);
			
			lastWidth = w;
			segIndex = iSegNew;

			if (i > iEnd)
				i--;
			else
				i++;
		}
		
		return true;
	}
	
	// estimate something like centre

	private int locateMidpoint(DoublePoint pos) {
		double len = Angle.pathLength(geometry, segmentEnd, segmentStart);
        return Angle.locatePointAtDistance(geometry, segmentEnd, segmentStart, len * 0.5, pos, null);
	}
	
	// true if the direction points to the left

	private boolean isNegative(double dx, double dy) {
		return dx < 0;
	}

	// place label one attempt

	private boolean placeLabel(BlockLineLabel label) {
		label.bind(text, chars, this, font);
		int i = chars.length / 2;
		
        DoublePoint pt = point;
        int iSeg = locateMidpoint(pt);
        double x2 = pt.x, y2 = pt.y;

        placeGlyph(label, i, x2, y2);

        // Only the sign of dx decides the flip, so a run heading left swaps which way each branch
        // walks and the text still reads left to right.
        boolean flip = isNegative(geometry.x[iSeg+1] - geometry.x[iSeg], geometry.y[iSeg+1] - geometry.y[iSeg]); 
        
        if (i > 0) {
            // Without flip, earlier characters walk back from iSeg to segmentEnd and later ones
            // walk forward from iSeg+1 toward segmentStart; flip swaps the two.
            int indexA = flip ? iSeg+1 : iSeg, indexB = flip ? segmentStart : segmentEnd - 1;

            if (!placeGlyphs(label, pt, indexA, indexB, chars[i], i-1, -1)) {
        		return false;
        	}
        }

        if (i < chars.length - 1) {

    		// The left branch moved the shared point, so the right branch restarts from the
    		// midpoint.
    		pt.x = x2;
    		pt.y = y2;
    	
            int indexA = flip ? iSeg : iSeg + 1, indexB = flip ? segmentEnd - 1 : segmentStart;
            
            if (!placeGlyphs(label, pt, indexA, indexB, chars[i], i+1, chars.length)) {
        		return false;
        	}
        }
				
		return true;
	}
	
	// generate candidate on demand
	
	@Override
	public TextLabel nextCandidate(TextLabel candidate) {
		BlockLineLabel label;
		
		if (candidate instanceof BlockLineLabel) {
			label = (BlockLineLabel) candidate;
		}
		else {
			candidate = label = new BlockLineLabel();
		}
		
		while (segmentEnd < geometry.size) {
			boolean placed = placeLabel(label);
			// The run advances whether or not placement worked, so the next call continues with
			// the following run. A null return means every run was tried.
			nextSegment();

			if (placed) {
				return label;
			}
		}
		
		return null;
	}

	@Override
	public void finish() {
	}
}
