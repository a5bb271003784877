/*
 * Writes one output jar from selected entries of source jars and directories. The constructor
 * opens the target, and integrate is called once per source. integrate copies each entry that the
 * item set or resource rules select, skips names already written, and records skipped non-class
 * duplicates in a map supplied by the caller. close must follow to finish the archive. Static
 * helpers derive version-free jar names and write a manifest-only dup-resources.jar.
 */
package com.oracle.wsee.scj.jarbuilder.internal;

import com.oracle.wsee.scj.ce.util.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

public class JarHelper {
	private static final String DUP_RESOURCES_JAR = "dup-resources.jar";
	
	JarOutputStream targetStream;
	FileOutputStream fileStream;
	/**
	 * Maps each entry name to the canonical path of the source that first supplied it; duplicate
	 * skipping within this output jar relies on it.
	 */
	Map<String, String> entryKeys = new HashMap<String, String>();
	/**
	 * Canonical paths of the sources already integrated, so a repeated source is skipped; the
	 * caller also hands this set to later helpers.
	 */
	Set<String> jarNames = new HashSet<String>();

	/**
	 * Generic names of sources whose entries are taken only when listed in items or matched by an
	 * exact or global rule.
	 */
	Set<String> resJarNames = new HashSet<String>();
	
	/**
	 * Running entry counts: endCount grows with each written entry, and startCount marks where the
	 * current source began, so their difference is that source's count.
	 */
	int startCount = 0;
	int endCount = 0;
	
	HashMap<String, Set<String>> dupResources = null; // <source canonical path, Set<duplicated resource entry names>>
	
	/**
	 * Opening the stream creates or truncates the target at once; a given manifest is written
	 * before any entry.
	 */
	public JarHelper(File targetName, Manifest targetManifest, HashMap<String, Set<String>> dupResources) throws IOException {
		
		System.out.println("Creating new jar file: " + targetName);
		fileStream = new FileOutputStream(targetName);

		this.dupResources = dupResources;
		
		System.out.println("full path: " + targetName.getAbsolutePath());

		if (targetManifest != null)
		{
			targetStream = new JarOutputStream(fileStream, targetManifest);
		}
		else
			targetStream = new JarOutputStream(fileStream);
	}

	/**
	 * Integrate one jar or all matched within directory
	 */
	public void integrate(String sourceJarOrDir, Set<String> items, ResourcesDef rd) throws IOException {
		File file = new File(sourceJarOrDir);
		// The canonical path identifies the source in jarNames, entryKeys and dupResources, so two
		// spellings of one file count as the same source.
		String canonicalPath = file.getCanonicalPath().intern();
		if (jarNames.contains(canonicalPath))
		{
			// already integrated
			return;
		}
		
		// Working copy of the requested items. Matched names are removed while copying, and
		// whatever remains is reported as not found.
		Set<String> processedItems = new HashSet<String>();
		processedItems.addAll(items);
		
		jarNames.add(canonicalPath);
		System.out.println("Integrating jar -->(" + startCount + ")/" + canonicalPath);

		endCount = startCount;
		
		if (file.isDirectory())
			integrateDir(file, items, rd, processedItems);
		else
			integrateJar(file, items, rd, processedItems);
		
		if (processedItems.size() > 0)
		{
			for (String lostClass : processedItems)
				System.out.println(" [WARN] Class ["+lostClass+"] not found!");
		}
		
		System.out.println("Integrating jar <--(" + endCount + "/" + (endCount - startCount) + ")/" + canonicalPath);
		startCount = endCount;

	}

	/**
	 * Walks every file under the directory and uses paths relative to it as entry names, copying
	 * those that are needed and not yet written. A rule lookup by the directory's generic name
	 * decides whether its duplicates are recorded.
	 */
	private void integrateDir(File sourceDir, Set<String> items, ResourcesDef rd, Set<String> processedItems) throws IOException {
		
		String canonicalPath = sourceDir.getCanonicalPath().intern();
		String genericPath = getGenericPath(canonicalPath);
		
		boolean isIgnoreDupRes = false;
		if (rd != null)
			isIgnoreDupRes = rd.isIgnoreDupRes(genericPath);

		List<String> files = FileUtil.getAllFilesInDir(sourceDir, null);
		FileUtil.chg2RelativePath(canonicalPath, files);
		
		for (String file : files)
		{
			// Backslash separators become slashes so names match jar-style item names and rules.
			file = file.replaceAll("\\\\", "/");
			
			if(!isNeeded(file, items, genericPath, rd, processedItems))
				continue;

			if (isDuplicatedEntry(file, canonicalPath, isIgnoreDupRes))
			{
				continue;
			}

			JarEntry newJarEntry = new JarEntry(file);
			newJarEntry.setCompressedSize(-1);
			targetStream.putNextEntry(newJarEntry);

			InputStream inputStream = new FileInputStream(new File(sourceDir, file));
			writeAnEntry(inputStream, file, canonicalPath);
			
			endCount++;
		}
	}
	
