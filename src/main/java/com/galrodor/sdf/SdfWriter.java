/*
 * Serialises a node tree as text with one line per property in the form key = value. Keys are
 * quoted when Parser.isIdentifier rejects them, strings go in double quotes, nested nodes in
 * braces and Vectors in brackets, and each level is indented by two spaces. writeNode and
 * writeValue recurse into each other, and each value written ends with a newline.
 */
package com.galrodor.sdf;

import com.galrodor.sdf.parser.Parser;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public class SdfWriter 
{
	public static void write(OutputStream out, SdfNodeBase list) throws IOException
	{
		writeNode(out, list, 0);
		
		out.flush();
	}
	
	private static void writeValue(OutputStream out, Object value, int depth) throws IOException
	{
		if (value instanceof String)
		{
			writeString(out, "\"");
			// The content goes out as it is between the quotes, with no escaping.
			writeString(out, (String)value);
			writeString(out, "\"");
		}
		else if (value instanceof SdfNodeBase)
		{
			writeString(out, "{");
			out.write('\n');
			// Children go one level deeper, and the closing brace is indented at the parent's
			// level so it lines up with its key.
			writeNode(out, (SdfNodeBase)value, depth + 1);
			writeIndent(out, depth);
			writeString(out, "}");
		}
		else if (value instanceof Vector)
		{
			writeString(out, "[");
			out.write('\n');
			Vector v = (Vector)value;
			int l = v.size();
			for (int j = 0; j < l; j++) 
			{
				writeIndent(out, depth + 1);
				writeValue(out, v.elementAt(j), depth + 1);
			}
			writeIndent(out, depth);
			writeString(out, "]");
		}
		
		// A value of any other type writes only this newline.
		out.write('\n');
	}

	private static void writeNode(OutputStream out, SdfNodeBase node, int depth) throws IOException
	{
		for (Enumeration e = node.getKeys(); e.hasMoreElements(); )
		{
			String key = (String)e.nextElement();
			Object value = node.getValue(key);
			writeIndent(out, depth);
			if (Parser.isIdentifier(key))
			{
				writeString(out, key);
			}
			else
			{
				writeString(out, "\"");
				writeString(out, key);
				writeString(out, "\"");
			}
			writeString(out, " ");
			writeString(out, "=");
			writeString(out, " ");
			writeValue(out, value, depth);
		}
	}
	
	private static void writeIndent(OutputStream out, int depth) throws IOException
	{
		while (depth-- > 0) 
		{
			out.write(' ');
			out.write(' ');
		}
	}

		
	private static void writeString(OutputStream out, String s) throws IOException
	{
		// getBytes encodes with the platform default charset.
		out.write(s.getBytes());
	}

}
