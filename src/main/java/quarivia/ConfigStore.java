package quarivia;

import java.awt.Color;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The phone's common state: every setting the settings code reads and applies, the parameters
 * given by the wpcfg ini files, the command line and the document URL, the settings saved in the
 * user directory, and the log.
 */
public class ConfigStore {

    static String alternateLocalPorts = "";
    static String altTunnelAddress = "";
    static String appName = "QuariVia";
    static String appVersion = "1.0";
    static String brandName = "";
    static String bytesCharset = "";
    static String cfgIniFileName = "wpcfg.ini";
    static String cfgIniSfFileName = "wpcfgsf.ini";
    static String configuredServer = "";
    static String customSipHeaders = "";
    static String defaultCallto = "";
    static String defaultPrefCodec = "";
    static String defaultProxyAddress = "";
    static String defaultServer = "";
    static String defaultServerAddress = "";
    static String directServerAddress = "";
    static String directServerDomain = "";
    static String fastEncryptKey = "";
    static String fixedProxyDomain = "";
    static String hardcodedCallTo = "";
    static String hardcodedPassword = "";
    static String hardcodedServer = "";
    static String hardcodedUsername = "";
    static String httpServerAddress = "";
    static String knownDomain = "";
    static String knownIp = "";
    static String labelText = "";
    static String licenseId = "";
    static String passPhrase = "";
    static String preconfigServerAddress = "";
    static String realm = "";
    static String secondaryUpperServer = "";
    static String serverAddress = "";
    static String sipCharset = "";
    static String ssidVal = "";
    static String stunServer = "";
    static String stunServer2 = "";
    static String tunnelServerAddress = "";
    static String upperServerDomain = "";
    static String upperServerList = "";
    static String userAgent = "";
    static String voicemailNum = "";
    String acceptHeader = "";
    String acceptText = "";
    String aecOrig = "";
    String allowEventsHeader = "";
    String allowList = "";
    String apiKey = "";
    String archive = "";
    String audioDeviceIn = "";
    String audioDeviceOut = "";
    String audioDeviceRing = "";
    String bargeInHeader = "";
    String baseDirectory = baseDir();
    String blacklist = "";
    String callForwardAlways = "";
    String callForwardOnBusy = "";
    String callForwardOnNoAnswer = "";
    String callForwardTarget = "";
    String configFileName = "quarivia.cfg";
    String configFileNameEx = "quarivia_ex.cfg";
    String continuousCallto = "";
    String deviceAddress = "";
    String exitUrl = "";
    String extraRegisterAccounts = "";
    String fallbackServerAddress = "";
    String fawLocalIp = "";
    String ftpAddr = "";
    String ftpAutoProvisioning = "";
    String ftpContacts = "";
    String httpAddr = "";
    String httpProxyUrl = "";
    String localIp = "";
    String md5 = "";
    String mediaEncHext = "";
    String notificationPrefix = "";
    String numRewriteRules = "";
    public String opusExt = "";
    String ownDomain = "ownserver.invalid";
    String presetCallTo = "";
    String presetUsername = "";
    String profileLevelId = "";
    String provisionedServer = "";
    String proxyPassword = "";
    String proxyUsername = "";
    String quariviaToJs = "";
    String rDeviceId = "";
    String rejectText = "";
    String remoteProxyPassword = "";
    String remoteProxyUsername = "";
    String resolvedServer = "";
    String ringtone = "";
    String sendSipLine = "";
    String serverApiKey = "";
    String serverApiUrl = "";
    String sipDomain = "";
    String sprop = "";
    String sprop2 = "";
    String storageDir = "";
    String storedPassword = "";
    String supportList = "";
    String techPrefix = "";
    String tlsContext = "";
    String tunnelCredential = "";
    String upperDomainConfig = "";
    String upperServer = "";
    String usageData = "";
    String usageServer = "";
    String usageUser = "";
    public String userDirectory = System.getProperty("user.home") + File.separator + ".quarivia" + File.separator;
    String videoAddParam1 = "";
    String videoAddParam2 = "";
    String videoAddParam3 = "";
    String videoCodec = "";
    String videoCodecParams = "";
    String videoExitUrl = "";
    String videoHtmlPageMode = "";
    String videoHtmlPageName = "";
    String videoHtmlPageNameRec = "";
    String videoIp = "";
    String videoMlibDirPlay = "";
    String videoMlibDirRec = "";
    String videoMrl = "";
    String videoMuxer = "";
    String videoParam1 = "";
    String videoParam2 = "";
    String videoParam3 = "";
    String videoParam4 = "";
    String videoParam5 = "";
    String videoParam6 = "";
    String videoParam7 = "";
    String videoParam8 = "";
    String videoParam9 = "";
    String videoPlayerAddParam1 = "";
    String videoPlayerAddParam2 = "";
    String videoPlayerAddParam3 = "";
    String videoPlayerIp = "";
    String videoPlayerMrl = "";
    String videoPlayerParam1 = "";
    String videoPlayerParam2 = "";
    String videoPlayerParam3 = "";
    String videoPlayerParam4 = "";
    String videoPlayerParam5 = "";
    String videoPlayerParam6 = "";
    String videoPlayerParam7 = "";
    String videoPlayerParam8 = "";
    String videoPlayerParam9 = "";
    String videoRecAddParam1 = "";
    String videoRecAddParam2 = "";
    String videoRecAddParam3 = "";
    String videoRecIp = "";
    String videoRecMrl = "";
    String videoRecordParams = "";
    String videoRecParam1 = "";
    String videoRecParam2 = "";
    String videoRecParam3 = "";
    String videoRecParam4 = "";
    String videoRecParam5 = "";
    String videoRecParam6 = "";
    String videoRecParam7 = "";
    String videoRecParam8 = "";
    String videoRecParam9 = "";
    String videoScreenAddParam1 = "";
    String videoScreenAddParam2 = "";
    String videoScreenAddParam3 = "";
    String videoScreenIp = "";
    String videoScreenMrl = "";
    String videoScreenParam1 = "";
    String videoScreenParam2 = "";
    String videoScreenParam3 = "";
    String videoScreenParam4 = "";
    String videoScreenParam5 = "";
    String videoScreenParam6 = "";
    String videoScreenParam7 = "";
    String videoScreenParam8 = "";
    String videoScreenParam9 = "";
    String videoSdpFileName = "";
    String videoSdpFilePath = "";
    String videoVenc = "";
    String videoWebcamName = "";
    String voiceRecFilenamePrefix = "";
    String voiceRecFtpAddr = "";
    String voiceRecHttpAddr = "";
    String voiceRecUploadFile = "";
    String wpApiConnectAddress = "";
    UsageTracker usageTracker = null;
    static boolean allowSimpleUdpEncrypt = false;
    static boolean autoTransportDetect = false;
    static boolean autoTransportHttp = false;
    static boolean canOpenLogView = false;
    static boolean counterResetEnabled = false;
    static boolean debug = false;
    static boolean fastEncrypt = false;
    static boolean hasGui = true;
    static boolean hasVideo = false;
    static boolean hideServerField = false;
    static boolean isAndroid = false;
    static boolean isDesktopPlatform = false;
    static boolean isEmbeddedMode = false;
    static boolean isWebPlatform = false;
    static boolean isWinSdk = false;
    static boolean isWinService = false;
    static boolean keepDefaultLocale = false;
    static boolean logToConsole = false;
    static boolean noAutoActions = false;
    static boolean noUrlParams = false;
    static boolean provisioningDisabled = false;
    static boolean silentUrlErrors = false;
    static boolean textPanelEnabled = false;
    static boolean useEncryption = false;
    public static boolean verboseSdkLog = false;
    static boolean videoDeviceAvailable = false;
    static boolean videoEnabled = false;
    static boolean videoSupported = false;
    boolean advancedButtons = false;
    boolean advancedMediaEnabled = false;
    boolean advancedSignalingEnabled = false;
    boolean allowHttpUserInteraction = false;
    boolean allowServerOverride = false;
    boolean allowTransferNotConnectedCalls = false;
    boolean autoAccept = false;
    boolean autoRegister = false;
    boolean autoServerSelect = false;
    boolean autoTransportProxyConnect = false;
    boolean autoTransportRemoteProxyConnect = false;
    boolean autoTransportRemoteTunnel = false;
    boolean autoTransportTcpDirect = false;
    boolean autoTransportTcpDirect2 = false;
    boolean autoTransportTcpProxy = false;
    boolean autoTransportTcpProxySocks = false;
    boolean autoTransportTcpRemoteProxySocks = false;
    boolean autoTransportTls = false;
    boolean autoTransportUdp = false;
    boolean autoVideoMode = false;
    boolean canLogToFile = false;
    boolean canTransportSwitch = false;
    boolean canTryUdpDirectEp = false;
    boolean changeAudioDevImmediate = false;
    boolean checkHeadset = false;
    boolean codecLimitEnabled = false;
    boolean cpuAlwaysPartialLock = false;
    boolean defaultCompact = false;
    boolean disableMessageButtons = false;
    boolean disableWbOnMac = false;
    boolean displayDisplayName = false;
    boolean displaySipUsername = false;
    boolean enableAecOnMac = false;
    boolean enableIpv6 = false;
    boolean encV2Enabled = false;
    boolean extendedLayout = false;
    boolean handleAppletStop = false;
    boolean hasAudio = false;
    boolean hasConference = false;
    boolean hasConnect = false;
    boolean hasHold = false;
    boolean hasIncomingCall = false;
    boolean hasMute = false;
    boolean hasRedial = false;
    boolean hasUsageTracker = false;
    boolean hideLoginFields = false;
    boolean increasePriority = false;
    boolean invRecordRoute = false;
    boolean loadSettingsOnInit = false;
    boolean mustConnect = false;
    boolean needUnregister = false;
    public boolean opusOnMac32bit = false;
    boolean plcEnabled = false;
    boolean plcEnabledOrig = false;
    boolean prack = false;
    boolean preferUserSettings = false;
    boolean rejectOnBusy = false;
    boolean releaseAfterWidebandCheck = false;
    boolean rtcp = false;
    boolean searchForLocalAddress = false;
    boolean sendMac = false;
    boolean sendRegistrationEvent = false;
    boolean sendRtpOnMuted = false;
    boolean showButton1 = false;
    boolean showButton18 = false;
    boolean showButton19 = false;
    boolean showButton23 = false;
    boolean showButton25 = false;
    boolean showLogo = false;
    boolean skipAudioDevFail = false;
    boolean startRecordingFirst = false;
    boolean stereoMode = false;
    boolean strictIp = false;
    boolean unlockPhone = false;
    boolean videoStarted = false;
    boolean weakModeEnabled = false;
    byte[] fastEncryptKeyData = null;
    static int allowCallRedirect = 0;
    static int alwaysAllowLowCodec = 0;
    static int authMethod = 0;
    static int autoProvisioning = 0;
    static int brandId = 0;
    static int cfgVideo = 0;
    static int checkVolumeLevel = 0;
    static int checkVolumeSettings = 0;
    static int codecFrameCount = 0;
    static int connectionMode = 0;
    static int connectionOption = 0;
    static int connectionType = 0;
    static int defaultCodecsState = 0;
    static int defMute = 0;
    static int disableSameCall = 0;
    static int enablePresence = 0;
    static int encryptionMethod = 0;
    static int encryptionSeries = 0;
    static int fastExit = 0;
    static int g729Pref = 0;
    static int gsmPref = 0;
    static int ilbcPref = 0;
    static int labelMode = 0;
    static int localProxyMode = 0;
    static int messagingMode = 0;
    static int normalizeNumber = 0;
    static int opusPref = 0;
    static int opusSwbPref = 0;
    static int opusUwbPref = 0;
    static int opusWbPref = 0;
    static int p2pRtp = 0;
    static int p2pRtpEncrypt = 0;
    static int pcmaPref = 1;
    static int pcmuPref = 0;
    static int ptime = 0;
    static int remoteHttpPort = 0;
    static int remoteTunnelTlsPort = 0;
    static int rtpStun = 0;
    static int savedConnectionMode = 0;
    static int separateChatDiag = 0;
    static int showServerInput = 0;
    static int slowNetworkLevel = 0;
    static int speexPref = 0;
    static int speexUwbPref = 0;
    static int speexWbPref = 0;
    static int upnpNat = 0;
    static int upperServerLevel = 0;
    static int useCommDevice = 0;
    static int useLastRecvFrameCount = 0;
    static int useNativeAudio = 0;
    static int useStun = 0;
    static int useTunneling = 0;
    static int videoOption = 0;
    static int voicemail = 0;
    static int wpApiConnectPort = 0;
    static int wpApiTcpPort = 0;
    static int wpApiUdpPort = 0;
    static int wpApiTlsPort = 0;
    static int xDidChange = 0;
    int acceptHoldChange = 0;
    int acceptSrvExpire = 0;
    int ackForAuthRequest = 0;
    int addContactToRoute = 0;
    int aec = 0;
    int aecBias = 0;
    int aecCalculated = 0;
    int aecFast = 0;
    int aecFastManual = 0;
    int aecFilterLength = 0;
    int aecNative = 0;
    int aecOrigMode = 0;
    int aecRecBuffCount = 0;
    int aecVolume = 0;
    int agc = 0;
    int agcFast = 0;
    int agcNative = 0;
    int agcNativeLevel = 0;
    int agcSetting = 0;
    int allCallCount = 0;
    int allowExternServices = 0;
    int allowRecordRouteComma = 0;
    int allowReplace = 0;
    int allSuccCallCount = 0;
    int alternativeMode = 0;
    int aqTest = 0;
    int asyncAudioOpen = 0;
    int audioBufferLength = 0;
    int audioDeviceHash = 0;
    int audioDeviceHash2 = 0;
    int audioPlayer = 0;
    int audioPlayThread = 0;
    int audioProcessingLevel = 0;
    int audioRecorder = 0;
    int authType = 0;
    int autoCallDefaultMode = 0;
    int autoCfgSave = 0;
    int autoHold = 0;
    int autoIgnore = 0;
    int autoMute = 0;
    int beepOnConnect = 0;
    int beepType = 0;
    int button17Setting = 0;
    int callerIdDisplay = 0;
    int callRetryOnReject = 0;
    int canCloseAudioLine = 0;
    int canLoadG729 = 0;
    int canLoadGsm = 0;
    int cfgFileVersion = 0;
    int changeSpToRing = 0;
    int checkBoxVisibility = 0;
    int checkIfSdpReceived = 0;
    int checkLastSdpConnect = 0;
    int checkSrvRecords = 0;
    int checkSubscriptionState = 0;
    int checkSystemHttpProxy = 0;
    int checkViaAddress = 0;
    int codecInitState = 0;
    int configuredMediaEncryption = 0;
    int connectMode = 0;
    int cpuSpeed = 0;
    int currTunneledCall = 0;
    int denoise = 0;
    int denoiseNativeLevel = 0;
    int denoiseSetting = 0;
    int disableLocalhostQuery = 0;
    int disableWbForPstn = 0;
    int disableWriteToDesktop = 0;
    int discCode = 0;
    int discMode = 0;
    int discOnIncomingRefer = 0;
    int discOnTransfer = 0;
    int dnsLookup = 0;
    int doubleSendRtp = 0;
    int dtmfMode = 0;
    int earlyMedia = 0;
    int encryptionMode = 0;
    int encV2ProxyMode = 0;
    int encV2TMode = 0;
    int exitMethod = 0;
    int extraButtonCount = 4;
    int extraCodecLevel = 0;
    int favorizeContactAddr = 0;
    int featureLevel = 0;
    int focusAudio = 0;
    int forceGc = 0;
    int forceWifi = 0;
    int ftpRetry = 0;
    int g729LoadFailed = 0;
    int getSockLocalIp = 0;
    int gsmLoadFailed = 0;
    int guiLevel = 0;
    int hasCall = 0;
    int hideAutoCalls = 0;
    int holdOnTransfer = 0;
    int holdTypeOnHold = 0;
    int httpContentLength = 0;
    int httpMode = 0;
    int httpRecStreaming = 0;
    int incCodecFrameCount = 0;
    int incCodecFrameCountHttp = 0;
    int incomingCallAlert = 0;
    int incRtpPort = 0;
    int initState = 0;
    int instanceId = 0;
    int jitterSize = 0;
    int jsAsyncSend = 0;
    int jsScriptEvents = 0;
    int jsScriptPoll = 0;
    int jsScriptStats = 0;
    int keepAliveType = 0;
    int keepDeviceAwakeInCall = 0;
    int languageId = 0;
    int lastCodecUsed = 0;
    int licenseAbortMode = 0;
    int licenseLevel = 30;
    int licenseStatus = 0;
    int loadContacts = 0;
    int localAddrFromSock = 0;
    public int logLevel = 1;
    int traceLevel = 0;
    int logWindowLevel = 0;
    int maxJitterPackets = 0;
    int maxSipMessageSize = 0;
    int mediaEncryption = 0;
    int multipleRtp = 0;
    int muteOnHold = 0;
    int mvideLaunchType = 0;
    int nativeAudioMode = 0;
    int natOpenPackets = 0;
    int natOpenPacketType = 0;
    int networkSpeed = 0;
    int optimizeCodecOnConf = 0;
    int optionsAnswer = 0;
    public int opusAutoBiw = 0;
    /** The opus_cfg_ settings: at 0 or more they override the codec's own values. */
    public int opusBandwidth = -1;
    public int opusBitrate = -1;
    int opusChannels = 0;
    public int opusComplexity = -1;
    public int opusDtx = -1;
    public int opusFec = -1;
    public int opusLoss = -1;
    /** Opus's RTP payload type. */
    int opusPayload = 107;
    int opusPrefLocal = 0;
    public int opusSampleRate = -1;
    int opusSwbPayload = 0;
    int opusSwbPrefLocal = 0;
    int opusUwbPayload = 0;
    int opusUwbPrefLocal = 0;
    public int opusVbr = -1;
    int opusWbPayload = 0;
    int opusWbPrefLocal = 0;
    int origH263Payload = 0;
    int origH264Payload = 0;
    int origMpeg4Payload = 0;
    int passwordEncoding = 0;
    int pastMaxCallCount = 0;
    int pcmaEncMode = 0;
    int playRing = 0;
    int plcSetting = 0;
    int provisioningMode = 0;
    int provisioningState = 0;
    int proximitySensor = 0;
    int pwdEncrypted = 0;
    int qos = 0;
    int quariviaToJsMode = 0;
    int recAudioBuffers = 0;
    int recAudioMode = 0;
    int registerState = 0;
    int rejectAction = 0;
    int rejectCallTo = 0;
    int rejectOnPhoneBusy = 0;
    int remoteTcpTunnelingRport = 0;
    int reopenWithDifferentSampleRate = 0;
    int resetSettingsOnVersionChange = 0;
    int ringInCall = 0;
    int rtpPort = 0;
    int saveDnsResults = 0;
    int secondaryButtonMode = 0;
    int sendMediaInTo = 0;
    int sendMediaOutTo = 0;
    int sendMediaType = 0;
    int sendReinviteOnNoAudio = 0;
    int sendRtpOnFailed = 0;
    int separateAudioPlayerForEp = 0;
    int setFinalCodec = 0;
    int signalingPort = 0;
    int silenceSuppress = 0;
    int silenceSuppressFast = 0;
    int silenceSuppressForce = -1;
    int singleAudioStream = 0;
    int speakerMode = 0;
    int speakerphoneOutput = 0;
    int speakerphonePlayer = 0;
    int speexPrefLocal = 0;
    int speexUwbPrefLocal = 0;
    int speexWbPrefLocal = 0;
    int srvAllWeight = 0;
    int srvCanFailover = 0;
    int startCounter = 0;
    int startSipStack = 0;
    int statJitterAll = 0;
    int statJitterStart = 0;
    int strictAudioCheck = 0;
    int strictSrtp = 0;
    int stunNotOkCount = 0;
    int stunNotOkCount2 = 0;
    int subscribeForTransfer = 0;
    int subscriptionFailures = 0;
    int tlsPolicy = 0;
    int transferDelay = 0;
    int transferType = 0;
    int transferWithReplace = 0;
    int translateMode = 0;
    int transportType = 0;
    int udpConnect = 0;
    int udpPacketLoss1 = 0;
    int udpPacketLoss2 = 0;
    int udpReadTimeout = 0;
    int udpTos = 0;
    int usageCalls = 0;
    int usageCount = 0;
    int usageErrors = 0;
    int usageFailed = 0;
    int usageIndex = 0;
    int usageLevel = 0;
    int usageMinutes = 0;
    int usageReceived = 0;
    int usageRetries = 0;
    int usageSent = 0;
    int usageSucceeded = 0;
    int usageTimeouts = 0;
    int usageTotal = 0;
    int useH261 = 0;
    int useH263 = 0;
    int useH264 = 0;
    int useHttpProxy = 0;
    int useMpeg1 = 0;
    int useMpeg2 = 0;
    int useMpeg4 = 0;
    int userDirType = 0;
    int useRoutingApi = 0;
    int useRport = 0;
    int userRejectDiscCode = 0;
    int useTheora = 0;
    int useV8 = 0;
    int vad = 0;
    int vadStat = 0;
    int vibrate = 0;
    int videoAutoAccept = 0;
    int videoAutoSend = 0;
    int videoAutoSendOnRec = 0;
    int videoBitrate = 0;
    int videoCaching = 0;
    int videoCodecUse = 0;
    int videoDownloadMode = 0;
    int videoExitMethod = 0;
    int videoFHeight = 0;
    int videoFps = 0;
    int videoFWidth = 0;
    int videoH263Payload = 0;
    int videoH264Payload = 0;
    int videoLevel = 0;
    int videoLiveCache = 0;
    int videoMpeg4Payload = 0;
    int videoNeedLocalPlayback = 0;
    int videoNetworkCache = 0;
    int videoPayloadRewrite = 0;
    int videoPayloadRewriteRtp = 0;
    int videoPlayerLaunchMode = 0;
    int videoPlayerPort = 0;
    int videoPort = 0;
    int videoProfile = 0;
    int videoRecorderLaunchMode = 0;
    int videoRecPort = 0;
    int videoScreenPort = 0;
    int videoSendSdp = 0;
    int videoSeparateJvm = 0;
    int videoSeparateLocalPlayback = 0;
    int videoTestMode = 0;
    int videoVHeight = 0;
    int videoVWidth = 0;
    int voiceRecFilename = 0;
    int voiceRecFormat = 0;
    int voiceRecording = 0;
    int voiceRecordingBuff = 0;
    int voiceRecUploadSec = 0;
    int volumeControlMode = 0;
    int volumeIcons = 0;
    int waitForClose = 0;
    int waitForStun = 0;
    static Hashtable<String, String> commandLineParams = null;
    static Hashtable<String, String> extraValues = new Hashtable<>();
    static Hashtable<String, String> persistentValues = new Hashtable<>();
    Hashtable<String, String> savedSettings = new Hashtable<>();
    long callTimeout = 0;
    long httpSessionTimeout = 0;
    long keepAliveInterval = 0;
    long maxCallDuration = 0;
    long mediaTimeout = 0;
    long mediaTimeoutNotify = 0;
    long registerInterval = 0;
    long registerRefreshInterval = 0;
    long ringTimeout = 0;
    long rtpKeepAliveInterval = 0;
    long timer2Interval = 0;
    long timer2Timeout = 0;
    long timerInterval = 0;
    long vadStatInterval = 0;
    long videoCounter = 0;
    long videoSessionId = 0;
    long waitForUnregister = 0;

