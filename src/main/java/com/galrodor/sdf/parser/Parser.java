package com.galrodor.sdf.parser;

import com.galrodor.debug.Log2;
import com.galrodor.sdf.SdfNodeBase;
import com.galrodor.sdf.resource.ResourceOpener;
import com.galrodor.sdf.util.PooledTokenizer;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;

/**
 *  Parser that reads an input resource and returns tokens whenevery {@link #nextToken nextToken} is
 *  called.
 *
 */
public class Parser
{
    private static boolean WHITESPACE[]                =
		   null;
    private static boolean IDENT_START[]               =
		   null;
    private static boolean IDENT_PART[]                =
		   null;

	static
	{
		// Each table covers character codes 0 to 255, every byte the stream can give, and is
		// indexed directly by the character code.
		WHITESPACE = new boolean[256];
		IDENT_START = new boolean[256];
		IDENT_PART = new boolean[256];

		// whitespace characters
		for (int i = 0; i < WHITESPACE.length; i++)
		{
			// Newline is in this set, but nextToken checks for '\n' first so that it can count
			// lines.
			WHITESPACE[i] = (" \t\n\r".indexOf (i) >= 0);
		}

		// characters allowed as start of identifiers
		for (int i = 0; i < IDENT_START.length; i++)
		{
			IDENT_START[i] = ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqurstuvwxyz_0123456789*?|!".indexOf (i) >= 0);
		}

		// characters allowed within identifiers
		for (int i = 0; i < IDENT_PART.length; i++)
		{
			// This is the same set as IDENT_START plus '.', so "a.b" reads as one identifier, but
			// no identifier can start with '.'.
			IDENT_PART[i] = ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqurstuvwxyz_0123456789*?|!.".indexOf (i) >= 0);
		}
	}

	/**
	 *  Read buffer.
	 */
	private char                    buffer[]           =
		                                new char[8192];

	/**
	 *  Factory for streams.
	 */
	private ResourceOpener          streamFactory      =
		                                null;

	/**
	 *  unread buffer
	 */
	private Token                   unread             =
		                                new Token ();

	/**
	 *  a stack of condition states for "if" structure
	 */
	private Stack                   conditionStack     =
		                                new Stack ();

	/**
	 *  indicates if the current value is a quoted string
	 */
	boolean                         inQuote            =
		                                false;

	/**
	 *  list of resources that are already included by include instruction
	 */
	private Hashtable               includedResources  =
		                                new Hashtable ();

	/**
	 *  sources (used for includes)
	 */
	private Stack                   sourceStack        =
		                                new Stack ();

	/**
	 *  current SourceState
	 */
	private SourceState             current            =
		                                null;

	/**
	 *  creates an invalid parser (no input stream present)
	 */

	public Parser ()
	{
	}

	/**
	 *  creates a parser for an input stream
	 *
	 *@param  _stream         input stream
	 *@param  _name           display name of the stream
	 *@param  _streamFactory  factory used to open included resources
	 */
	public Parser (InputStream _stream, String _name,
		ResourceOpener _streamFactory)
	{
		// streamFactory may be null. In that case include instructions fail with a parse error and
		// ifexists tests are always false.
		streamFactory = (_streamFactory);
		current = new SourceState (this, _stream, _name);
	}

	// -----------------------------------------------------------
	//  functions for error handling
	// -----------------------------------------------------------

	/**
	 *  Gets the an already filled parser exception.
	 *
	 *@param  _message  an error message
	 *@return           ParseException with the given message
	 */
	public final ParseException error (String _message)
	{
		// Uses the innermost active source, so an error inside an included resource reports that
		// resource's name and line.
		return new ParseException (getSourceName (), getLine (), _message);
	}

	// -----------------------------------------------------------
	//  functions for current source control
	// -----------------------------------------------------------

	/**
	 *  Gets the name of the current source.
	 *
	 *@return    current source name
	 */
	public final String getSourceName ()
	{
		if (current != null)
		{
			return current.name;
		}

		// With no source, for example after the no-argument constructor, this gives "<no
		// resource>" and getLine gives -1.
		return "<no resource>";
	}

