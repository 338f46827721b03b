/*
 * Places a label along each run of a line geometry with its characters rotated to follow the path,
 * each character's centre lying on a circle around the previous one. drawLabel records the text,
 * metrics and geometry, optionally offsets the geometry sideways, and moves to the first run.
 * nextCandidate then tries runs in turn. placeLabel anchors the middle character at the run's
 * midpoint and extends both ways with placeGlyphs, which finds each next point through
 * findExitIndex and writes position, angle and background point through placeGlyph.
 */
package com.galrodor.map.geomap.layout.labeling.floatline;

import com.galrodor.map.geomap.geo.Angle;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.linework.LineOffsetter;
import com.galrodor.map.geomap.layout.labeling.LabelGenerator;
import com.galrodor.map.geomap.layout.labeling.TextLabel;
import com.galrodor.map.geomap.render.Color;
import com.galrodor.map.geomap.render.Painter;
import com.galrodor.map.geomap.render.TextFont;
import com.galrodor.map.geomap.render.ToggleState;
import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.map.geomap.sdf.SdfProperties;
import com.galrodor.sdf.SdfNode;

/**
 * Label generator which separates characters and make them float around geometry
 *
 */
public class LineLabelGeneratorFloat extends LabelGenerator {

	Color textColor;
	Color textBorderColor;
	Color backgroundColor;
	Color borderColor;
	double textBorderWidth = 0.15;
	Color textShadowColor;
	int textShadowXOffset = 1;
	int textShadowYOffset = 1;
	double labelShift = 0.0;
	/**
	 * Set by init only when labelShift is non-zero; drawLabel applies it to the geometry before
	 * the runs are walked.
	 */
	LineOffsetter labelShifter = null;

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
		backgroundColor = SdfProperties.getColorOrDefault(sdf, "backgroundColor", (Color) null);
		borderColor = SdfProperties.getColorOrDefault(sdf, "borderColor", (Color) null);
		labelShift = sdf.getDouble("labelShift", 0.0);