    /** The running phone. */
    QuariVia quariVia = null;
    /** The parameters in force, by lower-case name: files, then command line, then document URL. */
    Hashtable<String, String> params = new Hashtable<>();
    /** The raw entries of the wpcfg ini files. */
    Hashtable<String, String> fileParams = new Hashtable<>();
    /** The page that holds the phone; null when it runs standalone. */
    URL documentUrl = null;
    PrintWriter logFile = null;
    static final Random random = new Random();
    static long lastSession = 0;

    void attachApplet(QuariVia applet) {
        quariVia = applet;
    }

    static String baseDir() {
        try {
            File f = new File(ConfigStore.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return (f.isFile() ? f.getParentFile() : f).getPath() + File.separator;
        } catch (Throwable e) {
            return "";
        }
    }

    // ---------------------------------------------------------------- parameters

    /** The value of a parameter, the saved value when no parameter names it (or when the user's settings are preferred), else def. */
    String getParam(String name, String def) {
        String key = name.toLowerCase();
        String v = params.get(key);
        if (v == null && quariVia != null && !quariVia.isStandalone) v = quariVia.getParameter(name);
        String saved = savedSettings.get(key);
        if (saved != null && (v == null || preferUserSettings)) v = saved;
        return v == null ? def : v;
    }

    String getSetting(String name) {
        return getParam(name, "");
    }

    /** The parameter as given, without saved values; "" when absent. */
    String getRawParam(String name) {
        String v = params.get(name.toLowerCase());
        if (v == null && quariVia != null && !quariVia.isStandalone) v = quariVia.getParameter(name);
        return v == null ? "" : v;
    }

    /** Puts one parameter in force; source 1 is a config file, 2 the command line, 3 the document URL. */
    void applyParam(String name, String value, boolean save, int source) {
        putParam(params, name, value);
        putToLog(5, "EVENT,param " + name + " set from source " + intToString(source));
        if (save) saveSetting(name, value);
    }

    void storeFileParam(String name, String value) {
        putParam(fileParams, name, value);
    }

    void putParam(Hashtable<String, String> table, String name, String value) {
        table.put(name.toLowerCase(), value);
    }

    String prepareFileValue(String value) {
        return value;
    }

    String prepareCommandValue(String value) {
        return value;
    }

    URL getDocumentUrl() {
        return documentUrl;
    }

    String deriveConfigFileNameEx(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) + "_ex" + name.substring(dot) : name + "_ex";
    }

