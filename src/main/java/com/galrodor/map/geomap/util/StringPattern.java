package com.galrodor.map.geomap.util;

import com.galrodor.map.geomap.feature.props.PropertySet;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A String with placeholders for PropertySet variables
 */

public class StringPattern {
	/**
	 * Alternates literal text and variable name, always with an odd size. "a${x}b" gives
	 * ["a","x","b"]; "${x}" gives ["","x",""].
	 */
	Vector parts = new java.util.Vector();
	
	public StringPattern() {
	}
	
	public StringPattern(String s) {
		parse(s);
	}
	
	/**
	 * Parse a string with variables in it.
	 * The syntax is ${varname}
	 */
	public void parse(String s) {
		String orig = s;
		parts.removeAllElements();
		while(true) {
			// An even size means the next part is literal text.
			if(parts.size() % 2 == 0) {
				// parse text
				int idx = s.indexOf("${");
				if(idx < 0) {
					parts.addElement(s);
					break;
				}
				parts.addElement(s.substring(0, idx));
				s = s.substring(idx + 2);
			} else {
				// parse variable
				int idx = s.indexOf("}");
				if(idx < 0) {
					// An unclosed "${" throws the checked Exception without declaring it.
					throw sneakyThrow(new Exception("invalid string pattern'" + orig + "'"));
				}
				String var = s.substring(0, idx);
				parts.addElement(var);
				s = s.substring(idx + 1);
			}
		}
	}
	
	/**
	 * Enumerate the variable names in this string
	 */
	public Enumeration elements() {
		return new PatternEnumerator(this);
	}
	
	/**
	 * Returns null if any variable has no value in props, never a partly filled string.
	 */
	public String format(PropertySet props) {
		String s = "";
		for(int i=0; i<parts.size(); i++) {
			if(i % 2 == 0) {
				s += (String)parts.elementAt(i);
			} else {
				Object value = props.getProperty((String)parts.elementAt(i));
				if(value != null) {
					s += value.toString();
				} else {
					return null;
				}
			}
		}
		return s;
	}
	
	/**
	 * Throws a checked exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
