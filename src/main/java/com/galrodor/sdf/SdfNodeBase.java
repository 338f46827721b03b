/*
 * Holds a tree of named properties in a Hashtable whose values are Strings, nested nodes or
 * Vectors, addressed by dot-separated paths such as "a.b.c". setValue walks or creates
 * intermediate nodes and stamps each stored child with its name and parent path, so getPath and
 * the messages built by fail() can say where a node sits. getValue walks the same path read-only.
 * deepCopy, merge and equals duplicate, combine or compare trees. fail() logs through Log2 and
 * then throws an undeclared checked Exception, which the strict getters rely on.
 */
package com.galrodor.sdf;

import com.galrodor.debug.Log2;
import com.galrodor.sdf.util.PooledTokenizer;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * Base class of all SDF structures
 */
public class SdfNodeBase
{
	/**
	 * Key order, and so the order in which SdfWriter emits keys, follows Hashtable iteration
	 * rather than insertion order.
	 */
	private Hashtable properties = new Hashtable(3, 1);
	private String tag = null;
	/**
	 * -1 means no index, and getKey then leaves out the ":index" part.
	 */
	private int index = -1;
	/**
	 * Paths are dot-joined from parentPath and name: parentPath "a" with name "b" gives "a.b", and
	 * an empty parentPath makes the path just the name.
	 */
	private String parentPath = "";
	private String name = "";
		
	@Override
	public boolean equals(Object o)
	{
		if ((o instanceof SdfNodeBase) == false)
			return false;
		
		SdfNodeBase other = (SdfNodeBase)o;

		// Only properties are compared; tag, index, name and parent path are ignored. Nested nodes
		// compare recursively through their own equals, and Vectors compare element by element.
		if (other.properties.size() != properties.size())
			return false;
		
		for (Enumeration e = properties.keys(); e.hasMoreElements(); )
		{
			String key = (String)e.nextElement();
			Object otherValue = other.properties.get(key);
			// Hashtable holds no null values, so null means other lacks the key; together with the
			// equal sizes this makes the key sets match.
			if (otherValue == null)
				return false;
			if (otherValue.equals(properties.get(key)) == false)
				return false;
		}
		
		return true;
	}

	private static Object copyValue(Object value)
	{
		// Strings are immutable, so sharing them is enough; any other value that is neither a node
		// nor a Vector is shared as well.
		if (value instanceof Vector)
			return copyVector((Vector)value);
		else if (value instanceof SdfNodeBase)
			return ((SdfNodeBase)value).deepCopy();
		else 
			return value;
	}

