/*
 * Tooltip that draws a cached raster above its anchor point, clamped into the output bounds, or a
 * loading notice while the raster is not yet valid.
 */
package com.galrodor.map.geomap.gui.tooltip;

import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.render.Color;
import com.galrodor.map.geomap.render.Painter;
import com.galrodor.map.geomap.render.Raster;
import com.galrodor.map.geomap.render.TextFont;
import com.galrodor.map.geomap.render.ToggleState;
import com.galrodor.map.geomap.util.Disposable;

class ImageTooltip extends AbstractTooltip implements Disposable {
 	ImageTooltipFactory owner = null;
	Raster				image = null;

    public ImageTooltip(ImageTooltipFactory owner, Raster image) {
        this.owner = owner;
        this.image = image;
    }

	public void paint(ToggleState state, Painter painter, double x, double y) {
		if (image.isValid()) {
			int dx = image.getWidth();
			int dy = image.getHeight();

			DoublePoint p2 = clampPosition(x, y - dy, dx, dy);

			painter.drawRaster(image, p2.x, p2.y);
		} else {
			// Hands this Disposable to the raster while it is invalid; release then requests a
			// repaint of the owning node, or defers it until attach.
			image.draw(this);

			painter.setFont(TextFont.DEFAULT);
			painter.setColor(Color.BLACK);
			painter.drawText("Loading...", x, y);
		}
	}

	public void release() {
		repaint();
	}
}
