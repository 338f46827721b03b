/*
 * Holds one block-style line label: its characters, one baseline position per character written by
 * LineLabelGeneratorBlock, and colors copied from the generator at bind time. After the generator
 * fills glyphX and glyphY, draw paints every character upright in three passes (border, shadow,
 * then text), each pass covering the one before.
 */
package com.galrodor.map.geomap.layout.labeling.floatline;

import com.galrodor.map.geomap.geo.AffineMatrix;
import com.galrodor.map.geomap.layout.labeling.TextLabel;
import com.galrodor.map.geomap.render.Color;
import com.galrodor.map.geomap.render.Painter;
import com.galrodor.map.geomap.render.TextFont;
import com.galrodor.sdf.util.StringUtil;

class BlockLineLabel extends TextLabel {

	char[] chars = null;
	/**
	 * Baseline positions per character. These arrays can be longer than chars, so every loop is
	 * bounded by chars.length.
	 */
	double glyphX[] = null;
	double glyphY[] = null;
	
	TextFont font;
	
	Color textColor, textBorderColor, textShadowColor;
	double borderWidth;
	int shadowOffsetX = 1, shadowOffsetY = 1;
	
	public void bind(String label, char[] labelChars, LineLabelGeneratorBlock generator, TextFont font) {
		super.setLabel(label, generator);
		chars = labelChars;
		this.font = font;

		this.textColor = generator.textColor;
		this.textBorderColor = generator.textBorderColor;
		this.textShadowColor = generator.textShadowColor;
		this.shadowOffsetX = generator.textShadowXOffset;
		this.shadowOffsetY = generator.textShadowYOffset;
		this.borderWidth = generator.borderWidthPx;
		
		// The arrays are regrown only when too short, so a reused label keeps the larger arrays
		// left from a longer earlier text.
		if (glyphX == null || glyphX.length < chars.length) {
			glyphX = new double[chars.length];
			glyphY = new double[chars.length];
		}
	}

	@Override
	public void draw(Painter painter) {
		painter.setFont(font);

		// Glyph positions are used as given, with no transform; the saved transform is put back
		// after the text pass.
		AffineMatrix oldtf = painter.getTransform();
		painter.setTransform(null);
		
        // draw border
		if (textBorderColor != null) {
			painter.setColor(textBorderColor);
			painter.setOffset(borderWidth);

			for (int i = 0; i < chars.length; i++) {
				painter.fillText(StringUtil.getString(chars[i]), glyphX[i], glyphY[i]);
			}

			painter.setOffset(0.0);
		}
		
        // draw shadow
		if (textShadowColor != null) {
			painter.setColor(textShadowColor);
	
			for (int i = 0; i < chars.length; i++) {
				painter.drawText(StringUtil.getString(chars[i]), glyphX[i] + shadowOffsetX, glyphY[i] + shadowOffsetY);
			}
		}

		// draw text
		painter.setColor(textColor);

		for (int i = 0; i < chars.length; i++) {
			painter.drawText(StringUtil.getString(chars[i]), glyphX[i], glyphY[i]);
		}
		
		painter.setTransform(oldtf);
	}
}
