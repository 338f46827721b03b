package com.galrodor.sdf.util;

import java.util.Vector;

/**
 * Implements matching of strings with wildcard expressions. Supported wildcards are
 * '*' for a sequence of n (without upper bound) characters and '?' for a sequence with
 * exactly one character. Alternatives are separated by '|'.
 * <p>
 * Please note the difference from "regular" regular expressions, where '*' refers
 * to 0..n repetitions of the preceding character sequence, grouping is applied with '(...)',
 * and '?' indicates a specific character within a group!
 * <p>
 * A typical applications would be <code>"35920*.*"</code> to find all files that start
 * with "35920" and have any kind of extension.
 */
public class WildcardPattern
{
	/**
	 * String that is used internally to separate alternatives.
	 * The value is set to '|'.
	 */
	public static final String SEPARATOR = String.valueOf('|');
	/**
	 * Strings that are used internally to indicate matching of zero or more characters.
	 * The value is set to '*'.
	 */
	public static final String STAR = String.valueOf('*');
	/**
	 * Strings that are used internally to indicate matching a single character.
	 * The value is set to '?'.
	 */
	public static final String QUESTION = String.valueOf('?');
	
	protected String pattern = null;
	protected String[][] tokens;
	protected boolean caseSensitive;

	/**
	 * Creates a new case-sensitive WildcardPattern object.
	 * 
	 * @param pattern string used for matching.
	 */
	public WildcardPattern(String pattern)
	{
		this(pattern, true);
	}
	

	/**
	 * Creates a new WildcardPattern object.
	 * <p>
	 * The pattern is split into its alternatives, and each alternative is split into
	 * literal and wildcard segments.
	 * 
	 * @param pattern string used for matching.
	 * @param caseSensitive consider case when matching strings.
	 */
	
	public WildcardPattern(String pattern, boolean caseSensitive)
	{
		this.pattern = pattern;
		// Empty alternatives are dropped by the tokenizer, so "a||b" equals "a|b". An empty
		// pattern has no alternatives and matches nothing, not even "".
		tokens = parseAlternatives(pattern);
	    this.caseSensitive = caseSensitive;
	}


	/**
	 * Indicates if the given string contains wildcards.
	 * 
	 * @return true if the string contains wildcards, otherwise false.
	 */

	public static final boolean hasWildcards(String str)
	{
		// '|' counts as a wildcard here, so "a|b" reports true.
		return (str.indexOf('|')>=0 || str.indexOf('*')>=0 || str.indexOf('?')>=0);
	}

	
	private String[][] parseAlternatives(String pat)
	{
		Vector vAlternatives = new Vector();
		PooledTokenizer pt = PooledTokenizer.obtain();
		pt.reset(pat, SEPARATOR);
		while (pt.hasMoreTokens())
			vAlternatives.addElement(parseSegments(pt.nextToken()));
		pt.recycle();
		
		String[][] s = new String[vAlternatives.size()][];
		vAlternatives.copyInto(s);
		return s;
	}

	
	/**
	 * Splits one alternative into non-empty literal segments and one segment per wildcard: "ab*c?"
	 * gives "ab", STAR, "c", QUESTION, and "**" gives two STARs.
	 */
	private String[] parseSegments(String onePattern)
	{
		Vector vSegments = new Vector();
		
		int i0 = 0;
		int i = 0;
		int ml = onePattern.length();
		
		while (i<ml)
		{
			char c = onePattern.charAt(i);
			
			if (c=='*' || c=='?')
			{
				if (i0<i)
					vSegments.addElement(onePattern.substring(i0,i));
				// The shared STAR and QUESTION instances are stored, since matchSegments compares
				// them by identity.
				if (c=='*')
					vSegments.addElement(STAR);
				else
					vSegments.addElement(QUESTION);
				i++;
				i0=i;
			}
			else
				i++;
		}
		
		if (i0<i)
			vSegments.addElement(onePattern.substring(i0));
		
		String[] s = new String[vSegments.size()];
		vSegments.copyInto(s);
		return s;
	}

	/**
	 * Returns a String representation of the parse trees.
	 * It is intended to be used only for debugging purposes!
	 * 
	 * @return String representation of the parse trees
	 */
	
	public String toString()
	{
		String re = new String();
		for (int i=0; i<tokens.length; i++)
		{
			re+=(String.valueOf(i) + ": ");
			for (int j=0; j<tokens[i].length; j++)
				re += ">" + tokens[i][j] + "< ";
			re+="\n\r";
		}
		return re;
	}
	
	public boolean matches(String str)
	{
		for (int i=0; i<tokens.length; i++)
		{
			if (matchSegments(str, tokens[i], 0, 0))
				return true;
		}
		return false;
	}
	
	private boolean matchSegments(String in, String[] segments, int i, int idx)
	{
		int endIdx = segments.length;
		
		int inLength = in.length();

		// Once all segments are used, it is a match only if the input is used up too.
		if (idx==endIdx)
			return (i==inLength);

		// pattern can not be zerolength
		
		String onePattern = segments[idx];
		int ml = onePattern.length();

		char ch = (ml==0) 
				? '/' : onePattern.charAt(0);
		
		if (ch=='*')
		{
			// a trailing literal segment only has to match the end of the input
			if ((idx+2)==endIdx && segments[idx+1] != STAR && segments[idx+1] != QUESTION)
			{
				String lastPattern = segments[idx+1];
				ml = lastPattern.length();
				// The suffix must start at or after i: "ab*b" against "ab" fails because the
				// suffix would start at 1, inside the matched "ab".
				return (inLength-ml >= i && in.regionMatches(!caseSensitive, inLength-ml, lastPattern, 0, ml));
			}
			else
			{
				boolean b = false;
				// Tries every split, from zero chars to the rest of the input, so the work
				// multiplies with each further '*'.
				for (int j=i; j<=inLength; j++)
				{
					if (matchSegments(in, segments, j, idx+1))
					{
						b = true;
						break;
					}
				}
				return b;
			}
		}
		else if (ch=='?')
		{
			if (i==inLength)
				return false;
			return matchSegments(in, segments, i+1, idx+1);
		}
		else
		{
			// regionMatches returns false when the segment would run past the input, so no length
			// check is needed first.
			return (in.regionMatches(!caseSensitive, i, onePattern, 0, ml)
					&&
					matchSegments(in, segments, i+ml, idx+1));
		}
	}
}
