package com.galrodor.android.droyd.map;

import com.galrodor.map.geomap.geo.shape.DoublePointShape;

public class PointFeature extends Feature {

    /**
     * Erzeugt ein neues Punktfeature.
     */
    public PointFeature() {
        // The shape is always created as a DoublePointShape, and every accessor below depends on
        // that when it casts data.shape.
        data.shape = new DoublePointShape();
    }

    /**
     * Stellt die Position des Feature ein.
     * 
     * @param x X-Koordinate
     * @param y
     *            Y-Koordinate
     */
    public void setPoint(double x, double y) {
        // Writes into the existing shape object, so the feature keeps the same shape instance.
        DoublePointShape shape = (DoublePointShape) data.shape;
        shape.x = x;
        shape.y = y;
    }

    /**
     * Stellt die Position des Feature ein.
     * 
     * @param pt
     *            Punkt
     */
    public void setPoint(Point pt) {
        setPoint(pt.x, pt.y);
    }

    /**
     * Fragt die X-Koordinate des Features ab.
     * 
     * @return X-Koordinate
     */
    public double getX() {
        return ((DoublePointShape) data.shape).x;
    }

    /**
     * Fragt die Y-Koordinate des Features ab.
     * 
     * @return Y-Koordinate
     */
    public double getY() {
        return ((DoublePointShape) data.shape).y;
    }

    /**
     * Fragt die Koordinaten des Feature ab.
     * 
     * @param dst
     *            Zielverweis
     */
    public void getPoint(Point dst) {
        // Fills dst in place instead of returning a new Point, so dst must not be null.
        DoublePointShape shape = (DoublePointShape) data.shape;
        dst.x = shape.x;
        dst.y = shape.y;
    }
}
