/*
 * Locates, opens, lists and copies files on disk and inside jar or zip archives, reporting
 * failures through the shared logger or by throwing SCJException. Directory walks go through the
 * recursive instance helper, which collects canonical paths. Archive walks enumerate entries and
 * keep only class files. listContainer ties the two together: it registers a container with the
 * context class loader, then lists its class files either as archive entry names or as paths
 * relative to the directory. Several methods fill a list supplied by the caller instead of
 * returning a new one.
 */
package com.oracle.wsee.scj.ce.util;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtil {
	private static final LogUtil logger = LogUtil.getLogger(FileUtil.class);
	
	/**
	 * open class file in the directory
	 * @param dir
	 * @param filename
	 * @return
	 */
	public static InputStream openClassInDir(File dir,String filename) { 
    	    // Returns null when the file cannot be opened, since FileNotFoundException is an
    	    // IOException; otherwise the caller owns the stream and must close it.
    	    InputStream stream = null;
        try {
            File aFile = new File(dir,filename);
            stream  = new FileInputStream(aFile); 
        } catch (IOException e) {
            logger.warning("File '"+filename+"' can not read");
        }
        return stream;
    }
	
	/**
	 * open class stream in the jar/zip container
	 * @param aZipFile
	 * @param filename
	 * @return
	 */
    public static InputStream openClassInJar(ZipFile aZipFile,String filename) {
	    	InputStream stream = null;
		try {
				// filename must use the archive's own '/' separators, e.g. com/oracle/A.class, and
				// a missing entry yields null without a warning. The returned stream reads from
				// aZipFile, so it must be consumed before that archive is closed.
				ZipEntry zipEntry = aZipFile.getEntry(filename);
				if(zipEntry != null){
			    		stream = aZipFile.getInputStream(zipEntry);
				}
		} catch (IOException e) {
			logger.warning("File '"+filename+"' can not read");
		}
        	return stream;
    }
    
   /**
    * return all classes's qualified name in the archive
    * e.g. "com.oracle.AClass" or "com.oracle.BClass"
    * @param zipFile
    * @return
    */
  public static List <String> getClassesInArchive(String zipFile ) {
      List <String> classes = new ArrayList<String>();
      File f = new File(zipFile);
      if(!f.exists()) {
          throw new SCJException("jar ["+zipFile+"] does not exist!");
      }
      ZipFile zf = null;
      // Any failure while opening or listing, including a corrupt archive, becomes the same
      // SCJException, and the original exception is not attached as its cause.
      try {
	      try {
	          zf = new  ZipFile(f);
	          listFilesInArchive(zf,classes);
	          // Converts each entry in place, e.g. com/oracle/A.class becomes com.oracle.A.
	          for(int i = 0; i < classes.size(); i++){
	              classes.set(i, ClassUtil.convertQuilifiedClassName(classes.get(i)));
	          }
	      } catch(Exception e) {
	          throw new SCJException("jar ["+zipFile+"] can not open!");
	      } 
      } finally {
          // Runs on both the normal and the thrown path; a close failure is dropped so it cannot
          // replace the result or the earlier exception.
          if(zf != null) {
              try {zf.close();} catch (IOException ignored) {}
          }
      }
      return classes;
  }

    private static void listFilesInArchive(ZipFile aZipFile,List<String> files){
        Enumeration<? extends ZipEntry> entries = aZipFile.entries();
        while(entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            // Keeps only file entries whose name ends in .class, matched case-sensitively, with
            // names exactly as stored in the archive.
            if(!entry.isDirectory()){
            	if(entry.getName().endsWith(".class")){
                    files.add(entry.getName());
            	}
            }
        }
        
    }

	public static List<String> getAllFilesInDir(String bDir,String fileType){
		File f = new File(bDir);
		return getAllFilesInDir(f,fileType);
	}
  
	/**
	 * Returns the canonical paths of every file under bDir whose name ends with fileType, or of
	 * every file when fileType is null; bDir may also be a single file. Throws SCJException when
	 * bDir does not exist.
	 */
	public static List<String> getAllFilesInDir(File bDir,String fileType){
	  List<String> files = new ArrayList<String>();
    if(!bDir.exists()) {
        throw new SCJException("baseDir ["+bDir+"] does not exist!");
    }
		// An instance is created only because the recursive helper is an instance method.
		FileUtil fu = new FileUtil();
		fu.listFilesRecursivelyInDir(bDir, files, fileType);
		return files;
	}
	  
	/**
	 * Find a class in directory recursively
	 * @param fileOrDir
	 * @param cfile
	 * the class file name in some directory
	 * e.g. com/oracle/AClass.class
	 * @param zfile
	 * the class file name in zip archive
	 * e.g. com/oracle/AClass.class
	 * @param onlyFirst
	 * @param files
	 */
	public static void findClassInDir(File fileOrDir, String cfile, String zfile, boolean onlyFirst, List<String> files) {
		// Appends matches to files: a plain file whose canonical path ends with cfile, ignoring
		// case, or, for a .jar file, its first entry ending with zfile, recorded as
		// archivePath!entryName. Only the suffix is compared, so cfile A.class also matches a path
		// ending in BA.class.
		if(!fileOrDir.exists()){
			return;
		}
		try{
			if(fileOrDir.isFile()){
				if(StringUtil.endsIgnoreCaseWith(fileOrDir.getCanonicalPath(), cfile)){
					files.add( fileOrDir.getCanonicalPath());
				}else if(StringUtil.endsIgnoreCaseWith(fileOrDir.getName(), ".jar")){
					ZipFile aZipFile = null;
					try{
						aZipFile = new ZipFile(fileOrDir);
				        Enumeration<? extends ZipEntry> entries = aZipFile.entries();
				        while(entries.hasMoreElements()) {
				            ZipEntry entry = entries.nextElement();
				            if(!entry.isDirectory()){
				               if(StringUtil.endsIgnoreCaseWith(entry.getName(), zfile)){
				            	   files.add(aZipFile.getName()+"!"+entry.getName());
				            	   // Stops scanning this archive at its first matching entry,
				            	   // whatever onlyFirst says.
				            	   return;
				               }
				            }
				        }
					}catch(Exception ex){
						// unreadable archives are skipped
					}finally{
						// Also runs after the early return above, so the archive is closed in
						// every case; a close failure here reaches the outer IOException handler.
						if(aZipFile != null){
							aZipFile.close();
						}
					}
				}
			}else if(fileOrDir.isDirectory()){
				File[] subFDs = fileOrDir.listFiles();
				for(int i = 0; i < subFDs.length; i++){
					findClassInDir(subFDs[i], cfile, zfile, onlyFirst, files);
					// With onlyFirst, the walk ends as soon as files is non-empty, and this counts
					// entries that were already in the list before the call.
					if( onlyFirst && (files.size() > 0)){
						return;
					}
				}
			}
		}catch(IOException ex){
			ex.printStackTrace();
		}
     
  }

	/**
	 * Depth-first collection of canonical paths. The suffix test is case-sensitive, and a file
	 * whose canonical path cannot be resolved is skipped silently.
	 */
	private   void listFilesRecursivelyInDir(File fileOrDir,List<String> files,String fileType) {
		if(!fileOrDir.exists()){
			return;
		}
		if(fileOrDir.isFile() && ((fileType == null) || fileOrDir.getName().endsWith(fileType) ) ){
			try{
			  String c14nPath = fileOrDir.getCanonicalPath();
	      files.add(c14nPath);
			}catch(IOException ex){
			}
		}else if(fileOrDir.isDirectory()){
			File[] subFDs = fileOrDir.listFiles();
			for(int i = 0; i < subFDs.length; i++){
				listFilesRecursivelyInDir(subFDs[i], files, fileType);
			}
		}
  }
  
  /**
   * read files from jar
   * @param jarFile
   * @return
   * @throws IOException
   */
  public static List <String> readFilesFromJar(File jarFile ) throws IOException {
  	List <String> ret = new ArrayList<String>();
  	// Returns every non-directory entry name in archive order. Directory entries are recognised by
  	// their trailing slash, and names are interned.
  	JarFile sourceJar = new JarFile(jarFile);
  	JarEntry nextEntry;
  	try {
  		Enumeration<JarEntry> entries = sourceJar.entries();
  		while (entries.hasMoreElements()) {
  			nextEntry = entries.nextElement();
  			String entryName = nextEntry.getName().intern();
  			if ( entryName.endsWith("/")) continue;  // skip directory entries
  			ret.add(entryName);
  		}
  	} finally {
  		sourceJar.close();
  	}
  	return ret;
  }

    /**
     * list all files of a JAR/ZIP/DIR
     * @param name
     * the JAR/ZIP file path or other file path
     * @param files
     * files must be an empty List<String>
     * @return
     */
	public static boolean listContainer(String name,List<String> files){
	  // An empty list guarantees the result holds only this container's entries, which the
	  // directory branch then rewrites in place.
	  if( (files == null) || (files.size() > 0)){
		throw new  IllegalArgumentException("the second parameter must is an empty List<String>, not null!");
	  }
	  File file = new File(name);
	  if(file.exists() && file.canRead()){
          try {
              // Puts the container on the context class loader before listing, so the returned
              // classes can be loaded afterwards; its boolean result does not affect the listing.
              ClassUtil.addURL2CurrentClassLoader(file.toURI().toURL(), true);
          } catch (MalformedURLException e) {
            throw new SCJException("container ["+name+"] can not add to system classpath)", e);
          }
		  // Any readable file is opened as a zip or jar whatever its extension, and its entries
		  // come back as stored, e.g. com/oracle/A.class.
		  if(file.isFile()){
	         ZipFile zipFile = null; 
			 try{
				  zipFile = new ZipFile(file);
				  listFilesInArchive(zipFile, files);
				  
			  }catch(Exception ex){
				throw new SCJException("container ["+name+"] can not open(shold be directory, jar or zip)", ex);
			 }finally{
			      if(zipFile != null){
				    try { zipFile.close(); } catch (IOException ignored) {}
			      }
			 }
		  
		  }else if(file.isDirectory()){
			  FileUtil fu = new FileUtil();
			  // Collects canonical .class paths and then cuts them relative to the canonical
			  // directory, e.g. base /a/b and /a/b/c/D.class give c/D.class.
			  fu.listFilesRecursivelyInDir(file, files, ".class");
              try {
                  chg2RelativePath(file.getCanonicalPath(),files);
              } catch (IOException ignored) {}
		  }else{
			throw new SCJException("container ["+name+"] can not open(shold be directory, jar or zip)");
		  }
	  }else {
		throw new SCJException("container ["+name+"] does not exist or can not read");
	  }
      
	  return true;
	}

    /**
     * change path to relative path(based on the input parameter)
     * 
     * @param c14nBaseDir as E:\d1\d2 and given path as E:\d1\d2\d3\d4 relative d3\d4 will be returned
     * @param files
     */
    public static void chg2RelativePath(String c14nBaseDir, List<String> files){
        // Drops the base plus exactly one separator character from each path that starts with it
        // and leaves other paths unchanged, so the base is expected without a trailing separator.
        int bLen = c14nBaseDir.length();
        for(int i = 0 ; i < files.size() ; i++ ){
            String path = files.get(i);
            if( path.startsWith(c14nBaseDir) ){
                files.set(i, path.substring(bLen +1));
            }
        }
    }

    public static void copyFile(File  srF, File dtF) {
        try (InputStream in = new FileInputStream(srF);
             OutputStream out = new FileOutputStream(dtF)) {

            // Copies in 1024-byte chunks and overwrites any existing dtF; the try-with-resources
            // block closes both streams.
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            System.out.println("File copied.");
        } catch (FileNotFoundException ex) {
            // Both a missing source and an unwritable target arrive here as FileNotFoundException.
            throw new SCJException(ex.getMessage() + " in the specified directory.", ex);
        } catch (IOException e) {
            throw new SCJException(e.getMessage(), e);
        }
    }

    public static void  writeFile(File f, String content) {
        if(f == null){
            return;
        }
        try{
            // Creates parent directories only when the file does not exist yet; an existing file
            // is truncated and rewritten.
            if(!f.exists()){
                 f.getAbsoluteFile().getParentFile().mkdirs();
            }
            try (FileOutputStream fos = new FileOutputStream(f)) {
                // Encodes with the platform default charset. A null content fails here and is
                // wrapped in SCJException like any I/O error.
                fos.write(content.getBytes());
            }
        }catch(Exception e){
            throw new SCJException("Failed to write file:"+f,e);
        }
    }

    public static List<String> readLinesFromTxtFile(File file){
    	// Never returns null: a null, missing, non-file or unreadable input gives an empty list.
    	List<String> rtn = new ArrayList<String>();
    	if(file == null){
    		return rtn;
    	}
    	if(file.exists() && file.isFile() && file.canRead()){
        DataInputStream in = null;
        try{
            FileInputStream fstream = new FileInputStream(file);
            in = new DataInputStream(fstream);
            // Reads with the platform default charset, one list element per line, without its line
            // terminator.
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String strLine;
      		while ((strLine = br.readLine()) != null)   {
      			rtn.add(strLine);
      	   }
        }catch(Exception e){
            // On a read error, the lines read so far are still returned.
            System.err.println("Error: can not read classes recording file:"+ file.getAbsolutePath());
        }finally{
            if(in != null){
                // Closing the outer stream also closes the FileInputStream beneath it.
                try { in.close(); } catch (IOException ignored) {}
            }
        }	
    	}
        return rtn;
    }

}
