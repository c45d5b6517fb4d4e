/*
 * Loads a native media library on a background thread and wraps its recording, playback, Speex
 * processing, UPnP and device-list calls in guarded instance methods. The constructor starts the
 * thread only while the static loadLevel is below 1, and run calls load. load tries the system
 * library path, local file paths and a cached or downloaded copy, in an order chosen by
 * host.mediaWebLoad. On success, GInit and GetVersion raise status to 3, or to 4 for version 2 or
 * newer. Every wrapper checks status first and returns a neutral value until its level is reached;
 * native calls are serialized on lock, and failures feed the ConfigStore failure counters that
 * isLinkGood reads.
 */
package quarivia;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class Mediaench extends Thread
{
	/**
	 * Supplies logging, paths, file helpers, byte and string conversion and the failure counters;
	 * only log checks it for null.
	 */
	ConfigStore host = null;
	
	/**
	 * Shared by all instances: shutdown sets it, which ends the idle loop in run and stops
	 * loadFromWeb before it goes to the network.
	 */
	static volatile boolean stopRequested = false;
	/**
	 * Static twin of status, read by isLoaded, isLinkGood and the constructor, so it reflects the
	 * last load by any instance.
	 */
	static int loadLevel = 0;			
	/**
	 * Per-instance level that every wrapper checks, so a second instance stays disabled until its
	 * own load runs even when loadLevel is already 3 or 4.
	 */
	int status = 0;
	/**
	 * Set from the constructor's salt and built into the versioned cache file name in loadFromWeb,
	 * so a different salt makes a separate cached copy.
	 */
	int cacheSeed = 0;
	/**
	 * Guards every native call made by the wrappers; load and shutdown synchronize on the instance
	 * instead.
	 */
	public Object lock = null;
	/**
	 * Stays 0 until GetVersion succeeds; the UPnP, comm-device and device-list wrappers also need
	 * 5 or more.
	 */
	int version = 0;
	
	// status levels: 0 not started, 1 loading or stopped, 2 load failed, 3 loaded and initialized, 4 loaded with version 2 or newer
	
	// --- REVEAL INTERFACE TO C++ DLL ---
	public native static int GInit( int multi, int pri );
	/**
	 * These natives bind only after a successful library load; before that, a call throws
	 * UnsatisfiedLinkError, which is why callers gate on status.
	 */
	public native static int GDestroy( int multi );
	public native static int GetVersion( int multi );
	public native static int GDisableCommDevice( int multi );
	public native static int GUPNP( int multi, int min, int max );
	public native static int GGetUPNPExtIp( int multi, byte[] wk );
	public native static int GMizuSpeexInit( int multi, int sr, int chan, int enh, int ec_len, int nr, float volume, int vad, int agc );
	public native static int GMizuSpeexDestroy( int spx );
	public native static int GMizuSpeexProcess( int spx, byte[] wk1_cap, int wk1_cap_len, byte[] wk2_play, int wk2_play_len );
	public native static int GAudioCheckVolume( int multi );
	public native static int GAudioRecInit( int multi, byte[] wk, int wk_len, int mix, int magic );
	public native static int GAudioRecOpen( int multi );
	public native static int GAudioRecClose( int multi );
	public native static int GAudioRecRead( int multi, byte[] wk, int wk_start, int wk_cnt );
	public native static int GAudioRecDevList( int multi, byte[] wk, int wk_size );
	public native static int GAudioPlayInit( int multi, byte[] wk, int wk_len, int sr, int ds );
	public native static int GAudioPlayOpen( int multi );
	public native static int GAudioPlayClose( int multi );
	public native static int GAudioPlayWrite( int multi, byte[] wk, int wk_len );
	public native static int GAudioPlayGetQueue( int multi );
	public native static int GAudioPlayDevList( int multi, byte[] wk, int wk_size );

	// --- USE DLL INTERFACE TO C++ ---
	// - public //
	// -- ALIVE module
	public int disableCommDevice(int multi)  { try { if (status<4) return(0); if (version<5) return(0);  synchronized(lock) { return( GDisableCommDevice(multi) ); } } catch (Throwable t) { host.logException(3,"mediaench.DisableCommDevice",t); return(0); } }
	// -- UPNP module
	public int upnp(int multi, int min, int max)  { try { if (status<4) return(0); if (version<5) return(0);  synchronized(lock) { return( GUPNP(multi,min,max) ); } } catch (Throwable t) { host.logException(3,"mediaench.GUPNP",t); return(0); } }
	/**
	 * The library writes the address text into a 90-byte buffer and returns its byte count. A
	 * result of 0 or less, a version below 5, status below 4 or any exception all give an empty
	 * string.
	 */
	public String getUpnpExtIp(int multi)
	{
		try
		{
			if (status<4) return("");
			if (version<5) return("");
			int rs=0;
			byte wk[]=new byte[90];
			synchronized(lock) { rs=GGetUPNPExtIp(multi,wk); }
			if (rs<=0) return("");
			String ip = host.bytesToString(wk, 0, rs);
			if (ip==null) return("");
			return(ip);
		} catch (Throwable t) { host.logException(3,"mediaench.GetUPNPExtIp",t); return(""); }
	}
	// -- SPEEX module
	public int speexInit(int sr, int chan, int enh, int ec_len, int nr, int ec, float volume, int vad, int agc)  { if (status<3) return(0);  synchronized(lock) { return( GMizuSpeexInit(0,sr,chan,enh,ec>0 ? ec_len : 0,nr,volume,vad,agc) ); } }
	/**
	 * Like speexInit above, the Speex wrappers need only status 3, so a library reporting version
	 * 1 can still run them. They have no try block, so exceptions reach the caller. speexInit
	 * passes ec_len only when ec is positive and 0 otherwise.
	 */
	public int speexDestroy(int spx)  { if (status<3) return(0);  synchronized(lock) { return( GMizuSpeexDestroy(spx) ); } }
	public int speexProcess(int spx, byte[] wk1_cap, int wk1_cap_len, byte[] wk2_play, int wk2_play_len)  { if (status<3) return(0);  synchronized(lock) { return( GMizuSpeexProcess(spx,wk1_cap,wk1_cap_len,wk2_play,wk2_play_len) ); } }
	// -- RECORDER module
	public int audioRecInit(int multi, String wk, int mix, int magic)
	{
		// Not-ready returns -7 here, unlike the 0 used by the other recorder wrappers.
		if (status<4) return(-7);
		byte wkb[]=host.stringToBytes(wk,true); int rs=0;  synchronized(lock) { rs=GAudioRecInit(multi,wkb,wkb.length,mix,magic); }
		// A failed init adds 100 to recFailCount, which alone pushes it past the limit of 30 in
		// isLinkGood; one successful audioRecRead resets it to 0.
		if ((rs)<=0) host.recFailCount += 100;
		return(rs);
	}
	/**
	 * A failed open adds the same 100-point penalty as a failed init.
	 */
	public int audioRecOpen(int multi) { int rs=0;  if (status<4) return(0);  synchronized(lock) { rs=GAudioRecOpen(multi); } if (rs<=0) host.recFailCount += 100; return(rs); }
	public int audioRecClose(int multi)  { if (status<4) return(0);  synchronized(lock) { return( GAudioRecClose(multi) ); } }
	public int audioRecRead(int multi, byte[] wk, int wk_start, int wk_cnt)
	{
		try
		{
			if (status<4) return(0);
			if (wk==null) return(0);
			int rs=0;
			synchronized(lock) { rs=GAudioRecRead(multi,wk,wk_start,wk_cnt); }
			// Each read returning data clears the counter; each empty or failed read adds one. So
			// 31 reads in a row without data make isLinkGood false.
			if (rs>0) host.recFailCount=0; else host.recFailCount++; 
			return(rs);
		} catch (Throwable t) { host.logException(3,"mediaench.AudioRec_Read",t); return(0); }
	}
	public String audioRecDevList(int multi)
	{
		try
		{
			if (status<4) return("");  if (version<5) return("");
			int rs=0;
			// The buffer holds 9000 bytes but the library is given 8192 as its limit; the result
			// is the byte count passed to bytesToString.
			byte wk[]=new byte[9000];
			synchronized(lock) { rs=GAudioRecDevList(multi,wk,8192); }
			if (rs<=0) return("");
			String list = host.bytesToString(wk,0,rs);
			if (list==null) return("");
			return(list);
		} catch (Throwable t) { host.logException(3,"mediaench.AudioRecDevList",t); return(""); }
	}
	// -- PLAYER module
	public int audioPlayInit(int multi, String wk, int mix, int magic)
	{
		if (status<4) return(0);
		byte wkb[]=host.stringToBytes(wk,true); int rs=0;  synchronized(lock) { rs=GAudioPlayInit(multi,wkb,wkb.length,mix,magic); }
		// Playback failures add 100 to playFailCount, far past the limit of 5 in isLinkGood; the
		// next successful audioPlayWrite resets it.
		if ((rs)<=0) host.playFailCount += 100;
		return(rs);
	}
	public int audioPlayOpen(int multi) { int rs=0;  if (status<4) return(0); synchronized(lock) { rs=GAudioPlayOpen(multi); } if (rs<=0) host.playFailCount += 100; return(rs); }
	public int audioPlayClose(int multi)  { if (status<4) return(0);  synchronized(lock) { return( GAudioPlayClose(multi) ); } }
	public int audioPlayWrite(int multi, byte[] wk, int wk_len)
	{
		try
		{
			if (status<4) return(0);
			// Writes must be 1 to 2999 bytes. For example, wk_len 3000 is logged and returns 0
			// without touching playFailCount.
			if (wk_len<1 || wk_len>=3000) { log(5, "ERROR, audio write buffer size is " + ConfigStore.intToString(wk_len)); return(0); }
			int rs=0;
			synchronized(lock) { rs=GAudioPlayWrite(multi,wk,wk_len); }
			// Six failed writes in a row bring playFailCount to 6, above the limit of 5 in
			// isLinkGood.
			if (rs>0) host.playFailCount=0; else host.playFailCount++; 
			return(rs);
		} catch (Throwable t) { host.logException(3,"mediaench.AudioPlay_Write",t); return(0); }
	}
	public int audioPlayGetQueue(int multi)
	{
		try
		{
			// Returns -1 when not ready or on an exception, which keeps it apart from any
			// non-negative result of the library.
			if (status<4) return(-1);  synchronized(lock) { return( GAudioPlayGetQueue(multi) ); }
		} catch (Throwable t) {  host.logException(3,"mediaench.AudioPlay_GetQueue",t); return(-1); }
	}
	public String audioPlayDevList(int multi)
	{
		try
		{
			if (status<4) return("");  if (version<5) return("");
			int rs=0;
			byte wk[]=new byte[9000];
			synchronized(lock) { rs=GAudioPlayDevList(multi,wk,8192); }
			if (rs<=0) return("");
			String list = host.bytesToString(wk,0,rs);
			if (list==null) return("");
			return(list);
		} catch (Throwable t) { host.logException(3,"mediaench.AudioPlayDevList",t); return(""); }
	}
	// - internal //
	private void log(int level, String message) { if (host==null) return; if (level>1) if (level>host.logLevel) return; if (level<2 && host.logLevel<=5) host.putToLog(level,message); else host.putToLog(level,message + " [mediaench]"); }
	/**
	 * The thread starts only when start is true and no instance has begun loading (loadLevel below
	 * 1). Otherwise the instance keeps status 0 until load is called on it.
	 */
	public Mediaench(ConfigStore h, int salt, boolean start)
	{
		try
		{
			host=h;
			if (cacheSeed<0) cacheSeed=0;
			cacheSeed=salt;
			lock = new Object();
			if (loadLevel<1 && start) this.start();
		} catch (Throwable t) { host.logException(3,"mediaench.ctor",t); }
	}
	// true once the library is loaded and initialized
	static boolean isLoaded()
	{
		// True for level 3 (initialized) and level 4 (version 2 or newer).
		if (loadLevel >= 3) return(true);
		return(false);
	}
	// true when the error counters are low and the media mode allows the library
	static boolean isLinkGood()
	{
		// Any link error, more than 30 recorder failures, more than 5 player failures, or
		// mediaMode below 1 rules the library out. mediaMode 2 or more accepts it whatever
		// loadLevel is, while mediaMode 1 needs loadLevel 4.
		if (ConfigStore.linkErrorCount>0 || ConfigStore.recFailCount>30 || ConfigStore.playFailCount>5 || ConfigStore.mediaMode<1) return(false);
		if (ConfigStore.mediaMode>1) return(true);
		if (loadLevel == 4)
			return(true);
		return(false);
	}
	/**
	 * Static, so the check runs at most once per process. The flag is set before the status test,
	 * so an early call made before loading finishes uses up the one attempt.
	 */
	static boolean volumeChecked = false;
	public void checkVolume()
	{
		try
		{
			if (volumeChecked) return;
			volumeChecked = true;
			if (status<4) return;
			if (ConfigStore.checkVolumeSettings<1) return;
			GAudioCheckVolume(0);
			return;
		}
		catch (Throwable t) {  }
	}
	boolean loadLibrary(String libName)
	{
		// Resolves the name through java.library.path; failures are logged only when logLevel is
		// above 3.
		try { System.loadLibrary(libName); return(true); } catch (Throwable t) { if (host.logLevel>3) host.logException(3,"loadlib from local",t); }
		return(false);
	}
	boolean loadLibraryFromLocalPath(String libName)
	{
		try
		{
			String codeBase=host.getCodeBase(); if (codeBase.length()>1) { if (codeBase.indexOf("file:")==0) { codeBase=codeBase.substring(6); for(int xl=0;xl<6 && codeBase.length()>0;xl++) { if (codeBase.charAt(0)!='/' && codeBase.charAt(0)!='\\') break; codeBase=codeBase.substring(1); } } else if (codeBase.indexOf("http")==0) codeBase=""; else { if (codeBase.charAt(1)!=':' && host.isWindows()) codeBase=""; } } else codeBase="";
			if (codeBase.length()>0)
			{
				// Slashes become host.fileSeparator, then the mapped library file is tried
				// directly in the code base and then in its native subdirectory.
				codeBase=host.replaceText(codeBase,"/",host.fileSeparator,true);
				log(5,"EVENT,checking exact file path " + codeBase);
				String lib = codeBase + System.mapLibraryName(libName);
				if (host.fileExists(lib, 50000))
				{
					try { System.load(lib); return(true); } catch (Throwable t) { }
				}
				lib = codeBase + "native" + host.fileSeparator + System.mapLibraryName(libName);
				if (host.fileExists(lib, 50000))
				{
					try { System.load(lib); return(true); } catch (Throwable t) { }
				}
			}
			// Next tries the working directory, adding a trailing separator when it lacks one.
			String dir = host.getSystemProperty("user.dir");
			if (dir.length()>0) if (dir.charAt(dir.length()-1)!=host.fileSeparator.charAt(0)) dir=dir+host.fileSeparator;
			String lib = dir + System.mapLibraryName(libName);

			if (dir.length()>0 && host.fileExists(lib, 50000))
			{
				log(6,"EVENT,checking exact file path b " + lib);
				try { System.load(lib); return(true); } catch (Throwable t) { }
			}
			log(6,"EVENT,checking exact system file path b");
			// The last attempt passes the bare mapped file name; any failure is swallowed and
			// false is returned.
			lib = System.mapLibraryName(libName);
			try { System.load(lib); return(true); } catch (Throwable t) { }
			return(false);
		}
		catch (Throwable t) { if (host.logLevel>3) host.logException(3,"loadlib from local exact path",t); return(false); }
	}
	/**
	 * Runs at most one load per instance. Status 3 or more returns true at once; status 1 or 2
	 * (loading, stopped or failed) returns false with no retry. wm records the step reached and is
	 * appended to logged exceptions.
	 */
	public synchronized boolean load()
	{
		int wm=0;
		try
		{
			boolean rs=false;
			wm=1;
			if ((status>=3)) return(true);
			if ((status>=1)) return(false);
			loadLevel = 1;
			status = 1;
			// When native loading is not allowed, the load is marked failed and mediaMode 0 keeps
			// isLinkGood false.
			if (!host.canLoadNative()) { wm=2; loadLevel = 2; status = 2; ConfigStore.mediaMode=0; return(false); }
			wm=3;
			String libName = "mediaench";
			// A JVM that is not 32-bit loads the x64 variant of the library name.
			if (!host.is32Bit()) libName="mediaenchx64";
	
			rs=false;

			// With web loading on, the web copy comes first and System.loadLibrary is the
			// fallback. Otherwise the system path, then local paths, then the web are tried in
			// turn.
			if (host.isTrue(host.mediaWebLoad))
			{
				wm=4;
				log(5,"EVENT,mediaench and aec load from web " + (host.mediaWebLoad));
				rs=loadFromWeb(libName);
				if (!rs)
				{
					log(5,"EVENT,mediaench and aec load from web failed. load from local...");
					if (loadLibrary(libName))
						rs=true;
					else
					{
						log(5,"EVENT,mediaench and aec load from local failed");
						loadLevel = 2;
						status = 2;	
					}
				}
			}
			else
			{
				wm=5;
				log(5,"EVENT,mediaench and aec load from system " + libName);
				if (loadLibrary(libName))
				{
					rs=true;
					log(5,"EVENT,mediaench and aec load from system finished");
				}
				else
				{
					log(5,"EVENT,mediaench and aec load from system failed. load from local path...");
					if (loadLibraryFromLocalPath(libName))
					{
						rs=true;
					}
					else
					{
						log(5,"EVENT,mediaench and aec load from local failed. load from web...");
						rs=loadFromWeb(libName);
						if (!rs)
						{
							log(5,"EVENT,mediaench and aec load from web failed");
							loadLevel = 2;
							status = 2;
						}
					}
				}
			}
			wm=6;
			// Status becomes 3 right after GInit. If GetVersion then throws, the library stays at
			// level 3 with version 0; if GInit throws, status stays 1 and load returns false.
			if (rs)
			{
				try
				{
					wm=7;
					GInit(0,host.logLevel);
					loadLevel = 3;
					status = 3;
					wm=8;
					version=GetVersion(0);
					// For example, version 1 stays at level 3 (Speex only), while versions 2 to 4
					// reach level 4 but still fail the version 5 checks.
					if (version>=2)
					{
						wm=9;
						loadLevel = 4;
						status = 4;
						log(5,"EVENT,mediaench v4 found " + ConfigStore.intToString(version));
					}
				}
				catch (Throwable t) { host.logException(3,"mediaench.initlib " + ConfigStore.intToString(wm),t); }
			}
			else
			{
				// When every load path fails, media mode is switched off as well.
				ConfigStore.mediaMode=0;
			}
			if (status<=2) return(false);
			return(true);
		}
		catch (Throwable t)
		{
			// Any unexpected exception marks the load as failed and disables media mode.
			host.logException(3,"mediaench.loadlib " + ConfigStore.intToString(wm),t);
			loadLevel = 2;
			status = 2;	
			ConfigStore.mediaMode=0;
		}
		return(false);
	}
	/**
	 * Tries two cached files in the cache directory before downloading: a versioned name and a
	 * plain name. A download is saved under the plain name, copied to the versioned name and
	 * loaded from there, or else loaded from the plain copy.
	 */
	private boolean loadFromWeb(String libName)
	{
		int wm=0;
		String wok1 = "";
		try
		{
			log(5,"EVENT,mediaench load from web starting...");
			wm=1;
			String w=libName;
			String wfile="";
			// The download file name is the library name plus mediaEncHext when set, otherwise the
			// platform library extension.
			if ((host.mediaEncHext.length())>0) wfile=libName+"."+host.mediaEncHext; else wfile=libName+"."+host.getLibExtension();
			String wfile2=w;
			// Names with no "64" after their first character get an x32 suffix. For example,
			// mediaench becomes mediaenchx32, while mediaenchx64 keeps its name.
			if (wfile.indexOf("64")<1) wfile2+="x32";
			String wfile3=wfile2+"."+host.getLibExtension();
			wok1 = host.cacheDir;
			// An empty cache directory falls back to the user directory, which is created if
			// needed.
			if (wok1.length()<1) { wok1=host.userDirectory; new File(wok1).mkdirs(); }
			if (wok1.length()>0) { if (wok1.charAt(wok1.length()-1)!=host.fileSeparator.charAt(0)) wok1=wok1+host.fileSeparator; }
			String wok2=w; if (wfile.indexOf("64")<1) wok2+="x32";
			// Joins the base name, the text of host.buildVersion and of cacheSeed, and the
			// extension, so each build and seed gets its own cached file.
			wok2=wok2+(ConfigStore.intToString(host.buildVersion))+(ConfigStore.intToString(cacheSeed))+"."+host.getLibExtension();
			log(5,"EVENT,mediaench load from web checking file cache1 " + wok1+wok2);
			if (host.fileExists(wok1+wok2, 50000) && !host.isBadFile(wok1+wok2)) 
			{
				try { log(5,"EVENT,mediaench load from web load from file cache1 " + wok1+wok2); System.load(wok1+wok2); log(5,"EVENT,mediaench loaded1 from " + wok1+wok2); return(true); } catch (Throwable t) { host.logException(3,"loadlib0 from "+wok1+wok2,t); }
			}
			log(5,"EVENT,mediaench load from web checking file cache2 " + wok1+wfile3);
			if (host.fileExists(wok1+wfile3, 50000) && !host.isBadFile(wok1+wfile3))
			{
				log(5,"EVENT,mediaench load from web copy file cache2 " + wok1+wfile3);
				// A plain cached copy is first copied to the versioned name and loaded from there;
				// if the copy or that load fails, the plain file is loaded directly.
				if (host.copyFile(wok1+wfile3,wok1+wok2))
				{
					try { log(5,"EVENT,mediaench load from web load file cache2 " + wok1+wfile3); System.load(wok1+wok2); log(5,"EVENT,mediaench loaded2 from " + wok1+wok2); return(true); } catch (Throwable t) { host.logException(3,"loadlib1 from "+wok1+wok2,t); }
				}
				try { log(5,"EVENT,mediaench load from web load file cache3 " + wok1+wfile3); System.load(wok1+wfile3); log(5,"EVENT,mediaench loaded3 from " + wok1+wfile3); return(true); } catch (Throwable t) { host.logException(3,"loadlib2 from "+wok1+wfile3,t); }
			}
			if (stopRequested) return(false);
			wm=2;
			log(5,"EVENT,mediaench load from web 3");

			wm=510;
			w=host.getCodeBase();
			log(5,"EVENT,mediaench load from web4  " + w + " (" + wfile + ")");
			// An empty or file-based code base switches to host.downloadBaseUrl. A backslash is
			// appended only when the base has no slash and contains a backslash after its first
			// character; otherwise a slash is added.
			if (w.length()<1 || w.indexOf("file")==0) w=host.downloadBaseUrl+"/";
			if (w.length()>0) if (w.charAt(w.length()-1)!='/') { if (w.indexOf("/")<0 && w.indexOf("\\")>0) w+="\\"; else w+="/"; }
			String wurl = w + wfile;

			wm=511;
			URL u = host.toUrl(wurl);
			URLConnection c = null; 
			InputStream is = null;
			if (u!=null) { c = u.openConnection(); wm=512; }
			if (c!=null)
			{
				// Connect waits up to 6 seconds and reads up to 14 seconds.
				c.setConnectTimeout(6000); 
				c.setReadTimeout(14000);
				wm=513;
				log(5,"EVENT,mediaench load from web5 " + wurl);		
	
				try
				{
					wm=514;
					is = c.getInputStream(); 
				}
				catch (Throwable t) { host.logException(3,"loadlib from "+wurl,t); }
			}
			wm=515;
			// fall back to the secondary download server
			if (is==null && host.fallbackDownload>0 && !stopRequested)
			{
				log(5,"EVENT,mediaench load from web6");
				wm=516;
				w=host.fallbackServer + "/F";
				wurl=w + "/" + wfile;
				URL url = new URL( wurl );
				wm=517;
				URLConnection http = url.openConnection();
				http.setConnectTimeout(6000); 
				http.setReadTimeout(14000); 
				wm=518;
				is = http.getInputStream();
			}
			wm=519;
			// With no stream from either source, the method gives up with a warning.
			if (is==null) { log(3,"WARNING,cannot download " + wurl); return(false); }
			log(5,"EVENT,mediaench download from " + wurl);
			wm=520;
			DataInputStream in = new DataInputStream( new BufferedInputStream(is) );
			log(5,"EVENT,mediaench load from web6");
			wm=3;
			int l;
			// The download overwrites the plain cache file, so the next start finds it in the
			// second cache check.
			File f = new File(wok1+wfile3);
			wm=4;
			OutputStream out = new FileOutputStream(f);
			wm=5;
			byte buf[] = new byte[1024];
			// Copies in 1024-byte chunks until read returns -1 or 0; the finally block closes all
			// three streams even after a failed write.
			try { while ((l = in.read(buf))>0) out.write(buf, 0, l); }
			finally { try { wm=6; in.close(); is.close(); wm=66; out.close(); } catch (Throwable t) { } }

			wm=7;
			log(5,"EVENT,mediaench load from web7 from " + wok1+wfile3 + " to " + wok1+wok2);
			// Same order as the cache path: versioned copy first, then the plain file itself.
			if (host.copyFile(wok1+wfile3,wok1+wok2))
			{
				try { log(5,"EVENT,mediaench load from web8"); System.load(wok1+wok2); log(5,"EVENT,mediaench loaded5 from " + wok1+wok2); return(true); } catch (Throwable t) { host.logException(3,"loadlib5 from "+wok1+wok2,t); }
			}
			try { log(5,"EVENT,mediaench load from web9"); System.load(wok1+wfile3); log(5,"EVENT,mediaench loaded6 from " + wok1+wfile3); return(true); }
			catch (Throwable t)
			{
				host.logException(3,"loadlib6 from "+wok1+wfile3,t);
				log(5,"EVENT,mediaench load from web ready");
				wm=77;
				return(false);
			}
		}
		catch (Throwable t)
		{
			// Outer failures are logged only above log level 3, with the cache directory and wm
			// step.
			if (host.logLevel>3) host.logException(3,"loadlib from " + wok1 + " (" + ConfigStore.intToString(wm)+")",t);
			return(false);
		}
	}
	/**
	 * Loads the library on this thread, calls threadEnd, then sleeps in 100 ms steps until
	 * stopRequested, so the thread lives until shutdown.
	 */
	public void run() 
	{
		try
		{
			try
			{
				host.threadStart("mediaench1");
				log(5,"EVENT,mediaench thread start");
				Environment.initThread();
				load();
				log(5,"EVENT,mediaench thread stop");
			}
			catch (Throwable t) { host.logException(3,"mediaench.run",t); }
			try
			{
				host.threadEnd("mediaench122");
				while (!stopRequested)
				{
					sleep(100);
				}
			}
			catch (Throwable t) { }
		}
		catch (Throwable t) { ConfigStore.logFatal("FATALCATCH: gf45t44"); }
	}
	/**
	 * Sets the shared stop flag, which ends every instance's idle loop and aborts pending
	 * downloads. It calls GDestroy only when loadLevel shows an initialized library, then drops
	 * both levels to 1, so wrappers return their not-ready values and load refuses to run again.
	 */
	public synchronized void shutdown()
	{
		try
		{
			stopRequested=true;
			if (isLoaded()) 
			{
				GDestroy(0);
			}
			loadLevel = 1;
			status = 1;
		} catch (Throwable t) { }
	}
}
