/*
 * Clips a DoubleGeometry, stored as parallel x, y and type arrays with a size count, against an
 * axis-aligned box whose edges count as inside. clip walks the input element by element: it keeps
 * single points that lie in the box, passes each line run (a TYPE_LINE entry plus its TYPE_COORD
 * entries) to clipOutline, and passes each area ring run to clipSegment. The helpers share state
 * through the input and index fields. Each one starts at index, scans to the end of its run,
 * appends to the output arrays and leaves index at the next element. setBounds must be called
 * before clip, since the box starts as the single point (0,0).
 */
package com.galrodor.map.geomap.geo.linework;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;

public class RectClipper {
    /**
     * These are the box edges. Every containment test uses <= and >=, so a point on an edge counts
     * as inside.
     */
    protected double minX, maxX, minY, maxY;
    protected DoubleGeometry input = null;
    /**
     * Read position in input. clipOutline and clipSegment start here and set it to the entry after
     * their run, which is what moves clip's loop forward.
     */
    protected int index = 0;
    /**
     * Set to the same end position as index after each line or ring.
     */
    protected int lastIndex = 0;
    protected int mark = 0;

    public RectClipper() {
        this.minX = 0.;
        this.maxX = 0.;
        this.minY = 0.;
        this.maxY = 0.;
    }

    /**
     * Stores the box as origin plus extent, so maxX = x + width. For example, (10, 20, 5, 5) gives
     * x in [10, 15] and y in [20, 25].
     */
    public final synchronized void setBounds(double x, double y, double width, double height) {
        this.minX = x;
        this.minY = y;
        this.maxX = x + width;
        this.maxY = y + height;
    }


    /**
     * Uses the box's x and y as the origin and its dx and dy as the width and height.
     */
    public final synchronized void setBounds(BoundingBox bbox) {
        setBounds(bbox.x, bbox.y, bbox.dx, bbox.dy);
    }

    /**
     * Clips without placeholders, so an element that falls fully outside leaves nothing in output.
     */
    public final void clip(DoubleGeometry input, DoubleGeometry output) {
        clip(input, output, false);
    }

    public final void clip(DoubleGeometry input, DoubleGeometry output,
                           boolean addParentPoints) {
        // The helpers write into output.x, y and types by index without growing them, so capacity
        // for input.size * 9 entries is ensured up front. Resetting size discards whatever output
        // held before.
        output.ensureCapacity(input.size * 9);
        output.size = 0;

        // Output size after the previous element. It shadows the field of the same name and is
        // only used when addParentPoints is set.
        int mark = 0;

        this.input = input;
        this.index = 0;
        boolean lastSegmentIntersects = false;
        int size = input.size;
        double[] tmpX = input.x;
        double[] tmpY = input.y;
        byte type;

        // Each branch consumes at least one input entry, so the loop ends once index reaches size.
        while (this.index < size) {
            type = input.types[this.index];
            if (type == DoubleGeometry.TYPE_POINT) {
                double px = tmpX[this.index];
                double py = tmpY[this.index];
                this.index++;
                // a single point is kept only if it lies inside the box
                if (px >= this.minX && py >= this.minY && px <= this.maxX && py <= this.maxY) {
                    output.newPoint(px, py);
                }
            } else if (type == DoubleGeometry.TYPE_LINE) {
                // Consumes the TYPE_LINE entry and its TYPE_COORD run. It may emit several lines
                // if the path leaves the box and re-enters it.
                clipOutline(output);
            } else if (type == DoubleGeometry.TYPE_AREA) {
                // The first ring is clipped as a new area. A following TYPE_AREA_PART ring is
                // clipped as a part once some ring of this area has produced output, and as a new
                // area head otherwise. lastSegmentIntersects is never reset once true, so every
                // later ring becomes a part. For example, an outer ring fully outside emits
                // nothing, and the first hole that overlaps the box becomes the head.
                lastSegmentIntersects = this.clipSegment(output, false);
                while (this.index < size && input.types[this.index] == DoubleGeometry.TYPE_AREA_PART) {
                    if (lastSegmentIntersects) {
                        this.clipSegment(output, true);
                    } else {
                        lastSegmentIntersects = this.clipSegment(output, false);
                    }
                }
            } else {
                // unknown type, skip it
                this.index++;
            }
            if (addParentPoints) {
                // add a placeholder point when this element produced no output
                if (mark == output.size) {
                    // Type -1 at (0,0) marks an element with no output, so each input element
                    // leaves at least one output entry. For example, a line fully outside the box
                    // yields exactly one placeholder.
                    output.addPoint((byte) -1, 0.0, 0.0);
                }
                mark = output.size;
            }
        }
    }

