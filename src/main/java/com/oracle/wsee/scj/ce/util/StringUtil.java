package com.oracle.wsee.scj.ce.util;

import java.util.ArrayList;
import java.util.List;

public class StringUtil {
	
  /**
   * Split a string into two strings (name and value, e.g., lib=lib/a.jar)
   * 
   * @param str the source string
   * @param separator
   * @return
   */
	public static String[] splitNameValue(String str ,String separator){
    // Always two elements. Null input leaves both null. Only the first separator splits, e.g.
    // "a=b=c" gives {"a","b=c"}. A separator at index 0 gives {"", null}, dropping the value.
    String[] strings = new String[2];
    if( str != null){
		  int index = str.indexOf(separator);
	    if(index > 0){
	        strings[0] = str.substring(0,index);
	        strings[1] = str.substring(index+ separator.length());
	    }else{
		  strings[0] = index < 0 ? str : str.substring(0,index);
	    }
    }
	  return strings;
	}

	/**
	 * Tests if this string ends with the specified suffix.( ignores case) 
	 * @param str
	 * @param suffix
	 * @return
	 */
	public static boolean endsIgnoreCaseWith(String str, String suffix){
	   if(str == null || suffix == null){
		  return false;
	   }else{
		  int sLen = suffix.length();
		  int strLen = str.length();
		  // Characters are compared from the end. An empty suffix always matches, and a suffix
		  // longer than str fails once str runs out.
		  while(sLen !=0 ){
			   if(strLen == 0) return false;
			   char a1 = str.charAt(--strLen);
			   char a2 = suffix.charAt(--sLen);
			   if( Character.toUpperCase(a1) != Character.toUpperCase(a2)) return false;
		  }
		return true;
	  }
    }
    
    /**
     * trim pattern char in the str
     * @param str
     * @param pattern
     * @return
     */
  	public static String trim(String str, String pattern) {
  	  // This removes every character listed in pattern anywhere in str, not only at the ends, e.g.
  	  // trim("a-b_c", "-_") gives "abc".
  	  if(str == null) return null;
  	  if(pattern == null ) return str;
  		StringBuffer sb = new StringBuffer();
  		char[] chars = str.toCharArray();
  		for(char ch : chars) {
  			if(pattern.indexOf(ch) == -1) {
  			  sb.append(ch);
  			}
  		}
  		return sb.toString();
  	}
    
    /**
     * For example, "This is a test" will convert to "tset a si sihT"
     * @param iStr
     * @return
     */
    public static String reverse(String iStr){
  	  if(iStr == null) return null;
  	  StringBuffer rr = new StringBuffer();
  	  for(int i = iStr.length() - 1 ; i >= 0; i--){
            rr.append(iStr.charAt(i));
          }
  	  return rr.toString(); 
    }
    
    /**
     *  Generate a base file name from the old container path that is not yet in the list,
     *  appending "x" until it is unique, and add it to the list.
     *  For example:
     *  "B:\test1.abc" will return test1
     *  "B:\d.lib" will return d
     *
     * @param containerNewNames
     * @param oldContainerName
     * @return
     */
    public static String genNewFileName(final List<String> containerNewNames,final String oldContainerName){
          String bFileName = getBaseFileName(oldContainerName); 
          if( containerNewNames != null) {
              // A duplicate gets "x" appended until it is unique, e.g. with "test" already listed,
              // "B:\test.abc" gives "testx". The list is modified. A null list just yields the
              // base name.
              while(containerNewNames.contains(bFileName)){
                    bFileName += "x";
              }
              containerNewNames.add(bFileName);
          }
          return bFileName;
    }
    
    /**
     *  get base file name from old container full path
     *  e.g. "/t/c/s/test.www" will be returned as test
     *       "/t/c/s/win" will be returned as win
     * @param oldContainerName
     * @return
     */
    private static String getBaseFileName(String oldContainerName){
  	  if(oldContainerName == null) oldContainerName = "unknown";
  	  int len = oldContainerName.length();
  	  StringBuffer retSB = new StringBuffer();
      int i = 0;  
      // Characters are collected backwards up to the last "/" or "\", so the first dot in the
      // reversed text is the last dot of the name. Only the final extension is dropped, e.g.
      // "a.b.c" gives "a.b".
      while(++i <= len ) {
          char ch = oldContainerName.charAt(len - i);   
          if(ch == '\\' || ch == '/') break; 
          retSB.append(ch);
      }
      String ret = retSB.toString();
      len = ret.indexOf(".");
      if(len >= 0 ) {
          ret = ret.substring(len + 1);
      }
      ret = reverse(ret);
      // An empty result falls back to "unknown", e.g. for a trailing separator or ".hidden".
      if("".equals(ret) || ret == null) {
          ret = "unknown";
      }
      return ret;
    }

    /**
     * Determine if the string String starts with any of the strings within the list.
     * 
     * @param str
     * @param list
     * @return
     */
		public static boolean startsWith(String str, List<String> list){
	        if (str == null || list == null){
	    	   return false;
	        }
		    for( String astr : list){
	    	   // Null and empty entries are skipped, because every string starts with "".
	    	   if( (astr!= null) && ! (astr.equals("")) && str.startsWith(astr)){
	    		   return true;
	    	   }
	        }
		    return false;
		  }

    /**
     * Decides whether this string url ends with any one of the strings within the list.
     * @param url
     * @param list
     * @return
     */
    public static boolean endsWith(String url, List<String> list){
       if( url == null || list == null){
    	  return false;
       }
       for(String astr : list){
    	  if((astr!= null) && !(astr.equals("")) && url.endsWith(astr)){
    		  return true;
    	  }
       }
       return false;
    }
    
    /**
     * split the string into a list of string according to the split string
     * @param str
     * @param split
     * @return
     */
    public static List<String> str2List(String str,String split){
    	List<String> retList = new ArrayList<String>();
        if(str == null) return retList;
        // split takes a regex, so separators like "|" or "." must be escaped. Trailing empty parts
        // are dropped, and each part is trimmed.
        String[] strs = str.split(split);
        for(String s:strs){
        	retList.add(s.trim());
        }
        return retList;
    }
}
