/*
 * Wraps the native Opus codec through JNI, with each instance acting as either an encoder or a
 * decoder. init copies settings from a ConfigStore and starts the object as a thread. run then
 * loads the native library from the system path, a cache directory, a download or fixed paths,
 * under a lock held by the context, creates the codec, and polls every 200 ms for a reinit
 * request. encodeFrame and decodeFrame run on the caller's thread, work only once state reaches 4,
 * and count failures in errorCount, which sets needsReinit so the codec thread recreates the
 * codec. destroy frees the native handles and ends the polling loop.
 */
package org.jitsi.impl.neomedia.codec.audio.opus;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import quarivia.ConfigStore;

// JNI wrapper around the native Opus codec; the native library is loaded and the codec created on its own thread
public class Opus extends Thread {
	/**
	 * Bandwidth codes stored in bandwidth and returned by encoder_get_bandwidth; createCodec also
	 * accepts 0 to 4 as shorthand for these five, in order.
	 */
	public static final int BANDWIDTH_NARROWBAND          = 1101;
	public static final int BANDWIDTH_MEDIUMBAND          = 1102;
	public static final int BANDWIDTH_WIDEBAND            = 1103;
	public static final int BANDWIDTH_SUPERWIDEBAND       = 1104;
	public static final int BANDWIDTH_FULLBAND            = 1105;
	public static final int UNSET = 0;
	public static final int AUTO = -1000; // used when auto mode selected
	public static final int INVALID_PACKET = -4; /*!< Invalid packet */
	/**
	 * Upper bound in bytes passed to encode for the output packet, 4 * 319 = 1276, so dst given to
	 * encodeFrame must hold at least this many bytes.
	 */
	public static final int MAX_PACKET_SIZE = 4 * 319;
	   
   /**
    * Native decoder handle, 0 when there is none; only the decoder side sets it, and destroy
    * zeroes it before freeing.
    */
   private long decoderHandle = 0;
   public int channels = 1;
   private long reserved;
   private boolean isOpen = false;
   public int decodeCount = 0;
   private byte[] buffer = null;
   private int bufferLength = 0;
   /**
    * Native encoder handle, 0 when no encoder exists; createCodec frees any old one before
    * replacing it.
    */
   private long encoderHandle = 0;
   private double frameDurationMs = 20;
   private int frameSize = 1;
   private int bitrate;
   private boolean enabled;
   private boolean verbose;
   private int bandwidth;

   /**
    * Shared configuration and logging object, set by init and used by every method, so init must
    * run before anything else.
    */
   ConfigStore context = null;
   
   int complexity = 10;
   int inbandFec = 0;
   
   boolean terminated = false;
   public boolean autoTerminate = false;
   
   /**
    * Progress of the codec thread; encodeFrame and decodeFrame do nothing unless it is 4.
    */
   private int state = 0;
   // 1: initializing
   // 2: init thread
   // 3: library loaded
   // 4: encoder/decoder created
   // 5: destroyed
   // -1: load failed
   public boolean isEncoder = false;
   
   /**
    * These defaults are overwritten by init from codec_mode and the context settings before the
    * codec is created.
    */
   public int sampleRate = 48000;
   public int bandwidthSetting = -1;
   /**
    * Target bitrate; createCodec multiplies values under 1000 by 1000 and passes larger ones
    * through unchanged as bit/s.
    */
   public int bitrateKbits = 32;
   public int dtxEnabled = 0;
   
   /**
    * -1 leaves the codec's VBR setting untouched, because createCodec only calls encoder_set_vbr
    * for values of 0 or more.
    */
   public int vbr = -1;
   
   public int packetLossPerc = 0;

   /**
    * Set by encodeFrame or decodeFrame after repeated failures; the run loop picks it up within
    * 200 ms and recreates the codec.
    */
   boolean needsReinit = false;
   /**
    * Number of recreate attempts so far; retryInit stops trying once it passes 10.
    */
   int initAttempts = 0;
   
   /**
    * Failed encode or decode calls in a row, reset by any success or by retryInit.
    */
   int errorCount = 0;
    
   /**
    * Only marks the instance as initializing; init must be called to configure it and start the
    * thread.
    */
   public Opus() {
      state = 1;
   }
   
