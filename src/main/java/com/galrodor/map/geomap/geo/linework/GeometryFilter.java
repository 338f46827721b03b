/*
 * Thins and clips point sequences held in DoubleGeometry buffers, writing the result into a
 * destination that may be the source itself. Points whose type is not TYPE_COORD open a primitive
 * and are copied unchanged. TYPE_COORD points are dropped when they lie within max_delta on both
 * axes of a reference point, and the last point of each primitive is always written. clipToRegion
 * falls back to reducePoints when there is no region and to clipToBox for a single box. clipToBox
 * also collapses runs of points lying beyond one side of the box. Each method ends by setting
 * dst.size to the number of points written.
 */
package com.galrodor.map.geomap.geo.linework;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.BoundingRegion;
import com.galrodor.map.geomap.geo.DoubleGeometry;

/**
 * All working state is local except the four static corner arrays, which clipToRegion refills on
 * every call with more than one box.
 */
public class GeometryFilter
{
    // point type 5 marks a point continuing the current primitive

    public static final void reducePoints(DoubleGeometry src, DoubleGeometry dst, double max_delta)
    {
        // The reference point (lastx, lasty) is the last written point. It starts at the origin
        // and is reset by every non-TYPE_COORD point. A second point is written in one pass only
        // after at least one point was skipped, so dst_pos never passes i and dst may be the same
        // buffer as src.
        double[] srcx = src.x;
        double[] srcy = src.y;
        byte[] srctype = src.types;
        int srcsize = src.size;
        int dst_pos = 0;
        double lastx = 0;
        double lasty = 0;
        // in_excl is true while one or more points have been dropped since the last write.
        boolean in_excl = false;

        // A separate destination gets room for every source point, which is the most this pass can
        // write.
        if (src != dst)
        {
            dst.ensureCapacity(src.size);
        }

        double[] dstx = dst.x;
        double[] dsty = dst.y;
        byte[] dsttype = dst.types;

        for (int i = 0; i < srcsize; i++)
        {
            byte type = srctype[i];

            if (type != DoubleGeometry.TYPE_COORD)
            {
                lastx = srcx[i];
                lasty = srcy[i];

                dstx[dst_pos] = lastx;
                dsty[dst_pos] = lasty;
                dsttype[dst_pos] = type;
                dst_pos++;
                in_excl = false;
                continue;
            }

            double x = srcx[i];
            double y = srcy[i];

            // Distance is judged per axis: a point is dropped only if neither its x nor its y
            // difference exceeds max_delta. The short-circuit on i != srcsize - 1 keeps srctype[i
            // + 1] in range.
            if (!(((lastx > x) ? (lastx - x) : (x - lastx)) > max_delta)
                && !(((lasty > y) ? (lasty - y) : (y - lasty)) > max_delta)
                && (i != srcsize - 1) && (srctype[i + 1] == DoubleGeometry.TYPE_COORD))
            {
                // close to the last kept point and not the end of the line
                in_excl = true;
                continue;
            }

            // Example with max_delta 1 and last written (0,0): (0.5,0.2) and (0.8,0.4) are
            // dropped. At (5,0), the skipped (0.8,0.4) differs by 4.2 in x, so it is written
            // before (5,0) and the bend where the line leaves the cluster survives. A skipped
            // point within max_delta of the new one adds nothing and is left out.
            if (in_excl)
            {
                double ox = srcx[i - 1];
                double oy = srcy[i - 1];

                if ((((ox > x) ? (ox - x) : (x - ox)) > max_delta)
                    || (((oy > y) ? (oy - y) : (y - oy)) > max_delta))
                {
                    dstx[dst_pos] = ox;
                    dsty[dst_pos] = oy;
                    // The restored point keeps its own source type.
                    dsttype[dst_pos] = srctype[i - 1];
                    dst_pos++;
                }
            }

            dstx[dst_pos] = x;
            dsty[dst_pos] = y;
            dsttype[dst_pos] = type;
            dst_pos++;

            lastx = x;
            lasty = y;
            in_excl = false;
        }

        dst.size = dst_pos;
    }

