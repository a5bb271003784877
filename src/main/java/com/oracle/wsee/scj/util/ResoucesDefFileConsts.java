/*
 * Element and attribute names for the resources definition XML: a root element, fileset, include
 * and exclude elements, and three attributes.
 */
package com.oracle.wsee.scj.util;

public interface ResoucesDefFileConsts {
	  // root element
    public static final String ROOT_ELEMENT = "wsee-scj-resouces";
    // fileset element
    public static final String FILESET_ELEMENT = "fileset";
    // include element
    public static final String INCLUDE_ELEMENT = "include";
    // exclude element
    public static final String EXCLUDE_ELEMENT = "exclude";
    public static final String NAME_ATTR = "name";
    public static final String CS_ATTR = "caseSensitive";
    /**
     * Unlike the camelCase caseSensitive, this value uses underscores, so lookups must match it
     * exactly.
     */
    public static final String IDR_ATTR = "ignore_dup_resources";

}
