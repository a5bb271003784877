/*
 * Checks that LogUtil prints info and error lines, tagged "[INFO]" and "[ERROR]", to System.out
 * while dropping debug ones, and that its buffer keeps "class name:message" lines until initBuffer
 * empties it.
 */
package com.oracle.wsee.scj.ce.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class LogUtilTest {
	@Test
	public void printsInfoAndAboveAndBuffers()
	{
		LogUtil logger = LogUtil.getLogger(LogUtilTest.class);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// System.out is read when logging happens, so it is swapped before the calls and restored
		// in finally.
		System.setOut(new PrintStream(bytes, true));
		try {
			logger.debug("hidden");
			logger.info("shown");
			logger.error("failed");
		} finally {
			System.setOut(out);
		}
		String printed = bytes.toString();
		assertFalse(printed.contains("hidden"));
		assertTrue(printed.contains("[INFO]shown"));
		assertTrue(printed.contains("[ERROR]failed"));

		LogUtil.initBuffer();
		logger.buffer("one");
		assertEquals(LogUtilTest.class.getName() + ":one\n", LogUtil.getBufferString());
		LogUtil.initBuffer();
		assertEquals("", LogUtil.getBufferString());
	}
}
