/*
 * Tests the static Log2 facade: messages below the set level are dropped, and passed messages are
 * written as aligned columns with any exception's stack trace on the following lines, both to a
 * PrintStreamLogger and to a BufferLogger. Each test installs its own logger and level, and the
 * global values captured at construction are put back after each test.
 */
package com.galrodor.debug;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;

public class Log2Test
{
	/**
	 * Read when the test instance is built, before any test changes them, so reset can restore the
	 * global logger and level.
	 */
	Logger logger = Log2.logger;
	int level = Log2.level;
	ByteArrayOutputStream out = new ByteArrayOutputStream();

	@After
	public void reset()
	{
		Log2.setLogger(logger);
		Log2.setLevel(level);
	}

	@Test
	public void writesAtAndAboveLevelWithException()
	{
		Log2.setLogger(new PrintStreamLogger(new PrintStream(out)));
		Log2.setLevel(Log2.WARNING);
		Log2.info("dropped");
		Log2.warning("careful");
		Log2.error("failed", new IOException("disk gone"));
		String[] lines = out.toString().split("\n");
		// The time column is right-aligned so "ms|" starts at index 10, the empty duration column
		// is 10 spaces, and the level is right-aligned in 15 characters: 8 spaces plus "warning"
		// is 15.
		assertTrue(lines[0], lines[0].matches(" *\\d+ms\\|          \\|        warning\\| careful"));
		assertEquals(10, lines[0].indexOf("ms|"));
		assertTrue(lines[1], lines[1].endsWith("          error| failed"));
		assertEquals("java.io.IOException: disk gone", lines[2]);
		assertTrue(lines[3], lines[3].contains("at com.galrodor.debug.Log2Test."));
		// "dropped" was logged at info, below WARNING, so it must not appear anywhere.
		assertFalse(out.toString().contains("dropped"));
	}

	@Test
	public void noneDropsAllAndAllPassesAll()
	{
		Log2.setLogger(new PrintStreamLogger(new PrintStream(out)));
		Log2.setLevel(Log2.NONE);
		Log2.error("failed", new IOException("disk gone"));
		assertEquals("", out.toString());
		Log2.setLevel(Log2.ALL);
		Log2.info("fine");
		// At ALL, info passes; "info" is padded with 11 spaces to the same 15-character level
		// column.
		assertTrue(out.toString(), out.toString().endsWith("           info| fine\n"));
	}

	@Test
	public void bufferLoggerKeepsLinesAndTraces()
	{
		BufferLogger buffer = new BufferLogger(4096);
		Log2.setLogger(buffer);
		Log2.setLevel(Log2.WARNING);
		Log2.error("failed", new IOException("disk gone"));
		// Only the first position bytes of the buffer hold written text; the rest of the 4096 is
		// unused.
		String kept = new String(buffer.buffer, 0, buffer.position);
		assertTrue(kept, kept.contains("error| failed\njava.io.IOException: disk gone"));
	}
}