    /**
     * Walks the polyline at index, skipping runs of points beyond one edge. Each stretch inside
     * the box is emitted as a separate line starting with TYPE_LINE, and its entry and exit points
     * are cut onto the box edge.
     */
    protected final void clipOutline(DoubleGeometry result) {
        int size = this.input.size;
        int start = this.index;
        int end = this.index + 1;

        byte[] types = this.input.types;
        // The run ends at the first entry that is not TYPE_COORD, or at size; end is exclusive.
        while (end < size && types[end] == DoubleGeometry.TYPE_COORD) {
            end++;
        }
        int i = start;

        double[] tmpX = this.input.x;
        double[] tmpY = this.input.y;
        int outpos = result.size;
        double[] outx = result.x;
        double[] outy = result.y;
        byte[] outtypes = result.types;

        double minX = this.minX;
        double minY = this.minY;
        double maxX = this.maxX;
        double maxY = this.maxY;

        // px, py is the current position: either an input point or a crossing already moved onto
        // an edge, so the loop can test it again against the other edges.
        double px = tmpX[i];
        double py = tmpY[i];
        do {
            // Outside left: every following point also left of minX is skipped. If none remains,
            // the rest of the line is outside and nothing more is emitted.
            if (px < minX) {
                i++;
                while (i != end && tmpX[i] < minX) {
                    i++;
                }
                if (i == end) {
                    break;
                }
                double x1 = tmpX[i - 1];
                double y1 = tmpY[i - 1];
                double x2 = tmpX[i];
                double y2 = tmpY[i];
                // Interpolates where segment i-1 to i crosses x = minX. The denominator is nonzero
                // because x1 < minX <= x2. For example, (-2, 0) to (2, 4) with minX 0 gives py =
                // (-2*0 + -2*4) / -4 = 2.
                py = ((minX - x2) * y1 + (x1 - minX) * y2) / (x1 - x2);
                // After this, i is stepped back to i-1. The next pass then emits the crossing and
                // its i++ lands on point i, so that point is not skipped. If the crossing is still
                // outside in y, a y branch re-interpolates on the same segment.
                px = minX;
                // continue from the crossing point on the edge
                i--;
            } else if (px > maxX) {
                i++;
                while (i != end && tmpX[i] > maxX) {
                    i++;
                }
                if (i == end) {
                    break;
                }
                double x1 = tmpX[i - 1];
                double y1 = tmpY[i - 1];
                double x2 = tmpX[i];
                double y2 = tmpY[i];
                // Same crossing for x = maxX, with x1 > maxX >= x2. For example, (12, 0) to (8, 4)
                // with maxX 10 gives py = (-2*0 + -2*4) / -4 = 2.
                py = ((x2 - maxX) * y1 + (maxX - x1) * y2) / (x2 - x1);
                px = maxX;
                i--;
            } else if (py < minY) {
                i++;
                while (i != end && tmpY[i] < minY) {
                    i++;
                }
                if (i == end) {
                    break;
                }
                double x1 = tmpX[i - 1];
                double y1 = tmpY[i - 1];
                double x2 = tmpX[i];
                double y2 = tmpY[i];
                px = ((minY - y2) * x1 + (y1 - minY) * x2) / (y1 - y2);
                py = minY;
                i--;
            } else if (py > maxY) {
                i++;
                while (i != end && tmpY[i] > maxY) {
                    i++;
                }
                if (i == end) {
                    break;
                }
                double x1 = tmpX[i - 1];
                double y1 = tmpY[i - 1];
                double x2 = tmpX[i];
                double y2 = tmpY[i];
                px = ((y2 - maxY) * x1 + (maxY - y1) * x2) / (y2 - y1);
                py = maxY;
                i--;
            } else {
                // the point is inside the box, just add it to the result
                outx[outpos] = px;
                outy[outpos] = py;
                // TYPE_LINE starts a new polyline in the output, so a path that re-enters the box
                // after leaving it becomes another line.
                outtypes[outpos] = DoubleGeometry.TYPE_LINE;
                outpos++;
                i++;
                while (i != end) {
                    px = tmpX[i];
                    py = tmpY[i];
                    // Stops at the first point beyond any edge; points on an edge stay in the run.
                    if (px > maxX || px < minX || py > maxY || py < minY) {
                        break;
                    }
                    outx[outpos] = px;
                    outy[outpos] = py;
                    outtypes[outpos] = DoubleGeometry.TYPE_COORD;
                    outpos++;
                    i++;
                }
                if (i == end) {
                    break;
                }
                // cut the segment leaving the box at the box edges
                double lastX = outx[outpos - 1];
                double lastY = outy[outpos - 1];
                if (px < minX) {
                    py = ((minX - px) * lastY + (lastX - minX) * py) / (lastX - px);
                    px = minX;
                }
                if (px > maxX) {
                    py = ((px - maxX) * lastY + (maxX - lastX) * py) / (px - lastX);
                    px = maxX;
                }
                if (py < minY) {
                    px = ((minY - py) * lastX + (lastY - minY) * px) / (lastY - py);
                    py = minY;
                }
                if (py > maxY) {
                    px = ((py - maxY) * lastX + (maxY - lastY) * px) / (py - lastY);
                    py = maxY;
                }
                outx[outpos] = px;
                outy[outpos] = py;
                outtypes[outpos] = DoubleGeometry.TYPE_COORD;
                outpos++;
                // px, py were overwritten by the exit point, so the outside point i is reloaded.
                // The next pass takes an outside branch, whose i++ and interpolation start from
                // it.
                px = tmpX[i];
                py = tmpY[i];
            }
        } while (i != end);
        this.lastIndex = end;
        this.index = end;
        result.size = outpos;
    }

