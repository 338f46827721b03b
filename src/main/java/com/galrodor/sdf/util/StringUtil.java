package com.galrodor.sdf.util;

/**
 * String helpers of the configuration reader.
 */
public class StringUtil
{
	private static final String[] charStrings = new String[256];

	/**
	 * Returns the canonical instance of an equal string, so that property names and values can be
	 * compared with ==.
	 */
	public static String getString(String s)
	{
		return s == null ? null : s.intern();
	}

	/**
	 * Returns a cached one-character string.
	 */
	public static String getString(char c)
	{
		if (c >= charStrings.length)
			return String.valueOf(c).intern();
		String s = charStrings[c];
		if (s == null)
			charStrings[c] = s = String.valueOf(c).intern();
		return s;
	}

	/**
	 * Turns the escape sequences \n, \r, \t and \\ of configuration text into the characters they
	 * stand for; any other backslash is kept.
	 */
	public static String transformSpecialCharacters(String s)
	{
		if (s == null || s.indexOf('\\') < 0)
			return s;
		StringBuilder buf = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '\\' && i+1 < s.length())
			{
				char n = s.charAt(i+1);
				switch (n)
				{
				case 'n': c = '\n'; i++; break;
				case 'r': c = '\r'; i++; break;
				case 't': c = '\t'; i++; break;
				case '\\': i++; break;
				}
			}
			buf.append(c);
		}
		return buf.toString();
	}
}
