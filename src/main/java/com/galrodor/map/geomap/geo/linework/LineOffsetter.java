/*
 * Builds a line parallel to each primitive at a signed distance by shifting its points along the
 * unit normals of their segments and joining consecutive offset segments at each interior point.
 * On the inner side of a bend, the two offset lines are intersected. On the outer side, the join
 * is a bevel of two points or an arc made by repeated rotation through the step set by initSteps.
 * offsetGeometry appends each chain behind the original points of the same geometry and then
 * removes the original range.
 */
package com.galrodor.map.geomap.geo.linework;

import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePointBuffer;

/**
 * This class is <b>not</b> reentrant, because it uses several instance values
 * during processing!
 */
public class LineOffsetter
{
    DoublePointBuffer source = null;
    DoublePointBuffer target = null;

    double offsetDistance = 0;
    int joinStyle = 0;

    double arcAngle = 0;

    double cosStep = 0;
    double negSinStep = 0;
    double sinStep = 0;
    double cosStepCopy = 0;

    public LineOffsetter() 
    {
        setJoinStyle(0);
    }

    public LineOffsetter(double offsetDistance) 
    {
        setJoinStyle(0);
        setOffsetDistance(offsetDistance);
    }

    public final void setOffsetDistance(double distance)
    {
        offsetDistance = distance;

        // The arc step is recomputed because its rotation direction follows the sign of the
        // distance.
        initSteps(20);
    }

    public final void setJoinStyle(int style)
    {
        joinStyle = style;
    }

    /**
     * Precomputes a rotation matrix for 2π/steps, 18 degrees at 20 steps, turned clockwise for a
     * positive distance. cosStepCopy holds the same value as cosStep.
     */
    final public void initSteps(int steps)
    {
        double step = 2 * Math.PI / steps;
        if (offsetDistance > 0) step = -step;

        cosStep = Math.cos(step);
        sinStep = Math.sin(step);
        negSinStep = -sinStep;
        cosStepCopy = cosStep;
    }

    private final void offsetChain(DoublePointBuffer src, int start, int end, DoublePointBuffer target)
    {
        source = src;
        this.target = target;

        double[] srcx = src.x;
        double[] srcy = src.y;

        // normal of the first segment
        double dx = srcy[start] - srcy[start + 1];
        double dy = srcx[start + 1] - srcx[start];

        double dist = Math.sqrt( (dx * dx) + (dy * dy) );

        double orthox = dx / dist;
        double orthoy = dy / dist;

        target.addPoint(
            srcx[start] + (orthox * offsetDistance),
            srcy[start] + (orthoy * offsetDistance));

        for (int p2idx = start + 1; p2idx < end - 1; p2idx++)
        {
            double x = srcx[p2idx];
            double y = srcy[p2idx];

            // normal of the next segment
            double dx2 = srcy[p2idx] - srcy[p2idx + 1];
            double dy2 = srcx[p2idx + 1] - srcx[p2idx];

            double dist2 = Math.sqrt( (dx2 * dx2) + (dy2 * dy2) );

            double orthox2 = dx2 / dist2;
            double orthoy2 = dy2 / dist2;

            double rawprod = (orthox * orthoy2) - (orthoy * orthox2);

            // rawprod is the cross product of the unit normals, the sine of the turn. np flips it
            // for a negative distance, so a positive value means the offset lies on the inner side
            // of the bend.
            double np = offsetDistance < 0 ? -rawprod : rawprod;

            if (np > 1e-100)
            {
                // intersection point of both offset lines
                double offset1 = orthox * x + orthoy * y + offsetDistance;
                double offset2 = orthox2 * x + orthoy2 * y + offsetDistance;

                // Both offset lines satisfy n·P = n·V + offsetDistance, and Cramer's rule with
                // determinant rawprod solves for their crossing. Example: travelling +x then +y
                // through (0,0) at distance 1 gives normals (0,1) and (-1,0), rawprod 1 and
                // intersection (-1,1).
                double ix = (offset1 * orthoy2 - offset2 * orthoy) / rawprod;
                double iy = (offset2 * orthox - offset1 * orthox2) / rawprod;

                // The intersection is written only if it lies no farther back along the first
                // segment than that segment's length and no farther ahead along the second than
                // its length. Otherwise this point adds nothing.
                if (orthox * (iy - y) - orthoy * (ix - x) <= dist
                    && orthoy2 * (ix - x) - orthox2 * (iy - y) <= dist2)
                {
                    target.addPoint(ix, iy);
                }
            }
            else if (np < -1e-100)
            {
                switch (joinStyle)
                {
                // Style 0 writes the ends of both offset segments, a straight cut across the outer
                // corner.
                case 0:

                    target.addPoint(
                        x + (orthox * offsetDistance),
                        y + (orthoy * offsetDistance) );

                    target.addPoint(
                        x + (orthox2 * offsetDistance),
                        y + (orthoy2 * offsetDistance) );
                    break;

                case 1:

                    target.addPoint(
                        x + (orthox * offsetDistance),
                        y + (orthoy * offsetDistance)
                        );

                    // rotate the normal step by step until it passes the next normal
                    double tempcos = orthox;
                    double tempsin = orthoy;
                    while (true)
                    {
                        double tempdx = cosStep * tempcos + negSinStep * tempsin;
                        double tempdy = sinStep * tempcos + cosStepCopy * tempsin;
                        // cs is the cross product of the rotated normal with the second normal.
                        // Once its sign shows the arc has passed that normal, the exact point on
                        // it closes the join.
                        double cs = (orthox2 * tempdy - orthoy2 * tempdx);

                        if (offsetDistance > 0 ? cs < -1e-100 : cs > 1e-100)
                        {
                            target.addPoint(
                                x + (orthox2 * offsetDistance),
                                y + (orthoy2 * offsetDistance)
                                );
                            break;
                        }
                        target.addPoint(
                            x + (tempdx * offsetDistance),
                            y + (tempdy * offsetDistance)
                            );
                        tempcos = tempdx;
                        tempsin = tempdy;
                    }
                    break;

                // Any other style writes no point at the outer corner.
                default:
                    break;
                }
            }
            // else the product is about 0: the point is handled as a straight continuation

            orthox = orthox2;
            orthoy = orthoy2;
            dist = dist2;
        }

        target.addPoint(
            srcx[end - 1] + (orthox * offsetDistance),
            srcy[end - 1] + (orthoy * offsetDistance) );
    }

    public final void offsetGeometry(DoubleGeometry geom)
    {
        if (geom.size == 0) return;
        else if (offsetDistance == 0)
        {
            return;
        }

        // The first point's type decides for every primitive whether it is offset, and it becomes
        // the type of each chain's first point.
        byte type0 = geom.types[0];

        int size = geom.size;
        // size is read before the loop, so chains appended during it are not visited.
        for (int i = 0, next_i; i < size; i = next_i)
        {
            next_i = geom.nextPrimitive(i + 1);

            // Primitives with fewer than two points, or any geometry whose type0 is not 2, 3 or 4,
            // produce no chain and vanish with the original range.
            if (next_i - i >= 2 && (type0 == 2 || type0 == 3 || type0 == 4))
            {
                // the offset chain is appended behind the original points
                int startIdx = geom.size;

                offsetChain(geom, i, next_i, geom);
                geom.types[startIdx] = type0;
                for (int lidx = startIdx + 1; lidx < geom.size; lidx++)
                    geom.types[lidx] = 5;
            }
        }
        // The remove covers the original index range, leaving only the appended chains.
        geom.remove(0, size);
    }
}
