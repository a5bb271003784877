/*
 * Tests ClassUtil's conversions between dotted class names, slash or separator paths and "-->"
 * container links, its collection of class names from a folder of jars, and its adding of a jar
 * URL to the thread's context class loader. The loader test builds a one-class jar, installs a
 * parentless URLClassLoader as context loader, and always restores the previous loader.
 */
package com.oracle.wsee.scj.ce.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClassUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void convertsNames()
	{
		assertEquals("com/oracle/A.class", ClassUtil.convertClassFileName("com.oracle.A"));
		// A trailing ".class" on the dotted name is not doubled; both forms give the same slash
		// path.
		assertEquals("com/oracle/A.class", ClassUtil.convertClassFileName("com.oracle.A.class"));
		// Unlike convertClassFileName, the C14N form joins with the platform separator instead of
		// '/'.
		assertEquals("com" + File.separator + "oracle" + File.separator + "A.class", ClassUtil.convertC14NClassFileName("com.oracle.A"));
		assertEquals("com.oracle.A", ClassUtil.convertQuilifiedClassName("com\\oracle\\A.class"));
		assertEquals("com.c.a", ClassUtil.getPackageName("com.c.a.ET"));
		assertEquals("", ClassUtil.getPackageName("ET"));
		// Only the text after "-->" is returned as the container.
		assertEquals("container1/link2", ClassUtil.transformContainer("com.c.a.ET-->container1/link2"));
		assertArrayEquals(new String[] {"com/c/a/ET.class", "link1"}, ClassUtil.transformClassContainer("com.c.a.ET-->link1"));
		// Without "-->" both slots stay null, which is what an empty String[2] holds.
		assertArrayEquals(new String[2], ClassUtil.transformClassContainer("com.c.a.ET"));
	}

	@Test
	public void collectsClassesOfJars() throws Exception
	{
		File dir = tmp.newFolder("jre");
		FileUtilTest.jar(new File(dir, "a.jar"), "com/a/A.class");
		FileUtilTest.jar(new File(dir, "b.jar"), "com/b/B.class", "META-INF/x.txt");
		// Only class entries count, so META-INF/x.txt adds nothing, and names come back dotted
		// without ".class".
		assertEquals(new HashSet<String>(Arrays.asList("com.a.A", "com.b.B")), ClassUtil.getJREClasses(dir.getPath()));
	}

	@Test
	public void addsJarToContextClassLoader() throws Exception
	{
		// A jar holding this library's SCJException, for a loader that does not see the classpath.
		File jar = tmp.newFile("scj.jar");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		out.putNextEntry(new ZipEntry("com/oracle/wsee/scj/ce/util/SCJException.class"));
		// The class bytes are read from the test classpath next to SCJException's own package, so
		// the jar holds a real loadable class.
		Files.copy(new File(SCJException.class.getResource("SCJException.class").toURI()).toPath(), out);
		out.close();

		// With a null parent the loader only delegates to the bootstrap loader, so it can find
		// SCJException solely through the URL added below.
		URLClassLoader loader = new URLClassLoader(new URL[0], null);
		ClassLoader old = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(loader);
		try {
			assertTrue(ClassUtil.addURL2CurrentClassLoader(jar.toURI().toURL(), false));
			// The defining loader being this loader shows the URL reached the context loader
			// itself.
			assertEquals(loader, loader.loadClass("com.oracle.wsee.scj.ce.util.SCJException").getClassLoader());
		} finally {
			Thread.currentThread().setContextClassLoader(old);
			loader.close();
		}
	}
}
