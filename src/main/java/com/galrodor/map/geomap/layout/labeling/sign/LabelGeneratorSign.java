/*
 * Generates candidate placements for sign-style text labels, where text sits centred on an anchor
 * inside an optional box. init reads styling and a list of candidate positions from a
 * configuration node. For each label, drawLabel must be called first to store the text, font,
 * geometry and clip bounds and to measure the box; nextCandidate is then called repeatedly until
 * it returns null. Each call pulls the next point from nextPoint, which walks the geometry one
 * primitive at a time and fills pointBuffer through resamplePath, samplePoints or placeCandidates,
 * depending on the primitive type. Measurements and iteration cursors for the current label live
 * in instance fields, so a generator works on one label at a time.
 */
package com.galrodor.map.geomap.layout.labeling.sign;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.DoublePointBuffer;
import com.galrodor.map.geomap.geo.Point2;
import com.galrodor.map.geomap.layout.labeling.FontTable;
import com.galrodor.map.geomap.layout.labeling.LabelGenerator;
import com.galrodor.map.geomap.layout.labeling.TextLabel;
import com.galrodor.map.geomap.render.Color;
import com.galrodor.map.geomap.render.Painter;
import com.galrodor.map.geomap.render.TextFont;
import com.galrodor.map.geomap.render.ToggleState;
import com.galrodor.map.geomap.sdf.SdfProperties;
import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.sdf.SdfNode;
import com.galrodor.sdf.util.PooledTokenizer;

import java.util.Vector;

public class LabelGeneratorSign extends LabelGenerator {
	FontTable layout;

	Color textColor;
	Color textBorderColor;
	/**
	 * Fraction of the font ascent used as the text halo width in measureLabel; with ascent 10 the
	 * default gives 1.5.
	 */
	double textBorderWidth = 0.15;
	Color textShadowColor;
	/**
	 * Added to the text position when the shadow is drawn; they only matter when textShadowColor
	 * is set.
	 */
	int textShadowXOffset = 1, textShadowYOffset = 1;
	Color backgroundColor;
	Color borderColor;
	double borderWidth = 1;
	/**
	 * CandidatePosition entries in configuration order; placeCandidates emits one candidate point
	 * per entry, in this order.
	 */
	Vector positions = new Vector();
	Point2 roundOff;
	/**
	 * Lower bound on box width; narrower text is centred in the wider box, because the text offset
	 * uses the text width while the box offset uses the box width.
	 */
	double minWidth;
	/**
	 * When true and the painter implements ViewListener, SignLabel draws in box-local coordinates.
	 */
	boolean enable3D = true;

	/**
	 * When true, nextCandidate shifts each accepted point so that the whole box stays inside the
	 * bounds.
	 */
	boolean flexibleLabels = false;

