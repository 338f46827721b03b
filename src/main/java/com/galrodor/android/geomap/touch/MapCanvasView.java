package com.galrodor.android.geomap.touch;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.galrodor.android.geomap.GeoMapView;
import com.galrodor.android.geomap.render.RenderEngineCanvas2D;
import com.galrodor.android.platform.BuildInfo;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.gui.MapMouseEvent;
import com.galrodor.map.geomap.render.Painter;

/**
 * Ein einfaches View zur Anzeige der Karte.
 */
public class MapCanvasView extends View implements MapHost {
	/** Die Kartenkomponente, die das Hostelement verwendet */
	protected GeoMapView mapComponent = null;

	/** Werden Keyboardinputs verarbeitet? */
	protected boolean keysEnabled = true;

	/** Werden Touchscreen-Gesten geparst? */
	protected boolean touchEnabled = true;

	/** Faktor zum Umrechnen von dp- in px-Einheiten */
	protected double density = 1.0;

	/** Wurde die Pixeldichte (density) schon einmalig abgefragt? */
	protected boolean densityResolved = false;

	/** Die RenderEngine, die für das Zeichnen der Karte verwendet wird */
	protected RenderEngineCanvas2D renderEngine = new RenderEngineCanvas2D();

	/** Funktion zum Erzeugen von Kartenevents aus Android-Touchevents */
	private TouchEventTranslator touchTranslator;

	/**
	 * Erzeugt ein neues View zur Anzeige der Karte.
	 */
	public MapCanvasView(Context context) {
		super(context);
		initialize();
	}

	public MapCanvasView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	/** Führt gemeinsame Initialisierungen des Konstruktors durch */
	private void initialize() {
		setFocusable(true);

		// Multi-touch pointer indices need API level 5, so older platforms get the single-touch
		// translator.
		if (BuildInfo.getSdkInt() >= 5) touchTranslator = new MultiTouchTranslator(this);
		else touchTranslator = new SingleTouchTranslator(this);
		
	}

	/**
	 * Stellt die Kartenkomponente ein, die im View angezeigt werden soll
	 * 
	 * @param value Kartenkomponente
	 */
	public void setMapComponent(GeoMapView value) {
		// setMapComponent and GeoMapView.setView call each other. Assigning first and checking
		// getView() == this keeps the pair from looping.
		GeoMapView oldComponent = mapComponent;

		// Neue Kartenkomponente setzen und alten View informieren
		mapComponent = value;
		if (oldComponent != null && oldComponent.getView() == this) oldComponent.setView(null);

		// Ein neues Hostelement konfigurieren
		if (value != null) value.setView(this);
	}

	// **********************************
	// Implementation of MapHost
	// **********************************

	/** {@inheritDoc} */
	public Painter getRenderEngine() {
		return renderEngine;
	}

	/** {@inheritDoc} */
	public GeoMapView getMapComponent() {
		return mapComponent;
	}

	// *********************************************************************
	// Hooks for Android
	// *********************************************************************

	/**
	 * Leitet Tastendrücke als Navigationsbefehle an die Kartenkomponente weiter.
	 * 
	 * @param key Angesprochene Taste
	 * @param evt Ereignisbeschreibung für den Tastendruck
	 * @return true, wenn die Taste verarbeitet wurde
	 */
	@Override
	public boolean onKeyDown(int key, KeyEvent evt) {
		// Returning false leaves the key to the default View handling.
		if (!keysEnabled || mapComponent == null) return false;

		// Tastencodes (KeyEvent.KEYCODE_*) auf Navigationsbefehle abbilden
		switch (key) {
		// Several key codes share one command. Codes not listed fall through and return false.
		case 8:
		case 43:
		case 101:
		case 114:
			mapComponent.getNavigator().executeCommand(10);
			return true;
		case 9:
		case 19:
		case 51:
			mapComponent.getNavigator().executeCommand(1);
			return true;
		case 10:
		case 37:
		case 47:
		case 105:
		case 117:
			mapComponent.getNavigator().executeCommand(9);
			return true;
		case 11:
		case 21:
		case 29:
			mapComponent.getNavigator().executeCommand(7);
			return true;
		case 13:
		case 22:
		case 32:
			mapComponent.getNavigator().executeCommand(3);
			return true;
		case 15:
		case 20:
		case 52:
			mapComponent.getNavigator().executeCommand(5);
			return true;
		case 31:
			mapComponent.getNavigator().executeCommand(4);
			return true;
		case 33:
			mapComponent.getNavigator().executeCommand(2);
			return true;
		case 38:
			mapComponent.getNavigator().executeCommand(12);
			return true;
		case 39:
			mapComponent.getNavigator().executeCommand(11);
			return true;
		case 40:
			mapComponent.getNavigator().executeCommand(13);
			return true;
		case 45:
			mapComponent.getNavigator().executeCommand(8);
			return true;
		case 53:
		case 54:
			mapComponent.getNavigator().executeCommand(6);
			return true;
		}

		return false;
	}

