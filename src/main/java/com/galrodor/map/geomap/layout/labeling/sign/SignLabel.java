/*
 * Holds the screen geometry of one placed sign label, filled in by the generator's nextCandidate,
 * and draws it with styling read from that generator. draw picks one of two paths. With enable3D
 * and a painter that is also a ViewListener, drawTransformed wraps its drawing in onViewChanged
 * and onViewReset and draws in box-local coordinates. Otherwise drawPlain clears the painter
 * transform, draws at the stored coordinates and restores the transform afterwards.
 */
package com.galrodor.map.geomap.layout.labeling.sign;

import com.galrodor.map.geomap.geo.AffineMatrix;
import com.galrodor.map.geomap.layout.labeling.TextLabel;
import com.galrodor.map.geomap.render.Painter;
import com.galrodor.map.geomap.render.TextFont;
import com.galrodor.map.geomap.render.ViewListener;

public class SignLabel extends TextLabel {
	/**
	 * The anchor is the box centre, the inset is the box's top-left corner and the label is the
	 * text drawing position, all in the same coordinates as the bounds.
	 */
	double anchorX, anchorY;
	double insetX, insetY;
	double boxWidth, boxHeight, borderWidth;
	double labelX, labelY;
	double strokeWidth;
	TextFont font;
	LabelGeneratorSign generator;

	public static final int NORTH = 0;
	public static final int NORTHEAST = 1;
	public static final int EAST = 2;
	public static final int SOUTHEAST = 3;
	public static final int SOUTH = 4;
	public static final int SOUTHWEST = 5;
	public static final int WEST = 6;
	public static final int NORTHWEST = 7;
	public static final int CENTER = 8;

	/**
	 * Keeps the generator so drawing can read its current colors, offsets and roundOff.
	 */
	public void setLabel(String str, LabelGeneratorSign generator) {
		super.setLabel(str, generator);
		this.generator = generator;
	}

	void drawPlain(Painter g2) {
		g2.setFont(font);
		AffineMatrix transform = g2.getTransform();
		// Clearing the transform makes the stored coordinates apply as they are; the saved
		// transform is restored at the end.
		g2.setTransform((AffineMatrix)null);
		if (generator.borderColor != null) {
			g2.setScale(borderWidth*2);
			g2.setColor(generator.borderColor);
			if (generator.roundOff != null)
				g2.drawArc(
					insetX, insetY, boxWidth, boxHeight,
					generator.roundOff.x, generator.roundOff.y
				);
			else
				g2.drawOval(insetX, insetY, boxWidth, boxHeight);
		}
		if ( generator.backgroundColor != null ) {
			g2.setColor(generator.backgroundColor);
			if (generator.roundOff != null)
				g2.fillArc(
					insetX, insetY, boxWidth, boxHeight,
					generator.roundOff.x, generator.roundOff.y
				);
			else {
				g2.drawOval(insetX, insetY, boxWidth, boxHeight);
			}
		}
		g2.setFont(font);
		if (generator.textBorderColor != null) {
			g2.setColor(generator.textBorderColor);
			// The halo pass runs before the shadow and the text so they draw over it, and the
			// offset is set back to 0 afterwards.
			g2.setOffset(strokeWidth);
			g2.fillText(text, labelX, labelY);
			g2.setOffset(0);
		}
		if (generator.textShadowColor != null) {
			g2.setColor(generator.textShadowColor);
			g2.drawText(
				text,
				labelX + generator.textShadowXOffset,
				labelY + generator.textShadowYOffset
			);
		}
		g2.setColor(generator.textColor);
		g2.drawText(text, labelX, labelY);

		g2.setTransform(transform);
	}

	void drawTransformed(Painter g22d) {
		ViewListener g2 = (ViewListener)g22d;
		// Coordinates below are relative to the box's top-left corner; for example, text drawn at
		// labelX-insetX is at 2 with the generator's example sizes.
		g2.onViewChanged(anchorX, anchorY, boxWidth, boxHeight);
		if (generator.backgroundColor != null) {
			g22d.setColor(generator.backgroundColor);
			g22d.fillArc(
				0, 0, boxWidth, boxHeight,
				generator.roundOff.x, generator.roundOff.y
			);
		}
		if (generator.borderColor != null) {
			g22d.setScale(1);
			g22d.setColor( generator.borderColor );
			// The border is drawn 1 unit inside each edge of the box.
			g22d.drawArc(
				1, 1, boxWidth-2, boxHeight-2,
				generator.roundOff.x, generator.roundOff.y
			);
		}
		g22d.setFont(font);
		if (generator.textBorderColor != null) {
			g22d.setColor(generator.textBorderColor);
			g22d.setOffset(strokeWidth);
			g22d.fillText(text, labelX-insetX, labelY-insetY);
			g22d.setOffset(0);
		}
		if (generator.textShadowColor != null) {
			g22d.setColor(generator.textShadowColor);
			g22d.drawText(
				text,
				labelX-insetX + generator.textShadowXOffset,
				labelY-insetY + generator.textShadowYOffset
			);
		}
		g22d.setColor(generator.textColor);
		g22d.drawText(text, labelX-insetX, labelY-insetY);
		g2.onViewReset();
	}

	@Override
	public void draw(Painter g2) {
		if (generator.enable3D && g2 instanceof ViewListener)
			drawTransformed(g2);
		else
			drawPlain(g2);
	}
}