	/**
	 *  Sets the name of the current source.
	 *
	 *@param  str  new source name
	 */
	private final void setSourceName (String str)
	{
		if (current != null)
		{
			current.name = str;
		}
	}

	/**
	 *  Gets the current line within the current source.
	 *
	 *@return    current line
	 */
	public final int getLine ()
	{
		if (current != null)
		{
			return current.line;
		}

		return -1;
	}

	/**
	 *  Sets the current line within the current source.
	 *
	 *@param  i  new line number
	 */
	private final void setLine (int i)
	{
		if (current != null)
		{
			current.line = i;
		}
	}

	/**
	 *  Increments the current line number.
	 */
	private final void incrementLine ()
	{
		if (current != null)
		{
			++current.line;
		}
	}

	// -----------------------------------------------------------
	//  functions for stream control
	// -----------------------------------------------------------

	/**
	 *  Reads a character. After an EOF there is no way to continue reading.
	 *
	 *@return    character read, <code>-1</code> if EOF is reached
	 *@exception  IOException  on I/O errors
	 */
	private final int readChar () throws IOException
	{
		// A pushed-back character always wins. At the end of an included source its stream is
		// closed and reading resumes in the source that included it. That source's own line count
		// is unchanged, because each SourceState keeps its own line.
		int ch = -1;

		while (true)
		{
			if (current != null)
			{
				// if one was pushed back return that one
				if (current.pushedBack >= 0)
				{
					ch = current.pushedBack;
					current.pushedBack = -1;

					return ch;
				}

				// else read the next one from input reader
				ch = current.stream.read ();

				if (ch != -1)
				{
					return ch;
				}

				// close current stream
				current.stream.close ();
			}

			// check for other sources
			if (sourceStack.empty ())
			{
				// no more sources to read from
				// -> return Eof
				return -1;
			}

			// else take next source to
			// read from
			current = (SourceState) sourceStack.pop ();
		}
	}

	/**
	 *  Unreads a token.
	 *
	 *@param  tok  Token to unread
	 */
	public final void unread (Token tok)
	{
		try
		{
			// type 0 marks an empty unread buffer
			if (unread.type != 0)
			{
				// Only one token can be held. A second unread before nextToken consumes the first
				// throws a plain Exception, which escapes undeclared.
				throw new Exception ("multiple unreads not supported");
			}
			// The token is copied, so the caller may keep reusing tok.
			unread.copyFrom (tok);
		}
		catch (Exception e)
		{
			throw rethrowUnchecked (e);
		}
	}

	/**
	 *  Returns true if the given string is build from identifier characters.
	 *
	 *@param  _str  string to test
	 *@return       <code>true</code> on a valid identifier
	 */
	public final static boolean isIdentifier (String _str)
	{
		// An empty string counts as an identifier.
		int len = _str.length ();

		for (int i = 0; i < len; i++)
		{
			if (i == 0)
			{
				if (_str.charAt (i) >= IDENT_START.length || !IDENT_START[_str.charAt (i)])
				{
					return false;
				}
			}
			else
                // invalid identifier character occured
                if (_str.charAt (i) >= IDENT_PART.length || !IDENT_PART[_str.charAt (i)])
			{
				return false;
			}
		}

		return true;
	}

	/**
	 *  read an identifier and stores it into the given string buffer.
	 *  Assumes that the next character is a identifier starting character.
	 *
	 *@param  _strBuffer          string buffer to use
	 */
	private final void readIdentifier (StringBuffer _strBuffer)
	{
		_strBuffer.setLength (0);
        int ch;

		// read characters until invalid character was reached
		try
		{
            // A pushed-back character is consumed first. nextToken relies on this to hand over the
            // identifier's first character.
            ch = current.pushedBack;
            if (ch >= 0)
            {
                current.pushedBack = -1;
            }
            else
            {
			    ch = readChar ();
            }

			if (ch < 0)
			{
				// EOF reached
				return;
			}

			// The buffer is left empty and the character stays pushed back for the next read. For
			// example, "<>" gives a tag token with empty text.
			if (!IDENT_START[ch])
			{
				// first character was no
				// valid identifier charcter
				current.pushedBack =
                    ch;
				return;
			}

			// The per-instance read buffer is shared by all read methods. The lock serialises its
			// use.
			synchronized (buffer)
            {
                int i = 0;
                buffer[i++] = (char) ch;
			
                while (i < 8192)
                {
                    ch = readChar ();

                    if (ch == -1)
                    {
                        // EOF reached
                        break;
                    }

                    // The terminating character is pushed back, so the next token starts with it,
                    // for example the '>' after a tag name.
                    if (!IDENT_PART[ch])
                    {
                        // next character is no valid ident character
                        // -> push it back and return;
                        current.pushedBack = ch;
                        break;
                    }
                    else


                        // valide character -> store in buffer and read next one
                        buffer[i++] = (char) ch;
                }

                // At most 8191 characters fit. Reaching 8192 throws instead of truncating.
                if (i >= 8192)
                {
                    throw new Exception ("size of identifier exceeded (8192)");
                }
                else
                {
                    _strBuffer.append (
								       buffer, 0, i
								       );
                }
            }
		}
		catch (Throwable thr)
		{
			throw rethrowUnchecked (thr);
		}
	}

