/*
 * Lists the progress of each feature loader as stacked bars with messages at the top-left of the
 * painter bounds. setFeatureSource subscribes this layer to a FeatureDatabase so every database
 * event calls notifyListeners, and clearListeners unsubscribes through it. finishDraw does nothing
 * without a source; otherwise it drops the painter transform, resets offsetY and walks the loader
 * names. drawStatus draws each loader's entry and moves offsetY below it so the next entry stacks
 * underneath.
 */
package com.galrodor.map.geomap.layout.street.top;

import com.galrodor.map.geomap.feature.FeatureDatabaseEvent;
import com.galrodor.map.geomap.feature.FeatureDatabaseListener;
import com.galrodor.map.geomap.feature.FeatureDatabase;
import com.galrodor.map.geomap.feature.loader.FeatureLoader;
import com.galrodor.map.geomap.feature.loader.LoadStatus;
import com.galrodor.map.geomap.geo.AffineMatrix;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.layout.street.FeatureSourceAware;
import com.galrodor.map.geomap.layout.street.StreetStyle;
import com.galrodor.map.geomap.layout.street.transform.MapTransform;
import com.galrodor.map.geomap.render.Color;
import com.galrodor.map.geomap.render.Painter;
import com.galrodor.map.geomap.render.TextFont;
import com.galrodor.map.geomap.render.ToggleState;
import com.galrodor.map.geomap.sdf.SdfProperties;
import com.galrodor.map.geomap.util.ElementSource;
import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.sdf.SdfNode;

import java.io.IOException;

public class LoadStatusLayer extends StreetStyle implements FeatureDatabaseListener, FeatureSourceAware
{
    /**
     * Distance from bounds.y to the bottom of the last drawn entry; only meaningful within one
     * finishDraw pass.
     */
    double offsetY = 0;
    TextFont font = null;
    Color textColor = null;
    Color foregroundColor = null;
    Color backgroundColor = null;

    FeatureDatabase source = null;

    @Override
    public void init(SdfNode node, ResourceSource resources) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException
    {
        super.init(node, resources);
        font = SdfProperties.getFontOrDefault(node, "font", new TextFont("Arial", 0, 10));
        textColor = SdfProperties.getColorOrDefault(node, "textColor", Color.BLACK);
        // A null foreground or background color leaves that part of the bar undrawn.
        foregroundColor = SdfProperties.getColorOrDefault(node, "foregroundColor", (Color)null);
        backgroundColor = SdfProperties.getColorOrDefault(node, "backgroundColor", (Color)null);
    }

    @Override
    public void clearListeners()
    {
        this.setFeatureSource(null);
        super.clearListeners();
    }

    @Override
    public void onEvent(FeatureDatabaseEvent event)
    {
        // A redraw shows the loaders' new status.
        notifyListeners();
    }

    public void setFeatureSource(FeatureDatabase source)
    {
        // The old source is unsubscribed before switching, so the layer listens to at most one
        // database; passing null simply unsubscribes.
        if(this.source != null)
        {
            this.source.removeListener(this);
        }
        this.source = source;
        if(this.source != null)
        {
            this.source.addListener(this);
        }
    }

    @Override
    public void finishDraw(ToggleState state, Painter gc, MapTransform transform)
    {
        if(source == null)
            return;
        AffineMatrix old = gc.getTransform();
        gc.setTransform(null);

        gc.setColor(Color.BLACK);
        gc.setFont(font);

        resetOffset();
        String name;
        ElementSource names = source.loaderNames();
        // The loop ends when next returns null; names with no loader are skipped.
        while((name = (String)names.next()) != null)
        {
            FeatureLoader loader = source.getLoader(name);
            if(loader != null)
                drawStatus(gc, name, loader);
        }
        gc.setTransform(old);
    }

    protected void resetOffset()
    {
        offsetY = 0;
    }

    protected void drawStatus(Painter gc, String name, FeatureLoader loader)
    {
        LoadStatus status = new LoadStatus();
        loader.getLoadStatus(status);
        // A state of 0 draws nothing and leaves offsetY unchanged, so idle loaders take no space.
        if(status.state == 0)
            return;
        double ratio = status.progress;
        String message = status.message;

        BoundingBox bounds = gc.getBounds();
        double x = bounds.x + 2;
        double y = bounds.y + 2 + offsetY;
        double width = 4 + gc.stringWidth(message);
        double height = 4 + gc.getAscent() + gc.getDescent();

        // The bar splits at the progress ratio: width 100 and progress 0.3 give the foreground the
        // first 30 units and the background the last 70.
        if(backgroundColor != null && ratio < 1)
        {
            gc.setColor(backgroundColor);
            gc.drawOval(x + 2 + width * ratio, y + 2, width * (1-ratio), height);
        }
        if(foregroundColor != null && ratio > 0)
        {
            gc.setColor(foregroundColor);
            gc.drawOval(x + 2, y + 2, width * ratio, height);
        }
        gc.setColor(this.textColor);
        gc.drawText(message, x + 4, y + 4 + gc.getAscent());
        // For the first entry with height 16, offsetY becomes 2 + 16 = 18, so the next entry
        // starts at bounds.y + 20.
        this.offsetY = y - bounds.y + height;
    }

}
