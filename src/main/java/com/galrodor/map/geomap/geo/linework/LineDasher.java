/*
 * Splits each primitive of a geometry into dashes by walking its points and cutting them at
 * lengths taken cyclically from a dash pattern. The visible pieces are written into dest as
 * separate lines. dashLine clears dest and calls dashSegment for each index range found with
 * nextIndex and nextPrimitive, so every primitive restarts the pattern from the same phase.
 */
package com.galrodor.map.geomap.geo.linework;

import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePointBuffer;

public class LineDasher
{
    public static void dashLine(DoubleGeometry src, DoubleGeometry dest, double phase, boolean startOn,
            double[] dashes, boolean[] states, boolean connectPoints)
    {
        dest.clear();

        for (int i = src.nextIndex(0, 2);
            i < src.size; 
            )
        {
            int j = src.nextPrimitive(i + 1);

            dashSegment(src, i, j, dest, phase, startOn, dashes, states, connectPoints);

            i = src.nextIndex(j, 2);
        }
    }

    private static void dashSegment(DoublePointBuffer src, int start, int end,
            DoubleGeometry dest, double phase, boolean startOn,
            double[] dashes, boolean[] states, boolean connectPoints)
    {
        if (end - start <= 1)
        {
            return; // EMPTY SEGMENT
        }

        double[] x = src.x;
        double[] y = src.y;

        double currx = x[start];
        double curry = y[start++];

        boolean on;
        int pcid = -1;
        double dashLeft;

        // A positive phase is a first partial dash in state startOn. pcid stays -1 so that the
        // following dash is dashes[0]. states must be at least as long as dashes.
        if (phase > 0)
        {
            dashLeft = phase;
            on = startOn;
        }
        else
        {
            dashLeft = dashes[pcid = 0];
            on = states[0];
        }

        do
        {
            double subsegmentGone = 0;

            if (on) dest.newLine(currx, curry);

            do
            {
                double nextx = x[start];
                double nexty = y[start];
                double distx = nextx - currx;
                double disty = nexty - curry;
                double distLeft = Math.sqrt( (distx * distx) + (disty * disty) );

                // The cut lies the fraction f along this step: a remaining dash of 3 on a step
                // from (0,0) to (10,0) gives f = 0.3 and a cut at (3,0). start is not advanced, so
                // the next dash continues from the cut toward the same point.
                if ((subsegmentGone + distLeft) >= dashLeft)
                {
                    double f = (dashLeft - subsegmentGone) / distLeft;

                    currx = (1.0 - f) * currx + f * nextx;
                    curry = (1.0 - f) * curry + f * nexty;

                    if (on) dest.addLinearCurve(currx, curry);

                    pcid = (pcid + 1) % dashes.length;
                    dashLeft = dashes[pcid];
                    on = states[pcid];

                    break;
                }

                subsegmentGone += distLeft;

                // Intermediate points are added only with connectPoints. The range's final point
                // always closes an open dash.
                if (on && (connectPoints || (start == end - 1)))
                {
                    dest.addLinearCurve(nextx, nexty);
                }

                currx = nextx;
                curry = nexty;

            } while (++start < end);

        } while (start < end);
    }
}
