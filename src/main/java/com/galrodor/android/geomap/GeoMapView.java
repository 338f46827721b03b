package com.galrodor.android.geomap;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.galrodor.android.geomap.touch.MapHost;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.geo.AffineData;
import com.galrodor.map.geomap.geo.AffineMatrix;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.gui.Lifecycle;
import com.galrodor.map.geomap.gui.ListenerChain;
import com.galrodor.map.geomap.gui.MapComponent;
import com.galrodor.map.geomap.gui.PluginRegistry;
import com.galrodor.map.geomap.render.Color;
import com.galrodor.map.geomap.sdf.SdfProperties;
import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.sdf.SdfNode;

import java.io.IOException;

/**
 * Implementierung einer Kartenkomponente für Android
 * 
 */
public class GeoMapView extends MapComponent {
    static final String TAG = GeoMapView.class.getSimpleName();

    /** Standardhintergrundfarbe der Karte */
    protected Color background = Color.WHITE;

    protected DoublePoint viewport = new DoublePoint();

    /** Zeigt an, ob ein komplettes Neuzeichnen angefordert wurde */
    protected boolean redrawPending = false;

    /** Android 2D-Zeichenwerkzeug */
    protected Paint paint = new Paint();

    /** Android-Element zum Zeichnen */
    protected View view = null;

    /** Erlaubt das Ausführen von Code im UI-Thread */
    protected Handler handler = null;

    /** Gibt an, in welchem Verhältnis Karteneinheiten zu Pixeln stehen */
    double scale = 1.0;

    /**
     * Erzeugt eine neue Kartenkomponente. Damit diese sinnvoll benutzt
     * werden kann, muss noch eine View mit {@link #setView(View)} gesetzt werden.
     */
    public GeoMapView() {}

    /**
     * Stellt in die View ein, auf der die Karte dargestellt werden soll. Diese
     * View muss das {@link MapHost}-Interface implementieren.
     * 
     * @param value
     *            Das View für die Karte
     */
    public void setView(View value) {
        // Any view given here must implement MapHost, because this cast and the ones below would
        // otherwise throw ClassCastException.
        MapHost oldHost = (MapHost) view;

        // Neuen View setzen und alten Host informieren
        view = value;
        // view is assigned before the old host is told. When the host then calls back into
        // setView, it finds this component no longer points at it and stops.
        if (oldHost != null && oldHost.getMapComponent() == this) oldHost.setMapComponent(null);

        // Get the new renderer and density
        if (value != null) {
            // A null view keeps the previous renderer and scale.
            renderer = ((MapHost) value).getRenderEngine();
            scale = ((MapHost) value).getDensity();
        }
    }

    /**
     * Fragt die View ab, die für die Darstellung der Karte benutzt wird
     * 
     * @return View für die Karte
     */
    public View getView() {
        return view;
    }

    @Override
    protected void applyConfig(SdfNode values) {
        super.applyConfig(values);

        PluginRegistry.renderEngines.put("empty", "com.galrodor.android.geomap.render.RenderEngineCanvasEmpty");
        PluginRegistry.renderEngines.put("render2D", "com.galrodor.android.geomap.render.RenderEngineCanvas2D");
        PluginRegistry.renderEngines.put("render3D", "com.galrodor.android.geomap.render.RenderEngineGL");
    }

    // Implementation of MapComponent

    @Override
    public void init(SdfNode values, ResourceSource factory) throws IOException, ClassNotFoundException,
            IllegalAccessException, InstantiationException {
        super.init(values, factory);
        background = SdfProperties.getColorOrDefault(values, "background", background);

        // Reads the renderer from the host again, because a view may already have been set before
        // init ran.
        if (this.view != null) renderer = ((MapHost) this.view).getRenderEngine();
    }

    @Override
    public FeatureLoadBlock loadFeatures() {
        if (view != null) {
            // Bounds are in map units, that is pixels divided by scale. For example, 480 px at
            // scale 1.5 gives 320.
            renderer.setBounds(0.0, 0.0, view.getWidth() / scale, view.getHeight() / scale);
            return super.loadFeatures();
        }
        // Without a view there is no size, so nothing is loaded and the caller gets null.
        return null;
    }

    @Override
    public void removeTaskListener(Lifecycle l) {
        if (l != null) listener = ListenerChain.remove(listener, l);
        if (view != null) {
            // Makes the next renderFrame arrange the whole layout.
            redrawPending = true;
            ((MapHost) view).requestRedraw();
        }
    }

    @Override
    public void addTaskListener(Lifecycle l) {
        if (l != null) listener = ListenerChain.combine(listener, l);
        if (view != null) ((MapHost) view).requestRedraw();
    }

    @Override
    public void postTask(Runnable task) {
        // The Handler is created lazily on the main looper, so posted tasks run on the UI thread
        // whatever thread posts them.
        if (handler == null) handler = new Handler(Looper.getMainLooper());
        handler.post(task);
    }

    protected Lifecycle listener = null;

    AffineData scratchA = new AffineData();
    AffineData scratchB = new AffineData();
    Matrix matrix = new Matrix();

    /**
     * Called from the host's onDraw. The order matters: projection, arrange, projection again for
     * the layout, then no transform for the overlay. The listener brackets the whole frame.
     */
    public void renderFrame() {
        if (listener != null) listener.start();

        // Ensure that the renderer is ready
        this.renderer.flushFrame();

        // Fix the projection
        updateProjection();
        // The layout is arranged with the projection already set.
        renderer.setTransform(projectionArea);

        // A pending full redraw repaints the layout's cached buffer in this frame
        layout.setForceRepaint(redrawPending);

        // Ensure that drawing operations are affected by the projection matrix
        this.renderer.setTransform(this.projectionArea);
        // Cleared only after arrange has used it, so each full-redraw request takes effect on
        // exactly one frame.
        redrawPending = false;

        // Draw the layout
        layout.draw(eventDispatcher, renderer);

        // Overlay ohne Projektion darüberzeichnen
        this.renderer.setTransform((AffineMatrix) null);
        // The overlay is drawn last and in screen coordinates, so it always lies on top of the
        // map.
        changeNotifier.draw(eventDispatcher, renderer);

        renderer.reset();

        if (listener != null) listener.stop();
        // Listeners last for one frame only and must be added again for later frames.
        listener = null;
    }

    @Override
    public void dispose() {
        // The view is detached first, so the host drops its reference before the map is disposed.
        setView((View) null);
        super.dispose();
    }
}
