/*
 * Checks the text that RoutingRules.toString produces: a verbosity and minimum distance header,
 * the SHORTCUTS section and the RULES section. The default set is compared line by line, with
 * shortcuts sorted first, and a second test adds two rules to show which keys get a mirrored twin
 * and which do not.
 */
package com.galrodor.map.geomap.feature.a;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The routing rule set: shortcuts and guidance rules as RoutingRules builds and lists them. */
public class RoutingRulesTest
{
	@Test
	public void newRulesListTheirShortcutsAndRules()
	{
		// Layout: two header lines, "SHORTCUTS:", the shortcut lines, "RULES:", then one line per
		// rule.
		String[] lines = new RoutingRules().toString().split("\n");

		// 2147483647 is Integer.MAX_VALUE, the verbosity a new rule set starts with.
		assertEquals(Arrays.asList("VERBOSITY: 2147483647", "MIN DISTANCE: 0.0", "SHORTCUTS:"),
			Arrays.asList(lines).subList(0, 3));
		int rules = Arrays.asList(lines).indexOf("RULES:");
		// shortcut lines "  <id>,<description>,<turns>", in hashtable order
		List<String> shortcuts = new ArrayList<String>(Arrays.asList(lines).subList(3, rules));
		Collections.sort(shortcuts);
		List<String> expected = new ArrayList<String>();
		String letters = "ABCDEFGHIJKLMNO";
		String[] turns = { "31011010", "31011020", "31011030", "31011130", "31011040", "31011140", "31011050",
			"31011060", "31011070", "31011080", "31011090", "31011100", "31011110", "31011111", "31011150" };
		for (int i = 0; i < letters.length(); i++)
			expected.add("  " + letters.charAt(i) + "," + letters.substring(0, i) + "," + turns[i]);
		for (int i = 0; i < 13; i++)
			expected.add("  " + (char) ('a' + i) + ",," + String.format("31020%02d", i + 1));
		expected.add("  n,,9113000");
		Collections.sort(expected);
		assertEquals(expected, shortcuts);

		// rules from index 1, each with its mirrored key (last digit n becomes 16-n), class and text
		assertEquals(Arrays.asList(
			"  1: *****************0,*****************0,1, text=turn back",
			"  2: *****************1,*****************f,1, text=turn sharp left",
			"  3: *****************2,*****************e,1, text=turn sharp left",
			"  4: *****************3,*****************d,1, text=turn sharp left",
			"  5: *****************4,*****************c,1, text=turn left",
			"  6: *****************5,*****************b,1, text=turn slight left",
			"  7: *****************6,*****************a,1, text=turn slight left",
			"  8: *****************7,*****************9,1, text=turn slight left",
			"  9: *****************8,*****************8,1, text=keep straight",
			"  10: ******************,******************,1"),
			Arrays.asList(lines).subList(rules + 1, lines.length));
	}

	@Test
	public void ruleKeysAreMirroredAcrossPositionsOneToFifteenAndHashKeysAreNot()
	{
		RoutingRules rules = new RoutingRules();
		// The text " turn left " appears trimmed as "text=turn left", under rule number 11 after
		// the ten defaults.
		rules.addRule("0123456789abcdef03", 2, new Instruction(" turn left "), "left");
		rules.addRule("#123456789abcdef03", 3, null, null);

		String[] lines = rules.toString().split("\n");
		// position 0 and 16 stay, 1..15 reverse, the last digit 3 becomes d
		assertEquals("  11: 0123456789abcdef03,0fedcba9876543210d,2, text=turn left", lines[lines.length - 2]);
		// A key starting with '#' keeps a single key with no mirror, and a rule without
		// instruction prints only its class.
		assertEquals("  12: #123456789abcdef03,3", lines[lines.length - 1]);
	}
}
