/*
 * Picks a round ground distance that fits the configured bar width, labels it in metric or
 * imperial units with an optional 1 : N ratio, and draws a four-segment ruler with the label above
 * it at one of nine anchor positions. labelItem adds the ruler and text areas as constraints to
 * the LabelMatcher, and finishDraw repeats the same placement arithmetic with the painter
 * transform cleared. Both size the bar through scaleWidth. floorLog10, pow10 and niceStep round a
 * distance down to the largest 1, 2 or 5 times a power of ten.
 */
package com.galrodor.map.geomap.layout.street.top;

import com.galrodor.map.geomap.geo.AffineMatrix;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.layout.labeling.LabelBounds;
import com.galrodor.map.geomap.layout.labeling.LabelMatcher;
import com.galrodor.map.geomap.layout.street.StreetStyle;
import com.galrodor.map.geomap.layout.street.transform.MapTransform;
import com.galrodor.map.geomap.render.Color;
import com.galrodor.map.geomap.render.Painter;
import com.galrodor.map.geomap.render.TextFont;
import com.galrodor.map.geomap.render.ToggleState;
import com.galrodor.map.geomap.sdf.SdfProperties;
import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.sdf.SdfNode;

import java.io.IOException;

/**
 * Draws a scale bar with the current scale
 */
public class ScaleBarLayer extends StreetStyle
{
    double horizontalMargin = 10;
    double verticalMargin = 10;
    double height = 6;
    double width = 200;
    double baseOffset = 0;
    /**
     * Largest share of the view width, in percent, that the bar may take; scaleWidth caps width to
     * it.
     */
    double maxHorizontalRatio = 100;

    boolean showScaleRatio = true;

    Color textColor = Color.BLACK;
    Color textBorderColor = Color.WHITE;
    Color textShadowColor = null;
    Color scaleBorderColor;
    Color scaleFillColor;

    int textShadowXOffset = 1;
    int textShadowYOffset = 1;

    TextFont font = new TextFont("Arial", 0, 10);

    int horizontalAnchor = -1; // -1 left, 0 center, 1 right
    int verticalAnchor = 1; // -1 top, 0 center, 1 bottom

    int units = 0; // 0 metric, 1 imperial with yards, 2 imperial with feet

    public ScaleBarLayer()
    {
    }

    @Override
    public void init(SdfNode node, ResourceSource resources) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException
    {
        super.init(node, resources);
        // Unlike most settings here, height and width are read without a default.
        height = node.getDouble("height");
        width = node.getDouble("width");
        font = SdfProperties.getFont(node, "font");
        maxHorizontalRatio = node.getDouble("maxHorizontalRatio", 100);
        textColor = SdfProperties.getColorOrDefault(node, "textColor", Color.BLACK);
        textBorderColor = SdfProperties.getColorOrDefault(node, "textBorderColor", (Color)null);
        textShadowColor = SdfProperties.getColorOrDefault(node, "textShadowColor", (Color)null);

        this.scaleBorderColor = SdfProperties.getColorOrDefault(node, "scaleBorderColor", Color.BLACK);
        this.scaleFillColor = SdfProperties.getColorOrDefault(node, "scaleFillColor", Color.WHITE);

        textShadowXOffset = node.getInt("textShadowXOffset", 1);
        textShadowYOffset = node.getInt("textShadowYOffset", 1);
        this.showScaleRatio = node.getBoolean("showScaleRatio", true);

        // An unrecognised anchor string keeps the current anchor.
        String attr = node.getString("horizontalAnchor", null);
        if(attr != null) {
            if(attr.equals("left"))
                this.horizontalAnchor = -1;
            else if(attr.equals("center"))
                this.horizontalAnchor = 0;
            else if(attr.equals("right"))
                this.horizontalAnchor = 1;
        }
        attr = node.getString("verticalAnchor", null);
        if(attr != null) {
            if(attr.equals("top"))
                this.verticalAnchor = -1;
            else if(attr.equals("center"))
                this.verticalAnchor = 0;
            else if(attr.equals("bottom"))
                this.verticalAnchor = 1;
        }

        // "imperial" and "imperial-yard" both select yards; any other string keeps the current
        // units.
        attr = node.getString("units", null);
        if(attr != null) {
            if(attr.equals("imperial") || attr.equals("imperial-yard"))
                units = 1;
            else if(attr.equals("imperial-foot"))
                units = 2;
        }
    }

    /**
     * finishDraw treats 1 as yards, 2 as feet and any other value as metric.
     */
    public void setUnits(int units)
    {
        this.units = units;
    }

