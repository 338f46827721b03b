package com.galrodor.map.geomap.layout.street;

import com.galrodor.map.geomap.layout.labeling.TextLabel;
import com.galrodor.map.geomap.layout.street.symbol.StreetSymbol;
import com.galrodor.map.geomap.geo.AffineMatrix;
import com.galrodor.map.geomap.render.Painter;

/** symbol label object. Draws a label given by a StreetSymbol */
class SymbolLabel extends TextLabel {
	StreetSymbol symbol = null;
	double anchorX;
	double anchorY;
	double symbolSize;
	double angle = 0;
	
	@Override
	public void draw(Painter painter) {
		// draw the symbol in screen coordinates
		AffineMatrix oldCtm = painter.getTransform();
		// The anchor is in screen coordinates, so the transform is cleared and restored
		// afterwards.
		painter.setTransform(null);
		
		symbol.draw(painter, anchorX, anchorY, symbolSize, angle);
		
		painter.setTransform(oldCtm);
	}
}