	private boolean isNeeded(String file, Set<String> items, String genericPath, ResourcesDef rd, Set<String> processedItems)
	{
		// Names are removed from processedItems as they actually are. So an inner class
		// a/B$C.class, selected through a/B.class, does not clear a/B.class.
		boolean ret = _isNeeded(file, items, genericPath, rd);
		if (ret)
			processedItems.remove(file);
		return ret;
	}

	private boolean _isNeeded(String file, Set<String> items, String genericPath, ResourcesDef rd)
	{
		// Inner class names map to their outer class, e.g. a/B$C$D.class becomes a/B.class, so
		// listing a class also takes its nested classes.
		file = file.replaceAll("\\$[^\\@]+\\.class$", ".class");

		if (rd != null)
		{
			// Order decides: exact rules for this source, then global rules, then the item list,
			// then the resource-jar exclusion, then general rules. From any rule, 0 means skip, 1
			// means take, and other values fall through; if nothing matches, the entry is skipped.
			int i = rd.exactIncludes(file, genericPath);
			if (i == 0)
				return false;
			else if (i == 1)
				return true;
			
			i = rd.globalIncludes(file);
			if (i == 0)
				return false;
			else if (i == 1)
				return true;
		}
		
		if (items.contains(file))
		{
			return true;
		}

		// from resource jars
		if (resJarNames.size() > 0 && resJarNames.contains(genericPath))
			return false;

		if (rd != null)
		{
			int i = rd.includes(file, genericPath);
			if (i == 0)
				return false;
			else if (i == 1)
				return true;
		}

		return false;
	}

	private void integrateJar(File sourceFile, Set<String> items, ResourcesDef rd, Set<String> processedItems) throws IOException {
		
		String canonicalPath = sourceFile.getCanonicalPath().intern();
		String genericPath = getGenericPath(canonicalPath);
		
		boolean isIgnoreDupRes = false;
		if (rd != null)
		{
			isIgnoreDupRes = rd.isIgnoreDupRes(genericPath);
		}
		if (isIgnoreDupRes)
			System.out.println(genericPath + " is ignoring duplicated resouces");


		// Write the needed entries of the source into the target.

		JarFile sourceJar = null;
		
		try
		{
			// A source that cannot be opened is logged and skipped, so all its requested items
			// show up as not found.
			sourceJar = new JarFile(sourceFile);
		}
		catch(Exception e)
		{
			System.out.println("[ERROR] Failed to open sourceFile:"+canonicalPath);
			return;
		}

		try {
			for (Enumeration<JarEntry> entries = sourceJar.entries(); entries
					.hasMoreElements();) {
				JarEntry nextEntry = entries.nextElement();
				// Only file entries are selected and written; directory entries are never copied.
				if (nextEntry.isDirectory())
					continue;
			
				String entryName = nextEntry.getName().intern();
				if(!isNeeded(entryName, items, genericPath, rd, processedItems))
					continue;
			
				if (isDuplicatedEntry(entryName, canonicalPath, isIgnoreDupRes))
				{
					continue;
				}

				JarEntry newJarEntry = new JarEntry(nextEntry);
				// -1 leaves the compressed size to the output stream, which computes it while
				// deflating. Otherwise the size copied from the source entry could disagree with
				// the recompressed data and make the write fail.
				newJarEntry.setCompressedSize(-1);
				targetStream.putNextEntry(newJarEntry);
			
				InputStream inputStream = sourceJar.getInputStream(nextEntry);
				writeAnEntry(inputStream, entryName, canonicalPath);

				endCount++;
			}
		} finally {
			// The source is closed even when writing fails partway.
			sourceJar.close();
		}
	}
	
