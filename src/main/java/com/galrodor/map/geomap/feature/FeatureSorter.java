/*
 * Orders a list of features by a numeric key, either a property value or the area of the feature's
 * bounding box, into an output list. sort gives each feature a key in a reusable FeatureDistance
 * entry, heap-sorts the entries by key and then id, and copies the features out. Descending order
 * comes from negating keys, so the heap sort always sorts ascending.
 */
package com.galrodor.map.geomap.feature;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.util.list.ObjectList;

public class FeatureSorter 
{
        /**
         * Grown to the largest input seen and reused; each entry's feature is cleared after a sort
         * so none is held between calls.
         */
        FeatureDistance[]       entries = new FeatureDistance[0];
	String  			propertyName = null;
        String                          parsedKey = null;
	int								  sortMode = 0;
	boolean							  ascending = true;
        BoundingBox featureBB = null;
        
        public FeatureSorter( String propertyName, int mode, boolean ascending )
	{
		this.propertyName = propertyName;
                this.parsedKey = "." + propertyName + "_parsed";
                this.sortMode = mode;
                // A null name or "#FeatureArea" forces mode 3, area sorting, whatever mode was
                // passed.
                if (propertyName == null || propertyName.equals("#FeatureArea"))
                {
                    this.sortMode = 3;
                    this.featureBB = new BoundingBox();
                }
		this.ascending = ascending;
	}
        
        public final void sort( ObjectList input, ObjectList output )
	{
            if(entries.length < input.size)
            {
                FeatureDistance[] new_entries = new FeatureDistance[input.size];
                System.arraycopy(entries,0,new_entries,0,entries.length);
                int pos = entries.length;
                while(pos < new_entries.length)
		{ 
                    new_entries[pos] = new FeatureDistance();
                    pos++;
		}
		entries = new_entries;
	    }
            for(int i = 0 ; i < input.size ; i++)
            {
                FeatureDistance fe = entries[i];
                Feature feature = (Feature)input.elements[i];
                fe.feature = feature;
                if (sortMode == 3) /* sort by feature area */
                {
                    feature.shape.getBoundingBox(this.featureBB);
                    // Bounding-box area, negated for descending order: a 4 x 5 box gives 20, or
                    // -20.
                    fe.distance = this.ascending ? (this.featureBB.dx * this.featureBB.dy) : (-this.featureBB.dx * this.featureBB.dy);
                }
                else
		{
                    Object property = feature.properties.getProperty(propertyName);
                    if (property == null)
                    {
                        // Missing or unparseable values get Double.MAX_VALUE and are not negated
                        // below, so they sort last in both directions: 3, 7 and a missing value
                        // give 3, 7, missing ascending and 7, 3, missing descending.
                        fe.distance = Double.MAX_VALUE;
                    }
                    else
                    {
                        if (property instanceof Integer)
                            fe.distance = ((Integer)property).intValue();
                        else if (property instanceof Long)
                            fe.distance = ((Long)property).longValue();
                        else if (property instanceof Float)
                            fe.distance = ((Float)property).floatValue();
                        else if (property instanceof Double)
                            fe.distance = ((Double)property).doubleValue();
                        else
                        {
                            try
                            {
                                // Other types are parsed from their string form, so the String
                                // "2.5" gives 2.5.
                                fe.distance = Double.parseDouble(property.toString());
                            }
                            catch(Exception ex)
                            {
                                fe.distance = Double.MAX_VALUE;
                            }
                        }
                    }
                    if (!ascending && (fe.distance != Double.MAX_VALUE))
                        fe.distance = -fe.distance;
		}
             }
             heapSort(entries,input.size);
	     output.setSize(input.size);
             for (int i = 0 ; i < output.size ; ++i)
                 output.elements[i] = entries[i].feature;
	     for (int i = 0 ; i < input.size ; ++i)
		 entries[i].feature = null;
	}

    /**
     * Node i of the heap is d[i - 1]. The root holds the largest (distance, id) and each pass
     * moves it to the end, leaving entries ascending.
     */
    private static final void heapSort(FeatureDistance[] d, int size)
    {
        if (size < 2)
            return;
        for(int i = (size / 2); i > 0; i--)
            siftDown(d, size, i);
        do
        {
            FeatureDistance h = d[0];
            d[0] = d[size - 1];
            d[size - 1] = h;
            size--;
            siftDown(d, size, 1);
        } 
        while (size > 1);
    }
        
    private static final void siftDown(FeatureDistance[] d, int size, int i)
    {
        FeatureDistance v = d[i - 1];
        int k;
        for(; i <= size / 2; i = k)
        {
            k = i + i;
            // Picks the larger child, with equal distances compared by id.
            if ( (k < size) 
                    && 
                    (   (d[k - 1].distance < d[k].distance)
                        ||
                        (   (d[k - 1].distance == d[k].distance) 
                            &&
                            (d[k - 1].feature.id < d[k].feature.id)
                        )
                    )
                )
                k++;
            // Stops once v is larger than that child by distance, or equal with a larger id.
            if ((v.distance > d[k - 1].distance)
                ||
                (   (v.distance == d[k - 1].distance)
                    &&
                    (v.feature.id > d[k - 1].feature.id)
                )
                )
            {
                break;
            }
            d[i - 1] = d[k - 1];
        }
        d[i - 1] = v;
    }
}