    /**
     * Corner bounds of the current region's boxes: minimum x and y plus x + dx and y + dy. Being
     * static, they are shared by every call, and their ten slots hold at most ten boxes.
     */
    static final double[] minx = new double[10];
    static final double[] miny = new double[10];
    static final double[] maxx = new double[10];
    static final double[] maxy = new double[10];

    /**
     * lastx/lasty track the last written point, and prevx/prevy the last examined candidate, which
     * may not have been written. A candidate is written when the step from the last written point
     * crosses a box border line, or when it lies inside some box.
     */
    public static final void clipToRegion(DoubleGeometry src, DoubleGeometry dst, double max_delta, BoundingRegion box)
    {
        if (box == null)
        {
            reducePoints(src, dst, max_delta);
            return;
        }

        // A single box takes the dedicated path, which also skips runs of points beyond the box.
        if (box.bounding_boxes_size == 1)
        {
            clipToBox(src, dst, max_delta, box.bounding_boxes[0]);
            return;
        }

        double[] srcx = src.x;
        double[] srcy = src.y;
        byte[] srctype = src.types;
        int srcsize = src.size;
        int dst_pos = 0;
        double lastx = 0;
        double lasty = 0;
        double prevx = 0;
        double prevy = 0;

        int num_boxes = box.bounding_boxes_size;

        for (int i = 0; i < num_boxes; i++)
        {
            BoundingBox box_i = box.bounding_boxes[i];

            minx[i] = box_i.x;
            miny[i] = box_i.y;
            maxx[i] = box_i.x + box_i.dx;
            maxy[i] = box_i.y + box_i.dy;
        }

        if (src != dst)
        {
            dst.ensureCapacity(src.size);
        }

        double[] dstx = dst.x;
        double[] dsty = dst.y;
        byte[] dsttype = dst.types;

        for (int i = 0; i < srcsize; i++)
        {
            byte type = srctype[i];

            if (type != DoubleGeometry.TYPE_COORD)
            {
                lastx = srcx[i];
                lasty = srcy[i];
                prevx = lastx;
                prevy = lasty;

                dstx[dst_pos] = lastx;
                dsty[dst_pos] = lasty;
                dsttype[dst_pos] = type;
                dst_pos++;
                continue;
            }
            else if ( (i == srcsize - 1) || (srctype[i + 1] != DoubleGeometry.TYPE_COORD) )
            {
                // For the last point of a primitive, the pending candidate is written first if it
                // differs from the last written point, so the segment toward the end is kept. It
                // takes the end point's type.
                if ((prevx != lastx) || (prevy != lasty))
                {
                    dstx[dst_pos] = prevx;
                    dsty[dst_pos] = prevy;
                    dsttype[dst_pos] = type;
                    dst_pos++;
                }

                dstx[dst_pos] = srcx[i];
                dsty[dst_pos] = srcy[i];
                dsttype[dst_pos] = type;
                dst_pos++;

                continue;
            }

            double x = srcx[i];
            double y = srcy[i];

            boolean keep = false;

            // A point becomes a candidate if it is more than max_delta from the previous candidate
            // on either axis. It also qualifies if it is near that candidate but the following
            // point is far from it, which keeps the start of a long step. i + 1 is in range
            // because the last point of a primitive was handled above.
            if (!(((prevx > x) ? (prevx - x) : (x - prevx)) > max_delta)
                && !(((prevy > y) ? (prevy - y) : (y - prevy)) > max_delta))
            {
                double nx = srcx[i + 1];
                double ny = srcy[i + 1];

                // next point is outside of max_delta distance
                if ((((nx > x) ? (nx - x) : (x - nx)) > max_delta)
                    || (((ny > y) ? (ny - y) : (y - ny)) > max_delta))
                {
                    keep = true;
                }
            }
            else
            {
                // previous point is outside of max_delta distance
                keep = true;
            }

            // Dropped points leave prevx/prevy unchanged, so the next point is still measured
            // against the last candidate.
            if (!keep) continue;

            boolean changed = false;

            for (int b = 0; b < num_boxes; b++)
            {
                double lx = minx[b];
                double ly = miny[b];
                double ux = maxx[b];
                double uy = maxy[b];

                // Each XOR is true when a box edge coordinate lies between the last written point
                // and this one, meaning the step crosses the infinite line through that edge.
                // Example with box [0,10]x[0,10], last written (5,5) and candidate (12,5): 10 <=
                // 12 holds but 10 <= 5 does not, so the step crosses x = 10.
                if ( ( ( lx <= x ) ^ ( lx <= lastx ) ) ||
                     ( ( ly <= y ) ^ ( ly <= lasty ) ) ||
                     ( ( ux <= x ) ^ ( ux <= lastx ) ) ||
                     ( ( uy <= y ) ^ ( uy <= lasty ) ) )
                {
                    changed = true;
                    break;
                }
            }

            if (changed)
            {
                // The inequality test avoids writing the previous candidate twice when it was
                // itself the last written point.
                if ((prevx != lastx) || (prevy != lasty))
                {
                    // add the previous point because the line crosses a box border
                    dstx[dst_pos] = prevx;
                    dsty[dst_pos] = prevy;
                    dsttype[dst_pos] = type;
                    dst_pos++;
                }

                dstx[dst_pos] = x;
                dsty[dst_pos] = y;
                dsttype[dst_pos] = type;
                dst_pos++;

                lastx = x;
                lasty = y;
            }
            else
            {
                // Without a crossing, the candidate is written only if it lies inside or on the
                // border of some box. Otherwise it is dropped, yet it still becomes the previous
                // candidate below.
                for (int b = 0; b < num_boxes; b++)
                {
                    if ( (minx[b] <= x) && (miny[b] <= y) &&
                         (x <= maxx[b]) && (y <= maxy[b]) )
                    {
                        dstx[dst_pos] = x;
                        dsty[dst_pos] = y;
                        dsttype[dst_pos] = type;
                        dst_pos++;

                        lastx = x;
                        lasty = y;
                        break;
                    }
                }
            }

            prevx = x;
            prevy = y;
        }

        dst.size = dst_pos;
    }

