package com.oracle.wsee.scj.ce.util;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashSet;
import java.util.List;

public class ClassUtil {
	private static final LogUtil logger = LogUtil.getLogger(ClassUtil.class);
	/**
	 * collect the qualified names of all classes in the jars under the given directory
	 */
    public static HashSet<String> getJREClasses(String jreDir) {
        HashSet<String> ret = new HashSet<String>();
        List<String> jarFiles = FileUtil.getAllFilesInDir(jreDir, ".jar");
        for (String jarFile : jarFiles) {
            ret.addAll(FileUtil.getClassesInArchive(jarFile));
        }
        return ret;
    }
	
	/**
	 * Add a URL to the context class loader of the current thread
	 * @param url
	 * @param verbose
	 * @return
	 */
	public static boolean addURL2CurrentClassLoader(URL url,boolean verbose) {
		 if(url == null){
			 return false;
		 }
		 try {
			// If the context loader is not a URLClassLoader, this cast throws and the catch below
			// returns false.
			URLClassLoader currentClassLoader = (URLClassLoader)Thread.currentThread().getContextClassLoader();
			URL[] urls = currentClassLoader.getURLs();
			if(urls != null){
				for(URL u : urls){
					// A URL already on the loader counts as success, so the call can be repeated
					// without adding it twice.
					if( u != null && u.equals(url) ){
						if(verbose){
							logger.warning("URL ["+url+"] has existed in current class loader");
						}
						return true;
					}
				}
			}
	        // addURL is protected on URLClassLoader, so it is reached by reflection and made
	        // accessible first. Any failure here, including setAccessible being refused, returns
	        // false.
	        Method addURL = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
	        addURL.setAccessible(true);
	        addURL.invoke(currentClassLoader, url);
	        if(verbose){
				logger.info("URL ["+url+"] is added into current class loader");
			}
	        return true;
		} catch (Exception e) {
			if(verbose){
				logger.warning("URL ["+url+"] failed to add into current class loader",e);
			}
			return false;
		} 
	}
	
    /** Extract the package name (everything before the last dot) from the given class name
	 * @param cName
	 * e.g. "com.c.a.ET" will be returned as "com.c.a"
	 * "ET" will be returned as ""
	 * @return
	 */
	public static String getPackageName(String cName){
		// A null name throws here. Nested names keep their "$" part, e.g. "a.b.C$D" gives "a.b".
		int iPos = cName.lastIndexOf(".");
		if(iPos < 0){
			return "";
		}
		return cName.substring(0,iPos);
	}