    // ---------------------------------------------------------------- saved settings

    File settingsFile() {
        return new File(userDirectory + configFileName);
    }

    /** Reads the saved settings from the user directory. */
    void load() {
        savedSettings.clear();
        try {
            File f = settingsFile();
            if (!f.isFile()) return;
            String rest = readFile(f.getPath()) + "\r\n";
            while (rest.length() > 0) {
                String line = substringBefore(rest, "\r\n", false);
                rest = substringAfter(rest, "\r\n", false);
                if (line.indexOf('=') > 0) putParam(savedSettings, substringBefore(line, "=", false), substringAfter(line, "=", false));
            }
            currTunneledCall = parseInt(savedSettings.get("currtunneledcall"), currTunneledCall);
        } catch (Throwable e) {
            logException(3, "load settings", e);
        }
    }

    /** Writes the saved settings to the user directory. */
    void saveSettings() {
        try {
            File f = settingsFile();
            f.getParentFile().mkdirs();
            StringBuilder sb = new StringBuilder();
            for (String k : savedSettings.keySet()) sb.append(k).append('=').append(savedSettings.get(k)).append("\r\n");
            Files.write(f.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Throwable e) {
            logException(3, "save settings", e);
        }
    }

    void saveSetting(String name, String value) {
        putParam(savedSettings, name, value);
        saveSettings();
    }

    void saveSetting(String name, int value) {
        saveSetting(name, intToString(value));
    }

    /** Clears the saved settings; the count of tunnelled calls, which the licence limit reads, stays. */
    void resetSettings() {
        load();
        String calls = savedSettings.get("currtunneledcall");
        savedSettings.clear();
        settingsFile().delete();
        if (calls != null) saveSetting("currtunneledcall", calls);
        putToLog(3, "EVENT,settings cleared");
    }

    void clearSettings(boolean keepFile) {
        String calls = savedSettings.get("currtunneledcall");
        savedSettings.clear();
        if (calls != null) putParam(savedSettings, "currtunneledcall", calls);
        if (!keepFile) resetSettings();
    }

    /** The saved volume of the speaker (true) or the microphone (false), else current. */
    int loadVolume(boolean speaker, int current) {
        return parseInt(savedSettings.get(speaker ? "volume_speaker" : "volume_mic"), current);
    }

    static boolean asyncCfgSaveDefault() {
        return false;
    }

    // ---------------------------------------------------------------- parsing

    static int parseInt(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Throwable e) {
            return def;
        }
    }

