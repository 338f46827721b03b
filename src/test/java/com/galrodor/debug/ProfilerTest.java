/*
 * Checks what the Profiler writes: the lines ShownMap produces while loading and drawing, silence
 * while profiling is off, and the column layout and open-failure handling of file output. It runs
 * under Robolectric with native graphics so the map can really render. Profiler and Log2 are
 * static globals, so reset turns profiling off, points output back at System.out and restores the
 * captured logger and level after each test.
 */
package com.galrodor.debug;

import static org.junit.Assert.*;

import com.galrodor.android.droyd.map.ShownMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfilerTest
{
	Logger logger = Log2.logger;
	int level = Log2.level;

	@After
	public void reset()
	{
		// Turned off first so no later step of reset, and no later test, writes profile lines by
		// accident.
		Profiler.enabled = false;
		Profiler.setOutputStream(System.out);
		Log2.setLogger(logger);
		Log2.setLevel(level);
	}

	@Test
	public void shownMapWritesThemeLoadAndFrameTimes() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Profiler.setOutputStream(out);
		Profiler.enabled = true;
		ShownMap shown = ShownMap.sample();
		String text = out.toString();
		// Building the sample map already writes the theme load, feature load and first frame
		// lines, before draw is called.
		assertTrue(text, text.contains("theme| loading themes/default.cfg\n"));
		assertTrue(text, text.contains("loading| ") && text.contains(" new features, heap size "));
		assertTrue(text, text.contains("rendering (f)| "));

		// Cleared so the next check sees only what draw itself writes.
		out.reset();
		shown.draw();
		assertTrue(out.toString(), out.toString().contains("rendering (f)| "));
	}

	@Test
	public void disabledWritesNothing() throws Exception
	{
		StringBuilder got = new StringBuilder();
		// Profiler.enabled is not set to true here, so the writer must receive no origin at all
		// while the map draws.
		Profiler.setWriter((origin, duration, message) -> got.append(origin));
		ShownMap.sample().draw();
		assertEquals("", got.toString());
	}

	@Test
	public void fileWriterColumnsAndFailedOpen() throws Exception
	{
		File file = new File("target/profile-test.txt");
		Profiler.setFileName(file.getPath());
		Profiler.enabled = true;
		Profiler.output("theme", 67, "loading x");
		String line = new String(Files.readAllBytes(file.toPath()));
		// The duration column is 10 wide ("      67ms" is 6 spaces plus 4 characters) and the
		// origin 15 wide (10 spaces plus "theme"); \R accepts any line ending.
		assertTrue(line, line.matches(" *\\d+ms\\|      67ms\\|          theme\\| loading x\\R"));
		assertEquals(10, line.indexOf("ms|"));

		ByteArrayOutputStream log = new ByteArrayOutputStream();
		Log2.setLogger(new PrintStreamLogger(new PrintStream(log)));
		Log2.setLevel(Log2.ERROR);
		// The parent directory does not exist, so opening fails; output must not throw but log an
		// error with the FileNotFoundException trace below it.
		Profiler.setFileName("target/no-such-dir/profile.txt");
		Profiler.output("theme", 1, "lost");
		assertTrue(log.toString(), log.toString().contains("error| could not open profile file 'target/no-such-dir/profile.txt'\njava.io.FileNotFoundException"));
	}
}
