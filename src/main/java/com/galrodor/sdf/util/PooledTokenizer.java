package com.galrodor.sdf.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Implements a tokenizer utilizing resource pooling. 
 * <p>
 * A pool of instances is managed and repetitively reused by this class in order to reduce
 * memory allocation and garbage collection.
 * <p> 
 * In order to use this class:<ul>
 * <li> instances are obtained with <code>PooledTokenizer pt = PooledTokenizer.obtain();</code></li>
 * <li> the tokenizer is put in action with <code>pt.reset(textString, tokenDelimiters);</code></li>
 * <li> the tokens in the string can be iterated - and this can not only be done by using the
 *      Enumeration interface but also by using convenience methods <code>hasMoreTokens()</code>
 *      or <code>countTokens()</code>.</li>
 * <li> the tokenizer is returned to the pool by using the <code>recycle()</code> method.</li>
 * </ul> 
 * IMPORTANT: implicity recycling (not calling the <code>recycle()</code> method) is not a 
 * problem, but will cause the creation of new instances whenever the pool is empty!
 * <p>
 * It is neither threadsafe nor reentrant.
 * 
 * @see java.util.StringTokenizer
 */

public class PooledTokenizer implements Enumeration
{
	/**
	 * While returnDelims is false, pos is never left on a delimiter, so pos < inputLength means a
	 * token remains.
	 */
	private int pos = 0;
	private char input[] = null;
	private int inputLength = 0;
	private char delimiters[] = null;
	private int delimiterCount;

	private boolean returnDelims = false;
	
	/**
	 * Resets the tokenizer. 
	 * The input string is tokenized according to the given array of delimiters. The returnDelims parameter is
	 * set to false - delimiters themselves are not considered tokens themselves. 
	 * 
	 * @param searchIn string to be tokenized.
	 * @param delims array of characters that are accepted as token delimiters.
	 */
	public final void reset(String searchIn, String delims)
	{
		reset(searchIn, delims, false);
	}

	/**
	 * Resets the tokenizer. 
	 * The input string is tokenized according to the given array of delimiters. If the returnDelims parameter
	 * is set to true, delimiters themselves are considered tokens themselves (and are returned as separate
	 * single token when calling the <code>nextToken()</code> method). 
	 * 
	 * @param s string to be tokenized.
	 * @param d array of characters that are accepted as token delimiters.
	 * @param r whether delimiters are returned as tokens.
	 */

	public final void reset(String s, String d, boolean r)
	{
		returnDelims = r;
		// Both strings must be non-null. An empty s yields no tokens, and an empty d makes the
		// whole of s one token.
		inputLength = s.length();

		// Buffers are only ever grown and reused, so chars past inputLength and delimiterCount may
		// be stale. Every scan is bounded by those counts, never by the array lengths.
		if (input == null || input.length < inputLength)
			input = new char[inputLength];
		s.getChars(0, inputLength, input, 0);
		
		delimiterCount = d.length();
		if (delimiters == null || delimiters.length < delimiterCount)
			delimiters = new char[delimiterCount];
		d.getChars(0, delimiterCount, delimiters, 0);
		
		pos = 0;
		// Skipping leading delimiters here sets up the rule that hasMoreTokens relies on.
		if (!returnDelims)
			skipDelimiters();
	}

	private final void skipDelimiters()
	{
		while (pos < inputLength)
		{
			char c = input[pos];
			int j;
			for (j=0; j<delimiterCount; j++)
			{
				if (delimiters[j]==c)
					break;
			}
			if (j < delimiterCount)
				pos++;
			else
				break;
		}
	}

	/**
	 * Indicates if there are more tokens available from this tokenizer's string. If this method returns true,
	 * then a subsequent call to <code>nextToken()</code> with no argument will successfully return a token.
	 * 
	 * @return true if and only if there is at least one token in the string after the current position; false
	 *         otherwise. 
	 */

	public final boolean hasMoreTokens()
	{
		return (pos < inputLength);
	}