	/**
	 * Das Loslassen von Tasten wird nicht verarbeitet.
	 * 
	 * @param key Angesprochene Taste
	 * @param evt Ereignisbeschreibung für den Tastendruck
	 * @return Es wird immer false zurückgegeben.
	 */
	@Override
	public boolean onKeyUp(int key, KeyEvent evt) {
		return false;
	}

	/**
	 * Lädt bei Größenänderungen die Features der Karte neu.
	 */
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Ohne Kartenkomponente gibt es nichts zu tun
		if (mapComponent == null) return;
		// Invalidates first, so a redraw happens even when loadFeatures returns nothing.
		invalidate();

		// Features für die neue Größe laden
		mapComponent.loadFeatures();
	}

	/**
	 * Rechnet eine Distanz in Bildschirmpixeln in eine Distanz in
	 * Kartenkoordinaten um.
	 * 
	 * @param point Punkt in Bildschirmpixeln
	 */
	public void toMapUnits(DoublePoint point) {
		// Converts in place. At density 2.0, 100 px becomes 50.
		point.x /= density;
		point.y /= density;
	}

	/**
	 * Rechnet eine Distanz in Kartenkoordinaten in eine Distanz in
	 * Bildschirmpixeln um.
	 * 
	 * @param point Punkt in Kartenkoordinaten
	 */
	public void toScreenUnits(DoublePoint point) {
		// The inverse of toMapUnits: at density 2.0, 50 becomes 100 px.
		point.x *= density;
		point.y *= density;
	}

	// Touch-Bedienung
	public void setTouchEnabled(boolean enabled) {
		touchEnabled = enabled;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// Without a map, or with touch disabled, the default View handling applies.
		if (mapComponent == null) return super.onTouchEvent(e);
		if (!touchEnabled) return super.onTouchEvent(e);
		
		// true is returned only when an event was dispatched, which keeps the rest of the gesture
		// coming to this view.
		MapMouseEvent generated = touchTranslator.translate(e);
        if (generated != null) {
            mapComponent.dispatchInput(generated);
            return true;
        } else {
            return super.onTouchEvent(e);
        }
	}

	// *********************************************************************
	// MapHost
	// *********************************************************************
	
	/** {@inheritDoc} */
	public void requestRedraw() {
		// postInvalidate lets requestRedraw be called from threads other than the UI thread.
		postInvalidate();
	}

	// *********************************************************************
	// 2D-Zeichenfunktionen
	// *********************************************************************

	/**
	 * Fragt die Pixeldichte des Views ab.
	 * 
	 * @return Faktor zum Umrechnen von dp- in px-Einheiten
	 */
	public double getDensity() {
		// Die Dichte wird nur einmal abgefragt; dafür wird eine Activity
		// und mindestens SDK-Version 4 benötigt.
		if (!densityResolved) {
			// The cast requires the view's context to be an Activity. Below SDK level 4, density
			// stays 1.0.
			densityResolved = true;
			if (BuildInfo.getSdkInt() >= 4) density = DensityHelper.getDensity((Activity) getContext());
		}

		return density;
	}

	/**
	 * Zeichnet die Karte auf die Canvas des Views
	 * @param canvas Android's Pinsel, mit dem gemalt wird
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (canvas == null || mapComponent == null) return;

		// Die Karte nur bei gültiger Größe zeichnen
		int width = getWidth();
		int height = getHeight();
		// Before the first layout pass the size can be 0, so nothing is drawn.
		if (width <= 0 || height <= 0) return;

		// The engine holds the Canvas only during this frame, and it is reset afterwards so no
		// stale Canvas is kept.
		renderEngine.setCanvas(canvas, width, height, getDensity());
		mapComponent.renderFrame();
		renderEngine.setCanvas((Canvas) null, 0.0, 0.0, 1.0);
	}
}