	/**
	 *  Reads a word a store it into the given string buffer.
	 *
	 *@param  _strBuffer  string buffer to use
	 */
	private final void readWord (StringBuffer _strBuffer)
	{
		readIdentifier (_strBuffer);
	}

	/**
	 *  reads a control instruction and stores it into the given string buffer.
	 *
	 *@param  _strBuffer  string buffer to use
	 */
	private final void readControl (StringBuffer _strBuffer)
	{
		try
		{
			_strBuffer.setLength (0);
			// Collects everything up to the closing VARIABLE_PREFIX, spaces included. The opening
			// prefix was already consumed by nextToken, and the closing one is not stored.
			int i = 0;

			synchronized (buffer)
			{
				int ch;

				while (i < 8192)
				{
					// read next character
					ch = readChar ();

					// EOF reached before closing control character found
					if (ch == -1)
					{
						throw error ("Unexpected EOF when reading control instruction");
					}
					else

						// closing control character reached -> stop
						if (ch == SdfParser.VARIABLE_PREFIX)
					{
						break;
					}
					else


						// accept all characters
						buffer[i++] = (char) ch;
				}
			}

			if (i >= 8192)
			{
				throw new Exception ("size of identifier exceeded (8192)");
			}
			else
			{
				_strBuffer.append (
					buffer, 0, i
					);
			}
		}
		catch (Throwable thr)
		{
			throw rethrowUnchecked (thr);
		}
	}

	/**
	 *  Reads a quoted value and stores it into the given string buffer.
	 *
	 *@param  _strBuffer  string buffer to use
	 */
	private final void readValue (StringBuffer _strBuffer)
	{
		try
		{
			_strBuffer.setLength (0);

			synchronized (buffer)
			{
				int i = 0;
				int ch;

				// The opening quote was consumed by nextToken. The closing quote is not stored.
				while (i < 8192)
				{
					// read next character
					ch = readChar ();

					// EOF reached before closing quote found
					if (ch == -1)
					{
						throw error ("Unexpected EOF when reading value");
					}
					else

						// closing quote reached -> stop
						if (
					(ch == SdfParser.DOUBLE_QUOTE) ||
					(ch == SdfParser.SINGLE_QUOTE)
					)
					{
						break;
					}
					else

						// accept all other characters
						{
						// Newlines inside a value are counted, so later error lines stay correct.
						if (ch == '\n')
						{
							// increment line
							// count
							incrementLine ();
						}

						// store character and read next
						// one
						buffer[i++] = (char) ch;
					}
				}

				if (i >= 8192)
				{
					throw new Exception ("size of identifier exceeded (8192)");
				}
				else
				{
					_strBuffer.append (
						buffer, 0, i
						);
				}
			}
		}
		catch (Throwable thr)
		{
			throw rethrowUnchecked (thr);
		}
	}

	// -----------------------------------------------------------
	//  functions for handling instructions
	// -----------------------------------------------------------