	/**
	 * Returns the last path segment with a trailing version run before jar removed. For example,
	 * /x/modules/foo_1.2.0.jar gives foo.jar, and a directory named classes stays classes, so
	 * rules and resource-jar checks can ignore versions.
	 */
	public static String getGenericPath(String canonicalPath)
	{
		int iPos = canonicalPath.length() - 1;
		for (; iPos >= 0; --iPos)
		{
			if (canonicalPath.charAt(iPos) == File.separatorChar)
				break;
		}
		String ret = canonicalPath.substring(iPos + 1);
		ret = ret.replaceAll( "[_0-9\\.-]*.jar", ".jar");
		
		return ret;
	}

	private boolean isDuplicatedEntry(String entryName, String canonicalPath, boolean isIgnoreDupRes)
	{
		// Ignoring duplicate entries

		String earlierJar = entryKeys.get(entryName);
		// The first source to supply a name wins and is recorded, and later occurrences are
		// skipped. A skipped non-class entry is noted under the later source's path unless that
		// source ignores duplicates or no map was given; class files are dropped silently.
		if (earlierJar != null) {
			// record the duplicated non-class resources
			
			if (!entryName.endsWith(".class") && !isIgnoreDupRes && dupResources != null)
			{
				Set<String> dupNames = dupResources.get(canonicalPath);
				if (dupNames == null)
				{
					dupNames = new HashSet<String>();
					dupResources.put(canonicalPath, dupNames);
				}
				
				dupNames.add(entryName);
			}
			return true;
		} else {
			entryKeys.put(entryName, canonicalPath);
			return false;
		}

	}

	private void writeAnEntry(InputStream inputStream, String entryName,
			String canonicalPath) throws IOException {
		// Copies in 4 KB chunks until read reports no more bytes; the input is closed even if
		// writing fails.
		byte[] buffer = new byte[4096];
		int bytesRead = 0;
		try {
			// Read from the inputStream and write to the targetStream
			do {
				bytesRead = inputStream.read(buffer, 0, buffer.length);
				if (bytesRead <= 0)
					break;
				targetStream.write(buffer, 0, bytesRead);
			} while (true);
		} finally {
			inputStream.close();
		}

		try {
			// A failure closing the entry is logged with the entry and source names, then rethrown
			// to the caller.
			targetStream.closeEntry();
		} catch (IOException ioe) {
			String message = "Error writing Entry " + entryName + " from "
					+ canonicalPath;
			System.err.println(message);
			throw ioe;
		}

	}

	/**
	 * Closing the jar stream writes the archive's central directory; without it the output is not
	 * a readable jar.
	 */
	public void close() throws IOException {
		if (targetStream != null) {
			targetStream.close();
		}
		
		if (fileStream != null) {
			fileStream.close();
		}
	}
	

	public Set<String> getJarNames()
	{
		return jarNames;
	}

	public void addResJarNames(Set<String> jars)
	{
		for (String jar : jars)
		{
			resJarNames.add(getGenericPath(jar));
		}
	}
	
	/**
	 * Builds the manifest text, parses it, then sets Class-Path to the given space-separated list;
	 * returns null if parsing fails.
	 */
	private static Manifest createManifestFile(String cp) {
	try {
		StringBuffer sbuf = new StringBuffer();
		sbuf.append("Manifest-Version: 1.0\n");
		sbuf.append("Implementation-Vendor: Oracle\n");
		sbuf.append("Implementation-Title: WebService Client All\n");
		sbuf.append("Implementation-Version: \n");

		InputStream is = new ByteArrayInputStream(
				sbuf.toString().getBytes("UTF-8"));

		Manifest manifest = new Manifest(is);
		manifest.getMainAttributes().putValue("Class-Path", cp);

		return manifest;
	} catch (IOException e) {
		e.printStackTrace();
	}

		return null;
	}

	/**
	 * Writes a jar holding only the manifest, so loading it pulls in the listed jars through
	 * Class-Path, which resolves relative to the jar's own directory.
	 */
	public static void genDupResJar(File destDir, String cp)
	{
		Manifest mf = createManifestFile(cp);
		if (mf == null)
		{
			System.err.println("[ERROR] failed to create manifest file for dup-resource.jar");
			return;
		}
			
		File dupResJar = new File(destDir, DUP_RESOURCES_JAR);
		try {
			// A null map means nothing is recorded; the helper is closed at once with no entries.
			JarHelper jarHelper = new JarHelper(dupResJar, mf, null);
			jarHelper.close();
			System.out.println(DUP_RESOURCES_JAR+" is generated!");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