	/**
	 * Returns the next token from this tokenizer's string. 
	 * 
	 * @return the next token from this tokenizer's string. 
	 * @exception java.util.NoSuchElementException - no more tokens are available. 
	 */
	public final String nextToken()
	{
		if (pos >= inputLength)
			throw new NoSuchElementException();
		
		int i = pos;

		while (pos < inputLength)
		{
			char c = input[pos];
			int j;
			for (j=0; j<delimiterCount; j++)
			{
				if (delimiters[j]==c)
					break;
			}
			if (j < delimiterCount)
				break;
			else
				pos++;
		}

		// With returnDelims, a delimiter at pos stops the scan at once, and stepping past it
		// returns it as a one-char token. For "a,b" and "," the tokens are "a", ",", "b".
		if (returnDelims && i==pos)
			pos++;

		int cnt = pos-i;
		
		if (!returnDelims)
			skipDelimiters();

		// the length is taken before the following delimiters are skipped
		return new String(input, i, cnt);
	}


	/**
	 * Returns the same value as the hasMoreTokens method. 
	 * It exists so that this class can implement the <code>Enumeration</code> interface. 
	 * 
	 * @return true if there are more tokens; false otherwise.
	 */

	public final boolean hasMoreElements()
	{
		return hasMoreTokens();
	}

	/**
	 * Returns the same value as the <code>nextToken</code> method. 
	 * It exists so that this class can implement the <code>Enumeration</code> interface. 
	 * 
	 * @return the next token in the string.
	 * @exception java.util.NoSuchElementException - no more tokens are available.
	 */

	public final Object nextElement()
	{
		return nextToken();
	}
	
	/**
	 * Counts the number of tokens in the remaining part of the string according to the current position.
	 * 
	 * @return the number of tokens, zero if no tokens are left.
	 */
	
	public final int countTokens()
	{
		int n = 0;
		// Scans with a copy of pos, so counting does not consume tokens.
		int s = pos;
		while (s<inputLength)
		{
			while (s<inputLength)
			{
				char c = input[s];
				int j;
				for (j=0; j<delimiterCount; j++)
				{
					if (delimiters[j]==c)
						break;
				}
				if (j < delimiterCount)
				{
					s++;
					if (returnDelims)
						n++;
				}
				else
					break;
			}
			
			if (s>=inputLength)
				break;
			
			while (s<inputLength)
			{
				char c = input[s];
				int j;
				for (j=0; j<delimiterCount; j++)
				{
					if (delimiters[j]==c)
						break;
				}
				if (j < delimiterCount)
					break;
				else
					s++;
			}
			// Without returnDelims, each non-empty run between delimiters counts once: "a,,b" with
			// "," gives 2.
			n++;
		}
		return n;
	}

	/**
	 * One static lock guards the shared pool across threads, although each instance itself is not
	 * threadsafe.
	 */
	private static Object lock = new Object();	
	/**
	 * Capacity starts at 1 and doubles in recycle when full: 1, 2, 4, 8. It never shrinks.
	 */
	private static PooledTokenizer pool[] = new PooledTokenizer[1];
	private static int poolSize = 0;

	/**
	 * Returns this tokenizer back into the pool.
	 * Please do not use the tokenizer any longer after returning it into the pool.
	 * <p>
	 * Please note that this step is not required, except for performance reasons!
	 */

	public final void recycle()
	{
		synchronized (lock)
		{
			if (poolSize == pool.length)
			{
				PooledTokenizer[] ptArr = new PooledTokenizer[poolSize*2];
				System.arraycopy(pool, 0, ptArr, 0, poolSize);
				pool=ptArr;
			}
			// An instance recycled twice is stored twice, so recycle each obtained instance once
			// and stop using it.
			pool[poolSize++] = this;
		}
	}
	
	/**
	 * Obtains an instance of this class from the pool. 
	 * A new instance is returned if the pool is empty.
	 * @return an instance of this class.
	 */

	public static final PooledTokenizer obtain()
	{
		synchronized (lock)
		{
			if (poolSize<=0)
				return new PooledTokenizer();
			// Pops the most recently recycled instance. Clearing the slot keeps the pool from
			// referencing an instance a caller now holds.
			PooledTokenizer t = pool[--poolSize];
			pool[poolSize] = null;
			return t;
		}
	}
}
