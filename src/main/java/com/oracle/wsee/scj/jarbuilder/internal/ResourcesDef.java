package com.oracle.wsee.scj.jarbuilder.internal;

import com.oracle.wsee.scj.ce.util.SCJException;
import com.oracle.wsee.scj.util.ResoucesDefFileConsts;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * The resource definition file: the optional API jars to copy, and the include/exclude rules of
 * the filesets. A fileset's name is the generic name of a source; a fileset without a name holds
 * global rules. The rule queries return 1 for include, 0 for exclude (which wins over an include)
 * and -1 where no rule matches.
 */
public class ResourcesDef implements ResoucesDefFileConsts {
	private List<String> optionalAPIJars = new ArrayList<String>();
	/**
	 * A fileset without a name that is marked true adds "".
	 */
	private Set<String> ignoreDupRes = new HashSet<String>();
	private List<Rule> rules = new ArrayList<Rule>();

	/**
	 * An include or exclude rule; fileset is "" for a global rule. A "*" in the rule's name
	 * matches any run of characters, slashes included.
	 */
	private static class Rule
	{
		String fileset;
		boolean wildcard;
		boolean include;
		Pattern pattern;
	}

	public static ResourcesDef readResourcesDefFile(String file)
	{
		Element root = JarStruct.readRoot(file);
		if (!ROOT_ELEMENT.equals(root.getNodeName()))
			throw new SCJException("The root element of [" + file + "] is not " + ROOT_ELEMENT);
		
		ResourcesDef rd = new ResourcesDef();
		for (Element api : JarStruct.children(root, INCLUDE_ELEMENT))
			rd.optionalAPIJars.add(api.getAttribute(NAME_ATTR));
		
		for (Element fileset : JarStruct.children(root, FILESET_ELEMENT))
		{
			String name = fileset.getAttribute(NAME_ATTR);
			if ("true".equals(fileset.getAttribute(IDR_ATTR)))
				rd.ignoreDupRes.add(name);
			// Only the literal "false" makes matching case-insensitive. An absent attribute means
			// case-sensitive.
			int flags = "false".equals(fileset.getAttribute(CS_ATTR)) ? Pattern.CASE_INSENSITIVE : 0;
			rd.addRules(fileset, INCLUDE_ELEMENT, name, flags);
			rd.addRules(fileset, EXCLUDE_ELEMENT, name, flags);
		}
		return rd;
	}

	private void addRules(Element fileset, String tag, String name, int flags)
	{
		for (Element elem : JarStruct.children(fileset, tag))
		{
			// Limit -1 keeps trailing empty parts, so "a*" gives ["a", ""] and the trailing ".*"
			// is not lost.
			String[] parts = elem.getAttribute(NAME_ATTR).split("\\*", -1);
			// Quoting makes dots and other regex characters literal. Only "*" is special.
			StringBuffer regex = new StringBuffer(Pattern.quote(parts[0]));
			for (int i = 1; i < parts.length; i++)
				regex.append(".*").append(Pattern.quote(parts[i]));
			
			Rule rule = new Rule();
			rule.fileset = name;
			rule.wildcard = parts.length > 1;
			rule.include = INCLUDE_ELEMENT.equals(tag);
			rule.pattern = Pattern.compile(regex.toString(), flags);
			rules.add(rule);
		}
	}

	/**
	 * Matches file against the rules of the fileset named fileset, only wildcard or only exact
	 * rules, or both where wildcard is null.
	 */
	private int match(String file, String fileset, Boolean wildcard)
	{
		int ret = -1;
		for (Rule rule : rules)
		{
			// matches() requires the whole name to match, not a part of it.
			if (!rule.fileset.equals(fileset) || (wildcard != null && rule.wildcard != wildcard)
					|| !rule.pattern.matcher(file).matches())
				continue;
			// An exclude returns at once. An include keeps scanning, because a later exclude still
			// wins.
			if (!rule.include)
				return 0;
			ret = 1;
		}
		return ret;
	}

	public List<String> getOptionalAPIJars()
	{
		return optionalAPIJars;
	}

	public boolean isIgnoreDupRes(String genericPath)
	{
		return ignoreDupRes.contains(genericPath);
	}

	public int exactIncludes(String file, String genericPath)
	{
		return match(file, genericPath, Boolean.FALSE);
	}

	public int globalIncludes(String file)
	{
		// Global rules apply whether wildcard or exact.
		return match(file, "", null);
	}

	public int includes(String file, String genericPath)
	{
		return match(file, genericPath, Boolean.TRUE);
	}
}
