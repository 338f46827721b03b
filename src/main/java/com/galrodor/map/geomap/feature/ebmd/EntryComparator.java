/*
 * Orders EbmdFileEntry objects by path, case-sensitively, and breaks ties by label with case
 * ignored.
 */
package com.galrodor.map.geomap.feature.ebmd;

import java.util.Comparator;

class EntryComparator implements Comparator
{
	public int compare(final Object a, final Object b)
	{
		final EbmdFileEntry aa = (EbmdFileEntry) a;
		final EbmdFileEntry bb = (EbmdFileEntry) b;
		
		int d = aa.path.compareTo(bb.path);
		if (d == 0)
			d = aa.label.compareToIgnoreCase(bb.label);
		return d;
	}
}
