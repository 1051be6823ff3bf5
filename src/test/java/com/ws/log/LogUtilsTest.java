/*
 * Sets up LogUtils with a FileLog at DEBUG, writing under a temp dir whose path comes from the
 * system property named in LogPathProperty. Logs at several levels, then reads back the one RunLog
 * file and the one DataLog file. Checks the formatting, the level filtering and the stat-data
 * line.
 */
package com.ws.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class LogUtilsTest {

	@Test
	public void fileLogWritesFormattedLinesAndTrailingThrowable() throws Exception {
		File base = Files.createTempDirectory("logutils").toFile();
		System.setProperty("test.log.path", base.getPath());
		Map<String, Object> config = new HashMap<String, Object>();
		config.put("LogPathProperty", "test.log.path");
		config.put("Level", "DEBUG");
		LogUtils.init(new FileLog(), config);

		// Two placeholders take user1 and 3, giving "user1 sent 3"; the exception left over is
		// written after the line as a stack trace.
		LogUtils.debugFormat("{} sent {}", "user1", 3, new IllegalStateException("boom"));
		// TRACE is below the configured DEBUG, so nothing is written.
		LogUtils.traceFormat("not written {}", 1);
		// With no arguments, the braces stay as written.
		LogUtils.warn("too few {} {}");
		// The stat fields go tab-joined to DataLog, not to RunLog.
		LogUtils.logStatData("MT", "msg1");

		String run_log = read(new File(base, "RunLog"));
		assertTrue(run_log, run_log.contains("DEBUG") && run_log.contains("user1 sent 3"));
		assertTrue(run_log, run_log.contains("java.lang.IllegalStateException: boom"));
		assertTrue(run_log, run_log.contains("too few {} {}"));
		assertTrue(!run_log.contains("not written"));
		assertEquals("MT\tmsg1", read(new File(base, "DataLog")).trim());
	}

	/**
	 * Expects exactly one file in dir, named like RunLog.2024-01-31_09.0.log.part: a date, an
	 * hour, .0 and a .part suffix.
	 */
	private static String read(File dir) throws Exception {
		File[] files = dir.listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName(), files[0].getName().matches("(Run|Data)Log\\.\\d{4}-\\d\\d-\\d\\d_\\d\\d\\.0\\.log\\.part"));
		return new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
	}
}
