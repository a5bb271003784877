/*
 * Runs JarBuilder.main end to end, capturing everything written to stdout and stderr, and checks
 * the jars it writes into a temporary out folder. build turns inline XML fragments into an
 * assembly file rooted at wsee-scj and a resource definition file rooted at wsee-scj-resouces, so
 * each test states its inputs in place. Problems surface either as printed messages or as an
 * SCJException thrown out of main.
 */
package com.oracle.wsee.scj.jarbuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.oracle.wsee.scj.ce.util.FileUtil;
import com.oracle.wsee.scj.ce.util.SCJException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs JarBuilder.main as users do, on the stand-in installation that the build makes in
 * target/homes.
 */
public class JarBuilderTest {
	/**
	 * Relative to the working folder; wl.home is set to its wlserver subfolder.
	 */
	private static final String BEA_HOME = "bea.home=target/homes";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String run(String... args) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintStream out = System.out, err = System.err;
		// Autoflush pushes each message into bytes at once, and one stream for both outputs keeps
		// their order.
		PrintStream capture = new PrintStream(bytes, true);
		System.setOut(capture);
		System.setErr(capture);
		try {
			JarBuilder.main(args);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return bytes.toString();
	}

	/** Runs with both homes set, followed by the given arguments. */
	private String runWithHomes(String... args) throws Exception
	{
		String[] all = new String[args.length + 4];
		// The four home settings go first, then the test's options, with the assembly file last.
		System.arraycopy(new String[] {"-D", "wl.home=target/homes/wlserver", "-D", BEA_HOME}, 0, all, 0, 4);
		System.arraycopy(args, 0, all, 4, args.length);
		return run(all);
	}

	/**
	 * Writes an assembly file of the given jars and a resource definition file, and runs them
	 * into the folder out; returns what was printed.
	 */
	private String build(String jars, String resources) throws Exception
	{
		File asm = new File(tmp.getRoot(), "assembly.xml");
		File res = new File(tmp.getRoot(), "resources.xml");
		FileUtil.writeFile(asm, "<wsee-scj>" + jars + "</wsee-scj>");
		FileUtil.writeFile(res, "<wsee-scj-resouces>" + resources + "</wsee-scj-resouces>");
		return runWithHomes("-r", res.getPath(), "-d", out().getPath(), asm.getPath());
	}

	private File out()
	{
		return new File(tmp.getRoot(), "out");
	}

	private Set<String> entries(String jar) throws Exception
	{
		return new HashSet<String>(FileUtil.readFilesFromJar(new File(out(), jar)));
	}

	private static Set<String> set(String... names)
	{
		return new HashSet<String>(Arrays.asList(names));
	}

	@Test
	public void readmeExampleWritesEachJar() throws Exception
	{
		File out = out();
		// Uses the resource and assembly files under stubs/, relative to the working folder.
		runWithHomes("-r", "stubs/resources.xml", "-d", out.getPath(), "stubs/assembly.xml");

		// core-client.jar has index 1, so it is built first although listed second, and takes the
		// "*" entries of the module; xml-client.jar then takes only its listed class.
		assertEquals(set("com/acme/core/Client.class", "com/acme/core/Client$Handler.class", "META-INF/services.xml",
				"com/acme/xml/Parser.class", "META-INF/schema/a.xsd"), entries("core-client.jar"));
		assertEquals(set("com/acme/xml/Parser.class"), entries("xml-client.jar"));
		assertEquals(set("org/thirdparty/Lib.class"), entries("classes.jar"));
		// An optional API jar is copied whole under its own name.
		assertTrue(new File(out, "javax.acme.api_2.0.0.jar").isFile());

		// The module's duplicated META-INF/services.xml goes into a jar of its own.
		assertEquals(set("META-INF/services.xml"), entries("com.acme.xml.jar"));
		JarFile dup = new JarFile(new File(out, "dup-resources.jar"));
		// The duplicate jar is reached through dup-resources.jar's manifest Class-Path.
		assertEquals("com.acme.xml.jar", dup.getManifest().getMainAttributes().getValue("Class-Path").trim());
		dup.close();
	}

