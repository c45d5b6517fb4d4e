/*
 * Thread that raises the frame's modulestatus to at least 8, then calls DoStop(1), silently
 * ignoring any exception.
 */
package quarivia;

public class FtpDownThread extends Thread {

	QuariVia frame = null;
	
	public FtpDownThread(QuariVia e)
	{
		frame = e; 
	}
	
    public void run() 
    {
        try
        {
	    	Environment.initThread();
	    	this.setName("FTPDown");

if (frame.modulestatus<8) frame.modulestatus=8;

	    	frame.DoStop(1);
        }
        catch (Throwable tx) {
         }
    }
    
}
