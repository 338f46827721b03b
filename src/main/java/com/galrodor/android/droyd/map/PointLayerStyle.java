package com.galrodor.android.droyd.map;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * A new style has no icon, because both icon fields start as null, and both anchors start at 0.5.
 */
public class PointLayerStyle extends LayerStyle {

    /**
     * Das Bild, mit dem die Punkte dargestellt werden.
     */
    public Drawable iconDrawable = null;
    
    /**
     * Die {@link Bitmap} anhand des {@link Drawable}.
     */
    public Bitmap iconBitmap = null;
    
    /**
     * Anchor für das {@link #iconDrawable}
     */
    public float anchorX = 0.5f, anchorY = 0.5f;
}