	/**
	 *  <p>
	 *  Returns if it should currently be skipped until the next "else" or "endif"
	 *  </p>
	 *
	 *@return    <code>true</code> if currently in an case where the else part must be taken
	 */
	private final boolean isSkipping ()
	{
		// Only the top of the stack matters. Conditions nested inside a skipped block are pushed
		// as false, so the top is false whenever any enclosing block is skipped.
		if (conditionStack.empty ())
		{
			return false;
		}

		return !((Boolean) conditionStack.peek ()).booleanValue ();
	}

	/**
	 *  resolves the value to a string.
	 *
	 *@param  _value     value to resolv
	 *@param  _root      <code>SdfNodeBase</code> for the root of string variables
	 *@param  _current   current context node
	 *@return            String
	 *@throws  ParseException  if the value found is not a string
	 */
	private final String resolveValue (String _value, SdfNodeBase _root, SdfNodeBase _current) throws ParseException
	{
		// A quoted literal is returned without its quotes: "abc" gives abc. Anything else is
		// looked up relative to _current's path, and a missing name gives null.
		String str = _value.trim ();

		// check for string value
		if (str.startsWith ("\"") && str.endsWith ("\""))
		{
			return str.substring (1, str.length () - 1);
		}

		// otherwise it must be a value name
		Object obj = _root.findValue (_current.getPath (), str);

		if (obj == null)
		{
			return null;
		}

		// check if this is indeed a string
		if (!(obj instanceof String))
		{
			// A found value that is not a String is an error, not an inequality.
			throw error ("Value in '" + str + "\" is not a string value");
		}

		// finally built the result
		return (String) obj;
	}

	/**
	 *  evaluates a test instruction.
	 *
	 *@param  _test      test string to evaluate
	 *@param  _root      <code>SdfNodeBase</code> representing the root frame
	 *@param  _current   current context node
	 *@return            <code>boolean</code> with the test result
	 *@throws  ParseException  on invalid tests
	 */
	private final boolean evaluateTest (String _test, SdfNodeBase _root, SdfNodeBase _current) throws ParseException
	{
		// check for inequation
		int index = _test.indexOf ("!=");

		// "!=" must be tested before "=", because "=" also matches inside "!=". For example, 'a !=
		// "x"' splits into 'a ' and ' "x"'.
		if (index >= 0)
		{
			// evaluate values
			String valueA =
				resolveValue (_test.substring (0, index), _root, _current);
			String valueB =
				resolveValue (_test.substring (index + 2, _test.length ()),
					_root, _current);

			// return the result of the test
			if (valueA == valueB)
			{
				// The same reference, including two missing values (both null), counts as equal.
				return false;
			}
			else if ((valueA == null) || (valueB == null) ||
					!valueA.equals (valueB))
			{
				return true;
			}

			return false;
		}

		// check for equation
		index = _test.indexOf ("=");

		// Splits at the first '='. For example, 'a = "b"' gives 'a ' and ' "b"'.
		if (index >= 0)
		{
			// evaluate values
			String valueA =
				resolveValue (_test.substring (0, index), _root, _current);
			String valueB =
				resolveValue (_test.substring (index + 1, _test.length ()),
					_root, _current);

			// return the result of the test
			if (valueA == valueB)
			{
				return true;
			}
			else if ((valueA == null) || (valueB == null) ||
					!valueA.equals (valueB))
			{
				return false;
			}

			return true;
		}

		// no equation found -> invalid

		throw error ("Malformed if-test (" + _test + ")");
	}

