package quarivia;

import java.io.File;
import java.net.URL;
import java.util.Hashtable;
import java.util.Locale;

// Applies settings to the phone applet at startup: sets up defaults, reads configuration
// from files, the command line and the document URL, and applies the settings.
public class SettingsApplier {

    QuariVia applet=null;
    ByteUtils config=null;

    public SettingsApplier(QuariVia applet, ByteUtils config) {
        this.applet=applet;
        this.config=config;
    }

    // -------------------------------------------------------------------
    // init() - set properties and initialize the applet
    // -------------------------------------------------------------------
    public void init() {
        // Each phase has its own catch, so a failure is logged with its phase tag and the later
        // phases still run. The order matters because initDefaults creates config when none was
        // given.
        try {
            initDefaults();
        }
        catch (Throwable e)
        {
            this.config.putToExceptionLog(5, "phone.OnInitInnn1",e);
        }

        try
        {
            applyStartupSettings();
        }
        catch (Throwable e)
        {
            this.config.putToExceptionLog(5, "phone.OnInitInnn2",e);
        }

        try
        {
            loadSettings();
        }
        catch (Throwable e)
        {
            this.config.putToExceptionLog(5, "phone.OnInitInnn3",e);
        }

        try
        {
            applyConfiguration();
        }
        catch (Throwable e)
        {
            this.config.putToExceptionLog(5, "phone.OnInitInnn4",e);
        }
        try
        {
            applyFurtherSettings();
        }
        catch (Throwable e)
        {
            this.config.putToExceptionLog(5, "phone.OnInitInnn5",e);
        }

                try
                {
                    applyMediaSettings();
                }
                catch (Throwable e)
                {
                    this.config.putToExceptionLog(5, "phone.OnInitInnn6",e);
                }

                try
                {
                    this.applySettings();
                }
                catch (Throwable e)
                {
                    this.config.putToExceptionLog(5, "phone.OnInitInnn7",e);
                }
    }

