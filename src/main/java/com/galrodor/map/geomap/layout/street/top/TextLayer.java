/*
 * Draws a fixed block of text, possibly several lines, at posX and posY in the view, with an
 * optional box behind it and optional border and shadow colors for each line. labelItem adds the
 * rectangle set by freeX, freeY, freeDX and freeDY as a label constraint, separate from where the
 * text itself lands. finishDraw measures the text into bounds first, then uses that one box for
 * both the background size and the line layout.
 */
package com.galrodor.map.geomap.layout.street.top;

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
import com.galrodor.sdf.util.PooledTokenizer;
import com.galrodor.sdf.util.StringUtil;

import java.io.IOException;

public class TextLayer extends StreetStyle
{
    String text = null;
    TextFont font = null;
    Color textColor = Color.BLACK, textBorderColor = Color.WHITE, textShadowColor = null;
    int textShadowXOffset = 1, textShadowYOffset = 1;
    Color fillColor = null, borderColor = null;
    int textMargin = 0;
    double posX = 0.0, posY = 0.0;
    double freeX = 0, freeY = 0, freeDX = 0, freeDY = 0;

    /**
     * After measureText, dx and dy size the box, x is used as the text inset and y as the step
     * between lines.
     */
    BoundingBox bounds = new BoundingBox();

    @Override
    public void labelItem(ToggleState state, Painter gc, MapTransform transform, LabelMatcher labelMatcher)
    {
        LabelBounds lb = LabelBounds.obtain();
        lb.setBounds(this.freeX, this.freeY, this.freeDX, this.freeDY);
        labelMatcher.addConstraint(lb);
    }

    @Override
    public void init(SdfNode node, ResourceSource resources) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException
    {
        super.init(node, resources);

        this.text = StringUtil.transformSpecialCharacters(node.getString("text"));
        this.font = SdfProperties.getFont(node, "font");
        this.textColor = SdfProperties.getColorOrDefault(node, "textColor", Color.BLACK);
        this.textBorderColor = SdfProperties.getColorOrDefault(node, "textBorderColor", Color.WHITE);
        this.textShadowColor = SdfProperties.getColorOrDefault(node, "textShadowColor", (Color)null);
        this.textShadowXOffset = node.getInt("textShadowXOffset", 1);
        this.textShadowYOffset = node.getInt("textShadowYOffset", 1);

        this.fillColor = SdfProperties.getColorOrDefault(node, "fillColor", (Color)null);
        this.borderColor = SdfProperties.getColorOrDefault(node, "borderColor", (Color)null);
        // The margin read from the node defaults to 5, not the field's initial 0.
        this.textMargin = node.getInt("textMargin", 5);
        this.posX = node.getDouble("posX", 0.0);
        this.posY = node.getDouble("posY", 0.0);
        this.freeX = node.getDouble("freeX", 0.0);
        this.freeY = node.getDouble("freeY", 0.0);
        this.freeDX = node.getDouble("freeDX", 0.0);
        this.freeDY = node.getDouble("freeDY", 0.0);
    }

    @Override
    public void finishDraw(ToggleState state, Painter gc, MapTransform transform)
    {
        gc.setFont(font);
        gc.measureText(text, textMargin, this.bounds);

        // The box parts are drawn only when their colors are set, and before the text so the text
        // lands on top.
        if(this.fillColor != null) {
            gc.setColor(fillColor);
            gc.drawOval(this.posX, this.posY, this.bounds.dx, this.bounds.dy);
        }
        if(this.borderColor != null) {
            gc.setColor(borderColor);
            gc.fillRect(this.posX, this.posY, this.bounds.dx, this.bounds.dy);
        }

        // With posX 10 and bounds.x 5, lines start at x 15 and the first baseline sits at posY
        // plus the ascent plus 2.5.
        double x = this.posX + this.bounds.x;
        double y = this.posY + gc.getAscent() + this.bounds.x / 2;
        PooledTokenizer tkz = PooledTokenizer.obtain();
        // Each piece between newline or carriage-return characters is drawn as its own line,
        // moving down by bounds.y after each.
        tkz.reset(text, "\n\r");
        while(tkz.hasMoreTokens()) {
            String line = tkz.nextToken();
            // Per line, the border color goes first, then the offset shadow, then the main text
            // color over both.
            if(this.textBorderColor != null) {
                gc.setColor(this.textBorderColor);
                gc.fillText(line, x, y);
            }
            if(this.textShadowColor != null) {
                gc.setColor(this.textShadowColor);
                gc.drawText(line, x + textShadowXOffset, y + this.textShadowYOffset);
            }
            gc.setColor(this.textColor);
            gc.drawText(line, x, y);
            y += this.bounds.y;
        }
        tkz.recycle();
    }


}
