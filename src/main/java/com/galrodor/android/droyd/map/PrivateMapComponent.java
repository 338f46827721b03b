package com.galrodor.android.droyd.map;

import android.content.Context;

import com.galrodor.android.geomap.GeoMapView;

/**
 * Diese Klasse einen Einstiegspunkt für Bibliotheken, die im Android-Framework
 * laufen und Zugriff auf die Karten-internen Strukturen benötigen. Es stellt
 * verschiedene Werkzeuge (z.B. {@link #getMapComponent()}) zur Verfügung.
 * 
 */
public class PrivateMapComponent extends DroydMapComponent {
	public PrivateMapComponent(Context context) {
		super(context);
	}
	
	public PrivateMapComponent(String name) {
		super(name);
	}

	/**
	 * Fragt die {@link MapComponent} ab, die diese Komponente einsetzt.
	 * 
	 * @return Kartenkomponente
	 */
	public GeoMapView getMapComponent() {
		// Returns the internal geoMapContext reference itself, so changes made through it act
		// directly on the map this component shows.
		return geoMapContext;
	}
}