    private void initDefaults() {
        // skip if the module is already initializing or running

        if (applet.modulestatus>=1 && applet.modulestatus<10) return;
        applet.modulestatus=1;
        try {

            // Creates config when none was passed in and shares the instance with the applet as
            // common.
            if (this.config==null)
            {
                this.config=new ByteUtils();
                applet.common=this.config;
                this.config.attachApplet(applet);
                applet.PutToDebugLog(4,"EVENT,common initialized1");
            }
        } catch (Throwable e)
        {
            ByteUtils.logStaticError("ERROR: err424",e);
        }

        try {
            Environment.checkSupport();
        } catch (Throwable e)
        {
        }

        applet.PutToDebugLog(5,"EVENT,on init");


        try {
            // remember the system locale, then default to English

            if (applet.deflocale==null) applet.deflocale=Locale.getDefault();

            if (!ByteUtils.keepDefaultLocale && !ByteUtils.isEmbeddedMode)
            {
                Locale.setDefault(Locale.ENGLISH);
            }
        }catch (Throwable e)
        {
            this.config.putToExceptionLog(5, "phone.setlocaledef",e);
        }


        try {
             applet.blinkiglines =new int[6];
            for (int i=1;i<5;i++) applet.blinkiglines[i]=0;

        }
        catch (Throwable e)
        {
        }

        try
        {
            String fileName="";
            String fileContent="";
            // Search order: the bare name, then the name under the filesystem root, then
            // userDirectory, then baseDirectory when it differs from userDirectory. Only the first
            // match is read.
            if (this.config.fileExists(ByteUtils.cfgIniFileName)) {
                fileName=ByteUtils.cfgIniFileName;
            } else  if (this.config.fileExists(File.separator+ByteUtils.cfgIniFileName)) {
                fileName=File.separator+ByteUtils.cfgIniFileName;
            } else  if (this.config.userDirectory.length()>0 && this.config.fileExists(this.config.userDirectory + ByteUtils.cfgIniFileName)) {
                fileName=this.config.userDirectory + ByteUtils.cfgIniFileName;
            } else  if (this.config.baseDirectory.length()>0 && this.config.baseDirectory.equals(this.config.userDirectory)==false
                    && this.config.fileExists(this.config.baseDirectory+ByteUtils.cfgIniFileName)) {
                fileName=this.config.baseDirectory+ByteUtils.cfgIniFileName;
            }
            if (fileName.length()>0) {
                applet.PutToDebugLog(5,"EVENT,read config wpcfgini from " + fileName);
                fileContent=this.config.readFile(fileName);
                String currentstring="";
                String confFileName="";
                String confFileValue="";
                // The appended CRLF ends the last line, so the final entry is split off like the
                // others.
                String tempfilestr=fileContent+"\r\n";

                // At most 1000 lines are processed; any lines beyond that are ignored.
                for (int i=0;i<1000;i++)
                {
                    if (tempfilestr.length()<1)  break;
                    currentstring=this.config.substringBefore(tempfilestr,"\r\n",false);
                    tempfilestr=this.config.substringAfter(tempfilestr,"\r\n",false);

                    if (currentstring.length()>=3) {

                        String cparam="";
                        String cvalue="";
                        // '=' is tried before ':', so "a=b:c" yields name "a" and value "b:c".
                        // indexOf > 0 rejects a line that starts with the separator. A line with
                        // neither separator keeps an empty name and is skipped below.
                        if (currentstring.indexOf("=")>0) {
                            cparam=this.config.substringBefore(currentstring, "=",false);
                            cvalue=this.config.substringAfter(currentstring, "=",false);
                        } else if (currentstring.indexOf(":")>0) {
                            cparam=this.config.substringBefore(currentstring, ":",false);
                            cvalue=this.config.substringAfter(currentstring, ":",false);
                        }

                        cparam=cparam.trim();cvalue=cvalue.trim();
                        if (cparam.length()<1)  continue;
                        // An empty value is skipped, so a file line cannot set a parameter to an
                        // empty string.
                        if (cvalue.length()<1)  continue;
                        // Names starting with '#', '/' or '-' are comment lines. The test runs
                        // before the quotes are stripped, so a quoted name such as "\"#x\"" is
                        // still applied.
                        if (!(cparam.charAt(0)=='#' || cparam.charAt(0)=='/' || cparam.charAt(0)=='-'))
                        {
                            // Strips one pair of enclosing double quotes. Example: name = "John
                            // Doe" gives the value John Doe.
                            if (cvalue.length()>1 && cvalue.charAt(0)=='"' && cvalue.charAt(cvalue.length()-1)=='"')
                            {
                                cvalue=cvalue.substring(1,cvalue.length()-1).trim();
                            }
                            if (cparam.length()>1 && cparam.charAt(0)=='"' && cparam.charAt(cparam.length()-1)=='"')
                            {
                                cparam=cparam.substring(1,cparam.length()-1).trim();
                            }



                            String cvalueenc=this.config.prepareFileValue(cvalue);
                            this.config.storeFileParam(cparam, cvalueenc);
                            // The last argument tags the source: 1 for config files, 2 for the
                            // command line.
                            this.config.applyParam(cparam, cvalueenc,false,1);
                        }
                    }
                }
            }

        } catch (Throwable e)
        {
            this.config.putToExceptionLog(5, "phone.fileparams",e);
        }


        try
        {
            String fileName="";
            String fileContent="";
            // Same search order and parsing as the first file. This file is read after it, so for
            // a name present in both, its value is applied last.
            if (this.config.fileExists(ByteUtils.cfgIniSfFileName)) {
                fileName=ByteUtils.cfgIniSfFileName;
            } else  if (this.config.fileExists(File.separator+ByteUtils.cfgIniSfFileName)) {
                fileName=File.separator+ByteUtils.cfgIniSfFileName;
            } else  if (this.config.userDirectory.length()>0 && this.config.fileExists(this.config.userDirectory + ByteUtils.cfgIniSfFileName)) {
                fileName=this.config.userDirectory + ByteUtils.cfgIniSfFileName;
            } else  if (this.config.baseDirectory.length()>0 && this.config.baseDirectory.equals(this.config.userDirectory)==false
                    && this.config.fileExists(this.config.baseDirectory+ByteUtils.cfgIniSfFileName)) {
                fileName=this.config.baseDirectory+ByteUtils.cfgIniSfFileName;
            } else  if (this.config.fileExists(ByteUtils.cfgIniSfFileName)) {
                fileName=ByteUtils.cfgIniSfFileName;
            }
            if (fileName.length()>0) {
                applet.PutToDebugLog(5,"EVENT,read config wpcfginisf from " + fileName);

                fileContent=this.config.readFile(fileName);
                String currentstring="";
                String confFileName="";
                String confFileValue="";
                String tempfilestr=fileContent+"\r\n";

                for (int i=0;i<1000;i++)
                {
                    if (tempfilestr.length()<1)  break;
                    currentstring=this.config.substringBefore(tempfilestr,"\r\n",false);
                    tempfilestr=this.config.substringAfter(tempfilestr,"\r\n",false);

                    if (currentstring.length()>=3) {

                        String cparam="";
                        String cvalue="";
                        if (currentstring.indexOf("=")>0) {
                            cparam=this.config.substringBefore(currentstring, "=",false);
                            cvalue=this.config.substringAfter(currentstring, "=",false);
                        } else if (currentstring.indexOf(":")>0) {
                            cparam=this.config.substringBefore(currentstring, ":",false);
                            cvalue=this.config.substringAfter(currentstring, ":",false);
                        }

                        cparam=cparam.trim();cvalue=cvalue.trim();
                        if (cparam.length()<1)  continue;
                        if (cvalue.length()<1)  continue;
                        if (!(cparam.charAt(0)=='#' || cparam.charAt(0)=='/' || cparam.charAt(0)=='-'))
                        {
                            if (cvalue.length()>1 && cvalue.charAt(0)=='"' && cvalue.charAt(cvalue.length()-1)=='"')
                            {
                                cvalue=cvalue.substring(1,cvalue.length()-1).trim();
                            }
                            if (cparam.length()>1 && cparam.charAt(0)=='"' && cparam.charAt(cparam.length()-1)=='"')
                            {
                                cparam=cparam.substring(1,cparam.length()-1).trim();
                            }



                            String cvalueenc=this.config.prepareFileValue(cvalue);
                            this.config.storeFileParam(cparam, cvalueenc);
                            this.config.applyParam(cparam, cvalueenc,false,1);
                        }
                    }
                }

            }
        } catch (Throwable e)
        {
            this.config.putToExceptionLog(5, "phone.fileparams",e);
        }

        try
        {
            if (QuariVia.commandline.length()>0) {
                String currentstring="";
                String confFileName="";
                String confFileValue="";

                // Consumes the static QuariVia.commandline line by line, so a later run finds it
                // empty unless it held more than 1000 lines.
                for (int i=0;i<1000;i++)
                {
                    if (QuariVia.commandline.length()<1)  break;
                    currentstring=this.config.substringBefore(QuariVia.commandline,"\r\n",false);
                    QuariVia.commandline=this.config.substringAfter(QuariVia.commandline,"\r\n",false);

                    if (currentstring.length()>=3) {

                        String cparam="";
                        String cvalue="";
                        if (currentstring.indexOf("=")>0) {
                            cparam=this.config.substringBefore(currentstring, "=",false);
                            cvalue=this.config.substringAfter(currentstring, "=",false);
                        } else if (currentstring.indexOf(":")>0) {
                            cparam=this.config.substringBefore(currentstring, ":",false);
                            cvalue=this.config.substringAfter(currentstring, ":",false);
                        }

                        cparam=cparam.trim();cvalue=cvalue.trim();
                        if (cparam.length()<1)  continue;
                        if (cvalue.length()<1)  continue;
                        if (!(cparam.charAt(0)=='#' || cparam.charAt(0)=='/' || cparam.charAt(0)=='-'))
                        {
                            if (cvalue.length()>1 && cvalue.charAt(0)=='"' && cvalue.charAt(cvalue.length()-1)=='"')
                            {
                                cvalue=cvalue.substring(1,cvalue.length()-1).trim();
                            }
                            if (cparam.length()>1 && cparam.charAt(0)=='"' && cparam.charAt(cparam.length()-1)=='"')
                            {
                                cparam=cparam.substring(1,cparam.length()-1).trim();
                            }

                            String cvalueenc=this.config.prepareCommandValue(cvalue);
                            // The table is created on first use and keeps the raw command-line
                            // entries apart from the file entries.
                            if (ByteUtils.commandLineParams==null) ByteUtils.commandLineParams=new Hashtable<>();
                            this.config.putParam(ByteUtils.commandLineParams,cparam, cvalueenc);
                            this.config.applyParam(cparam, cvalueenc,false,2);
                        }
                    }
                }
            }
        }
        catch (Throwable e)
        {
            this.config.putToExceptionLog(5, "phone.commandlineparams",e);
        }

        // Document URL parameters are read last, after files and the command line.
        if (!ByteUtils.noUrlParams)
        {
            try
            {
                // Prefers the URL from config and falls back to the applet document base.
                // Everything after the first '?' is passed on; example: "page.html?a=1&b=2" gives
                // "a=1&b=2".
                URL urlfordoc = this.config.getDocumentUrl();
                if (urlfordoc == null) urlfordoc = applet.getDocumentBase();
                if (urlfordoc != null)
                {
                    String fullurl = urlfordoc.toString();
                    if (fullurl != null && fullurl.indexOf("?") > -1)
                    {
                        fullurl = fullurl.substring(fullurl.indexOf("?") + 1);
                        applet.parseDOCParams(fullurl);

                    }
                } //documentbase not null

            } catch (Throwable e)
            {
                if (!ByteUtils.silentUrlErrors) this.config.putToExceptionLog(5,"phone.loadurlparams",e);
            }
        }
    }


