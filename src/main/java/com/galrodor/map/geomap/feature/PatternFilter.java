/*
 * Parses a textual filter of key=value pairs and tests features against it. A "type" key sets a
 * wildcard for the feature type, and every other key becomes a wildcard that a String property of
 * that name must match.
 */
package com.galrodor.map.geomap.feature;

import com.galrodor.sdf.util.PooledTokenizer;
import com.galrodor.sdf.util.WildcardPattern;

import java.util.Enumeration;
import java.util.Vector;

public class PatternFilter
{
	protected String keys[] = null;
	protected WildcardPattern values[] = null;
	protected WildcardPattern typeFilter = null;

	public PatternFilter()
	{
		this("");
	}
	public PatternFilter(String filter)
	{
		this(filter, true);
	}
	public PatternFilter(String filter, boolean caseSensitive)
	{
		load(filter, caseSensitive);
	}
	public void load(String filter, boolean caseSensitive)
	{
		typeFilter = null;
		keys = null;
		values = null;

		// An empty filter leaves keys, values and typeFilter null, so matches accepts every
		// feature.
		if(filter.length() == 0) return;

		PooledTokenizer tokens = PooledTokenizer.obtain();
		// Spaces, '=', commas, tabs and line breaks all separate tokens, so "type=road, name=A*"
		// gives four tokens.
		tokens.reset(filter, " =,\r\t\n");
		Vector vec = new Vector();
		int size = tokens.countTokens();
		// Tokens are taken in pairs, so with an odd count the last one is ignored; five tokens
		// give two pairs. A repeated "type" key keeps only the last pattern.
		for(int i = 0; i < size / 2; i++)
		{
			String key = tokens.nextToken();
			if(key.equals("type"))
			{
				typeFilter = new WildcardPattern(tokens.nextToken(), caseSensitive);
			}
			else
			{
				vec.addElement(key);
				vec.addElement(tokens.nextToken());
			}
		}
		// The tokenizer goes back to its pool once all pairs are read.
		tokens.recycle();

		if(vec.size() == 0) return;
		keys = new String[vec.size() / 2];
		values = new WildcardPattern[vec.size() / 2];
		
		for(int i = 0; i < keys.length; i++)
		{
			keys[i] = (String)vec.elementAt(i * 2);
			values[i] = new WildcardPattern((String)vec.elementAt(i * 2 + 1), caseSensitive);
		}
	}
	public boolean matches(Feature feature)
	{
		if(typeFilter != null)
			if(!typeFilter.matches(feature.type)) return false;
		
		// With no property keys, only the type test applies.
		if(keys == null) return true;
		for(int i = 0; i < keys.length; i++)
		{
			Object value = feature.properties.getProperty(keys[i]);
			// A property that is missing, or not a String, fails the whole filter.
			if(value == null) return false;
			if(!(value instanceof String)) return false;
			if(!values[i].matches((String)value)) return false;
		}

		return true;
	}
	public Enumeration enumeratePatterns()
	{
		return new ArrayEnumeration(this);
	}
}