    /**
     * Clips one area ring at index and appends it as a single run, returning whether anything was
     * emitted. The run's first entry is retyped to TYPE_AREA, or to TYPE_AREA_PART when
     * isContinuation is set. Unlike clipOutline, it keeps the ring as one run. Stretches outside
     * are replaced by their edge crossings, plus a box corner wherever a crossing or outside point
     * lies in a corner region.
     */
    protected final boolean clipSegment(DoubleGeometry result, boolean isContinuation) {
        int size = this.input.size;
        int start = this.index;
        int end = this.index + 1;

        byte[] types = this.input.types;
        while (end < size && types[end] == DoubleGeometry.TYPE_COORD) {
            end++;
        }
        int i = start;
        boolean tmpMovePoint = false;
        double tmpMoveX = 0;
        double tmpMoveY = 0;
        double[] tmpX = this.input.x;
        double[] tmpY = this.input.y;
        // temporarily append the start point to close the segment
        if (tmpX[start] != tmpX[end - 1] || tmpY[start] != tmpY[end - 1]) {
            tmpMovePoint = true;
            this.input.ensureCapacity(end + 1);
            tmpX = this.input.x;
            tmpY = this.input.y;
            // save the first point after the end
            if (size > end) {
                tmpMoveX = tmpX[end];
                tmpMoveY = tmpY[end];
            }
            tmpX[end] = tmpX[start];
            tmpY[end] = tmpY[start];
            end++;
        }

        // Start of this ring's output, whose type is fixed after the loop.
        int outStart = result.size;
        int outpos = outStart;
        double[] outx = result.x;
        double[] outy = result.y;
        byte[] outtypes = result.types;

        double minX = this.minX;
        double minY = this.minY;
        double maxX = this.maxX;
        double maxY = this.maxY;

        double px = tmpX[i];
        double py = tmpY[i];
        // a point outside a corner region adds that corner
        if (px < minX) {
            if (py < minY) {
                outx[outpos] = minX;
                outy[outpos] = minY;
                outtypes[outpos++] = DoubleGeometry.TYPE_COORD;
            } else if (py > maxY) {
                outx[outpos] = minX;
                outy[outpos] = maxY;
                outtypes[outpos++] = DoubleGeometry.TYPE_COORD;
            }
        } else if (px > maxX) {
            if (py < minY) {
                outx[outpos] = maxX;
                outy[outpos] = minY;
                outtypes[outpos++] = DoubleGeometry.TYPE_COORD;
            } else if (py > maxY) {
                outx[outpos] = maxX;
                outy[outpos] = maxY;
                outtypes[outpos++] = DoubleGeometry.TYPE_COORD;
            }
        }
        do {
            if (px < minX) {
                i++;
                while (i != end && tmpX[i] < minX) {
                    i++;
                }
                if (i == end) {
                    break;
                }
                double x1 = tmpX[i - 1];
                double y1 = tmpY[i - 1];
                double x2 = tmpX[i];
                double y2 = tmpY[i];
                py = ((minX - x2) * y1 + (x1 - minX) * y2) / (x1 - x2);
                px = minX;
                // A crossing of x = minX that falls below or above the box adds that corner,
                // keeping the clipped ring on the boundary while the path runs outside.
                if (py < minY) {
                    outx[outpos] = minX;
                    outy[outpos] = minY;
                    outtypes[outpos++] = DoubleGeometry.TYPE_COORD;
                } else if (py > maxY) {
                    outx[outpos] = minX;
                    outy[outpos] = maxY;
                    outtypes[outpos++] = DoubleGeometry.TYPE_COORD;
                }
                // continue from the crossing point on the edge
                i--;
            } else if (px > maxX) {
                i++;
                while (i != end && tmpX[i] > maxX) {
                    i++;
                }
                if (i == end) {
                    break;
                }
                double x1 = tmpX[i - 1];
                double y1 = tmpY[i - 1];
                double x2 = tmpX[i];
                double y2 = tmpY[i];
                py = ((x2 - maxX) * y1 + (maxX - x1) * y2) / (x2 - x1);
                px = maxX;
                if (py < minY) {
                    outx[outpos] = maxX;
                    outy[outpos] = minY;
                    outtypes[outpos++] = DoubleGeometry.TYPE_COORD;
                } else if (py > maxY) {
                    outx[outpos] = maxX;
                    outy[outpos] = maxY;
                    outtypes[outpos++] = DoubleGeometry.TYPE_COORD;
                }
                i--;
            } else if (py < minY) {
                i++;
                while (i != end && tmpY[i] < minY) {
                    i++;
                }
                if (i == end) {
                    break;
                }
                double x1 = tmpX[i - 1];
                double y1 = tmpY[i - 1];
                double x2 = tmpX[i];
                double y2 = tmpY[i];
                px = ((minY - y2) * x1 + (y1 - minY) * x2) / (y1 - y2);
                py = minY;
                if (px < minX) {
                    outx[outpos] = minX;
                    outy[outpos] = minY;
                    outtypes[outpos++] = DoubleGeometry.TYPE_COORD;
                } else if (px > maxX) {
                    outx[outpos] = maxX;
                    outy[outpos] = minY;
                    outtypes[outpos++] = DoubleGeometry.TYPE_COORD;
                }
                i--;
            } else if (py > maxY) {
                i++;
                while (i != end && tmpY[i] > maxY) {
                    i++;
                }
                if (i == end) {
                    break;
                }
                double x1 = tmpX[i - 1];
                double y1 = tmpY[i - 1];
                double x2 = tmpX[i];
                double y2 = tmpY[i];
                px = ((y2 - maxY) * x1 + (maxY - y1) * x2) / (y2 - y1);
                py = maxY;
                if (px < minX) {
                    outx[outpos] = minX;
                    outy[outpos] = maxY;
                    outtypes[outpos++] = DoubleGeometry.TYPE_COORD;
                } else if (px > maxX) {
                    outx[outpos] = maxX;
                    outy[outpos] = maxY;
                    outtypes[outpos++] = DoubleGeometry.TYPE_COORD;
                }
                i--;
            } else {
                // the point is inside the box, just add it to the result
                outx[outpos] = px;
                outy[outpos] = py;
                // Every entry is written as TYPE_COORD; the first entry of the run is retyped
                // after the loop.
                outtypes[outpos++] = DoubleGeometry.TYPE_COORD;

                i++;
                while (i != end) {
                    px = tmpX[i];
                    py = tmpY[i];
                    if (px > maxX || px < minX || py > maxY || py < minY) {
                        break;
                    }
                    outx[outpos] = px;
                    outy[outpos] = py;
                    outtypes[outpos++] = DoubleGeometry.TYPE_COORD;
                    i++;
                }
                if (i == end) {
                    break;
                }

                // cut the segment leaving the box at the box edges
                double lastX = outx[outpos - 1];
                double lastY = outy[outpos - 1];
                if (px < minX) {
                    py = ((minX - px) * lastY + (lastX - minX) * py) / (lastX - px);
                    px = minX;
                }
                if (px > maxX) {
                    py = ((px - maxX) * lastY + (maxX - lastX) * py) / (px - lastX);
                    px = maxX;
                }
                if (py < minY) {
                    px = ((minY - py) * lastX + (lastY - minY) * px) / (lastY - py);
                    py = minY;
                }
                if (py > maxY) {
                    px = ((py - maxY) * lastX + (maxY - lastY) * px) / (py - lastY);
                    py = maxY;
                }
                outx[outpos] = px;
                outy[outpos] = py;
                outtypes[outpos++] = DoubleGeometry.TYPE_COORD;
                px = tmpX[i];
                py = tmpY[i];
                // The outside point after the exit may sit in a corner region, which adds that
                // corner before the outside branches handle it.
                if (px < minX) {
                    if (py < minY) {
                        outx[outpos] = minX;
                        outy[outpos] = minY;
                        outtypes[outpos++] = DoubleGeometry.TYPE_COORD;
                    } else if (py > maxY) {
                        outx[outpos] = minX;
                        outy[outpos] = maxY;
                        outtypes[outpos++] = DoubleGeometry.TYPE_COORD;
                    }
                } else if (px > maxX) {
                    if (py < minY) {
                        outx[outpos] = maxX;
                        outy[outpos] = minY;
                        outtypes[outpos++] = DoubleGeometry.TYPE_COORD;
                    } else if (py > maxY) {
                        outx[outpos] = maxX;
                        outy[outpos] = maxY;
                        outtypes[outpos++] = DoubleGeometry.TYPE_COORD;
                    }
                }
            }
        } while (i != end);
        // restore the point overwritten by the temporary closing point
        if (tmpMovePoint && size > --end) {
            tmpX[end] = tmpMoveX;
            tmpY[end] = tmpMoveY;
        }
        this.lastIndex = end;
        this.index = end;
        result.size = outpos;
        // A ring that never enters the box can still emit corner entries. For example, a ring
        // lying wholly below and left of the box emits (minX, minY) and returns true.
        if (result.size > outStart) {
            result.types[outStart] = isContinuation ? DoubleGeometry.TYPE_AREA_PART : DoubleGeometry.TYPE_AREA;
            return true;
        }
        return false;
    }
}
