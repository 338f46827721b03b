/*
 * Overlay node holding at most one tooltip and its anchor. show replaces the tooltip and hides the
 * old one; paint hands the painter's bounds to the tooltip and then paints it at the anchor.
 */
package com.galrodor.map.geomap.gui.tooltip;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.gui.Overlay;
import com.galrodor.map.geomap.render.Node;
import com.galrodor.map.geomap.render.Painter;
import com.galrodor.map.geomap.render.ToggleState;

public class TooltipLayer extends Node implements Overlay {
	double		x = 0;
	double		y = 0;

	Tooltip		tooltip = null;

	public void show(Tooltip tooltip, double x, double y) {
		if (this.tooltip != null)
			this.tooltip.hide();

		this.tooltip = tooltip;

		if (this.tooltip != null)
			((AbstractTooltip)this.tooltip).attach(this);
		this.x = x;
		this.y = y;
	}

	@Override
	public void paint(ToggleState s, Painter painter) {
		Tooltip t = tooltip;
		if (t == null)
			return;

		BoundingBox bb = painter.getBounds();
		t.setBounds(bb.x, bb.y, bb.x + bb.dx, bb.y + bb.dy);
		t.paint(s, painter, this.x, this.y);
	}
}
