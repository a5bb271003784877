package com.oracle.wsee.scj.util;

/**
 *  Contains all xml constants for the scj assembly file
 */
public interface AssemblyFileConsts {
    // root element
    public static final String ROOT_ELEMENT = "wsee-scj";
    
    // jar element
    public static final String JAR_ELEMENT = "jar";
    
    // location element
    public static final String LOC_ELEMENT = "location";
    
    // item element
    public static final String ITEM_ELEMENT = "item";
    
    // attributes
    public static final String NAME_ATTR = "name";
    /**
     * Attribute names on assembly file elements; TYPE_ATTR takes one of the TYPE_VALUE constants
     * below.
     */
    public static final String TYPE_ATTR = "type";
    public static final String INDEX_ATTR = "index";

    /**
     * Upper-case values for the type attribute, marking an entry as a class or a plain resource.
     */
    public static final String TYPE_VALUE_CLASS = "CLASS";
    public static final String TYPE_VALUE_RESOURCE = "RESOURCE";
    
}