   public static native int   encoder_get_size           ( int channels );
   public static native long   encoder_create             ( int Fs, int channels);
   public static native void    encoder_destroy            ( long encHandle );
   public static native int   encoder_set_bitrate        ( long encHandle, int value );
   public static native int   encoder_get_bitrate        ( long encHandle );
   public static native int   encoder_set_bandwidth      ( long encHandle, int value );
   public static native int   encoder_get_bandwidth      ( long encHandle );
   public static native int   encoder_set_vbr            ( long encHandle, int value );
   public static native int   encoder_get_vbr            ( long encHandle );
   public static native int   encoder_set_vbr_constraint ( long encHandle, int value );
   public static native int   encoder_get_vbr_constraint ( long encHandle );
   public static native int   encoder_set_complexity     ( long encHandle, int value );
   public static native int   encoder_set_inband_fec     ( long encHandle, int value );
   public static native int   encoder_set_force_channels ( long encHandle, int value );
   public static native int   encoder_set_dtx            ( long encHandle, int value );
   public static native int   encoder_get_dtx            ( long encHandle );
   public static native int   encoder_set_packet_loss_perc ( long encHandle, int value );
   public static native int   encoder_set_max_bandwidth  ( long encHandle, int Value );
   
   public static native int   encode      				 ( long encHandle, byte[] pcm, int pcmOffset, int frameSize, byte[] data, int maxDataBytes );
   
   public static native int   decoder_get_size           ( int channels );
   public static native long   decoder_create             ( int Fs, int channels );
   public static native void    decoder_destroy            ( long decHandle );
   
   public static native int   decode      				 ( 
		   long decHandle, 
		   byte[] data, int dataOffset, int len, 
		   byte[] pcm, int frameSize, int decodeFEC );
   
   public static native int   packet_get_bandwidth ( byte[] data, int dataOffset );
   public static native int   packet_get_nb_channels ( byte[] data, int dataOffset );
   public static native int   packet_get_nb_frames ( byte[] data, int dataOffset, int dataLen );
   
   public static native int   decoder_get_nb_samples ( long decHandle, byte[] data, int dataOffset, int dataLen );
   
	/**
	 * Loads the library and creates the codec, returning true only when state reaches 4. Any
	 * failure sets opusInitFailed on the context, so every later initialize on that context,
	 * including other instances sharing it, skips the load and fails at once.
	 */
	private boolean initialize() {
		try {
		   boolean result = false;
			try {
				state = 2;
				context.log(5, "EVENT,opus thread started");
				if (context.opusInitFailed) {
					context.log(5, "WARNING,skip opus because init failed before");
				}
				else {
					// Records when the first load began; the value is left alone if another load
					// already set it.
					if (context.codecLoadStart==0L) context.codecLoadStart = context.now();
					// The lock belongs to the context, so instances sharing that context load the
					// library and create codecs one at a time.
					synchronized (context.nativeLoadLock) {
						if (loadNativeLibrary()) {
							state = 3;
							context.codecLoadState = 2;
							if (createCodec())
								state = 4;
							else
								state = -1;
						}
						else {
							state = -1;
						}
					}
					// Clears the start time once loading ends, except when it holds 0 or 1.
					if (context.codecLoadStart != 0L && context.codecLoadStart != 1L)
						context.codecLoadStart = 0L;
				}
				// Reached whether loading was skipped, failed or succeeded; only state 4 counts as
				// success.
				if (state != 4) {
					context.log(5, "WARNING,opus init failed");
					context.opusInitFailed = true;
				}
				context.log(5, "EVENT,opus thread init finished");				
				result = (state == 4);
				return result;
			} catch (Throwable e) {
				// Errors escaping the load or create steps end up here, mark init as failed for
				// the context, and make the method return false.
				context.opusInitFailed = true;
				context.logException(3, "opus.run", e);
			}
			return result;
		} catch (Exception e) {
			ConfigStore.logFatal("FATALCATCH: ggcr");
		}
		return false;
	}
	
	/**
	 * Recreates the codec after too many errors, at most 10 times per instance; later requests are
	 * ignored. errorCount and needsReinit are cleared even when the new attempt fails, so another
	 * run of errors is needed before the next try.
	 */
	private void retryInit() {
		initAttempts++;
		if (initAttempts > 10) {
			// stop retrying
			return;
		}
		initialize();
		errorCount = 0;
		needsReinit = false;
	}