    static long parseLong(String s, long def) {
        try {
            return Long.parseLong(s.trim());
        } catch (Throwable e) {
            return def;
        }
    }

    boolean parseBool(String s, boolean def) {
        String v = s == null ? "" : s.trim().toLowerCase();
        if (v.equals("true") || v.equals("1") || v.equals("yes") || v.equals("on")) return true;
        if (v.equals("false") || v.equals("0") || v.equals("no") || v.equals("off")) return false;
        return def;
    }

    /** An int option that also takes true (1) and false (0). */
    int parseIntOption(String s, int def) {
        String v = s == null ? "" : s.trim().toLowerCase();
        if (v.equals("true")) return 1;
        if (v.equals("false")) return 0;
        return parseInt(v, def);
    }

    /** A colour name such as "red", or a hex value such as "#ff0000"; def itself when neither. */
    Color parseColor(String s, Color def) {
        String v = s == null ? "" : s.trim();
        if (v.length() < 1) return def;
        try {
            return (Color) Color.class.getField(v.toLowerCase()).get(null);
        } catch (Throwable e) {
        }
        try {
            return Color.decode(v.startsWith("#") || v.startsWith("0x") ? v : "#" + v);
        } catch (Throwable e) {
            return def;
        }
    }

    /** Replaces each whole comma-delimited word of s. */
    String replaceWord(String s, String word, String repl) {
        String prev;
        do {
            prev = s;
            s = s.replace("," + word + ",", "," + repl + ",");
        } while (!s.equals(prev));
        return s;
    }

