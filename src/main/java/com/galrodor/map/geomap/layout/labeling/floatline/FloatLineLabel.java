/*
 * Holds one floating line label: its characters, the position and rotation angle of each one, and
 * optional path points under them, all written by LineLabelGeneratorFloat. bind ties the label to
 * its generator and sizes the arrays. draw reads colors, widths and shadow offsets from the
 * generator when it runs, so changes made through the generator's setters after bind still show.
 * With the transform cleared, draw paints the rotated character borders, then a background band
 * through the path points, then shadows, and finally the text.
 */
package com.galrodor.map.geomap.layout.labeling.floatline;

import com.galrodor.map.geomap.geo.AffineMatrix;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.layout.labeling.TextLabel;
import com.galrodor.map.geomap.render.Painter;
import com.galrodor.map.geomap.render.TextFont;
import com.galrodor.sdf.util.StringUtil;

/**
 * Label whose characters are drawn one by one along a line.
 */
class FloatLineLabel extends TextLabel {

	char[] chars = null;
	double glyphX[] = null;
	double glyphY[] = null;
	double backgroundX[] = null;
	double backgroundY[] = null;
	double glyphAngle[] = null;
	
	TextFont font;
	LineLabelGeneratorFloat generator;
	
	public void bind(String label, char[] labelChars, LineLabelGeneratorFloat generator, TextFont font) {
		super.setLabel(label, generator);
		chars = labelChars;
		this.font = font;
		this.generator = generator;

		// Arrays are reused across candidates and regrown only when too short. The background
		// arrays are created only if the generator has a background color at the moment of
		// regrowth.
		if (glyphX == null || glyphX.length < chars.length) {
			glyphX = new double[chars.length];
			glyphY = new double[chars.length];
			glyphAngle = new double[chars.length];
			
			if (generator.backgroundColor != null) {
				backgroundX = new double[chars.length];
				backgroundY = new double[chars.length];
			}
		}
	}

	@Override
	public void draw(Painter painter) {
		painter.setFont(font);
		
		AffineMatrix oldtf = painter.getTransform();
		painter.setTransform(null);
		
		// draw character-based border
		if (generator.textBorderColor != null) {
			painter.setColor(generator.textBorderColor);
			painter.setOffset(generator.borderWidthPx);
			
			for (int i = 0; i < chars.length; i++) {
				painter.fillTextBox(StringUtil.getString(chars[i]), glyphX[i], glyphY[i], glyphAngle[i]);
			}

			painter.setOffset(0.0);
		}
				
		if (generator.backgroundColor != null) {
			// Joins the stored path points, one per character in character order, into a single
			// polyline. The painter's scale is then set to the font line height before the
			// polyline is drawn for the background border and the fill.
			DoubleGeometry bg = DoubleGeometry.allocate();
			
			for (int i=0; i<chars.length; i++) {
				if (i == 0) {
					bg.newLine(backgroundX[i], backgroundY[i]);
				}
				else {
					bg.addLinearCurve(backgroundX[i], backgroundY[i]);
				}
			}

			painter.setScale(painter.getAscent() + painter.getDescent());

			// draw background border
			if (generator.borderColor != null) {
				painter.setOffset(1.0);
				painter.setColor(generator.borderColor);
				painter.drawGeometry(bg);
				painter.setOffset(0.0);
			}
			
			// draw area
			painter.setColor(generator.backgroundColor);
			painter.drawGeometry(bg);
			
			bg.recycle();
		}
		
		// draw shadow
		if (generator.textShadowColor != null) {
			painter.setColor(generator.textShadowColor);
			
			for (int i = 0; i < chars.length; i++) {
				painter.drawTextBox(StringUtil.getString(chars[i]), glyphX[i] + generator.textShadowXOffset, glyphY[i] + generator.textShadowYOffset, glyphAngle[i]);
			}
		}

		// draw text
		painter.setColor(generator.textColor);
		for (int i = 0; i < chars.length; i++) {
			painter.drawTextBox(StringUtil.getString(chars[i]), glyphX[i], glyphY[i], glyphAngle[i]);
		}
		
		painter.setTransform(oldtf);
	}
}