    /**
     * lastx/lasty hold the last written point, and keep_x/keep_y the point now considered, which
     * the skip loops may move to a later index. Because i is also advanced inside those loops, the
     * loop steps i by hand rather than in a for header.
     */
    public static final void clipToBox(DoubleGeometry src, DoubleGeometry dst, double max_delta, BoundingBox box)
    {
        if (box == null)
        {
            reducePoints(src, dst, max_delta);
            return;
        }

        double[] srcx = src.x;
        double[] srcy = src.y;
        byte[] srctype = src.types;
        int srcsize = src.size;
        int i = 0;
        int dst_pos = 0;
        double lastx = 0;
        double lasty = 0;
        double keep_x = 0;
        double keep_y = 0;

        if (src != dst)
        {
            dst.ensureCapacity(src.size);
        }

        double[] dstx = dst.x;
        double[] dsty = dst.y;
        byte[] dsttype = dst.types;

        boolean in_excl = false;

        double minx = box.x;
        double miny = box.y;
        double maxx = minx + box.dx;
        double maxy = miny + box.dy;

        while (i < srcsize)
        {
            byte type = srctype[i];

            // Only points followed by another TYPE_COORD point are skipped or thinned here. The
            // last point of each primitive and of the geometry falls to the final branch, which
            // always writes it.
            if ((i + 1 != srcsize) && (srctype[i + 1] == DoubleGeometry.TYPE_COORD))
            {
                if (type == DoubleGeometry.TYPE_COORD)
                {
                    keep_x = srcx[i];
                    keep_y = srcy[i];

                    // skip following points lying beyond the same box side as the last kept point
                    if ((keep_x > maxx) && (lastx > maxx))
                    {
                        // Example with maxx 10, last written x 12 and next x values 15, 20, 18, 8:
                        // i passes 15, 20 and 18 and stops at 8. It then steps back, so 18, the
                        // last point outside, becomes keep and the segment re-entering the box
                        // survives, while 8 is handled on the next pass.
                        i++;
                        while ((i + 1 < srcsize) && (srctype[i + 1] == DoubleGeometry.TYPE_COORD) && (srcx[i] > maxx))
                            i++;

                        // If the run reaches the primitive's last point still outside, continue
                        // skips the i++ and re-enters at that point. It then meets the
                        // end-of-primitive branch and is written.
                        if (srcx[i] > maxx) continue;

                        i--;
                        keep_x = srcx[i];
                        keep_y = srcy[i];
                    }
                    else if ((keep_x < minx) && (lastx < minx))
                    {
                        // The minx, maxy and miny runs repeat the same skip with their own
                        // comparison. Only the first matching side, in the order maxx, minx, maxy,
                        // miny, is tested per point.
                        i++;
                        while ((i + 1 < srcsize) && (srctype[i + 1] == DoubleGeometry.TYPE_COORD) && (srcx[i] < minx))
                            i++;

                        if (srcx[i] < minx) continue;

                        i--;
                        keep_x = srcx[i];
                        keep_y = srcy[i];
                    }
                    else if ((keep_y > maxy) && (lasty > maxy))
                    {
                        i++;
                        while ((i + 1 < srcsize) && (srctype[i + 1] == DoubleGeometry.TYPE_COORD) && (srcy[i] > maxy))
                            i++;

                        if (srcy[i] > maxy) continue;

                        i--;
                        keep_x = srcx[i];
                        keep_y = srcy[i];
                    }
                    else if ((keep_y < miny) && (lasty < miny))
                    {
                        i++;
                        while ((i + 1 < srcsize) && (srctype[i + 1] == DoubleGeometry.TYPE_COORD) && (srcy[i] < miny))
                            i++;

                        if (srcy[i] < miny) continue;

                        i--;
                        keep_x = srcx[i];
                        keep_y = srcy[i];
                    }

                    // The kept point is then thinned against the last written point as in
                    // reducePoints, including restoring the skipped predecessor at srcx[i - 1].
                    if (!(((lastx > keep_x) ? (lastx - keep_x) : (keep_x - lastx)) > max_delta)
                        && !(((lasty > keep_y) ? (lasty - keep_y) : (keep_y - lasty)) > max_delta))
                    {
                        in_excl = true;
                    }
                    else
                    {
                        if (in_excl)
                        {
                            double ox = srcx[i - 1];
                            double oy = srcy[i - 1];

                            if ((((ox > keep_x) ? (ox - keep_x) : (keep_x - ox)) > max_delta)
                                || (((oy > keep_y) ? (oy - keep_y) : (keep_y - oy)) > max_delta))
                            {
                                dstx[dst_pos] = ox;
                                dsty[dst_pos] = oy;
                                dsttype[dst_pos] = srctype[i - 1];
                                dst_pos++;
                            }
                        }

                        dstx[dst_pos] = keep_x;
                        dsty[dst_pos] = keep_y;
                        dsttype[dst_pos] = type;
                        dst_pos++;

                        lastx = keep_x;
                        lasty = keep_y;
                        in_excl = false;
                    }
                }
                else
                {
                    // A non-TYPE_COORD point opening a primitive is copied and becomes the
                    // reference.
                    lastx = srcx[i];
                    lasty = srcy[i];

                    dstx[dst_pos] = lastx;
                    dsty[dst_pos] = lasty;
                    dsttype[dst_pos] = type;
                    dst_pos++;
                    in_excl = false;
                }
            }
            else
            {
                // After a dropped run, the preceding point is emitted only if it is more than
                // max_delta from the current point.
                if (in_excl)
                {
                    double ox = srcx[i - 1];
                    double oy = srcy[i - 1];

                    if ((((ox > srcx[i]) ? (ox - srcx[i]) : (srcx[i] - ox)) > max_delta)
                        || (((oy > srcy[i]) ? (oy - srcy[i]) : (srcy[i] - oy)) > max_delta))
                    {
                        dstx[dst_pos] = ox;
                        dsty[dst_pos] = oy;
                        dsttype[dst_pos] = srctype[i - 1];
                        dst_pos++;
                    }
                }

                dstx[dst_pos] = srcx[i];
                dsty[dst_pos] = srcy[i];
                dsttype[dst_pos] = type;
                dst_pos++;

                // Clearing in_excl lets the next primitive start without a pending dropped run.
                in_excl = false;
            }

            i++;
        }

        dst.size = dst_pos;
    }
}