	/**
	 * Codec thread body: initializes once, then idles until destroy sets terminated, handling
	 * reinit requests in between. Priority stays low while idle and is raised to normal only while
	 * a retry runs.
	 */
	@Override
	public void run() {
		try {
			try {
				initialize();
				try {
					this.setPriority(Thread.MIN_PRIORITY);
				} catch (Exception e1) {
				}
				// With autoTerminate the codec is torn down right after initializing, and the loop
				// below never runs.
				if (autoTerminate) {
					context.log(5, "EVENT,opus thread autoterminated");
					destroy();
					terminated = true;
				}
				// terminated is set by destroy, which can be called from another thread; the loop
				// notices within one 200 ms sleep.
				while (!terminated) {
					// too many encode/decode errors: recreate the codec
					if (needsReinit) {
						// Cleared here as well as in retryInit, because retryInit returns early
						// without clearing it once the attempt limit is passed.
						needsReinit = false;
							try {
								this.setPriority(Thread.NORM_PRIORITY);
							} catch (Exception e) {
							}
							retryInit();
							try {
								this.setPriority(Thread.MIN_PRIORITY);
							} catch (Exception e) {
							}
					}
					context.sleep( 200L );
				}
			} catch (Exception e) {
				context.opusInitFailed = true;
				context.logException(3, "opus.run", e);
			}
			// Native handles are always freed when the loop ends or an exception escapes it; if
			// destroy already ran, this call finds the handles zero and frees nothing.
			try {
				context.log(5, "EVENT,opus thread terminated");
				destroy();
				terminated = true;
			} catch (Exception e2) {
			}
		} catch (Exception e) {
			ConfigStore.logFatal("FATALCATCH: ggcr");
		}
		
	}
	
