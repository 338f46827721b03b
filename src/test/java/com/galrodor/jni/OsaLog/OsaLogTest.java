/*
 * Checks the native log through its Java binding: the library is loaded, a file is opened at
 * WARNING, one message per level is written, and after close the file holds only the error and
 * warning lines, each as "[level] tag: message". Close comes before the read so every line has
 * reached the file.
 */
package com.galrodor.jni.OsaLog;

import static org.junit.Assert.assertEquals;

import com.galrodor.jni.MicroMap.MicroMapLoader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OsaLogTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesTheLevelsUpToTheOpenedOne() throws Exception
	{
		MicroMapLoader.loadLibrary();
		File log = new File(tmp.getRoot(), "osa.log");
		OsaLog.open(log.getPath(), OsaLog.getLEVEL_WARNING());
		OsaLog.log(OsaLog.getLEVEL_ERROR(), "a", "error");
		OsaLog.log(OsaLog.getLEVEL_WARNING(), "b", "warning");
		OsaLog.log(OsaLog.getLEVEL_INFO(), "c", "info");
		OsaLog.log(OsaLog.getLEVEL_DEBUG(), "d", "debug");
		OsaLog.close();
		assertEquals(Arrays.asList("[" + OsaLog.getLEVEL_ERROR() + "] a: error", "[" + OsaLog.getLEVEL_WARNING() + "] b: warning"),
				Files.readAllLines(log.toPath(), StandardCharsets.UTF_8));
	}
}
