/*
 * Command-line driver that builds reduced jars from an assembly file. main handles -h, setParams
 * reads option/value pairs into fields, and generate runs the build. generate validates those
 * fields, reads module versions and the assembly into jar descriptions, and copies the optional
 * API jars named by the resource definition when one was given. It then writes each described jar
 * through JarHelper. Finally it moves non-class resources that were skipped as duplicates into
 * per-source jars, all referenced from one dup-resources.jar manifest.
 */
package com.oracle.wsee.scj.jarbuilder;

import com.oracle.wsee.scj.ce.util.FileUtil;
import com.oracle.wsee.scj.jarbuilder.internal.JarBuilderConsts;
import com.oracle.wsee.scj.jarbuilder.internal.JarHelper;
import com.oracle.wsee.scj.jarbuilder.internal.JarStruct;
import com.oracle.wsee.scj.jarbuilder.internal.ResourcesDef;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * JarBuilder will generate minimal WL jar(s) from an assembly file.
 * </p>
 */
public class JarBuilder implements JarBuilderConsts {
	/**
	 * Output directory; it is the current directory unless -d is given, and validParams turns it
	 * into baseDir.
	 */
	private String destDir = "./";
	private String extFile = null;
	private String jdk = null;

	/**
	 * Set only by -r. Without it rd stays null, and generate skips the optional API copy and every
	 * include rule.
	 */
	private String resFile = null;
	private File baseDir = null;
	private ResourcesDef rd = null;

	private String wlHome;
	private String beaHome;

	/**
	 * Version suffix of the module features file read in generate; -v replaces it.
	 */
	private String wlsVersion = "10.3.2.0";

	private static void printUsage()
	{
		System.out.println("");
		System.out.println("Usage of WSEE JarBuilder:");
		System.out.println("java -jar wseejb.jar options assemblyFile");
		System.out.println();
		System.out.println("Options:");
		System.out.println("  -D wl.home=\"your wl_home\"  (Mandatory) Define the WL_HOME");
		System.out.println("  -D bea.home=\"your bea_home\"  (Mandatory) Define the BEA_HOME");
		System.out.println("  -r resFile  (Mandatory) Define an resource definition file");
		System.out.println("  -d destDir Where to generate the jar(s), default is current directory");
		System.out.println("  -v version Define the wls.version, default it is 10.3.2.0");
		System.out.println("  -h help info");
	}

	/**
	 * Must run before any output is written. It fails when wl.home or bea.home was not given, or
	 * when destDir names an existing non-directory. It creates destDir when missing, and loads rd
	 * only when a resource file was named.
	 */
	private boolean validParams()
	{
		if (wlHome == null)
		{
			System.err.println("[ERROR] The wl.home is mandatory, pls. define it with \"-D wl.home=...\" !");
			return false;
		}
		
		if (beaHome == null)
		{
			System.err.println("[ERROR] The bea.home is mandatory, pls. define it with \"-D bea.home=...\" !");
			return false;
		}
		
		baseDir = new File(destDir);
		if (!baseDir.exists())
		{
			baseDir.mkdirs();
		}
		else if (!baseDir.isDirectory())
		{
			System.err.println("[ERROR] The destDir is not a legal directory!");
			return false;
		}
		
		if (resFile != null)
		{
			rd = ResourcesDef.readResourcesDefFile(resFile);
		}
		
		return true;
	}
	
