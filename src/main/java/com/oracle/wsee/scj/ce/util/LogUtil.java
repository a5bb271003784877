/*
 * Prints messages tagged with their level to standard output and drops any below the fixed INFO
 * threshold. It also keeps a separate text buffer. Each class gets its own instance, but the
 * threshold and the buffer are static, so all loggers share them.
 */
package com.oracle.wsee.scj.ce.util;

public class LogUtil {
	private boolean verbose = false;
    private String className;
    enum LogLevel{
    	DEBUG(0),
    	INFO(1),
    	WARNING(2),
    	ERROR(3),
    	FATAL(4);
    	
    	private final int level;   

        LogLevel(int level) {
        	this.level = level;
        }        
        public int value() { return level; } 
    }
    
    /**
     * With the threshold fixed at INFO, debug calls never print.
     */
    private static final LogLevel LEVEL = LogLevel.INFO;
    
    private static StringBuffer logBuffer = new StringBuffer();
    
    private LogUtil( Class aClass ,boolean verbose) {
        className = aClass.getName();
        this.verbose = verbose;
    }

    public static LogUtil getLogger( Class aclass) {
        // Always non-verbose, so loggers made here never print the class-name prefix.
        return new LogUtil(aclass,false);
    }
    
    
    /**
     * print the message (and any extra objects) when the level is at least LEVEL
     * @param level
     * @param msg
     * @param objects
     */
    private void smartPrint(LogLevel level, String msg,Object... objects) {
    	if( level.value() >= LEVEL.value()){
    		System.out.print("[" + level.toString() + "]");
    		if(verbose){
                System.out.print(className+":");
    		}
    		System.out.println(msg);

    		// A call with no extra arguments still passes an empty array, so a blank line follows
    		// every message. Throwables print their stack trace to standard error, and other
    		// objects are printed back to back.
    		if ( objects != null) {
    			for (Object o : objects) {
    				if (o instanceof Throwable) {
    					((Throwable) o).printStackTrace();
    				}
    				else {
    					System.out.print(o);
    				}
    			}
    			System.out.println();
    		}
    	}
    }
    
    public void debug(String msg,Object... objects){
           smartPrint(LogLevel.DEBUG,msg,objects);
    }
    
    public void info(String msg,Object... objects){
           smartPrint(LogLevel.INFO,msg,objects);
    }
    
    public void error(String msg,Object... objects){
           smartPrint(LogLevel.ERROR,msg,objects);
    }
    
    public void warning(String msg,Object... objects){
          smartPrint(LogLevel.WARNING,msg,objects);
    }
    
    public void fatal(String msg,Object... objects){
           smartPrint(LogLevel.FATAL,msg,objects);
    }
    
    
    public void buffer(String msg){
          // Takes the class lock, the same lock the static synchronized initBuffer uses.
          synchronized (LogUtil.class) {
              logBuffer.append(className).append(":").append(msg).append("\n");
          }
     }
    public static synchronized void initBuffer(){
          logBuffer.setLength(0);
     }
    public static String getBufferString(){
	      return logBuffer.toString();
     }
}
