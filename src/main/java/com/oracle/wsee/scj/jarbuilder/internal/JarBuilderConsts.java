/*
 * Constant names for the two home directory settings, shared by implementers.
 */
package com.oracle.wsee.scj.jarbuilder.internal;

public interface JarBuilderConsts {
	String WL_HOME = "WL_HOME";
	String BEA_HOME = "BEA_HOME";
}