	/**
	 * Finds, or downloads and caches, the native library file and loads it with System.load. The
	 * order is: the numbered copy, then the default-named file (copied to the numbered name
	 * first), then a download from the code base, then a download from downloadBaseUrl. id tracks
	 * the stage reached and is logged if an exception stops the method; the method returns false
	 * if every step fails.
	 */
	boolean loadFromWeb(String libname) {
		int id = 0;
		String loadPath = "";
		try {
			context.log(5, "EVENT,opus load from web starting...");
			id = 1;
			// nameOS is the file requested from the server and may use the configured opusExt;
			// nameDef is the local name with the platform default extension. With an empty opusExt
			// the two names are the same.
			String nameOS = libname;
			if (context.opusExt.length() > 0) nameOS += "." + context.opusExt; else nameOS += "." + context.getDefaultLibExtension();
			String nameDef = libname + "." +  context.getDefaultLibExtension();
			loadPath = context.cacheDir; // empty means the user directory
			if (loadPath.length() < 1) {
				loadPath = context.userDirectory;
				// The directory must exist because the downloaded file is written here later.
				new java.io.File(loadPath).mkdirs();
			}
			if (!(loadPath.length()<1)) {
				// Ensures a trailing separator so file names can be appended directly.
				if (loadPath.charAt(loadPath.length() - 1) != context.fileSeparator.charAt(0)) loadPath += context.fileSeparator;
			}
			// rotating numbered copy (1..8) of the cached library
			context.nativeLibCopyIndex++;
			// The index lives on the context, so each call advances it, and 8 wraps back to 1.
			// This gives names such as opx641 through opx648 before the extension.
			if (context.nativeLibCopyIndex > 8) context.nativeLibCopyIndex = 1;
			String nameCopy = libname + context.intToString( context.nativeLibCopyIndex ) + "." +  context.getDefaultLibExtension();
			context.log(5, "EVENT,opus load from web checking file cache1 " + loadPath + nameCopy);
			// A cached numbered copy is loaded only if it exists and no process holds it; if
			// loading fails, the method falls through to the default-named file.
			if (context.fileExists((loadPath + nameCopy), 50000)) {
				if (context.isFileInUse( loadPath + nameCopy ) == false) {
					try {
						context.log(5, "EVENT,opus load from web load from file cache1 " + loadPath + nameCopy);
						System.load( loadPath + nameCopy );
						context.log(5, "EVENT,opus loaded1 from " + loadPath + nameCopy);
						return true;
					} catch (Throwable ea2) {
						context.logThrowable(3, "opusloadlib0 from " + loadPath + nameCopy, ea2);
					}
				}
			}
			context.log(5, "EVENT,opus load from web checking file cache2 " + loadPath + nameDef);
			if (context.fileExists((loadPath + nameDef), 50000)) {
				if (context.isFileInUse( loadPath + nameDef ) == false) {
					context.log(5, "EVENT,opus load from web copy file cache2 " + loadPath + nameDef);
					// The default-named file is copied to the numbered name and the copy is
					// loaded; if copying or loading fails, the default-named file itself is
					// loaded.
					if (context.copyFile( loadPath + nameDef, loadPath + nameCopy )) {
						
						try {
							context.log(5, "EVENT,opus load from web load file cache2 " + loadPath + nameDef);
							System.load( loadPath + nameCopy );
							context.log(5, "EVENT,opus loaded2 from " + loadPath + nameCopy);
							return true;
						} catch (Throwable ea2) {
							context.logThrowable(3, "loadlib1 from " + loadPath + nameCopy, ea2);
						}
					}
					try {
						context.log(5, "EVENT,opus load from web load file cache3 " + loadPath + nameDef);
						System.load( loadPath + nameDef);
						context.log(5, "EVENT,opus loaded3 from " + loadPath + nameDef);
						return true;
					} catch (Throwable ea2) {
						context.logThrowable(3, "loadlib2 from " + loadPath + nameDef, ea2);
					}
				}
			}
			id = 2;
			context.log(5, "EVENT,opus load from web 3");
			id = 510;
			String basepath = context.getCodeBase();
			context.log(5, "EVENT,opus load from web4  " + basepath);
			
			// An empty code base, or one starting with file, is replaced by downloadBaseUrl for
			// the download.
			if ((basepath.length() < 1) || (basepath.indexOf("file") == 0)) 
				basepath = context.downloadBaseUrl + "/";
			

			if (basepath.length() > 0) {
				// Adds the slash needed before the file name is appended.
				if (basepath.charAt(basepath.length()-1) != '/' ) basepath += "/";
			}
			String url = basepath + nameOS;
			id = 511;
			URL u = new URL( url);
			URLConnection urlC = u.openConnection();
			id = 512;
			// Caps the wait at 6 s to connect and 14 s per read, so an unresponsive server cannot
			// stall the codec thread indefinitely.
			urlC.setConnectTimeout(6000);
			urlC.setReadTimeout(14000);
			id = 513;
		    context.log(5, "EVENT,opus load from web5");
		    InputStream content = null; 
		    try {
		    	id = 514;
		    	content = urlC.getInputStream(); 
		    }
			catch (Exception ef) {
				// A failed request leaves content null and triggers the fallback below instead of
				// ending the method.
				context.logThrowable(3, "loadlib from " + url, ef);
			}
			id = 515;
			// retry from the default download location
		    if (content == null && url.indexOf("codec-mirror.example") < 1) {
			    // Reached only when the first request failed and the mirror host string does not
			    // appear after the URL's first character. Unlike the first attempt, a failure here
			    // throws and ends the method through the outer catch.
			    context.log(5, "EVENT,opus load from web6");
			    id = 516;
			    u = null;
			    urlC = null;
			    content = null;
				basepath = context.downloadBaseUrl;
				url = basepath + "/" + nameOS;
				 u = new URL( url);
				 id = 517;
				 urlC = u.openConnection();
				 urlC.setConnectTimeout(6000);
				 urlC.setReadTimeout(14000);
				 id = 518;
			     content = urlC.getInputStream(); 
		    }
			id = 519;
		    // content is null only if the first request failed and the fallback was skipped.
		    if (content == null) {
				context.log(3, "WARNING,opus cannot download " + url);
				return false;
		    }
		    context.log(5, "EVENT,opus download from " + url);
			
			id = 520;
			final java.io.DataInputStream stream = new java.io.DataInputStream(new java.io.BufferedInputStream(content));
			
		    context.log(5, "EVENT,opus load from web6");
			
			id = 3;
			// The download is written under the default name, replacing any earlier file with that
			// name.
			java.io.File f = new java.io.File(loadPath + nameDef);
			id = 4;
			java.io.OutputStream out = new java.io.FileOutputStream(f);
			id = 5;
			final byte[] buffer = new byte[1024];
			int count = 0;
			try {
				// Copies in 1 KB chunks until read reports the end of the stream.
				while ((count = stream.read(buffer)) > 0) {
					out.write(buffer, 0, count);
				}
			} finally {
				// Streams are closed even if writing fails, and errors from closing are ignored.
				try {
					id = 6;
					stream.close();
					content.close();
					id = 66;
					out.close();
				} catch (Exception exc) {
				}
			}
			id = 7;
			context.log(5, "EVENT,opus load from web7 from " + loadPath + nameDef + " to " + loadPath + nameCopy);
			// Same load order as for a cached file: the numbered copy first, the default-named
			// file second.
			if ( context.copyFile( loadPath + nameDef, loadPath + nameCopy ) ) {
				try {
					context.log(5, "EVENT,opus load from web8");
					System.load( loadPath + nameCopy );
					context.log(5, "EVENT,opus loaded5 from " + loadPath + nameCopy);
					return true;
				} catch (Throwable ea2) {
					context.logThrowable(3, "loadlib5 from " + loadPath + nameCopy, ea2);
				}
			}
			try {
				context.log(5, "EVENT,opus load from web9");
				System.load( loadPath + nameDef );
				context.log(5, "EVENT,opus loaded6 from " + loadPath + nameDef);
				return true;
			} catch (Throwable ea2) {
				context.logThrowable(3, "opusloadlib6 from " + loadPath + nameDef, ea2);
			}
			context.log(5, "EVENT,opus load from web ready");
			id = 77;
		}
		catch (Exception ec) {
			// Logged only at log levels above 3; the stage in id shows how far the method got.
			if (context.logLevel > 3) context.logThrowable(3, "loadlib from " + loadPath + " (" + context.intToString(id) + ")", ec);
			return false;
		}
		return false;
	}
	
