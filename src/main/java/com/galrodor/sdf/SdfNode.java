/*
 * Wraps the untyped property tree of SdfNodeBase in typed getters and setters: each value is kept
 * as a String at a dotted path, and numbers and booleans are parsed from that String on every
 * read. Getters without a default call fail() when the path is missing, the value is not a String,
 * or it does not parse. Getters with a default fall back only when the path is absent, so a
 * present but malformed value still fails. toText and toString serialise the node through
 * SdfWriter.
 */
package com.galrodor.sdf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/*
 * Node with typed accessors for string, boolean and numeric properties
 */
public class SdfNode extends SdfNodeBase 
{
	public SdfNode copy()
	{
		// The cast holds because deepCopy builds the copy from getClass(), so a subclass of
		// SdfNode yields that same subclass.
		return (SdfNode)deepCopy();
	}
	
	// propagate special return type of *this* class
	public final SdfNode getNode(String path)
	{
		return (SdfNode)getSubnode(path);
	}

	// propagate special return type of *this* class
	public final SdfNode getNode(String path, SdfNodeBase def)
	{
		return (SdfNode)getSubnode(path, def);
	}

	public final Object getProperty(String path)
	{
		Object ret = getValue(path);
		
		// getValue yields null both for an absent path and for a path that runs through a non-node
		// value, so both are reported as not found.
		if (ret == null)
			fail("property '" + path + "' not found");
			
		return ret;
	}

	public final Object getProperty(String path, Object def)
	{
		Object ret = getValue(path);
		
		// Only absence falls back to def; a present value of any type, node or Vector included, is
		// returned as it is.
		if (ret == null)
			return def;
			
		return ret;
	}

	// Strings 
	
	public final void setString(String path, String value)
	{
		setValue(path, value);
	}
	
	
	public final String getString(String path)
	{
		Object o = getValue(path);
		
		if (o == null)
			fail("property '" + path + "' not found");
			
		// Subnodes and Vectors are rejected here, so the typed getters below only ever parse plain
		// strings.
		if ((o instanceof String) == false)
			fail("property '" + path + "' is not atomar");
			
		return (String)o;
	}

	public final String getString(String path, String default_)
	{
		Object o = getValue(path);
		
		if (o == null)
			return default_;
			
		if ((o instanceof String) == false)
			fail("property '" + path + "' is not atomar");
			
		return (String)o;
	}

	// Boolean 

	private final boolean parseBoolean(String value)
	{
		// Matching is exact and case-sensitive, so "TRUE" or " true" fails rather than yielding a
		// value.
		if (value.equals("true"))
			return true;
		else if (value.equals("false"))
			return false;
		else
			fail("Could not parse boolean value '" + value + "'");
			
		return false; // not reached, fail() throws
	}
	
	public final boolean getBoolean(String path)
	{
		return parseBoolean(getString(path));
	}
	
	public final boolean getBoolean(String path, boolean default_)
	{
		// Passing null as the default tells a missing key apart from a present one; a present
		// non-String value still fails inside getString.
		String ret = getString(path, null);
		
		if (ret == null)
			return default_;
			
		return parseBoolean(ret);
	}
	
	// Integers
	
	public final void setInt(String path, int value)
	{
		// Numbers are stored as decimal text, so setInt(path, 31) followed by getInt(path)
		// round-trips through "31".
		setValue(path, Integer.toString(value));
	}
	
	private final int parseInt(String value)
	{
		try {
			// A lowercase 0x prefix switches to base 16, so "0x1F" gives 31, while "0X1F" goes to
			// the decimal parse and fails. The hex digits are parsed as a signed int, so
			// "0xFFFFFFFF" is out of range and fails.
			if (value.startsWith("0x"))
				return Integer.parseInt(value.substring(2), 16);
			else
				return Integer.parseInt(value);
		} catch (Exception ex) {
			fail("Could not parse int value from '" + value + "'");
		}
		
		return 0;
	}
	
	public final int getInt(String path)
	{
		return parseInt(getString(path));
	}
	
	public final int getInt(String path, int default_)
	{
		String ret = getString(path, null);
		
		if (ret == null)
			return default_;
			
		return parseInt(ret);
	}
	
	// Long
	
	private final long parseLong(String value)
	{
		try {
			return Long.parseLong(value);
		} catch (Exception ex) {
			fail("Could not parse int value from '" + value + "'");
		}
		
		return 0;
	}
	
	public final long getLong(String path, long default_)
	{
		String ret = getString(path, null);
		
		if (ret == null)
			return default_;
			
		return parseLong(ret);
	}
	
	// Double
	
	private final double parseDouble(String value)
	{
		try {
			return Double.parseDouble(value);
		} catch (Exception ex) {
			fail("Could not parse double value from '" + value + "'");
		}
		
		return 0;
	}
	
	public final double getDouble(String path, double default_)
	{
		String ret = getString(path, null);
		
		if (ret == null)
			return default_;
			
		return parseDouble(ret);
	}

	public final double getDouble(String path)
	{
		return parseDouble(getString(path));
	}
	
	public final void setDouble(String path, double value)
	{
		// Double.toString may produce exponent form such as "1.0E10", which parseDouble reads
		// back.
		setValue(path, Double.toString(value));
	}
	
	// Float
	
	private final float parseFloat(String value)
	{
		try {
			return Float.parseFloat(value);
		} catch (Exception ex) {
			fail("Could not parse float value from '" + value + "'");
		}
		
		return 0;
	}
	
	public final float getFloat(String path, float default_)
	{
		String ret = getString(path, null);
		
		if (ret == null)
			return default_;
			
		return parseFloat(ret);
	}
	
	public String toText() throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		// SdfWriter encodes with the platform default charset, and out.toString() decodes with the
		// same charset.
		SdfWriter.write(out, this);
		
		return out.toString();
	}
	
	@Override
	public String toString()
	{
		// A serialisation failure becomes text starting with "ERROR: " instead of an exception.
		try {
			return toText();
		} catch (Exception ex) {
			return "ERROR: " + ex.getMessage();
		}
	}
	
}
