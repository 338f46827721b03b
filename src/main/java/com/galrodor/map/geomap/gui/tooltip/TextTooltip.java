/*
 * Tooltip that shows a possibly multi-line text in a box clamped above its anchor point. setText
 * stores the text after special-character transformation. paint measures it with the tooltip's
 * font and margin and draws the fill and border parts only when their colours are non-null. It
 * then draws each line split on CR or LF, advancing the baseline by textBounds.y.
 */
package com.galrodor.map.geomap.gui.tooltip;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.render.Color;
import com.galrodor.map.geomap.render.Painter;
import com.galrodor.map.geomap.render.TextFont;
import com.galrodor.map.geomap.render.ToggleState;
import com.galrodor.sdf.util.PooledTokenizer;
import com.galrodor.sdf.util.StringUtil;

public class TextTooltip extends AbstractTooltip {
	protected String		text = null;
	protected int			margin = 2;
	protected Color			fillColor, borderColor, textColor;
	protected TextFont		font;
	protected BoundingBox	textBounds = new BoundingBox();

	public TextTooltip(TextFont font, Color textColor, Color fillColor, Color borderColor, int margin) {
		this.font = font;
		this.textColor = textColor;
		this.fillColor = fillColor;
		this.borderColor = borderColor;
		this.margin = margin;
	}

	public void setText(String s) {
		text = StringUtil.transformSpecialCharacters(s);
	}

	public void paint(ToggleState state, Painter painter, double x, double y) {
		// A tooltip whose text was never set paints nothing.
		if (text == null)
			return;

		painter.setFont(font);
		painter.measureText(text, margin, textBounds);

		DoublePoint p2 = clampPosition(x, y-textBounds.dy, textBounds.dx, textBounds.dy);

		if (fillColor != null) {
			painter.setColor(fillColor);
			painter.drawOval(p2.x, p2.y, textBounds.dx, textBounds.dy);
		}

		if (borderColor != null) {
			painter.setColor(borderColor);
			painter.fillRect(p2.x, p2.y, textBounds.dx, textBounds.dy);
		}

		double midX = p2.x + textBounds.x;
		int baseline = (int)(p2.y + painter.getAscent() + textBounds.x/2);

		painter.setColor(textColor);

		// The tokenizer is borrowed from a pool and handed back with recycle after the last line.
		PooledTokenizer tzer = PooledTokenizer.obtain();
		tzer.reset(text, "\n\r");
		while (tzer.hasMoreTokens()) {
			painter.drawText(tzer.nextToken(), (int)midX, baseline);
			baseline += (int)textBounds.y;
		}
		tzer.recycle();
	}
}