	/**
	 * Loads by short name through System.loadLibrary, which searches java.library.path and maps
	 * the name to the platform file name. Returns false on any failure, including
	 * UnsatisfiedLinkError.
	 */
	boolean loadLocalLibrary(String name) {
		try {
			System.loadLibrary(name);
			return true;
		}
		catch (Throwable t2) {
			if (context.logLevel > 3) context.logThrowable(3, "loadlib from local", t2);
		}
		return false;
	}
	/**
	 * Tries fixed locations with System.load: the code base directory and its native subdirectory,
	 * then the working directory, then the bare mapped file name. Each try is skipped if the file
	 * is missing, and a load error moves on to the next one.
	 */
	boolean loadFromExactPath(String name) {
		try {
			String codeBase = context.getCodeBase();
			if (codeBase.length() > 1) {
				// A file: code base has its first six characters removed, one starting with a
				// colon is used as it is, and any other value disables the code base tries.
				if (codeBase.indexOf("file:") == 0) {
					codeBase = codeBase.substring(6);
				}
				else {
					if (codeBase.charAt(0) != ':')
						codeBase = "";
				}
			}
			else
				codeBase = "";
			if (codeBase.length() > 0) {
				// Turns URL slashes into the platform separator before file paths are built.
				String p = context.replaceAll(codeBase, "/", context.fileSeparator, true);
				context.log(5, "EVENT,checking exact file path " + p);
				// mapLibraryName adds the platform prefix and suffix, so on Linux opx64 becomes
				// libopx64.so.
				String fname = p + System.mapLibraryName(name);
				if (context.fileExists(fname, 50000)) {
					try {
						System.load(fname);
						return true;
					}
					catch (Throwable t2) {
					}
				}
				fname = p + "native" + context.fileSeparator + System.mapLibraryName(name);
				if (context.fileExists(fname, 50000)) {
					try {
						System.load(fname);
						return true;
					}
					catch (Throwable t2) {
					}
				}
				
			}
			// user.dir is the JVM working directory; a trailing separator is added if missing.
			String workDir = context.getSystemProperty("user.dir");
			if (workDir.length() > 0)
				if (!(workDir.charAt( workDir.length() - 1) == context.fileSeparator.charAt(0))) workDir += context.fileSeparator;
			String sf = workDir + System.mapLibraryName(name);
	          if (workDir.length()>0) {
	        	  if (context.fileExists(sf, 50000)) {
					try {
						System.load(sf);
						return true;
					}
					catch (Throwable t2) {
					}
	        	  }
	          }
	          try {
	        	  // Last resort: the bare mapped name, with no directory.
	        	  System.load(System.mapLibraryName(name));
	        	  return true;
	          }
	          catch (Throwable t2) {
	          }
		}
		catch (Throwable t) {
			if (context.logLevel > 3) context.logThrowable(3, "loadlib from local exact path", t);
		}
		return false;

	}
	
