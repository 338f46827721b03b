/*
 * Adds an int id per point to a geometry with cached bounds and merges two such geometries into
 * one list ordered by id. ids runs parallel to x, y and types: setCapacity resizes it along with
 * them, and addIdPoint fills the slot that addPoint has just used. merge expects both inputs
 * sorted ascending by id, builds the result in this object's own arrays and marks the cached
 * bounds stale.
 */
package com.galrodor.map.geomap.geo.shape;

public class DoubleGeometryMergeShape extends DoubleGeometryShape
{
    /**
     * Entry i is the id of point i. The array stays null until a capacity is set or a copy of a
     * non-empty shape is made.
     */
    public int[]  ids = null;

    public DoubleGeometryMergeShape() {
    }

    public DoubleGeometryMergeShape(DoubleGeometryMergeShape old) {
        super(old);
        if (size > 0) {
            ids = new int[size];
            System.arraycopy(old.ids, 0, ids, 0, size);
        }
    }

    public void setCapacity(int capacity)
    {
        super.setCapacity(capacity);
        if (ids == null || capacity != ids.length)
        {
            int[] new_ids = new int[capacity];
            if (ids != null)
                System.arraycopy(ids, 0, new_ids, 0, size);
            ids = new_ids;
        }
    }

    public void addIdPoint(int id, byte type, double ptX, double ptY)
    {
        addPoint(type,ptX,ptY);
        // Relies on addPoint having increased size, so the id lands beside the point just added.
        ids[size-1] = id;
    }

    public void merge(DoubleGeometryMergeShape other)
    {
        int len1 = this.size;
        int len2 = other.size;
        int newSize = len1 + len2;
        if (x == null || x.length < newSize)
            ensureCapacity(newSize);
        double[] newX = x;
        double[] newY = y;
        byte[] newTypes = types;
        int[] newIds = ids;
        double[] x1 = newX;
        double[] y1 = newY;
        byte[] types1 = newTypes;
        int[] ids1 = newIds;
        double[] x2 = other.x;
        double[] y2 = other.y;
        byte[] types2 = other.types;
        int[] ids2 = other.ids;

        // move own points to the end of the buffer so both lists can be merged from the front
        for (int i = len1 - 1, j = newSize - 1; i >= 0; i--, j--)
        {
            // Copying backwards stops overlapping slots from being overwritten before they are
            // read; own points end up in slots len2..newSize-1.
            x1[j] = x1[i];
            y1[j] = y1[i];
            types1[j] = types1[i];
            ids1[j] = ids1[i];
        }

        // merge by ascending id; on equal ids the own point is kept
        int i1, i2, i;
        // Own points now start at len2. The write index i never passes i1, because i equals (i1 -
        // len2) + i2 minus skipped duplicates and i2 <= len2, so no unread own point is
        // overwritten.
        i1 = other.size;
        i2 = 0;
        i = 0;
        while (i1 < newSize || i2 < len2)
        {
            if (i2 == len2 || (i1 < newSize && (ids1[i1] < ids2[i2]))) {
                newX[i] = x1[i1];
                newY[i] = y1[i1];
                newTypes[i] = types1[i1];
                newIds[i] = ids1[i1];
                i1++;
                i++;
            } else if (i1 >= newSize || (ids1[i1] > ids2[i2])) {
                newX[i] = x2[i2];
                newY[i] = y2[i2];
                newTypes[i] = types2[i2];
                newIds[i] = ids2[i2];
                i2++;
                i++;
            } else {
                // Example: own ids 1,3 and other ids 2,3 give 1,2,3 with size 3, the second 3
                // being dropped.
                newX[i] = x1[i1];
                newY[i] = y1[i1];
                newTypes[i] = types1[i1];
                newIds[i] = ids1[i1];
                i1++;
                i2++;
                i++;
            }
        }
        size = i;
        boxWidth = -1.0;
    }

    public String toString() {
        StringBuffer strBuff = new StringBuffer();
        strBuff.append("SIZE=");
        strBuff.append(size);
        strBuff.append(" [");
        for(int i=0;i<size;i++)
        {
            if (i > 0)
                strBuff.append(",");
            strBuff.append("ID:");
            strBuff.append(ids[i]);
            strBuff.append("(");
            strBuff.append(types[i]);
            strBuff.append(",");
            strBuff.append(x[i]);
            strBuff.append(",");
            strBuff.append(y[i]);
            strBuff.append(")");
        }
        strBuff.append("]");
        return strBuff.toString();
    }
}