	@Test
	public void resourceRulesDecideEntries() throws Exception
	{
		build("<jar name='a.jar'>"
				+ "<location name='WL_HOME/server/lib/core.jar'><item name='com.acme.core.Client' type='CLASS'/></location>"
				+ "<location name='BEA_HOME/modules/com.acme.xml_1.0.0.jar'/></jar>",
				"<fileset><include name='com/acme/core/Client*'/><exclude name='com/acme/core/Client.class'/></fileset>"
				+ "<fileset name='core.jar'><include name='com/acme/core/Unused.class'/><include name='META-INF/*.XML'/></fileset>"
				+ "<fileset name='com.acme.xml.jar' caseSensitive='false'>"
				+ "<include name='com/ACME/*'/><exclude name='com/acme/xml/Internal.class'/></fileset>");
		assertEquals(set("com/acme/core/Unused.class", "com/acme/xml/Parser.class"), entries("a.jar"));
	}

	@Test
	public void missingOptionalApiJarOnlyWarns() throws Exception
	{
		String printed = build("<jar name='a.jar'><location name='WL_HOME/server/lib/core.jar'>"
				+ "<item name='com.acme.core.Unused' type='CLASS'/></location></jar>",
				"<include name='javax.acme.missing_1.0.0.jar'/>");
		// A missing optional API jar only prints a WARN line; the build still writes a.jar.
		assertTrue(printed.contains(" [WARN] Failed to copy file:javax.acme.missing_1.0.0.jar"));
		assertEquals(set("com/acme/core/Unused.class"), entries("a.jar"));
	}

	@Test
	public void ignoredDuplicatesAreNotRecorded() throws Exception
	{
		// Two locations of one name merge their items.
		build("<jar name='a.jar'>"
				+ "<location name='WL_HOME/server/lib/core.jar'><item name='com.acme.core.Unused' type='CLASS'/></location>"
				+ "<location name='WL_HOME/server/lib/core.jar'><item name='META-INF/services.xml' type='RESOURCE'/></location>"
				+ "<location name='BEA_HOME/modules/com.acme.xml_1.0.0.jar'><item name='META-INF/services.xml' type='RESOURCE'/></location>"
				+ "</jar>",
				"<fileset name='com.acme.xml.jar' ignore_dup_resources='true'/>");
		// services.xml appears once; the module's copy is not treated as a duplicate because its
		// fileset sets ignore_dup_resources.
		assertEquals(set("com/acme/core/Unused.class", "META-INF/services.xml"), entries("a.jar"));
		assertFalse(new File(out(), "com.acme.xml.jar").exists());
		// dup-resources.jar is still written even when no duplicate jar is.
		assertTrue(new File(out(), "dup-resources.jar").isFile());
	}

	@Test
	public void unreadableFilesAreReported() throws Exception
	{
		String dest = out().getPath();
		File bad = tmp.newFile("bad.xml");
		FileUtil.writeFile(bad, "<other/>");
		// A root other than wsee-scj yields no jars, so an error is printed and not even
		// dup-resources.jar is written.
		assertTrue(runWithHomes("-d", dest, bad.getPath()).contains("[ERROR] No items"));
		assertFalse(new File(dest, "dup-resources.jar").exists());
		try {
			// A resource definition file with the wrong root throws an SCJException naming the
			// file.
			runWithHomes("-r", bad.getPath(), "-d", dest, "stubs/assembly.xml");
			fail("a resource definition file of another root was read");
		} catch (SCJException e) {
			assertTrue(e.getMessage().contains(bad.getPath()));
		}
		try {
			// An unreadable assembly file throws an SCJException naming it.
			runWithHomes("-d", dest, "missing.xml");
			fail("a missing assembly file was read");
		} catch (SCJException e) {
			assertTrue(e.getMessage().contains("missing.xml"));
		}
	}

	@Test
	public void parameterErrorsWriteNoJar() throws Exception
	{
		String dest = out().getPath();
		String asm = "stubs/assembly.xml";
		assertTrue(run("-h").contains("Usage of WSEE JarBuilder:"));
		assertTrue(run().contains("Error: No assembly file defined!"));
		assertTrue(run("-d", dest).contains("Error: parameters illegally defined!"));
		// Only the home keys are accepted after -D.
		assertTrue(run("-D", "other=x", asm).contains("Error: parameters illegally defined!"));
		assertTrue(run("-D", BEA_HOME, "-d", dest, asm).contains("[ERROR] The wl.home is mandatory"));
		// None of these failed runs creates the destination folder.
		assertFalse(out().exists());
		String file = tmp.newFile("file").getPath();
		// A destination that is an existing file is rejected.
		assertTrue(runWithHomes("-d", file, asm).contains("[ERROR] The destDir is not a legal directory!"));
	}
}