	/**
	 * Picks the library name from the JVM word size and the Mac setting, then tries the load
	 * sources in an order that depends on webLibSource. A load that succeeds but took more than 10
	 * s is still reported as a failure, which makes initialize mark Opus as failed for the
	 * context.
	 */
	boolean loadNativeLibrary() {
		int id = 0;
		try {
			context.log(5, "EVENT,opus instance initx");
			id = 1;
			if (context.opusInitFailed) return false;
			
			if (ConfigStore.verboseSdkLog) {
				if (context.isMac())
					context.log(5, "EVENT,ismac: yes");
				else
					context.log(5, "EVENT,ismac: no");
				if (context.opusOnMac32bit)
					context.log(5, "EVENT,use32bitjnlib: yes");
				else
					context.log(5, "EVENT,use32bitjnlib: no");
			}
			
				// A 32-bit JVM, or a Mac with opusOnMac32bit set, gets opx32; every other case
				// gets opx64.
				String libname = "op";
				if (context.is32BitJvm() || (context.isMac() && context.opusOnMac32bit))
					libname += "x32";
				else
					libname += "x64";

			id = 2;
			long st = context.now();
			// With a web source set, the web is tried first and the system path second; otherwise
			// the order is system path, web, fixed paths.
			if (context.webLibSource.length() > 0) {
				context.log(5, "EVENT,opus load from web " + context.webLibSource);
				if (loadFromWeb( libname ) || loadLocalLibrary( libname )) {
					// ok
				}
				else {
					context.log(5, "EVENT,opus  load from web failed");
					return false;
				}
			}
			else {
				context.log(5, "EVENT,opus load from system " + libname);			
				if (loadLocalLibrary( libname )) {
					// ok
				}
				else if (loadFromWeb( libname )) {
					// ok
				}
				else if (loadFromExactPath( libname )) {
					// yes
				}
				else {
					context.log(5, "EVENT,opus load from system finished");
					return false;
				}
			}

			// The library stays loaded in the JVM even when this branch returns false.
			if (context.now() - st > 10000L) { // 10s, consider as failed
				id = 3456;
				context.log(5, "WARNING,opus download took too much time to complete " + ConfigStore.longToString( context.now() - st ));
				return false;
			}
			id = 3;
			context.log(5, "EVENT,opus load ready");
			return true;
		} catch (Exception e) {
			if (context.logLevel > 3) context.logException(3, "opus Load " + context.intToString(id), e);
		}
		return false;
	}
	
	/**
	 * Configures the instance for encoding or decoding and starts its codec thread; call it once,
	 * since a Thread can only be started once. Settings are applied in layers: codec_mode
	 * defaults, then the low CPU reduction, then every context value of 0 or more replaces its
	 * default. For example, codec_mode -1012 with lowCpuMode set and opusComplexity at -1 gives
	 * 24000 Hz, 20 kbit/s and complexity 8.
	 */
	public void init(ConfigStore _context, boolean encoderMode, int codec_mode) {
		try {
			context = _context;
			
			isEncoder = encoderMode;
			if (isEncoder)
				context.log(5, "EVENT,opus encoder preinit " + context.intToString(codec_mode));
			else
				context.log(5, "EVENT,opus decorder preinit " + context.intToString(codec_mode));
			
			// Any codec_mode other than the three listed gets the 16000 Hz wideband defaults.
			switch (codec_mode) {
				case -109:
					sampleRate = 8000;
					bitrateKbits = 10;
					complexity = 6; 
					bandwidthSetting = BANDWIDTH_NARROWBAND;
					inbandFec = 0;
					break;
				case -1013: 
					sampleRate = 48000;
					complexity = 10;
					bitrateKbits = 40;
					bandwidthSetting = BANDWIDTH_FULLBAND;
					inbandFec = 1;
					break;		
				case -1012: 
					sampleRate = 24000;
					complexity = 10;
					bitrateKbits = 20;
					bandwidthSetting = BANDWIDTH_SUPERWIDEBAND;
					inbandFec = 1;
					break;		
				default:
					sampleRate = 16000;
					complexity = 8;
					bitrateKbits = 20;
					bandwidthSetting = BANDWIDTH_WIDEBAND;
					inbandFec = 1;
					break;
			}
			if (ConfigStore.lowCpuMode) complexity -= 2;
			
			// Auto bandwidth can still be overridden by an explicit opusBandwidth below.
			if (context.opusAutoBiw > 0)
				bandwidthSetting = AUTO;
				
			// configured values override the codec mode defaults
			if (context.opusFec >= 0)
				inbandFec = context.opusFec;
			
			if (context.opusDtx >= 0) 
				dtxEnabled = context.opusDtx;
			
			if (context.opusVbr >= 0) 
				vbr = context.opusVbr;
			
			if (context.opusSampleRate >= 0)
				sampleRate = context.opusSampleRate;
			
			
			if (context.opusBitrate >= 0)
				bitrateKbits = context.opusBitrate;
			
			if (context.opusBandwidth >= 0)
				bandwidthSetting = context.opusBandwidth;
			
			if (context.opusLoss >= 0)
				packetLossPerc = context.opusLoss;
			
			if (context.opusComplexity >= 0)
				complexity = context.opusComplexity;
			
			// Runs run on a new thread; until that thread reaches state 4, encodeFrame and
			// decodeFrame return 0.
			start();
	
		}
		catch (Exception e) {
			// A failure here also blocks Opus for every later instance that shares the context.
			context.opusInitFailed = true;
			context.logException(3, "opus.init", e);
		}
	}
	
