/*
 * Static, process-wide logging filtered by severity. Each public method compares the shared level
 * with its own constant and, if allowed, passes the message to log. log adds a prefix of level
 * name, milliseconds, thread name and "srtp" to the message. It then hands the result to the
 * installed SrtpLogger, creating the console default on first use.
 */
package srtp;

/**
 *  The SrtpLog class provides a framework for logging output with different severity
 *  levels.  The client may define an instance of the SrtpLogger interface that does, say,
 *  write to a log file.  Or you can just use the simple text default logger. 
 */

public class SrtpLog {
	/**
	 * A higher number means more output; 9 is above every other constant, so every message passes.
	 */
	public static final int LEVEL_ALL 		= 9;
	public static final int LEVEL_VERBOSE 	= 5;
	public static final int LEVEL_DEBUG 	= 4;
	public static final int LEVEL_INFO 		= 3;
	public static final int LEVEL_WARN 		= 2;
	public static final int LEVEL_ERROR 	= 1;
	public static int callCount = 0;
	/**
	 * Starts at ERROR, so only error() produces output until setLevel raises the level.
	 */
	private static int level = LEVEL_ERROR;
	private static SrtpLogger loggerI =  null;
	/**
	 * Indexed by the level constants, so index 0 is never reached from log.
	 */
	private static String[] levelNames = new String[]{"NONE", "ERROR", "WARN", "INFO", "DEBUG", "VERB"};
	
	/**
	 * Every severity prints the same way to standard output; only the level name in the message
	 * tells them apart.
	 */
	private static SrtpLogger createDefaultLogger() {
		return new SrtpLogger() {
			public void error( String s ) {
				java.lang.System.out.println("[srtp] " + s );
			}
			public void warn( String s ) {
				java.lang.System.out.println("[srtp] " + s );
			}
			public void info( String s ) {
				java.lang.System.out.println("[srtp] " + s );
			}
			public void verbose( String s ) {
				java.lang.System.out.println("[srtp] " + s );
			}
			public void debug( String s ) {
				java.lang.System.out.println("[srtp] " + s );
			}
		};
	}
	
	
	private SrtpLog() {}	
	public static void setLevel( int new_level ) {
		level = new_level;
	}
	
	public static void setLogger(SrtpLogger L) {
		loggerI = L;
	}
	
	public static int getLevel() {
		return level;
	}
	
	public static void error(String message) {
		if (level >= LEVEL_ERROR) {
			log(LEVEL_ERROR, message);
		}
	}
	public static void warn(String message) {
		if (level >= LEVEL_WARN) {
			log(LEVEL_WARN, message);
		}
	}
	public static void info(String message) {
		if (level >= LEVEL_INFO) {
			log(LEVEL_INFO, message);
		}
	}    
	public static void debug(String message) {
		if (level >= LEVEL_DEBUG) {
			log(LEVEL_DEBUG, message);
		}
	}   
	public static void verbose(String message) {
		if (level >= LEVEL_VERBOSE) {
			log(LEVEL_VERBOSE, message);
		}
	}  
	public static void printCallStack() {
		new Exception("Called From").printStackTrace();
	}
	
	private static void log(int type, String message) {
		// Created lazily, so calling setLogger before the first message means the default is never
		// built; setLogger(null) brings it back on the next message.
		if (loggerI == null) {
			loggerI = createDefaultLogger();
		}
		String typeStr = "";
		// Keeps the array index within 1 to 5; any other type gets an empty name.
		if (type > 0 && type <= LEVEL_VERBOSE)
			typeStr = levelNames[type];
		
		String logMessage = typeStr + ": " + 
			System.currentTimeMillis() + " " +
			Thread.currentThread().getName() + "-> " +
			"srtp " +
			message;
		// A type outside 1 to 5 matches no case, so nothing is written.
		switch( type ) {
			case LEVEL_ERROR : loggerI.error(logMessage ); break;
			case LEVEL_WARN  : loggerI.warn(logMessage ); break;
			case LEVEL_INFO  : loggerI.info(logMessage ); break;
			case LEVEL_DEBUG : loggerI.debug(logMessage ); break;
			case LEVEL_VERBOSE : loggerI.verbose(logMessage ); break;
		}
	}
}