	public void generate(String assemblyFile)
	{
		if (!validParams())
			return;
		
		System.out.println("Current WLS Version is:"+wlsVersion);
		// With the default version, the file name ends in _10.3.2.0.xml under modules/features in
		// bea.home.
		File mFile = new File(beaHome, "modules/features/weblogic.server.modules_"+wlsVersion+".xml");
		System.out.println("Read actual modules' version from file:"+mFile.getPath());
		HashMap<String, String> mvs = JarStruct.readModulesFile(mFile.getPath());
		
		// step 1
		List<JarStruct> jars = JarStruct.readAssemblyFile(assemblyFile, mvs);
		if (jars.size() == 0)
		{
			System.err.println("[ERROR] No items in assemble file [" + assemblyFile + "]");
			return;
		}
		
		// step 2
		jars = JarStruct.jars3rdPartyProcess(jars, beaHome, wlHome);
		
		// step 2.1
		System.out.println("\nProcessing optional api jars....");
		// export the optional features' api jar files
		if (rd != null)
		{
			List<String> apis = rd.getOptionalAPIJars();
			for (String api : apis)
			{
				// Each name passes through the module version map before copying; a failed copy
				// only warns, so the build goes on.
				api = JarStruct.magicChgModule(api, mvs);
				try {
					FileUtil.copyFile(new File(beaHome, "modules/" + api), new File(baseDir, api));
					System.out.println(" copied file:" + api);
				} catch (Exception e) {
					System.out.println(" [WARN] Failed to copy file:" + api);
				}
			}
		}
		System.out.println("\n");
		
		// step 3
		Set<String> sharedJars = null;
		// Shared by all jars of this step: maps a source's canonical path to the non-class entry
		// names skipped there because an earlier source in the same output jar already supplied
		// them.
		HashMap<String, Set<String>> dupResources = new HashMap<String, Set<String>>();
		JarHelper jarHelper;
		for (JarStruct jar : jars) {
			try {
				// One helper per output jar, so duplicates are detected only within one output
				// jar; the target file is created or truncated here.
				jarHelper = new JarHelper(new File(baseDir, jar.jarFile), null, dupResources);
				if (sharedJars != null)
					jarHelper.addResJarNames(sharedJars);
				
				for (Map.Entry<String, Set<String>> loc : jar.locations.entrySet()) {
					// Each location key is resolved against bea.home and wl.home into a source jar
					// or directory, and paired with its item names.
					jarHelper.integrate(JarStruct.constDir(loc.getKey(), beaHome, wlHome), loc.getValue(), rd);
				}
				// Closing finishes the jar. An IOException anywhere in this jar is printed and the
				// loop moves on to the next jar.
				jarHelper.close();
				
				// Only the first jar that finishes supplies sharedJars. Every later jar then takes
				// entries from those sources only when the entries are listed or matched by an
				// exact or global rule.
				if (sharedJars == null)
					sharedJars = jarHelper.getJarNames();
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		System.out.println("Processing duplicated resources....");
		// step 3.1, generate the jars holding the duplicated resources
		String genericPath = null;
		// Space-separated names of the jars written below; they become the Class-Path of
		// dup-resources.jar.
		StringBuffer resClasspath = new StringBuffer();
		for (Map.Entry<String, Set<String>> res : dupResources.entrySet()) {
			try {
				genericPath = JarHelper.getGenericPath(res.getKey());
				resClasspath.append(genericPath).append(" ");
				
				// The output is named by the source's generic name, e.g. a source
				// .../foo_1.2.0.jar yields foo.jar in baseDir. With rd null and no resource jar
				// names, only the listed duplicate entries are copied.
				jarHelper = new JarHelper(new File(baseDir, genericPath), null, null);
				jarHelper.integrate(res.getKey(), res.getValue(), null);
				jarHelper.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// step 3.2, generate dup-resources.jar
		JarHelper.genDupResJar(baseDir, resClasspath.toString());
	}
	
	public static void main(String[] args) {
		
		if (args.length > 0)
		{
			if ("-h".equalsIgnoreCase(args[0]))
			{
				printUsage();
				return ;
			}
			
			JarBuilder jb = new JarBuilder();
			if (!jb.setParams(args))
			{
				System.out.println("Error: parameters illegally defined!");
				printUsage();
				return ;
			}
			
			// Every argument before the last belongs to an option pair, so the last one is the
			// assembly file.
			String assemblyFile = args[args.length - 1];
			System.out.println("Assembly file is:"+assemblyFile);
			
			jb.generate(assemblyFile);
		}
		else
		{
			System.out.println("Error: No assembly file defined!");
			printUsage();
		}
	}

	/**
	 * Accepts only an odd count: option/value pairs followed by the assembly file. For example, -r
	 * res.xml -d out a.xml has five arguments, with pairs at indexes 0 and 2. A pair whose first
	 * part lacks a leading dash, or is unknown, fails the whole parse.
	 */
	private boolean setParams(String[] args)
	{
		if (args.length % 2 == 0)
			return false;
		
		for (int i = 0; i < (args.length - 1); i+=2)
		{
			if (!args[i].startsWith("-")) return false;
			
			if (!setV(args[i], args[i+1])) return false;
		}
		
		return true;
	}
	
	/**
	 * Unknown options return false. -D values go to setSubV, which accepts only the wl.home= and
	 * bea.home= prefixes.
	 */
	private boolean setV(String type, String value)
	{
		if (type.equals("-d"))
			destDir = value;
		else if (type.equals("-v"))
			wlsVersion = value;
		else if (type.equals("-x"))
			extFile = value;
		else if (type.equals("-r"))
			resFile = value;
		else if (type.equals("-D"))
			return setSubV(value);
		else
			return false;
		return true;
	}
	
	private boolean setSubV(String value)
	{
		if (value != null)
		{
			if (value.startsWith("wl.home="))
			{
				// The text after the prefix is the path, e.g. -D wl.home=/opt/wl sets wlHome to
				// /opt/wl.
				wlHome = value.substring("wl.home=".length());
				return true;
			}
			else if (value.startsWith("bea.home="))
			{
				beaHome = value.substring("bea.home=".length());
				return true;
			}
		}
		
		return false;
	}
	
}