	/**
	 * Creates only the encoder or only the decoder, depending on isEncoder, and frees any previous
	 * handle first so retries do not leak it. Returns false if the native create call returns 0 or
	 * anything throws.
	 */
	boolean createCodec() {
		try {
			context.log(5, "EVENT, opus initialising");
			if (isEncoder) {
				if (encoderHandle != 0L) encoder_destroy(encoderHandle);
				encoderHandle = encoder_create(sampleRate, channels);
				if (encoderHandle == 0L) return false;
	
				String bws = "auto";
				bandwidth = AUTO;
				// Accepts either an index from 0 to 4 or a BANDWIDTH_ constant; any other value,
				// AUTO included, leaves bandwidth as AUTO.
				switch (bandwidthSetting) {
				case 0: case BANDWIDTH_NARROWBAND:
					bandwidth = BANDWIDTH_NARROWBAND;
					bws = "NARROWBAND";
					break;
				case 1: case BANDWIDTH_MEDIUMBAND:
					bandwidth = BANDWIDTH_MEDIUMBAND;
					bws = "MEDIUMBAND";
					break;
				case 2: case BANDWIDTH_WIDEBAND:
					bandwidth = BANDWIDTH_WIDEBAND;
					bws = "WIDEBAND";
					break;
				case 3: case BANDWIDTH_SUPERWIDEBAND:
					bandwidth = BANDWIDTH_SUPERWIDEBAND;
					bws = "SUPERWIDEBAND";
					break;
				case 4: case BANDWIDTH_FULLBAND:
					bandwidth = BANDWIDTH_FULLBAND;
					bws = "FULLBAND";
					break;
				}
				encoder_set_bandwidth( encoderHandle, bandwidth );
				
				bitrate = bitrateKbits; // in kbit/s
				// Values below 1000 are scaled up as kbit/s, and the result is clamped to
				// 500..512000 bit/s. For example, 32 gives 32000, 0 gives 500, and 600 gives
				// 600000, which is clamped to 512000.
				if (bitrate < 1000) bitrate *= 1000;
				if (bitrate< 500) bitrate = 500;
				if (bitrate> 512000) bitrate = 512000;
				int br = bitrate;
				// With opusAutoBiw at 2 or more and no explicit bitrate, the encoder keeps its own
				// default bitrate; br is set to -9 only so the log shows this.
				if (context.opusAutoBiw >= 2 && context.opusBitrate <= 0) {
					br = -9;
				}
				else
					encoder_set_bitrate( encoderHandle, bitrate );
				
				encoder_set_complexity(encoderHandle, complexity);
				encoder_set_inband_fec(encoderHandle, inbandFec);
				encoder_set_packet_loss_perc(encoderHandle, packetLossPerc);
				
				encoder_set_dtx(encoderHandle, dtxEnabled );
				if (vbr >= 0) {
					encoder_set_vbr(encoderHandle, vbr);
				}
				
				
				// Reads the bandwidth back from the encoder so the log shows both the requested
				// and the reported value.
				int act_bw = encoder_get_bandwidth( encoderHandle );
				String abws = "AUTO";
				switch (act_bw) {
				case BANDWIDTH_NARROWBAND:
					abws = "NARROWBAND";
					break;
				case BANDWIDTH_MEDIUMBAND:
					abws = "MEDIUMBAND";
					break;
				case BANDWIDTH_WIDEBAND:
					abws = "WIDEBAND";
					break;
				case BANDWIDTH_SUPERWIDEBAND:
					abws = "SUPERWIDEBAND";
					break;
				case BANDWIDTH_FULLBAND:
					abws = "FULLBAND";
					break;
				}
				String bw_info = "";
				if (ConfigStore.verboseSdkLog) bw_info = ", VBR: " + context.intToString(vbr) + ", DTX: " + context.intToString(dtxEnabled) + ", FEC: " + context.intToString(inbandFec) + ", packetloss: " + context.intToString(packetLossPerc) + ", complexity: " + context.intToString(complexity) + ", bitrate: " + context.intToString(br);
				context.log(5, "EVENT, opus encoder init with samplerate: " + context.intToString(sampleRate) + ",bandwidth: " + bws + " " + abws + ", kbits: " + context.intToString(bitrateKbits) +  bw_info);
			}
			else 
			{
				if (decoderHandle != 0L) decoder_destroy(decoderHandle);
				decoderHandle = decoder_create(sampleRate, channels);
				if (decoderHandle == 0L) return false;
				context.log(5, "EVENT, opus decoder init with samplerate: " + context.intToString(sampleRate) + ", channels: " + context.intToString(channels));
	
			}
			return true;
		}
		catch (Throwable e) {
			context.logException(3, "opus.InitInner", e);
		}
		return false;
	}
	
	
   
