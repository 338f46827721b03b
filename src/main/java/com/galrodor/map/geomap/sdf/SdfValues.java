/*
 * Parses SDF values into colors, offsets, intervals and fonts. Most errors go through fail, which
 * reports on the node and then always throws, so the return null lines after it are never reached;
 * parseOffset calls node.fail directly instead. A single static Random is shared by random color
 * lists and the "random" color name. Tokenizers come from a pool and are recycled after use.
 */
package com.galrodor.map.geomap.sdf;

import com.galrodor.map.geomap.geo.Point2;
import com.galrodor.map.geomap.geo.Range;
import com.galrodor.map.geomap.render.Color;
import com.galrodor.map.geomap.render.TextFont;
import com.galrodor.sdf.SdfNode;
import com.galrodor.sdf.util.PooledTokenizer;

import java.util.Random;
import java.util.Vector;

public class SdfValues
{
	static Random random = new Random();
	
	public static Color parseColor(SdfNode node, Object value)
	{
		// A string is a single color, and a Vector is a list from which one parsed color is picked
		// at random.
		if (value == null)
			return null;
		else if (value instanceof String)
			return parseNamedColor(node, (String)value);
		else if (value instanceof Vector)
			return parseColorList(node, (Vector)value);
		else
		{
			fail(node, "can not parse >"+value+"< as color");
			return null;
		}
	}


	private static Color parseColorList(SdfNode node, Vector lst)
	{
		if (lst == null)
			return null;
		if (lst.size() == 0)
			return null;
		
		Vector clst = new Vector();
		int cnt = lst.size();
		for (int i=0; i<cnt; i++)
		{
			// Non-string entries are skipped, and entries that parse to null, such as "no" or an
			// empty string, are dropped before the pick.
			if (!(lst.elementAt(i) instanceof String))
				continue;
			Color col = parseNamedColor(node, (String)lst.elementAt(i));
			if (col != null)
				clst.addElement(col);
		}
		
		cnt = clst.size();
		if (cnt == 0)
			return null;
		// A random int is reduced modulo the number of parsed colors to choose one of them; with
		// three valid entries it picks one of the three.
		return (Color)clst.elementAt(Math.abs(random.nextInt()) % cnt);
	}
	
	
	private static Color parseNamedColor(SdfNode node, String colstr)
	{
		if (colstr == null)
			return null;
		if (colstr.length() == 0)
			return null;
		
		// "no" stands for an explicit absence of color and yields null, the same as an empty
		// string.
		if (colstr.equals("no"))
			return null;
		if (colstr.equals("red")) return Color.RED;
		if (colstr.equals("black")) return Color.BLACK;
		if (colstr.equals("blue")) return Color.BLUE;
		if (colstr.equals("green")) return Color.GREEN;
		if (colstr.equals("yellow")) return Color.YELLOW;
		if (colstr.equals("white")) return Color.WHITE;
		// Each channel lies below 200, and alpha is fully opaque.
		if (colstr.equals("random")) return new Color(Math.abs(random.nextInt()) % 200, Math.abs(random.nextInt()) % 200, Math.abs(random.nextInt()) % 200, 255);
		// Any other text is treated as numeric components.
		return parseRgbColor(node, colstr);
	}
	
	
	private static Color parseRgbColor(SdfNode node, String value)
	{
		try
		{
			PooledTokenizer stk = PooledTokenizer.obtain();
			// Whitespace and commas both separate tokens, so "255 128 0" and "255,128,0" are
			// equal. An optional fourth token gives alpha, which defaults to 255. Each value is
			// reduced modulo 256, so 300 becomes 44.
			stk.reset(value, "\t\n\r\f ,");

			// read color components
			int r = Integer.valueOf(stk.nextToken()).intValue() % 256;
			int g = Integer.valueOf(stk.nextToken()).intValue() % 256;
			int b = Integer.valueOf(stk.nextToken()).intValue() % 256;
			int a = 255;
			if (stk.hasMoreTokens())
				a = Integer.valueOf(stk.nextToken()).intValue() % 256;
			stk.recycle();
			
			return new Color(r, g, b, a);
		}
		catch(Exception ex)
		{
			fail(node, "Could not parse color value '" + value + "'");
			return null;
		}
	}
	
	
	public static Point2 parseOffset(SdfNode node, String text)
	{
		// The expected form is "dx,dy"; for example, "3,-2" gives (3,-2).
		int sep = text.indexOf(',');
		if (sep < 0)
			node.fail("no offset seperator found");
		
		int dx = 0;
		try {
			dx = Integer.parseInt(text.substring(0, sep));
		}catch(Exception ex) { node.fail("invalid x value for offset"); }
		
		int dy = 0;
		try {
			dy = Integer.parseInt(text.substring(sep+1));
		}catch(Exception ex) { node.fail("invalid y value for offset"); }
		
		return new Point2(dx, dy);
	}


