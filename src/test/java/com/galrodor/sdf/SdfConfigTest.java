/*
 * Tests SdfReader and SdfNode together, the way themes are read. Text comes in as ISO-8859-1
 * bytes, either directly through loadStream or by name through a ResourceOpener that serves an
 * in-memory map of file contents, so that includes can be resolved. The tests cover nested and
 * dotted keys, references, conditionals, lists, node paths, the binary form, writing back with
 * toText, and the messages of parse and type errors.
 */
package com.galrodor.sdf;

import static org.junit.Assert.*;

import com.galrodor.sdf.parser.ParseException;
import com.galrodor.sdf.parser.SdfReader;
import com.galrodor.sdf.resource.ResourceOpener;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;

/** SDF configuration as the engine reads themes: text, binary, writer, errors. */
public class SdfConfigTest
{
	static InputStream stream(String text)
	{
		// ISO-8859-1 turns each char below 256 into exactly one byte, so the reader sees the text
		// byte for byte.
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1));
	}

	static SdfNode parse(String text) throws Exception
	{
		// "test.cfg" is the source name given to the reader; the last test looks for it in an
		// error.
		return new SdfReader().loadStream(stream(text), "test.cfg");
	}

	static ResourceOpener files(final Map<String, String> files)
	{
		return new ResourceOpener() {
			public InputStream openStream(String name)
			{
				// A name not in the map gives null, which the missing-include test expects to fail
				// the load.
				String s = files.get(name);
				return s == null ? null : stream(s);
			}
		};
	}

	@Test
	public void readsThemeFromLocatorWithIncludeReferencesAndConditions() throws Exception
	{
		Map<String, String> files = new HashMap<String, String>();
		files.put("themes/main.cfg",
			"# a theme\n"
			+ "$include common.cfg$\n"
			+ "map = {\n"
			+ "  renderEngine = \"render2D\"\n"
			+ "  scale.min = \"0.5\"\n"
			+ "  layers = { roads = <styles.road> water = { enabled = \"false\" } }\n"
			+ "  drawGroups = [ [ \"water\" ] [ \"roads\" \"labels\" ] ]\n"
			+ "  mode = \"night\"\n"
			+ "  $if mode = \"night\"$\n"
			+ "  background = \"0,0,0\"\n"
			+ "  $else$\n"
			+ "  background = \"255,255,255\"\n"
			+ "  $endif$\n"
			+ "}\n");
		files.put("common.cfg", "styles = { road = { width = \"3\" fillColor = \"white\" } }\n");

		// The include asks the opener for "common.cfg", which the map holds under that bare name.
		SdfNode root = new SdfReader().loadFromLocator("themes/main.cfg", files(files));

		SdfNode map = root.getNode("map");
		assertEquals("render2D", map.getString("renderEngine"));
		assertEquals(0.5, map.getDouble("scale.min"), 0.0);
		// The dotted key "scale.min" builds a child node scale with a key min, so both reads give
		// 0.5.
		assertEquals(0.5, map.getNode("scale").getDouble("min"), 0.0);
		// The reference <styles.road> brings in the included style, so layers.roads has width 3.
		assertEquals(3, map.getInt("layers.roads.width"));
		assertEquals("white", map.getString("layers.roads.fillColor"));
		assertFalse(map.getBoolean("layers.water.enabled"));
		// The $if$ tests mode, which is set earlier in the same node, so only the night branch is
		// kept.
		assertEquals("0,0,0", map.getString("background"));

		// Nested brackets give a Vector whose elements are Vectors.
		Vector groups = map.getVector("drawGroups");
		assertEquals(2, groups.size());
		assertEquals("roads", ((Vector)groups.elementAt(1)).elementAt(0));
		assertEquals("labels", ((Vector)groups.elementAt(1)).elementAt(1));

		// a reference is a copy: changing it leaves the source alone
		map.setInt("layers.roads.width", 9);
		assertEquals(3, root.getInt("styles.road.width"));

		// parsed nodes carry only their own keys
		assertEquals(keys(map), keys(parse("renderEngine = \"a\" scale = { min = \"1\" } layers = { }"
			+ " drawGroups = [ ] mode = \"m\" background = \"b\"")));
	}

	static java.util.Set<String> keys(SdfNodeBase node)
	{
		// A TreeSet sorts the keys, so comparing two sets ignores enumeration order.
		java.util.Set<String> set = new java.util.TreeSet<String>();
		for (Enumeration e = node.getKeys(); e.hasMoreElements();)
			set.add((String)e.nextElement());
		return set;
	}

	@Test
	public void copiedAndListedNodesKeepTheirChildrensPaths() throws Exception
	{
		SdfNode root = parse("styles = { road = { line = { width = \"1\" } } }\n"
			+ "roads = <styles.road> list = [ { a = { b = \"1\" } } ]\n");

		// The copy reports its own path under roads, not the path of its source under styles.
		assertEquals("roads.line", root.getNode("roads.line").getPath());
		String listed = ((SdfNode)root.getVector("list").elementAt(0)).getNode("a").getPath();
		// Only the tail of the path is checked, where the list index appears as "[0]".
		assertTrue(listed, listed.endsWith("list.[0].a"));
	}

	@Test
	public void readsBinaryConfig() throws Exception
	{
		// The header comes before the body, and the same loadStream call as for text reads it.
		byte[] head = "$csdf$".getBytes(StandardCharsets.ISO_8859_1);
		byte[] body = { 4, 1, 'a', 5, 'h', 'e', 'l', 'l', 'o', 1, 'n', 1, 'x',
			2, 2, 0, 1, 1, 2, 2, 1, 3, 1, 1 };
		byte[] all = new byte[head.length + body.length];
		System.arraycopy(head, 0, all, 0, head.length);
		System.arraycopy(body, 0, all, head.length, body.length);

		SdfNode root = new SdfReader().loadStream(new ByteArrayInputStream(all), "bin.cfg");

		assertEquals("hello", root.getString("a"));
		assertEquals("hello", root.getString("n.x"));
	}

	@Test
	public void writtenTextReadsBackToTheSameValues() throws Exception
	{
		SdfNode root = parse("name = \"Main Theme\"\n"
			+ "map = { layers = { roads = { width = \"3\" } } list = [ \"1\" \"2\" ] }\n");

		// Writing the tree as text and parsing that again must give the same keys and values.
		SdfNode again = parse(root.toText());

		assertEquals("Main Theme", again.getString("name"));
		assertEquals(3, again.getInt("map.layers.roads.width"));
		// Vector equality compares the elements pairwise in order.
		assertEquals(root.getVector("map.list"), again.getVector("map.list"));
		assertEquals(keys(root), keys(again));
		assertEquals(keys(root.getNode("map")), keys(again.getNode("map")));
	}

	@Test
	public void unquotedNumberIsAParseErrorNamingSourceAndLine() throws Exception
	{
		try {
			// The value 10 stands on the third line, after "a" and a blank line, so the message
			// starts "source:line:".
			new SdfReader().loadStream(stream("a = \"1\"\n\nn = 10\n"), "themes/bad.cfg");
			fail("no ParseException");
		}
		catch (ParseException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("themes/bad.cfg:3:"));
			assertTrue(e.getMessage(), e.getMessage().contains("10"));
		}
	}

	@Test
	public void missingIncludeFailsAndBadTypedValueNamesItsNode() throws Exception
	{
		Map<String, String> files = new HashMap<String, String>();
		files.put("a.cfg", "$include none.cfg$\n");
		try {
			new SdfReader().loadFromLocator("a.cfg", files(files));
			fail("missing include accepted");
		}
		catch (Exception e) {
			// toString holds both the class name and the message, so the file name may appear in
			// either.
			assertTrue(e.toString(), e.toString().contains("none.cfg"));
		}

		// The value "wide" parses as a string; only getInt on it fails.
		SdfNode root = parse("\nlayer = { width = \"wide\" }\n");
		try {
			root.getNode("layer").getInt("width");
			fail("non-number read as int");
		}
		catch (Exception e) {
			// the node's tag names where it was read
			assertTrue(e.toString(), e.toString().contains("test.cfg"));
		}
	}
}