	/**
	 * convert a class name to class file name
	 * e.g. "com.oracle.A.class" will be returned as "com/oracle/A.class" 
	 * "com.oracle.A" will be returned as "com/oracle/A.class"
	 * "com.oracle.A.B.class" will be returned as "com/oracle/A/B.class" or "com\oracle\A\B.class" based on the system
	 * @param className
	 * @return c14n file path for this class
	 */
	public static String convertC14NClassFileName(String className){
      if(className == null){
          return null;
      }
      if(className.endsWith(".class")){
    	  // The length 6 is ".class", so both "com.x.A" and "com.x.A.class" give the same result.
    	  className = className.substring(0, className.length() - 6);
      }
      // split takes a regex, so the dot must be escaped. Empty segments survive between dots, e.g.
      // "a..b" becomes "a//b.class" on a "/" system.
      String[] parts = className.split("\\.");
      StringBuffer sb = new StringBuffer();
      boolean dotFlag = false;
      // The platform separator makes the result usable as a file path on this system, unlike
      // convertClassFileName, which always uses "/" as in zip entry names.
      String separator = File.separator;
      for(String str : parts){
          if(dotFlag){
            sb.append(separator);
          }
          sb.append(str);
          dotFlag = true;
      }
      sb.append(".class");
      return sb.toString();
	}
    
	
	/**
	 * convert a class name to class file name
	 * e.g. "com.oracle.A.class" will be returned as "com/oracle/A.class" 
	 * "com.oracle.A" will be returned as "com/oracle/A.class"
	 * "com.oracle.A.B.class" will be returned as "com/oracle/A/B.class" 
	 * @param className
	 * @return
	 */
	public static String convertClassFileName(String className){
      if(className == null){
          return null;
      }
      if(className.endsWith(".class")){
    	  className = className.substring(0, className.length() - 6);
      }
      String[] parts = className.split("\\.");
      StringBuffer sb = new StringBuffer();
      boolean dotFlag = false;
      for(String str : parts){
          if(dotFlag){
            sb.append("/");
          }
          sb.append(str);
          dotFlag = true;
      }
      sb.append(".class");
      return sb.toString();
	}

    
	/**
	 * convert a c14n file path to java quilified class name
	 * e.g. "com/oracle/A.class" or "com\oracle\A.class" will be returned as "com.oracle.A"
	 * 
	 * @param fileName
	 * @return
	 */
	public static String convertQuilifiedClassName(String fileName){
      if(fileName == null){
          return null;
      }
      if(fileName.endsWith(".class")){
    	  fileName = fileName.substring(0, fileName.length() - 6);
      }
      // Backslashes are turned into "/" first so Windows paths and zip entry names split the same
      // way. A leading separator yields a leading dot, e.g. "/com/A.class" gives ".com.A".
      fileName = fileName.replaceAll("\\\\", "/");
      String[] parts = fileName.split("/");
      StringBuffer sb = new StringBuffer();
      boolean dotFlag = false;
      for(String str : parts){
          if(dotFlag){
            sb.append(".");
          }
          sb.append(str);
          dotFlag = true;
      }
      return sb.toString();
	}

    
	/**
	 * e.g. "com.c.a.ET-->link1" will be returned as "link1" 
	 * "com.c.a.ET-->container1/link2" will be returned as "container1/link2"
	 * @param strT
	 * @return
	 */
	public static String transformContainer(String strT){
		if(strT == null){
			return null;
		}
		// Only the first "-->" splits. Input without it is returned unchanged.
		int iPos = strT.indexOf("-->");
		if(iPos >= 0){
			strT = strT.substring(iPos + "-->".length());
		}
		return strT;
	}
	
	/**
	 * transform for file closure report
	 * e.g. "com.c.a.ET-->link1" will be returned as { "com/c/a/ET.class","link1" }, 
	 * "com.c.a.ET-->container1/link2" will be returned as { "com/c/a/ET.class","container1/link2"}
	 * @param strT
	 * @return
	 */
	public static String[] transformClassContainer(String strT){
		  if(strT == null){
			  return null;
		  }
		  String[] ret = new String[2];
		  int iPos;
		  // Without "-->" the result is still a two-element array, holding two nulls, not null
		  // itself.
		  if( (iPos = strT.indexOf("-->")) >= 0 ){
			  ret[0] = convertClassFileName(strT.substring(0,iPos));
			  ret[1] = strT.substring(iPos + "-->".length());
		  }else{
			  logger.warning("Bad line occurs ["+strT+"]");
		  }
		  return ret;
	  }
	
    /**
     * adds the URLs to the system class loader, warning about those already present
     * @param urls the URLs
     * @param verbose
     * @return
     */
    public static boolean addURLs2SystemClassLoader(URL[] urls, boolean verbose) {
        // The return is false only for null or empty input or a setup failure. It is true even
        // when some single URL failed to be added.
        if( (urls == null) || (urls.length == 0)){
            return false;
        }
        URLClassLoader sysCL = null;
    	try{
    		sysCL = (URLClassLoader) ClassLoader.getSystemClassLoader();
	        Method addURL = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
	        addURL.setAccessible(true);
	        URL[] aurls = sysCL.getURLs();
	        for (URL url : urls) {
	            if( aurls != null ){
	                for(URL u : aurls){
	                    // A URL already present is only reported. It is still passed to addURL
	                    // below.
	                    if( u != null && u.equals(url) ){
	                        if(verbose){
	                            logger.warning("URL ["+url+"] has existed in system class loader");
	                        }
	                    }
	                }
	            }
	            // Each URL gets its own try, so one failing URL does not stop the rest.
	            try{
	                addURL.invoke(sysCL, url);
	                if(verbose){
	                    logger.info("URL ["+url+"] is added into system class loader");
	                }
	            }catch(Exception ex2){
	                if(verbose){
	                    logger.error("URL ["+url+"] failed to add into system class loader");
	                    ex2.printStackTrace();
	                }
	            }
	        }
	        return true;
    	}catch(Exception ex){
            if(verbose){
                logger.error("UFailed to add urls into system class loader");
                ex.printStackTrace();
            }
            return false;
    	}
    }

}
