/*
 * Lazily loads an SVG file into this label layer as a list of styled paths. The load happens the
 * first time bounds, the anchor point or drawing are needed. A pull parser walks the document, and
 * each supported shape element becomes a StyledPath in the inherited entries list, with its style
 * resolved and its own transform applied. Group transforms are applied when the group closes, and
 * the root normalizing transform is applied last. That root transform scales the picture so its
 * longer side is 1. An element with id "anchor" is removed from the drawn entries, and the centre
 * of its box becomes the layer's point.
 */
package com.galrodor.map.geomap.layout.render;

import com.galrodor.debug.Log2;
import com.galrodor.map.geomap.sdf.SdfInitializable;
import com.galrodor.map.geomap.sdf.SdfValues;
import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.map.geomap.geo.AffineData;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.render.Color;
import com.galrodor.map.geomap.render.Painter;
import com.galrodor.sdf.SdfNode;
import com.galrodor.sdf.util.PooledTokenizer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SvgLayer extends LabelLayer implements SdfInitializable {
	/** Color names with predefined values */
	static Hashtable colorNames = null;

	static {
		colorNames = new Hashtable();

		colorNames.put("black", new Color(0, 0, 0));
		colorNames.put("white", new Color(255, 255, 255));
	}

	/**
	 * Used as the fill of shapes with no style attribute and returned for colors that fail to
	 * parse; init replaces it with black at the layer opacity.
	 */
	Color defaultColor = Color.BLACK;
	/**
	 * Maps a parsed source color to its replacement; stays null when no colorMap setting is given,
	 * and then resolveColor leaves colors unchanged.
	 */
	Hashtable colorMap = null;
	Hashtable colorCache = new Hashtable();

	/**
	 * Set by init; ensureLoaded sets it to null on any load failure, so later calls return false
	 * at once instead of retrying.
	 */
	String fileName = null;
	boolean loaded = false;

	ResourceSource resourceLoader = null;

	/**
	 * The shape made by the element whose id equals anchorId; only its bounding box is used, and
	 * it is removed from the drawn entries.
	 */
	StyledPath anchorShape = null;

	/**
	 * One minus the configured transparency, so transparency 0.25 gives 0.75; it is multiplied
	 * into every fill and stroke alpha.
	 */
	float opacity = 1;
	// 0 = even-odd, 1 = non-zero
	int defaultFillRule = 0;

	/**
	 * Only reads settings and keeps the resource source; the file itself is not opened until
	 * ensureLoaded runs.
	 */
	@Override
	public void init(SdfNode node, ResourceSource res) {
		super.init(node, res);

		fileName = node.getString("file");
		resourceLoader = res;

		// The setting is read as whitespace- or colon-separated pairs, so "#f00:#00f" maps red to
		// blue.
		colorMap = parseColorMap(node.getString("colorMap", (String) null));
		opacity = 1 - node.getFloat("transparency", 0);
		defaultColor = new Color(0f, 0f, 0f, opacity);
	}

	/**
	 * Bounds exist only after the svg element is parsed, so loading must come first.
	 */
	@Override
	public BoundingBox getBounds() {
		ensureLoaded();
		return super.getBounds();
	}

	@Override
	public DoublePoint getPoint() {
		ensureLoaded();
		return super.getPoint();
	}

	/**
	 * Returns true once a parse has finished; a missing stream or any exception during parsing
	 * returns false and clears fileName. The stream is closed in the finally block on every path
	 * that opened it.
	 */
	public boolean ensureLoaded() {
		if (loaded) return true;

		InputStream in = null;
		XmlPullParser parser = null;

		try {
			if (fileName == null) return false;

			in = resourceLoader.openStream(fileName);

			if (in != null) {
				parser = new org.kxml2.io.KXmlParser();
				parser.setInput(new InputStreamReader(in));
				parseDocument(parser);
				// Detaches the reader from the parser once the document is consumed.
				parser.setInput(null);

				loaded = true;
				return true;
			} else {
				Log2.warning("could not load SVG file: " + fileName);
				fileName = null;
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			fileName = null;
			return false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	@Override
	public void draw(Painter painter, AffineData trans) {
		// Nothing is drawn when loading failed.
		if (ensureLoaded()) super.draw(painter, trans);
	}

	/**
	 * Tokens are taken two at a time, a source color then its replacement, both lowercased and
	 * parsed with parseColor.
	 */
	protected Hashtable parseColorMap(String colors) {
		if (colors == null) return null;

		Hashtable map = new Hashtable();
		PooledTokenizer tok = PooledTokenizer.obtain();
		tok.reset(colors, " \n\t:");

		while (tok.hasMoreElements()) {
			map.put(
				parseColor(tok.nextToken().toLowerCase()),
				parseColor(tok.nextToken().toLowerCase()));
		}
		// Returns the pooled tokenizer; tok must not be used after this.
		tok.recycle();

		return map;
	}

	/**
	 * Only svg start tags are handled here; every other top-level event is skipped until the end
	 * of the document.
	 */
	protected void parseDocument(XmlPullParser parser) throws XmlPullParserException, IOException {
		while (true) {
			int action = parser.next();

			if (action == XmlPullParser.END_DOCUMENT) return;

			if (action == XmlPullParser.START_TAG) {
				if (parser.getName().equals("svg"))
					parseSvgElement(parser);
			}
		}
	}

	/**
	 * Example: width 200, height 100 and viewBox "0 0 400 200" give scale 1/200 and then factors
	 * 0.5 and 0.5, so each axis is scaled by 0.0025 in all. Bounds become (0, 0, 1, 0.5) and the
	 * default point becomes (0.5, 0.25).
	 */
	protected void parseSvgElement(XmlPullParser parser) throws XmlPullParserException, IOException {
		AffineData trans = new AffineData();
		String attrib;

		attrib = parser.getAttributeValue(null, "viewBox");
		// parseLengthSafe gives 1 for a missing or unreadable size, so an svg without width and
		// height keeps scale 1.
		double baseWidth = parseLengthSafe(parser.getAttributeValue(null, "width"));
		double baseHeight = parseLengthSafe(parser.getAttributeValue(null, "height"));
		double scale = 1.0 / Math.max(baseWidth, baseHeight);

		trans.scale(scale, scale);
		if (attrib != null) {
			PooledTokenizer tok = PooledTokenizer.obtain();
			tok.reset(attrib, " ,");
			// viewBox tokens are read in order as min-x, min-y, width and height.
			double x = Double.parseDouble(tok.nextToken());
			double y = Double.parseDouble(tok.nextToken());
			trans.scale(
				baseWidth / Double.parseDouble(tok.nextToken()),
				baseHeight / Double.parseDouble(tok.nextToken()));
			trans.translate(-x, -y);
			tok.recycle();
		}

		// After this the longer side is exactly 1 and the shorter side keeps the original ratio.
		baseWidth *= scale;
		baseHeight *= scale;
		setBounds(0, 0, baseWidth, baseHeight);
		setPoint(baseWidth / 2, baseHeight / 2);

		// The root style only supplies defaultFillRule, which is used when an element's fill-rule
		// value is neither nonzero nor evenodd.
		attrib = parser.getAttributeValue(null, "style");
		if (attrib != null) {
			StyledPath defaultPath = new StyledPath();
			parseStyle(attrib, defaultPath);
			defaultFillRule = defaultPath.fillRule;
		}

		// Children are parsed until the closing svg tag. Children of unsupported tags still reach
		// parseElement here, because each start tag is handled as it comes.
		while (true) {
			int action = parser.next();

			if (action == XmlPullParser.END_DOCUMENT) break;

			if (action == XmlPullParser.END_TAG && parser.getName().equals("svg")) break;

			if (action == XmlPullParser.START_TAG) {
				parseElement(parser);
			}
		}

		// The root transform comes after every element and group transform, so those act in
		// document units first.
		for (int i = 0; i < entries.size(); i++)
			transformShape(trans, (StyledPath) entries.elementAt(i));

		// The anchor's box is taken after normalizing, so the point is in the same unit space as
		// the bounds set above.
		if (anchorShape != null) {
			entries.removeElement(anchorShape);

			BoundingBox box = new BoundingBox();
			anchorShape.addToBoundingBox(box);
			setPoint(box.x + box.dx / 2, box.y + box.dy / 2);
		}

		// skip to next tag
		parser.next();
	}

	/** Anchor Point Identifier */
	static String anchorId = "anchor";
	
	/**
	 * Dispatches on the tag name. An unsupported tag adds no entry, and its children are still
	 * parsed by the calling loop. Each shape parser consumes one extra event after its start tag.
	 */
	protected void parseElement(XmlPullParser parser) throws XmlPullParserException, IOException {
		String tag = parser.getName();
		String id = parser.getAttributeValue(null, "id");
		boolean isAnchor = (id != null) && id.equals(anchorId);

		if (tag.equals("g")) parseGroup(parser);

		if (tag.equals("line")) parseLine(parser);
		if (tag.equals("rect")) parseRect(parser);
		if (tag.equals("circle")) parseCircle(parser);
		if (tag.equals("ellipse")) parseEllipse(parser);
		if (tag.equals("polygon")) parsePolygon(parser);
		if (tag.equals("path")) parsePath(parser);

		// The shape just added is the last entry, so that entry is taken as the anchor.
		if (isAnchor) anchorShape = (StyledPath) entries.lastElement();
	}

	/**
	 * first marks where this group's shapes begin, so the group transform touches only shapes
	 * added inside it. A nested group has already applied its own transform, so the inner
	 * transform acts before the outer one.
	 */
	protected void parseGroup(XmlPullParser parser) throws XmlPullParserException, IOException {
		int first = entries.size();
		String attrib = null;
		AffineData group = null;

		attrib = parser.getAttributeValue(null, "transform");
		if (attrib != null) group = parseTransform(attrib);

		while (true) {
			int action = parser.next();

			if (action == XmlPullParser.END_DOCUMENT) break;

			if (action == XmlPullParser.END_TAG && parser.getName().equals("g")) break;

			if (action == XmlPullParser.START_TAG) {
				parseElement(parser);
			}
		}

		if (group != null) {
			for (int i = first; i < entries.size(); i++)
				transformShape(group, (StyledPath) entries.elementAt(i));
		}
	}

	/**
	 * Style is set before the transform because transformShape scales strokeWidth; setting the
	 * width afterwards would lose that scaling.
	 */
	protected void parsePath(XmlPullParser parser) throws XmlPullParserException, IOException {
		StyledPath path = new StyledPath();
		parsePathData(parser.getAttributeValue(null, "d"), path);
		path.trim();

		applyStyleAttribute(parser, path);
		applyTransformAttribute(parser, path);

		entries.addElement(path);

		// skip to next tag
		parser.next();
	}

	/**
	 * Without rx or ry the rectangle is closed by four lines. With radii, x=0, y=0, width=10,
	 * height=4, rx=1 starts at (1,0), runs to (9,0), arcs to (10,1) and goes on clockwise. Its
	 * arcs pass large=true, which gives the small corner arc.
	 */
	protected void parseRect(XmlPullParser parser) throws XmlPullParserException, IOException {
		StyledPath path = new StyledPath();
		double x1 = Double.parseDouble(parser.getAttributeValue(null, "x"));
		double y1 = Double.parseDouble(parser.getAttributeValue(null, "y"));
		double x2 = x1 + Double.parseDouble(parser.getAttributeValue(null, "width"));
		double y2 = y1 + Double.parseDouble(parser.getAttributeValue(null, "height"));
		String rxs = parser.getAttributeValue(null, "rx");
		String rys = parser.getAttributeValue(null, "ry");

		if (rxs == null && rys == null) {
			path.newArea(x1, y1);
			path.addLinearCurve(x2, y1);
			path.addLinearCurve(x2, y2);
			path.addLinearCurve(x1, y2);
			path.addLinearCurve(x1, y1);
		} else {
			// A single given radius is used for both axes, as SVG specifies.
			if (rxs == null) rxs = rys;
			if (rys == null) rys = rxs;

			double rx = Double.parseDouble(rxs);
			double ry = Double.parseDouble(rys);

			path.newArea(x1 + rx, y1);
			path.addLinearCurve(x2 - rx, y1);
			path.addEllipticCurve(rx, ry, 0, true, true, x2, y1 + ry);
			path.addLinearCurve(x2, y2 - ry);
			path.addEllipticCurve(rx, ry, 0, true, true, x2 - rx, y2);
			path.addLinearCurve(x1 + rx, y2);
			path.addEllipticCurve(rx, ry, 0, true, true, x1, y2 - ry);
			path.addLinearCurve(x1, y1 + ry);
			path.addEllipticCurve(rx, ry, 0, true, true, x1 + rx, y1);
		}

		applyStyleAttribute(parser, path);
		applyTransformAttribute(parser, path);

		addEntry(path);

		// skip to next tag
		parser.next();
	}

	/**
	 * The circle is built from two half arcs through the opposite point; cx=5, cy=5, r=2 goes
	 * (7,5) to (3,5) and back to (7,5).
	 */
	protected void parseCircle(XmlPullParser parser) throws XmlPullParserException, IOException {
		StyledPath path = new StyledPath();
		double x = Double.parseDouble(parser.getAttributeValue(null, "cx"));
		double y = Double.parseDouble(parser.getAttributeValue(null, "cy"));
		double r = Double.parseDouble(parser.getAttributeValue(null, "r"));

		path.newArea(x + r, y);
		path.addEllipticCurve(r, r, 0, true, true, x - r, y);
		path.addEllipticCurve(r, r, 0, true, true, x + r, y);

		applyStyleAttribute(parser, path);
		applyTransformAttribute(parser, path);

		addEntry(path);

		// skip to next tag
		parser.next();
	}

	protected void parseEllipse(XmlPullParser parser) throws XmlPullParserException, IOException {
		StyledPath path = new StyledPath();
		double x = Double.parseDouble(parser.getAttributeValue(null, "cx"));
		double y = Double.parseDouble(parser.getAttributeValue(null, "cy"));
		double rx = Double.parseDouble(parser.getAttributeValue(null, "rx"));
		double ry = Double.parseDouble(parser.getAttributeValue(null, "ry"));

		path.newArea(x + rx, y);
		path.addEllipticCurve(rx, ry, 0, true, true, x - rx, y);
		path.addEllipticCurve(rx, ry, 0, true, true, x + rx, y);

		applyStyleAttribute(parser, path);
		applyTransformAttribute(parser, path);

		addEntry(path);

		// skip to next tag
		parser.next();
	}

	/**
	 * A line is an open path started with newLine, not an area, so it is not filled as a closed
	 * shape.
	 */
	protected void parseLine(XmlPullParser parser) throws XmlPullParserException, IOException {
		StyledPath path = new StyledPath();
		double x1 = Double.parseDouble(parser.getAttributeValue(null, "x1"));
		double y1 = Double.parseDouble(parser.getAttributeValue(null, "y1"));
		double x2 = Double.parseDouble(parser.getAttributeValue(null, "x2"));
		double y2 = Double.parseDouble(parser.getAttributeValue(null, "y2"));

		path.newLine(x1, y1);
		path.addLinearCurve(x2, y2);

		applyStyleAttribute(parser, path);
		applyTransformAttribute(parser, path);

		addEntry(path);

		// skip to next tag
		parser.next();
	}

	/**
	 * count is half the token count, so "0,0 4,0 4,3" gives three points and an odd trailing token
	 * is ignored. The first point starts the area and the rest add lines.
	 */
	protected void parsePolygon(XmlPullParser parser) throws XmlPullParserException, IOException {
		StyledPath path = new StyledPath();
		String str = parser.getAttributeValue(null, "points");
		PooledTokenizer tok = PooledTokenizer.obtain();
		tok.reset(str, " ,");

		int count = tok.countTokens() / 2;
		path.setCapacity(count);

		for (int i = 0; i < count; i++) {
			double x = Double.parseDouble(tok.nextToken());
			double y = Double.parseDouble(tok.nextToken());

			// A size of zero means no point has been added yet.
			if (path.size == 0)
				path.newArea(x, y);
			else
				path.addLinearCurve(x, y);
		}

		applyStyleAttribute(parser, path);
		applyTransformAttribute(parser, path);

		addEntry(path);

		// skip to next tag
		parser.next();
	}

	/**
	 * Splitting is only on spaces and commas, so each command letter must be its own token, as in
	 * "M 10 20 L 30 40". A number following a number repeats the current command. x and y hold the
	 * current point that relative commands add to. The first moveto starts the area, and later
	 * movetos start extra parts of it.
	 */
	protected void parsePathData(String d, DoubleGeometry path) {
		PooledTokenizer tok = PooledTokenizer.obtain();
		tok.reset(d, " ,");

		double x = 0;
		double y = 0;
		double x1, y1, x2, y2, x3, y3;
		double r1, r2, ang;
		boolean large_arc, sweep;
		char mode = 0;
		int minorPathStart = 0;
		boolean first = true;
		String str;

		while (tok.hasMoreTokens()) {
			str = tok.nextToken();
			if (str.length() == 1 && "MmLlQqCcAazZVvHh".contains(str)) {
				mode = str.charAt(0);
				continue;
			}

			if (mode == 'M') {
				x = Double.parseDouble(str);
				y = Double.parseDouble(tok.nextToken());

				// Records where this subpath's first point lands, for closing with z.
				minorPathStart = path.size;
				if (first) {
					path.newArea(x, y);
					first = false;
				} else
					path.newAreaPart(x, y);

				// Extra coordinate pairs after a moveto are linetos, as SVG defines.
				mode = 'L'; // subsequent coordinates are looked upon as lineTo's
			} else if (mode == 'm') {
				x += Double.parseDouble(str);
				y += Double.parseDouble(tok.nextToken());

				minorPathStart = path.size;
				if (first) {
					path.newArea(x, y);
					first = false;
				} else
					path.newAreaPart(x, y);

				mode = 'l'; // subsequent coordinates are looked upon as lineTo's
			} else if (mode == 'L') {
				x = Double.parseDouble(str);
				y = Double.parseDouble(tok.nextToken());
				path.addLinearCurve(x, y);
			} else if (mode == 'l') {
				x += Double.parseDouble(str);
				y += Double.parseDouble(tok.nextToken());
				path.addLinearCurve(x, y);
			} else if (mode == 'Q') {
				x1 = Double.parseDouble(str);
				y1 = Double.parseDouble(tok.nextToken());

				x2 = Double.parseDouble(tok.nextToken());
				y2 = Double.parseDouble(tok.nextToken());
				x = x2;
				y = y2;
				path.addQuadraticCurve(x1, y1, x2, y2);
			} else if (mode == 'q') {
				// Both the control point and the end point are offset from the current point
				// before the segment, not from the control point.
				x1 = x + Double.parseDouble(str);
				y1 = y + Double.parseDouble(tok.nextToken());

				x2 = x + Double.parseDouble(tok.nextToken());
				y2 = y + Double.parseDouble(tok.nextToken());
				x = x2;
				y = y2;
				path.addQuadraticCurve(x1, y1, x2, y2);
			} else if (mode == 'C') {
				x1 = Double.parseDouble(str);
				y1 = Double.parseDouble(tok.nextToken());

				x2 = Double.parseDouble(tok.nextToken());
				y2 = Double.parseDouble(tok.nextToken());

				x3 = Double.parseDouble(tok.nextToken());
				y3 = Double.parseDouble(tok.nextToken());
				x = x3;
				y = y3;
				path.addCubicCurve(x1, y1, x2, y2, x3, y3);
			} else if (mode == 'c') {
				x1 = x + Double.parseDouble(str);
				y1 = y + Double.parseDouble(tok.nextToken());

				x2 = x + Double.parseDouble(tok.nextToken());
				y2 = y + Double.parseDouble(tok.nextToken());

				x3 = x + Double.parseDouble(tok.nextToken());
				y3 = y + Double.parseDouble(tok.nextToken());
				x = x3;
				y = y3;
				path.addCubicCurve(x1, y1, x2, y2, x3, y3);
			} else if (mode == 'A') {
				r1 = Double.parseDouble(str);
				r2 = Double.parseDouble(tok.nextToken());
				// Degrees become radians, so 90 gives π/2.
				ang = Double.parseDouble(tok.nextToken()) / 180.0 * Math.PI;
				// Only the token "0" means false; any other token means true.
				large_arc = tok.nextToken().equals("0") ? false : true;
				sweep = tok.nextToken().equals("0") ? false : true;
				x = Double.parseDouble(tok.nextToken());
				y = Double.parseDouble(tok.nextToken());

				// addEllipticCurve draws the small arc when large is true, as the rect calls above rely on.
				path.addEllipticCurve(r1, r2, ang, sweep, !large_arc, x, y);

			} else if (mode == 'a') {
				r1 = Double.parseDouble(str);
				r2 = Double.parseDouble(tok.nextToken());
				ang = Double.parseDouble(tok.nextToken()) / 180.0 * Math.PI;
				large_arc = tok.nextToken().equals("0") ? false : true;
				sweep = tok.nextToken().equals("0") ? false : true;
				x += Double.parseDouble(tok.nextToken());
				y += Double.parseDouble(tok.nextToken());

				path.addEllipticCurve(r1, r2, ang, sweep, !large_arc, x, y);

			} else if (mode == 'V') {
				// Vertical lines keep the current x, and horizontal lines keep the current y.
				y = Double.parseDouble(str);
				path.addLinearCurve(x, y);
			} else if (mode == 'v') {
				y += Double.parseDouble(str);
				path.addLinearCurve(x, y);
			} else if (mode == 'H') {
				x = Double.parseDouble(str);
				path.addLinearCurve(x, y);
			} else if (mode == 'h') {
				x += Double.parseDouble(str);
				path.addLinearCurve(x, y);
			} else if (mode == 'z') {
				// A close before any point is ignored. Otherwise the path returns to the start of
				// the current subpath, stored at minorPathStart by the last moveto. The closing
				// point, at that start, begins the next subpath unless a moveto follows.
				if (path.size > 0) {
					x = path.x[minorPathStart];
					y = path.y[minorPathStart];
					minorPathStart = path.size;
					path.addLinearCurve(x, y);
				}
			}
		}
		tok.recycle();
	}

	protected void applyTransformAttribute(XmlPullParser parser, StyledPath path) {
		String attrib = parser.getAttributeValue(null, "transform");
		if (attrib != null) {
			transformShape(parseTransform(attrib), path);
		}
	}

	/**
	 * Splitting on spaces, commas and parentheses turns "translate(10,5) rotate(90)" into name and
	 * number tokens. The operations are applied to one AffineData in the order written. scale
	 * reads two numbers, rotate reads one angle in degrees, and tokens that name no operation are
	 * skipped.
	 */
	protected AffineData parseTransform(String def) {
		PooledTokenizer tok = PooledTokenizer.obtain();
		tok.reset(def, " ,()");

		AffineData trans = new AffineData();
		String op = null;
		double d1, d2, d3, d4, d5, d6;

		while (tok.hasMoreElements()) {
			op = tok.nextToken();

			if (op.equals("translate")) {
				trans.translate(
					Double.parseDouble(tok.nextToken()),
					Double.parseDouble(tok.nextToken()));
			} else if (op.equals("scale")) {
				trans.scale(
					Double.parseDouble(tok.nextToken()),
					Double.parseDouble(tok.nextToken()));
			} else if (op.equals("rotate")) {
				trans.rotate(Double.parseDouble(tok.nextToken()) / 180 * Math.PI);
			} else if (op.equals("matrix")) {
				d1 = Double.parseDouble(tok.nextToken());
				d2 = Double.parseDouble(tok.nextToken());
				d3 = Double.parseDouble(tok.nextToken());
				d4 = Double.parseDouble(tok.nextToken());
				d5 = Double.parseDouble(tok.nextToken());
				d6 = Double.parseDouble(tok.nextToken());

				// SVG matrix(a b c d e f) means x' = a·x + c·y + e and y' = b·x + d·y + f, so the
				// arguments are regrouped into the x-row and the y-row.
				trans.concatenate(new AffineData(d1, d3, d5, d2, d4, d6));
			}
		}
		tok.recycle();

		return trans;
	}

	/**
	 * Returns null for "none". A named color comes from colorNames. A three-digit hex value
	 * doubles each digit, so "#f80" gives 255, 136, 0. A six-digit hex value is read in pairs.
	 * Anything else goes to SdfValues, and defaultColor is returned with an error log if that
	 * throws.
	 */
	protected Color parseColor(String col) {
		if (col.equals("none")) return null;
		Color cc;

		if ((cc = (Color) colorNames.get(col)) != null) return cc;

		if (col.startsWith("#")) {
			int r, g, b;

			if (col.length() == 4) {
				r = Integer.parseInt(col.substring(1, 2), 16);
				g = Integer.parseInt(col.substring(2, 3), 16);
				b = Integer.parseInt(col.substring(3, 4), 16);
				return new Color(16 * r + r, 16 * g + g, 16 * b + b);
			}

			if (col.length() == 7) {
				r = Integer.parseInt(col.substring(1, 3), 16);
				g = Integer.parseInt(col.substring(3, 5), 16);
				b = Integer.parseInt(col.substring(5, 7), 16);
				return new Color(r, g, b);
			}
		}

		try {
			return SdfValues.parseColor((SdfNode) null, col);
		} catch (Exception e) {
			Log2.error("could not parse color string '" + col + "', using default color");
			return defaultColor;
		}
	}

	/**
	 * Remapping uses the parsed color as the key, so "#f00" and "#ff0000" are looked up the same
	 * way.
	 */
	protected Color resolveColor(String col) {
		Color clr = parseColor(col);
		if (clr == null) return null;

		if (colorMap != null) {
			Color cc = (Color) colorMap.get(clr);
			if (cc != null) clr = cc;
		}
		return clr;
	}

	/**
	 * Only the suffix is removed and nothing is converted, so "12mm" and "12px" both give 12.
	 */
	protected double parseLength(String len) {
		if (len.endsWith("px") || len.endsWith("mm"))
			len = len.substring(0, len.length() - 2);

		return Double.parseDouble(len);
	}

	/**
	 * A null or unreadable length gives 1.
	 */
	protected double parseLengthSafe(String len) {
		try {
			return parseLength(len);
		} catch (Exception e) {
			return 1;
		}
	}

	/**
	 * Unstyled shapes get only a default fill; stroke stays null and strokeWidth stays 1.
	 */
	protected void applyStyleAttribute(XmlPullParser parser, StyledPath path) {
		String attrib = parser.getAttributeValue(null, "style");

		if (attrib != null) {
			parseStyle(attrib, path);
		} else
			applyDefaultStyle(path);
	}

	/**
	 * Tokens are read as name and value pairs, and an unknown name skips its value. A fill or
	 * stroke alpha is its own opacity times opacity times the layer opacity: 0.5, 0.8 and 0.75
	 * give 0.3.
	 */
	protected void parseStyle(String style, StyledPath path) {
		PooledTokenizer tok = PooledTokenizer.obtain();
		tok.reset(style, " :;");
		float fillOpacity = 1;
		float strokeOpacity = 1;
		float opacity = 1;

		while (tok.hasMoreElements()) {
			String att = tok.nextToken();

			if (att.equals("fill")) {
				path.fill = resolveColor(tok.nextToken());
			} else if (att.equals("stroke")) {
				path.stroke = resolveColor(tok.nextToken());
			} else if (att.equals("stroke-width")) {
				path.strokeWidth = parseLengthSafe(tok.nextToken());
			} else if (att.equals("fill-rule")) {
				String v = tok.nextToken();
				if (v.equals("nonzero"))
					path.fillRule = 1;
				else if (v.equals("evenodd"))
					path.fillRule = 0;
				else
					path.fillRule = defaultFillRule;
			} else if (att.equals("fill-opacity")) {
				fillOpacity = Float.parseFloat(tok.nextToken());
			} else if (att.equals("stroke-opacity")) {
				strokeOpacity = Float.parseFloat(tok.nextToken());
			} else if (att.equals("opacity")) {
				opacity = Float.parseFloat(tok.nextToken());
			} else {
				tok.nextToken();
			}
		}
		tok.recycle();

		if (path.fill != null) {
			// A copy is made because the color may be a shared instance from colorNames, colorMap
			// or defaultColor; setting alpha on it directly would change other shapes.
			path.fill = new Color(path.fill);
			path.fill.alpha = fillOpacity * opacity;
			if (this.opacity != 1)
				path.fill.alpha *= this.opacity;
		}
		if (path.stroke != null) {
			path.stroke = new Color(path.stroke);
			path.stroke.alpha = strokeOpacity * opacity;
			if (this.opacity != 1)
				path.stroke.alpha *= this.opacity;
		}
	}

	/**
	 * When opacity is not 1, a copy of defaultColor is used with alpha set to the layer opacity.
	 * Otherwise every unstyled shape shares the same defaultColor object.
	 */
	protected void applyDefaultStyle(StyledPath path) {
		if (opacity != 1) {
			Color col = new Color(defaultColor);
			col.alpha = opacity;
			path.fill = col;
		} else
			path.fill = defaultColor;
	}

	/**
	 * Points are transformed, and the stroke width is multiplied by the transform's getScale
	 * value, so width follows each nested transform in turn.
	 */
	protected void transformShape(AffineData trans, StyledPath shape) {
		trans.applyTo(shape);
		shape.strokeWidth *= trans.getScale();
	}
}