   /**
    * Encodes one frame of 16-bit PCM from the start of src into dst and returns the packet length
    * in bytes. It returns 0 when the codec is not ready, on invalid input or on error. More than
    * 10 failures in a row, thrown exceptions included, request a codec rebuild on the codec
    * thread.
    */
   public int encodeFrame(byte[] src, int elements, byte[] dst) {
		try {
			if (state != 4) return 0;
			
			if (elements < 1) {
				context.log(3, "ERROR,invalid opus packet length on encode " + context.intToString(elements));
				return 0;
			}
			if (encoderHandle == 0) return 0;

				// elements is a byte count of 16-bit samples
				int result = encode(encoderHandle, src, 0, elements/2, dst, MAX_PACKET_SIZE);
				if (result < 1) {
					errorCount++;
					if (errorCount > 10) {
						needsReinit = true;
					}
					context.log(5, "ERROR, opus encode error " + context.intToString(result) + " for " + context.intToString(elements) +" bytes");
					return 0;
				} 
				else {
					errorCount = 0;
				}
				return result;
		} catch (Exception ec) {
			context.logException(3, "opusencode", ec);
			errorCount++;
			if (errorCount > 10) {
				needsReinit = true;
			}
		}
		
	   return 0;
   }
   
   /**
    * Decodes one packet from the start of src into dst as 16-bit PCM and returns the number of
    * bytes written, or 0 when the codec is not ready or on failure. decodeFEC is passed to the
    * native decoder, and each successful call with it above 0 increments decodeCount.
    */
   public int decodeFrame(byte[] src, int elements, byte[] dst, int decodeFEC) {
		try {
			if (state != 4) return 0;
			if (elements < 1) {
				context.log(3, "ERROR,invalid opus packet length on decode " + context.intToString(elements));
				return 0;
			}
			if (decoderHandle == 0) return 0;
			// Asks the decoder how many samples the packet holds; that count is doubled before
			// being passed as the frame size.
			int len = decoder_get_nb_samples( decoderHandle, src, 0, elements );
					len = len * 2;
			int result = decode(decoderHandle, src, 0, elements, dst, len, decodeFEC);
			if (result > 0) {
				if (decodeFEC > 0) {
					decodeCount++;
				}
				errorCount = 0;
				// result is a sample count, and each 16-bit sample takes two bytes, so 320 samples
				// return 640.
				return (result * 2);
			} else {
				// A failed decode allows more than 15 failures in a row before requesting a
				// rebuild, while the exception path below uses 10.
				errorCount++;
				if (errorCount > 15) {
					needsReinit = true;
				}
				return 0;
			}
		} catch (Exception ee) {
			context.logException(3, "opusdecode", ee);
		}
		// Reached only after an exception, since every other path returns inside the try.
		errorCount++;
		if (errorCount > 10) {
			needsReinit = true;
		}
	   return 0;
   }
   
   /**
    * Frees both native handles and ends the codec thread's loop; it may be called from any thread
    * and more than once.
    */
   public void destroy() {
	   try {
		   context.log(5, "EVENT,opus destroy");
		   // Setting state first makes new encodeFrame and decodeFrame calls return 0 instead of
		   // using the handles.
		   state = 5;
		   
		   if (decoderHandle != 0L) {
			   // The field is zeroed before the native free, so a later check sees no handle
			   // rather than a freed one.
			   long hdl = decoderHandle;
			   decoderHandle = 0L;
			   decoder_destroy(hdl);
		   }
		   if (encoderHandle != 0L) {
			   long hdl = encoderHandle;
			   encoderHandle = 0L;
			   encoder_destroy(hdl); 
		   }
	       context.log(5, "EVENT,opus destroy finished");
	       terminated = true;
	   }
	   catch (Exception e) {
	       context.logException(5, "opus.Destroy" ,e);
	   }
   }
   
}
