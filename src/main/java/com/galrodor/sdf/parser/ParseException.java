package com.galrodor.sdf.parser;

/**
 *  Thrown on any parse error.
 *  
 */
public class ParseException extends Exception
{
	/**
	 *  the resource of the parse error.
	 */
	public String          resourceName                                            =
	                           null;

	/**
	 *  line number of the parse error.
	 */
	public int             lineNumber                                              =
		                       -1;

	/**
	 *  creates a new parse exception with a message only.
	 *
	 *@param  resourceName  name of the resource where the error occurred
	 *@param  lineNumber    line of the error
	 *@param  message       the error message
	 */
	public ParseException (String resourceName, int lineNumber, String message)
	{
		// The message reads "name:line: message", for example "main.sdf:12: Unexpected EOF when
		// reading value".
		super (resourceName + ":" + lineNumber + ": " + message);
		this.resourceName = resourceName;
		this.lineNumber = lineNumber;
	}
}
