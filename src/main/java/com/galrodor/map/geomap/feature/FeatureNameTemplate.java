/*
 * Builds strings for features from templates such as "${type}: ${name}". parse splits a template
 * at its ${...} markers into alternating literal and key parts, or keeps a lone key when the whole
 * template is one marker. format then fills each key from id, source, type or the feature's
 * properties. One buffer is reused across format calls.
 */
package com.galrodor.map.geomap.feature;

import java.util.Enumeration;
import java.util.Vector;

public class FeatureNameTemplate 
{
	String singleKey = null;
	String[] parts = null;
	private StringBuffer buffer = new StringBuffer();

	public FeatureNameTemplate()
	{
	}
	public FeatureNameTemplate(String template)
	{
		parse(template);
	}
	/**
	 * Returns the string literal for id, type or source, so format can test those keys with ==.
	 * Any other key is returned unchanged.
	 */
	protected String resolveKey(String key)
	{
		if(key.equals("id"))		return "id";
		if(key.equals("type"))		return "type";
		if(key.equals("source"))	return "source";
		return key;
	}
	public Enumeration templateParts()
	{
		return new PropertyEnumeration(this, this); 
	}
	public void parse(String template)
	{
		Vector parts = new Vector();
		int k, max;
		
		k = 0;
		while(true)
		{
			// For example, "a${b}c" yields ["a","b","c"], and "${x}" yields ["","x",""], which
			// becomes the single key x. An unclosed "${x" takes the rest of the text as the key,
			// followed by an empty literal. Each marker adds two parts before the trailing
			// literal, so even indexes are always literals and odd indexes are keys.
			max = template.indexOf("${", k);
			if(max < 0) break;
			
			parts.addElement(template.substring(k, max));
			k = max + 2;

			max = template.indexOf("}", k);
			if(max < 0)
			{
				parts.addElement(template.substring(k));
				k = template.length();
			}
			else
			{
				parts.addElement(template.substring(k, max));
				k = max + 1;
			}
		}
		parts.addElement(template.substring(k));
		
		if(parts.size() == 3 && ((String)parts.elementAt(0)).length() == 0 && ((String)parts.elementAt(2)).length() == 0) // single key
		{
			singleKey = resolveKey((String)parts.elementAt(1));
		}
		else
		{
			this.parts = new String[parts.size()];
			for(int i = 0; i < this.parts.length; i++)
			{
				String part = (String)parts.elementAt(i);
				if((i % 2) == 0) // even index parts are always strings
				{
					// An empty literal is stored as the literal "", so format's identity test can
					// skip it.
					if(part.length() == 0)
						this.parts[i] = "";
					else
						this.parts[i] = part;
				}
				else // odd index parts are keys
					this.parts[i] = resolveKey(part);
			}
		}
	}
	public String format(Feature feature)
	{
	 	if(singleKey != null)
	 	{
	 		if(singleKey == "id")		return Long.toString(feature.id);
	 		if(singleKey == "source")	return feature.source;
	 		if(singleKey == "type")		return feature.type;
	 		// Any other single key returns the feature's property, cast to String.
	 		return (String)feature.properties.getProperty(singleKey);
	 	}
	 	else
	 	{
			buffer.setLength(0);
			for(int i = 0; i < parts.length; i++)
			{
				String part = parts[i];
				if((i % 2) == 0) // even index parts are always strings
				{
					if(part != "")
						buffer.append(part);
				}
				else // odd index parts are keys
				{
					if(part == "id")
						buffer.append(feature.id);
					else if(part == "source")
						buffer.append(feature.source);
					else if(part == "type")
						buffer.append(feature.type);
			 		else
			 		{
						Object and_then = feature.properties.getProperty(part);
						// A property that is missing or not a String adds nothing to the output.
						if(and_then instanceof String) buffer.append((String)and_then);
			 		}
				}
			}
			return buffer.toString();
		 }
	}
}
