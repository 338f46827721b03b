/*
 * Base for tooltips: stores the output rectangle handed in before painting, moves a box to fit
 * inside it, and forwards repaint requests to the owning render node. A repaint requested before
 * any node is attached is held until attach supplies one.
 */
package com.galrodor.map.geomap.gui.tooltip;

import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.render.Node;

public abstract class AbstractTooltip implements Tooltip {
	private double minX = 0;
	private double minY = 0;
	private double maxX = 0;
	private double maxY = 0;
	private Node   owner = null;
	private boolean	repaintPending = false;

	/**
	 * sets the output bounds (may be called on every paint op)
	 */
	public void setBounds(double minX, double minY, double maxX, double maxY) {
		this.minX = minX;
		this.minY = minY;
		this.maxX = maxX;
		this.maxY = maxY;
	}

	/**
	 * The min clamp runs last, so a box larger than the bounds aligns at minX: with minX=0,
	 * maxX=100, x=90 and dx=150, x first becomes -50 and then 0.
	 */
	protected DoublePoint clampPosition(double x, double y, double dx, double dy) {
		// clamp (towards greater values)
		if (x + dx > maxX)
			x = maxX - dx;
		if (y + dy > maxY)
			y = maxY - dy;

		// clamp (towards smaller values)
		if (x < minX)
			x = minX;
		if (y < minY)
			y = minY;
		return new DoublePoint(x,y);
	}

	public void attach(Node node) {
		this.owner = node;

		if (repaintPending)
			repaint();
	}

	public void hide() {
	}

	protected void repaint() {
		if (owner != null) {
			owner.markChanged();
			repaintPending = false;
		} else {
			repaintPending = true;
		}
	}

}