	/**
	 *  executes a control instruction.
	 *
	 *@param  _instruction     the instruction string to parse and execute
	 *@param  _root      <code>SdfNodeBase</code> representing the root frame
	 *@param  _current   current context node
	 *@return                  <code>boolean</code> with a flag indicating a valid instruction
	 *@throws  ParseException  on parsing exceptions
	 */
	private final boolean processInstruction (String _instruction, SdfNodeBase _root, SdfNodeBase _current) throws ParseException
	{
		// The pooled tokenizer is recycled on the unknown-instruction path and on every exception.
		PooledTokenizer tok = PooledTokenizer.obtain ();

		tok.reset (_instruction, " ");

		try
		{
			if (!tok.hasMoreTokens ())
			{
				throw error ("Malformed instruction '" + _instruction + "'");
			}

			// get command
			String str = tok.nextToken ();

			if (str.equals ("include"))
			{
				// static includes from streams only
				if (streamFactory == null)
				{
					throw error (
								"include instruction not usable without stream factory"
								);
				}

				// check for included resource name
				if (!tok.hasMoreTokens ())
				{
					throw error ("Malformed instruction '" + _instruction + "'");
				}

				// The name is recorded before opening. A resource that includes itself, or a later
				// include of the same name, is then skipped without error. The name stays recorded
				// even if opening fails.
				String resource = tok.nextToken ();

				// check if included already (avoid recursion)
				if (includedResources.get (resource) == null)
				{
					// open sub stream
					includedResources.put (resource, new Integer (1));

					InputStream stream = streamFactory.openStream (resource);

					if (stream == null)
					{
						throw error ("resource " + resource + " not found");
					}

					if (Parser.this.current != null)
					{
						// The outer source is saved. readChar restores it at the included stream's
						// EOF, so the included text is read in place of the instruction.
						sourceStack.push (Parser.this.current);
					}

					Parser.this.current = new SourceState (this, stream, resource);
				}

				return true;
			}
			else if (str.equals ("resource"))
			{
				// check if source name follows in instruction
				if (!tok.hasMoreTokens ())
				{
					throw error ("Malformed instruction '" + _instruction + "'");
				}

				// Changes only the name used in error messages. Line counting continues unchanged.
				setSourceName (tok.nextToken ());

				return true;
			}
			else if (str.equals ("line"))
			{
				try
				{
					// Sets the current source's line, and following newlines count up from it. A
					// missing or non-numeric argument throws inside the try and becomes a parse
					// error.
					setLine (Integer.parseInt (tok.nextToken ()));
				}
				catch (Exception exc)
				{
					// invalid number -> error
					throw error ("Malformed instruction '" + _instruction + "'");
				}

				return true;
			}
			else if (str.equals ("if"))
			{
				// if we are in a skipping state we don't have to test the
				// if but must only treat the if as skipping to make
				// correct
				// if-else levels
				if (isSkipping ())
				{
					// Inside a skipped block the test is not evaluated. Pushing false keeps the
					// matching else and endif paired with this if.
					conditionStack.push (new Boolean (false));
				}
				else
				{
					// evaluate the if condition
					String test =
						_instruction.substring (_instruction.indexOf ("if") + 2,
							_instruction.length ());
					// The test is everything after the first "if", so spaces inside quoted
					// literals survive. For example, 'if a = "b c"' gives ' a = "b c"'.
					boolean res = evaluateTest (test, _root, _current);

					// store the result
					conditionStack.push (new Boolean (res));
				}

				return true;
			}
			else if (str.equals ("ifdef"))
			{
				if (isSkipping ())
				{
					// see if instruction
					conditionStack.push (new Boolean (false));

					return true;
				}

				// get next token;
				if (!tok.hasMoreTokens ())
				{
					throw error ("Malformed instruction '" + _instruction + "'");
				}

				// True when any value is found, whatever its type.
				boolean res =
					_root.findValue (_current.getPath (), tok.nextToken ()) != null;
				conditionStack.push (new Boolean (res));

				return true;
			}
			else if (str.equals ("ifndef"))
			{
				// nearly the same like ifdef
				if (isSkipping ())
				{
					// see if instruction
					conditionStack.push (new Boolean (false));

					return true;
				}

				// get next token;
				if (!tok.hasMoreTokens ())
				{
					throw error ("Malformed instruction '" + _instruction + "'");
				}

				boolean res =
					_root.findValue (_current.getPath (), tok.nextToken ()) == null;
				conditionStack.push (new Boolean (res));

				return true;
			}
			else if (str.equals ("ifexists"))
			{
				// check if resource
				// exists
				if (isSkipping ())
				{
					// see if instruction
					conditionStack.push (new Boolean (false));

					return true;
				}

				// get next token;
				if (!tok.hasMoreTokens ())
				{
					throw error ("Malformed instruction '" + _instruction + "'");
				}

				// perform test
				boolean res = resourceExists (tok.nextToken ());

				conditionStack.push (new Boolean (res));

				return true;
			}
			else if (str.equals ("ifnexists"))
			{
				// same like 'ifexists'
				if (isSkipping ())
				{
					// see if instruction
					conditionStack.push (new Boolean (false));

					return true;
				}

				// get next token;
				if (!tok.hasMoreTokens ())
				{
					throw error ("Malformed instruction '" + _instruction + "'");
				}

				// perform test
				boolean res = !resourceExists (tok.nextToken ());

				conditionStack.push (new Boolean (res));

				return true;
			}
			else if (str.equals ("else"))
			{
				// After the pop, isSkipping looks at the enclosing level. Example: the outer level
				// is false and an inner if pushed false. The else pops the inner level, sees the
				// outer false, and pushes false again instead of true.
				if (conditionStack.empty ())
				{
					throw error ("else without preceeding if");
				}

				// pop current state
				Boolean state = ((Boolean) conditionStack.pop ());

				// if current state is already skipping
				if (isSkipping ())
				{
					// it should not be skipped
					// (only if the above
					// if-block would have set the
					// skipping state
					// the else block should be
					// skipped)
					// -> push a skipping state to
					// find
					// the else for the previous if
					conditionStack.push (new Boolean (false));

					return true;
				}

				// else negate the test result
				conditionStack.push (new Boolean (!state.booleanValue ()));

				return true;
			}
			else if (str.equals ("endif"))
			{
				if (conditionStack.empty ())
				{
					throw error ("endif without preceeding if");
				}

				// Pops exactly one level. An endif with nothing open is an error.
				conditionStack.pop ();

				return true;
			}
			else if (str.equals ("print"))
			{
				// print a string or node to stdout
				// check if value follows in instruction
				if (!tok.hasMoreTokens ())
				{
					throw error ("Malformed instruction '" + _instruction + "'");
				}

				String node = tok.nextToken ();
				Object obj;

				if (node.startsWith ("\""))
				{
					// Prints the text between the first and last double quote of the whole
					// instruction, so spaces survive the tokenizer. For example, print "a b"
					// prints a b.
					int from = _instruction.indexOf ('"');
					int to = _instruction.lastIndexOf ('"');

					System.out.println (_instruction.substring (from + 1, to));
				}
				else
				{
					obj = _root.findValue (_current.getPath (), node);
					System.out.println ("**** printing node " + node + " ****");

					if (obj == null)
					{
						System.out.println ("<node not found>");
					}
					else
					{
						// Uses the node's toString without a trailing newline. The end marker
						// follows on the next println.
						System.out.print (obj.toString ());
					}

					System.out.println ("**** end of node " + node + " ****");
				}

				return true;
			}

			// unknown instruction
			tok.recycle ();

			// The caller hands unknown instructions back as type 6 tokens.
			return false;
		}
		catch (Exception exc)
		{
			tok.recycle ();

			// Only ParseException or unchecked exceptions reach here, so this rethrow fits the
			// declared throws clause.
			throw exc;
		}
	}

