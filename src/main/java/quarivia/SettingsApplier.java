/*
 * Runs the phone's startup configuration as a fixed pipeline. init calls initDefaults, then
 * applyStartupSettings, then apply, and apply runs loadSettings, applyConfiguration,
 * applyFurtherSettings, applyMediaSettings and applySettings in that order. Raw values come from
 * two optional ini files, the static QuariVia.commandline text and the query part of the document
 * URL. They are then read back through config.getParam into fields of the shared ConfigStore
 * instance, into static ConfigStore fields and into the applet's Swing widgets. Later stages rely
 * on fields left by earlier ones, for example transportType, licenseLevel and connectionOption.
 * Each stage catches its own Throwables, so a failing stage does not stop the ones after it.
 */
package quarivia;

import java.awt.Color;
import java.io.File;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Hashtable;
import java.util.Locale;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.Timer;
import javax.swing.UIManager;

// Applies settings to the phone applet at startup: sets up defaults, reads configuration
// from files, the command line and the document URL, and applies the settings.
public class SettingsApplier {

    /**
     * The phone applet that every stage reads from and writes to, both its public state fields and
     * its Swing components. It is set once by the constructor and never reassigned in this class.
     */
    QuariVia applet=null;
    /**
     * The settings store shared by all stages. When the constructor receives null, initDefaults
     * replaces it with a new ConfigStore and also stores it in applet.common, so every later stage
     * and the applet itself use that same instance.
     */
    ConfigStore config=null;

    /**
     * Only stores the two references. config may be null here; initDefaults then creates a store
     * before any stage reads from it.
     */
    public SettingsApplier(QuariVia applet, ConfigStore config) {
        this.applet=applet;
        this.config=config;
    }

    // -------------------------------------------------------------------
    // init() - set properties and initialize the applet
    // -------------------------------------------------------------------
    public void init() {
        // initDefaults and applyStartupSettings each get their own try block, so a Throwable
        // thrown in the first still lets the second run. The suffix of each log key (Innn1, Innn2,
        // and so on up to Innn7 in apply) tells which stage failed.
        try {
            initDefaults();
        }
        catch (Throwable e)
        {
            this.config.logException(5, "phone.OnInitInnn1",e);
        }

        try
        {
            applyStartupSettings();
        }
        catch (Throwable e)
        {
            this.config.logException(5, "phone.OnInitInnn2",e);
        }
        // apply is called outside any try block here because it wraps each of its five stages in
        // its own try block.
        apply();
    }

    // Applies the parameters to the configuration and the window: at init, and again when the API
    // changes a setting.
    void apply() {
        // The stage order matters. applyConfiguration appends a port only when transportType, read
        // in loadSettings, is 2. applyFurtherSettings checks the server and username fields that
        // applyConfiguration filled. applyMediaSettings gates codecs on the licenseLevel and
        // connectionOption that the two stages before it may have raised.
        try
        {
            loadSettings();
        }
        catch (Throwable e)
        {
            this.config.logException(5, "phone.OnInitInnn3",e);
        }

        try
        {
            applyConfiguration();
        }
        catch (Throwable e)
        {
            this.config.logException(5, "phone.OnInitInnn4",e);
        }
        try
        {
            // Runs after applyConfiguration has written the server and username fields, which its
            // tunneling check reads back through the applet getters.
            applyFurtherSettings();
        }
        catch (Throwable e)
        {
            this.config.logException(5, "phone.OnInitInnn5",e);
        }

                try
                {
                    // Uses the connectionOption, connectionMode and licenseLevel values left by
                    // the previous stages when it turns the codec list into preferences and
                    // applies license gating.
                    applyMediaSettings();
                }
                catch (Throwable e)
                {
                    this.config.logException(5, "phone.OnInitInnn6",e);
                }

                try
                {
                    // Runs last because it ends by starting the status timer and setting
                    // applet.modulestatus to 2, which marks startup as finished.
                    this.applySettings();
                }
                catch (Throwable e)
                {
                    this.config.logException(5, "phone.OnInitInnn7",e);
                }
    }