	private static Vector copyVector(Vector array)
	{
		int l = array.size();
		Vector ret = new Vector(l);
		
		for (int i = 0; i < l; i++)
		{
			Object value = array.elementAt(i);
			
			if (value instanceof SdfNodeBase)
				value = ((SdfNodeBase)value).deepCopy();
			else if (value instanceof Vector)
				value = copyVector((Vector)value);

			ret.addElement(value);
		}
		
		return ret;
	}

	
	protected SdfNodeBase createInstance()
	{
		try {
			// This needs a public no-argument constructor in the concrete class. Without one the
			// error is printed and null is returned, and deepCopy then returns null for an empty
			// node or throws NullPointerException on its first setValue.
			return getClass().newInstance();
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	public SdfNodeBase deepCopy()
	{
		SdfNodeBase ret = createInstance();
		
		if (properties.isEmpty() == false)
		{
			for (Enumeration e = properties.keys(); e.hasMoreElements(); )
			{
				String key = (String)e.nextElement();
				
				Object value = properties.get(key);
				
				// Going through setValue instead of a plain put re-stamps each copied child with
				// its name and the copy's path. The copy keeps no tag, index, name or parent path
				// of its own, so it starts as a root with an empty path.
				ret.setValue(key, copyValue(value));
			}
		}
		
		return ret;
	}
	
	public void merge(SdfNodeBase other)
	{
		// Values from other overwrite same-named ones here, except when both sides hold nodes;
		// then the merge recurses, so {a={x}} merged with {a={y}} keeps both x and y under a. A
		// node from other that replaces a non-node is deep-copied. Vectors are stored by
		// reference, and setValue re-stamps the nodes inside them with this node's path.
		if (other.isEmpty())
			return;
		
		for (Enumeration e = other.getKeys(); e.hasMoreElements();)
		{
			String key = (String)e.nextElement();
			
			Object value = other.getValue(key);
			
			Object myValue = properties.get(key);
			
			if (value instanceof SdfNodeBase)
			{
				if (myValue instanceof SdfNodeBase)
				{
					SdfNodeBase child = (SdfNodeBase)value;
					((SdfNodeBase)myValue).merge(child);
				}
				else
				{
					setValue(key, ((SdfNodeBase)value).deepCopy());
				}
			}
			else
			{
				setValue(key, value);
			}
		}
	}
	
	public final String getName()
	{
		return name;
	}
	
	protected final void setName(String name)
	{
		this.name = name;
	}

	/**
	 * This recurses because a child's path is derived from its parent's, so re-parenting one node
	 * refreshes its whole subtree. Nodes in a Vector under key k are named "[0]", "[1]" and so on,
	 * beneath the path "<path>.k".
	 */
	protected final void setParentPath(String path)
	{
		parentPath = path;
		
		if (properties.isEmpty() == false)
		{
			for (Enumeration e = properties.keys(); e.hasMoreElements(); )
			{
				String key = (String)e.nextElement();
				Object value = properties.get(key);
				if (value instanceof SdfNodeBase)
				{
					SdfNodeBase child = (SdfNodeBase)value;
					child.setParentPath(getPath());
					child.setName(key);
				}
				else if (value instanceof Vector)
				{
					Vector v = (Vector)value;
					for (int i = 0; i < v.size(); i++)
					{
						Object o = v.elementAt(i);
						if (o instanceof SdfNodeBase)
						{
							SdfNodeBase child = (SdfNodeBase)o;
							child.setParentPath(getPath() + "." + key);
							child.setName("[" + i + "]");
						}
					}
				}
			}
		}
	}
	
	public final String getPath()
	{
		if (parentPath == null || parentPath.length() == 0)
			return name;
		else
			return parentPath + "." + name;
	}
	
	public final Enumeration getKeys()
	{
		return properties.keys();
	}
	
	public final Enumeration getValues()
	{
		return properties.elements();
	}
	
	public final boolean isEmpty()
	{
		return properties.isEmpty();
	}
	
	public final int size()
	{
		return properties.size();
	}
	
	public final void setTag(String tag, int index)
	{
		this.tag = tag;
		this.index = index;
	}
	
	/**
	 * Tag "item" with index 2 gives "item:2", an index alone gives "2", and neither gives "".
	 */
	public final String getKey()
	{
		if (tag != null)
		{
			if (index >= 0)
				return tag + ":" + index;
			else
				return tag;
		}
		else
		{
			if (index >= 0)
				return Integer.toString(index);
			else
				return "";
		}
	}
	
	public final void fail(String reason)
	{
		// log the failure as an error
		String tmp = "In SDFNodeBase '" + getPath() + "': "+reason;
		// A non-empty key is appended in parentheses, for example "... (item:2)".
		String node_id = getKey();
		if (node_id.length() != 0)
			tmp = tmp + " (" + node_id + ")";
		Log2.error(tmp);
		
		// throw a checked Exception without declaring it to signal applications about this
		throw sneakyThrow(new Exception(tmp));
	}

	/**
	 * The cast to T is erased at run time, so the checked Exception passes through without a
	 * throws clause. The RuntimeException return type only lets fail() write it as a throw
	 * statement.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T)thrown;
	}

	/**
	 * Stores the value directly, with no path splitting and no name or parent-path stamping,
	 * unlike setValue; Hashtable throws NullPointerException for a null value.
	 */
	public final void putProperty(String key, Object value)
	{
		properties.put(key, value);
	}
	
	public final void setValue(String key, Object value)
	{
		// Only the first dot splits: "a.b.c" goes to child "a" with the remaining path "b.c", and
		// this recurses until no dot is left.
		int pos = key.indexOf(".");
		
		if (pos == -1)
		{
			// Setting null removes the key, because Hashtable rejects null values.
			if (value == null)
			{
				properties.remove(key);
			}
			else
			{
				if (value instanceof SdfNodeBase)
				{
					SdfNodeBase child = (SdfNodeBase)value;
					// The name must be set before setParentPath, since setParentPath builds the
					// grandchildren's paths from getPath(), which reads this name.
					child.name = key;
					child.setParentPath(getPath());
				}
				else if (value instanceof Vector)
				{
					Vector v = (Vector)value;
					for (int i = 0; i < v.size(); i++)
					{
						Object o = v.elementAt(i);
						if (o instanceof SdfNodeBase)
						{
							SdfNodeBase child = (SdfNodeBase)o;
							child.setName("[" + i + "]");
							child.setParentPath(getPath() + "." + key);
						}
					}
				}
				
				properties.put(key, value);
			}
		}
		else
		{
			String first = key.substring(0, pos);
			String rest = key.substring(pos + 1);
			
			// Intermediate steps must be nodes; an existing String or Vector here makes the cast
			// throw ClassCastException. A missing step is created as this node's class and linked
			// through setValue, so it gets a name and a path.
			SdfNodeBase child = (SdfNodeBase)properties.get(first);
			
			if (child == null)
			{
				try {
					child = this.getClass().newInstance();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				setValue(first, child);
			}
			
			child.setValue(rest, value);
		}
	}
	
	public final Object getValue(String path)
	{
		// A step that is absent, or that lands on a String or Vector, makes the whole lookup yield
		// null; Vector elements cannot be reached by path.
		int pos = path.indexOf(".");
		
		if (pos == -1)
		{
			return properties.get(path);
		}
		else
		{
			String first = path.substring(0, pos);
			String rest = path.substring(pos + 1);
			
			Object o = getValue(first);
			
			if (o != null && (o instanceof SdfNodeBase))
				return ((SdfNodeBase)o).getValue(rest);
			else
				return null;
		}
	}
	
	/**
	 * Walks prefixPath as far as it names nested nodes, stacking each node, then looks up path
	 * from the deepest node back to this one, so the nearest enclosing definition wins. With
	 * prefix "a.b" and path "x" it tries a.b.x, then a.x, then x; the walk stops at the first
	 * missing or non-node step.
	 */
	public final Object findValue(String prefixPath, String path)
	{
		Object ret;
		
		PooledTokenizer st = PooledTokenizer.obtain();
		st.reset(prefixPath, ".");
		
		Stack stack = new Stack();
		SdfNodeBase node = this;
		
		stack.push(node);
		while (st.hasMoreTokens())
		{
			String key = st.nextToken();
			Object o = node.properties.get(key);
			if (o == null || (o instanceof SdfNodeBase) == false)
				break;
			node = (SdfNodeBase)o;
			stack.push(node);
		}
		st.recycle();

		while (stack.isEmpty() == false)
		{
			node = (SdfNodeBase)stack.pop();
			ret = node.getValue(path);
			if (ret != null)
				return ret;
		}
		
		return null;
	}
	
	public final SdfNodeBase getSubnode(String path)
	{
		Object value = getValue(path);
		
		if (value == null)
			fail("property '" + path + "' not found");
			
		if ((value instanceof SdfNodeBase) == false)
			fail("property '" + path + "' is not substructured");
			
		return (SdfNodeBase)value;
	}

	public final SdfNodeBase getSubnode(String path, SdfNodeBase def)
	{
		Object value = getValue(path);
		
		if (value == null)
			return def;
			
		if ((value instanceof SdfNodeBase) == false)
			fail("property '" + path + "' is not substructured");
			
		return (SdfNodeBase)value;
	}

	public final Vector getVector(String path)
	{
		Object value = getValue(path);
		
		if (value == null)
			fail("property '" + path + "' not found");
			
		if ((value instanceof Vector) == false)
			fail("property '" + path + "' is not a vector");
		
		return (Vector)value; 
	}

	public final Vector getVector(String path, Vector default_)
	{
		Object value = getValue(path);
		
		if (value == null)
			return default_;
			
		if ((value instanceof Vector) == false)
			fail("property '" + path + "' is not a vector");
		
		return (Vector)value; 
	}

	@Override
	public String toString()
	{
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		
		try {
			SdfWriter.write(o, this);
		} catch (Exception ex) {
			ex.printStackTrace();
			return "<error>";
		}
		
		// new String decodes with the platform default charset, matching the encoding SdfWriter
		// uses.
		return new String(o.toByteArray());
	}
}