	@Override
	public void init(SdfNode node, ResourceSource source) {
		// Any failure, including the checked exceptions thrown below, is rethrown unchanged
		// through sneakyThrow, because the overridden signature declares none.
		try {
			super.init(node, source);

			layout = new FontTable(node);

			textColor = SdfProperties.getColorOrDefault(node, "textColor", Color.BLACK);
			textBorderColor = SdfProperties.getColorOrDefault(node, "textBorderColor", (Color)null);
			// The halo width is only used with a halo color, so the key is read only then.
			if (textBorderColor != null)
				textBorderWidth = node.getDouble("textBorderWidth", 0.15);
			textShadowColor = SdfProperties.getColorOrDefault(node, "textShadowColor", (Color)null);
			if (textShadowColor != null) {
				textShadowXOffset = node.getInt("textShadowXOffset", 1);
				textShadowYOffset = node.getInt("textShadowYOffset", 1);
			}
			backgroundColor = SdfProperties.getColorOrDefault(node, "backgroundColor", (Color)null);
			borderColor = SdfProperties.getColorOrDefault(node, "borderColor", (Color)null);
			// Without a border color, borderWidth keeps its field default of 1 rather than this
			// key's default of 0.
			if (borderColor != null)
				borderWidth = node.getDouble("borderWidth", 0);
			roundOff = SdfProperties.getOffsetOrDefault(node, "roundOff", new Point2(0, 0));
			minWidth = node.getDouble("minWidth", 0);
			enable3D = node.getBoolean("enable3D", true);
			flexibleLabels = node.getBoolean("flexibleLabels", false);

			// The value is a flat list of triples 'offsetX offsetY direction', split on whitespace
			// or commas; for example '0,5,north 5,0,east' adds two positions. Without the key, a
			// single zero-offset centre position is used.
			String str = node.getString("positioning", (String)null);
			if (str == null)
				addPosition(0, 0, SignLabel.CENTER);
			else {
				PooledTokenizer tok = PooledTokenizer.obtain();
				tok.reset(str, "\t\n\r\f ,");
				try {
					while (tok.hasMoreTokens()) {
						double ox = Double.valueOf(tok.nextToken()).doubleValue();
						// An incomplete trailing triple is dropped without error.
						if (! tok.hasMoreTokens())
							break;
						double oy = Double.valueOf(tok.nextToken()).doubleValue();
						if (! tok.hasMoreTokens())
							break;
						int alignment;
						String dir = tok.nextToken();
						if (dir.equals("north"))
							alignment = SignLabel.NORTH;
						else if (dir.equals("northwest"))
							alignment = SignLabel.NORTHWEST;
						else if (dir.equals("northeast"))
							alignment = SignLabel.NORTHEAST;
						else if (dir.equals("west"))
							alignment = SignLabel.WEST;
						else if (dir.equals("east"))
							alignment = SignLabel.EAST;
						else if (dir.equals("southeast"))
							alignment = SignLabel.SOUTHEAST;
						else if (dir.equals("southwest"))
							alignment = SignLabel.SOUTHWEST;
						else if (dir.equals("south"))
							alignment = SignLabel.SOUTH;
						else if (dir.equals("center"))
							alignment = SignLabel.CENTER;
						else {
							// The pooled tokenizer is handed back on every exit path: here, after
							// the loop, and on a number parse failure.
							tok.recycle();
							throw new Exception("Unknown alignment: "+dir);
						}

						addPosition(ox, oy, alignment);
					}
					tok.recycle();
				}
				catch (NumberFormatException e) {
					tok.recycle();
					// A NumberFormatException from Double.valueOf becomes a message that quotes
					// the whole positioning string.
					throw new Exception("Could not parse valid positions '"+str+"'");
				}
			}
		}
		catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public void setTextColor(Color col) {
		// Null falls back to black, so textColor is never left null by this setter.
		textColor = (col != null) ? col : Color.BLACK;
	}

	public void setTextBorderColor(Color col) {
		textBorderColor = col;
	}

	@Override
	public boolean isAllowed(String feature) {
		return ( super.isAllowed(feature) );
	}

	/**
	 * Appends rather than replaces; placeCandidates interprets dx and dy according to the
	 * alignment.
	 */
	public void addPosition(double dx, double dy, int alignment) {
		CandidatePosition cp = new CandidatePosition();
		cp.alignment = alignment;
		cp.offsetX = dx;
		cp.offsetY = dy;
		positions.addElement(cp);
	}

	/**
	 * Per-label state written by drawLabel and measureLabel and read by nextCandidate,
	 * placeCandidates and keepInside.
	 */
	Painter textMetrics = null;
	ToggleState graphics = null;
	String text;
	/**
	 * Box and text offsets are relative to the anchor point, which is the centre of the box.
	 */
	double boxOffsetX, boxOffsetY, boxWidth, boxHeight;
	double textOffsetX, textOffsetY, borderStrokeWidth;
	TextFont font;


	/**
	 * Clip rectangle taken from the painter; nextCandidate skips points that fall outside it.
	 */
	BoundingBox bounds = null;
	@Override
	public void drawLabel(
		ToggleState graphics, Painter textMetrics, DoubleGeometry geo,
		String str, TextFont chosenFont
	) {
		text = str;
		bounds = textMetrics.getBounds();
		font = chosenFont;
		geometry = geo;
		this.textMetrics = textMetrics;
		this.graphics = graphics;
		// Clearing the buffer and both cursors restarts candidate iteration at the first primitive
		// of the new geometry.
		pointBuffer.clear();
		primitiveIndex = 0;
		bufferIndex = 0;

		// Must run here, because placeCandidates and keepInside use the box size during
		// nextCandidate.
		measureLabel();
	}

	/**
	 * Example: with ascent 10, descent 3, text width 40 and minWidth 0, the box is 40 by 13 with
	 * its corner at (-20, -6.5), and the text sits at (-20, 3.5). With a border or background the
	 * box becomes 44 by 15 at (-22, -7.5).
	 */
	private void measureLabel() {
		textMetrics.setFont(font);
		double ascent = textMetrics.getAscent();
		double descent = textMetrics.getDescent();
		borderStrokeWidth = ascent * textBorderWidth;
		double w = textMetrics.stringWidth(text);
		boxWidth = minWidth > w ? minWidth : w;
		boxHeight = ascent + descent;
		textOffsetX = -(w / 2);
		textOffsetY = boxHeight / 2 - descent;
		boxOffsetX = -(boxWidth / 2);
		boxOffsetY = -(boxHeight / 2);
		// A border or background adds 2 units of padding on the left and right and 1 on the top
		// and bottom.
		if (borderColor != null || backgroundColor != null) {
			boxOffsetX -= 2;
			boxOffsetY -= 1;
			boxWidth += 4;
			boxHeight +=  2;
		}
	}

	@Override
	public TextLabel nextCandidate(TextLabel prev) {

		SignLabel lbl;
		do {
			// Points outside bounds are skipped; null is returned once the geometry is exhausted,
			// which ends the caller's candidate loop.
			if (! nextPoint(point))
				return null;
		} while (! bounds.contains(point.x, point.y));
		// keepInside runs before pixel snapping; snapping moves a coordinate by at most half a
		// unit, which the 1-unit margin in keepInside absorbs.
		if (flexibleLabels)
			keepInside(point);
		// Put points at the midpoint of a pixel
		point.x = Math.floor(point.x) + 0.5;
		point.y = Math.floor(point.y) + 0.5;

		// A previous SignLabel is reused and every field below is overwritten; other label types
		// get a fresh SignLabel.
		if (prev != null && prev instanceof SignLabel)
			lbl = (SignLabel)prev;
		else
			lbl = new SignLabel();

		lbl.setLabel(text, this);
		lbl.anchorX = point.x;
		lbl.anchorY = point.y;
		lbl.setPriority(point.y);
		lbl.font = font;
		lbl.labelX = point.x + textOffsetX;
		lbl.labelY = point.y + textOffsetY;
		lbl.strokeWidth = borderStrokeWidth;
		lbl.insetX = point.x + boxOffsetX;
		lbl.insetY = point.y + boxOffsetY;
		lbl.boxWidth = boxWidth;
		lbl.boxHeight = boxHeight;
		lbl.borderWidth = borderWidth;
		// The bounds are the padded box, not the text extent.
		lbl.setBounds(lbl.insetX, lbl.insetY, lbl.boxWidth, lbl.boxHeight);
		return lbl;
	}

	/**
	 * Moves the point so the box sits at least 1 unit inside bounds on each side. Right and bottom
	 * are checked after left and top, so a box larger than the bounds ends up against the right or
	 * bottom edge. Example: with bounds.x 0, boxOffsetX -22 and point.x 10, the box starts at -12,
	 * so point.x becomes 23 and the box starts at 1.
	 */
	protected void keepInside(DoublePoint point) {
		if (point.x + boxOffsetX < bounds.x)
			point.x = bounds.x - boxOffsetX + 1;

		if (point.y + boxOffsetY < bounds.y)
			point.y = bounds.y - boxOffsetY + 1;

		if (point.x + boxOffsetX + boxWidth > bounds.x + bounds.dx)
			point.x = bounds.x + bounds.dx - boxOffsetX - boxWidth - 1;

		if (point.y + boxOffsetY + boxHeight > bounds.y + bounds.dy)
			point.y = (bounds.y + bounds.dy) - boxOffsetY - boxHeight - 1;
	}


	/**
	 * Iteration cursor over the current geometry: primitiveIndex is the next primitive to expand,
	 * and pointBuffer with bufferIndex holds the candidate points produced by the last expanded
	 * primitive.
	 */
	DoubleGeometry geometry = null;
	int primitiveIndex = 0;
	DoublePoint point = new DoublePoint();
	DoublePointBuffer pointBuffer = new DoublePointBuffer();
	int bufferIndex = 0;

	/**
	 * Buffered points are returned first, and the next primitive is expanded only when the buffer
	 * is used up, so each primitive's candidates come out before the next one's. A primitive that
	 * yields no points just moves the cursor on.
	 */
	public boolean nextPoint(DoublePoint p) {
		if (geometry == null)
			return false;

		for (;;) {
			if (bufferIndex < pointBuffer.size) {
				p.x = pointBuffer.x[bufferIndex];
				p.y = pointBuffer.y[bufferIndex];
				bufferIndex++;
				return true;
			}
			else if (primitiveIndex >= geometry.size)
				return false;

			// Each branch refills pointBuffer, resets bufferIndex and advances primitiveIndex past
			// what it consumed.
			byte type = geometry.types[primitiveIndex];
			if (type == 2) {
				int nextIndex = geometry.nextPrimitive(primitiveIndex+1);
				resamplePath(geometry, primitiveIndex, nextIndex, pointBuffer);
				bufferIndex = 0;
				primitiveIndex = nextIndex;
			}
			else if (type == 3) {
				int nextIndex = geometry.nextPrimitive(primitiveIndex+1);
				samplePoints(geometry, primitiveIndex, nextIndex, pointBuffer);
				bufferIndex = 0;
				primitiveIndex = nextIndex;
			}
			else if (type == 10) {
				// position and size stored as two consecutive points
				placeCandidates(
					geometry.x[primitiveIndex], geometry.y[primitiveIndex++],
					geometry.x[primitiveIndex], geometry.y[primitiveIndex++],
					pointBuffer
				);
				// The two post-increments in the call above have already moved primitiveIndex past
				// both points.
				bufferIndex = 0;
			}
			else if (type == 1) {
				// A lone point is treated as a zero-size rectangle, so each alignment puts a box
				// edge against the point itself.
				placeCandidates(
					geometry.x[primitiveIndex], geometry.y[primitiveIndex],
					0, 0, pointBuffer
				);
				bufferIndex = 0;
				primitiveIndex++;
			}
			else if (type == 4)
				// skip these
				primitiveIndex = geometry.nextPrimitive(primitiveIndex+1);
			else
				// skip unknowns one point at a time
				primitiveIndex++;
		}
	}

	/**
	 * Returns one anchor for each configured position around the rectangle at (x, y) with width x2
	 * and height y2. North and south put the box's bottom or top edge on the rectangle, west and
	 * east put its right or left edge on it, and the other cases centre it; the offsets push the
	 * box further out. Example: box 44 by 15 at offset (-22, -7.5), point (100, 100), north with
	 * zero offset gives cy = 100 - (15 - 7.5) = 92.5, so the bottom of the box lands at 100.
	 */
	public void placeCandidates(
		double x, double y, double x2, double y2,
		DoublePointBuffer candidates
	) {
		candidates.clear();
		for (int i = 0; i < positions.size(); i++) {
			CandidatePosition cp = (CandidatePosition)positions.elementAt(i);
			double cx, cy;

			if (
				cp.alignment == SignLabel.NORTH ||
				cp.alignment == SignLabel.NORTHWEST ||
				cp.alignment == SignLabel.NORTHEAST
			)
				cy = y - cp.offsetY - (boxHeight + boxOffsetY);
			else if (
				cp.alignment == SignLabel.SOUTH ||
				cp.alignment == SignLabel.SOUTHWEST ||
				cp.alignment == SignLabel.SOUTHEAST
			)
				cy = y + y2 + cp.offsetY - boxOffsetY;
			else
				cy = y + (y2 / 2) + cp.offsetY;

			if (
				cp.alignment == SignLabel.WEST ||
				cp.alignment == SignLabel.NORTHWEST ||
				cp.alignment == SignLabel.SOUTHWEST
			)
				cx = x - cp.offsetX + boxOffsetX;
			else if (
				cp.alignment == SignLabel.EAST ||
				cp.alignment == SignLabel.NORTHEAST ||
				cp.alignment == SignLabel.SOUTHEAST
			)
				cx = x + x2 + cp.offsetX + boxWidth + boxOffsetX;
			else
				cx = x + (x2 / 2) + cp.offsetX;

			candidates.addPoint(cx, cy);
		}
	}

	/**
	 * Finds interior candidate points of the closed ring from fromIndex to toIndex. The ring's
	 * edges are crossed with a horizontal line and a vertical line through the centre of its
	 * bounding box, the midpoint of each pair of crossings becomes a candidate, and candidates are
	 * emitted nearest to the centre first. For a square from (0,0) to (10,10), both lines yield
	 * (5,5), so that point is added twice.
	 */
	public void samplePoints(
		DoublePointBuffer points, int fromIndex, int toIndex,
		DoublePointBuffer candidates
	) {
		BoundingBox bbox = new BoundingBox();
		bbox.clear();
		for (int i = fromIndex; i < toIndex; i++)
			bbox.addPoint(points.x[i], points.y[i]);

		double centerX = bbox.x + bbox.dx / 2;
		double centerY = bbox.y + bbox.dy / 2;
		candidates.clear();

		// crossings is reused on every call, so it is emptied before both passes append to it.
		crossings.setSize(0);
		verticalCrossings(
			points, fromIndex, toIndex, bbox.y + bbox.dy / 2,
			crossings, scratch
		);
		horizontalCrossings(
			points, fromIndex, toIndex, bbox.x + bbox.dx / 2,
			crossings, scratch
		);

		int found = crossings.getSize();
		// Each pass takes the nearest remaining crossing and marks it used by setting its x to
		// NaN, which nearestPointIndex skips; found passes empty it.
		while (found > 0) {
			int index = nearestPointIndex(crossings, centerX, centerY);
			if (index >= 0) {
				candidates.addPoint(crossings.x[index], crossings.y[index]);
				crossings.x[index] = Double.NaN;
			}
			found--;
		}
		return;
	}

	/**
	 * NaN entries count as already taken; when all entries are NaN, index 0 is returned.
	 */
	int indexOfMinY(DoublePointBuffer points) {
		double y = Double.POSITIVE_INFINITY;
		int index = 0;
		int num = points.size;
		for (int i = 0; i < num; i++) {
			double yi = points.y[i];
			if (! Double.isNaN(yi) && yi < y) {
				y = yi;
				index = i;
			}
		}
		return index;
	}

	int indexOfMinX(DoublePointBuffer points) {
		double x = Double.POSITIVE_INFINITY;
		int index = 0;
		int num = points.size;
		for (int i = 0; i < num; i++) {
			double xi = points.x[i];
			if (! Double.isNaN(xi) && xi < x) {
				x = xi;
				index = i;
			}
		}
		return index;
	}

	/**
	 * Work buffers reused by samplePoints; their contents are overwritten on each call.
	 */
	DoublePointBuffer crossings = new DoublePointBuffer();
	DoublePointBuffer scratch = new DoublePointBuffer();

	/**
	 * Intersects the ring's edges with the vertical line at x. Edges are taken cyclically, and the
	 * first one closes the ring from the last point back to the first. Intersections are sorted by
	 * y and paired, and the midpoint of each pair is appended to result; an odd leftover crossing
	 * is dropped.
	 */
	void horizontalCrossings(
		DoublePointBuffer points, int idx, int limit, double x,
		DoublePointBuffer result, DoublePointBuffer scratch
	) {
		scratch.setSize(0);

		for (int i = idx; i < limit; i++) {
			double lastX, lastY, x1, y1;
			if (i == idx) {
				lastX = points.x[limit-1];
				lastY = points.y[limit-1];
				x1 = points.x[idx];
				y1 = points.y[idx];
			}
			else {
				lastX = points.x[i-1];
				lastY = points.y[i-1];
				x1 = points.x[i];
				y1 = points.y[i];
			}

			// An edge counts only if it crosses x. An endpoint on the line counts for the edge
			// that starts there but not for the edge that ends there, so a vertex on the line is
			// counted once; vertical edges are skipped.
			if (
				x1 == lastX || (lastX < x && x1 <= x) ||
				(x < lastX && x <= x1)
			)
				continue;

			// Linear interpolation along the edge; for example, an edge from (0,0) to (10,10)
			// crossed at x 5 gives y 5.
			scratch.addPoint(x, y1 + ((x - x1)/(x1 - lastX))*(y1 - lastY));
		}

		// Pairing successive smallest values treats consecutive crossings as entry and exit:
		// crossings at y 0, 4, 6 and 10 give midpoints 2 and 8.
		int pairs = scratch.getSize()/2;
		for (int i = 0; i < pairs; i++) {
			int pi1 = indexOfMinY(scratch);
			double y1 = scratch.y[pi1];
			scratch.y[pi1] = Double.NaN;
			int pi2 = indexOfMinY(scratch);
			double y2 = scratch.y[pi2];
			scratch.y[pi2] = Double.NaN;
			result.addPoint(x, (y1+y2)/2);
		}
	}

	/**
	 * Same method as horizontalCrossings with x and y swapped: edges are crossed with the
	 * horizontal line at y, and the crossings are paired in order of x.
	 */
	void verticalCrossings(
		DoublePointBuffer points, int idx, int limit, double y,
		DoublePointBuffer result, DoublePointBuffer scratch
	) {
		scratch.setSize(0);

		for (int i = idx; i < limit; i++) {
			double lastX, lastY, x1, y1;
			if (i == idx) {
				lastX = points.x[limit-1];
				lastY = points.y[limit-1];
				x1 = points.x[idx];
				y1 = points.y[idx];
			}
			else {
				lastX = points.x[i-1];
				lastY = points.y[i-1];
				x1 = points.x[i];
				y1 = points.y[i];
			}

			// If height is 0 this is a flat line, so ignore
			if (y1 == lastY || (lastY < y && y1 <= y) || (y < lastY && y <= y1))
				continue;

			scratch.addPoint(x1 + ((y - y1)/(y1 - lastY))*(x1 - lastX), y);
		}

		int pairs = scratch.getSize()/2;
		for (int i = 0; i < pairs; i++) {
			int pi1 = indexOfMinX(scratch);
			double x1 = scratch.x[pi1];
			scratch.x[pi1] = Double.NaN;
			int pi2 = indexOfMinX(scratch);
			double x2 = scratch.x[pi2];
			scratch.x[pi2] = Double.NaN;
			result.addPoint((x1+x2)/2, y);
		}
	}

	/**
	 * Squared distance is enough for the comparison; returns -1 when the buffer is empty or every
	 * x is NaN.
	 */
	public int nearestPointIndex(DoublePointBuffer points, double x, double y) {
		double mindist2 = Double.POSITIVE_INFINITY;
		int index = -1;
		int limit = points.size;
		for (int i = 0; i < limit; i++) {
			double x2 = points.x[i];
			double y2 = points.y[i];
			if (Double.isNaN(x2))
				continue;
			else {
				x2 -= x;
				y2 -= y;

				double r2 = (x2 * x2) + (y2 * y2);
				if (r2 < mindist2) {
					index = i;
					mindist2 = r2;
				}
			}
		}
		return index;
	}

	/**
	 * Maps the k-th sample along a path to its output slot, so the middle sample comes first, then
	 * its neighbours, then the outer ones. With 5 samples the slots are 3, 1, 0, 2, 4, which gives
	 * the output order: 3rd, 2nd, 4th, 1st, 5th sample.
	 */
	static int[][] sampleOrder = new int[3][];
	static {
		sampleOrder[0] = new int[1];
		sampleOrder[1] = new int[3];
		sampleOrder[2] = new int[5];

		sampleOrder[0][0] = 0;

		sampleOrder[1][0] = 1;
		sampleOrder[1][1] = 0;
		sampleOrder[1][2] = 2;

		sampleOrder[2][0] = 3;
		sampleOrder[2][1] = 1;
		sampleOrder[2][2] = 0;
		sampleOrder[2][3] = 2;
		sampleOrder[2][4] = 4;
	};

	/**
	 * Places 1, 3 or 5 points at equal distances along the polyline from fromIndex to toIndex,
	 * with each segment's length measured as |dx|+|dy|. Example: a total of 150 gives 3 samples at
	 * 37.5, 75 and 112.5; the sample at 75 lands in slot 0 and is tried first.
	 */
	public void resamplePath(
		DoublePointBuffer points, int fromIndex, int toIndex,
		DoublePointBuffer buffer
	) {
		buffer.clear();

		double total = 0.0;
		double x0 = points.x[fromIndex];
		double y0 = points.y[fromIndex];
		int i = fromIndex+1;
		while (i < toIndex) {
			double x1 = points.x[i];
			double y1 = points.y[i];

			total += (x1 > x0) ? x1 - x0 : x0 - x1;
			total += (y1 > y0) ? y1 - y0 : y0 - y1;

			x0 = x1;
			y0 = y1;
			i++;
		}

		int[] sampleIndex = null;
		if (total < 100)
			sampleIndex = sampleOrder[0];
		else if (total < 200)
			sampleIndex = sampleOrder[1];
		else
			sampleIndex = sampleOrder[2];

		// Sizing the buffer first lets each sample be written into its slot rather than appended.
		buffer.setSize(sampleIndex.length);

		double length = 0.0;
		double nextSample = 0.0;
		int nextIndex = 0;
		// Samples sit at total*k/(n+1) for k from 1 to n, so none falls on either end of the path.
		nextSample = total / (sampleIndex.length+1);

		x0 = points.x[fromIndex];
		y0 = points.y[fromIndex];
		i = fromIndex+1;
		while (i < toIndex) {
			double x1 = points.x[i];
			double y1 = points.y[i];
			double distance = 0;
			distance = (x1 > x0) ? x1 - x0 : x0 - x1;
			distance += (y1 > y0) ? y1 - y0 : y0 - y1;
			// One long segment can yield several samples in this inner loop.
			while (length + distance >= nextSample) {
				// Interpolate a point at nextSample distance
				double f = (nextSample - length) / distance;

				int index = sampleIndex[nextIndex];
				buffer.x[index] = x0*(1-f) + x1*f;
				buffer.y[index] = y0*(1-f) + y1*f;
				nextIndex++;
				// Returns once every slot is filled, without visiting the remaining segments.
				if (nextIndex == sampleIndex.length)
					return;
				nextSample =
					(nextIndex + 1) * total / (sampleIndex.length+1);
			}

			length = length + distance;
			x0 = x1;
			y0 = y1;
			i++;
		}
	}

	@Override
	public void finish() {
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