    /**
     * Collects raw parameters from four sources in a fixed order: the main ini file, the second
     * ini file, the command-line text and, unless noUrlParams is set, the document URL query. File
     * and command-line entries reach config.applyParam as they are parsed, so an entry from a
     * later source is applied after an earlier one with the same key.
     */
    private void initDefaults() {
        // skip if the module is already initializing or running

        if (applet.modulestatus>=1 && applet.modulestatus<10) return;
        // The guard above returns only from this method. init still goes on to run
        // applyStartupSettings and apply. modulestatus stays 1 until applySettings sets it to 2,
        // so a value of 0, a negative value or a value of 10 or more lets this method run again.
        applet.modulestatus=1;
        try {

            // When the constructor got null, a fresh store is created and linked both ways:
            // applet.common points to it and attachApplet gives it the applet. A failure is
            // reported through the static logger because this.config may still be null at that
            // point.
            if (this.config==null)
            {
                this.config=new ConfigStore();
                applet.common=this.config;
                this.config.attachApplet(applet);
                applet.PutToDebugLog(4,"EVENT,common initialized1");
            }
        } catch (Throwable e)
        {
            ConfigStore.logStaticError("ERROR: err424",e);
        }

        try {
            // Any Throwable from the environment check is swallowed, so an unsupported environment
            // does not stop startup here.
            Environment.checkSupport();
        } catch (Throwable e)
        {
        }

        applet.PutToDebugLog(5,"EVENT,on init");


        try {
            // remember the system locale, then default to English

            if (applet.deflocale==null) applet.deflocale=Locale.getDefault();

            // The system locale is saved only while deflocale is null. A second pass therefore
            // keeps the original locale, not the English one set below, and that saved value is
            // what the locale setting "def" restores later in applyStartupSettings. English is
            // skipped when keepDefaultLocale or embedded mode is set.
            if (!ConfigStore.keepDefaultLocale && !ConfigStore.isEmbeddedMode)
            {
                Locale.setDefault(Locale.ENGLISH);
            }
        }catch (Throwable e)
        {
            this.config.logException(5, "phone.setlocaledef",e);
        }


        try {
             // A new six-element array replaces any earlier one, so the blink state for every line
             // starts at zero on each pass.
             applet.blinkiglines =new int[6];
            for (int i=1;i<5;i++) applet.blinkiglines[i]=0;

        }
        catch (Throwable e)
        {
        }

        try
        {
            // The main ini file is searched in four places, and the first that exists is used: the
            // bare name, the name prefixed with File.separator, userDirectory plus the name, then
            // baseDirectory plus the name when baseDirectory differs from userDirectory. If none
            // exists, fileName stays empty and the whole block is skipped.
            String fileName="";
            String fileContent="";
            if (this.config.fileExists(ConfigStore.cfgIniFileName)) {
                fileName=ConfigStore.cfgIniFileName;
            } else  if (this.config.fileExists(File.separator+ConfigStore.cfgIniFileName)) {
                fileName=File.separator+ConfigStore.cfgIniFileName;
            } else  if (this.config.userDirectory.length()>0 && this.config.fileExists(this.config.userDirectory + ConfigStore.cfgIniFileName)) {
                fileName=this.config.userDirectory + ConfigStore.cfgIniFileName;
            } else  if (this.config.baseDirectory.length()>0 && this.config.baseDirectory.equals(this.config.userDirectory)==false
                    && this.config.fileExists(this.config.baseDirectory+ConfigStore.cfgIniFileName)) {
                fileName=this.config.baseDirectory+ConfigStore.cfgIniFileName;
            }
            if (fileName.length()>0) {
                applet.PutToDebugLog(5,"EVENT,read config wpcfgini from " + fileName);
                fileContent=this.config.readFile(fileName);
                String currentstring="";
                String confFileName="";
                String confFileValue="";
                // A CRLF is appended so that the last line, which may have no line end, is cut off
                // like the others. Lines are split only on CRLF.
                String tempfilestr=fileContent+"\r\n";

                // At most 1000 lines are processed and any later lines are ignored. The loop also
                // stops as soon as the remaining text is empty.
                for (int i=0;i<1000;i++)
                {
                    if (tempfilestr.length()<1)  break;
                    currentstring=this.config.substringBefore(tempfilestr,"\r\n",false);
                    tempfilestr=this.config.substringAfter(tempfilestr,"\r\n",false);

                    // Lines shorter than three characters are skipped, because even the shortest
                    // usable entry, such as a=b, needs three.
                    if (currentstring.length()>=3) {

                        String cparam="";
                        String cvalue="";
                        // '=' is preferred over ':'. Example: a line "a:b=c" has '=' after index
                        // 0, so the key is "a:b" and the value "c". A line whose only separator is
                        // at index 0 leaves both parts empty and is dropped below.
                        if (currentstring.indexOf("=")>0) {
                            cparam=this.config.substringBefore(currentstring, "=",false);
                            cvalue=this.config.substringAfter(currentstring, "=",false);
                        } else if (currentstring.indexOf(":")>0) {
                            cparam=this.config.substringBefore(currentstring, ":",false);
                            cvalue=this.config.substringAfter(currentstring, ":",false);
                        }

                        // Both parts are trimmed, and an entry with an empty key or an empty value
                        // is dropped, so a line like "key=" cannot clear a setting through the
                        // file.
                        cparam=cparam.trim();cvalue=cvalue.trim();
                        if (cparam.length()<1)  continue;
                        if (cvalue.length()<1)  continue;
                        // Keys starting with '#', '/' or '-' mark comment lines and are not
                        // applied.
                        if (!(cparam.charAt(0)=='#' || cparam.charAt(0)=='/' || cparam.charAt(0)=='-'))
                        {
                            // A value wrapped in double quotes loses them and is trimmed again.
                            // Example: a quoted value holding "  a b  " becomes "a b". The length
                            // check keeps a value made of one lone quote character unchanged.
                            if (cvalue.length()>1 && cvalue.charAt(0)=='"' && cvalue.charAt(cvalue.length()-1)=='"')
                            {
                                cvalue=cvalue.substring(1,cvalue.length()-1).trim();
                            }
                            // The key gets the same quote stripping, so "name"=x is stored under
                            // name.
                            if (cparam.length()>1 && cparam.charAt(0)=='"' && cparam.charAt(cparam.length()-1)=='"')
                            {
                                cparam=cparam.substring(1,cparam.length()-1).trim();
                            }



                            // The value is converted by prepareFileValue, recorded with
                            // storeFileParam and then applied with source code 1. The command-line
                            // block below makes the same applyParam call with source 2.
                            String cvalueenc=this.config.prepareFileValue(cvalue);
                            this.config.storeFileParam(cparam, cvalueenc);
                            this.config.applyParam(cparam, cvalueenc,false,1);
                        }
                    }
                }
            }

        } catch (Throwable e)
        {
            this.config.logException(5, "phone.fileparams",e);
        }


        try
        {
            // Same search order and line parsing as the main file block above, for
            // cfgIniSfFileName. Because this block runs second, its entries reach applyParam after
            // those of the main file.
            String fileName="";
            String fileContent="";
            if (this.config.fileExists(ConfigStore.cfgIniSfFileName)) {
                fileName=ConfigStore.cfgIniSfFileName;
            } else  if (this.config.fileExists(File.separator+ConfigStore.cfgIniSfFileName)) {
                fileName=File.separator+ConfigStore.cfgIniSfFileName;
            } else  if (this.config.userDirectory.length()>0 && this.config.fileExists(this.config.userDirectory + ConfigStore.cfgIniSfFileName)) {
                fileName=this.config.userDirectory + ConfigStore.cfgIniSfFileName;
            } else  if (this.config.baseDirectory.length()>0 && this.config.baseDirectory.equals(this.config.userDirectory)==false
                    && this.config.fileExists(this.config.baseDirectory+ConfigStore.cfgIniSfFileName)) {
                fileName=this.config.baseDirectory+ConfigStore.cfgIniSfFileName;
            } else  if (this.config.fileExists(ConfigStore.cfgIniSfFileName)) {
                fileName=ConfigStore.cfgIniSfFileName;
            }
            if (fileName.length()>0) {
                applet.PutToDebugLog(5,"EVENT,read config wpcfginisf from " + fileName);

                fileContent=this.config.readFile(fileName);
                String currentstring="";
                String confFileName="";
                String confFileValue="";
                // Same CRLF handling and 1000-line limit as the main file.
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



                            // Entries from this file are also stored with storeFileParam and
                            // applied with source code 1, the same as the main file.
                            String cvalueenc=this.config.prepareFileValue(cvalue);
                            this.config.storeFileParam(cparam, cvalueenc);
                            this.config.applyParam(cparam, cvalueenc,false,1);
                        }
                    }
                }

            }
        } catch (Throwable e)
        {
            this.config.logException(5, "phone.fileparams",e);
        }

        try
        {
            // QuariVia.commandline is static CRLF-separated text parsed with the same rules as the
            // ini files. Its values go through prepareCommandValue instead of prepareFileValue and
            // are kept in ConfigStore.commandLineParams.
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
                            // The table is created only when the first entry passes the filters,
                            // so it stays null when the command line has no usable entry.
                            // applyStartupSettings checks it for null before clearing it.
                            if (ConfigStore.commandLineParams==null) ConfigStore.commandLineParams=new Hashtable<>();
                            this.config.putParam(ConfigStore.commandLineParams,cparam, cvalueenc);
                            // Source code 2 marks these as command-line values for applyParam.
                            // File entries use 1.
                            this.config.applyParam(cparam, cvalueenc,false,2);
                        }
                    }
                }
            }
        }
        catch (Throwable e)
        {
            this.config.logException(5, "phone.commandlineparams",e);
        }

        // Skipped entirely when noUrlParams is set. A configured document URL takes priority over
        // the applet's document base. Only the text after the first '?' is passed on, so an
        // address ending in ?a=1&b=2 hands a=1&b=2 to parseDOCParams, and an address without a
        // query adds nothing.
        if (!ConfigStore.noUrlParams)
        {
            try
            {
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
                // URL errors are logged only when silentUrlErrors is off; the file and
                // command-line blocks log their errors without such a switch.
                if (!ConfigStore.silentUrlErrors) this.config.logException(5,"phone.loadurlparams",e);
            }
        }
    }


    /**
     * Reads the settings that must be in place before the rest of the configuration: reset flags,
     * config file names, provisioning modes, platform and API ports, log level and log window,
     * locale and language. It then loads saved settings and builds the GUI with jbInit. Only some
     * steps are wrapped in try blocks, so a Throwable from an unwrapped step ends the method and
     * init logs it under the Innn2 key.
     */
    private void applyStartupSettings() {
        // A true resetsettings resets the store and clears each of the four tables that exists.
        // Tables that are null are skipped, not created.
        if  (this.config.parseBool(this.config.getParam("resetsettings",""), false)) {
            this.config.resetSettings();
            if (this.config.savedSettings!=null) this.config.savedSettings.clear();
            if (ConfigStore.persistentValues!=null) ConfigStore.persistentValues.clear();
            if (ConfigStore.extraValues!=null) ConfigStore.extraValues.clear();
            if (ConfigStore.commandLineParams!=null) ConfigStore.commandLineParams.clear();
        }


        // When only configfilename is given, configfilenameex defaults to a name derived from it,
        // so both names change together.
        String tempstr=this.config.getParam("configfilename","");
        if (tempstr.length()>0) {
            this.config.configFileName=tempstr;
            this.config.configFileNameEx =this.config.getParam("configfilenameex",this.config.deriveConfigFileNameEx(tempstr));
        }
        // autocfgsave is read here and again near the end of this method; each read passes the
        // current value as the fallback.
        this.config.autoCfgSave = ConfigStore.parseInt(this.config.getParam("autocfgsave","").toLowerCase().trim(), this.config.autoCfgSave);
        ConfigStore.passPhrase = this.config.getParam("passPhrase", ConfigStore.passPhrase);
        this.config.userDirectory = this.config.getParam("userdirectory", this.config.userDirectory);
        // A trailing platform separator is added to a non-empty user directory, because file names
        // are appended to it directly, as in the ini search.
        if (this.config.userDirectory.length() > 0 && !this.config.userDirectory.endsWith(File.separator)) this.config.userDirectory += File.separator;
        this.config.storageDir = this.config.getParam("storagedir", this.config.storageDir);
        this.config.ftpAutoProvisioning=this.config.getParam("ftp_autoprovisioning","").trim();
        this.config.ftpAddr=this.config.getParam("ftp_addr",this.config.ftpAddr).trim();
        this.config.httpAddr=this.config.getParam("http_addr",this.config.httpAddr).trim();
        this.config.ftpContacts=this.config.getParam("ftp_contacts",this.config.ftpContacts).trim();
        this.config.autoProvisioning = ConfigStore.parseInt(this.config.getParam("fautoprovisioning","").toLowerCase().trim(), this.config.autoProvisioning);
        this.config.loadContacts = ConfigStore.parseInt(this.config.getParam("loadcontacts","").toLowerCase().trim(), this.config.loadContacts);

        // Collapses the setting to 0 or 3. A value above 3 enables it, 2 or 3 need an ftp_addr,
        // and 1 to 3 need ftp_autoprovisioning. Example: 2 with an empty ftpAddr and no
        // ftp_autoprovisioning gives 0, while 1 with ftp_autoprovisioning set gives 3.
        if  (this.config.autoProvisioning>3 || (this.config.autoProvisioning>1 && this.config.ftpAddr.length()>0) || (this.config.autoProvisioning>0 && this.config.ftpAutoProvisioning.length()>0))
        {
            this.config.autoProvisioning = 3;
        }
        else
        {
            this.config.autoProvisioning = 0;
        }

        // loadContacts becomes 4 when it is above 4, above 2 with an ftp_addr, or above 1 with
        // ftp_contacts. Otherwise values from 2 to 4 drop to 1, and 1 or less stays as it is.
        // Example: 3 with no ftp_addr and no ftp_contacts becomes 1.
        if  (this.config.loadContacts>4 || (this.config.loadContacts>2 && this.config.ftpAddr.length()>0) || (this.config.loadContacts>1 && this.config.ftpContacts.length()>0))
        {
            this.config.loadContacts = 4;
        }
        else
        {
            if (this.config.loadContacts>1) this.config.loadContacts = 1;
        }

        this.config.resetSettingsOnVersionChange = ConfigStore.parseInt(this.config.getParam("resetsettingsonversionchange","").toLowerCase().trim(), this.config.resetSettingsOnVersionChange);
        // Settings are cleared only when resetsettingsonversionchange is above 1 and the loaded
        // file version lies between 10 and 100 inclusive and differs from cfgFileVersion. Example:
        // a loaded version of 12 with a current version of 13 clears, while a loaded version of 5
        // does not.
        if  (this.config.resetSettingsOnVersionChange>1 && this.applet.loadedcfgfileversion!=this.config.cfgFileVersion && this.applet.loadedcfgfileversion>=10 && this.applet.loadedcfgfileversion<=100 )
        {
            this.config.clearSettings(false);
        }

        try {
            // logLevel is read before initLog, so the log starts at the configured level. initLog
            // runs again near the end of the method, after the platform and locale setup.
            ConfigStore.canOpenLogView=this.config.parseBool(this.config.getParam("canopenlogview",""), ConfigStore.canOpenLogView);
            this.config.logLevel = ConfigStore.parseInt(this.config.getParam("loglevel","").toLowerCase().trim(), this.config.logLevel);
            // log init
            this.config.initLog();

            // "web" selects the web platform, and four desktop-style names select desktop.
            // winservice sets isWinService, and winsdk sets both isWinService and isWinSdk. An
            // unknown or empty name leaves all flags as they were.
            String queryType=this.config.getParam("platform","").toLowerCase().trim();
            if (queryType.length()>0)
            {
                if  (queryType.equals("web"))
                {
                    ConfigStore.isWebPlatform=true;ConfigStore.isDesktopPlatform=false;
                } else     if  (queryType.equals("desktop") || queryType.equals("windesktop") || queryType.equals("winservice") || queryType.equals("winsdk"))
                {
                    ConfigStore.isWebPlatform=false;ConfigStore.isDesktopPlatform=true;
                }

                // if NT
                if (queryType.equals("winservice"))
                {
                    ConfigStore.isWinService=true;
                }
                // if SDK in  win mode
                if (queryType.equals("winsdk"))
                {
                    ConfigStore.isWinService=true;
                    ConfigStore.isWinSdk=true;
                }
            }

            // check and set api and connectivity ports' values
            if (ConfigStore.isEmbeddedMode)
            {
                // Embedded mode sets all three ports no matter which platform flags are set. The
                // other branches are tried in the order winsdk, winservice, desktop, web. winsdk
                // is tested first because it also sets isWinService and needs its own ports.
                ConfigStore.wpApiTcpPort=0;ConfigStore.wpApiUdpPort=19422;ConfigStore.wpApiConnectPort=19421;
                applet.PutToDebugLog(5,"EVENT, wpapiconnectport set to m " + ConfigStore.intToString(ConfigStore.wpApiConnectPort));

            } else
            {
                if  (ConfigStore.isWinSdk)
                {
                    ConfigStore.wpApiTcpPort=18622;ConfigStore.wpApiUdpPort=18622;ConfigStore.wpApiConnectPort=18621;
                    applet.PutToDebugLog(5,"EVENT, wpapiconnectport set to n " +  ConfigStore.intToString(ConfigStore.wpApiConnectPort));
                    // authMethod values of 3 or more are reduced to 1 for both winsdk and
                    // winservice. weakModeEnabled is cleared only for winsdk.
                    if  (ConfigStore.authMethod>=3){ConfigStore.authMethod=1;}
                    this.config.weakModeEnabled=false;
                }  else if  (ConfigStore.isWinService)
                {
                    ConfigStore.wpApiTcpPort=18522;ConfigStore.wpApiUdpPort=18522;ConfigStore.wpApiConnectPort=18521;
                    applet.PutToDebugLog(5,"EVENT, wpapiconnectport set to n " +  ConfigStore.intToString(ConfigStore.wpApiConnectPort));
                    if  (ConfigStore.authMethod>=3){ConfigStore.authMethod=1;}

                }  else if  (ConfigStore.isDesktopPlatform && (ConfigStore.wpApiTcpPort==19422||ConfigStore.wpApiUdpPort==0|| ConfigStore.wpApiUdpPort==19422))
                {
                    // Desktop switches ports only while they still hold the web values (TCP 19422,
                    // or UDP 0 or 19422), so desktop ports that were already customised are kept.
                    // The web branch likewise switches back only from TCP 18422. The wpapi port
                    // parameters read in loadSettings can override all of these.
                    ConfigStore.wpApiTcpPort=18422;ConfigStore.wpApiUdpPort=18422;ConfigStore.wpApiConnectPort = 18421;
                    applet.PutToDebugLog(5,"EVENT, wpapiconnectport set to o " + ConfigStore.intToString(ConfigStore.wpApiConnectPort));
                }  else if  (ConfigStore.isWebPlatform && ConfigStore.wpApiTcpPort==18422)
                {
                    ConfigStore.wpApiTcpPort=19422;ConfigStore.wpApiUdpPort=0;ConfigStore.wpApiConnectPort=19421;
                    applet.PutToDebugLog(5,"EVENT, wpapiconnectport set to p " + ConfigStore.intToString(ConfigStore.wpApiConnectPort));
                }
            }


            // encV2Enabled is switched on here before its two mode values are read, so no
            // parameter turns it off in this method.
            this.config.encV2Enabled=true;
            this.config.encV2ProxyMode = ConfigStore.parseInt(this.config.getParam("encv2_proxymode","").toLowerCase().trim(), this.config.encV2ProxyMode);
            this.config.encV2TMode = ConfigStore.parseInt(this.config.getParam("encv2_tmode","").toLowerCase().trim(), this.config.encV2TMode);

            // Log level thresholds: above 9 turns on the JSSE and HTTP connection debug output
            // through system properties, and above 7 turns on verbose SDK logging. Below 2 file
            // logging is off, above 4 it is on, and 2 to 4 leave canLogToFile unchanged.
            // canlogtofile, read just after, has the final say.
            if (this.config.logLevel>9) {
                this.config.setSystemProperty("javax.net.debug", "all" );
                this.config.setSystemProperty( "sun.net.www.protocol.http.HttpURLConnection.level" , "ALL");
            }

            if (this.config.logLevel>7) {
                ConfigStore.verboseSdkLog =true;
            }


            if (this.config.logLevel<2) {
                this.config.canLogToFile=false;
            } else {
                if (this.config.logLevel>4) this.config.canLogToFile=true;
            }

            // generatedhkeys falls back to 0, not to the applet's current value, when the
            // parameter is absent or does not parse.
            applet.generatedhkeys =ConfigStore.parseInt(this.config.getParam("generatedhkeys",""), 0);
            this.config.canLogToFile=this.config.parseBool(this.config.getParam("canlogtofile",""), this.config.canLogToFile);

            // The log window opens only when logWindowLevel is above 2 and canOpenLogView allows
            // it; jButton16 is shown in that case and hidden otherwise. setSize after pack fixes
            // the window at 640 by 480 and overrides the size pack chose.
            if (this.config.logWindowLevel>2 &&  ConfigStore.canOpenLogView)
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
            this.config.logException(1, "phone.wp.logframe",e);
        }

        // set the default locale
        try {

            // An empty locale falls back to English under the same conditions as in initDefaults.
            // "def" restores the system locale saved there, "x" leaves the current default
            // unchanged, and any other value becomes a Locale with that language. The value is
            // lower-cased first, so "DE" gives the language "de".
            tempstr = this.config.getParam("locale","").toLowerCase().trim();
            if  (tempstr.length() < 1) {
                if  (!ConfigStore.keepDefaultLocale && !ConfigStore.isEmbeddedMode) Locale.setDefault(Locale.ENGLISH);
            }  else if  (tempstr.equalsIgnoreCase("def"))
            {
                Locale.setDefault(applet.deflocale);
            }  else if  (!tempstr.equals("x")) Locale.setDefault(new Locale(tempstr));


        } catch (Throwable e)
        {
            this.config.logException(4, "phone.setlocale",e);
        }

        // application language
        try {

            // Several spellings of each language map to a languageId from 1 to 10. The value is
            // lower-cased first, so "German" and "GE" both give 4. English spellings match but
            // change nothing, and an empty or unknown value also leaves languageId as it was.
            tempstr = this.config.getParam("language","").toLowerCase().trim();
            if  (tempstr.length() >= 1)
            {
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
            this.config.logException(2, "phone.lang",e);
        }

        try {
            // A main thread that already exists is only reported in the log; it is not stopped
            // here.
            if  (applet.mainthread != null)  applet.PutToDebugLog(3, "ERROR,maint thread is not null on init");
        } catch (Throwable e)
        {
        }

        try {
            // instanceId is drawn from randomInt(1, 999). A failure leaves the previous value.
            this.config.instanceId = this.config.randomInt(1, 999);
        } catch (Throwable e)
        {
        }

        // autocfgsave is read a second time, after the platform and log setup, again with the
        // current value as fallback.
        this.config.autoCfgSave = ConfigStore.parseInt(this.config.getParam("autocfgsave","").toLowerCase().trim(), this.config.autoCfgSave);

        applet.PutToDebugLog(3,"EVENT," + ConfigStore.appName +" init (loglevel is " + ConfigStore.intToString(this.config.logLevel) + ")");
        this.config.initLog();
        // LoadSettings is called outside any try block, so a Throwable from it ends this method
        // before the counter reset and jbInit.
        applet.LoadSettings();
        try
        {
            // startCounter goes up by one each time this point is reached. With
            // counterResetEnabled, the usage statistics are reset whenever the new count is a
            // multiple of 101, such as 101 or 202, or when more than 30 subscription failures have
            // been counted.
            this.config.startCounter++;

            if (ConfigStore.counterResetEnabled && (this.config.startCounter%101==0 || this.config.subscriptionFailures>30))
            {
                // Logs which of the two conditions caused the reset; subscription failures are
                // checked first.
                if (this.config.subscriptionFailures>30)
                {
                    applet.PutToDebugLog(3,"EVENT,reset counter because subs fails");
                }
                else
                {
                    applet.PutToDebugLog(3,"EVENT,reset counter because subs runs");
                }
                // usageLevel is reset to 6 and usageIndex to -1 rather than 0. All other counters
                // and strings are cleared, including subscriptionFailures, so the next start does
                // not reset again for that reason.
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
                // The tracker is reset only when it exists and hasUsageTracker is set.
                // asynccfgsave then returns to its default.
                if (this.config.hasUsageTracker && this.config.usageTracker!=null) this.config.usageTracker.reset();
                applet.asynccfgsave=ConfigStore.asyncCfgSaveDefault();
            }

            // jbInit runs whether or not a reset happened, but it shares the try block with the
            // reset, so a Throwable during the reset also skips building the GUI.
            this.applet.jbInit();

        }
        catch (Throwable e)
        {
            this.config.logException(1,"jbinit",e);
        }
    }



  // Reads the applet parameters into the phone configuration and adjusts the GUI.
  private void loadSettings()
  {
    // A featureLevel above 4 enables and shows the advanced buttons and hides label7. The label
    // block below can still set label7's text, but it only hides the label, never shows it, so
    // label7 stays hidden in this case.
    if (this.config.featureLevel > 4)
    {
      this.config.advancedButtons = true;
      this.applet.jButton29.setEnabled(true);
      this.applet.jButton29.setVisible(true);
      this.applet.jButton16.setVisible(true);
      this.applet.label7.setVisible(false);
    }
    try
    {
      // With labelMode below 3, label7 shows the formatted labelText, or is hidden when that text
      // is empty. A labelMode of 3 or more leaves label7 untouched.
      if (ConfigStore.labelMode < 3)
      {
        if (ConfigStore.labelText.length() > 0)
        {
          this.applet.label7.setText(this.config.formatLabelText(ConfigStore.labelText));
        }
        else
        {
          this.applet.label7.setVisible(false);
        }
      }
    }
    catch (Throwable e)
    {
    }
    try
    {
      // compact defaults to "true" or "false" according to defaultCompact. Boolean.valueOf is true
      // only for "true" in any letter case, so "1" or "yes" mean not compact. auto_call follows
      // compact mode unless noAutoActions forbids automatic actions.
      if ((this.config != null) && (this.config.defaultCompact == true))
      {
        this.applet.iscompact = Boolean.valueOf(this.config.getParam("compact", "true"));
      }
      else
      {
        this.applet.iscompact = Boolean.valueOf(this.config.getParam("compact", "false"));
      }
      this.applet.auto_call = this.applet.iscompact;
      if (ConfigStore.noAutoActions)
      {
        this.applet.auto_call = false;
      }
    }
    catch (Throwable e)
    {
    }
    try
    {
      // serveraddress falls back to the preconfigured server address. preconfig_serveraddress is
      // read further down, so that later read cannot affect this value in the same run.
      ConfigStore.serverAddress = this.config.getParam("serveraddress", ConfigStore.preconfigServerAddress).trim();

      this.config.displaySipUsername = this.config.parseBool(
          this.config.getParam("displaysipusername", ""), this.config.displaySipUsername);

      this.config.displayDisplayName = this.config.parseBool(
          this.config.getParam("displaydisplayname", ""), this.config.displayDisplayName);

      ConfigStore.fastEncrypt = this.config.parseBool(
          this.config.getParam("fastencrypt", ""), ConfigStore.fastEncrypt);

      ConfigStore.fastEncryptKey = this.config.getParam("fastencryptkey", ConfigStore.fastEncryptKey);
      // The key bytes are rebuilt from fastEncryptKey on every run, so they match the key just
      // read.
      this.config.fastEncryptKeyData = ConfigStore.buildFastEncryptKey(ConfigStore.fastEncryptKey);

      // Fields hidden here are not made visible again anywhere in this class; compact mode in
      // applySettings also hides them, and full mode does not show them.
      if (!this.config.displaySipUsername)
      {
        this.applet.jLabel1.setVisible(false);
        this.applet.field_authusername.setVisible(false);
      }
      if (!this.config.displayDisplayName)
      {
        this.applet.jLabel4.setVisible(false);
        this.applet.field_displayname.setVisible(false);
      }
    }
    catch (Throwable e) {
      this.config.logException(3, "cannot load displayauthname", e);
    }
    try
    {
      ConfigStore.debug = this.config.parseBool(
          this.config.getParam("debug", ""), ConfigStore.debug);

      this.config.allowHttpUserInteraction = this.config.parseBool(
          this.config.getParam("allowhttpuserinteraction", ""), this.config.allowHttpUserInteraction);
    }
    catch (Throwable e)
    {
    }

    try
    {
      // startsipstack keeps its current value when the parameter is absent.
      this.config.startSipStack = ConfigStore.parseInt(
          this.config.getParam("startsipstack", "").toLowerCase().trim(), this.config.startSipStack);

      // register is read up to five times. "false" or "0" disable registration, and "true" or "2"
      // enable it, with "2" also setting mustConnect. Any other value, including an empty one,
      // falls through to the credential check below. mustconnect, read later, can still change
      // mustConnect.
      this.applet.auto_register = Boolean.valueOf(this.config.getParam("register", "false"));

      if ((this.config.getParam("register", "").equals("false")) || (this.config.getParam("register", "").equals("0")))
      {
        this.applet.auto_register = Boolean.valueOf(false);
      }
      else if ((this.config.getParam("register", "").equals("true")) || (this.config.getParam("register", "").equals("2")))
      {
        this.applet.auto_register = Boolean.valueOf(true);
        if (this.config.getParam("register", "").equals("2")) {
          this.config.mustConnect = true;
        }
      }
      else {
        // registerState is reset to 0 only in this branch. The username comes from the field, then
        // from username, t47r41, sipusername and authusername in that order, stopping at the first
        // non-empty one; only the t47r41 value is trimmed.
        this.config.registerState = 0;
        String tmpusername = this.applet.GetFieldUsername();
        if (tmpusername.length() < 1) {
          tmpusername = this.config.getParam("username", tmpusername);
        }
        if (tmpusername.length() < 1) {
          tmpusername = this.config.getParam("t47r41", tmpusername).trim();
        }
        if (tmpusername.length() < 1) {
          tmpusername = this.config.getParam("sipusername", tmpusername);
        }
        if (tmpusername.length() < 1) {
          tmpusername = this.config.getParam("authusername", tmpusername);
        }

        // The password comes from password (falling back to storedPassword), then sippassword,
        // f83bgg63sp and md5. Each is tried only while the result is still empty.
        String tmppassword = this.config.getParam("password", this.config.storedPassword);
        if (tmppassword.length() < 1) {
          tmppassword = this.config.getParam("sippassword", tmppassword).trim();
        }
        if (tmppassword.length() < 1) {
          tmppassword = this.config.getParam("f83bgg63sp", tmppassword).trim();
        }
        if (tmppassword.length() < 1) {
          tmppassword = this.config.getParam("md5", tmppassword);
        }

        // noAutoActions always suppresses auto-registration. Otherwise a username plus md5,
        // or a username plus password, is enough. The placeholder pair "USERNAME" with "PASSWORD"
        // does not count.
        if (ConfigStore.noAutoActions) {
          this.applet.auto_register = Boolean.valueOf(false);
        } else if ((tmpusername != null) && (this.config.md5 != null) && (tmpusername.length() > 0) && (this.config.md5.length() > 0) && (!tmpusername.equals("USERNAME")))
        {
          // config.md5 is used as it stands at this point. applySettings reads md5 from the stored
          // settings later, so a value set only by that later read does not count here.
          this.applet.auto_register = Boolean.valueOf(true);
        } else if ((tmpusername != null) && (tmppassword != null) && (tmpusername.length() > 0) && (tmppassword.length() > 0) && ((!tmpusername.equals("USERNAME")) || (!tmppassword.equals("PASSWORD"))))
        {
          // Example: username "USERNAME" with password "secret" still enables registration,
          // because only the exact placeholder pair is refused.
          this.applet.auto_register = Boolean.valueOf(true);
        }
        else {
          this.applet.auto_register = Boolean.valueOf(false);
        }
      }
      // The decision is copied into config.autoRegister, so the store and the applet agree on it.
      this.config.autoRegister = this.applet.auto_register.booleanValue();

      // capabilityrequest and natkeepalive use Boolean.valueOf, so only "true" in any letter case
      // turns them on.
      this.applet.auto_capabilityrequest = Boolean.valueOf(this.config.getParam("capabilityrequest", "false"));

      this.applet.auto_natkeepalive = Boolean.valueOf(this.config.getParam("natkeepalive", "false"));
    }
    catch (Throwable e)
    {
    }

    try
    {
      // These API address and port reads run after applyStartupSettings chose platform ports, so
      // any port parameter that is present overrides that choice.
      this.config.wpApiConnectAddress = this.config.getParam("wpapiconnecttoaddress", 
        this.config.wpApiConnectAddress).trim();

      ConfigStore.wpApiTcpPort = ConfigStore.parseInt(
        this.config.getParam("wpapilistenport", "").toLowerCase().trim(), ConfigStore.wpApiTcpPort);

      ConfigStore.wpApiUdpPort = ConfigStore.parseInt(
        this.config.getParam("wpapiudplistenport", "").toLowerCase().trim(), ConfigStore.wpApiUdpPort);

      ConfigStore.wpApiConnectPort = ConfigStore.parseInt(
        this.config.getParam("wpapiconnectport", "").toLowerCase().trim(), ConfigStore.wpApiConnectPort);

      ConfigStore.wpApiTlsPort = ConfigStore.parseInt(
        this.config.getParam("wpapitlslistenport", "").toLowerCase().trim(), ConfigStore.wpApiTlsPort);

      this.config.techPrefix = this.config.getParam("techprefix", this.config.techPrefix).trim();

      this.config.blacklist = this.config.getParam("blacklist", this.config.blacklist).trim();

      this.config.mediaEncHext = this.config.getParam("mediaenchext", this.config.mediaEncHext).trim();

      // applyBrandId runs right after brandid is read and before enablepresence and the brand name
      // strings are read.
      ConfigStore.brandId = ConfigStore.parseInt(
        this.config.getParam("brandid", "").trim(), ConfigStore.brandId);

      this.config.applyBrandId();

      ConfigStore.enablePresence = ConfigStore.parseInt(
        this.config.getParam("enablepresence", "").trim(), ConfigStore.enablePresence);

      // brandName is read from brandnamestr, then brandname, then licensekey, each with the
      // previous result as fallback, so the last key present wins. Example: with both brandname
      // and licensekey set, the licensekey value is kept.
      ConfigStore.brandName = this.config.getParam("brandnamestr", 
        ConfigStore.brandName).trim();

      ConfigStore.brandName = this.config.getParam("brandname", 
        ConfigStore.brandName).trim();

      ConfigStore.brandName = this.config.getParam("licensekey", 
        ConfigStore.brandName).trim();

      ConfigStore.licenseId = this.config.getParam("licenseid", 
        ConfigStore.licenseId).trim();

      ConfigStore.tunnelServerAddress = this.config.getParam("tunnelserveraddress", 
        ConfigStore.tunnelServerAddress).trim();

      ConfigStore.preconfigServerAddress = this.config.getParam("preconfig_serveraddress", 
        ConfigStore.preconfigServerAddress).trim();

      this.config.opusExt = this.config.getParam("opusext", this.config.opusExt).trim();

      // where native libraries are downloaded from when the page has no code base
      this.config.downloadBaseUrl = this.config.getParam("downloadbaseurl", this.config.downloadBaseUrl).trim();

      this.config.proxyUsername = this.config.getParam("proxyusername", this.config.proxyUsername).trim();

      this.config.proxyPassword = this.config.getParam("proxypassword", this.config.proxyPassword).trim();

      this.config.remoteProxyUsername = this.config.getParam("remoteproxyusername", 
        this.config.remoteProxyUsername).trim();

      this.config.remoteProxyPassword = this.config.getParam("remoteproxypassword", this.config.remoteProxyPassword).trim();

      this.config.acceptText = this.config.getParam("accepttext", this.config.acceptText).trim();
      this.config.rejectText = this.config.getParam("rejecttext", this.config.rejectText).trim();

      this.config.getSockLocalIp = ConfigStore.parseInt(
        this.config.getParam("getsocklocalip", "").toLowerCase().trim(), this.config.getSockLocalIp);

      this.config.opusPayload = ConfigStore.parseInt(
        this.config.getParam("opuspayload", "").toLowerCase().trim(), this.config.opusPayload);

      this.config.opusWbPayload = ConfigStore.parseInt(
        this.config.getParam("opuswbpayload", "").toLowerCase().trim(), this.config.opusWbPayload);

      this.config.opusUwbPayload = ConfigStore.parseInt(
        this.config.getParam("opusuwbpayload", "").toLowerCase().trim(), this.config.opusUwbPayload);

      this.config.opusSwbPayload = ConfigStore.parseInt(
        this.config.getParam("opusswbpayload", "").toLowerCase().trim(), this.config.opusSwbPayload);

      // A positive opusallpayload overwrites all four opus payload numbers read just above, so 120
      // sets each of them to 120. A value of 0, or no parameter, leaves them as read.
      int tmpflag = ConfigStore.parseInt(
        this.config.getParam("opusallpayload", "").toLowerCase().trim(), 0);
      if (tmpflag > 0)
      {
        this.config.opusPayload = tmpflag;
        this.config.opusWbPayload = tmpflag;
        this.config.opusUwbPayload = tmpflag;
        this.config.opusSwbPayload = tmpflag;
      }
      this.config.opusChannels = ConfigStore.parseInt(
        this.config.getParam("opuschannels", "").toLowerCase().trim(), this.config.opusChannels);

      ConfigStore.userAgent = this.config.getParam("useragent", ConfigStore.userAgent).trim();

      this.config.rDeviceId = this.config.getParam("rdeviceid", this.config.rDeviceId).trim();

      this.config.supportList = this.config.getParam("supportlist", this.config.supportList).trim();

      this.config.deviceAddress = this.config.getParam("deviceaddress", this.config.deviceAddress).trim();

      // transport is read first and itransport second, so itransport wins when both are present.
      this.config.transportType = ConfigStore.parseInt(
        this.config.getParam("transport", "").toLowerCase().trim(), this.config.transportType);
      this.config.transportType = ConfigStore.parseInt(
        this.config.getParam("itransport", "").toLowerCase().trim(), this.config.transportType);

      this.config.mediaEncryption = ConfigStore.parseInt(
        this.config.getParam("mediaencryption", "").toLowerCase().trim(), this.config.mediaEncryption);

      this.config.strictSrtp = ConfigStore.parseInt(
        this.config.getParam("strictsrtp", "").toLowerCase().trim(), this.config.strictSrtp);

      // The configured value is saved before anything else can change mediaEncryption, so the
      // original setting can still be read later.
      this.config.configuredMediaEncryption = this.config.mediaEncryption;

      this.config.udpPacketLoss1 = ConfigStore.parseInt(
        this.config.getParam("autotransport_udppacketloss1", "").toLowerCase().trim(), this.config.udpPacketLoss1);

      this.config.udpPacketLoss2 = ConfigStore.parseInt(
        this.config.getParam("autotransport_udppacketloss2", "").toLowerCase().trim(), this.config.udpPacketLoss2);

      this.config.translateMode = ConfigStore.parseInt(
        this.config.getParam("translatemode", "").toLowerCase().trim(), this.config.translateMode);

      this.config.udpReadTimeout = ConfigStore.parseInt(
        this.config.getParam("udpreadtimeout", "").toLowerCase().trim(), this.config.udpReadTimeout);

      ConfigStore.showServerInput = ConfigStore.parseInt(
        this.config.getParam("showserverinput", "").toLowerCase().trim(), ConfigStore.showServerInput);

      ConfigStore.autoProvisioning = ConfigStore.parseInt(
        this.config.getParam("autoprovisioning", "").toLowerCase().trim(), ConfigStore.autoProvisioning);

      // Value 1 is resolved here: it becomes 0 when a configured server exists and 2 otherwise.
      // All other values pass through unchanged.
      if ((ConfigStore.showServerInput == 1) && 
        (ConfigStore.configuredServer.length() > 0)) {
        ConfigStore.showServerInput = 0;
      } else if (ConfigStore.showServerInput == 1) {
        ConfigStore.showServerInput = 2;
      }

      ConfigStore.autoTransportDetect = this.config.parseBool(
        this.config.getParam("autotransportdetect", "").toLowerCase().trim(), ConfigStore.autoTransportDetect);

      this.config.canTransportSwitch = this.config.parseBool(
        this.config.getParam("canstransportswitch", "").toLowerCase().trim(), this.config.canTransportSwitch);

      this.config.canTryUdpDirectEp = this.config.parseBool(
        this.config.getParam("cantryudpdirectep", "").toLowerCase().trim(), this.config.canTryUdpDirectEp);

      ConfigStore.allowSimpleUdpEncrypt = this.config.parseBool(
        this.config.getParam("allowsimpleudpencrypt", "").toLowerCase().trim(), ConfigStore.allowSimpleUdpEncrypt);

      this.config.autoTransportUdp = this.config.parseBool(
        this.config.getParam("autotransport_udp", "").toLowerCase().trim(), this.config.autoTransportUdp);

      this.config.autoTransportTcpDirect = this.config.parseBool(
        this.config.getParam("autotransport_tcpdirect", "").toLowerCase().trim(), this.config.autoTransportTcpDirect);

      this.config.autoTransportTcpDirect2 = this.config.parseBool(
        this.config.getParam("autotransport_tcpdirect2", "").toLowerCase().trim(), this.config.autoTransportTcpDirect2);

      this.config.autoTransportTcpProxy = this.config.parseBool(
        this.config.getParam("autotransport_tcpproxy", "").toLowerCase().trim(), this.config.autoTransportTcpProxy);

      this.config.autoTransportTcpProxySocks = this.config.parseBool(
        this.config.getParam("autotransport_tcpproxysocks", "").toLowerCase().trim(), this.config.autoTransportTcpProxySocks);

      this.config.autoTransportTcpRemoteProxySocks = this.config.parseBool(
        this.config.getParam("autotransport_tcpremoteproxysocks", "").toLowerCase().trim(), this.config.autoTransportTcpRemoteProxySocks);

      this.config.autoTransportRemoteProxyConnect = this.config.parseBool(
        this.config.getParam("autotransport_remoteproxyconnect", "").toLowerCase().trim(), this.config.autoTransportRemoteProxyConnect);

      this.config.autoTransportTls = this.config.parseBool(
        this.config.getParam("autotransport_tls", "").toLowerCase().trim(), this.config.autoTransportTls);

      this.config.autoTransportRemoteTunnel = this.config.parseBool(
        this.config.getParam("autotransport_remotetunnel", "").toLowerCase().trim(), this.config.autoTransportRemoteTunnel);

      this.config.autoTransportProxyConnect = this.config.parseBool(
        this.config.getParam("autotransport_proxyconnect", "").toLowerCase().trim(), this.config.autoTransportProxyConnect);

      ConfigStore.autoTransportHttp = this.config.parseBool(
        this.config.getParam("autotransport_http", "").toLowerCase().trim(), ConfigStore.autoTransportHttp);

      ConfigStore.directServerAddress = this.config.getParam("directserveraddress", 
        ConfigStore.directServerAddress).trim();

      ConfigStore.directServerDomain = this.config.getParam("directserverdomain", 
        ConfigStore.directServerDomain).trim();

      // serveraddressfirst is used only when directserveraddress is empty, and it has no fallback,
      // so an absent key leaves the address empty.
      if (ConfigStore.directServerAddress.length() < 1) {
        ConfigStore.directServerAddress = this.config.getParam("serveraddressfirst", "").trim();
      }

      // Each audio device is read from the parameters only while it is still empty, so a device
      // name already in the store takes priority over the parameter.
      if (this.config.audioDeviceIn.length() < 1) {
        this.config.audioDeviceIn = this.config.getParam("audiodevicein", "").trim();
      }
      if (this.config.audioDeviceOut.length() < 1) {
        this.config.audioDeviceOut = this.config.getParam("audiodeviceout", "").trim();
      }
      if (this.config.audioDeviceRing.length() < 1) {
        this.config.audioDeviceRing = this.config.getParam("audiodevicering", "").trim();
      }
      // In connection modes 3, 4 and 5 without a direct server address, connectMode becomes 2 and
      // STUN is set to 0 unless useStun is 4 or more. The usestun parameters read further down can
      // turn it on again.
      if ((this.config.getConnectionMode() == 3) || (this.config.getConnectionMode() == 4) || (this.config.getConnectionMode() == 5))
      {
        if (ConfigStore.directServerAddress.length() < 1) {
          this.config.connectMode = 2;
          if (ConfigStore.useStun < 4) {
            ConfigStore.useStun = 0;
          }

        }

      }

      // userport is read first and use_rport second, so the underscore name wins when both are
      // present.
      this.config.useRport = ConfigStore.parseInt(
        this.config.getParam("userport", "").toLowerCase().trim(), this.config.useRport);
      this.config.useRport = ConfigStore.parseInt(
        this.config.getParam("use_rport", "").toLowerCase().trim(), this.config.useRport);

      // useStun is read from usestun, use_stun and use_fast_stun; each read uses the previous
      // result as fallback, so the last key present wins.
      ConfigStore.useStun = ConfigStore.parseInt(
        this.config.getParam("usestun", "").toLowerCase().trim(), ConfigStore.useStun);
      ConfigStore.useStun = ConfigStore.parseInt(
        this.config.getParam("use_stun", "").toLowerCase().trim(), ConfigStore.useStun);

      ConfigStore.useStun = ConfigStore.parseInt(
        this.config.getParam("use_fast_stun", "").toLowerCase().trim(), ConfigStore.useStun);

      // use_fast_stun is read from the applet's own parameters, not from the merged settings, and
      // defaults to 1. Only a value below 1 there sets rtpStun to 0, and the rtpstun setting read
      // next can set it back.
      int use_fast_stun = ConfigStore.parseInt(
        this.applet.getParameter("usestun", "").toLowerCase().trim(), 1);
      use_fast_stun = ConfigStore.parseInt(
        this.applet.getParameter("use_stun", "").toLowerCase().trim(), use_fast_stun);
      use_fast_stun = ConfigStore.parseInt(
        this.applet.getParameter("use_fast_stun", "").toLowerCase().trim(), use_fast_stun);
      if (use_fast_stun < 1) {
        ConfigStore.rtpStun = 0;
      }

      ConfigStore.rtpStun = ConfigStore.parseInt(
        this.config.getParam("rtpstun", "").toLowerCase().trim(), ConfigStore.rtpStun);

      // An rtpStun of 1 is switched off on a local network: when a looked-up address is local, or
      // when the local address is on the same network as another looked-up address.
      if ((ConfigStore.rtpStun == 1) && 
        ((this.config.isLocalAddress(this.config.lookupString(45561, false))) || 
        (this.config
        .isSameNetwork(this.config.getLocalAddress(), this.config
        .lookupAddress(4555)))))
      {
        ConfigStore.rtpStun = 0;
        this.config.putToLog(5, "EVENT, turn off rtp stun on lan");
      }

      // Without RTP STUN, p2pRtp defaults to 0, but p2prtp, fast_ice and use_fast_ice are read
      // afterwards and can set it again; the last one present wins.
      if (ConfigStore.rtpStun < 1) {
        ConfigStore.p2pRtp = 0;
      }
      ConfigStore.p2pRtp = ConfigStore.parseInt(
        this.config.getParam("p2prtp", "").toLowerCase().trim(), ConfigStore.p2pRtp);

      ConfigStore.p2pRtp = ConfigStore.parseInt(
        this.config.getParam("fast_ice", "").toLowerCase().trim(), ConfigStore.p2pRtp);

      ConfigStore.p2pRtp = ConfigStore.parseInt(
        this.config.getParam("use_fast_ice", "").toLowerCase().trim(), ConfigStore.p2pRtp);

      ConfigStore.p2pRtpEncrypt = ConfigStore.parseInt(
        this.config.getParam("p2prtpencryt", "").toLowerCase().trim(), ConfigStore.p2pRtpEncrypt);
      if (ConfigStore.p2pRtp < 1) {
        this.config.putToLog(5, "EVENT, not using p2prtp");
      }

      this.config.aqTest = ConfigStore.parseInt(
        this.config.getParam("aqtest", "").toLowerCase().trim(), this.config.aqTest);
      // Because aqtest is read after all the STUN and p2p reads, a value above 0 disables both,
      // whatever they were set to.
      if (this.config.aqTest > 0)
      {
        ConfigStore.p2pRtp = 0;
        ConfigStore.useStun = 0;
      }

      this.config.waitForStun = ConfigStore.parseInt(
        this.config.getParam("waitforstun", "").toLowerCase().trim(), this.config.waitForStun);

      this.config.doubleSendRtp = ConfigStore.parseInt(
        this.config.getParam("doublesendrtp", "").toLowerCase().trim(), this.config.doubleSendRtp);

      this.config.checkSystemHttpProxy = ConfigStore.parseInt(
        this.config.getParam("checksystemhttpproxy", "").toLowerCase().trim(), this.config.checkSystemHttpProxy);

      this.config.pastMaxCallCount = ConfigStore.parseInt(
        this.config.getParam("pastmaxcallcount", "").toLowerCase().trim(), this.config.pastMaxCallCount);

      this.config.multipleRtp = ConfigStore.parseInt(
        this.config.getParam("multiplertp", "").toLowerCase().trim(), this.config.multipleRtp);

      this.config.userDirType = ConfigStore.parseInt(
        this.config.getParam("userdirtype", "").toLowerCase().trim(), this.config.userDirType);

      // Each codec preference here is read first under its plain name and then under its
      // underscore name; the underscore read comes second and wins when both are present.
      ConfigStore.gsmPref = ConfigStore.parseInt(
        this.config.getParam("usegsm", "").toLowerCase().trim(), ConfigStore.gsmPref);

      ConfigStore.gsmPref = ConfigStore.parseInt(
        this.config.getParam("use_gsm", "").toLowerCase().trim(), ConfigStore.gsmPref);

      ConfigStore.ilbcPref = ConfigStore.parseInt(
        this.config.getParam("useilbc", "").toLowerCase().trim(), ConfigStore.ilbcPref);

      ConfigStore.ilbcPref = ConfigStore.parseInt(
        this.config.getParam("use_ilbc", "").toLowerCase().trim(), ConfigStore.ilbcPref);

      ConfigStore.speexPref = ConfigStore.parseInt(
        this.config.getParam("usespeex", "").toLowerCase().trim(), ConfigStore.speexPref);

      ConfigStore.speexPref = ConfigStore.parseInt(
        this.config.getParam("use_speex", "").toLowerCase().trim(), ConfigStore.speexPref);

      ConfigStore.speexWbPref = ConfigStore.parseInt(
        this.config.getParam("usespeexwb", "").toLowerCase().trim(), ConfigStore.speexWbPref);

      ConfigStore.speexWbPref = ConfigStore.parseInt(
        this.config.getParam("use_speexwb", "").toLowerCase().trim(), ConfigStore.speexWbPref);

      ConfigStore.speexUwbPref = ConfigStore.parseInt(
        this.config.getParam("usespeexuwb", "").toLowerCase().trim(), ConfigStore.speexUwbPref);

      ConfigStore.speexUwbPref = ConfigStore.parseInt(
        this.config.getParam("use_speexuwb", "").toLowerCase().trim(), ConfigStore.speexUwbPref);

      ConfigStore.opusPref = ConfigStore.parseInt(
        this.config.getParam("useopus", "").toLowerCase().trim(), ConfigStore.opusPref);

      ConfigStore.opusPref = ConfigStore.parseInt(
        this.config.getParam("use_opus", "").toLowerCase().trim(), ConfigStore.opusPref);

      ConfigStore.opusWbPref = ConfigStore.parseInt(
        this.config.getParam("useopuswb", "").toLowerCase().trim(), ConfigStore.opusWbPref);

      ConfigStore.opusWbPref = ConfigStore.parseInt(
        this.config.getParam("use_opuswb", "").toLowerCase().trim(), ConfigStore.opusWbPref);

      ConfigStore.opusUwbPref = ConfigStore.parseInt(
        this.config.getParam("useopusuwb", "").toLowerCase().trim(), ConfigStore.opusUwbPref);

      ConfigStore.opusUwbPref = ConfigStore.parseInt(
        this.config.getParam("use_opusuwb", "").toLowerCase().trim(), ConfigStore.opusUwbPref);

      ConfigStore.opusSwbPref = ConfigStore.parseInt(
        this.config.getParam("useopusswb", "").toLowerCase().trim(), ConfigStore.opusSwbPref);

      ConfigStore.opusSwbPref = ConfigStore.parseInt(
        this.config.getParam("use_opusswb", "").toLowerCase().trim(), ConfigStore.opusSwbPref);

      this.config.opusFec = ConfigStore.parseInt(
        this.config.getParam("opus_cfg_fec", "").toLowerCase().trim(), this.config.opusFec);

      this.config.opusAutoBiw = ConfigStore.parseInt(
        this.config.getParam("opus_autobiw", "").toLowerCase().trim(), this.config.opusAutoBiw);

      this.config.opusDtx = ConfigStore.parseInt(
        this.config.getParam("opus_cfg_dtx", "").toLowerCase().trim(), this.config.opusDtx);

      this.config.opusVbr = ConfigStore.parseInt(
        this.config.getParam("opus_cfg_vbr", "").toLowerCase().trim(), this.config.opusVbr);

      this.config.opusLoss = ConfigStore.parseInt(
        this.config.getParam("opus_cfg_loss", "").toLowerCase().trim(), this.config.opusLoss);

      this.config.opusComplexity = ConfigStore.parseInt(
        this.config.getParam("opus_cfg_complexity", "").toLowerCase().trim(), this.config.opusComplexity);

      this.config.opusSampleRate = ConfigStore.parseInt(
        this.config.getParam("opus_cfg_samplerate", "").toLowerCase().trim(), this.config.opusSampleRate);

      this.config.opusBitrate = ConfigStore.parseInt(
        this.config.getParam("opus_cfg_bitrate", "").toLowerCase().trim(), this.config.opusBitrate);

      this.config.opusBandwidth = ConfigStore.parseInt(
        this.config.getParam("opus_cfg_bw", "").toLowerCase().trim(), this.config.opusBandwidth);

      this.config.strictIp = this.config.parseBool(
        this.config.getParam("strictip", "").toLowerCase().trim(), this.config.strictIp);

      this.config.needUnregister = this.config.parseBool(
        this.config.getParam("needunregister", "").toLowerCase().trim(), this.config.needUnregister);

      this.config.disableWbForPstn = ConfigStore.parseInt(
        this.config.getParam("disablewbforpstn", "").toLowerCase().trim(), this.config.disableWbForPstn);

      this.config.optimizeCodecOnConf = ConfigStore.parseInt(
        this.config.getParam("optimizecodeconconf", "").toLowerCase().trim(), this.config.optimizeCodecOnConf);

      this.config.disableWbOnMac = this.config.parseBool(
        this.config.getParam("disablewbonmac", "").toLowerCase().trim(), this.config.disableWbOnMac);

      this.config.releaseAfterWidebandCheck = this.config.parseBool(
        this.config.getParam("releaseafterwidebandcheck", "").toLowerCase().trim(), this.config.releaseAfterWidebandCheck);

      this.config.reopenWithDifferentSampleRate = ConfigStore.parseInt(
        this.config.getParam("reopenwithdifferentsamplerate", "").toLowerCase().trim(), this.config.reopenWithDifferentSampleRate);

      this.config.callRetryOnReject = ConfigStore.parseInt(
        this.config.getParam("callretryonreject", "").toLowerCase().trim(), this.config.callRetryOnReject);

      this.config.canLoadG729 = ConfigStore.parseInt(
        this.config.getParam("canloadg729", "").toLowerCase().trim(), this.config.canLoadG729);

      this.config.canLoadGsm = ConfigStore.parseInt(
        this.config.getParam("canloadgsm", "").toLowerCase().trim(), this.config.canLoadGsm);

      ConfigStore.alwaysAllowLowCodec = ConfigStore.parseInt(
        this.config.getParam("alwaysallowlowcodec", "").toLowerCase().trim(), ConfigStore.alwaysAllowLowCodec);

      // An alwaysallowlowcodec value of 1 is cancelled as soon as any codec parameter in this list
      // is present, so it stays 1 only when none of them is given. Other values are kept
      // unchanged.
      if ((ConfigStore.alwaysAllowLowCodec == 1) && (
        (this.config.getParam("useg729", "")
        .length() > 0) || 
        (this.config.getParam("use_g729", "")
        .length() > 0) || 
        (this.config.getParam("use_pcmu", "")
        .length() > 0) || 
        (this.config.getParam("usepcmu", "").length() > 0) || 
        (this.config.getParam("use_pcma", "").length() > 0) || 
        (this.config.getParam("use_opus", "").length() > 0) || 
        (this.config.getParam("use_opuswb", "").length() > 0) || 
        (this.config.getParam("use_opusuwb", "")
        .length() > 0) || 
        (this.config.getParam("use_speexwb", "").length() > 0) || 
        (this.config.getParam("usespeex", "").length() > 0) || 
        (this.config.getParam("use_speexuwb", "").length() > 0) || 
        (this.config.getParam("use_gsm", "").length() > 0) || 
        (this.config.getParam("use_ilbc", "").length() > 0)))
      {
        ConfigStore.alwaysAllowLowCodec = 0;
      }

      ConfigStore.g729Pref = ConfigStore.parseInt(
        this.config.getParam("useg729", "").toLowerCase().trim(), ConfigStore.g729Pref);

      ConfigStore.g729Pref = ConfigStore.parseInt(
        this.config.getParam("use_g729", "").toLowerCase().trim(), ConfigStore.g729Pref);

      this.config.playRing = ConfigStore.parseInt(
        this.config.getParam("playring", "").toLowerCase().trim(), this.config.playRing);

      ConfigStore.pcmuPref = ConfigStore.parseInt(
        this.config.getParam("usepcmu", "").toLowerCase().trim(), ConfigStore.pcmuPref);

      ConfigStore.pcmuPref = ConfigStore.parseInt(
        this.config.getParam("use_pcmu", "").toLowerCase().trim(), ConfigStore.pcmuPref);

      ConfigStore.pcmaPref = ConfigStore.parseInt(
        this.config.getParam("usepcma", "").toLowerCase().trim(), ConfigStore.pcmaPref);

      ConfigStore.pcmaPref = ConfigStore.parseInt(
        this.config.getParam("use_pcma", "").toLowerCase().trim(), ConfigStore.pcmaPref);

      this.config.useH264 = ConfigStore.parseInt(
        this.config.getParam("use_h264", "").toLowerCase().trim(), this.config.useH264);

      this.config.useH261 = ConfigStore.parseInt(
        this.config.getParam("use_h261", "").toLowerCase().trim(), this.config.useH261);

      this.config.useH263 = ConfigStore.parseInt(
        this.config.getParam("use_h263", "").toLowerCase().trim(), this.config.useH263);

      this.config.useMpeg4 = ConfigStore.parseInt(
        this.config.getParam("use_mpeg4", "").toLowerCase().trim(), this.config.useMpeg4);

      this.config.useMpeg2 = ConfigStore.parseInt(
        this.config.getParam("use_mpeg2", "").toLowerCase().trim(), this.config.useMpeg2);

      this.config.useMpeg1 = ConfigStore.parseInt(
        this.config.getParam("use_mpeg1", "").toLowerCase().trim(), this.config.useMpeg1);

      this.config.useV8 = ConfigStore.parseInt(
        this.config.getParam("use_v8", "").toLowerCase().trim(), this.config.useV8);

      this.config.useTheora = ConfigStore.parseInt(
        this.config.getParam("use_theora", "").toLowerCase().trim(), this.config.useTheora);

      this.config.maxJitterPackets = ConfigStore.parseInt(
        this.config.getParam("maxjitterpackets", "").toLowerCase().trim(), this.config.maxJitterPackets);

      // Values outside 0 to 6 fall back to 3. Example: 9 becomes 3, while 6 stays 6.
      this.config.jitterSize = ConfigStore.parseInt(
        this.config.getParam("jittersize", "").toLowerCase().trim(), this.config.jitterSize);
      if ((this.config.jitterSize < 0) || (this.config.jitterSize > 6)) {
        this.config.jitterSize = 3;
      }
      this.config.rtpPort = ConfigStore.parseInt(
        this.config.getParam("rtpport", "").toLowerCase().trim(), this.config.rtpPort);

      this.config.incRtpPort = ConfigStore.parseInt(
        this.config.getParam("incrtpport", "").toLowerCase().trim(), this.config.incRtpPort);

      this.config.signalingPort = ConfigStore.parseInt(
        this.config.getParam("signalingport", "").toLowerCase().trim(), this.config.signalingPort);

      // setLocalIp is called with the value just read, even when localip was absent and the value
      // is unchanged.
      this.config.fawLocalIp = this.config.getParam("fawlocalip", this.config.fawLocalIp).trim();
      this.config.localIp = this.config.getParam("localip", this.config.localIp).trim();
      this.config.setLocalIp(this.config.localIp);

      this.config.disableWriteToDesktop = ConfigStore.parseInt(
        this.config.getParam("disablewritetodesktop", "").toLowerCase().trim(), this.config.disableWriteToDesktop);

      this.config.natOpenPackets = ConfigStore.parseInt(
        this.config.getParam("natopenpackets", "").toLowerCase().trim(), this.config.natOpenPackets);

      this.config.sendMediaType = ConfigStore.parseInt(
        this.config.getParam("sendmedia_type", "").toLowerCase().trim(), this.config.sendMediaType);

      this.config.sendMediaInTo = ConfigStore.parseInt(
        this.config.getParam("sendmediain_to", "").toLowerCase().trim(), this.config.sendMediaInTo);

      this.config.sendMediaOutTo = ConfigStore.parseInt(
        this.config.getParam("sendmediaout_to", "").toLowerCase().trim(), this.config.sendMediaOutTo);

      this.config.natOpenPacketType = ConfigStore.parseInt(
        this.config.getParam("natopenpackettype", "").toLowerCase().trim(), this.config.natOpenPacketType);

      this.config.rejectCallTo = ConfigStore.parseInt(
        this.config.getParam("rejectcallto", "").toLowerCase().trim(), this.config.rejectCallTo);

      this.config.extraRegisterAccounts = this.config.getParam("extraregisteraccounts", this.config.extraRegisterAccounts);

      this.config.acceptSrvExpire = ConfigStore.parseInt(
        this.config.getParam("acceptsrvexpire", "").toLowerCase().trim(), this.config.acceptSrvExpire);

      // registerinterval is read with 0 as fallback, not the current value. A value from 11 to
      // 30000 also sets the refresh interval through toRegisterRefreshInterval, and registerival,
      // read next, can still override that.
      this.config.registerInterval = ConfigStore.parseLong(
        this.config.getParam("registerinterval", 
        "").toLowerCase().trim(), 0L);

      if ((this.config.registerInterval > 10L) && (this.config.registerInterval < 30001L)) {
        this.config.registerRefreshInterval = this.config.toRegisterRefreshInterval(this.config.registerInterval);
      }

      this.config.registerRefreshInterval = ConfigStore.parseLong(
        this.config.getParam("registerival", 
        "").toLowerCase().trim(), this.config.registerRefreshInterval);

      // small values are given in seconds
      if ((this.config.registerRefreshInterval > 0L) && (this.config.registerRefreshInterval < 5000L)) {
        this.config.registerRefreshInterval *= 1000L;
      }

      // Without a registerinterval, it is derived from the refresh interval as milliseconds / 1000
      // * 2 + 10. Example: registerival=60 is scaled to 60000 above and gives 60 * 2 + 10 = 130.
      // Integer division drops fractions, so 5500 ms gives 5 * 2 + 10 = 20.
      if ((this.config.registerRefreshInterval > 10L) && (this.config.registerInterval < 1L)) {
        this.config.registerInterval = (this.config.registerRefreshInterval / 1000L * 2L + 10L);
      }

      // Last floors after all the conversions: a registerInterval below 10 becomes 180, and a
      // refresh interval below 10 becomes 85.
      if (this.config.registerInterval < 10L) {
        this.config.registerInterval = 180L;
      }
      if (this.config.registerRefreshInterval < 10L) {
        this.config.registerRefreshInterval = 85L;
      }
      this.config.allowList = this.config.getParam("allowlist", this.config.allowList);

      this.config.authType = ConfigStore.parseInt(
        this.config.getParam("authtype", "").toLowerCase().trim(), this.config.authType);

      this.config.allowRecordRouteComma = ConfigStore.parseInt(
        this.config.getParam("allowrecordroutecomma", "").toLowerCase().trim(), this.config.allowRecordRouteComma);

      this.config.extraButtonCount = ConfigStore.parseInt(
        this.config.getParam("maxlines", "").toLowerCase().trim(), this.config.extraButtonCount);

      this.config.discMode = ConfigStore.parseInt(
        this.config.getParam("discmode", "").toLowerCase().trim(), this.config.discMode);

      this.config.checkLastSdpConnect = ConfigStore.parseInt(
        this.config.getParam("checklastsdpconnect", "").toLowerCase().trim(), this.config.checkLastSdpConnect);

      this.config.transferType = ConfigStore.parseInt(
        this.config.getParam("transfertype", "").toLowerCase().trim(), this.config.transferType);
      // A negative transfer type from the parameter or the store falls back to 6.
      if (this.config.transferType < 0) {
        this.config.transferType = 6;
      }
      this.config.allowReplace = ConfigStore.parseInt(
        this.config.getParam("allowreplace", "").toLowerCase().trim(), this.config.allowReplace);

      this.config.checkViaAddress = ConfigStore.parseInt(
        this.config.getParam("checkviaaddress", "").toLowerCase().trim(), this.config.checkViaAddress);

      // Unlike the reads around it, this one passes "-1" as the text for a missing parameter, so
      // parseInt receives "-1" rather than an empty string when audiobufferlength is absent.
      this.config.audioBufferLength = ConfigStore.parseInt(
        this.config.getParam("audiobufferlength", 
        "-1").toLowerCase().trim(), this.config.audioBufferLength);

      this.config.hideLoginFields = this.config.parseBool(
        this.config.getParam("hideusernamepwdinput", 
        "").toLowerCase().trim(), this.config.hideLoginFields);

      this.config.transferDelay = ConfigStore.parseInt(
        this.config.getParam("transferdelay", "").toLowerCase().trim(), this.config.transferDelay);

      this.config.transferWithReplace = ConfigStore.parseInt(
        this.config.getParam("transfwithreplace", "").toLowerCase().trim(), this.config.transferWithReplace);

      this.config.discOnIncomingRefer = ConfigStore.parseInt(
        this.config.getParam("disconincomingrefer", "").toLowerCase().trim(), this.config.discOnIncomingRefer);

      this.config.subscribeForTransfer = ConfigStore.parseInt(
        this.config.getParam("subscribefortransfer", "").toLowerCase().trim(), this.config.subscribeForTransfer);

      this.config.holdOnTransfer = ConfigStore.parseInt(
        this.config.getParam("holdontransfer", "").toLowerCase().trim(), this.config.holdOnTransfer);

      this.config.holdTypeOnHold = ConfigStore.parseInt(
        this.config.getParam("holdtypeonhold", "").toLowerCase().trim(), this.config.holdTypeOnHold);

      this.config.muteOnHold = ConfigStore.parseInt(
        this.config.getParam("muteonhold", "").toLowerCase().trim(), this.config.muteOnHold);

      ConfigStore.defMute = ConfigStore.parseInt(
        this.config.getParam("defmute", "").toLowerCase().trim(), ConfigStore.defMute);

      ConfigStore.allowCallRedirect = ConfigStore.parseInt(
        this.config.getParam("allowcallredirect", "").toLowerCase().trim(), ConfigStore.allowCallRedirect);

      ConfigStore.upnpNat = ConfigStore.parseInt(
        this.config.getParam("upnpnat", "").toLowerCase().trim(), ConfigStore.upnpNat);

      ConfigStore.checkVolumeLevel = ConfigStore.parseInt(
        this.config.getParam("checkvolumelevel", "").toLowerCase().trim(), ConfigStore.checkVolumeLevel);

      ConfigStore.useCommDevice = ConfigStore.parseInt(
        this.config.getParam("usecommdevice", "").toLowerCase().trim(), ConfigStore.useCommDevice);

      ConfigStore.disableSameCall = ConfigStore.parseInt(
        this.config.getParam("disablesamecall", "").toLowerCase().trim(), ConfigStore.disableSameCall);

      this.config.enableIpv6 = this.config.parseBool(
        this.config.getParam("enableipv6", "").toLowerCase().trim(), this.config.enableIpv6);

      this.config.searchForLocalAddress = this.config.parseBool(
        this.config.getParam("searchforlocaladdress", "").toLowerCase().trim(), this.config.searchForLocalAddress);

      this.config.acceptHoldChange = ConfigStore.parseInt(
        this.config.getParam("acceptholdchange", "").toLowerCase().trim(), this.config.acceptHoldChange);

      this.config.addContactToRoute = ConfigStore.parseInt(
        this.config.getParam("addcontacttoroute", "").toLowerCase().trim(), this.config.addContactToRoute);

      this.config.httpContentLength = ConfigStore.parseInt(
        this.config.getParam("httpcontentlength", "").toLowerCase().trim(), this.config.httpContentLength);

      this.config.voiceRecording = ConfigStore.parseInt(
        this.config.getParam("voicerecording", "").toLowerCase().trim(), this.config.voiceRecording);

      // On Android, a non-empty androidvoicerecording overrides voicerecording: true gives 1 and
      // anything else gives 0.
      if ((ConfigStore.isAndroid) && 
        (this.config.getParam("androidvoicerecording", "").length() > 0)) {
        if (this.config.parseBool(this.config
          .getParam("androidvoicerecording", "")
          .toLowerCase().trim(), false))
        {
          this.config.voiceRecording = 1;
        }
        else {
          this.config.voiceRecording = 0;
        }
      }
      // an ftp or http upload address is split into the base address and the file name
      String vrupload = this.config.getParam("voicerecupload", "").trim();
      // "null" turns recording off and "localfile" sets it to 1. A value longer than 5 characters
      // that starts with ftp or http is split into a base address and a file name. Example: a
      // value ending in /dir/rec.wav gives everything before the last '/' as the address and
      // rec.wav as the file name.
      if (vrupload.length() > 0) {
        if (vrupload.equals("null")) {
          this.config.voiceRecording = 0;
        } else if (vrupload.equals("localfile")) {
          this.config.voiceRecording = 1;
        } else if ((vrupload.length() > 5) && 
          ((vrupload.indexOf("ftp") == 0) || 
          (vrupload.indexOf("http") == 0)))
        {
          if (vrupload.indexOf("ftp") == 0) {
            this.config.voiceRecFtpAddr = vrupload;

            this.applet.PutToDebugLog(5, "EVENT,voicerec ftp url b0: " + this.config.voiceRecFtpAddr);
            // The scan runs from the last character down to index 5 (index 6 for http) and stops
            // at the last '\', '/', '=' or '&'. If none is found in that range, the whole value
            // stays as the address and is also used as the file name below.
            for (int i = vrupload.length() - 1; i >= 5; i--) {
              if ((vrupload.charAt(i) == '\\') || (vrupload
                .charAt(i) == '/') || (vrupload
                .charAt(i) == '=') || (vrupload
                .charAt(i) == '&'))
              {
                this.config.voiceRecFtpAddr = vrupload.substring(0, i);
                vrupload = vrupload.substring(i + 1);
                this.applet
                  .PutToDebugLog(5, "EVENT,ftp url b: " + this.config.voiceRecFtpAddr + ", file: " + vrupload);
                break;
              }
            }

          }
          else if (vrupload.indexOf("http") == 0) {
            this.config.voiceRecHttpAddr = vrupload;
            for (int i = vrupload.length() - 1; i >= 6; i--) {
              if ((vrupload.charAt(i) == '\\') || (vrupload
                .charAt(i) == '/') || (vrupload
                .charAt(i) == '=') || (vrupload
                .charAt(i) == '&'))
              {
                this.config.voiceRecHttpAddr = vrupload.substring(0, i);
                vrupload = vrupload.substring(i + 1);
                this.applet
                  .PutToDebugLog(5, "EVENT,http url b: " + this.config.voiceRecHttpAddr + ", file: " + vrupload);
                break;
              }
            }
          }

          // voiceRecording becomes 2 only when a file name is left after the split.
          if (vrupload.length() > 0) {
            this.config.voiceRecording = 2;
            this.config.voiceRecUploadFile = vrupload;
            this.applet.PutToDebugLog(5, "EVENT,voicerec was set from voicerecupload x " + vrupload);
          }
        }
      }
      this.config.voiceRecFormat = ConfigStore.parseInt(
        this.config.getParam("voicerecformat", "").toLowerCase().trim(), this.config.voiceRecFormat);

      this.config.voiceRecordingBuff = ConfigStore.parseInt(
        this.config.getParam("voicerecordingbuff", "").toLowerCase().trim(), this.config.voiceRecordingBuff);

      this.config.voiceRecFilename = ConfigStore.parseInt(
        this.config.getParam("voicerecfilename", "").toLowerCase().trim(), this.config.voiceRecFilename);

      this.config.voiceRecFilenamePrefix = this.config.getParam("voicerecfilenameprefix", this.config.voiceRecFilenamePrefix);

      this.config.voiceRecUploadSec = ConfigStore.parseInt(
        this.config.getParam("voicerecordinguploadsec", "").toLowerCase().trim(), this.config.voiceRecUploadSec);

      this.config.ftpRetry = ConfigStore.parseInt(
        this.config.getParam("ftpretry", "").toLowerCase().trim(), this.config.ftpRetry);

      // These explicit addresses are read after the split, so voicerecftp_addr and
      // voicerechttp_addr override the addresses taken from voicerecupload.
      this.config.voiceRecFtpAddr = this.config.getParam("voicerecftp_addr", this.config.voiceRecFtpAddr).trim();
      this.config.voiceRecHttpAddr = this.config.getParam("voicerechttp_addr", this.config.voiceRecHttpAddr).trim();

      this.config.httpRecStreaming = ConfigStore.parseInt(
        this.config.getParam("httprecstreaming", "").toLowerCase().trim(), this.config.httpRecStreaming);

      this.config.waitForUnregister = ConfigStore.parseLong(
        this.config.getParam("waitforunregister", "").toLowerCase().trim(), this.config.waitForUnregister);

      this.config.callerIdDisplay = ConfigStore.parseInt(
        this.config.getParam("calleriddisplay", "").toLowerCase().trim(), this.config.callerIdDisplay);

      this.config.rejectAction = ConfigStore.parseInt(
        this.config.getParam("rejectaction", "").toLowerCase().trim(), this.config.rejectAction);

      this.config.useHttpProxy = ConfigStore.parseInt(
        this.config.getParam("usehttpproxy", "").toLowerCase().trim(), this.config.useHttpProxy);

      this.config.useHttpProxy = ConfigStore.parseInt(
        this.config.getParam("use_httpproxy", "").toLowerCase().trim(), this.config.useHttpProxy);

      this.config.httpMode = ConfigStore.parseInt(
        this.config.getParam("httpmode", "").toLowerCase().trim(), this.config.httpMode);

      this.config.httpProxyUrl = this.config.getParam("httpproxyurl", this.config.httpProxyUrl).toLowerCase().trim();

      this.config.favorizeContactAddr = ConfigStore.parseInt(
        this.config.getParam("favorizecontactaddr", "").toLowerCase().trim(), this.config.favorizeContactAddr);

      this.config.audioPlayThread = ConfigStore.parseInt(
        this.config.getParam("audioplaythread", "").toLowerCase().trim(), this.config.audioPlayThread);

      this.config.asyncAudioOpen = ConfigStore.parseInt(
        this.config.getParam("asyncaudioopen", "").toLowerCase().trim(), this.config.asyncAudioOpen);

      this.config.discOnTransfer = ConfigStore.parseInt(
        this.config.getParam("discontransfer", "").toLowerCase().trim(), this.config.discOnTransfer);

      this.config.allowExternServices = ConfigStore.parseInt(
        this.config.getParam("allowexternservices", "").toLowerCase().trim(), this.config.allowExternServices);

      this.config.checkSubscriptionState = ConfigStore.parseInt(
        this.config.getParam("checksubscriptionstate", "").toLowerCase().trim(), this.config.checkSubscriptionState);

      this.config.ackForAuthRequest = ConfigStore.parseInt(
        this.config.getParam("ackforauthrequest", "").toLowerCase().trim(), this.config.ackForAuthRequest);

      this.config.timerInterval = ConfigStore.parseLong(
        this.config.getParam("timer", "").toLowerCase().trim(), this.config.timerInterval);
      // A timer interval below 1 is replaced by 10, so the timer period is never zero or negative.
      if (this.config.timerInterval < 1L) {
        this.config.timerInterval = 10L;
      }

      this.config.timer2Interval = ConfigStore.parseLong(
        this.config.getParam("timer2", "").toLowerCase().trim(), this.config.timer2Interval);
      // timer2 outside 1 to 1000 becomes 10. Any value other than 10 sets timer2Timeout to 12000
      // times the interval, so 20 gives 240000; at 10 the existing timeout is kept.
      if ((this.config.timer2Interval < 1L) || (this.config.timer2Interval > 1000L)) {
        this.config.timer2Interval = 10L;
      }
      if (this.config.timer2Interval != 10L) {
        this.config.timer2Timeout = (12000L * this.config.timer2Interval);
      }
      this.config.audioRecorder = ConfigStore.parseInt(
        this.config.getParam("audiorecorder", "").toLowerCase().trim(), this.config.audioRecorder);

      this.config.useRoutingApi = ConfigStore.parseInt(
        this.config.getParam("useroutingapi", "").toLowerCase().trim(), this.config.useRoutingApi);

      this.config.audioPlayer = ConfigStore.parseInt(
        this.config.getParam("audioplayer", "").toLowerCase().trim(), this.config.audioPlayer);

      this.config.speakerphonePlayer = ConfigStore.parseInt(
        this.config.getParam("speakerphoneplayer", "").toLowerCase().trim(), this.config.speakerphonePlayer);

      this.config.speakerphoneOutput = ConfigStore.parseInt(
        this.config.getParam("speakerphoneoutput", "").toLowerCase().trim(), this.config.speakerphoneOutput);

      this.config.incomingCallAlert = ConfigStore.parseInt(
        this.config.getParam("incomingcallalert", "").toLowerCase().trim(), this.config.incomingCallAlert);

      this.config.forceWifi = ConfigStore.parseInt(
        this.config.getParam("forcewifi", "").toLowerCase().trim(), this.config.forceWifi);

      this.config.acceptHeader = this.config.getParam("acceptheader", this.config.acceptHeader);

      this.config.allowEventsHeader = this.config.getParam("alloweventsheader", this.config.allowEventsHeader);

      // charset is read first and charset_sip second, so charset_sip wins when both are given.
      ConfigStore.sipCharset = this.config.getParam("charset", ConfigStore.sipCharset);

      ConfigStore.sipCharset = this.config.getParam("charset_sip", ConfigStore.sipCharset);

      ConfigStore.bytesCharset = this.config.getParam("charset_bytes", ConfigStore.bytesCharset);
      // fall back to another charset if the configured one is not supported
      if (ConfigStore.sipCharset.length() > 0) {
        try {
          // An unsupported charset is replaced by UTF-8, or by ISO-8859-1 when the unsupported
          // name was UTF-8 itself. If the replacement is also unsupported, the name becomes empty.
          // Charset.isSupported throws for an illegal name; the catch logs that and leaves the
          // value unchanged.
          if (!Charset.isSupported(ConfigStore.sipCharset)) {
            if (!ConfigStore.sipCharset.equalsIgnoreCase("UTF-8")) {
              ConfigStore.sipCharset = "UTF-8";
            } else {
              ConfigStore.sipCharset = "ISO-8859-1";
            }
            if (!Charset.isSupported(ConfigStore.sipCharset))
              ConfigStore.sipCharset = "";
          }
        } catch (Throwable e) {
          this.config.logException(5, "phone.charset_sip not supported", e);
        }
      }
      if (ConfigStore.bytesCharset.length() > 0) {
        try {
          // Same fallback as for the SIP charset, applied to the byte charset.
          if (!Charset.isSupported(ConfigStore.bytesCharset)) {
            if (!ConfigStore.bytesCharset.equalsIgnoreCase("UTF-8")) {
              ConfigStore.bytesCharset = "UTF-8";
            } else {
              ConfigStore.bytesCharset = "ISO-8859-1";
            }
            if (!Charset.isSupported(ConfigStore.bytesCharset))
              ConfigStore.bytesCharset = "";
          }
        } catch (Throwable e) {
          this.config.logException(5, "phone.charset_bytes not supported", e);
        }
      }

      this.config.focusAudio = ConfigStore.parseInt(
        this.config.getParam("focusaudio", "").toLowerCase().trim(), this.config.focusAudio);

      this.config.speakerMode = ConfigStore.parseInt(
        this.config.getParam("speakermode", "").toLowerCase().trim(), this.config.speakerMode);

      this.config.rtcp = this.config.parseBool(this.config.getParam("rtcp", ""), this.config.rtcp);

      this.config.prack = this.config.parseBool(this.config.getParam("prack", ""), this.config.prack);

      this.config.sendRegistrationEvent = this.config.parseBool(
        this.config.getParam("sendregistrationevent", ""), this.config.sendRegistrationEvent);

      ConfigStore.alternateLocalPorts = this.config.getParam("alternatelocalports", ConfigStore.alternateLocalPorts);

      this.config.hasConnect = this.config.parseBool(this.config.getParam("hasconnect", ""), this.config.hasConnect);

      ConfigStore.hasGui = this.config.parseBool(this.config.getParam("hasgui", ""), ConfigStore.hasGui);

      this.config.localAddrFromSock = ConfigStore.parseInt(
        this.config.getParam("localaddrfromsock", ""), this.config.localAddrFromSock);

      this.config.udpConnect = ConfigStore.parseInt(
        this.config.getParam("udpconnect", ""), this.config.udpConnect);

      this.config.optionsAnswer = ConfigStore.parseInt(
        this.config.getParam("optionsanswer", ""), this.config.optionsAnswer);

      ConfigStore.voicemail = ConfigStore.parseInt(this.config.getParam("voicemail", ""), ConfigStore.voicemail);
      // Voicemail is forced off for license levels below 30, whatever the parameter says.
      if (this.config.licenseLevel < 30) {
        ConfigStore.voicemail = 0;
      }
      ConfigStore.voicemailNum = this.config.getParam("voicemailnum", ConfigStore.voicemailNum);

      this.config.mustConnect = this.config.parseBool(this.config.getParam("mustconnect", ""), this.config.mustConnect);

      this.config.preferUserSettings = this.config.parseBool(
        this.config.getParam("preferusersettings", ""), this.config.preferUserSettings);

      this.config.hasHold = this.config.parseBool(this.config.getParam("hashold", ""), this.config.hasHold);

      this.config.hasMute = this.config.parseBool(this.config.getParam("hasmute", ""), this.config.hasMute);

      this.config.checkSrvRecords = ConfigStore.parseInt(this.config.getParam("checksrvrecords", ""), this.config.checkSrvRecords);

      this.config.srvCanFailover = ConfigStore.parseInt(this.config.getParam("srvcanfailower", ""), this.config.srvCanFailover);

      this.config.srvAllWeight = ConfigStore.parseInt(this.config.getParam("srvallweight", ""), this.config.srvAllWeight);

      this.config.hasRedial = this.config.parseBool(this.config.getParam("hasredial", ""), this.config.hasRedial);

      this.config.hasConference = this.config.parseBool(this.config.getParam("hasconference", ""), this.config.hasConference);

      this.config.hasAudio = this.config.parseBool(this.config.getParam("hasaudio", ""), this.config.hasAudio);

      ConfigStore.logToConsole = this.config.parseBool(this.config.getParam("logtoconsole", ""), ConfigStore.logToConsole);

      this.config.changeAudioDevImmediate = this.config.parseBool(
        this.config.getParam("changeaudiodevimmediate", ""), this.config.changeAudioDevImmediate);

      this.config.forceGc = ConfigStore.parseInt(this.config.getParam("forcegc", ""), this.config.forceGc);

      this.config.invRecordRoute = this.config.parseBool(this.config.getParam("invrecordroute", ""), this.config.invRecordRoute);

      this.config.changeSpToRing = ConfigStore.parseInt(
        this.config.getParam("changesptoring", ""), this.config.changeSpToRing);

      this.config.discCode = ConfigStore.parseInt(this.config.getParam("disccode", ""), this.config.discCode);

      this.config.disableLocalhostQuery = ConfigStore.parseInt(
        this.config.getParam("disablelocalhostquery", ""), this.config.disableLocalhostQuery);

      this.config.userRejectDiscCode = ConfigStore.parseInt(
        this.config.getParam("userrejectdisccode", ""), this.config.userRejectDiscCode);

      // keepaliveival values from 1 to 999 are taken as seconds and scaled, so 30 becomes 30000.
      // sipkeepalive set to false then sets the interval to 0, whatever it was. It defaults to
      // true when absent.
      this.config.keepAliveInterval = ConfigStore.parseLong(this.config.getParam("keepaliveival", ""), this.config.keepAliveInterval);
      if ((this.config.keepAliveInterval > 0L) && (this.config.keepAliveInterval < 1000L)) {
        this.config.keepAliveInterval *= 1000L;
      }
      if (!this.config.parseBool(this.config
        .getParam("sipkeepalive", "")
        .trim(), true))
      {
        this.config.keepAliveInterval = 0L;
      }
      this.config.rtpKeepAliveInterval = ConfigStore.parseLong(this.config.getParam("rtpkeepaliveival", ""), this.config.rtpKeepAliveInterval);

      this.config.keepAliveType = ConfigStore.parseInt(this.config.getParam("keepalivetype", ""), this.config.keepAliveType);

      // ringtimeot is read before ringtimeout, so the correctly spelled key wins when both are
      // present.
      this.config.ringTimeout = ConfigStore.parseLong(this.config.getParam("ringtimeot", ""), this.config.ringTimeout);

      this.config.ringTimeout = ConfigStore.parseLong(this.config.getParam("ringtimeout", ""), this.config.ringTimeout);

      this.config.callTimeout = ConfigStore.parseLong(this.config.getParam("calltimeout", ""), this.config.callTimeout);
      // A callTimeout below 1 sets maxCallDuration to 64800000; otherwise the timeout is used as
      // the maximum duration directly.
      if (this.config.callTimeout < 1L) {
        this.config.maxCallDuration = 64800000L;
      }
      else {
        this.config.maxCallDuration = this.config.callTimeout;
      }
      // hasIncomingCall is read from three names in turn; the last one present,
      // hasincomingcallpopup, wins.
      this.config.hasIncomingCall = this.config.parseBool(this.config.getParam("hasincomigcall", ""), this.config.hasIncomingCall);

      this.config.hasIncomingCall = this.config.parseBool(this.config.getParam("hasincomingcall", ""), this.config.hasIncomingCall);

      this.config.hasIncomingCall = this.config.parseBool(
        this.config.getParam("hasincomingcallpopup", ""), this.config.hasIncomingCall);

      this.config.showLogo = this.config.parseBool(this.config.getParam("haslogo", ""), this.config.showLogo);

      this.config.stereoMode = this.config.parseBool(this.config.getParam("stereomode", ""), this.config.stereoMode);

      this.config.startRecordingFirst = this.config.parseBool(
        this.config.getParam("startrecordingfirst", ""), this.config.startRecordingFirst);

      this.config.enableAecOnMac = this.config.parseBool(this.config.getParam("enableaeconmac", ""), this.config.enableAecOnMac);

      this.config.opusOnMac32bit = this.config.parseBool(this.config.getParam("opusonmac32bit", ""), this.config.opusOnMac32bit);

      this.config.sendRtpOnMuted = this.config.parseBool(this.config.getParam("sendrtponmuted", ""), this.config.sendRtpOnMuted);

      this.config.checkHeadset = this.config.parseBool(this.config.getParam("checkheadset", ""), this.config.checkHeadset);

      this.config.sendRtpOnFailed = ConfigStore.parseInt(this.config.getParam("sendrtponfailed", ""), this.config.sendRtpOnFailed);

      String messagedlg = this.config.getParam("messagedlg", "");
      if (messagedlg.length() > 0) {
        // A non-empty messagedlg opens a modal dialog during startup that blocks until dismissed.
        // Option type -1 is JOptionPane.DEFAULT_OPTION, and the answer is not used.
        JOptionPane.showConfirmDialog(null, messagedlg, "Quarivia -Message", -1);
      }

      this.config.sendMac = this.config.parseBool(this.config.getParam("sendmac", ""), this.config.sendMac);

      this.config.sendSipLine = this.config.getParam("sendsipline", this.config.sendSipLine);

      this.config.ringtone = this.config.getParam("ringtone", this.config.ringtone);

      this.config.beepOnConnect = ConfigStore.parseInt(this.config.getParam("beeponconnect", ""), this.config.beepOnConnect);

      this.config.ringInCall = ConfigStore.parseInt(this.config.getParam("ringincall", ""), this.config.ringInCall);

      this.config.beepType = ConfigStore.parseInt(this.config.getParam("beeptype", ""), this.config.beepType);

      this.config.vadStatInterval = ConfigStore.parseLong(
        this.config.getParam("vadstat_ival", ""), this.config.vadStatInterval);

      this.config.vadStat = ConfigStore.parseInt(this.config.getParam("vadstat", ""), this.config.vadStat);
      // vadStat 1 is raised to 2 when the measured latency is above 1500.
      if ((this.config.vadStat == 1) && 
        (this.config.getLatency() > 1500)) {
        this.config.vadStat = 2;
      }

      // A vadStat above 1 raises vad to 4 unless vad is already 1 or at least 4. alwaysvad and
      // vad, read next, can override that.
      if ((this.config.vadStat > 1) && (this.config.vad < 4) && (this.config.vad != 1)) {
        this.config.vad = 4;
      }
      this.config.vad = ConfigStore.parseInt(this.config.getParam("alwaysvad", ""), this.config.vad);

      this.config.vad = ConfigStore.parseInt(this.config.getParam("vad", ""), this.config.vad);

      this.config.proximitySensor = ConfigStore.parseInt(this.config.getParam("proximitysensor", ""), this.config.proximitySensor);

      this.config.plcEnabled = this.config.parseBool(this.config.getParam("plc", ""), this.config.plcEnabled);

      this.config.aec = ConfigStore.parseInt(this.config.getParam("aec", ""), this.config.aec);

      // aec2 defaults to 1. Below 1 turns aecFast off, 2 sets aecFast to 2, and 3 or more also
      // sets aecVolume to 2. Exactly 1 sets aecFast to 2 only when aec is above 2.
      int aec2 = ConfigStore.parseInt(this.config.getParam("aec2", ""), 1);
      if (aec2 < 1) {
        this.config.aecFast = 0;
      } else if (aec2 > 1) {
        this.config.aecFast = 2;
        if (aec2 > 2)
          this.config.aecVolume = 2;
      } else {
        if (this.config.aec > 2) {
          this.config.aecFast = 2;
        }

      }

      // Without native AEC, a pending aecFast of 1 with aec on is raised to 2.
      if ((this.config.aecFast == 1) && (this.config.aec > 0) && (!this.config.hasNativeAec()))
      {
        this.config.aecFast = 2;
      }

      this.config.aecFast = ConfigStore.parseInt(this.config.getParam("aec_fast", ""), this.config.aecFast);
      this.config.aecVolume = ConfigStore.parseInt(this.config.getParam("aec_volume", ""), this.config.aecVolume);
      // aec_fast and aec_volume are read before this check, so a fast mode of 1 requested while
      // aec is off is reset to 0.
      if ((this.config.aec < 1) && (this.config.aecFast == 1)) {
        this.config.aecFast = 0;
      }

      this.config.denoise = ConfigStore.parseInt(this.config.getParam("denoise", ""), this.config.denoise);

      this.config.silenceSuppress = ConfigStore.parseInt(this.config.getParam("silencesupress", ""), this.config.silenceSuppress);
      // -1 means automatic: it becomes 0, or 1 when latency is above 1000, network state is below
      // 1 and silenceSuppressForce is not 0. That force value is the one from before the read just
      // below; the new force value 0 or 1 then overrides the result.
      if (this.config.silenceSuppress == -1) {
        this.config.silenceSuppress = 0;
        if ((this.config.getLatency() > 1000) && (this.config.getNetworkState() < 1) && (this.config.silenceSuppressForce != 0))
        {
          this.applet.PutToDebugLog(5, "EVENT, auto enable silence supress on slow network");
          this.config.silenceSuppress = 1;
        }
      }
      this.config.silenceSuppressForce = ConfigStore.parseInt(this.config.getParam("silencesupressforce", ""), this.config.silenceSuppressForce);
      if (this.config.silenceSuppressForce == 0) {
        this.config.silenceSuppress = 0;
      } else if (this.config.silenceSuppressForce == 1) {
        this.config.silenceSuppress = 1;
      }
      // A latency above 2000 raises slowNetworkLevel to 3 if it is lower.
      if ((ConfigStore.slowNetworkLevel < 3) && (this.config.getLatency() > 2000)) {
        ConfigStore.slowNetworkLevel = 3;
      }
      this.config.agc = ConfigStore.parseInt(this.config.getParam("agc", ""), this.config.agc);

      this.config.denoise = ConfigStore.parseInt(this.config.getParam("denoise", ""), this.config.denoise);

      // The fallback is silenceSuppress, not silenceSuppressFast, so without the parameter the
      // fast setting copies the value decided above.
      this.config.silenceSuppressFast = ConfigStore.parseInt(this.config.getParam("silencesupress_fast", ""), this.config.silenceSuppress);

      this.config.agc = ConfigStore.parseInt(this.config.getParam("agc", ""), this.config.agc);

      this.config.agcFast = ConfigStore.parseInt(this.config.getParam("agc_fast", ""), this.config.agcFast);

      // Without native AEC, an aec below 3 switches off aec, denoise, silence suppression and agc
      // together. The check runs after all of these were read, so it overrides their parameters.
      if ((this.config.aec < 3) && (!this.config.hasNativeAec()))
      {
        this.applet.PutToDebugLog(5, "EVENT, aeccfg aec dis 0");
        this.config.aec = 0;
        this.config.denoise = 0;
        this.config.silenceSuppress = 0;
        this.config.agc = 0;
      }
      ConfigStore.codecFrameCount = ConfigStore.parseInt(this.config.getParam("codecframecount", ""), ConfigStore.codecFrameCount);

      ConfigStore.useLastRecvFrameCount = ConfigStore.parseInt(this.config.getParam("uselastrecvframecount", ""), ConfigStore.useLastRecvFrameCount);

      ConfigStore.ptime = ConfigStore.parseInt(this.config.getParam("ptime", ""), ConfigStore.ptime);

      this.config.incCodecFrameCount = ConfigStore.parseInt(this.config.getParam("inccodecframecount", ""), this.config.incCodecFrameCount);

      this.config.incCodecFrameCountHttp = ConfigStore.parseInt(this.config.getParam("inccodecframecounthttp", ""), this.config.incCodecFrameCountHttp);

      this.config.autoServerSelect = this.config.parseBool(this.config.getParam("autoserverselect", ""), this.config.autoServerSelect);

      // hasvolume sets volumeControlMode. applySettings later turns the value 1 into 2 or 3 and
      // uses it to choose which volume controls to show.
      this.config.volumeControlMode = ConfigStore.parseInt(
        this.config.getParam("hasvolume", "").toLowerCase().trim(), this.config.volumeControlMode);

      ConfigStore.messagingMode = ConfigStore.parseInt(
        this.config.getParam("haschat", "").toLowerCase().trim(), ConfigStore.messagingMode);

      this.config.hasCall = ConfigStore.parseInt(
        this.config.getParam("hascall", "").toLowerCase().trim(), this.config.hasCall);

      this.config.volumeIcons = ConfigStore.parseInt(
        this.config.getParam("volumeicons", "").toLowerCase().trim(), this.config.volumeIcons);

      this.config.pwdEncrypted = ConfigStore.parseInt(
        this.config.getParam("pwdencrypted", "").toLowerCase().trim(), this.config.pwdEncrypted);

      ConfigStore.encryptionMethod = ConfigStore.parseInt(
        this.config.getParam("encryptionmethod", "").toLowerCase().trim(), ConfigStore.encryptionMethod);

      ConfigStore.encryptionSeries = ConfigStore.parseInt(
        this.config.getParam("encryptionseries", "").toLowerCase().trim(), ConfigStore.encryptionSeries);
      // initEncryptionSeries runs only for series values above 1.
      if (ConfigStore.encryptionSeries > 1) {
        this.config.initEncryptionSeries();
      }

      this.config.aecRecBuffCount = ConfigStore.parseInt(
        this.config.getParam("aecrecbuffcount", "").toLowerCase().trim(), this.config.aecRecBuffCount);

      this.config.jsScriptStats = ConfigStore.parseInt(
        this.config.getParam("jsscripstats", "").toLowerCase().trim(), this.config.jsScriptStats);

      this.config.quariviaToJsMode = ConfigStore.parseInt(
        this.config.getParam("webphonetojsmode", "").toLowerCase().trim(), this.config.quariviaToJsMode);

      this.config.keepDeviceAwakeInCall = ConfigStore.parseInt(
        this.config.getParam("keepdeviceawakeincall", "").toLowerCase().trim(), this.config.keepDeviceAwakeInCall);

      // httpSessionTimeout is cast to int for the fallback, so the current value only survives
      // when it fits in an int.
      this.config.httpSessionTimeout = ConfigStore.parseInt(
        this.config.getParam("httpsessiontimeout", "").toLowerCase().trim(), (int)this.config.httpSessionTimeout);

      this.config.aecFilterLength = ConfigStore.parseInt(
        this.config.getParam("aecfilterlength", "").toLowerCase().trim(), this.config.aecFilterLength);

      this.config.checkIfSdpReceived = ConfigStore.parseInt(
        this.config.getParam("checkifsdpreceived", "").toLowerCase().trim(), this.config.checkIfSdpReceived);
      // checkBoxVisibility 0 hides the checkbox. Compact and full mode in applySettings change
      // only its selection, not its visibility.
      if (this.config.checkBoxVisibility == 0) {
        this.applet.jCheckBox1.setVisible(false);
      }
      this.config.unlockPhone = this.config.parseBool(
        this.config.getParam("unlockphone", "").toLowerCase().trim(), this.config.unlockPhone);

      this.config.extendedLayout = this.config.parseBool(
        this.config.getParam("multilinegui", "").toLowerCase().trim(), this.config.extendedLayout);

      this.config.handleAppletStop = this.config.parseBool(
        this.config.getParam("handleappletstop", "").toLowerCase().trim(), this.config.handleAppletStop);

      this.config.cpuAlwaysPartialLock = this.config.parseBool(
        this.config.getParam("cpualwayspartiallock", "").toLowerCase().trim(), this.config.cpuAlwaysPartialLock);

      this.config.autoMute = this.config.parseIntOption(
        this.config.getParam("automute", "").toLowerCase().trim(), this.config.autoMute);

      this.config.autoAccept = this.config.parseBool(
        this.config.getParam("autoaccept", "").toLowerCase().trim(), this.config.autoAccept);

      this.config.autoIgnore = ConfigStore.parseInt(
        this.config.getParam("autoignore", "").toLowerCase().trim(), this.config.autoIgnore);

      this.config.hideAutoCalls = ConfigStore.parseInt(
        this.config.getParam("hideautocalls", "").toLowerCase().trim(), this.config.hideAutoCalls);

      ConfigStore.useNativeAudio = ConfigStore.parseInt(
        this.config.getParam("usenativeaudio", "").toLowerCase().trim(), ConfigStore.useNativeAudio);

      ConfigStore.checkVolumeSettings = ConfigStore.parseInt(
        this.config.getParam("checkvolumesettings", "").toLowerCase().trim(), ConfigStore.checkVolumeSettings);

      ConfigStore.separateChatDiag = ConfigStore.parseInt(
        this.config.getParam("separatechatdiag", "").toLowerCase().trim(), ConfigStore.separateChatDiag);

      this.config.rejectOnPhoneBusy = ConfigStore.parseInt(
        this.config.getParam("rejectonphonebusy", "").toLowerCase().trim(), this.config.rejectOnPhoneBusy);

      // rejectonvoipbusy defaults to 3, which picks 0 when latency is under 770 and 1 otherwise. A
      // final 0 sets rejectOnBusy; rejectonbusy, read below, can still change it, and the value
      // also decides whether the busy forwarding number survives.
      int rejectonbusy = this.config.parseIntOption(this.config
        .getParam("rejectonvoipbusy", "")
        .toLowerCase().trim(), 3);
      if (rejectonbusy == 3) {
        if (this.config.getLatency() < 770) {
          rejectonbusy = 0;
        }
        else {
          rejectonbusy = 1;
        }
      }
      if (rejectonbusy == 0) {
        this.config.rejectOnBusy = true;
      }

      this.config.callForwardOnBusy = this.config.getParam("callforwardonbusy", this.config.callForwardOnBusy).trim();
      this.config.callForwardAlways = this.config.getParam("callforwardalways", this.config.callForwardAlways).trim();
      this.config.callForwardOnNoAnswer = this.config.getParam("callforwardonnoanswer", this.config.callForwardOnNoAnswer).trim();

      this.config.allowTransferNotConnectedCalls = this.config.parseBool(
        this.config.getParam("allowtransfernotconnectedcalls", "").toLowerCase().trim(), this.config.allowTransferNotConnectedCalls);

      this.config.rejectOnBusy = this.config.parseBool(
        this.config.getParam("rejectonbusy", "").toLowerCase().trim(), this.config.rejectOnBusy);

      this.config.autoHold = this.config.parseIntOption(
        this.config.getParam("autohold", "").toLowerCase().trim(), this.config.autoHold);

      // autoanswer_forward picks one call-handling mode, and -1 leaves everything as it is. 0
      // clears forwarding and auto-accept, and 1 clears forwarding and auto-accepts. 2 forwards
      // always to the first non-empty of the always, busy, target and no-answer numbers. 3 moves
      // the always or busy number into the target. 4 and 5 clear the always and target numbers and
      // set autoIgnore to 1 or 2.
      int autoanswer = this.config.parseIntOption(this.config
        .getParam("autoanswer_forward", "")
        .toLowerCase().trim(), -1);
      if (autoanswer >= 0) {
        if (autoanswer == 0) {
          this.config.callForwardAlways = "";
          this.config.callForwardTarget = "";
          this.config.callForwardOnNoAnswer = "";
          this.config.autoIgnore = 0;
          this.config.autoAccept = false;
        } else if (autoanswer == 1) {
          this.config.callForwardAlways = "";
          this.config.callForwardTarget = "";
          this.config.callForwardOnNoAnswer = "";
          this.config.autoIgnore = 0;
          this.config.autoAccept = true;
        } else if (autoanswer == 2) {
          if (this.config.callForwardAlways.length() < 1) {
            this.config.callForwardAlways = this.config.callForwardOnBusy;
          }
          if (this.config.callForwardAlways.length() < 1) {
            this.config.callForwardAlways = this.config.callForwardTarget;
          }
          if (this.config.callForwardAlways.length() < 1) {
            this.config.callForwardAlways = this.config.callForwardOnNoAnswer;
          }
          this.config.callForwardTarget = "";
          this.config.autoIgnore = 0;
          this.config.autoAccept = false;
        } else if (autoanswer == 3) {
          if (this.config.callForwardTarget.length() < 1) {
            this.config.callForwardTarget = this.config.callForwardAlways;
          }
          if (this.config.callForwardTarget.length() < 1) {
            this.config.callForwardTarget = this.config.callForwardOnBusy;
          }

          this.config.callForwardAlways = "";
          this.config.autoIgnore = 0;
          this.config.autoAccept = false;
        } else if (autoanswer == 4) {
          this.config.callForwardAlways = "";
          this.config.callForwardTarget = "";
          this.config.autoIgnore = 1;
          this.config.autoAccept = false;
        } else if (autoanswer == 5) {
          this.config.callForwardAlways = "";
          this.config.callForwardTarget = "";
          this.config.autoIgnore = 2;
          this.config.autoAccept = false;
        }
      }
      // The busy forwarding number is cleared unless rejectOnPhoneBusy or the resolved
      // rejectonvoipbusy value is 2. Because the default 3 has already been turned into 0 or 1,
      // only an explicit 2 keeps it.
      if ((this.config.rejectOnPhoneBusy != 2) && (rejectonbusy != 2)) {
        this.config.callForwardOnBusy = "";
      }
      ConfigStore.xDidChange = ConfigStore.parseInt(this.config.getParam("xdidchange", "").trim(), ConfigStore.xDidChange);
      // A positive xdidchange is decreased by one and saved back, so a value of 3 counts down one
      // step per run: 2, then 1, then 0.
      if (ConfigStore.xDidChange > 0) {
        ConfigStore.xDidChange -= 1;
        this.config.saveSetting("xdidchange", ConfigStore.xDidChange);
      }
      this.config.recAudioBuffers = ConfigStore.parseInt(
        this.config.getParam("recaudiobuffers", "").toLowerCase().trim(), this.config.recAudioBuffers);

      this.config.recAudioMode = ConfigStore.parseInt(
        this.config.getParam("recaudiomode", "").toLowerCase().trim(), this.config.recAudioMode);

      // jsScriptEvents is read from three names, and the last present, javascriptevents, wins.
      // jsscriptpoll is read in between.
      this.config.jsScriptEvents = ConfigStore.parseInt(
        this.config.getParam("jsscriptevents", "").toLowerCase().trim(), this.config.jsScriptEvents);

      this.config.jsScriptPoll = ConfigStore.parseInt(
        this.config.getParam("jsscriptpoll", "").toLowerCase().trim(), this.config.jsScriptPoll);

      this.config.jsScriptEvents = ConfigStore.parseInt(
        this.config.getParam("jsscriptevent", "").toLowerCase().trim(), this.config.jsScriptEvents);

      this.config.jsScriptEvents = ConfigStore.parseInt(
        this.config.getParam("javascriptevents", "").toLowerCase().trim(), this.config.jsScriptEvents);

      this.config.setFinalCodec = ConfigStore.parseInt(
        this.config.getParam("setfinalcodec", "").toLowerCase().trim(), this.config.setFinalCodec);

      this.config.dtmfMode = ConfigStore.parseInt(this.config.getParam("dtmfmode", "").toLowerCase().trim(), this.config.dtmfMode);

      this.config.pcmaEncMode = ConfigStore.parseInt(
        this.config.getParam("pcmaencmode", "").toLowerCase().trim(), this.config.pcmaEncMode);

      this.config.mediaTimeout = ConfigStore.parseLong(
        this.config.getParam("mediatimeout", "").toLowerCase().trim(), this.config.mediaTimeout);

      // When mediaTimeout is below 1, mediatimeoutnotify falls back to 0 instead of the current
      // value, so an earlier notify setting is cleared.
      if (this.config.mediaTimeout < 1L) {
        this.config.mediaTimeoutNotify = ConfigStore.parseLong(
          this.config.getParam("mediatimeoutnotify", "")
          .toLowerCase().trim(), 0L);
      }
      else {
        this.config.mediaTimeoutNotify = ConfigStore.parseLong(
          this.config.getParam("mediatimeoutnotify", "")
          .toLowerCase().trim(), this.config.mediaTimeoutNotify);
      }
      this.config.maxSipMessageSize = ConfigStore.parseInt(
        this.config.getParam("maxsipmessagesize", "").toLowerCase().trim(), this.config.maxSipMessageSize);

      ConfigStore.normalizeNumber = ConfigStore.parseInt(
        this.config.getParam("normalizenumber", "").toLowerCase().trim(), ConfigStore.normalizeNumber);

      this.config.canCloseAudioLine = ConfigStore.parseInt(
        this.config.getParam("cancloseaudioline", "").toLowerCase().trim(), this.config.canCloseAudioLine);

      this.config.singleAudioStream = ConfigStore.parseInt(
        this.config.getParam("singleaudiostream", "").toLowerCase().trim(), this.config.singleAudioStream);

      this.config.strictAudioCheck = ConfigStore.parseInt(
        this.config.getParam("strictaudiocheck", "").toLowerCase().trim(), this.config.strictAudioCheck);

      this.config.jsAsyncSend = ConfigStore.parseInt(
        this.config.getParam("jsasyncsend", "").toLowerCase().trim(), this.config.jsAsyncSend);

      this.config.separateAudioPlayerForEp = ConfigStore.parseInt(
        this.config.getParam("separateaudioplayerforep", "").toLowerCase().trim(), this.config.separateAudioPlayerForEp);

      this.config.dnsLookup = ConfigStore.parseInt(
        this.config.getParam("dnslookup", "").toLowerCase().trim(), this.config.dnsLookup);

      this.config.saveDnsResults = ConfigStore.parseInt(
        this.config.getParam("savednsresults", "").toLowerCase().trim(), this.config.saveDnsResults);

      this.config.waitForClose = ConfigStore.parseInt(
        this.config.getParam("waitforclose", "").toLowerCase().trim(), this.config.waitForClose);

      this.config.tlsPolicy = ConfigStore.parseInt(
        this.config.getParam("tlspolicy", "").toLowerCase().trim(), this.config.tlsPolicy);

      this.config.tlsContext = this.config.getParam("tlscontext", this.config.tlsContext);

      this.config.sipDomain = this.config.getParam("sipdomain", this.config.sipDomain);

      ConfigStore.ssidVal = this.config.getParam("ssidval", ConfigStore.ssidVal);

      this.config.changeSpToRing = ConfigStore.parseInt(
        this.config.getParam("changesptoring", "").toLowerCase().trim(), this.config.changeSpToRing);

      this.config.increasePriority = this.config.parseBool(
        this.config.getParam("increasepriority", "").toLowerCase().trim(), this.config.increasePriority);

      String sem = this.config.getParam("sendearlymedia", "");
      // "true" gives 5 and "false" gives 2, matched exactly as written. Otherwise a numeric 0
      // stays 0 and a positive number is raised by 3, so 1 gives 4. earlymedia is read only in
      // that branch, with the result so far as its fallback.
      if (sem.equals("true")) {
        this.config.earlyMedia = 5;
      } else if (sem.equals("false")) {
        this.config.earlyMedia = 2;
      } else {
        int tmp_fu = ConfigStore.parseInt(
          this.config.getParam("sendearlymedia", "").toLowerCase().trim(), -1);

        if (tmp_fu >= 0) {
          if (tmp_fu > 0) {
            tmp_fu += 3;
          }
          this.config.earlyMedia = tmp_fu;
        }

        this.config.earlyMedia = 
          ConfigStore.parseInt(this.config.getParam("earlymedia", "")
          .toLowerCase().trim(), this.config.earlyMedia);
      }
    }
    catch (Throwable ce)
    {
      // Any Throwable in the long read sequence sets initState to 3 and stops the reads at the
      // failing point; later fields keep their old values.
      this.config.initState = 3;
      this.config.logException(3, "init 0", ce);
    }
  }


    /**
     * Resolves the server address the phone will use, runs auto-provisioning when needed, and then
     * fills the server, username, auth username and display name fields. The main block swallows
     * failures without logging them.
     */
    private void applyConfiguration()
    {
        //init Javascript object
        try
        {
            // The JavaScript bridge is set up first, then the volume settings are loaded for both
            // directions.
            applet.InitJSObj();
            applet.LoadVolumeSettings(true);
            applet.LoadVolumeSettings(false);
        }
        catch (Throwable t)
        {
            config.logException(3, "init 43434", t);
        }

        try
        {
            // autoCallDefaultMode sets the default passed to parseBool: above 1 gives true, 1
            // gives false, and 0 or below keeps the current auto_call. "call" wins over "autocall"
            // only when it is non-empty.
            if(config.autoCallDefaultMode > 0)
            {
                if(config.autoCallDefaultMode > 1)
                {
                    if(config.getParam("call", "").length() > 0)
                    {
                        applet.auto_call = config.parseBool(config.getParam("call", "").toLowerCase().trim(), true);
                    }
                    else
                    {
                        applet.auto_call = config.parseBool(config.getParam("autocall", "").toLowerCase().trim(), true);
                    }
                }
                else
                {
                    if(config.getParam("call", "").length() > 0)
                    {
                        applet.auto_call = config.parseBool(config.getParam("call", "").toLowerCase().trim(), false);
                    }
                    else
                    {
                        applet.auto_call = config.parseBool(config.getParam("autocall", "").toLowerCase().trim(), false);
                    }
                }
            }
            else
            {
                if(config.getParam("call", "").length() > 0)
                {
                    applet.auto_call = config.parseBool(config.getParam("call", "").toLowerCase().trim(), applet.auto_call);
                }
                else
                {
                    applet.auto_call = config.parseBool(config.getParam("autocall", "").toLowerCase().trim(), applet.auto_call);
                }
            }
        }
        catch(Throwable g)
        {
        }

        try
        {
            // upperserver and upperserverdomain are lower-cased and trimmed, and fall back to the
            // current values.
            config.upperServer = config.getParam("upperserver", config.upperServer).toLowerCase().trim();
            ConfigStore.upperServerDomain = config.getParam("upperserverdomain", ConfigStore.upperServerDomain).toLowerCase().trim();
            config.putToLog(5, "EVENT, upper server set0 to " + config.upperServer + " " + ConfigStore.upperServerDomain);
            // The upper server is appended to upperServerList only when the list is non-empty,
            // does not already contain the name as a substring, and contains "uppersrv". The name
            // is added between commas, so x gives list + ",x,". The upper domain block below
            // follows the same rule.
            if(config.upperServer.length() > 0)
            {
                if(ConfigStore.upperServerList.length() > 0)
                {
                    if(ConfigStore.upperServerList.indexOf(config.upperServer) < 0)
                    {
                        if(ConfigStore.upperServerList.indexOf("uppersrv") >= 0)
                        {
                            ConfigStore.upperServerList = ConfigStore.upperServerList + "," + config.upperServer + ",";
                        }
                    }
                }
            }
            if(ConfigStore.upperServerDomain.length() > 0)
            {
                if(ConfigStore.upperServerList.length() > 0)
                {
                    if(ConfigStore.upperServerList.indexOf(ConfigStore.upperServerDomain) < 0)
                    {
                        if(ConfigStore.upperServerList.indexOf("uppersrv") >= 0)
                        {
                            ConfigStore.upperServerList = ConfigStore.upperServerList + "," + ConfigStore.upperServerDomain + ",";
                        }
                    }
                }
            }
            // The original address is taken from serveraddress_orig, else from serveraddress
            // (which falls back to defaultServerAddress), else from serveraddress_user.
            String serverAddressUser = config.getParam("serveraddress_user", "").trim();
            String serverAddressOrig = config.getParam("serveraddress_orig", "").trim();
            if(serverAddressOrig.trim().length() < 1)
            {
                serverAddressOrig = config.getParam("serveraddress", ConfigStore.defaultServerAddress).trim();
                if(serverAddressOrig.trim().length() < 1)
                {
                    serverAddressOrig = serverAddressUser;
                }
            }
            // s63g45 overrides that original address when present. One reserved name is turned
            // into the voip host under ownDomain.
            String str_serveraddress1 = config.getParam("s63g45", serverAddressOrig).trim();
            if(str_serveraddress1.length() > 0)
            {
                if(str_serveraddress1.equalsIgnoreCase("mizu"))
                {
                    str_serveraddress1 = "voip." + config.ownDomain;
                }
            }
            applet.wrongserveraddress = false;
            // Placeholder text marks the address as not configured, empties it and shows a status
            // message. The placeholders are the sample domain, or a value starting with "ENTER "
            // or "SERVERADDRESS".
            if(str_serveraddress1.equalsIgnoreCase("YOURSIPDOMAIN.COM") || str_serveraddress1.indexOf("ENTER ") == 0 || str_serveraddress1.indexOf("SERVERADDRESS") == 0)
            {
                applet.wrongserveraddress = true;
                str_serveraddress1 = "";
                config.putToLog(1, "ERROR, the serveraddress is not configured");
                applet.SetStatusText("Serveraddress is not configured");
            }
            // set when the chosen address has no dot in it
            boolean isip = false;
            // The first candidate without a dot is resolved, checking in this order: the user
            // address, the chosen address, the upper server and the upper domain (both only when
            // upperServerLevel is above 0), then the raw serveraddress, upperserver and
            // upperserverdomain. When every candidate is empty or has a dot, the first non-empty
            // of the user address, chosen address, upper server and upper domain is resolved
            // instead, and isip stays false.
            if(serverAddressUser.length() > 0 && serverAddressUser.indexOf(".") < 0)
            {
                isip = true;
                config.resolvedServer = config.resolveAddress(serverAddressUser);
            }
            else
            {
                if(str_serveraddress1.length() > 0 && str_serveraddress1.indexOf(".") < 0)
                {
                    isip = true;
                    config.resolvedServer = config.resolveAddress(str_serveraddress1);
                }
                else
                {
                    if(config.upperServer.length() > 0 && config.upperServer.indexOf(".") < 0 && ConfigStore.upperServerLevel > 0)
                    {
                        isip = true;
                        config.resolvedServer = config.resolveAddress(config.upperServer);
                    }
                    else
                    {
                        if(ConfigStore.upperServerDomain.length() > 0 && ConfigStore.upperServerDomain.indexOf(".") < 0 && ConfigStore.upperServerLevel > 0)
                        {
                            isip = true;
                            config.resolvedServer = config.resolveAddress(ConfigStore.upperServerDomain);
                        }
                        else
                        {
                            if(config.getRawParam("serveraddress").length() > 0 && config.getRawParam("serveraddress").indexOf(".") < 0)
                            {
                                isip = true;
                                config.resolvedServer = config.resolveAddress(config.getRawParam("serveraddress"));
                            }
                            else
                            {
                                if(config.getRawParam("upperserver").length() > 0 && config.getRawParam("upperserver").indexOf(".") < 0 && ConfigStore.upperServerLevel > 0)
                                {
                                    isip = true;
                                    config.resolvedServer = config.resolveAddress(config.getRawParam("upperserver"));
                                }
                                else
                                {
                                    if(config.getRawParam("upperserverdomain").length() > 0 && config.getRawParam("upperserverdomain").indexOf(".") < 0 && ConfigStore.upperServerLevel > 0)
                                    {
                                        isip = true;
                                        config.resolvedServer = config.resolveAddress(config.getRawParam("upperserverdomain"));
                                    }
                                    else
                                    {
                                        if(serverAddressUser.length() > 0)
                                        {
                                            config.resolvedServer = config.resolveAddress(serverAddressUser);
                                        }
                                        else
                                        {
                                            if(str_serveraddress1.length() > 0)
                                            {
                                                config.resolvedServer = config.resolveAddress(str_serveraddress1);
                                            }
                                            else
                                            {
                                                if(config.upperServer.length() > 0)
                                                {
                                                    config.resolvedServer = config.resolveAddress(config.upperServer);
                                                }
                                                else
                                                {
                                                    if(ConfigStore.upperServerDomain.length() > 0)
                                                    {
                                                        config.resolvedServer = config.resolveAddress(ConfigStore.upperServerDomain);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // A missing or dot-less address is replaced by the user address when that address has
            // a dot after its first character.
            if(str_serveraddress1.length() < 1 || str_serveraddress1.indexOf(".") < 0)
            {
                if(serverAddressUser.length() > 0 && serverAddressUser.indexOf(".") > 0)
                {
                    str_serveraddress1 = serverAddressUser;
                }
            }
            // The forced address wins unless allowServerOverride is set and an address already
            // exists. It is applied before the default and fallback, so a dot-less forced value
            // can still be replaced by them.
            if(ConfigStore.hardcodedServer.length() > 0 && (!config.allowServerOverride || str_serveraddress1.length() < 1))
            {
                str_serveraddress1 = ConfigStore.hardcodedServer;
            }
            // defaultServerAddress and then fallbackServerAddress are tried, each only while the
            // address is still empty or dot-less, and only when the candidate has a dot after its
            // first character.
            if(str_serveraddress1.length() < 1 || str_serveraddress1.indexOf(".") < 0)
            {
                if(ConfigStore.defaultServerAddress.length() > 0 && ConfigStore.defaultServerAddress.indexOf(".") > 0)
                {
                    str_serveraddress1 = ConfigStore.defaultServerAddress;
                }
            }
            if(str_serveraddress1.length() < 1 || str_serveraddress1.indexOf(".") < 0)
            {
                if(config.fallbackServerAddress.length() > 0 && config.fallbackServerAddress.indexOf(".") > 0)
                {
                    str_serveraddress1 = config.fallbackServerAddress;
                }
            }
            // With upperDomainConfig set and upperServerLevel above 0, an upper server that is
            // empty or has no dot after index 0 is replaced by the upper domain. When the domain
            // cannot be used, secondaryUpperServer is taken instead if upperServerLevel is above
            // 1.
            if(config.upperDomainConfig.length() > 0 && ConfigStore.upperServerLevel > 0)
            {
                if(config.upperServer.length() < 1 || config.upperServer.indexOf(".") < 1)
                {
                    if(ConfigStore.upperServerDomain.length() > 0 && ConfigStore.upperServerDomain.indexOf(".") > 0)
                    {
                        config.upperServer = ConfigStore.upperServerDomain;
                        config.putToLog(5, "EVENT, upper server set1 to " + config.upperServer);
                    }
                    else
                    {
                        if(ConfigStore.secondaryUpperServer.length() > 0 && ConfigStore.secondaryUpperServer.indexOf(".") > 0 && ConfigStore.upperServerLevel > 1)
                        {
                            config.upperServer = ConfigStore.secondaryUpperServer;
                            config.putToLog(5, "EVENT, upper server set2 to " + config.upperServer);
                        }
                    }
                }
            }
            // provisioningMode starts at 0 on every run. It becomes 1 when autoProvisioning is
            // above 0 and either a dot-less name was resolved or autoProvisioning is 2 or more. It
            // returns to 0 when provisioning is disabled or provisioningState is 1.
            config.provisioningMode = 0;
            if(ConfigStore.autoProvisioning > 0)
            {
                if(isip || ConfigStore.autoProvisioning >= 2)
                {
                    config.provisioningMode = 1;
                    if(ConfigStore.provisioningDisabled || config.provisioningState == 1)
                    {
                        config.provisioningMode = 0;
                    }
                    else
                    {
                        // With a dotted address, autoProvisioning of 3 or more gives mode 3, and
                        // the upper-domain case does too when upperServerLevel is above 1 and the
                        // upper server has no dot. Without a dotted address the mode is 4.
                        if(str_serveraddress1.length() >= 1 && str_serveraddress1.indexOf(".") >= 0)
                        {
                            if(ConfigStore.autoProvisioning >= 3)
                            {
                                config.provisioningMode = 3;
                            }
                            else
                            {
                                if(config.upperDomainConfig.length() > 0 && ConfigStore.upperServerLevel > 1 && (config.upperServer.length() < 1 || config.upperServer.indexOf(".") < 0))
                                {
                                    config.provisioningMode = 3;
                                }
                            }
                        }
                        else
                        {
                            config.provisioningMode = 4;
                        }
                    }
                    // Mode 3 becomes 2 when upperDomainConfig is set, so it falls to the second
                    // autoProvision call instead of the first.
                    if(config.provisioningMode == 3 && config.upperDomainConfig.length() > 0)
                    {
                        config.provisioningMode = 2;
                    }
                    // Modes 3 and 4 call autoProvision(resolvedServer, true, false) and report a
                    // failure in the log and the status line. Modes 1 and 2 call it with (false,
                    // true) and fail silently. A non-empty provisionedServer replaces the address
                    // and sets the mode back to 1.
                    if(config.provisioningMode >= 3)
                    {
                        config.autoProvision(config.resolvedServer, true, false);
                        if(config.provisionedServer.length() > 0)
                        {
                            if(config.provisioningMode > 1)
                            {
                                config.provisioningMode = 1;
                            }
                            str_serveraddress1 = config.provisionedServer;
                        }
                        else
                        {
                            config.putToLog(1, "ERROR, autoprovisioning failed");
                            applet.SetStatusText("Autoprovisioning failed");
                        }
                    }
                    else if(config.provisioningMode >= 1)
                    {
                        config.autoProvision(config.resolvedServer, false, true);
                        if(config.provisionedServer.length() > 0)
                        {
                            if(config.provisioningMode > 1)
                            {
                                config.provisioningMode = 1;
                            }
                            str_serveraddress1 = config.provisionedServer;
                        }
                    }
                }
            }
            if(str_serveraddress1.length() < 1)
            {
                // An address that is still empty after every fallback and provisioning marks the
                // server as wrong.
                applet.wrongserveraddress = true;
            }
            // The ownDomain match is a substring test. A connectionMode below 3 becomes 7, and
            // a licensed phone's licenseLevel is raised to at least 40. Otherwise a mode of 7 is restored from
            // savedConnectionMode only when that value is 0 or more.
            if(str_serveraddress1.indexOf(config.ownDomain) >= 0)
            {
                if(ConfigStore.connectionMode < 3)
                {
                    ConfigStore.connectionMode = 7;
                }
                ConfigStore.connectionOption = 2;
                if(config.licenseLevel < 40 && ConfigStore.isLicensed())
                {
                    config.licenseLevel = 40;
                }
                config.putToLog(5, "EVENT,set iswsptrt1 to " + ConfigStore.intToString(ConfigStore.connectionMode));
            }
            else
            {
                if(ConfigStore.connectionMode == 7 && ConfigStore.savedConnectionMode >= 0)
                {
                    ConfigStore.connectionMode = ConfigStore.savedConnectionMode;
                    config.putToLog(5, "EVENT,set iswsptrt2 to " + ConfigStore.intToString(ConfigStore.connectionMode));
                }
            }
            // The port is appended only to an address with no colon; an empty address stays empty.
            if(config.transportType == 2)
            {
                if(str_serveraddress1.length() > 0 && str_serveraddress1.indexOf(":") < 0)
                {
                    str_serveraddress1 = str_serveraddress1 + ":5061";
                }
            }
            // SetFieldServer is skipped for an empty address, so the field keeps its earlier
            // content.
            if(str_serveraddress1.length() > 0)
            {
                applet.SetFieldServer(str_serveraddress1, true);
            }
            if(config.presetUsername.length() > 0)
            {
                applet.SetFieldUsername(config.presetUsername);
            }
            // The field is read after presetUsername was written into it, so the preset becomes
            // the fallback for username and t47r41. t47r41 is read last and trimmed.
            String str_contr_username1 = applet.GetFieldUsername();
            String str_contr_username2 = config.getParam("username", str_contr_username1);
            String str_contr_username3 = config.getParam("t47r41", str_contr_username2).trim();
            // The placeholder username is cleared only when the raw password is also the
            // placeholder and no password is stored.
            if(str_contr_username3.equals("USERNAME") && config.getRawParam("password").equals("PASSWORD") && config.storedPassword.length() < 1)
            {
                str_contr_username3 = "";
            }
            applet.SetFieldUsername(str_contr_username3);

            // The auth username comes from the field, then sipusername, then authusername, so the
            // last key present wins.
            String str_contr_authusername1 = applet.GetFieldAuthusername();
            String str_contr_authusername2 = config.getParam("sipusername", str_contr_authusername1);
            String str_contr_authusername3 = config.getParam("authusername", str_contr_authusername2);
            if(str_contr_authusername3.equals("USERNAME") && config.getRawParam("password").equals("PASSWORD") && config.storedPassword.length() < 1)
            {
                str_contr_authusername3 = "";
            }
            applet.SetFieldAuthusername(str_contr_authusername3);

            applet.PutToDebugLog(5, "EVENT,sipusername (auth) is " + str_contr_authusername3);
            applet.PutToDebugLog(5, "EVENT,username (callerid) is " + str_contr_username3);

            // displayname falls back to the current field content, so an absent key leaves the
            // field unchanged.
            String str_contr_displayname1 = applet.GetFieldDisplayname();
            String str_contr_displayname3 = config.getParam("displayname", str_contr_displayname1);
            applet.SetFieldDisplayname(str_contr_displayname3);
        }
        catch(Throwable g)
        {
        }
    }


    /**
     * Loads stored configuration, reports the license check result in a dialog, decides encryption
     * and tunneling, and applies the own-domain connection rules. It then reads proxy, number
     * rewrite, header and other settings, and finally video settings. The last block runs even
     * when earlier blocks failed and hides video when it is not allowed.
     */
    private void applyFurtherSettings() {
        try {
          // load() runs first, so the checks below see licenseStatus, currTunneledCall and the
          // other fields as they stand after it.
          config.load();

          // licenseStatus 1 shows an error dialog whose text depends on licenseAbortMode, 2 shows
          // a confirmation, and other values show nothing. Both dialogs are modal and block
          // startup until dismissed.
          if (config.licenseStatus == 1) {
            //invalid
            if (config.licenseAbortMode == 1) {
              JOptionPane.showMessageDialog(null, "Switched to demo mode (on user abort)", "Invalid license",
                                            JOptionPane.ERROR_MESSAGE);
            }
            else {
              JOptionPane.showMessageDialog(null, "License verification failed", "Invalid license",
                                            JOptionPane.ERROR_MESSAGE);
            }
          }
          else if (config.licenseStatus == 2) {
            //valid
            JOptionPane.showMessageDialog(null,
                                          "Thank you. Your license key appears to be valid at first glance.",
                                          "License Activated Successfully",
                                          JOptionPane.INFORMATION_MESSAGE);
          }
          // Fallback for usetunneling, decided before the setting is read below. It is 1 by
          // default, 0 when currTunneledCall exceeds 102 without a license, and 2 when the current
          // useTunneling is already 2 or more.
          int def_local_usetunneling = 1;
          // Uses currTunneledCall as it stands after load(). The "currtunneledcall" setting is
          // only read below, so it cannot affect this check in the same run. Example: 103
          // with no license gives a fallback of 0.
          if (config.currTunneledCall > 102 && !ConfigStore.isLicensed()) {
            def_local_usetunneling = 0;
          } else if (ConfigStore.useTunneling >= 2) {
            def_local_usetunneling = 2;
          }
          // encryptionMode 1 reads the first non-empty of encrypt, encrypted, useencryption and
          // use_encryption. 0 forces encryption off and 2 forces it on. Other values leave
          // useEncryption unchanged.
          if (config.encryptionMode == 1) {
            //auto
            String enc = config.getParam("encrypt", "");
            if (enc.length() < 1) {
              enc = config.getParam("encrypted", "");
            }
            if (enc.length() < 1) {
              enc = config.getParam("useencryption", "");
            }
            if (enc.length() < 1) {
              enc = config.getParam("use_encryption", "");
            }
            enc = enc.toLowerCase().trim();
            ConfigStore.useEncryption = config.parseBool(enc, ConfigStore.useEncryption);
          }
          else if (config.encryptionMode == 0) {
            //never
            ConfigStore.useEncryption = false;
          }
          else if (config.encryptionMode == 2) {
            //always
            ConfigStore.useEncryption = true;
          }

          // With encryption on and no alternative tunnel address, a localProxyMode below 4 is
          // reset to 0; values of 4 or more are kept at this point.
          if (ConfigStore.useEncryption && ConfigStore.altTunnelAddress.length() < 1) {
            if (ConfigStore.localProxyMode < 4) {
              ConfigStore.localProxyMode = 0;
            }
          }

          {
            config.currTunneledCall = ConfigStore.parseInt(config.getParam("currtunneledcall", ""),
                                           config.currTunneledCall);
            String tun = config.getParam("usetunneling", "");
            tun = tun.toLowerCase().trim();
            // Lower-cased and trimmed before parsing. An empty or absent value gets the fallback
            // decided above.
            ConfigStore.useTunneling = ConfigStore.parseInt(tun, def_local_usetunneling);
            //disable tunneling if it can't be used with the current settings
            if (ConfigStore.useTunneling == 1) {
              // Tunneling 1 is cancelled only when all of these hold: a prerequisite is missing
              // (connectionType is not 21, encryption is off, or there is no tunnel credential),
              // no alternative tunnel address is set, and the server field is empty or both
              // username fields are empty.
              if (ConfigStore.connectionType != 21 || !ConfigStore.useEncryption || config.tunnelCredential.length() < 1) {
                if (ConfigStore.altTunnelAddress.length() < 1) {
                  //no server address set, or username is not set
                  if (applet.GetFieldServer().length() < 1
                      || ( (applet.GetFieldAuthusername().length() < 1)
                        && (applet.GetFieldUsername().length() < 1))) {
                      applet.PutToDebugLog(5, "EVENT,disable tunneling 1");
                      ConfigStore.useTunneling = 0;
                  }
                }
              }
            }
            //now usetunneling value is loaded
          }
        }
        catch (Throwable tt) {}

        try {
          // Substring match, so any server field that contains ownDomain takes this
          // branch.
          if (applet.GetFieldServer().indexOf(config.ownDomain) >= 0) {
            if (ConfigStore.connectionMode < 3) {
              ConfigStore.connectionMode = 7;
            }
            ConfigStore.connectionOption = 2;
            // Raising a licensed phone's licenseLevel to 40 here also lets the video check below
            // pass for this host.
            if (config.licenseLevel < 40 && ConfigStore.isLicensed()) {
              config.licenseLevel = 40;
            }
            config.putToLog(5, "EVENT,set iswsptrt3 to " + ConfigStore.intToString(ConfigStore.connectionMode));
          }
          else {
            if (ConfigStore.connectionMode == 7 && ConfigStore.savedConnectionMode >= 0) {
              //reset to original value (backup)
              ConfigStore.connectionMode = ConfigStore.savedConnectionMode;
              config.putToLog(5, "EVENT,set iswsptrt4 to " + ConfigStore.intToString(ConfigStore.connectionMode));
            }
          }

          // Call states 3, 4 and 5 set encryptionMode to 2 only after useEncryption was decided
          // above, so useEncryption in this run is unaffected.
          if (config.getCallState() == 3 || config.getCallState() == 4 ||
              config.getCallState() == 5) {
            config.encryptionMode = 2; //use encryption always
            ConfigStore.localProxyMode = 0;
            config.alternativeMode = 0;
          }
          else if (ConfigStore.useEncryption &&
                   ConfigStore.altTunnelAddress.length() <
                   1) {
            // Unlike the reset above, this resets localProxyMode whatever its value, so a mode of
            // 4 or above kept there is reset here as well whenever this branch runs.
            config.alternativeMode = 0;
            ConfigStore.localProxyMode =
                0;
          }

          //update network speed setting
          config.networkSpeed = ConfigStore.parseInt(config.getParam(
              "cfgnetworkspeed", "").toLowerCase().trim(),
                                             config.networkSpeed);

          //update cpu speed setting
          config.cpuSpeed = ConfigStore.parseInt(config.getParam(
              "cfgcpuspeed", "").toLowerCase().trim(),
                                             config.cpuSpeed);

          // Network speed, CPU speed and QoS each keep the value they have after load() when their
          // parameter is absent.
          config.qos = ConfigStore.parseInt(config.getParam(
              "setqos", "").toLowerCase().trim(), config.qos);
        }
        catch (Throwable tt) {}

        //update proxy address, callto and number rewrite rules
        try {
          // An empty proxyaddress falls back to defaultProxyAddress. The proxy is copied into
          // usr_proxydomainandport and origproxyaddress only when no fixedProxyDomain is set.
          applet.cfgproxyaddress = config.getParam("proxyaddress", "").trim();
          if(applet.cfgproxyaddress.length()<1)
              applet.cfgproxyaddress = ConfigStore.defaultProxyAddress;
          
          // defaultCallto fills the call-to field only while the field is empty.
          if (ConfigStore.defaultCallto.length() > 0) {
            if (applet.GetFieldCallto().length() < 1) {
              applet.SetFieldCallto(ConfigStore.defaultCallto, true);
            }
          }
          if (applet.cfgproxyaddress.length() > 0) {
            if ( (ConfigStore.fixedProxyDomain.length() < 1)) {
              applet.usr_proxydomainandport = applet.cfgproxyaddress;
              applet.origproxyaddress = applet.usr_proxydomainandport;
            }
          }
          // The rules are reset to the defaults and replaced by numrewriterules only when that
          // text is longer than the defaults. A shorter configured rule set, including an empty
          // one, is therefore not applied.
          config.numRewriteRules = config.defaultRewriteRules();
          String numrewriterules_from_file = config.getParam(
              "numrewriterules", config.numRewriteRules).trim();
          if (numrewriterules_from_file.length() > config.numRewriteRules.length()) {
            config.numRewriteRules = numrewriterules_from_file;
          }
          if (config.numRewriteRules.length() > 0) {
            applet.PutToDebugLog(5, "EVENT, number rewrite rules: " + config.numRewriteRules);
          }
        }
        catch (Throwable tt) {}

        try {
          try { //try extract custom sip headers
            // A customsipheader setting is merged into the existing custom headers. Only when the
            // setting is empty is the raw value read: from a system property in standalone mode,
            // or from the applet parameter otherwise. The text "null" means none in both cases.
            String customsipheaders = config.getParam("customsipheader", "").trim();
            if (customsipheaders.length() > 0) {
              ConfigStore.customSipHeaders = config.mergeHeader(ConfigStore.customSipHeaders, customsipheaders);
            }
            else {
              //check for param as well (not only from file)
              String customsipheaders_param = "null";
              if (applet.isStandalone) {
                customsipheaders_param = System.getProperty("customsipheader", "null");
              }
              else {
                if (applet.getParameter("customsipheader") != null) {
                  customsipheaders_param = applet.getParameter("customsipheader");
                }
              }
              if (customsipheaders_param != null && !customsipheaders_param.equals("null")) {
                ConfigStore.customSipHeaders = config.mergeHeader(ConfigStore.customSipHeaders, customsipheaders_param);
              }
            }
          }
          catch (Throwable t10) {}
          // Reads that pass the current value as default keep it when the key is absent. Those
          // that pass "" (httpserveraddress, continouscallto, stunserver, stunserver2) clear the
          // field instead.
          config.apiKey = config.getParam("apikey", config.apiKey).trim();
          config.serverApiKey = config.getParam("serverapikey", config.serverApiKey).trim();
          config.serverApiUrl = config.getParam("serverapiurl", config.serverApiUrl).trim();
          config.archive = config.getParam("archive", config.archive).trim();
          ConfigStore.httpServerAddress = config.getParam("httpserveraddress", "").trim();
          config.bargeInHeader = config.getParam("bargeinheader", config.bargeInHeader).trim();
          config.notificationPrefix = config.getParam("wpnotificationprefix", config.notificationPrefix).trim();
          config.continuousCallto = config.getParam("continouscallto", "").trim();
          ConfigStore.stunServer = config.getParam("stunserver", "").trim();
          ConfigStore.stunServer2 = config.getParam("stunserver2", "").trim();
          // Ports and counters that are not present keep their current values.
          ConfigStore.remoteHttpPort = ConfigStore.parseInt(config.getParam(
              "remotehttpport", "").toLowerCase().trim(),
                               ConfigStore.remoteHttpPort);
          ConfigStore.remoteTunnelTlsPort = ConfigStore.parseInt(config.getParam(
              "remotetunneltlsport", "").toLowerCase().trim(),
                               ConfigStore.remoteTunnelTlsPort);
          config.udpTos =
              ConfigStore.parseInt(config.getParam("udptos", "").
                               toLowerCase().trim(),
                               config.udpTos);
          config.aecFastManual = ConfigStore.parseInt(config.getParam(
              "doaec_fast_manual", "").toLowerCase().trim(),
              config.aecFastManual);
          config.sendReinviteOnNoAudio = ConfigStore.parseInt(config.getParam(
              "sendreinviteonnoaudio", "").toLowerCase().trim(),
              config.sendReinviteOnNoAudio);
          config.stunNotOkCount = ConfigStore.parseInt(config.getParam(
              "stunisnotokcount", "").toLowerCase().trim(),
                              config.stunNotOkCount);
          config.stunNotOkCount2 = ConfigStore.parseInt(config.getParam(
              "stunisnotokcount2", "").toLowerCase().trim(),
                              config.stunNotOkCount2);
          config.vibrate = ConfigStore.parseInt(config.getParam(
              "vibrate", "").toLowerCase().trim(),
                               config.vibrate);
          config.allCallCount = ConfigStore.parseInt(config.getParam(
              "allcallcount", "").toLowerCase().trim(),
                               config.allCallCount);
          config.allSuccCallCount = ConfigStore.parseInt(config.getParam(
              "allsucccallcount", "").toLowerCase().trim(),
                               config.allSuccCallCount);
          config.lastCodecUsed = ConfigStore.parseInt(config.getParam(
              "lastcodecused", "").toLowerCase().trim(),
              config.lastCodecUsed);
          config.audioDeviceHash = ConfigStore.parseInt(config.getParam(
              "audiodevicehash", "").toLowerCase().trim(),
              config.audioDeviceHash);
          config.audioDeviceHash2 = ConfigStore.parseInt(config.getParam(
              "audiodevicehash2", "").toLowerCase().trim(),
              config.audioDeviceHash2);
          config.statJitterStart = ConfigStore.parseInt(config.getParam("stat_jitter_start", "").toLowerCase().
                                      trim(), config.statJitterStart);
          config.statJitterAll = ConfigStore.parseInt(config.getParam("stat_jitter_all", "").toLowerCase().
                                       trim(), config.statJitterAll);
          config.exitMethod = ConfigStore.parseInt(config.getParam(
              "exitmethod", "").toLowerCase().trim(),
                               config.exitMethod);
          ConfigStore.fastExit = ConfigStore.parseInt(config.getParam("fastexit", "").toLowerCase().
                                     trim(), ConfigStore.fastExit);
          // exiturl, knowndomain and knownip keep their current values when absent, unlike the
          // reads above that pass an empty default.
          config.exitUrl = config.getParam("exiturl", config.exitUrl).trim();
          ConfigStore.knownDomain = config.getParam("knowndomain", ConfigStore.knownDomain).trim();
          ConfigStore.knownIp = config.getParam("knownip", ConfigStore.knownIp).trim();
          config.skipAudioDevFail = config.parseBool(config.getParam(
              "skipaudiodevfail", "").toLowerCase().trim(), config.skipAudioDevFail);
          config.remoteTcpTunnelingRport = ConfigStore.parseInt(config.getParam(
              "remotetcptunnelingrport", "").toLowerCase().trim(),
                               config.remoteTcpTunnelingRport);

          // All video settings are read only when videoEnabled is set. The mode comes from
          // cfgvideo, else from video: below 1 gives 2, 1 gives 6, and above 1 gives 8. Example:
          // video=2 with no cfgvideo gives mode 8.
          if (ConfigStore.videoEnabled) {

          ConfigStore.hasVideo = config.parseBool(config.getParam("has_video", "").toLowerCase().trim(),
                                         ConfigStore.hasVideo);

          ConfigStore.videoOption = ConfigStore.parseInt(config.getParam("video", "").toLowerCase().trim(),
                                        -1);

          int cfgvideo = ConfigStore.parseInt(config.getParam("cfgvideo", "").toLowerCase().trim(),
                                      -1);
          if (cfgvideo < 0 && ConfigStore.videoOption >= 0) {
            //from the video parameter
            if (ConfigStore.videoOption < 1) {
              cfgvideo = 2;
            }
            else if (ConfigStore.videoOption == 1) {
              cfgvideo = 6;
            }
            else {
              cfgvideo = 8;
            }
          }

          if (cfgvideo >= 0) {
            // With a mode chosen, cfgVideo is stored and the four defaults are set before the
            // first switch, so each mode starts from the same values.
            ConfigStore.cfgVideo = cfgvideo;
            config.videoSendSdp = 1; //default
            config.videoAutoAccept = 6; //default
            config.videoAutoSend = 1; //default
            config.videoAutoSendOnRec = 5; //default

            // First pass, before the individual video settings are read. Mode 7 falls to default
            // here and is switched on in the second pass below. Mode 8 is set only here, so
            // the settings read below can still change its values.
            switch (cfgvideo) {
                case 2: //video disabled
                    ConfigStore.hasVideo = ConfigStore.videoEnabled = false;
                    break;
                case 4:
                    ConfigStore.hasVideo = false;
                    break;
                case 6:
                    ConfigStore.hasVideo = true;
                    break;
                case 10: //automatic video
                    ConfigStore.hasVideo = true;
                    // The defaults were just set to 1, so this check and the one in the second
                    // pass always raise the value to 2.
                    if (config.videoSendSdp < 2) {
                        config.videoSendSdp = 2;
                    }
                    config.videoAutoAccept = 15;
                    if (config.videoAutoSend < 2) {
                        config.videoAutoSend = 2;
                    }
                    config.videoAutoSendOnRec = 15;
                    //send in auto video mode
                    config.videoStarted = false;
                    config.videoSessionId = ConfigStore.newSession();
                    config.videoCounter = 0L;
                    config.autoVideoMode = true;
                    break;
                case 8: //automatic video
                    ConfigStore.hasVideo = true;
                    config.videoSendSdp = 1;
                    config.videoAutoAccept = 10;
                    config.videoAutoSend = 2;
                    config.videoAutoSendOnRec = 10;
                    //send in auto video mode
                    config.videoStarted = false;
                    config.videoSessionId = ConfigStore.newSession();
                    config.videoCounter = 0L;
                    config.autoVideoMode = true;
                    break;
                default:
                    ConfigStore.hasVideo = false;
                    break;
            }
          }

          // Detailed video settings are read when video is on or the mode is above 2. Mode 2 sets
          // hasVideo to false and is not above 2, so it skips them.
          if (ConfigStore.hasVideo || cfgvideo > 2) {
            config.videoTestMode = ConfigStore.parseInt(config.getParam("video_testmode", "").
                                         toLowerCase().
                                         trim(), config.videoTestMode);

            config.videoSendSdp = ConfigStore.parseInt(config.getParam("video_sendsdp",
                "").toLowerCase().trim(), config.videoSendSdp);

            config.videoAutoAccept = ConfigStore.parseInt(config.getParam("video_autoaccept", "").
                                         toLowerCase().
                                         trim(), config.videoAutoAccept);

            config.videoAutoSendOnRec = ConfigStore.parseInt(config.getParam("video_autosendonrec",
                "").toLowerCase().trim(), config.videoAutoSendOnRec);

            config.videoAutoSend = ConfigStore.parseInt(config.getParam("video_autosend", "").
                                         toLowerCase().
                                         trim(), config.videoAutoSend);

            config.videoRecorderLaunchMode = ConfigStore.parseInt(config.getParam("video_recorderlaunchmode",
                "").toLowerCase().trim(), config.videoRecorderLaunchMode);

            config.videoPlayerLaunchMode = ConfigStore.parseInt(config.getParam("video_playerlaunchmode",
                "").toLowerCase().trim(), config.videoPlayerLaunchMode);

            config.videoDownloadMode = ConfigStore.parseInt(config.getParam("video_downloadmode",
                "").toLowerCase().trim(), config.videoDownloadMode);

            //get original payload numbers to use it later for descision
            config.videoH264Payload = ConfigStore.parseInt(config.getParam("video_h264payload", "").
                                         toLowerCase().
                                         trim(), config.videoH264Payload);

            config.videoH263Payload = ConfigStore.parseInt(config.getParam("video_h263payload", "").
                                         toLowerCase().
                                         trim(), config.videoH263Payload);

            config.videoMpeg4Payload = ConfigStore.parseInt(config.getParam("video_mpeg4payload", "").
                                         toLowerCase().
                                         trim(), config.videoMpeg4Payload);

            // The payload numbers as read are copied into the orig fields before anything in the
            // program can rewrite them.
            config.origH264Payload = config.videoH264Payload;
            config.origH263Payload = config.videoH263Payload;
            config.origMpeg4Payload = config.videoMpeg4Payload;

            config.videoProfile = ConfigStore.parseInt(config.getParam("video_profile", "").
                                         toLowerCase().
                                         trim(), config.videoProfile);

            config.videoExitMethod = ConfigStore.parseInt(config.getParam("video_exitmethod", "").
                                         toLowerCase().
                                         trim(), config.videoExitMethod);

            config.videoExitUrl = config.getParam("video_exiturl", config.videoExitUrl).trim();

            config.videoMuxer = config.getParam("video_muxer", config.videoMuxer);
            config.videoMlibDirPlay = config.getParam("video_mlibdirplay", config.videoMlibDirPlay);
            config.videoMlibDirRec = config.getParam("video_mlibdirrec", config.videoMlibDirRec);
            config.videoSdpFilePath = config.getParam("video_sdpfilepath", config.videoSdpFilePath);
            config.videoSdpFileName = config.getParam("video_sdpfilename", config.videoSdpFileName);
            config.videoVenc = config.getParam("video_venc", config.videoVenc);
            config.videoCaching = ConfigStore.parseInt(config.getParam("video_caching", "").
                                         toLowerCase().
                                         trim(), config.videoCaching);

            config.videoFps = ConfigStore.parseInt(config.getParam("video_fps", "").
                                         toLowerCase().
                                         trim(), config.videoFps);

            config.videoLevel = ConfigStore.parseInt(config.getParam("video_level", "").
                                         toLowerCase().
                                         trim(), config.videoLevel);

            config.videoVWidth = ConfigStore.parseInt(config.getParam("video_vwidth", "").
                                         toLowerCase().
                                         trim(), config.videoVWidth);

            config.videoVHeight = ConfigStore.parseInt(config.getParam("video_vheight", "").
                                         toLowerCase().
                                         trim(), config.videoVHeight);

            config.videoFWidth = ConfigStore.parseInt(config.getParam("video_fwidth", "").
                                         toLowerCase().
                                         trim(), config.videoFWidth);

            config.videoFHeight = ConfigStore.parseInt(config.getParam("video_fheight", "").
                                         toLowerCase().
                                         trim(), config.videoFHeight);

            config.videoBitrate = ConfigStore.parseInt(config.getParam("video_bitrate", "").
                                         toLowerCase().
                                         trim(), config.videoBitrate);

            config.videoPayloadRewrite =
                ConfigStore.parseInt(config.getParam("video_payloadrewrite", "").
                                 toLowerCase().
                                 trim(), config.videoPayloadRewrite);

            config.videoPayloadRewriteRtp =
                ConfigStore.parseInt(config.getParam("video_payloadrewrite_rtp", "").
                                 toLowerCase().
                                 trim(), config.videoPayloadRewriteRtp);

            config.videoSeparateJvm =
                ConfigStore.parseInt(config.getParam("video_separatejvm", "").
                                 toLowerCase().
                                 trim(), config.videoSeparateJvm);

            config.videoLiveCache = ConfigStore.parseInt(config.getParam("video_livecache", "").
                                         toLowerCase().
                                         trim(), config.videoLiveCache);

            config.videoNetworkCache =
                ConfigStore.parseInt(config.getParam("video_networkcache", "").
                                 toLowerCase().
                                 trim(), config.videoNetworkCache);

            config.videoNeedLocalPlayback = ConfigStore.parseInt(config.getParam("video_needlocalplayback", "").
                                         toLowerCase().
                                         trim(), config.videoNeedLocalPlayback);

            config.videoSeparateLocalPlayback = ConfigStore.parseInt(config.getParam("video_separatelocalplayback", "").
                                         toLowerCase().
                                         trim(), config.videoSeparateLocalPlayback);

            config.mvideLaunchType = ConfigStore.parseInt(config.getParam("mvidelaunch_type", "").
                                         toLowerCase().
                                         trim(), config.mvideLaunchType);

            config.videoPort = ConfigStore.parseInt(config.getParam("video_port", "").
                                         toLowerCase().
                                         trim(), config.videoPort);

            config.videoPlayerPort = ConfigStore.parseInt(config.getParam("video_player_port", "").
                                         toLowerCase().
                                         trim(), config.videoPlayerPort);

            config.videoRecPort = ConfigStore.parseInt(config.getParam("video_rec_port", "").
                                         toLowerCase().
                                         trim(), config.videoRecPort);

            config.videoScreenPort =
                ConfigStore.parseInt(config.getParam("video_screen_port", "").
                                 toLowerCase().
                                 trim(), config.videoScreenPort);

            config.videoCodecUse = ConfigStore.parseInt(config.getParam("video_codec_use", "").
                                         toLowerCase().
                                         trim(), config.videoCodecUse);

            config.profileLevelId = config.getParam("profilelevelid", config.profileLevelId);

            config.sprop = config.getParam("sprop", config.sprop);

            config.sprop2 = config.getParam("sprop2", config.sprop2);

            // A positive video_fps or video_level sets both sprop values to "d", overriding sprop
            // and sprop2 read just above.
            if (config.videoFps > 0) {
                config.sprop = "d";
                config.sprop2 = "d";
            }

            if (config.videoLevel > 0) {
                config.sprop = "d";
                config.sprop2 = "d";
            }

            config.videoRecordParams = config.getParam("video_recordparams", config.videoRecordParams); //param for codec

            config.videoCodecParams = config.getParam("video_codecparams", config.videoCodecParams); //param for codec

            config.videoCodec = config.getParam("video_codec", config.videoCodec);
            config.videoIp = config.getParam("video_ip", config.videoIp);
            config.videoPlayerIp = config.getParam("video_player_ip", config.videoPlayerIp);
            config.videoRecIp = config.getParam("video_rec_ip", config.videoRecIp);
            config.videoScreenIp = config.getParam("video_screen_ip", config.videoScreenIp);

            config.videoHtmlPageName = config.getParam("video_htmlpagename", config.videoHtmlPageName);
            config.videoHtmlPageNameRec = config.getParam("video_htmlpagenamerec", config.videoHtmlPageNameRec);
            config.videoHtmlPageMode = config.getParam("video_htmlpagemode", config.videoHtmlPageMode);
            config.videoWebcamName = config.getParam("video_webcamname", config.videoWebcamName);

            // The webcam name is URL-encoded as UTF-8, so a space becomes '+'.
            if (config.videoWebcamName.length() > 0) {
                config.videoWebcamName = URLEncoder.encode(config.videoWebcamName, "UTF-8");
            }

            config.videoMrl = config.getParam("video_mrl", config.videoMrl);
            config.videoParam1 = config.getParam("video_param1", config.videoParam1);
            config.videoParam2 = config.getParam("video_param2", config.videoParam2);
            config.videoParam3 = config.getParam("video_param3", config.videoParam3);
            config.videoParam4 = config.getParam("video_param4", config.videoParam4);
            config.videoParam5 = config.getParam("video_param5", config.videoParam5);
            config.videoParam6 = config.getParam("video_param6", config.videoParam6);
            config.videoParam7 = config.getParam("video_param7", config.videoParam7);
            config.videoParam8 = config.getParam("video_param8", config.videoParam8);
            config.videoParam9 = config.getParam("video_param9", config.videoParam9);
            config.videoAddParam1 = config.getParam("video_addparam1", config.videoAddParam1);
            config.videoAddParam2 = config.getParam("video_addparam2", config.videoAddParam2);
            config.videoAddParam3 = config.getParam("video_addparam3", config.videoAddParam3);

            config.videoPlayerMrl =
                config.getParam("video_player_mrl", config.videoPlayerMrl);
            config.videoPlayerParam1 =
                config.getParam("video_player_param1", config.videoPlayerParam1);
            config.videoPlayerParam2 =
                config.getParam("video_player_param2", config.videoPlayerParam2);
            config.videoPlayerParam3 =
                config.getParam("video_player_param3", config.videoPlayerParam3);
            config.videoPlayerParam4 =
                config.getParam("video_player_param4", config.videoPlayerParam4);
            config.videoPlayerParam5 =
                config.getParam("video_player_param5", config.videoPlayerParam5);
            config.videoPlayerParam6 =
                config.getParam("video_player_param6", config.videoPlayerParam6);
            config.videoPlayerParam7 =
                config.getParam("video_player_param7", config.videoPlayerParam7);
            config.videoPlayerParam8 =
                config.getParam("video_player_param8", config.videoPlayerParam8);
            config.videoPlayerParam9 =
                config.getParam("video_player_param9", config.videoPlayerParam9);
            config.videoPlayerAddParam1 =
                config.getParam("video_player_addparam1", config.videoPlayerAddParam1);
            config.videoPlayerAddParam2 =
                config.getParam("video_player_addparam2", config.videoPlayerAddParam2);
            config.videoPlayerAddParam3 =
                config.getParam("video_player_addparam3", config.videoPlayerAddParam3);

            config.videoRecMrl =
                config.getParam("video_rec_mrl", config.videoRecMrl);
            config.videoRecParam1 =
                config.getParam("video_rec_param1", config.videoRecParam1);
            config.videoRecParam2 =
                config.getParam("video_rec_param2", config.videoRecParam2);
            config.videoRecParam3 =
                config.getParam("video_rec_param3", config.videoRecParam3);
            config.videoRecParam4 =
                config.getParam("video_rec_param4", config.videoRecParam4);
            config.videoRecParam5 =
                config.getParam("video_rec_param5", config.videoRecParam5);
            config.videoRecParam6 =
                config.getParam("video_rec_param6", config.videoRecParam6);
            config.videoRecParam7 =
                config.getParam("video_rec_param7", config.videoRecParam7);
            config.videoRecParam8 =
                config.getParam("video_rec_param8", config.videoRecParam8);
            config.videoRecParam9 =
                config.getParam("video_rec_param9", config.videoRecParam9);
            config.videoRecAddParam1 =
                config.getParam("video_rec_addparam1", config.videoRecAddParam1);
            config.videoRecAddParam2 =
                config.getParam("video_rec_addparam2", config.videoRecAddParam2);
            config.videoRecAddParam3 =
                config.getParam("video_rec_addparam3", config.videoRecAddParam3);

            config.videoScreenMrl =
                config.getParam("video_screen_mrl", config.videoScreenMrl);
            config.videoScreenParam1 =
                config.getParam("video_screen_param1", config.videoScreenParam1);
            config.videoScreenParam2 =
                config.getParam("video_screen_param2", config.videoScreenParam2);
            config.videoScreenParam3 =
                config.getParam("video_screen_param3", config.videoScreenParam3);
            config.videoScreenParam4 =
                config.getParam("video_screen_param4", config.videoScreenParam4);
            config.videoScreenParam5 =
                config.getParam("video_screen_param5", config.videoScreenParam5);
            config.videoScreenParam6 =
                config.getParam("video_screen_param6", config.videoScreenParam6);
            config.videoScreenParam7 =
                config.getParam("video_screen_param7", config.videoScreenParam7);
            config.videoScreenParam8 =
                config.getParam("video_screen_param8", config.videoScreenParam8);
            config.videoScreenParam9 =
                config.getParam("video_screen_param9", config.videoScreenParam9);
            config.videoScreenAddParam1 =
                config.getParam("video_screen_addparam1", config.videoScreenAddParam1);
            config.videoScreenAddParam2 =
                config.getParam("video_screen_addparam2", config.videoScreenAddParam2);
            config.videoScreenAddParam3 =
                config.getParam("video_screen_addparam3", config.videoScreenAddParam3);

            //set them only here, as one param together! managed by saved parameter.
            if (cfgvideo >= 0) {
                    //force values, if configuration is autovideo!
                    switch (cfgvideo) {
                    case 2: //video disabled
                        ConfigStore.hasVideo = ConfigStore.videoEnabled = false;
                        break;
                    case 4:
                        ConfigStore.hasVideo = false;
                        break;
                    // Mode 7 raises each value to a floor only when it is below it: sendSdp to 1,
                    // autoAccept to 5 when below 3, autoSend to 2 and autoSendOnRec to 10.
                    // Example: video_autoaccept=4 keeps 4, while 2 becomes 5.
                    case 7: //automatic video
                        ConfigStore.hasVideo = true;
                        if (config.videoSendSdp < 1) {
                            config.videoSendSdp = 1;
                        }
                        if (config.videoAutoAccept < 3) {
                            config.videoAutoAccept = 5;
                        }
                        if (config.videoAutoSend < 2) {
                            config.videoAutoSend = 2;
                        }
                        if (config.videoAutoSendOnRec < 10) {
                            config.videoAutoSendOnRec = 10;
                        }
                        //send in auto video mode
                        config.videoStarted = false;
                        config.videoSessionId = ConfigStore.newSession();
                        config.videoCounter = 0L;
                        config.autoVideoMode = true;
                        break;
                    case 6:
                        ConfigStore.hasVideo = true;
                        break;
                    // Mode 10 applies the same values as in the first pass, again after the
                    // settings were read, so its fixed autoAccept and autoSendOnRec of 15 win over
                    // the parameters.
                    case 10: //automatic video
                        ConfigStore.hasVideo = true;
                        if (config.videoSendSdp < 2) {
                            config.videoSendSdp = 2;
                        }
                        config.videoAutoAccept = 15;
                        if (config.videoAutoSend < 2) {
                            config.videoAutoSend = 2;
                        }
                        config.videoAutoSendOnRec = 15;
                        //send in auto video mode
                        config.videoStarted = false;
                        config.videoSessionId = ConfigStore.newSession();
                        config.videoCounter = 0L;
                        config.autoVideoMode = true;
                        break;
                    default:
                        //Nothing to do!
                        break;
                    }
            }
          }
          }
        }
        catch (Throwable tt) {}

        try {
          //below is the safe minimum config update - always run this
          if (! (ConfigStore.videoEnabled)) {
            ConfigStore.hasVideo = false;
          }

          // Licence levels below 40 get no video. The ownDomain check above raises a licensed
          // phone's level for the special host.
          if (config.licenseLevel < 40) {
            ConfigStore.hasVideo = false;
          }
          // canUseVideo can veto video even when the flags and license allow it.
          if (!config.canUseVideo()) {
            ConfigStore.hasVideo = false;
          }

          // The two video buttons are enabled and shown only while hasVideo survives all of the
          // checks above.
          if (!ConfigStore.hasVideo) {
            applet.jButton30.setEnabled(false);
            applet.jButton30.setVisible(false);
            applet.jButton31.setEnabled(false);
            applet.jButton31.setVisible(false);
          }
          else {
            applet.jButton30.setEnabled(true);
            applet.jButton30.setVisible(true);
            applet.jButton31.setEnabled(true);
            applet.jButton31.setVisible(true);
            // With video on, sendSdp is at least 1. When both auto-accept and auto-send are below
            // 1, they become 5 and 1.
            if (config.videoSendSdp < 1) {
              config.videoSendSdp = 1;
            }
            if (config.videoAutoAccept < 1 && config.videoAutoSend < 1) {
              config.videoAutoAccept = 5;
              config.videoAutoSend = 1;
            }
          }
        }
        catch (Throwable t12) {}
    }



       /**
        * Turns the codec, prefcodec and audio-processing settings into codec preferences and into
        * AEC, denoise and AGC levels, and applies bandwidth limits and license gating. With a GUI
        * it then applies the look and feel and the colours. The performance score from config
        * decides many of the automatic choices.
        */
       private void applyMediaSettings(){
        try{
            int listHasDefault=0;
            if(config.getSetting("codec").length() > 0){
                // The codec setting is lower-cased and wrapped in commas so each entry can be
                // matched as ",name,". Longer names are replaced before the names they begin with,
                // for example speexuwb before speex and opusuwb before opus.
                String selectedcodecstr=","+config.getSetting("codec").toLowerCase()+",";
                applet.PutToDebugLog(5, "EVENT, selected codecstr is "+selectedcodecstr); 

                // turn the codec names into codec ids; -1 stands for all/default
                selectedcodecstr=config.replaceWord(selectedcodecstr,"all","-1");
                selectedcodecstr=config.replaceWord(selectedcodecstr,"def","-1");
                selectedcodecstr=config.replaceWord(selectedcodecstr,"default","-1");
                selectedcodecstr=config.replaceWord(selectedcodecstr,"pcmu","1");
                selectedcodecstr=config.replaceWord(selectedcodecstr,"pcma","2");
                selectedcodecstr=config.replaceWord(selectedcodecstr,"g711","1,2");
                selectedcodecstr=config.replaceWord(selectedcodecstr,"g.711","1,2");                
                selectedcodecstr=config.replaceWord(selectedcodecstr,"gsm","3");
                selectedcodecstr=config.replaceWord(selectedcodecstr,"ilbc","4");
                selectedcodecstr=config.replaceWord(selectedcodecstr,"g729","8");
                selectedcodecstr=config.replaceWord(selectedcodecstr,"g.729","8");
                selectedcodecstr=config.replaceWord(selectedcodecstr,"speexuwb","7");
                selectedcodecstr=config.replaceWord(selectedcodecstr,"speexwb","6");
                selectedcodecstr=config.replaceWord(selectedcodecstr,"speex","5");
                selectedcodecstr=config.replaceWord(selectedcodecstr,"opusuwb","13");
                selectedcodecstr=config.replaceWord(selectedcodecstr,"opusswb","12");
                selectedcodecstr=config.replaceWord(selectedcodecstr,"opuswb","11");
                selectedcodecstr=config.replaceWord(selectedcodecstr,"opus","10");
                // -1, from all, def or default, means the defaults are included. listHasDefault 1
                // skips the per-codec step, and a defaultCodecsState of 1 becomes 2. Without it a
                // state of 1 becomes 0.
                if(selectedcodecstr.indexOf(",-1,")>=0){
                    listHasDefault=1;    
                    if(ConfigStore.defaultCodecsState==1) ConfigStore.defaultCodecsState=2;
                }else{
                    if(ConfigStore.defaultCodecsState==1) ConfigStore.defaultCodecsState=0;
                }
                {
                // A server equal to one reserved alias is rewritten to the voip host under
                // ownDomain, before the own-domain test below.
                if(applet.serverdomainandport.length()>0 && applet.serverdomainandport.equalsIgnoreCase("examplevoip")) applet.serverdomainandport="voip."+config.ownDomain;             
                }
                // This block must stay before the per-codec step, because it grants the
                // connectionOption of 2 that the g729 line needs. It must also stay before the
                // license gating at the end, which a licensed phone skips for the own domain. connectionMode is
                // raised to 7 only from values below 3.
                if(applet.serverdomainandport.indexOf(config.ownDomain)>=0){
                    if(ConfigStore.connectionMode<3) ConfigStore.connectionMode=7;
                    ConfigStore.connectionOption=2;
                    if(config.licenseLevel<40 && ConfigStore.isLicensed()) config.licenseLevel = 40;
                    config.putToLog(5, "EVENT,set iswsptrt5 to "+ConfigStore.intToString(ConfigStore.connectionMode));
                }else if(    (ConfigStore.connectionMode==7)    &&    (ConfigStore.savedConnectionMode>=0)    &&    (applet.GetFieldServer().indexOf(config.ownDomain)<0)    ){
                    ConfigStore.connectionMode=ConfigStore.savedConnectionMode;
                    config.putToLog(5, "EVENT,set iswsptrt6 to "+ConfigStore.intToString(ConfigStore.connectionMode)+" "+applet.serverdomainandport);
                }
                // For an explicit list, each codec gets 2 when listed (or keeps 3 if it already
                // had 3 or more) and 1 when not listed. Example: ",1,10," with pcmuPref 3 and
                // opusPref 0 gives pcmu 3, opus 2 and 1 for all others. The speex and opus values
                // are also copied into the Local fields.
                if(listHasDefault==0){
                    if(selectedcodecstr.indexOf(",1,")>=0) if(ConfigStore.pcmuPref>=3) ConfigStore.pcmuPref=3; else ConfigStore.pcmuPref=2; else ConfigStore.pcmuPref=1;
                    if(selectedcodecstr.indexOf(",2,")>=0) if(ConfigStore.pcmaPref>=3) ConfigStore.pcmaPref=3; else ConfigStore.pcmaPref=2; else ConfigStore.pcmaPref=1;
                    if(selectedcodecstr.indexOf(",3,")>=0) if(ConfigStore.gsmPref>=3) ConfigStore.gsmPref=3; else ConfigStore.gsmPref=2; else ConfigStore.gsmPref=1;
                    if(selectedcodecstr.indexOf(",4,")>=0) if(ConfigStore.ilbcPref>=3) ConfigStore.ilbcPref=3; else ConfigStore.ilbcPref=2; else ConfigStore.ilbcPref=1;
                    // g729 counts as listed only when connectionOption is above 1.
                    if(    (selectedcodecstr.indexOf(",8,")>=0)  &&  ConfigStore.connectionOption>1   ) if(ConfigStore.g729Pref>=3) ConfigStore.g729Pref=3; else ConfigStore.g729Pref=2; else ConfigStore.g729Pref=1;
                    if(selectedcodecstr.indexOf(",5,")>=0) {if(ConfigStore.speexPref>=3) { ConfigStore.speexPref=3; config.speexPrefLocal=3; } else { ConfigStore.speexPref=2; config.speexPrefLocal=2; } }else{ ConfigStore.speexPref=1; config.speexPrefLocal=1; }
                    if(selectedcodecstr.indexOf(",6,")>=0) {if(ConfigStore.speexWbPref>=3) { ConfigStore.speexWbPref=3; config.speexWbPrefLocal=3; } else { ConfigStore.speexWbPref=2; config.speexWbPrefLocal=2; } }else{ ConfigStore.speexWbPref=1; config.speexWbPrefLocal=1; }
                    if(selectedcodecstr.indexOf(",7,")>=0) {if(ConfigStore.speexUwbPref>=3) { ConfigStore.speexUwbPref=3; config.speexUwbPrefLocal=3; } else { ConfigStore.speexUwbPref=2; config.speexUwbPrefLocal=2; } }else{ ConfigStore.speexUwbPref=1; config.speexUwbPrefLocal=1; }
                    if(selectedcodecstr.indexOf(",10,")>=0)  {if(ConfigStore.opusPref>=3) { ConfigStore.opusPref=3; config.opusPrefLocal=3; } else { ConfigStore.opusPref=2; config.opusPrefLocal=2; } }else{ ConfigStore.opusPref=1; config.opusPrefLocal=1; }
                    if(selectedcodecstr.indexOf(",11,")>=0)  {if(ConfigStore.opusWbPref>=3) { ConfigStore.opusWbPref=3; config.opusWbPrefLocal=3; } else { ConfigStore.opusWbPref=2; config.opusWbPrefLocal=2; } }else{ ConfigStore.opusWbPref=1; config.opusWbPrefLocal=1; }
                    if(selectedcodecstr.indexOf(",12,")>=0)  {if(ConfigStore.opusSwbPref>=3) { ConfigStore.opusSwbPref=3; config.opusSwbPrefLocal=3; } else { ConfigStore.opusSwbPref=2; config.opusSwbPrefLocal=2; } }else{ ConfigStore.opusSwbPref=1; config.opusSwbPrefLocal=1; }
                    if(selectedcodecstr.indexOf(",13,")>=0)  {if(ConfigStore.opusUwbPref>=3) { ConfigStore.opusUwbPref=3; config.opusUwbPrefLocal=3; } else { ConfigStore.opusUwbPref=2; config.opusUwbPrefLocal=2; } }else{ ConfigStore.opusUwbPref=1; config.opusUwbPrefLocal=1; }
                }
                // Logs connectionOption, g729Pref, the default flag, connectionMode, the
                // performance score and the converted list, which are the inputs that decide the
                // codec set.
                applet.PutToDebugLog(5, "EVENT,cdf "+ConfigStore.intToString(ConfigStore.connectionOption)+" "+ConfigStore.intToString(ConfigStore.g729Pref)+" "+(listHasDefault!=0 ? "true " : "false ")+ConfigStore.intToString(ConfigStore.connectionMode)+" "+ConfigStore.intToString(config.getPerformanceScore())+" "+selectedcodecstr);
            }
            // prefcodec, or defaultPrefCodec when it is empty, marks one codec as 3, and g711
            // marks pcmu 3 and pcma 2. This runs after the list step, so a preferred codec that
            // was left out of the list is raised to 3 again.
            String prefcodec=config.getSetting("prefcodec").trim().toLowerCase();
            if(prefcodec.length()<1){
                if(ConfigStore.defaultPrefCodec.length()>0) prefcodec=ConfigStore.defaultPrefCodec;
            }
            if(prefcodec.length()>0){
                if(       prefcodec.equals("g729") || prefcodec.equals("g.729") ) ConfigStore.g729Pref=3;
                    else if( prefcodec.equals("gsm") ) ConfigStore.gsmPref=3;
                    else if( prefcodec.equals("ilbc") || prefcodec.equals("lbc")) ConfigStore.ilbcPref=3;
                    else if( prefcodec.equals("pcma") ) ConfigStore.pcmaPref=3;
                    else if( prefcodec.equals("pcmu") ) ConfigStore.pcmuPref=3;
                    else if( prefcodec.equals("g711") || prefcodec.equals("g.711") ) { ConfigStore.pcmuPref=3; ConfigStore.pcmaPref=2; }
                    else if( prefcodec.equals("speex") ) { ConfigStore.speexPref=3; config.speexPrefLocal=3; }
                    else if( prefcodec.equals("speexwb") ) { ConfigStore.speexWbPref=3; config.speexWbPrefLocal=3; }
                    else if( prefcodec.equals("speexuwb") ) { ConfigStore.speexUwbPref=3; config.speexUwbPrefLocal=3; }
                    else if( prefcodec.equals("opus") ) { ConfigStore.opusPref=3; config.opusPrefLocal=3; }
                    else if( prefcodec.equals("opuswb") ) { ConfigStore.opusWbPref=3; config.opusWbPrefLocal=3; }
                    else if( prefcodec.equals("opusuwb") ) { ConfigStore.opusUwbPref=3; config.opusUwbPrefLocal=3; }
                    else if( prefcodec.equals("opusswb") ) { ConfigStore.opusSwbPref=3; config.opusSwbPrefLocal=3; }
            }
            // g729 needs connectionOption to be at least 1; otherwise it is removed with
            // preference 0.
            if(ConfigStore.g729Pref>0){ if(ConfigStore.connectionOption<1) ConfigStore.g729Pref=0; }
            // codecInitState moves from 0 to 2 once preferences have been set. Other states are
            // left alone.
            if(config.codecInitState==0) config.codecInitState=2;
        }catch(Throwable ettx){ }
        try{
            config.plcSetting=ConfigStore.parseInt(config.getParam("plc_orig",""),-1);
            // plc_orig falls back to -1, which leaves plcEnabled unchanged; 0 turns PLC off and a
            // positive value turns it on. The result is kept in plcEnabledOrig.
            if(config.plcSetting>=0){ if(config.plcSetting<1){ config.plcEnabled=false; }else{ config.plcEnabled=true; } }
            config.plcEnabledOrig=config.plcEnabled;
           config.denoiseSetting=ConfigStore.parseInt(config.getParam("denoise_orig","").toLowerCase().trim(),config.denoiseSetting);
           config.agcSetting=ConfigStore.parseInt(config.getParam("agc_orig","").toLowerCase().trim(),config.agcSetting);
           config.aecCalculated=ConfigStore.parseInt(config.getParam("doaeccalculated",""), config.aecCalculated);
            config.aecOrig=config.getSetting("aec_orig");
    // The aec_orig list selects one mode, taking the first match in the fixed order -1, 0, 1, 2,
    // 3, 4. No match falls back to the Java AEC (-1). Example: ",2,3," selects native AEC only.
    if(config.getParam("aec_orig","").length()>0){
        String sc=","+config.getSetting("aec_orig")+",";
        applet.PutToDebugLog(5, "EVENT, selected aec is "+sc);
        boolean javaaec=false;
        boolean aecnative=false;
        boolean aecorig=false;
        boolean aecfast=false;
        boolean agcnative=false;
        boolean denoisenative=false;
        if(sc.indexOf(",-1,")>=0) javaaec=true;
        else if(sc.indexOf(",0,")>=0) aecorig=true;
        else if(sc.indexOf(",1,")>=0) aecfast=true;
        else if(sc.indexOf(",2,")>=0) aecnative=true;
        else if(sc.indexOf(",3,")>=0) denoisenative=true;
        else if(sc.indexOf(",4,")>=0) agcnative=true;

        if((javaaec==false) && (aecorig==false) && (aecfast==false) && (aecnative==false) && (denoisenative==false) && (agcnative==false) ) javaaec=true;        
        if(javaaec) { aecnative=false; aecfast=false; aecorig=false; denoisenative=false;agcnative=false; }
        if(aecorig && (javaaec || aecfast || aecnative || denoisenative || agcnative)) aecorig=false;

        // aec and aecOrigMode start at 0 before the chosen mode is applied: fast gives 2, Java
        // gives 1, and original keeps 0. The native AEC, denoise and AGC modes leave both at 0.
        applet.PutToDebugLog(5, "EVENT, aeccfg aec dis 1"); config.aec=0; config.aecOrigMode=0;
        if(aecorig) { config.aecOrigMode=0; config.aec=0; applet.PutToDebugLog(5, "EVENT, aeccfg aec dis 2"); }
        else if(aecfast) { config.aecOrigMode=2; config.aec=2; }
        else if(javaaec) { config.aecOrigMode=1; config.aec=1; }
        // The original mode also clears the fast, native AEC and native AGC flags. Denoise mode
        // sets aecFast to 2, native AEC sets aecNative to 2, and native AGC sets agcNative to 2.
        if(aecorig) { config.aecFast=0; config.aecNative=0; config.agcNative=0; }
        else if(denoisenative) config.aecFast=2;
        else if(aecnative) config.aecNative=2;
        else if(agcnative) config.agcNative=2;
        // Final aec: mode 0 gives 0 and mode 2 gives 1. Mode 1 checks aecBias and aecCalculated in
        // the order written and, when neither decides, compares the performance score with 1150
        // (agc and denoise settings at most 1) or 850. Example: bias 20 with aecCalculated 0 gives
        // 0.
        if(config.aecOrigMode<1){ config.aec=0; applet.PutToDebugLog(5, "EVENT, aeccfg aec dis 3"); }else if(config.aecOrigMode>1){ config.aec=1; }else if((config.aecBias>=0) && (config.aecCalculated==1)){ config.aec=0; applet.PutToDebugLog(5, "EVENT, aeccfg aec dis 4");
        }else if((config.aecBias<=0) && (config.aecCalculated==2)){ config.aec=1;
        }else if(config.aecBias<=-18){ config.aec=1; }else if(config.aecBias>=18){ config.aec=0; applet.PutToDebugLog(5, "EVENT, aeccfg aec dis 5"); }else if(config.aecCalculated==1){ config.aec=0; applet.PutToDebugLog(5, "EVENT, aeccfg aec dis 6"); }else if(config.aecCalculated==2){ config.aec=1; }else if(config.aecBias<=-9){ config.aec=1; }else if(config.aecBias>=9){ config.aec=0; applet.PutToDebugLog(5, "EVENT, aeccfg aec dis 7"); }
        else if((config.agcSetting<=1) && (config.denoiseSetting<=1)){ if(config.getPerformanceScore()>1150){ config.aec=1; }else{config.aec=0; applet.PutToDebugLog(5, "EVENT, aeccfg aec dis 9"); } } else { if(config.getPerformanceScore()>850){ config.aec=1; }else{ config.aec=0; applet.PutToDebugLog(5, "EVENT, aeccfg aec dis 8"); } }

        // In Java AEC mode only: a pending aecFast of 1 becomes 0 or 2 by score. With aec 1, a
        // score below 1000 gives 0 and otherwise 2; in other cases a score above 750 gives 2. A
        // pending aecNative of 1 becomes 2 above 550, else 0, and native AGC is cleared.
        if(javaaec){
            if(config.aecFast    ==1){
                if((config.aec == 1) && (config.getPerformanceScore()<1000)) config.aecFast=0;
                else if((config.aec > 1) && (config.getPerformanceScore()<750)) config.aecFast=0;
                else if(config.getPerformanceScore()>750) config.aecFast=2;
                else config.aecFast=0;
            }
            if(config.aecNative==1){ if(config.getPerformanceScore()>550) config.aecNative = 2; else config.aecNative = 0; }
            config.agcNative=0;
        }
    }
            // denoise_orig 0 turns denoise off, 3 or more gives 2 and 2 gives 1, each also setting
            // the native level unless nativeAudioMode is 1. Exactly 1 chooses by performance
            // score: 1600 and 1350 are the thresholds when aec is off and agcSetting is at most 1,
            // otherwise 1450 and 1250.
            if(config.getParam("denoise_orig","").length()>0){
                if(config.denoiseSetting<1){ config.denoise=0; config.denoiseNativeLevel=0;}
                else if(config.denoiseSetting>2){ config.denoise=2; if(config.nativeAudioMode!=1) config.denoiseNativeLevel=2;}
                else if(config.denoiseSetting>1){ config.denoise=1; if(config.nativeAudioMode!=1) config.denoiseNativeLevel=1;}
                else{
                    if((config.aec<=0)&&(config.agcSetting<=1)&&(config.agcSetting<=1)){
                        if(config.getPerformanceScore()>1600){ config.denoise=2;}
                        else if(config.getPerformanceScore()>1350){ config.denoise=1;}
                        else{ config.denoise=0; }
                    }else{
                        if(config.getPerformanceScore()>1450){ config.denoise=2;}
                        else if(config.getPerformanceScore()>1250){ config.denoise=1;}
                        else{ config.denoise=0; }
                    }
                }
            }
            // agc_orig follows the same pattern, with 1 choosing by score. With aec on, denoise
            // above 1 and a score over 1400 give 2; otherwise the limits are 1550 and 1100, and
            // with aec off 1550 and 1300. Example: aec on, denoise 0 and score 1200 give agc 1.
            if(config.getParam("agc_orig","").length()>0){
                if(config.agcSetting<1){ config.agcNativeLevel=0; config.agc=0; }else if(config.agcSetting>2){ if(config.nativeAudioMode!=1) config.agcNativeLevel=2; config.agc=2; }
                else if(config.agcSetting>1){ if(config.nativeAudioMode!=1) config.agcNativeLevel=1; config.agc=1; }
                else{
                    if(config.aec>0){
                        if((config.denoise>1) && (config.getPerformanceScore()>1400)) config.agc=2;
                        else if(config.getPerformanceScore()>1550){ config.agc=2;}else if(config.getPerformanceScore()>1100){ config.agc=1;}else{ config.agc=0; }
                    }else{
                        if(config.getPerformanceScore()>1550){ config.agc=2;}else if(config.getPerformanceScore()>1300){ config.agc=1;}else{ config.agc=0; }
                    }
                }
            }
            // Logs the automatic audio-processing results after all three decisions, so the values
            // shown are the ones the later gating starts from.
            applet.PutToDebugLog(5, "EVENT, autovalues aec: "+ConfigStore.intToString(config.aec)+", aecfast: "+ConfigStore.intToString(config.aecFast)+", aecnative: "+ConfigStore.intToString(config.aecNative)+", aecorig: "+ConfigStore.intToString(config.aecOrigMode)+", agc: "+ConfigStore.intToString(config.agc)+", denoise: "+ConfigStore.intToString(config.denoise)+", plc: "+ConfigStore.boolToStr(config.plcEnabled));
        }catch(Throwable et){ }
        try{
            if(config.codecLimitEnabled){
                // only when some narrowband codec is preferred
                if(     (ConfigStore.ilbcPref>1)
                    ||     (ConfigStore.pcmaPref>1)
                    ||     (ConfigStore.pcmuPref>1)
                    ||     (ConfigStore.g729Pref>1)
                    ||     (ConfigStore.speexPref>1)
                    ||     (ConfigStore.opusPref>1)
                    ||     (ConfigStore.gsmPref>1)
                    ){
                    // When shouldLimitWideband returns true, each wideband speex and opus
                    // preference above 1, and its Local copy, is lowered to 1.
                    if(config.shouldLimitWideband()){
                        if(ConfigStore.speexWbPref>1) ConfigStore.speexWbPref=1;
                        if(ConfigStore.speexUwbPref>1) ConfigStore.speexUwbPref=1;
                        if(config.speexWbPrefLocal>1) config.speexWbPrefLocal=1;
                        if(config.speexUwbPrefLocal>1) config.speexUwbPrefLocal=1;
                        if(ConfigStore.opusWbPref>1) ConfigStore.opusWbPref=1;
                        if(ConfigStore.opusUwbPref>1) ConfigStore.opusUwbPref=1;
                        if(ConfigStore.opusSwbPref>1) ConfigStore.opusSwbPref=1;
                        if(config.opusWbPrefLocal>1) config.opusWbPrefLocal=1;
                        if(config.opusUwbPrefLocal>1) config.opusUwbPrefLocal=1;
                        if(config.opusSwbPrefLocal>1) config.opusSwbPrefLocal=1;
                    }
                }
            }
            // Without audio-processing support, aec, denoise, agc and the processing level are set
            // to 0, whatever was decided above.
            if(!config.isAudioProcessingSupported()) { applet.PutToDebugLog(5, "EVENT, aeccfg aec dis 10"); config.aec=0; config.denoise=0; config.audioProcessingLevel=0; config.agc=0; }
            // License gating, skipped when a licensed phone's server is in the own domain. Below 40 removes g729,
            // the wideband codecs and the advanced media and signaling flags. At 20 or less it
            // also removes speex, opus, gsm and extraCodecLevel. Below 50 removes ilbc. Example:
            // level 30 keeps speex, opus and gsm but drops ilbc, g729 and wideband.
            if(applet.serverdomainandport.indexOf(config.ownDomain)<0 || !ConfigStore.isLicensed()){
                if(config.licenseLevel<40) ConfigStore.g729Pref=0;
                if(config.licenseLevel<40) ConfigStore.speexWbPref=0;
                if(config.licenseLevel<40) ConfigStore.speexUwbPref=0;
                if(config.licenseLevel<=20) ConfigStore.speexPref=0;
                if(config.licenseLevel<40) ConfigStore.opusWbPref=0;
                if(config.licenseLevel<40) ConfigStore.opusUwbPref=0;
                if(config.licenseLevel<40) ConfigStore.opusSwbPref=0;
                if(config.licenseLevel<=20) ConfigStore.opusPref=0;
                // a sample rate above narrowband's would make narrowband opus wideband
                if(config.licenseLevel<40) config.opusSampleRate=-1;
                if(config.licenseLevel<=20) ConfigStore.gsmPref=0;
                if(config.licenseLevel<40) config.advancedMediaEnabled=false;
                if(config.licenseLevel<50) ConfigStore.ilbcPref=0;
                if(config.licenseLevel<=20) config.extraCodecLevel=0;
                if(config.licenseLevel<40) config.advancedSignalingEnabled=false;
            }
            // The Local copies are set again from the static preferences after the gating, so they
            // match the gated values.
            config.speexPrefLocal=ConfigStore.speexPref;
            config.speexWbPrefLocal=ConfigStore.speexWbPref;
            config.speexUwbPrefLocal=ConfigStore.speexUwbPref;
            config.opusPrefLocal=ConfigStore.opusPref;
            config.opusWbPrefLocal=ConfigStore.opusWbPref;
            config.opusUwbPrefLocal=ConfigStore.opusUwbPref;
            config.opusSwbPrefLocal=ConfigStore.opusSwbPref;
            // A codec that failed to load earlier is removed, whatever its preference was.
            if(config.g729LoadFailed==1){ applet.PutToDebugLog(3, "WARNING,disabling codec because cannot load"); ConfigStore.g729Pref=0; }
            if(config.gsmLoadFailed==1){ ConfigStore.gsmPref=0; }

            // fall back to pcmu when no codec is preferred
            if((ConfigStore.ilbcPref<2)&&(ConfigStore.pcmaPref<2)&&(ConfigStore.pcmuPref<2))
                if((ConfigStore.g729Pref<2)&&(ConfigStore.speexPref<2))
                    if((ConfigStore.gsmPref<2)&&(ConfigStore.speexWbPref<2)&&(ConfigStore.speexUwbPref<2))
                        if(ConfigStore.opusPref<2)
                             if(ConfigStore.opusWbPref<2)
                                 if(ConfigStore.opusUwbPref<2)
                                     if(ConfigStore.opusSwbPref<2)
                                         { ConfigStore.pcmuPref=2; }

        }catch(Throwable ix){ config.logException(3,"init 0002",ix); }
        // With loadSettingsOnInit, LoadSettings runs again after all media settings are in place.
        if(config.loadSettingsOnInit) applet.LoadSettings();
    // Everything below touches Swing only when hasGui is set. Each colour group has its own try
    // block, so a bad value skips only that group.
    if(ConfigStore.hasGui){
        try{
            // A lookandfeel name selects a look and feel through UIManager by class name. nimbus
            // is looked up among the installed look and feels and skipped if none is found, and
            // platform and system both use the system look and feel. A class that cannot be loaded
            // throws, and the catch ignores it.
            String laf=config.getParam("lookandfeel","").trim(); if(laf.length()>0){
                if(laf.equalsIgnoreCase("motif")){
                    UIManager.setLookAndFeel("com.sun.java.swing.plaf.motif.MotifLookAndFeel");
                }else if(laf.equalsIgnoreCase("nimbus")){
                        for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                            if ("Nimbus".equals(info.getName())) {
                                UIManager.setLookAndFeel(info.getClassName());
                                break;
                            }
                        }
                }else if(laf.equalsIgnoreCase("metal")){
                    UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
                }else if(laf.equalsIgnoreCase("windows")){
                    UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
                }else if(laf.equalsIgnoreCase("mac")){
                    UIManager.setLookAndFeel("javax.swing.plaf.mac.MacLookAndFeel");
                }else if(laf.equalsIgnoreCase("platform")){ //same as system
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                }else if(laf.equalsIgnoreCase("system")){ //same as platform
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                }
            } 
        }catch(Throwable e){ }
        try{
            String cfg=config.getParam("color_background","");
            // The raw value is stored on the applet even when empty. black also switches the
            // default text colour to white for label5, and parseColor falls back to the current
            // background.
            applet.color_background=cfg;
            if((cfg!=null)&&(cfg.toLowerCase().equalsIgnoreCase("black"))){        
                applet.deftextcolor=Color.white;
                applet.label5.setForeground(applet.deftextcolor);
            }
            if(cfg.length()>0){ applet.setBackground(config.parseColor(cfg,applet.getBackground())); }
        }catch(Throwable e){ }
        try{
            String cfg=config.getParam("color_foreground","");
            if(cfg.length()>0){ applet.setForeground(config.parseColor(cfg,applet.getForeground())); }
        }catch(Throwable e){ }
        try{
            String cfg=config.getParam("color_label_background","");
            // The label background string is stored on the applet before it is checked, and
            // parseColor uses each widget's current colour as fallback.
            applet.color_label_background=cfg;
            if(cfg.length()>0){ applet.label1.setBackground(config.parseColor(cfg,applet.label1.getBackground()));
                applet.label2.setBackground(config.parseColor(cfg,applet.label2.getBackground()));
                applet.label3.setBackground(config.parseColor(cfg,applet.label3.getBackground()));
                applet.label4.setBackground(config.parseColor(cfg,applet.label4.getBackground()));
                applet.label5.setBackground(config.parseColor(cfg,applet.label5.getBackground()));
                applet.label7.setBackground(config.parseColor(cfg,applet.label7.getBackground()));
                applet.jLabel2.setBackground(config.parseColor(cfg,applet.jLabel2.getBackground()));
                applet.jLabel3.setBackground(config.parseColor(cfg,applet.jLabel3.getBackground()));
                applet.label7.setBackground(config.parseColor(cfg,applet.label7.getBackground()));
            }
        }catch(Throwable e){ }
        try{
            String cfg=config.getParam("color_label_foreground","");
            // The same pattern applies to the label foreground: the value is stored first, then
            // applied only when non-empty.
            applet.color_label_foreground=cfg;
            if(cfg.length()>0){
                applet.label1.setForeground(config.parseColor(cfg,applet.label1.getForeground()));
                applet.label2.setForeground(config.parseColor(cfg,applet.label2.getForeground()));
                applet.label3.setForeground(config.parseColor(cfg,applet.label3.getForeground()));
                applet.label4.setForeground(config.parseColor(cfg,applet.label4.getForeground()));
                applet.label5.setForeground(config.parseColor(cfg,applet.label5.getForeground()));
                applet.label7.setForeground(config.parseColor(cfg,applet.label7.getForeground()));
                applet.jLabel2.setForeground(config.parseColor(cfg,applet.jLabel2.getForeground()));
                applet.jLabel3.setForeground(config.parseColor(cfg,applet.jLabel3.getForeground()));
                applet.label7.setForeground(config.parseColor(cfg,applet.label7.getForeground()));
            }
        }catch(Throwable e){ }
        try{
            String cfg=config.getParam("color_edit_background","");
            // Edit field colours cover the username, server, password and call-to inputs.
            applet.color_edit_background=cfg;
            if(cfg.length()>0){ applet.field_username.setBackground(config.parseColor(cfg,applet.field_username.getBackground()));
                applet.field_server.setBackground(config.parseColor(cfg,applet.field_server.getBackground()));
                applet.field_password.setBackground(config.parseColor(cfg,applet.field_password.getBackground()));
                applet.field_callto.setBackground(config.parseColor(cfg,applet.field_callto.getBackground()));
            }
        }catch(Throwable e){ }
        try{
            String cfg=config.getParam("color_edit_foreground","");
            applet.color_edit_foreground=cfg;
            if(cfg.length()>0){ applet.field_username.setForeground(config.parseColor(cfg,applet.field_username.getForeground()));
                applet.field_server.setForeground(config.parseColor(cfg,applet.field_server.getForeground()));
                applet.field_password.setForeground(config.parseColor(cfg,applet.field_password.getForeground()));
                applet.field_callto.setForeground(config.parseColor(cfg,applet.field_callto.getForeground()));
            }
        }catch(Throwable e){ }
        try{
            String cfg=config.getParam("color_buton_background","");
            // The "buton" spelling is part of the parameter name and must be matched as written.
            applet.color_buton_background=cfg;
            if(cfg.length()>0){ applet.jButton14.setBackground(config.parseColor(cfg,applet.jButton14.getBackground()));
                applet.jButton15.setBackground(config.parseColor(cfg,applet.jButton15.getBackground()));
                applet.jButton16.setBackground(config.parseColor(cfg,applet.jButton16.getBackground()));
                applet.jButton23.setBackground(config.parseColor(cfg,applet.jButton23.getBackground()));
                applet.button1.setBackground(config.parseColor(cfg,applet.button1.getBackground()));
                applet.jButton20.setBackground(config.parseColor(cfg,applet.jButton20.getBackground()));
                applet.jButton21.setBackground(config.parseColor(cfg,applet.jButton21.getBackground()));
                applet.jButton22.setBackground(config.parseColor(cfg,applet.jButton22.getBackground()));
                applet.jButton24.setBackground(config.parseColor(cfg,applet.jButton24.getBackground()));
                applet.jButton13.setBackground(config.parseColor(cfg,applet.jButton13.getBackground()));
                applet.button2.setBackground(config.parseColor(cfg,applet.button2.getBackground()));
                applet.jButton18.setBackground(config.parseColor(cfg,applet.jButton18.getBackground()));
                applet.jButton25.setBackground(config.parseColor(cfg,applet.jButton25.getBackground()));
                applet.jButton17.setBackground(config.parseColor(cfg,applet.jButton17.getBackground()));
                applet.jButton19.setBackground(config.parseColor(cfg,applet.jButton19.getBackground()));
            }
        }catch(Throwable e){ }
        try{
            String cfg=config.getParam("color_buton_foreground","");
            applet.color_buton_foreground=cfg;
            if(cfg.length()>0){ applet.jButton14.setForeground(config.parseColor(cfg,applet.jButton14.getForeground()));
                applet.jButton15.setForeground(config.parseColor(cfg,applet.jButton15.getForeground()));
                applet.jButton16.setForeground(config.parseColor(cfg,applet.jButton16.getForeground()));
                applet.jButton23.setForeground(config.parseColor(cfg,applet.jButton23.getForeground()));
                applet.button1.setForeground(config.parseColor(cfg,applet.button1.getForeground()));
                applet.jButton20.setForeground(config.parseColor(cfg,applet.jButton20.getForeground()));
                applet.jButton21.setForeground(config.parseColor(cfg,applet.jButton21.getForeground()));
                applet.jButton22.setForeground(config.parseColor(cfg,applet.jButton22.getForeground()));
                applet.jButton24.setForeground(config.parseColor(cfg,applet.jButton24.getForeground()));
                applet.jButton13.setForeground(config.parseColor(cfg,applet.jButton13.getForeground()));
                applet.button2.setForeground(config.parseColor(cfg,applet.button2.getForeground()));
                applet.jButton18.setForeground(config.parseColor(cfg,applet.jButton18.getForeground()));
                applet.jButton25.setForeground(config.parseColor(cfg,applet.jButton25.getForeground()));
                applet.jButton17.setForeground(config.parseColor(cfg,applet.jButton17.getForeground()));
                applet.jButton19.setForeground(config.parseColor(cfg,applet.jButton19.getForeground()));
            }
        }catch(Throwable e){ }
        try{
            String cfg=config.getParam("color_buton_dial_background","");
            // Dial pad background colour for jButton1 to jButton12, again with each button's
            // current colour as fallback.
            if(cfg.length()>0){ applet.jButton1.setBackground(config.parseColor(cfg,applet.jButton1.getBackground()));
                applet.jButton2.setBackground(config.parseColor(cfg,applet.jButton2.getBackground()));
                applet.jButton3.setBackground(config.parseColor(cfg,applet.jButton3.getBackground()));
                applet.jButton4.setBackground(config.parseColor(cfg,applet.jButton4.getBackground()));
                applet.jButton5.setBackground(config.parseColor(cfg,applet.jButton5.getBackground()));
                applet.jButton6.setBackground(config.parseColor(cfg,applet.jButton6.getBackground()));
                applet.jButton7.setBackground(config.parseColor(cfg,applet.jButton7.getBackground()));
                applet.jButton8.setBackground(config.parseColor(cfg,applet.jButton8.getBackground()));
                applet.jButton9.setBackground(config.parseColor(cfg,applet.jButton9.getBackground()));
                applet.jButton10.setBackground(config.parseColor(cfg,applet.jButton10.getBackground()));
                applet.jButton11.setBackground(config.parseColor(cfg,applet.jButton11.getBackground()));
                applet.jButton12.setBackground(config.parseColor(cfg,applet.jButton12.getBackground()));
                applet.jButton1.setBackground(config.parseColor(cfg,applet.jButton1.getBackground()));
                applet.jButton1.setBackground(config.parseColor(cfg,applet.jButton1.getBackground()));
                applet.jButton1.setBackground(config.parseColor(cfg,applet.jButton1.getBackground()));
            }
        }catch(Throwable e){ }
        try{
            String cfg=config.getParam("color_buton_dial_foreground","");
            // Dial pad foreground colour, same as the background block.
            if(cfg.length()>0){ applet.jButton1.setForeground(config.parseColor(cfg,applet.jButton1.getForeground()));
                applet.jButton2.setForeground(config.parseColor(cfg,applet.jButton2.getForeground()));
                applet.jButton3.setForeground(config.parseColor(cfg,applet.jButton3.getForeground()));
                applet.jButton4.setForeground(config.parseColor(cfg,applet.jButton4.getForeground()));
                applet.jButton5.setForeground(config.parseColor(cfg,applet.jButton5.getForeground()));
                applet.jButton6.setForeground(config.parseColor(cfg,applet.jButton6.getForeground()));
                applet.jButton7.setForeground(config.parseColor(cfg,applet.jButton7.getForeground()));
                applet.jButton8.setForeground(config.parseColor(cfg,applet.jButton8.getForeground()));
                applet.jButton9.setForeground(config.parseColor(cfg,applet.jButton9.getForeground()));
                applet.jButton10.setForeground(config.parseColor(cfg,applet.jButton10.getForeground()));
                applet.jButton11.setForeground(config.parseColor(cfg,applet.jButton11.getForeground()));
                applet.jButton12.setForeground(config.parseColor(cfg,applet.jButton12.getForeground()));
                applet.jButton1.setForeground(config.parseColor(cfg,applet.jButton1.getForeground()));
                applet.jButton1.setForeground(config.parseColor(cfg,applet.jButton1.getForeground()));
                applet.jButton1.setForeground(config.parseColor(cfg,applet.jButton1.getForeground()));
            }
        }catch(Throwable e){ }
        try{
            // Other widgets are the checkbox and the four sliders. The background string is not
            // stored on the applet here, unlike the foreground one.
            String cfg=config.getParam("color_other_background","");
            if(cfg.length()>0){
                applet.jCheckBox1.setBackground(config.parseColor(cfg,applet.jCheckBox1.getBackground()));
                applet.jSlider1.setBackground(config.parseColor(cfg,applet.jSlider1.getBackground()));
                applet.jSlider2.setBackground(config.parseColor(cfg,applet.jSlider2.getBackground()));
                applet.jSlider3.setBackground(config.parseColor(cfg,applet.jSlider3.getBackground()));
                applet.jSlider4.setBackground(config.parseColor(cfg,applet.jSlider4.getBackground()));
            }
        }catch(Throwable e){ }
        try{
            String cfg=config.getParam("color_other_foreground","");
            applet.color_other_foreground=cfg;
            if(cfg.length()>0){
                applet.jCheckBox1.setForeground(config.parseColor(cfg,applet.jCheckBox1.getForeground()));
                applet.jSlider1.setForeground(config.parseColor(cfg,applet.jSlider1.getForeground()));
                applet.jSlider2.setForeground(config.parseColor(cfg,applet.jSlider2.getForeground()));
                applet.jSlider3.setForeground(config.parseColor(cfg,applet.jSlider3.getForeground()));
                applet.jSlider4.setForeground(config.parseColor(cfg,applet.jSlider4.getForeground()));
            }
        }catch(Throwable e){ }
        try{
            // With video supported and a device present, the settings button is relabelled for
            // selecting both audio and video devices.
            if( (ConfigStore.videoSupported) && (ConfigStore.videoDeviceAvailable) ){
                applet.jButton23.setText("Settings");
                applet.jButton23.setToolTipText("Select audio and video device");
            }

            Color cfgcolor;
            String cfg=config.getParam("color_status","");
            // color_status is parsed with yellow as fallback and compared by reference. Any other
            // Color object turns off the automatic status colours and applies the colour to label5
            // and jLabel1xx.
            cfgcolor=config.parseColor(cfg,Color.yellow);
            if(cfgcolor!=Color.yellow){
                applet.usestatuscolors=false;
                applet.label5.setForeground(cfgcolor);
                applet.jLabel1xx.setForeground(cfgcolor);
            }
        }catch(Throwable e){  }
    
    }
    }



    /** Apply the settings stored in the ConfigStore */
    private void applySettings() {
        // Fills the password and call-to fields, sets widget visibility for compact, extended and
        // login-hidden layouts, applies hardcoded values and loads volumes. It then starts the
        // status timer and sets modulestatus to 2.
        try {
            ConfigStore.realm = config.getSetting("realm");
            // realm and md5 come from the stored settings. When md5 is present, the password field
            // is emptied.
            config.md5 = config.getSetting("md5");
            // webphonetojs falls back to the text "webphonetojs", the key name itself.
            config.quariviaToJs = config.getParam("webphonetojs",
                    "webphonetojs");
            if (config.md5.length() > 0) {
                applet.SetFieldPwd("");
            } else {
                // Without md5, the password falls back to storedPassword and f83bgg63sp overrides
                // it. The placeholder pair is cleared, and passwordEncoding above 0 converts the
                // value. An empty result keeps the current field content.
                String rpwdStr = config.getParam("password",
                        config.storedPassword);
                String rpwd = config.getParam("f83bgg63sp",
                        rpwdStr).trim();
                if (rpwd != null && rpwd.equals("PASSWORD") &&
                        config.getSetting("username").equals("USERNAME")) {
                    rpwd = "";
                }
                if (rpwd != null) {
                    rpwd = rpwd.trim();
                }
                if (config.passwordEncoding > 0) {
                    rpwd = config.convertPassword(false, rpwd);
                }
                if (rpwd == null || rpwd.length() < 1) {
                    rpwd = applet.GetFieldPwd();
                }
                applet.SetFieldPwd(rpwd);
            }
        } catch (Throwable ignored) {
        }

        try {
            // The automatic mode 1 becomes 2 in the extended layout and 3 otherwise.
            if (config.volumeControlMode == 1) { //default auto
                if (config.extendedLayout) {
                    config.volumeControlMode = 2;
                } else {
                    config.volumeControlMode = 3;
                }
            }

            // The call-to number starts from the field and is replaced by presetCallTo, then by
            // callto, to and nwn7a3plgt, the last one present winning. A non-empty result sets
            // hascalltosetting. The field is written even when the result is empty.
            String numtocall = applet.GetFieldCallto();
            if (config.presetCallTo.length() > 0) {
                numtocall = config.presetCallTo;
            }
            numtocall = config.getParam("callto", numtocall);
            numtocall = config.getParam("to", numtocall);
            numtocall = config.getParam("nwn7a3plgt", numtocall);
            if (numtocall.length() > 0) {
                applet.hascalltosetting = true;
            }
            applet.SetFieldCallto(numtocall, true);
        } catch (Throwable ignored) {
        }
        try {
            // With disableMessageButtons, the three message buttons are disabled but stay visible.
            if (config.disableMessageButtons) {
                applet.button2.setEnabled(false);
                applet.jButton15.setEnabled(false);
                applet.jButton13.setEnabled(false);
            }
            // Compact mode shows jButton14 and jButton15 and hides the server, username and
            // password inputs as well as both name fields. Full mode shows the login inputs again
            // but not the name fields. The checkbox is cleared in compact mode and set in full
            // mode.
            if (applet.iscompact) {
                applet.jButton14.setVisible(true);
                applet.jButton15.setVisible(true);

                applet.label4.setVisible(false);
                applet.field_server.setVisible(false);
                applet.label1.setVisible(false);
                applet.field_password.setVisible(false);

                applet.jCheckBox1.
                  setSelected(false);
                applet.label2.setVisible(false);
                applet.field_username.
                  setVisible(false);
                applet.label1.setVisible(false);
                applet.field_password.
                  setVisible(false);
                applet.jLabel4.setVisible(false);
                applet.jLabel1.setVisible(false);
                applet.
                  field_displayname.setVisible(false);
                applet.
                  field_authusername.setVisible(false);
            } else {
                applet.jButton14.setVisible(false);
                applet.jButton15.setVisible(false);

                applet.label4.setVisible(true);
                applet.field_server.setVisible(true);
                applet.label1.setVisible(true);
                applet.field_password.setVisible(true);

                applet.jCheckBox1.
                  setSelected(true);
                applet.label2.setVisible(true);
                applet.field_username.
                  setVisible(true);
                applet.label1.setVisible(true);
                applet.field_password.
                  setVisible(true);

            }
            // Without the extended layout, all four extra buttons are hidden.
            if (!config.extendedLayout) {
                applet.jButton20.
                  setVisible(false);
                applet.jButton21.
                  setVisible(false);
                applet.jButton22.
                  setVisible(false);
                applet.jButton24.
                  setVisible(false);

            } else {
                // the count decides how many of the extra buttons stay visible
                if (config.extraButtonCount < 1) {
                    applet.jButton20.
                      setVisible(false);
                    applet.jButton21.
                      setVisible(false);
                    applet.jButton22.
                      setVisible(false);
                    applet.jButton24.
                      setVisible(false);
                } else if (config.extraButtonCount < 2) {
                    applet.jButton21.
                      setVisible(false);
                    applet.jButton22.
                      setVisible(false);
                    applet.jButton24.
                      setVisible(false);
                } else if (config.extraButtonCount < 3) {
                    // Example: a count of 2 keeps jButton20 and jButton21 and hides jButton22 and
                    // jButton24. These branches only hide buttons; none is made visible here.
                    applet.jButton22.
                      setVisible(false);
                    applet.jButton24.
                      setVisible(false);
                } else if (config.extraButtonCount < 4) {
                    applet.jButton24.
                      setVisible(false);

                }
            }

        } catch (Throwable ignored) {
        }
        // Runs after the layout step, so hideServerField hides the server input even in full mode.
        if (ConfigStore.hideServerField) {
            try {
                applet.label4.
                  setVisible(false);
                applet.
                  field_server.setVisible(false);
            } catch (Throwable ignored) {
            }
        }
        // Runs after the layout step, so hideLoginFields hides the login inputs and checkbox even
        // in full mode.
        if (config.hideLoginFields) {
            try {
                applet.
                  field_username.setVisible(false);
                applet.
                  field_password.setVisible(false);
                applet.
                  field_server.setVisible(false);
                applet.jCheckBox1.
                  setVisible(false);
                applet.label2.
                  setVisible(false);
                applet.label1.
                  setVisible(false);
            } catch (Throwable ignored) {
            }
        }
        try {
            // Each flag can only hide its button here; a true flag leaves the current visibility
            // as it is.
            if (!config.showButton1) {
                applet.button1.
                  setVisible(false);
            }

            if (!config.showButton25) {
                applet.jButton25.
                  setVisible(false);
            }

            if (!config.showButton18) {
                applet.jButton18.
                  setVisible(false);
            }

            if (!config.showButton19) {
                applet.jButton19.
                  setVisible(false);
            }

            if (!config.showButton23) {
                applet.jButton23.
                  setVisible(false);
            }

            if (config.button17Setting == 0) {
                applet.jButton17.
                  setVisible(false);
            }
        } catch (Throwable ignored) {
        }

        try {
            // Mode 0 hides every volume control. Mode 3 hides the sliders 1 and 2 and their labels
            // and, with guiLevel 2 or more and a GUI, puts icons on jButton26 and jButton27. Any
            // other mode hides sliders 3 and 4 and both icon buttons.
            if (config.volumeControlMode == 0) {
                applet.jSlider1.setVisible(false);
                applet.jSlider2.setVisible(false);
                applet.jLabel2.setVisible(false);
                applet.jLabel3.setVisible(false);
                applet.jSlider3.setVisible(false);
                applet.jSlider4.setVisible(false);
                applet.jButton26.setVisible(false);
                applet.jButton27.setVisible(false);
            } else if (config.volumeControlMode == 3) {
                applet.jSlider1.setVisible(false);
                applet.jSlider2.setVisible(false);
                applet.jLabel2.setVisible(false);
                applet.
                  jLabel3.setVisible(false);
                if (config.guiLevel >= 2) {
                    if (ConfigStore.hasGui) {
                        try {
                            ClassLoader cl2 = applet.getClass().
                              getClassLoader();
                            // getResource returns null for a missing image, and new ImageIcon with
                            // a null URL throws. The catch then hides both icon buttons.
                            URL im1 = cl2.getResource(
                              "quarivia/speaker.jpg");
                            URL im2 = cl2.getResource(
                              "quarivia/micro.jpg");
                            ImageIcon imi1 = new ImageIcon(im1);
                            applet.jButton26.setIcon(imi1);
                            ImageIcon imi2 = new ImageIcon(im2);
                            applet.jButton27.setIcon(imi2);
                        } catch (Throwable e) {
                            config.logException(4,
                              "phone.icons", e);
                            applet.jButton26.setVisible(false);
                            applet.jButton27.setVisible(false);
                        }
                    }
                }

            } else {
                applet.jSlider3.setVisible(false);
                applet.jSlider4.setVisible(false);
                applet.jButton26.setVisible(false);
                applet.jButton27.setVisible(false);
            }
            // A messagingMode below 2 hides both chat buttons, and 2 relabels jButton13 as SMS.
            if (ConfigStore.messagingMode < 2) {
                applet.jButton15.setVisible(false);
                applet.jButton13.setVisible(false);
            } else if (ConfigStore.messagingMode == 2) {
                applet.jButton13.setText("SMS");
            }
            // A secondaryButtonMode below 2 hides jButton14 and button2, including in compact
            // mode, which showed jButton14 above.
            if (config.secondaryButtonMode < 2) {
                applet.jButton14.setVisible(false);
                applet.button2.setVisible(false);
            }

            // The logo is shown only when showLogo and a GUI are both set. A missing image hides
            // the button through the catch.
            if (config.showLogo && ConfigStore.hasGui) {
                try {
                    ClassLoader cl2 = applet.getClass().getClassLoader();
                    URL im1 = cl2.getResource("quarivia/logo.jpg");
                    ImageIcon imi1 = new ImageIcon(im1);
                    applet.jButton28.setIcon(imi1);
                    applet.jButton28.setVisible(true);
                } catch (Throwable e) {
                    config.logException(4, "phone.logo", e);
                    applet.jButton28.setVisible(false);
                }
            } else {
                applet.jButton28.setVisible(false);
            }

        } catch (Throwable ignored) {
        }
        try {
            // Sliders 1 and 3 load the same volume (true) and sliders 2 and 4 the other (false);
            // each keeps its current value as fallback.
            applet.jSlider1.setValue
             (config.loadVolume(true, applet.jSlider1.getValue()));
            applet.jSlider2.setValue
             (config.loadVolume(false, applet.jSlider2.getValue()));
            applet.jSlider3.setValue
             (config.loadVolume(true, applet.jSlider3.getValue()));
            applet.jSlider4.setValue
             (config.loadVolume(false, applet.jSlider4.getValue()));
        } catch (Throwable ers) {
            config.logException(2, "phone.setvol",
              ers);
        }
        // Without the text panel, the text area, its scroll pane and the three panel buttons are
        // hidden.
        if (!ConfigStore.textPanelEnabled) {
            applet.jTextArea1.setVisible(false);
            applet.button5.setVisible(false);
            applet.button3.setVisible(false);
            applet.button4.setVisible(false);
            applet.jTextArea1.setVisible(false);
            applet.jScrollPane1.setVisible(false);
        }
//itt a hardcodedek
        try {
            // Hardcoded values are applied last and their inputs disabled, so the user cannot edit
            // them. The server gives way to an existing field value only when allowServerOverride
            // is set. defaultServer fills the server only while it is still empty.
            if (ConfigStore.hardcodedServer.length() > 0 &&
              (!config.allowServerOverride || applet.
               GetFieldServer().length() < 1)) {
                applet.SetFieldServer(ConfigStore.hardcodedServer,
                  true);
                applet.field_server.setEnabled(false);
            }
            // A hardcoded username fills both the auth and the caller-id fields and disables both.
            if (ConfigStore.hardcodedUsername.length() > 0) {
                applet.SetFieldAuthusername(ConfigStore.
                  hardcodedUsername);
                applet.field_authusername.setEnabled(
                  false);
                applet.SetFieldUsername(ConfigStore.hardcodedUsername);
                applet.field_username.setEnabled(
                  false);
            }
            if (ConfigStore.hardcodedPassword.length() > 0) {
                applet.SetFieldPwd(ConfigStore.hardcodedPassword);
                applet.field_password.setEnabled(false);
            }
            if (ConfigStore.hardcodedCallTo.length() > 0) {
                applet.SetFieldCallto(ConfigStore.hardcodedCallTo,
                  true);
            }
            if (ConfigStore.defaultServer.length() > 0 &&
              applet.GetFieldServer().length() < 1) {
                applet.SetFieldServer(ConfigStore.defaultServer,
                  true);
            }
        } catch (Throwable ignored) {
        }
//STATUS
        try {
            // A Swing Timer firing every 100 ms drives QuariviaTickListener. A new timer is
            // created and started each time applySettings runs.
            Timer stsupdate = new Timer(100,
              new QuariviaTickListener(applet));
            stsupdate.start();
            if (ConfigStore.hasGui) {
                // The GUI is translated only when one exists, after all texts above have been set.
                applet.TranslateGUI();
            }
        } catch (Throwable ignored) {
        }
//AUTOAKCIOK
        try {
            applet.PutToDebugLog(3, "EVENT," +
              ConfigStore.appName +
              " init finished2");
            // modulestatus 2 lies in the range the guard in initDefaults checks, so a later init
            // skips initDefaults while still running the other stages.
            applet.modulestatus =
              2;

        } catch (Throwable ers) {
            config.logException(2, "phone.autoactions", ers);
        }
    }
}
