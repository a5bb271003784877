package com.oracle.wsee.scj.jarbuilder.internal;

import com.oracle.wsee.scj.ce.util.ClassUtil;
import com.oracle.wsee.scj.ce.util.SCJException;
import com.oracle.wsee.scj.util.AssemblyFileConsts;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One jar of the assembly file: its file name and, for each source jar or directory in file
 * order, the entry names to take from it.
 */
public class JarStruct implements AssemblyFileConsts {
	public String jarFile;
	/**
	 * Linked map keeps locations in file order. Items are sets, so repeated names collapse.
	 */
	public Map<String, Set<String>> locations = new LinkedHashMap<String, Set<String>>();
	/**
	 * Sort key. It stays 0 when the index attribute is absent or blank.
	 */
	private int index = 0;

	private JarStruct(String jarFile)
	{
		this.jarFile = jarFile;
	}

	/**
	 * Parses an XML file and returns its root element; a missing or unparsable file throws
	 * SCJException naming it.
	 */
	static Element readRoot(String file)
	{
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(file)).getDocumentElement();
		} catch (Exception e) {
			throw new SCJException("Failed to read file:" + file, e);
		}
	}

	/**
	 * The child elements of parent named tag, in file order.
	 */
	static List<Element> children(Element parent, String tag)
	{
		List<Element> ret = new ArrayList<Element>();
		// Only direct children count, unlike getElementsByTagName, which also descends into nested
		// elements.
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element && tag.equals(n.getNodeName()))
				ret.add((Element) n);
		}
		return ret;
	}

	/**
	 * Returns the jars sorted by their index (a jar without one counts as 0), keeping file order
	 * among equal indexes, since the first jar built shares its sources with the later ones.
	 * Location names are rewritten by magicChgModule; locations of one name merge their items.
	 */
	public static List<JarStruct> readAssemblyFile(String file, HashMap<String, String> mvs)
	{
		List<JarStruct> jars = new ArrayList<JarStruct>();
		Element root = readRoot(file);
		// A file with another root yields an empty list, not an error.
		if (!ROOT_ELEMENT.equals(root.getNodeName()))
			return jars;
		
		for (Element jarElem : children(root, JAR_ELEMENT))
		{
			JarStruct jar = new JarStruct(jarElem.getAttribute(NAME_ATTR));
			String index = jarElem.getAttribute(INDEX_ATTR).trim();
			// A non-numeric index throws NumberFormatException from parseInt.
			if (index.length() > 0)
				jar.index = Integer.parseInt(index);
			
			for (Element locElem : children(jarElem, LOC_ELEMENT))
			{
				// The name is rewritten before the lookup, so locations that differ only in module
				// version merge into one entry.
				String loc = magicChgModule(locElem.getAttribute(NAME_ATTR), mvs);
				Set<String> items = jar.locations.get(loc);
				if (items == null)
				{
					items = new HashSet<String>();
					jar.locations.put(loc, items);
				}
				for (Element item : children(locElem, ITEM_ELEMENT))
				{
					String name = item.getAttribute(NAME_ATTR);
					// Class items are stored as entry names, e.g. com.oracle.A becomes
					// com/oracle/A.class.
					if (TYPE_VALUE_CLASS.equals(item.getAttribute(TYPE_ATTR)))
						name = ClassUtil.convertClassFileName(name);
					items.add(name);
				}
			}
			jars.add(jar);
		}
		
		// Collections.sort is stable.
		Collections.sort(jars, new Comparator<JarStruct>() {
			public int compare(JarStruct a, JarStruct b) {
				return Integer.compare(a.index, b.index);
			}
		});
		return jars;
	}

	/**
	 * Maps the generic name of every module jar named in the features file to its actual name,
	 * e.g. com.acme.xml.jar to com.acme.xml_1.2.0.jar.
	 */
	public static HashMap<String, String> readModulesFile(String path)
	{
		HashMap<String, String> mvs = new HashMap<String, String>();
		// "*" selects every element at any depth, so a jar name on any element counts. A later
		// name of the same generic name overwrites an earlier one.
		NodeList all = readRoot(path).getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++)
		{
			String name = ((Element) all.item(i)).getAttribute(NAME_ATTR);
			if (name.endsWith(".jar"))
				mvs.put(JarHelper.getGenericPath(name), name);
		}
		return mvs;
	}

	/**
	 * Replaces the last path part of name by the actual module of the same generic name, e.g.
	 * BEA_HOME/modules/com.acme.xml_1.0.0.jar by BEA_HOME/modules/com.acme.xml_1.2.0.jar. Names
	 * of no known module are returned unchanged.
	 */
	public static String magicChgModule(String name, HashMap<String, String> mvs)
	{
		// With no '/', lastIndexOf gives -1, so iPos is 0 and the whole name is looked up.
		int iPos = name.lastIndexOf('/') + 1;
		String module = mvs.get(JarHelper.getGenericPath(name.substring(iPos)));
		if (module == null)
			return name;
		return name.substring(0, iPos) + module;
	}

	public static String constDir(String loc, String beaHome, String wlHome)
	{
		return loc.replace(JarBuilderConsts.WL_HOME, wlHome).replace(JarBuilderConsts.BEA_HOME, beaHome);
	}

	/**
	 * Moves every location lying under neither home out of its jar into a jar of its own, named
	 * after the location, and appends those jars to the list.
	 */
	public static List<JarStruct> jars3rdPartyProcess(List<JarStruct> jars, String beaHome, String wlHome)
	{
		List<JarStruct> thirdParties = new ArrayList<JarStruct>();
		try
		{
			// The trailing separator keeps a sibling such as homes2 from passing the prefix test
			// for homes.
			String bea = new File(beaHome).getCanonicalPath() + File.separator;
			String wl = new File(wlHome).getCanonicalPath() + File.separator;
			for (JarStruct jar : jars)
			{
				Iterator<Map.Entry<String, Set<String>>> it = jar.locations.entrySet().iterator();
				while (it.hasNext())
				{
					Map.Entry<String, Set<String>> loc = it.next();
					// The path is made canonical so that ".." and links resolve before the prefix
					// test against the canonical homes.
					String path = new File(constDir(loc.getKey(), beaHome, wlHome)).getCanonicalPath();
					if (path.startsWith(bea) || path.startsWith(wl))
						continue;
					
					String name = JarHelper.getGenericPath(path);
					JarStruct thirdParty = new JarStruct(name.endsWith(".jar") ? name : name + ".jar");
					// The item set is handed over, not copied.
					thirdParty.locations.put(loc.getKey(), loc.getValue());
					thirdParties.add(thirdParty);
					// Removing through the iterator is needed while iterating the entry set;
					// removing from the map would throw ConcurrentModificationException.
					it.remove();
					System.out.println("Moved 3rd party location [" + loc.getKey() + "] from " + jar.jarFile + " to " + thirdParty.jarFile);
				}
			}
		}
		catch (IOException e)
		{
			throw new SCJException("Failed to resolve the locations of the homes", e);
		}
		// Third-party jars are appended after the sort, so they always come last, whatever the
		// indexes.
		jars.addAll(thirdParties);
		return jars;
	}
}
