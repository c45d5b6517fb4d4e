package srtp;

/**
 *  The SrtpLog class provides a framework for logging debugging output with different severity
 *  levels.  The client may define an instance of the {@link SrtpLogger} interface that does, say,
 *  write to a log file.  Or you can just use the simple text default logger. 
 */

public interface SrtpLogger {
	/**
	 * Each method gets a message that SrtpLog has already prefixed with level name, time and
	 * thread.
	 */
	public void error( String s );
	public void warn( String s );
	public void info( String s );
	public void verbose( String s );
	public void debug( String s );
}
