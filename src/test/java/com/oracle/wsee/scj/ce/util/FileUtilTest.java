/*
 * Tests FileUtil's listing of jars and folders, its search for a class across jars and loose
 * files, and its text file writing, reading and copying. The jar helper writes fixture jars and is
 * also used by ClassUtilTest; sorted makes comparisons independent of listing order, which no test
 * relies on.
 */
package com.oracle.wsee.scj.ce.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Writes a jar holding the given entries, each with its own name as content. */
	static File jar(File file, String... entries) throws Exception
	{
		JarOutputStream out = new JarOutputStream(new FileOutputStream(file));
		for (String entry : entries)
		{
			out.putNextEntry(new ZipEntry(entry));
			out.write(entry.getBytes("UTF-8"));
		}
		// Closing finishes the zip's central directory; without it the fixture could not be read
		// back as a jar.
		out.close();
		return file;
	}

	/**
	 * Sorts in place and returns the same list, so it can wrap a call inside an assertion.
	 */
	private static List<String> sorted(List<String> list)
	{
		Collections.sort(list);
		return list;
	}

	@Test
	public void listsContainers() throws Exception
	{
		File jar = jar(tmp.newFile("a.jar"), "com/a/A.class", "com/a/B.class", "META-INF/x.txt");
		File dir = tmp.newFolder("dir");
		// The test relies on writeFile creating the missing com/a folders.
		FileUtil.writeFile(new File(dir, "com/a/C.class"), "C");
		FileUtil.writeFile(new File(dir, "readme.txt"), "r");

		List<String> files = new ArrayList<String>();
		FileUtil.listContainer(jar.getPath(), files);
		// A jar listing keeps only class entries, slash separated; META-INF/x.txt is dropped.
		assertEquals(Arrays.asList("com/a/A.class", "com/a/B.class"), sorted(files));
		files = new ArrayList<String>();
		FileUtil.listContainer(dir.getPath(), files);
		// A folder listing gives paths relative to the folder with the platform separator, and
		// readme.txt is dropped.
		assertEquals(Arrays.asList("com" + File.separator + "a" + File.separator + "C.class"), files);
		assertEquals(Arrays.asList("com.a.A", "com.a.B"), sorted(FileUtil.getClassesInArchive(jar.getPath())));
		// Unlike listContainer, readFilesFromJar returns every entry; natural order puts uppercase
		// "META-INF" before "com".
		assertEquals(Arrays.asList("META-INF/x.txt", "com/a/A.class", "com/a/B.class"), sorted(FileUtil.readFilesFromJar(jar)));

		files = FileUtil.getAllFilesInDir(dir, ".txt");
		// Rewrites the list in place, cutting the folder prefix so only "readme.txt" remains.
		FileUtil.chg2RelativePath(dir.getCanonicalPath(), files);
		assertEquals(Arrays.asList("readme.txt"), files);
		try {
			// A missing container throws SCJException instead of leaving the list empty.
			FileUtil.listContainer(new File(dir, "missing.jar").getPath(), new ArrayList<String>());
			fail("a missing container was listed");
		} catch (SCJException expected) {
		}
	}

	@Test
	public void findsAndOpensClasses() throws Exception
	{
		File dir = tmp.newFolder("dir");
		File lib = jar(new File(dir, "lib1.jar"), "com/a/A.class");
		jar(new File(dir, "lib2.jar"), "com/a/A.class");
		List<String> files = new ArrayList<String>();
		// With the flag false every match is collected, one per jar here; with true the search
		// stops at the first, as checked below.
		FileUtil.findClassInDir(dir, "com/a/A.class", "com/a/A.class", false, files);
		assertEquals(2, files.size());
		files.clear();
		FileUtil.findClassInDir(lib, "com/a/A.class", "com/a/A.class", true, files);
		// When the start is a jar file it is searched itself, and a hit is reported as its
		// canonical path, "!" and the entry name.
		assertEquals(Arrays.asList(lib.getCanonicalPath() + "!com/a/A.class"), files);
		files.clear();
		FileUtil.findClassInDir(dir, "com/a/A.class", "com/a/A.class", true, files);
		assertEquals(1, files.size());

		File cls = new File(dir, "com/b/B.class");
		FileUtil.writeFile(cls, "B");
		files.clear();
		FileUtil.findClassInDir(dir, "com/b/B.class", "com/b/B.class", true, files);
		// A loose class file is reported by its canonical path alone, with no "!" part.
		assertEquals(Arrays.asList(cls.getCanonicalPath()), files);

		assertNotNull(FileUtil.openClassInDir(dir, "com/b/B.class"));
		// A class that is not there gives null rather than an exception, for both folders and
		// zips.
		assertNull(FileUtil.openClassInDir(dir, "com/b/C.class"));
		ZipFile zip = new ZipFile(lib);
		assertNotNull(FileUtil.openClassInJar(zip, "com/a/A.class"));
		assertNull(FileUtil.openClassInJar(zip, "com/a/C.class"));
		zip.close();
	}

	@Test
	public void writesReadsAndCopiesTextFiles() throws Exception
	{
		File file = new File(tmp.getRoot(), "x/y/z.txt");
		FileUtil.writeFile(file, "a\nb\n");
		File copy = new File(tmp.getRoot(), "copy.txt");
		FileUtil.copyFile(file, copy);
		assertEquals(Arrays.asList("a", "b"), FileUtil.readLinesFromTxtFile(copy));
		// A name with no parent folder, written in the working folder, checks that writeFile copes
		// without a parent; finally deletes it.
		File bare = new File("wseejb-bare-name.txt");
		try {
			FileUtil.writeFile(bare, "c");
			assertEquals(Arrays.asList("c"), FileUtil.readLinesFromTxtFile(bare));
		} finally {
			bare.delete();
		}
		try {
			// Copying a missing source throws SCJException.
			FileUtil.copyFile(new File(tmp.getRoot(), "missing.txt"), copy);
			fail("a missing file was copied");
		} catch (SCJException expected) {
		}
	}
}
