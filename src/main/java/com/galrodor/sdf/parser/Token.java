package com.galrodor.sdf.parser;

/**
 *  A Token to be returned by the parser
 *
 */
public class Token
{
	/**
	 *  Gets the text of this token
	 *
	 *@return    The Text value
	 */
	public String getText ()
	{
		// Builds a new String on every call, so the result does not change when the token is
		// reused.
		return text.toString ();
	}

	/**
	 *  the type (0 if unset)
	 */
	int          type =
		                    0;

	/**
	 *  a char
	 */
	char         ch =
		                    ' ';

	/**
	 *  the text
	 */
	StringBuffer text =
		                    new StringBuffer ();

	/**
	 *  Copys token data from a source token to this token
	 *
	 *@param  src  source token to copy from
	 */
	public final void copyFrom (Token src)
	{
		// A type of 0 marks an empty token. The unread buffer uses this to tell whether it holds
		// anything.
		type = src.type;
		ch = src.ch;
		text.setLength (0);
		// The text is copied into this token's own buffer, so later reuse of src does not change
		// this copy.
		text.append (src.text);
	}

	/**
	 *  Returns a String describing this token
	 *
	 *@return    The describing string
	 */
	public String toString ()
	{
		return "type=" + type + "   str=" + text.toString ();
	}
}
