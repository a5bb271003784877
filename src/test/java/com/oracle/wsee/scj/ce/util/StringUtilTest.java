/*
 * Checks StringUtil's string helpers, each with one passing and, where useful, one failing case.
 */
package com.oracle.wsee.scj.ce.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class StringUtilTest {
	@Test
	public void handlesStrings()
	{
		// Only the first separator splits; the rest stays in the value, and no separator gives a
		// null value.
		assertArrayEquals(new String[] {"lib", "lib/a.jar=b"}, StringUtil.splitNameValue("lib=lib/a.jar=b", "="));
		assertArrayEquals(new String[] {"lib", null}, StringUtil.splitNameValue("lib", "="));
		assertTrue(StringUtil.endsIgnoreCaseWith("A.JAR", ".jar"));
		assertFalse(StringUtil.endsIgnoreCaseWith("jar", "a.jar"));
		// Every listed character is removed wherever it occurs, not only at the ends.
		assertEquals("abc", StringUtil.trim("a-b_c", "-_"));
		assertEquals("tset a si sihT", StringUtil.reverse("This is a test"));

		List<String> names = new ArrayList<String>();
		// The folder and extension are dropped; a base name already in names gets "x" appended,
		// and each result is recorded.
		assertEquals("test1", StringUtil.genNewFileName(names, "B:\\test1.abc"));
		assertEquals("test1x", StringUtil.genNewFileName(names, "/t/test1.jar"));
		assertEquals(Arrays.asList("test1", "test1x"), names);

		List<String> list = Arrays.asList("", "com.", ".jar");
		assertTrue(StringUtil.startsWith("com.a", list));
		// "org.a" fails although "" is in the list, so empty entries never match.
		assertFalse(StringUtil.startsWith("org.a", list));
		assertTrue(StringUtil.endsWith("x/a.jar", list));
		assertFalse(StringUtil.endsWith("x/a.zip", list));
		// Pieces are trimmed of spaces after splitting on the regex.
		assertEquals(Arrays.asList("a", "b", "c"), StringUtil.str2List(" a| b |c", "\\|"));
	}
}
