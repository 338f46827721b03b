/*
 * Describes a search for key=value, with optional selector entries, a strict flag, an abort flag
 * and a name limit; appendTo writes it for logs.
 */
package com.galrodor.map.geomap.feature.search;

public class SearchRequest
{
	public boolean abort = false;
	public boolean strict = false;
	
	public SearchEntry[] selectors = null;
	public String key = null;
	public String value = null;
	
	public int maxNames = 0;
	
	public void appendTo(final StringBuffer buff)
	{
		buff.append("search ").append(key).append('=').append(value);

		// abort and maxNames are written only when selectors is set. For example, with no
		// selectors the output is just 'search k=v'. Each selector must be non-null.
		if (selectors != null)
		{
			buff.append("  selectors: \n");
			for (int i = 0; i < selectors.length; ++i)
			{
				buff.append("    ");
				selectors[i].appendTo(buff);
				buff.append('\n');
			}
		
			
			buff.append("  abort=").append(abort);
			buff.append(", maxNames=").append(maxNames);
		}
	}
	
	public String toString()
	{
		final StringBuffer buff = new StringBuffer();
		appendTo(buff);
		return buff.toString();
	}
}