    private void applyStartupSettings() {
        // resetsettings also clears commandLineParams, although initDefaults has already applied
        // those values.
        if  (this.config.parseBool(this.config.getParam("resetsettings",""), false)) {
            this.config.resetSettings();
            if (this.config.savedSettings!=null) this.config.savedSettings.clear();
            if (ByteUtils.persistentValues!=null) ByteUtils.persistentValues.clear();
            if (ByteUtils.extraValues!=null) ByteUtils.extraValues.clear();
            if (ByteUtils.commandLineParams!=null) ByteUtils.commandLineParams.clear();
        }


        String tempstr=this.config.getParam("configfilename","");
        if (tempstr.length()>0) {
            this.config.configFileName=tempstr;
            // When configfilenameex is not given, it is derived from the new config file name.
            this.config.configFileNameEx =this.config.getParam("configfilenameex",this.config.deriveConfigFileNameEx(tempstr));
        }
        this.config.autoCfgSave = ByteUtils.parseInt(this.config.getParam("autocfgsave","").toLowerCase().trim(), this.config.autoCfgSave);
        ByteUtils.passPhrase = this.config.getParam("passPhrase", ByteUtils.passPhrase);
        this.config.userDirectory = this.config.getParam("userdirectory", this.config.userDirectory);
        this.config.storageDir = this.config.getParam("storagedir", this.config.storageDir);
        // Read without a default, so ftpAutoProvisioning is reset to empty when the parameter is
        // absent.
        this.config.ftpAutoProvisioning=this.config.getParam("ftp_autoprovisioning","").trim();
        this.config.ftpAddr=this.config.getParam("ftp_addr",this.config.ftpAddr).trim();
        this.config.httpAddr=this.config.getParam("http_addr",this.config.httpAddr).trim();
        this.config.ftpContacts=this.config.getParam("ftp_contacts",this.config.ftpContacts).trim();
        this.config.autoProvisioning = ByteUtils.parseInt(this.config.getParam("fautoprovisioning","").toLowerCase().trim(), this.config.autoProvisioning);
        this.config.loadContacts = ByteUtils.parseInt(this.config.getParam("loadcontacts","").toLowerCase().trim(), this.config.loadContacts);

        // Folds autoProvisioning to 0 or 3. Example: 2 with ftp_addr set gives 3, 2 without it
        // gives 0, and 1 gives 3 only when ftp_autoprovisioning is non-empty.
        if  (this.config.autoProvisioning>3 || (this.config.autoProvisioning>1 && this.config.ftpAddr.length()>0) || (this.config.autoProvisioning>0 && this.config.ftpAutoProvisioning.length()>0))
        {
            this.config.autoProvisioning = 3;
        }
        else
        {
            this.config.autoProvisioning = 0;
        }

        // Folds loadContacts to 4 or at most 1. Example: 3 with an ftp_addr gives 4, 3 without one
        // gives 1; 0, 1 and negative values pass through unchanged.
        if  (this.config.loadContacts>4 || (this.config.loadContacts>2 && this.config.ftpAddr.length()>0) || (this.config.loadContacts>1 && this.config.ftpContacts.length()>0))
        {
            this.config.loadContacts = 4;
        }
        else
        {
            if (this.config.loadContacts>1) this.config.loadContacts = 1;
        }

        this.config.resetSettingsOnVersionChange = ByteUtils.parseInt(this.config.getParam("resetsettingsonversionchange","").toLowerCase().trim(), this.config.resetSettingsOnVersionChange);
        // Settings are cleared only when resetsettingsonversionchange is above 1 and the loaded
        // file version lies between 10 and 100 and differs from cfgFileVersion; loaded versions
        // outside that range never trigger a clear.
        if  (this.config.resetSettingsOnVersionChange>1 && this.applet.loadedcfgfileversion!=this.config.cfgFileVersion && this.applet.loadedcfgfileversion>=10 && this.applet.loadedcfgfileversion<=100 )
        {
            this.config.clearSettings(false);
        }

        try {
            ByteUtils.canOpenLogView=this.config.parseBool(this.config.getParam("canopenlogview",""), ByteUtils.canOpenLogView);
            this.config.logLevel = ByteUtils.parseInt(this.config.getParam("loglevel","").toLowerCase().trim(), this.config.logLevel);
            // log init
            this.config.initLog();

            String queryType=this.config.getParam("platform","").toLowerCase().trim();
            if (queryType.length()>0)
            {
                // Unknown platform values leave the flags unchanged. Both flags are only ever set
                // to true here, never cleared.
                if  (queryType.equals("web"))
                {
                    ByteUtils.isWebPlatform=true;ByteUtils.isDesktopPlatform=false;
                } else     if  (queryType.equals("desktop") || queryType.equals("windesktop") || queryType.equals("winservice") || queryType.equals("winsdk"))
                {
                    ByteUtils.isWebPlatform=false;ByteUtils.isDesktopPlatform=true;
                }

                // if NT
                if (queryType.equals("winservice"))
                {
                    ByteUtils.isWinService=true;
                }
                // if SDK in  win mode
                if (queryType.equals("winsdk"))
                {
                    ByteUtils.isWinService=true;
                    ByteUtils.isWinSdk=true;
                }
            }

            // check and set api and connectivity ports' values
            if (ByteUtils.isEmbeddedMode)
            {
                ByteUtils.apiListenPort=0;ByteUtils.apiAltPort=19422;ByteUtils.apiConnectPort=19421;
                applet.PutToDebugLog(5,"EVENT, wpapiconnectport set to m " + ByteUtils.intToString(ByteUtils.apiConnectPort));

            } else
            {
                // The winsdk branch must come before the winservice branch because winsdk also
                // sets isWinService.
                if  (ByteUtils.isWinSdk)
                {
                    ByteUtils.apiListenPort=18622;ByteUtils.apiAltPort=18622;ByteUtils.apiConnectPort=18621;
                    applet.PutToDebugLog(5,"EVENT, wpapiconnectport set to n " +  ByteUtils.intToString(ByteUtils.apiConnectPort));
                    // SDK and service modes lower authMethod 3 and above to 1.
                    if  (ByteUtils.authMethod>=3){ByteUtils.authMethod=1;}
                    this.config.weakModeEnabled=false;
                }  else if  (ByteUtils.isWinService)
                {
                    ByteUtils.apiListenPort=18522;ByteUtils.apiAltPort=18522;ByteUtils.apiConnectPort=18521;
                    applet.PutToDebugLog(5,"EVENT, wpapiconnectport set to n " +  ByteUtils.intToString(ByteUtils.apiConnectPort));
                    if  (ByteUtils.authMethod>=3){ByteUtils.authMethod=1;}

                }  else if  (ByteUtils.isDesktopPlatform && (ByteUtils.apiListenPort==19422||ByteUtils.apiAltPort==0|| ByteUtils.apiAltPort==19422))
                {
                    ByteUtils.apiListenPort=18422;ByteUtils.apiAltPort=18422;ByteUtils.apiConnectPort = 18421;
                    applet.PutToDebugLog(5,"EVENT, wpapiconnectport set to o " + ByteUtils.intToString(ByteUtils.apiConnectPort));
                }  else if  (ByteUtils.isWebPlatform && ByteUtils.apiListenPort==18422)
                {
                    ByteUtils.apiListenPort=19422;ByteUtils.apiAltPort=0;ByteUtils.apiConnectPort=19421;
                    applet.PutToDebugLog(5,"EVENT, wpapiconnectport set to p " + ByteUtils.intToString(ByteUtils.apiConnectPort));
                }
            }


            // encV2 is always enabled here, whatever the parameters say.
            this.config.encV2Enabled=true;
            this.config.encV2ProxyMode = ByteUtils.parseInt(this.config.getParam("encv2_proxymode","").toLowerCase().trim(), this.config.encV2ProxyMode);
            this.config.encV2TMode = ByteUtils.parseInt(this.config.getParam("encv2_tmode","").toLowerCase().trim(), this.config.encV2TMode);

            // Above 9 the JSSE and HTTP connection debug output is switched on as well.
            if (this.config.logLevel>9) {
                this.config.setSystemProperty("javax.net.debug", "all" );
                this.config.setSystemProperty( "sun.net.www.protocol.http.HttpURLConnection.level" , "ALL");
            }

            if (this.config.logLevel>7) {
                ByteUtils.verboseSdkLog =true;
            }


            // Below 2 file logging is off, above 4 it is on, and 2 to 4 keep the current value;
            // the canlogtofile parameter then overrides all three cases.
            if (this.config.logLevel<2) {
                this.config.canLogToFile=false;
            } else {
                if (this.config.logLevel>4) this.config.canLogToFile=true;
            }

            applet.generatedhkeys =ByteUtils.parseInt(this.config.getParam("generatedhkeys",""), 0);
            this.config.canLogToFile=this.config.parseBool(this.config.getParam("canlogtofile",""), this.config.canLogToFile);

            // The log window opens only when logWindowLevel is above 2 and canOpenLogView is set;
            // otherwise its button is hidden.
            if (this.config.logWindowLevel>2 &&  ByteUtils.canOpenLogView)
            {
                applet.jButton16.setVisible(true);
                applet.logframe=new LogFrame();
                applet.logframe.setLocationRelativeTo(applet);
                applet.logframe.setTitle(this.config.translate("Logs"));

                applet.logframe.pack();
                applet.logframe.setSize(640,480);
                applet.logframe.setVisible(true);
            }
            else
            {
                applet.jButton16.setVisible(false);
            }
            applet.LogEnvironment();


        } catch (Throwable e)
        {
            this.config.handleException(1, "phone.wp.logframe",e);
        }

        // set the default locale
        try {

            // Empty gives English unless the default locale is kept or embedded mode is on. "def"
            // restores the saved system locale, "x" leaves the locale alone, and any other value
            // is used as a language tag.
            tempstr = this.config.getParam("locale","").toLowerCase().trim();
            if  (tempstr.length() < 1) {
                if  (!ByteUtils.keepDefaultLocale && !ByteUtils.isEmbeddedMode) Locale.setDefault(Locale.ENGLISH);
            }  else if  (tempstr.equalsIgnoreCase("def"))
            {
                Locale.setDefault(applet.deflocale);
            }  else if  (!tempstr.equals("x")) Locale.setDefault(new Locale(tempstr));


        } catch (Throwable e)
        {
            this.config.putToExceptionLog(4, "phone.setlocale",e);
        }

        // application language
        try {

            tempstr = this.config.getParam("language","").toLowerCase().trim();
            if  (tempstr.length() >= 1)
            {
                // English leaves languageId unchanged rather than resetting it. Unrecognised names
                // also leave it unchanged. Both "ge" and "de" select 4.
                if  (tempstr.equalsIgnoreCase("en") || tempstr.equalsIgnoreCase("eng") || tempstr.equalsIgnoreCase("english"))
                {
                }
                else if  (tempstr.equalsIgnoreCase("ru") || tempstr.equalsIgnoreCase("rus") || tempstr.equalsIgnoreCase("russian"))
                {
                    this.config.languageId =1;
                }
                else if  (tempstr.equalsIgnoreCase("hu") || tempstr.equalsIgnoreCase("hun") || tempstr.equalsIgnoreCase("hungarian"))
                {
                    this.config.languageId =2;
                }
                else if  (tempstr.equalsIgnoreCase("ro") || tempstr.equalsIgnoreCase("rom") || tempstr.equalsIgnoreCase("romanian"))
                {
                    this.config.languageId =3;
                }
                else if  (tempstr.equalsIgnoreCase("ge") || tempstr.equalsIgnoreCase("de") || tempstr.equalsIgnoreCase("deutch") || tempstr.equalsIgnoreCase("german"))
                {
                    this.config.languageId =4;
                }
                else if  (tempstr.equalsIgnoreCase("it") || tempstr.equalsIgnoreCase("itl") || tempstr.equalsIgnoreCase("italian"))
                {
                    this.config.languageId =5;
                }
                else if  (tempstr.equalsIgnoreCase("es") || tempstr.equalsIgnoreCase("spa") || tempstr.equalsIgnoreCase("spanish"))
                {
                    this.config.languageId =6;
                }
                else if  (tempstr.equalsIgnoreCase("tr") || tempstr.equalsIgnoreCase("tur") || tempstr.equalsIgnoreCase("turkish"))
                {
                    this.config.languageId =7;
                }
                else if  (tempstr.equalsIgnoreCase("pt") || tempstr.equalsIgnoreCase("pr") || tempstr.equalsIgnoreCase("por") || tempstr.equalsIgnoreCase("portuguese"))
                {
                    this.config.languageId = 8;
                }
                else if  (tempstr.equalsIgnoreCase("jp") || tempstr.equalsIgnoreCase("jap") || tempstr.equalsIgnoreCase("japanese"))
                {
                    this.config.languageId =9;
                }
                else if  (tempstr.equalsIgnoreCase("fr") || tempstr.equalsIgnoreCase("french") || tempstr.equalsIgnoreCase("france"))
                {
                    this.config.languageId =10;
                }
            }

            // levels  1 = rus
            /// 2 = hun
            // 3= rom


        } catch (Throwable e)
        {
            this.config.handleException(2, "phone.lang",e);
        }

        try {
            if  (applet.mainthread != null)  applet.PutToDebugLog(3, "ERROR,maint thread is not null on init");
        } catch (Throwable e)
        {
        }

        try {
            this.config.instanceId = this.config.randomInt(1, 999);
        } catch (Throwable e)
        {
        }

        this.config.autoCfgSave = ByteUtils.parseInt(this.config.getParam("autocfgsave","").toLowerCase().trim(), this.config.autoCfgSave);

        applet.PutToDebugLog(3,"EVENT," + ByteUtils.appName +" init (loglevel is " + ByteUtils.intToString(this.config.logLevel) + ")");
        this.config.initLog();
        applet.LoadSettings();
        try
        {
            this.config.startCounter++;

            // The usage counters reset on every 101st start (startCounter 101, 202, ...) or after
            // more than 30 subscription failures, and only when counterResetEnabled is set.
            if (ByteUtils.counterResetEnabled && (this.config.startCounter%101==0 || this.config.subscriptionFailures>30))
            {
                if (this.config.subscriptionFailures>30)
                {
                    applet.PutToDebugLog(3,"EVENT,reset counter because subs fails");
                }
                else
                {
                    applet.PutToDebugLog(3,"EVENT,reset counter because subs runs");
                }
                this.config.usageLevel=6;
                this.config.usageIndex=-1;
                this.config.usageCount=0;
                this.config.usageTotal=0;
                this.config.usageServer="";
                this.config.usageUser="";
                this.config.usageData="";
                this.config.usageSent=0;
                this.config.usageReceived=0;
                this.config.usageFailed=0;
                this.config.usageSucceeded=0;
                this.config.usageCalls=0;
                this.config.usageMinutes=0;
                this.config.usageErrors=0;
                this.config.usageRetries=0;
                this.config.usageTimeouts=0;
                this.config.subscriptionFailures=0;
                if (this.config.hasUsageTracker && this.config.usageTracker!=null) this.config.usageTracker.reset();
                applet.asynccfgsave=ByteUtils.asyncCfgSaveDefault();
            }

            // jbInit runs last, after the locale, language and log settings above are in place.
            this.applet.jbInit();

        }
        catch (Throwable e)
        {
            this.config.handleException(1,"jbinit",e);
        }
    }

}