	/**
	 *  reads the next token.
	 *
	 *@param  _token     token to set/process
	 *@param  _root      <code>SdfNodeBase</code> representing the root frame
	 *@param  _current   current context node
	 *@return                  <code>boolean</code> indicating if was a valid token
	 *@throws  ParseException  on parsing exceptions
	 *@throws  IOException     on I/O exceptions
	 */
	public final boolean nextToken (
		Token _token,
		SdfNodeBase _root, SdfNodeBase _current
		)
		throws ParseException, IOException
	{
		int ch = 0;

		// first check for unread token
		if (unread.type != 0)
		{
			// A held token is returned before any input is read. Resetting its type marks the
			// unread buffer empty again.
			_token.copyFrom (unread);
			unread.type = 0;

			return true;
		}

		// loop while next character is a whitespace or comment character
		while (true)
		{
			ch = readChar ();

			// loop until next non-whitespace character was found 
			if (ch != -1)
			{
				char chr = (char) ch;

				// increment line
				// number if newline
				// was read
				if (chr == '\n')
				{
					// Newline is checked before WHITESPACE so that line counting happens.
					incrementLine ();
					continue;
				}
				else if (WHITESPACE[chr])
				{
					continue;
				}
			}

			// return if eof reached
			if (ch == -1)
			{
				// -1 here means every source, included ones too, is exhausted.
				return false;
			}

			// check for comment
			if (!inQuote && ((char) ch) == SdfParser.HASH)
			{
				// skip characters
				// until newline
				// character or EOF
				// reached
				while ((ch = current.stream.read ()) != -1)
				{
					// A comment runs to the end of the line. Its newline is consumed here, so it
					// is counted here.
					if (((char) ch) == '\n')
					{
						// increment line number to keep right line
						// count
						incrementLine ();

						break;
					}
				}

				continue;
			}

			// check for instruction
			if (!inQuote && ((char) ch) == SdfParser.VARIABLE_PREFIX)
			{
				// yes its a instruction -> read the instruction and process
				// Instructions are handled even while skipping, so if, else and endif nesting
				// stays balanced. _token.text is used as scratch space for the instruction.
				readControl (_token.text);

				// process instruction and check if it was a valid instruction
				if (!processInstruction (
						_token.text.toString (), _root, _current
						)
				)
				{
					// it was no valid instruction -> return it to the caller
					_token.type = 6;

					// The text holds the instruction without its prefix characters.
					return true;
				}

				// valid instruction -> continue
				continue;
			}

			// ignore tokens if currently skipping
			if (isSkipping ())
			{
				// check for quotes begin / end
				if (
					(((char) ch) == SdfParser.SINGLE_QUOTE) ||
					(((char) ch) == SdfParser.DOUBLE_QUOTE)
					)
				{
					// change quote state on
					// quote characters
					inQuote = !inQuote;
				}


				// ignore everything
				// inside if-block
				continue;
			}

			// if we reach here we have found a character that marks
			// the beginning of a real token -> stop loop
			break;
		}

		// check for string begin
		if (
			(((char) ch) == SdfParser.SINGLE_QUOTE) ||
			(((char) ch) == SdfParser.DOUBLE_QUOTE)
			)
		{
			// yes it seems that there is a String
			// -> read the string
			_token.type = 3;
			// Type 3: the text is the value without its quotes.
			readValue (_token.text);

			return true;
		}

		// check for tag begin
		if ((char) ch == SdfParser.OPEN_ANGLE)
		{
			// Type 4: '<' followed by a tag name. The name is empty when no identifier follows.
			_token.type = 4;

			// read whole text
			readWord (_token.text);

			return true;
		}

		// check for tag end
		if ((char) ch == SdfParser.CLOSE_ANGLE)
		{
			// Type 5: '>' with empty text.
			_token.type = 5;
			_token.text.setLength (0);

			return true;
		}

		// check for identifiers
		if ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqurstuvwxyz_0123456789*?|!".indexOf (ch) >= 0)
		{
			// push character back to set off the identifier reading
			current.pushedBack = ch;

			// return token
			_token.type = 2;
			// Type 2: the character set matches IDENT_START. The pushed-back character becomes the
			// identifier's first character.
			readIdentifier (_token.text);

			return true;
		}

		// Type 1: any other single character, stored in ch.
		_token.type = 1;
		_token.ch = (char) ch;

		// return a character token with the unknown character
		// to let the caller handle it
		return true;
	}

	/**
	 *  Checks whether a resource can be opened by the stream factory.
	 *
	 *@param  str  name of the resource
	 *@return      <code>true</code> if the resource exists
	 */
	private boolean resourceExists (String str)
	{
		boolean exist = false;

		try
		{
			// Any exception while opening, including one caused by having no factory, counts as
			// not existing. Every check is logged.
			InputStream in = streamFactory.openStream (str);
			exist = null != in;

			if (in != null)
			{
				in.close ();
			}
		}
		catch (Exception e)
		{
		}

		Log2.info ("check existence of '" + str + "': " +
			(exist ? "yes" : "no") + "");

		return exist;
	}

	/**
	 *  Rethrows a throwable without declaring it.
	 *
	 *@param  thrown  throwable to rethrow
	 *@return         never returns normally
	 */
	@SuppressWarnings ("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked (Throwable thrown) throws T
	{
		// At each call site T is inferred as RuntimeException, so a checked exception passes
		// through unchanged without being declared. The return type lets callers write "throw" so
		// the compiler's flow analysis is satisfied.
		throw (T) thrown;
	}
}
