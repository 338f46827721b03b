package com.galrodor.android.geomap.touch;

import com.galrodor.android.geomap.GeoMapView;
import com.galrodor.map.geomap.render.Painter;

/**
 * Schnittstelle für Elemente, die eine Karte enthalten können. Dieses
 * Interface wird normalerweise von einer View implementiert, die weiß,
 * welche RenderEngine verwendet werden muss.
 * 
 */
public interface MapHost {
	/**
	 * Fragt die passende RenderEngine für die Karte ab.
	 * 
	 * @return Das Render-Backend
	 */
	public Painter getRenderEngine();
		
	/**
	 * Stellt die Kartenkomponente ein, die in diesem Host gezeigt werden soll.
	 * @param mapComponent Kartenkomponente
	 */
	public void setMapComponent(GeoMapView mapComponent);
	
	/**
	 * Fragt die Kartenkomponente ab, die in diesem Host gezeigt wird
	 * @return Kartenkomponente
	 */
	public GeoMapView getMapComponent();
	
	/**
	 * Fragt die Pixeldichte des Hostelements ab.
	 * @return Faktor zum Umrechnen von dp- in px-Einheiten
	 */
	public double getDensity();
	
	/**
	 * Fordert ein Neuzeichnen des Hostelements an
	 */
	public void requestRedraw();
}