	public static Range parseInterval(SdfNode node, String value)
	{
		if (value == null)
			return null;
		if (value.length() == 0)
			return null;
		
		PooledTokenizer stk = PooledTokenizer.obtain();
		try
		{
			stk.reset(value, "\t\n\r\f ,");
			
			// read lower bound
			double min, max;
			String token = stk.nextToken();
			// "*" or "-" leaves the range unbounded below, and "*" or "+" leaves it unbounded
			// above, so "10,*" gives (10, Double.MAX_VALUE). The lower bound uses
			// -Double.MAX_VALUE because Double.MIN_VALUE is positive.
			if (token.equals("*") || token.equals("-"))
				min = -Double.MAX_VALUE;
			else
				min = Double.parseDouble(token);

			// read upper bound
			token = stk.nextToken();
			if (token.equals("*") || token.equals("+"))
				max = Double.MAX_VALUE;
			else
				max = Double.parseDouble(token);

			stk.recycle();
			return new Range(min, max);
		}
		catch(Exception ex)
		{
			// The tokenizer goes back to the pool before fail throws.
			stk.recycle();
			fail(node, "Could not parse interval >"+value+"<");
			return null;
		}
	}
	
	
	public static TextFont parseFont(SdfNode node, String value)
	{
		String family = "";
		String szstr = "";
		String styles = "";
		
		PooledTokenizer stk = PooledTokenizer.obtain();
		// Only commas separate tokens, so a family may contain spaces: "Sans Serif,12,bi" gives
		// family "Sans Serif", size 12 and style 3.
		stk.reset(value, ",");
		
		if (stk.hasMoreTokens())
			family = stk.nextToken();
		else
			fail(node, "no font family given");
		
		if (stk.hasMoreTokens())
			szstr = stk.nextToken();
		else
			fail(node, "no font size given");
		
		if (stk.hasMoreTokens())
			styles = stk.nextToken();
		
		stk.recycle();
		
		// A non-numeric size throws NumberFormatException here rather than going through fail.
		int size = Integer.parseInt(szstr);
		
		// process style string
		int style = 0;
		// The style letters may appear in any order: 'a' sets 4, 'b' sets 1 and 'i' sets 2, so
		// "ib" gives 3.
		if (styles.indexOf('a') >= 0)
			style |= 4;
		if (styles.indexOf('b') >= 0)
			style |= 1;
		if (styles.indexOf('i') >= 0)
			style |= 2;
		
		return new TextFont(family, style, size);
	}
	
	
	// reports the error on the node, then always throws
    private static void fail(SdfNode node, String text) {
        // With a null node, the thrown exception is the only report.
        if (node != null)
            node.fail(text);
        SdfValues.<RuntimeException>throwUnchecked(new Exception(text));
    }
    
    
    // throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void throwUnchecked(Throwable ex) throws T {
        throw (T)ex;
    }
}