    /**
     * Counts decimal shifts until x lies in [1, 10): 0.03 gives -2 and 250 gives 2; zero and
     * negative values give 0.
     */
    protected int floorLog10(double x)
    {
        if(x <= 0)
            return 0;
        int ret = 0;
        while(!(x >= 1)) {
            x *= 10;
            ret--;
        }
        while(x >= 10) {
            x /= 10;
            ret++;
        }
        return ret;
    }

    /**
     * Builds 10 to the power x by repeated multiplication or division: 3 gives 1000 and -2 gives
     * 0.01.
     */
    protected double pow10(int x)
    {
        double ret = 1;
        for(int i = 0; i < x; i++)
            ret *= 10;
        for(int i = 0; i > x; i--)
            ret /= 10;
        return ret;
    }

    /**
     * Returns the largest of 1, 2 or 5 times a power of ten not above x; for 370 the candidates
     * are 100, 200 and 50, so the result is 200.
     */
    protected double niceStep(double x)
    {
        double r1 = pow10(floorLog10(x));
        double r2 = 2 * pow10(floorLog10(x/2));
        double r5 = 5 * pow10(floorLog10(x/5));
        if(r1 > r2)
            return r1 > r5 ? r1 : r5;
        else
            return r2 > r5 ? r2 : r5;
    }

    @Override
    public void labelItem(ToggleState state, Painter painter, MapTransform transform, LabelMatcher labelMatcher)
    {
        BoundingBox bounds = painter.getBounds();
        painter.setFont(font);
        // This local height is the font ascent and shadows the bar height, which is read as
        // this.height.
        double height = painter.getAscent();

        double fy, fx;
        double cx, cy;
        double scaleBoxWidth = scaleWidth(transform);

        if(horizontalAnchor == -1)
            cx = bounds.x + horizontalMargin;
        else if(horizontalAnchor == 0)
            cx = bounds.x + (bounds.dx - scaleBoxWidth)/2;
        else
            cx = bounds.x + bounds.dx - scaleBoxWidth - horizontalMargin;
        // The anchor arithmetic matches finishDraw so the constraint boxes cover what is drawn
        // there.
        if(verticalAnchor == -1)
            cy = bounds.y + verticalMargin + height;
        else if(verticalAnchor == 0)
            cy = bounds.y + bounds.dy/2;
        else
            cy = bounds.y + bounds.dy - (verticalMargin + this.height);

        fx = scaleBoxWidth;
        fy = this.height;
        LabelBounds scaleBounds = LabelBounds.obtain();
        scaleBounds.setBounds(cx, cy, fx, fy);
        labelMatcher.addConstraint(scaleBounds);

        // The text box is one ascent tall and ends 3 units above the bar, matching the y0 -= 3
        // baseline in finishDraw.
        fy = height;
        cy = cy - (3 + height);
        LabelBounds textBounds = LabelBounds.obtain();
        textBounds.setBounds(cx, cy, fx, fy);
        labelMatcher.addConstraint(textBounds);
    }