    public static String intToString(int v) {
        return Integer.toString(v);
    }

    static String boolToStr(boolean v) {
        return v ? "true" : "false";
    }

    String substringBefore(String s, String sep, boolean ignoreCase) {
        int i = ignoreCase ? s.toLowerCase().indexOf(sep.toLowerCase()) : s.indexOf(sep);
        return i < 0 ? s : s.substring(0, i);
    }

    String substringAfter(String s, String sep, boolean ignoreCase) {
        int i = ignoreCase ? s.toLowerCase().indexOf(sep.toLowerCase()) : s.indexOf(sep);
        return i < 0 ? "" : s.substring(i + sep.length());
    }

    String formatLabelText(String s) {
        return s;
    }

    /** No translation tables ship, so every language shows the English text. */
    String translate(String s) {
        return s;
    }

    /** Encodes or decodes a stored password (Base64); an undecodable text stays as it is. */
    String convertPassword(boolean encode, String s) {
        try {
            return encode ? Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8))
                    : new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
        } catch (Throwable e) {
            return s;
        }
    }

    static byte[] buildFastEncryptKey(String key) {
        return key.getBytes(StandardCharsets.UTF_8);
    }

    /** The refresh interval in seconds for a register expiry: the inverse of expiry = refresh * 2 + 10. */
    long toRegisterRefreshInterval(long registerInterval) {
        return (registerInterval - 10) / 2;
    }

    String defaultRewriteRules() {
        return "";
    }

    /** Adds header lines that the list does not hold yet. */
    String mergeHeader(String existing, String add) {
        if (existing.length() < 1) return add;
        if (existing.indexOf(add) >= 0) return existing;
        return existing + "\r\n" + add;
    }

    int randomInt(int lo, int hi) {
        return lo + random.nextInt(hi - lo + 1);
    }

    static synchronized long newSession() {
        lastSession = Math.max(lastSession + 1, System.currentTimeMillis());
        return lastSession;
    }

    // ---------------------------------------------------------------- files, system, network

    boolean fileExists(String path) {
        return new File(path).isFile();
    }

    /** The file's text with its lines ended by CRLF. */
    String readFile(String path) throws IOException {
        String s = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        return s.replace("\r\n", "\n").replace("\n", "\r\n");
    }

    void setSystemProperty(String key, String value) {
        try {
            System.setProperty(key, value);
        } catch (Throwable e) {
            logException(4, "setproperty " + key, e);
        }
    }

    void setLocalIp(String ip) {
        localIp = ip;
    }

    int getConnectionMode() {
        return connectionMode;
    }

    /** The state of the current call; 0 while there is none. */
    int getCallState() {
        return hasCall;
    }

    /** The measured network latency in ms; 0 until one is measured. */
    int getLatency() {
        return 0;
    }

    int getNetworkState() {
        return networkSpeed;
    }

    /** A CPU score: the work done in 20 ms, measured once. */
    int getPerformanceScore() {
        if (cpuSpeed < 1) {
            long end = System.nanoTime() + 20000000L;
            double x = 0;
            int n = 0;
            while (System.nanoTime() < end) {
                for (int i = 0; i < 1000; i++) x += Math.sqrt(i + x);
                n++;
            }
            cpuSpeed = Math.max(1, n);
        }
        return cpuSpeed;
    }

    /** The media library's speex functions cancel echo, denoise and level the microphone (AGC). */
    boolean hasNativeAec() {
        return canLoadNative();
    }

    boolean isAudioProcessingSupported() {
        return canLoadNative();
    }

    boolean shouldLimitWideband() {
        return false;
    }

    boolean canUseVideo() {
        return false;
    }

    boolean isLocalAddress(String address) {
        try {
            InetAddress a = InetAddress.getByName(address);
            return a.isSiteLocalAddress() || a.isLoopbackAddress() || a.isLinkLocalAddress();
        } catch (Throwable e) {
            return false;
        }
    }

    /** True when both addresses share their first three octets. */
    boolean isSameNetwork(String a, String b) {
        int i = a.lastIndexOf('.');
        return i > 0 && b.lastIndexOf('.') == i && a.substring(0, i).equals(b.substring(0, i));
    }

    String getLocalAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Throwable e) {
            return "127.0.0.1";
        }
    }

    /** The program's hidden strings are not decoded here: they answer empty. */
    String lookupString(int id, boolean b) {
        return "";
    }

    String lookupAddress(int id) {
        return "";
    }

    String resolveAddress(String address) {
        return address == null ? "" : address.trim();
    }

    /** Provisions against the server: it succeeds when the server's name resolves. */
    void autoProvision(String server, boolean reportFailure, boolean quiet) {
        provisionedServer = "";
        try {
            InetAddress.getByName(substringBefore(server, ":", false));
            provisionedServer = server;
        } catch (Throwable e) {
            if (reportFailure) logException(3, "autoprovision " + server, e);
        }
    }

    void applyBrandId() {
        putToLog(5, "EVENT,brand " + intToString(brandId));
    }

    void initEncryptionSeries() {
        putToLog(5, "EVENT,encryption series " + intToString(encryptionSeries));
    }

    /** No licence is ever verified here. */
    static boolean isLicensed() {
        return false;
    }

    // ---------------------------------------------------------------- the media library (Mediaench)

    /** 0: no media library; 1: used once it is loaded at version 2 or newer; 2: used whatever its version. */
    static int mediaMode = 1;
    /** Failures of the link and of the audio device's reads and writes. */
    static int linkErrorCount = 0;
    static int recFailCount = 0;
    static int playFailCount = 0;
    /** Above 0 the library is fetched from downloadBaseUrl (then fallbackServer with fallbackDownload) before this machine's copies. */
    int mediaWebLoad = 0;
    int fallbackDownload = 0;
    public String downloadBaseUrl = "";
    String fallbackServer = "";
    /** Where downloaded libraries are kept; the user directory when empty (not the shared temporary directory, which any user can write). */
    public String cacheDir = "";
    int buildVersion = 1;
    public String fileSeparator = File.separator;
    /** Opus: its library failed to load or its codec to start, so calls leave it out. */
    public boolean opusInitFailed = false;
    /** When a codec's library began to load (0: not loading), and how far it came (2: loaded). */
    public long codecLoadStart = 0;
    public int codecLoadState = 0;
    /** Held while a codec's library loads. */
    public final Object nativeLoadLock = new Object();
    /** The last of the numbered copies (1..8) of a downloaded codec library. */
    public int nativeLibCopyIndex = 0;
    /** When set, codec libraries are downloaded before this machine's are tried. */
    public String webLibSource = "";
    public static boolean lowCpuMode = false;

    boolean canLoadNative() {
        return mediaMode > 0;
    }

    boolean isTrue(int v) {
        return v > 0;
    }

    static boolean isWindows() {
        return System.getProperty("os.name", "").startsWith("Windows");
    }

    public boolean is32BitJvm() {
        return is32Bit();
    }

    public static boolean isMac() {
        return System.getProperty("os.name", "").startsWith("Mac");
    }

    public String getDefaultLibExtension() {
        return getLibExtension();
    }

    static boolean is32Bit() {
        return !System.getProperty("os.arch", "").contains("64");
    }

    static String getLibExtension() {
        return isWindows() ? "dll" : isMac() ? "dylib" : "so";
    }

    public static String getSystemProperty(String key) {
        return System.getProperty(key, "");
    }

    /** The page's code base; "" when the phone runs standalone. */
    public String getCodeBase() {
        return quariVia != null && !quariVia.isStandalone && quariVia.haspage() ? quariVia.getCodeBase().toString() : "";
    }

    URL toUrl(String url) {
        try {
            return new URL(url);
        } catch (Throwable e) {
            return null;
        }
    }

    /** True when the file is there; the size the caller expects is not enforced, a smaller library loads too. */
    public boolean fileExists(String path, int expectedSize) {
        return fileExists(path);
    }

    /** True when another holder has the file locked. */
    public boolean isFileInUse(String path) {
        try (FileChannel c = FileChannel.open(new File(path).toPath(), StandardOpenOption.WRITE)) {
            return c.tryLock() == null;
        } catch (Throwable e) {
            return true;
        }
    }

    /** An empty file is what a broken download leaves. */
    boolean isBadFile(String path) {
        return new File(path).length() < 1;
    }

    public boolean copyFile(String from, String to) {
        try {
            Files.copy(new File(from).toPath(), new File(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Throwable e) {
            logException(3, "copy " + from, e);
            return false;
        }
    }

    void threadStart(String name) {
        registerThread(name);
    }

    void threadEnd(String name) {
        putToLog(6, "EVENT,thread end " + name);
    }

    // ---------------------------------------------------------------- log

    /** Opens the log file when file logging is on; the log window follows the log level. */
    void initLog() {
        logWindowLevel = logLevel;
        try {
            if (canLogToFile && logFile == null) {
                new File(userDirectory).mkdirs();
                logFile = new PrintWriter(new FileWriter(userDirectory + "log.txt", true), true);
            }
        } catch (Throwable e) {
            logStaticError("ERROR,cannot open log file", e);
        }
    }

    /** Logs a line at the level (1 error .. 5 event, higher more verbose) to the console, the log file and the log window. */
    void putToLog(int level, String msg) {
        if (level > logLevel) return;
        System.out.println(msg);
        if (canLogToFile && logFile != null) logFile.println(msg);
        if (quariVia != null && quariVia.logframe != null) quariVia.logframe.addLine(msg);
    }

    /** A trace line, logged when the trace level asks for it. */
    void trace(String msg) {
        if (traceLevel >= 5) putToLog(5, "TRACE," + msg);
    }

    public void logException(int level, String tag, Throwable e) {
        putToLog(level, "ERROR," + tag + " " + e);
    }

    public void log(int level, String msg) {
        putToLog(level, msg);
    }

    public void logThrowable(int level, String tag, Throwable e) {
        logException(level, tag, e);
    }

    /** The newest ConfigStore: the log of code that holds none. */
    static ConfigStore logger;

    {
        logger = this;
    }

    static ConfigStore getLogger() {
        return logger;
    }

    void logMessage(int level, String msg) {
        putToLog(level, msg);
    }

    void reportException(int level, String tag, Throwable e) {
        logException(level, tag, e);
    }

    static void logStaticError(String msg, Throwable e) {
        System.err.println(msg + " " + e);
    }

    public static void logFatal(String msg) {
        System.err.println(msg);
    }

    // ---------------------------------------------------------------- API server helpers

    /** The events the program raises, queued until the API polls them. */
    List<String> events = new ArrayList<>();

    void notifyEvent(String event) {
        putToLog(5, "EVENT," + event);
        synchronized (events) {
            events.add(event);
        }
    }

    static long currentTime() {
        return System.currentTimeMillis();
    }

    static void sleepMillis(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static byte[] stringToBytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** With terminated, a 0 byte ends the text as C expects. */
    static byte[] stringToBytes(String s, boolean terminated) {
        return terminated ? stringToBytes(s + "\0") : stringToBytes(s);
    }

    static String bytesToString(byte[] b, int off, int len) {
        return new String(b, off, len, StandardCharsets.UTF_8);
    }

    void registerThread(String name) {
        Thread.currentThread().setName(name);
    }

    /** The text between the first start and the end after it; "" when either is missing. */
    String getBetween(String s, String start, String end, boolean ignoreCase) {
        int i = ignoreCase ? s.toLowerCase().indexOf(start.toLowerCase()) : s.indexOf(start);
        if (i < 0) return "";
        String rest = s.substring(i + start.length());
        int j = ignoreCase ? rest.toLowerCase().indexOf(end.toLowerCase()) : rest.indexOf(end);
        return j < 0 ? "" : rest.substring(0, j);
    }

    String replaceText(String s, String find, String repl, boolean all) {
        return all ? s.replace(find, repl) : s.replaceFirst(Pattern.quote(find), Matcher.quoteReplacement(repl));
    }

    public String replaceAll(String s, String find, String repl, boolean all) {
        return replaceText(s, find, repl, all);
    }

    String processParamValue(String value, String def) {
        return value == null ? def : value;
    }

    /** An "encrypted__" request: Base64 text, XORed with the fast encryption key when one is set. */
    String decryptString(String s) {
        try {
            byte[] b = Base64.getDecoder().decode(s.substring(s.indexOf("__") + 2).trim());
            for (int i = 0; fastEncryptKeyData != null && fastEncryptKeyData.length > 0 && i < b.length; i++) b[i] ^= fastEncryptKeyData[i % fastEncryptKeyData.length];
            return new String(b, StandardCharsets.UTF_8);
        } catch (Throwable e) {
            logException(4, "decrypt", e);
            return "";
        }
    }

    /** host[:port] without a scheme, user part or path. */
    String normalizeAddress(String a) {
        a = a.trim();
        if (a.indexOf("://") >= 0) a = substringAfter(a, "://", false);
        if (a.toLowerCase().startsWith("sip:")) a = a.substring(4);
        if (a.indexOf('@') >= 0) a = substringAfter(a, "@", false);
        return substringBefore(substringBefore(a, "/", false), ";", false);
    }

    String getHostFromAddress(String a, int defaultPort) {
        return substringBefore(normalizeAddress(a), ":", false);
    }

    int getPortFromAddress(String a, int defaultPort) {
        String n = normalizeAddress(a);
        return n.indexOf(':') < 0 ? defaultPort : parseInt(n.substring(n.lastIndexOf(':') + 1), defaultPort);
    }

    boolean isValidAddress(String a) {
        return a != null && a.length() > 0 && !a.equals("0.0.0.0");
    }

    String addressToString(InetAddress a) {
        return a == null ? "" : a.getHostAddress();
    }

    // ---------------------------------------------------------------- tunnel

    /** The tunnel that carries SIP and RTP to the tunnel server while tunnelling is on; else null. */
    TunnelThread tunnel = null;
    CallState callState = null;
    AuthUi authUi = new AuthUi(this);
    boolean accessDenied = false;
    /** Drops some packets on purpose, to try the tunnel on a lossy network. */
    boolean dropTest = false;
    boolean exiting = false;
    boolean fastPolling = false;
    boolean hasReceived = false;
    String foundProxyHost = "";
    int foundProxyPort = 0;
    int heavyLoad = 0;
    /** The length of a relay entry's key stream. */
    int keyLength = 256;
    long lastDelayTime = 0;
    long lastReceived = 0;
    long lastSendError = 0;
    long tcpClosedTime = 0;
    String localAddress = "";
    String ownAddress = "";
    int localAddressChecks = 3;
    /** The Proxy-Authorization line the HTTP proxy last accepted. */
    String proxyAuthorization = "";
    int proxyRetryLevel = 0;
    int networkProblems = 0;
    int statsLevel = 0;
    int systemProxySet = 0;
    int tlsCheckLevel = 0;
    int trafficClass = 0;
    static long receivedBytes = 0;
    static long udpRetryInterval = 0;

    // The names the tunnel code gives the helpers above.

    static String str(int v) {
        return intToString(v);
    }

    static String longStr(long v) {
        return Long.toString(v);
    }

    public static String longToString(long v) {
        return longStr(v);
    }

    static String boolStr(boolean v) {
        return boolToStr(v);
    }

    public static long now() {
        return currentTime();
    }

    static void pause(int ms) {
        sleepMillis(ms);
    }

    void sleepMs(long ms) {
        sleepMillis(ms);
    }

    public void sleep(long ms) {
        sleepMillis(ms);
    }

    void writeLog(int level, String msg) {
        putToLog(level, msg);
    }

    void logError(int level, String tag, Throwable e) {
        logException(level, tag, e);
    }

    /** A random number from lo to hi, both included. */
    int random(int lo, int hi) {
        return randomInt(lo, hi);
    }

    int randomNumber(int lo, int hi) {
        return randomInt(lo, hi);
    }

    int randomRange(int lo, int hi) {
        return randomInt(lo, hi);
    }

    String addressString(InetAddress a) {
        return addressToString(a);
    }

    String addressText(InetAddress a) {
        return addressToString(a);
    }

    void setLocalAddress(String a) {
        setLocalIp(a);
    }

    String hostPart(String a) {
        return getHostFromAddress(a, 0);
    }

    int portPart(String a) {
        return getPortFromAddress(a, 0);
    }

    String hostOf(String a, String def) {
        String h = getHostFromAddress(a, 0);
        return h.length() > 0 ? h : def;
    }

    int portOf(String a, int def) {
        return getPortFromAddress(a, def);
    }

    /** Tunnel data is binary: one byte a character. */
    static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    static String text(byte[] b, int off, int len) {
        return new String(b, off, len, StandardCharsets.ISO_8859_1);
    }

    static String timeStamp() {
        return new Date().toString();
    }

    static int receiveBufferSize() {
        return 65536;
    }

    static int sendBufferSize() {
        return 65536;
    }

    InetAddress resolve(String host) throws UnknownHostException {
        return InetAddress.getByName(host);
    }

    InetAddress resolveHost(String host, int tag) throws UnknownHostException {
        return InetAddress.getByName(host);
    }

    /** Base64 for a cookie value. */
    String encode(byte[] b, int len) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(Arrays.copyOf(b, len));
    }

    void networkProblem() {
        networkProblems++;
        putToLog(4, "WARNING,network problem " + intToString(networkProblems));
    }

    /** No call: the tunnel's threads may take it slow. */
    boolean isIdle() {
        return tunnel == null || tunnel.activeCalls < 1;
    }

    boolean needsHighPriority() {
        return !isIdle();
    }

    /** The tunnel's threads never go below normal priority. */
    boolean needsLowPriority() {
        return false;
    }

    void setPriorityHigh(String tag) {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
    }

    void setPriorityLow(String tag) {
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
    }

    void setPriorityNormal(String tag) {
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
    }

    /** 1 (slow) to 5 (fast): the processors this machine has. */
    int performanceLevel() {
        return Math.max(1, Math.min(5, Runtime.getRuntime().availableProcessors()));
    }

    /** The system's proxy toward host:port, null when there is none (or no target). */
    Proxy proxyFor(String target) {
        try {
            if (target.length() < 1) return null;
            for (Proxy p : ProxySelector.getDefault().select(new URI("socket://" + target))) {
                if (p.type() != Proxy.Type.DIRECT && p.address() instanceof InetSocketAddress) return p;
            }
        } catch (Throwable e) {
            logException(5, "proxy for " + target, e);
        }
        return null;
    }

    /** The proxy host to reach the target through: the given one, else the system's ("" when none). */
    String proxyHostFor(String host, String target) {
        if (host.length() > 0) return host;
        Proxy p = proxyFor(target);
        return p == null ? "" : ((InetSocketAddress) p.address()).getHostString();
    }

    int proxyPortFor(int port, String target) {
        if (port > 0) return port;
        Proxy p = proxyFor(target);
        return p == null ? 0 : ((InetSocketAddress) p.address()).getPort();
    }

    /** Finds the system's HTTP proxy toward the host: foundProxyHost and foundProxyPort. */
    void findProxy(String host) {
        String target = host.indexOf(':') > 0 ? host : host + ":80";
        foundProxyHost = proxyHostFor("", target);
        foundProxyPort = proxyPortFor(0, target);
    }

    /** The Proxy-Authorization line answering a Basic challenge. */
    String basicAuth(String challenge, String user, String password) {
        return "Proxy-Authorization: Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /** The Proxy-Authorization line answering a Digest challenge (RFC 2617, qop auth when offered). */
    String digestAuth(String challenge, String uri, String method, String user, String password) {
        Map<String, String> p = new HashMap<>();
        Matcher m = Pattern.compile("(\\w+)\\s*=\\s*(\"([^\"]*)\"|[^,\\s]+)").matcher(challenge);
        while (m.find()) p.put(m.group(1).toLowerCase(), m.group(3) != null ? m.group(3) : m.group(2));
        String realm = p.getOrDefault("realm", ""), nonce = p.getOrDefault("nonce", "");
        String ha1 = SipStack.md5(user + ":" + realm + ":" + password), ha2 = SipStack.md5(method + ":" + uri);
        String value = "Proxy-Authorization: Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + uri + "\"";
        if (p.getOrDefault("qop", "").toLowerCase().contains("auth")) {
            String cnonce = Long.toHexString(random.nextLong()), nc = "00000001";
            value += ", qop=auth, nc=" + nc + ", cnonce=\"" + cnonce + "\", response=\"" + SipStack.md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2) + "\"";
        } else {
            value += ", response=\"" + SipStack.md5(ha1 + ":" + nonce + ":" + ha2) + "\"";
        }
        return p.containsKey("opaque") ? value + ", opaque=\"" + p.get("opaque") + "\"" : value;
    }
}
