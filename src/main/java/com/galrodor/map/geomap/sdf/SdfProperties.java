/*
 * Reads colors, fonts, intervals and offsets from named properties of an SdfNode and hands any
 * string forms to SdfValues for parsing. The OrDefault readers return the given default when the
 * property is absent, while getColor and getFont report a missing value. It also builds objects by
 * reflection: a property or node yields a class name, either given directly under "class" or
 * mapped from a "type" name through an optional StringTable. createInstanceOfClass then
 * instantiates that class, checks it against the expected type and, if it is SdfInitializable,
 * calls init with the same node and resource source.
 */
package com.galrodor.map.geomap.sdf;

import com.galrodor.map.geomap.util.StringTable;
import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.map.geomap.render.Color;
import com.galrodor.map.geomap.render.TextFont;
import com.galrodor.map.geomap.geo.Point2;
import com.galrodor.map.geomap.geo.Range;
import com.galrodor.sdf.SdfNode;

public class SdfProperties
{
	public static Color getColor(SdfNode node, String property)
	{
		Object value = node.getValue(property);
		if (value == null)
			SdfProperties.<RuntimeException>throwUnchecked(new Exception("property '"+property+"\" not found"));
		return SdfValues.parseColor(node, value);
	}
	
	
	public static Color getColorOrDefault(SdfNode node, String property, Color def)
	{
		Object value = node.getValue(property);
		if (value == null)
			return def;
		return SdfValues.parseColor(node, value);
	}
	
	
	private static TextFont readFont(SdfNode node)
	{
		String family = node.getString("family");
		
		// Style bits: 1 for bold and 2 for italics, so a bold italic font gets 3. These are the
		// same bits that SdfValues.parseFont sets.
		int style = 0;
		if (node.getBoolean("bold", false))
			style |= 1;
		
		if (node.getBoolean("italics", false))
			style |= 2;
		
		int size = node.getInt("size");
		return new TextFont(family, style, size);
	}
	

	public static TextFont getFont(SdfNode node, String property)
    {
		TextFont font = getFontOrDefault(node, property, null);
		if (font != null)
			return font;
		
        node.fail("no valid font description in >"+property+"<");
        return null;
    }
	
	
	public static TextFont getFontOrDefault(SdfNode node, String property, TextFont def)
    {
		// A string value is tried before a nested node, so "Serif,12,bi" is parsed as text and
		// never read as family, size, bold and italics keys.
		String str = node.getString(property, null);
		if (str != null)
			return SdfValues.parseFont(node, str);
		
		SdfNode propnode = node.getNode(property, null);
        if (propnode == null)
        	return def;

        return readFont(propnode);
	}
	
	
	public static Range getIntervalOrDefault(SdfNode node, String property, Range def)
	{
		String str = node.getString(property, null);
		if (str == null)
			return def;
		return SdfValues.parseInterval(node, str);
	}
	
	
	public static Point2 getOffsetOrDefault(SdfNode node, String property, Point2 def)
	{
		String str = node.getString(property, null);
		if (str == null)
		{
			// With a default, each missing component falls back on its own; for property "offset"
			// with default (5,5) and only offsetX=2 set, the result is (2,5).
			if (def != null)
				return new Point2(node.getInt(property+"X", def.x), node.getInt(property+"Y", def.y));
			
			// Without a default, offsetX and offsetY must both be present; if either read throws,
			// the catch returns def, which is null here.
			try {
				return new Point2(node.getInt(property+"X"), node.getInt(property+"Y"));
			}catch(Exception ex) { return def; }
		}
		return SdfValues.parseOffset(node, str);
	}
	
	
	public static Object createInstanceFromProperty(SdfNode node, String property, ResourceSource rs, Class type, StringTable types) throws java.io.IOException, ClassNotFoundException, IllegalAccessException, InstantiationException
	{
		// A nested node describes the instance through its own "class" or "type" key, while a
		// plain string names the type.
		Object value = node.getProperty(property);
		
		if (value instanceof SdfNode)
			return createInstanceWithResolver((SdfNode)value, rs, type, types);
		
		String className = null;
		String typeName = null;
		
		if (value instanceof String)
		{
			typeName = (String)value;
			className = typeName;
			// With a table, the string is a type name that is mapped to a class name; without one,
			// the string itself is used as the class name.
			if (types != null)
				className = types.get(typeName);
		}
		else
			node.fail("cannot create instance from property '"+property+"'");
		
		return createInstanceOfClass(node, rs, type, className);
	}
	
	
	public static Object createInstance(SdfNode node, ResourceSource rs, Class type) throws java.io.IOException, ClassNotFoundException, IllegalAccessException, InstantiationException
	{
		return createInstanceWithResolver(node, rs, type, null);
	}
	
	
	public static Object createInstanceWithResolver(SdfNode node, ResourceSource rs, Class type, StringTable types) throws java.io.IOException, ClassNotFoundException, IllegalAccessException, InstantiationException
	{
		String className = null;
		String typeName = null;
		
		// "class" takes precedence over "type" when a node has both.
		className = node.getString("class", null);
		
		if (className != null)
			return createInstanceOfClass(node, rs, type, className);

		typeName = node.getString("type", null);	
		if (typeName != null)
			return createInstanceOfType(node, rs, type, types, typeName);
		
		node.fail("no class or type name given");
		return null;
	}
	
	
	public static Object createInstanceOfType(SdfNode node, ResourceSource rs, Class type, StringTable types, String typeName) throws java.io.IOException, ClassNotFoundException, IllegalAccessException, InstantiationException
	{
		// With a table, a name that has no entry maps to null and is reported as an unknown type.
		String className = types != null ? types.get(typeName) : typeName;
		if (className == null)
			node.fail("unknown type \""+typeName+"\"");
		
		return createInstanceOfClass(node, rs, type, className);
	}
	
	
	public static Object createInstanceOfClass(SdfNode node, ResourceSource rs, Class type, String className) throws java.io.IOException, ClassNotFoundException, IllegalAccessException, InstantiationException
	{
		Object instance = null;
		
		// newInstance needs an accessible no-argument constructor; its failures arrive as the
		// declared checked exceptions.
		instance = Class.forName(className).newInstance();
		if (instance == null)
			node.fail("cannot load class "+className);
		
		if (type != null)
			if (!type.isInstance(instance))
				node.fail("node is no instance of class "+type.getName());
		
		// init runs only after the type check, so the instance reads its settings from the very
		// node that named its class.
		if (instance instanceof SdfInitializable)
			((SdfInitializable)instance).init(node, rs);
		
		return instance;
	}
	
	
	// throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> void throwUnchecked(Throwable ex) throws T
	{
		throw (T)ex;
	}
}
