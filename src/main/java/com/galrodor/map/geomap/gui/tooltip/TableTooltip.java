/*
 * Paints a feature's name/value table as a rounded box whose bottom-left corner sits at the anchor
 * point, clamped into the output bounds. Names and values come from one alternating array. Fonts,
 * colours and margin are read from the creating factory on every paint.
 */
package com.galrodor.map.geomap.gui.tooltip;

import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.render.Painter;
import com.galrodor.map.geomap.render.ToggleState;

class TableTooltip extends AbstractTooltip {
	FeatureTooltipFactoryTable	factory = null;
	String[]					entries = null;

    public TableTooltip(FeatureTooltipFactoryTable factory, String[] entries) {
        this.factory = factory;
        this.entries = entries;
    }

	public void paint(ToggleState state, Painter painter, double x, double y) {
		double maxLeftWidth = 0.0;
		double maxRightWidth = 0.0;
		double maxLeftAscent = 0.0;
		double maxLeftDescent = 0.0;
		double width, height;

		int idx;

		painter.setFont(factory.typeFont);
		maxLeftAscent = Math.max(maxLeftAscent, painter.getAscent());
		maxLeftDescent = Math.max(maxLeftDescent, painter.getDescent());

		// An empty array draws one placeholder row sized with the type font's metrics.
		if (entries.length == 0) {
			width = painter.stringWidth("<no entries>") + 2*factory.margin;
			height = (maxLeftAscent + maxLeftDescent) + 2*factory.margin;
			DoublePoint p2 = clampPosition(x, y - height, width, height);

			painter.setColor(factory.fillColor);
			painter.fillArc(p2.x, p2.y, width, height, factory.margin, factory.margin);

			painter.setColor(factory.borderColor);
			painter.drawArc(p2.x, p2.y, width, height, factory.margin, factory.margin);

			painter.setColor(factory.typeColor);
			painter.drawText("<no entries>", p2.x + factory.margin, p2.y + factory.margin + maxLeftAscent);
			return;
		}

		// entries alternate: even indices hold names, odd indices hold values
		for (idx=0; idx<entries.length; idx+=2)
			maxLeftWidth = Math.max(maxLeftWidth, painter.stringWidth(entries[idx]));

		painter.setFont(factory.valueFont);
		// Row height uses the larger ascent and descent of both fonts, so names and values share
		// one baseline per row.
		maxLeftAscent = Math.max(maxLeftAscent, painter.getAscent());
		maxLeftDescent = Math.max(maxLeftDescent, painter.getDescent());

		for (idx=1; idx<entries.length; idx+=2)
			maxRightWidth = Math.max(maxRightWidth, painter.stringWidth(entries[idx]));

		// Width is both columns plus four margins, e.g. 60+80+4*3 = 152. Height is one row per
		// pair plus two margins: four entries with rows of 12 and margin 3 give 2*12+6 = 30.
		width = (int)(maxLeftWidth + maxRightWidth + 4*factory.margin);
		height = (int)((maxLeftAscent + maxLeftDescent) * (entries.length/2) + 2*factory.margin);
		DoublePoint p2 = clampPosition(x, y - height, width, height);

		x = p2.x;
		y = p2.y;
		// Truncates the corner to whole units.
		x = (int)x; y = (int)y;

		painter.setColor(factory.fillColor);
		painter.fillArc(x, y, width, height, factory.margin, factory.margin);

		painter.setColor(factory.borderColor);
		painter.drawArc(x, y, width, height, factory.margin, factory.margin);

		painter.setColor(factory.typeColor);
		painter.setFont(factory.typeFont);

		for (idx=0; idx<entries.length; idx+=2)
			painter.drawText(entries[idx], x + factory.margin, y + idx/2*(maxLeftAscent+maxLeftDescent) + maxLeftAscent + factory.margin);

		painter.setColor(factory.valueColor);
		painter.setFont(factory.valueFont);

		for (idx=1; idx<entries.length; idx+=2)
			painter.drawText(entries[idx], x + maxLeftWidth + 3*factory.margin, y + idx/2*(maxLeftAscent+maxLeftDescent) + maxLeftAscent + factory.margin);
	}
}
