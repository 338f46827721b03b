/*
 * Builds an altitude color ramp from a text definition and looks up blended RGB colors along it.
 * load splits the definition on spaces, colons, commas and newlines into groups of four tokens, a
 * stop value and three channels, filling colors with the stops and rgbValues with one red, green,
 * blue triple per stop. colorAt reads both arrays, so load must have run with a non-null
 * definition first; it clamps to the end colors outside the stops and blends linearly between
 * neighbours inside.
 */
package com.galrodor.map.geomap.layout.street.terrain;

import com.galrodor.map.geomap.render.Color;
import com.galrodor.sdf.util.PooledTokenizer;

public class ColorRamp implements ColorScheme
{
    public float[] colors = null;
    public float[] rgbValues = null;
        
    /**
     * Whole numbers are read as 0..255 and the result is clamped to 0..1: "128" gives about 0.502,
     * "0.5" stays 0.5 and "300" becomes 1.
     */
    protected final float parseChannel(String input) {
        float ret = Float.parseFloat(input);
        
        // Values without a decimal point are given in the 0..255 range
        if(input.indexOf(".") < 0)
            ret = (float)(ret / 255.0);
        
        if(ret < 0)
            return 0;
        else if(ret > 1)
            return 1;
        return ret;
    }
    
    protected final float parseValue(String input) {
        return Float.parseFloat(input);
    }

    public void load(String definition)
    {
        if(definition != null) {
            PooledTokenizer tokenizer = PooledTokenizer.obtain();
            tokenizer.reset(definition, " :,\n");
            // Integer division drops an incomplete last group, e.g. 9 tokens give two stops and
            // the ninth token is never read.
            this.colors = new float[tokenizer.countTokens() / 4];
            this.rgbValues = new float[tokenizer.countTokens() / 4 * 3];
            for(int i = 0; i < this.colors.length; i++) {
                this.colors[i] = parseValue(tokenizer.nextToken());
                this.rgbValues[i*3] = parseChannel(tokenizer.nextToken());
                this.rgbValues[i*3 + 1] = parseChannel(tokenizer.nextToken());
                this.rgbValues[i*3 + 2] = parseChannel(tokenizer.nextToken());
            }
            tokenizer.recycle();
        }
    }

    public void colorAt(float altitudeRatio, Color color)
    {
        int ix = 0;
        // Stops are expected in ascending order; ix ends at the first stop strictly above the
        // ratio, or at colors.length when none is.
        while(ix < colors.length && !(altitudeRatio < colors[ix]))
            ix ++;
        if(ix == 0) {
            color.red = this.rgbValues[0];
            color.green = this.rgbValues[1];
            color.blue = this.rgbValues[2];
            return;
        } else if(ix == colors.length) {
            color.red = this.rgbValues[this.rgbValues.length - 3];
            color.green = this.rgbValues[this.rgbValues.length - 2];
            color.blue = this.rgbValues[this.rgbValues.length - 1];
            return;
        }
        // With stops 0 and 100 and a ratio of 25, ix is 1 and ratio is 0.25, giving 75% of the
        // first color and 25% of the second.
        float ratio = (altitudeRatio-colors[ix-1]) / (colors[ix]-colors[ix-1]);
        color.red = (1-ratio)*this.rgbValues[(ix-1)*3] + ratio * this.rgbValues[ix * 3];
        color.green = (1-ratio)*this.rgbValues[(ix-1)*3+1] + ratio * this.rgbValues[ix * 3 + 1];
        color.blue = (1-ratio)*this.rgbValues[(ix-1)*3+2] + ratio * this.rgbValues[ix * 3 + 2];
    }

}