    @Override
    public void finishDraw(ToggleState state, Painter painter, MapTransform transform)
    {
        applyStyle(state, painter, transform);

        BoundingBox bounds = painter.getBounds();

        double mapScale = transform.getMapScale();
        // A zero map scale gives no ground distance, so nothing is drawn.
        if(mapScale == 0.0)
            return;
        double scaleBoxWidth = scaleWidth(transform);
        // scale is the ground distance in metres spanned by the full bar width, as the later
        // division by 1609.344 metres per mile shows.
        double scale = scaleBoxWidth / mapScale;
        double refval;
        String string;
        if(units == 1)
        {
            double statMiles = scale / 1609.344;
            double statYards = statMiles * 1760;
            // Under a tenth of a mile the label uses yards; scale is then set back to metres of
            // the rounded value so the ruler is drawn at that length.
            if(statMiles < 0.1) {
                refval = niceStep(statYards);
                string = Integer.toString((int)refval) + "yd";
                scale = refval / 1760 * 1609.344;
            } else {
                refval = niceStep(statMiles);
                scale = refval * 1609.344;
                // Whole miles print as integers, fractions such as 0.5 through Double.toString.
                if(refval < 1)
                    string = Double.toString(refval) + "mi";
                else
                    string = Integer.toString((int)refval) + "mi";
            }
        }
        else if (units == 2)
        {
            double statMiles = scale / 1609.344;
            double statFt = statMiles * 5280;
            if(statMiles < 0.1) {
                refval = niceStep(statFt);
                string = Integer.toString((int)refval) + "ft";
                scale = refval / 5280 * 1609.344;
            } else {
                refval = niceStep(statMiles);
                scale = refval * 1609.344;
                if(refval < 1)
                    string = Double.toString(refval) + "mi";
                else
                    string = Integer.toString((int)refval) + "mi";
            }
        }
        else
        {
            // Metric: 370 m rounds to 200 and reads "200m", 4300 m rounds to 2000 and reads "2km";
            // distances under 1 mm return without drawing.
            refval = niceStep(scale);
            scale = refval;

            if(refval >= 1000)
                string = "" + (int)(refval/1000) + "km";
            else if(refval >= 1)
                string = "" + (int)refval + "m";
            else if(refval >= 0.01)
                string = "" + (int)(refval*100) + "cm";
            else if(refval >= 0.001)
                string = "" + (int)(refval*1000) + "mm";
            else
                return;
        }

        // Compute the scale ratio, rounded to two significant digits
        long scaleRatio = (long)(1.0 / (0.0003257 * mapScale));
        // The ratio keeps two significant digits: 123456 is divided down to 12 with coef 10000 and
        // becomes 120000.
        if(this.showScaleRatio) {
            long coef = 1;
            while(scaleRatio >= 100) {
                scaleRatio /= 10;
                coef *= 10;
            }
            scaleRatio *= coef;

            String suff = "";
            // Groups of three digits are split off with a dot and zero-padded, so 120000 becomes
            // "120.000" and 1200000 becomes "1.200.000".
            while(scaleRatio / 1000 > 0) {
                long low = scaleRatio % 1000;
                scaleRatio /= 1000;
                if(low < 10)
                    suff = ".00" + low + suff;
                else if(low < 100)
                    suff = ".0" + low + suff;
                else
                    suff = "." + low + suff;
            }
            suff = Long.toString(scaleRatio) + suff;

            string += " (1 : " + suff + ")";
        }

        // Dropping the transform lets the bar be placed directly against the painter bounds; old
        // is restored at the end.
        AffineMatrix old = painter.getTransform();
        painter.setTransform(null);
        painter.setFont(font);

        double x0, y0;
        if(horizontalAnchor == -1)
            x0 = bounds.x + horizontalMargin;
        else if(horizontalAnchor == 0)
            x0 = bounds.x + (bounds.dx - scaleBoxWidth)/2;
        else
            x0 = bounds.x + bounds.dx - scaleBoxWidth - horizontalMargin;
        if(verticalAnchor == -1)
            y0 = bounds.y + verticalMargin + painter.getAscent();
        else if(verticalAnchor == 0)
            y0 = bounds.y + bounds.dy / 2;
        else
            y0 = bounds.y + bounds.dy - (verticalMargin + this.height);

        // Draw the scale ruler
        int step = (int)(mapScale * scale / 4);
        // The ruler is four segments of step units each, a quarter of the rounded distance
        // converted to view units by mapScale and truncated; e.g. mapScale 0.5 and 200 m give 100
        // units and a step of 25.
        double baseX = x0;
        double baseY = y0;
        double rectWidth = (double)step;
        double rectHeight = this.height;
        painter.setColor(this.scaleBorderColor);
        painter.setScale(1.0);
        // An outer frame spans all four segments plus 2 units, then the segments alternate border
        // and fill colors, each inset by 1.
        painter.drawOval(baseX, baseY, 4*rectWidth+2, rectHeight);
        painter.setColor(this.scaleBorderColor);
        painter.drawOval(baseX + 1, baseY + 1, rectWidth, rectHeight-2);
        baseX += step;
        painter.setColor(this.scaleFillColor);
        painter.drawOval(baseX + 1, baseY + 1, rectWidth, rectHeight-2);
        baseX += step;
        painter.setColor(this.scaleBorderColor);
        painter.drawOval(baseX + 1, baseY + 1, rectWidth, rectHeight-2);
        baseX += step;
        painter.setColor(this.scaleFillColor);
        painter.drawOval(baseX + 1, baseY + 1, rectWidth, rectHeight-2);

        y0 -= 3; // The text is drawn just above the ruler
        // The border color is drawn first with fillText, then the optional offset shadow, then the
        // main text on top.
        if(this.textBorderColor != null) {
            painter.setColor(this.textBorderColor);
            painter.fillText(string, x0, y0);
        }
        if(this.textShadowColor != null) {
            painter.setColor(this.textShadowColor);
            painter.drawText(string, x0 + textShadowXOffset, y0 + textShadowYOffset);
        }
        painter.setColor(this.textColor);
        painter.drawText(string, x0, y0);
        painter.setTransform(old);
    }

    /**
     * Caps the bar at maxHorizontalRatio percent of the view width, truncated to whole units:
     * width 200 on a 150-wide view with the default 100 gives 150, while on a 400-wide view it
     * stays 200.
     */
    private double scaleWidth(MapTransform transform)
    {
        BoundingBox transformBox = transform.getViewBox();
        int transformWidth = (int)transformBox.dx;
        if(100*this.width / transformWidth > this.maxHorizontalRatio)
            return transformWidth * this.maxHorizontalRatio / 100;
        return this.width;
    }
}