		if (labelShift != 0.0) {
			labelShifter = new LineOffsetter(labelShift);
		} else {
			labelShifter = null;
		}
	}

	public void setTextColor(Color clr) {
		// A null color falls back to black, matching the default in init.
		textColor = (clr != null) ? clr : Color.BLACK;
	}
	
	public void setTextBorderColor(Color clr) {
		textBorderColor = clr;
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
	int segmentEnd = 0, segmentStart = 0;

	/**
	 * Scratch points shared by every placement; placeLabel and placeGlyphs change pointA and
	 * direction in place.
	 */
	DoublePoint pointA = new DoublePoint();
	DoublePoint direction = new DoublePoint();
	DoublePoint tmpPointA = new DoublePoint();
	DoublePoint tmpPointB = new DoublePoint();

	double ascent = 0.0, descent = 0.0, borderWidthPx = 0.0;

	// initialize labeller for one geometry

	@Override
	public void drawLabel(ToggleState state, Painter painter, DoubleGeometry geometry, String text, TextFont font) {
		this.text = text;
		this.chars = text.toCharArray();
		this.font = font;
		this.painter = painter;
		this.state = state;
		this.geometry = geometry;

		painter.setFont(font);
		this.ascent = painter.getAscent();
		this.descent = painter.getDescent();
		// The border width scales with the font. FloatLineLabel passes it to setOffset; e.g.
		// ascent 20 with 0.15 gives 3.
		this.borderWidthPx = ascent * textBorderWidth;

		this.segmentStart = 0;

		// offset the geometry by the configured label shift
		if (labelShifter!=null) {
			// The offset distance is labelShift times half the line height: labelShift 1.0 with
			// ascent 12 and descent 4 gives 8.
			double ll = labelShift * (painter.getAscent() + painter.getDescent())/2;
			labelShifter.setOffsetDistance(ll);
			labelShifter.offsetGeometry(geometry);
		}
		
		nextSegment();
	}

	// prepare next segment to render

	protected void nextSegment() {
		segmentEnd = geometry.nextIndex(segmentStart, 2);
		if (segmentEnd >= geometry.size)
			return;
		segmentStart = geometry.nextPrimitive(segmentEnd + 1);
	}

	/**
	 * Walks vertices from startIndex toward endIndex, never visiting endIndex, until one lies
	 * farther than d from the centre. The segment from the previous point to that vertex is cut
	 * with the circle of radius d, and the crossing is read back from tmpPointA into cursor. dir
	 * becomes the unit vector from the centre to that vertex: for example, centre (0,0), d 10 and
	 * vertex (12,16) give dir (0.6,0.8). Returns -1 if the path ends within the circle.
	 */
	private int findExitIndex(DoublePoint cursor, DoublePoint dir, int startIndex, int endIndex, double cx, double cy, double d) {

		int iA = startIndex;
		double ax = cursor.x, ay = cursor.y;
		double bx, by;
		
		while (iA != endIndex) {
			bx = geometry.x[iA];
			by = geometry.y[iA];

			double dx = bx - cx;
			double dy = by - cy;
			
			double dd = Math.sqrt(dx*dx + dy*dy);
			if (dd > d) {
				tmpPointA.x = ax;
				tmpPointA.y = ay;
				
				tmpPointB.x = bx;
				tmpPointB.y = by;
				
				Angle.intersectCircle(cursor, d, tmpPointA, tmpPointB);

				cursor.x = tmpPointA.x;
				cursor.y = tmpPointA.y;
				
				dir.x = dx/dd;
				dir.y = dy/dd;
				
				return iA;
			}

			ax = bx;
			ay = by;
			if (iA > endIndex) {
				iA--;
			} else {
				iA++;
			}
		}

		return -1;
	}

	private void placeGlyph(FloatLineLabel label, int glyphIndex, DoublePoint cursor, DoublePoint dir, double w) {
		double o = - w / 2;
		// Moving back half the width along dir and (ascent-descent)/2 along the normal (-dy, dx)
		// centres the glyph. With dir (1,0), ascent 12 and descent 4, the baseline is at y+4 and
		// the glyph spans y-8 to y+8.
		double d = (ascent - descent) / 2;
		
		double dx = dir.x;
		double dy = dir.y;
		
		if (backgroundColor != null) {
			label.backgroundX[glyphIndex] = cursor.x;
			label.backgroundY[glyphIndex] = cursor.y;
		}
		
		label.glyphX[glyphIndex] = cursor.x + o * dx - d * dy;
		label.glyphY[glyphIndex] = cursor.y + o * dy + d * dx;
		// angle from the direction cosine via lookup table
		double ang = Angle.acosTable[256 + (int)(dx * 256.0)];
		// dx from -1 to 1 maps to table indices 0 to 512, so dx 0.5 gives 384. A negative dy
		// mirrors the angle into the other half of the full turn.
		label.glyphAngle[glyphIndex] = dy >= 0 ? ang : 6.283185307179586 - ang;
		
		double w2 = ascent / 2;
		// The bounds use a square of side ascent around the path point, not the glyph's own width.
		label.extend(cursor.x - w2, cursor.y - w2, ascent, ascent);
	}

	private boolean placeGlyphs(FloatLineLabel label, DoublePoint origin, DoublePoint dir, int startIndex, int endIndex, char startChar, int iStart, int iEnd) {
		double lastWidth = painter.charWidth(startChar), w;

		int segIndex = startIndex;
		
		for (int i = iStart; (i != iEnd);) {
			w = painter.charWidth(chars[i]);

			double dx = dir.x;
			double dy = dir.y;
			
			// The radius is half of both widths, so widths 8 and 10 put the next centre 9 along
			// the path.
			int iSegNew = findExitIndex(origin, dir, segIndex, endIndex, origin.x, origin.y, (w + lastWidth) / 2);
			if (iSegNew < 0)
				return false;

			// maintain direction
			if (i > iEnd) {
				// findExitIndex points dir along the walk; the left branch walks backwards, so dir
				// is reversed to keep the reading direction.
				dir.x = -dir.x;
				dir.y = -dir.y;
			}

			// A negative dot product means the direction turned by more than 90 degrees since the
			// previous character.
			if (dx*dir.x + dy*dir.y < 0) {	// fail on sudden direction change
				return false;
			}

			placeGlyph(label, i, origin, dir, w);
			lastWidth = w;
			segIndex = iSegNew;

			if (i > iEnd) {
				i--;
			} else {
				i++;
			}
		}

		return true;
	}

	// estimate something like centre

	private int locateMidpoint(DoublePoint pos, DoublePoint dir) {
		double len = Angle.pathLength(geometry, segmentEnd, segmentStart);
		return Angle.locatePointAtDistance(geometry, segmentEnd, segmentStart, len * 0.5, pos, dir);
	}

	// true if the direction points to the left

	private boolean isNegative(double dx, double dy) {
		return dx < 0;
	}

	// place label one attempt

	private boolean placeLabel(FloatLineLabel label) {
		label.bind(text, chars, this, font);
		int i = chars.length / 2;

		int iSeg = locateMidpoint(pointA, direction);
		double x2 = pointA.x, y2 = pointA.y;

		// keep direction pointing to the right
		boolean flip = isNegative(direction.x, direction.y);
		// Only dx is checked, so a vertical direction is kept as it is.
		if (flip) {
			direction.x = -direction.x;
			direction.y = -direction.y;
		}
		
		double w = painter.charWidth(chars[i]);
		// Saved because the left branch rewrites pointA and direction in place; the right branch
		// restores both.
		double dx2 = direction.x, dy2 = direction.y;
		placeGlyph(label, i, pointA, direction, w);

		// Branch left
		if (i > 0) {
			// Without flip, earlier characters walk back from iSeg to segmentEnd and later ones
			// walk forward from iSeg+1 toward segmentStart; flip swaps these.
			int indexA = flip ? iSeg + 1 : iSeg, indexB = flip ? segmentStart : segmentEnd - 1;

			if (!placeGlyphs(label, pointA, direction, indexA, indexB, chars[i], i - 1, -1)) {
				return false;
			}
		}

		// Branch right
		if (i < chars.length - 1) {
			pointA.x = x2;
			pointA.y = y2;
			direction.x = dx2;
			direction.y = dy2;

			int indexA = flip ? iSeg : iSeg + 1, indexB = flip ? segmentEnd - 1 : segmentStart;
			if (!placeGlyphs(label, pointA, direction, indexA, indexB, chars[i], i + 1, chars.length)) {
				return false;
			}
		}

		return true;
	}

	// generate candidate on demand

	@Override
	public TextLabel nextCandidate(TextLabel candidate) {
		FloatLineLabel label;

		if (candidate instanceof FloatLineLabel) {
			label = (FloatLineLabel) candidate;
		} else {
			candidate = label = new FloatLineLabel();
		}

		while (segmentEnd < geometry.size) {
			boolean placed = placeLabel(label);
			// The run advances whether or not placement worked, so the next call tries the
			// following run. A null return means every run was tried.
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
