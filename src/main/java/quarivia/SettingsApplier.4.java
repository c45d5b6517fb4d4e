package quarivia;
import java.net.URLEncoder;
import javax.swing.JOptionPane;

/**
 * Applies stored configuration values to the applet.
 */
public class SettingsApplier {

    /**
     * Must be set before applySettings2 runs. Every section dereferences it, and a
     * NullPointerException is swallowed by that section's catch, so the section is silently
     * skipped.
     */
    quarivia_2 applet = null;

    /**
     * Same rule for config: if it is null, the first block fails at load() and each later block
     * fails on its first config access.
     */
    ConfigStore config = null;

    /**
     * Applies settings in five independent try blocks, each catching Throwable. A failure ends
     * only its own block, so later blocks still run with whatever earlier ones managed to set. The
     * last block always runs and enforces the video gates.
     */
    private void applySettings2() {
        try {
          // Must come first, because every read below goes through config.
          config.load();

          // Only statuses 1 and 2 show a dialog; any other value continues without one. The
          // dialogs are modal, so the rest of this method waits until the user closes them.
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
          // Fallback for usetunneling, decided before the setting is read at line 78. It is 1 by
          // default, 0 when currTunneledCall exceeds 102 without a license, and 2 when the current
          // useTunneling is already 2 or more.
          int def_local_usetunneling = 1;
          // Uses currTunneledCall as it stands after load(). The "currtunneledcall" setting is
          // only read at line 74, so it cannot affect this check in the same run. Example: 103
          // with no license gives a fallback of 0.
          if (config.currTunneledCall > 102 && !ConfigStore.isLicensed()) {
            def_local_usetunneling = 0;
          } else if (ConfigStore.useTunneling >= 2) {
            def_local_usetunneling = 2;
          }
          // Mode 1 tries four key names in order, and the first non-empty one wins. Modes other
          // than 0, 1 and 2 leave useEncryption unchanged.
          if (config.encryptionMode == 1) {
            //auto
            String enc = config.readSetting("encrypt", "");
            if (enc.length() < 1) {
              enc = config.readSetting("encrypted", "");
            }
            if (enc.length() < 1) {
              enc = config.readSetting("useencryption", "");
            }
            if (enc.length() < 1) {
              enc = config.readSetting("use_encryption", "");
            }
            enc = enc.toLowerCase().trim();
            // The current useEncryption is passed as the fallback, so it is kept when none of the
            // four keys is set.
            ConfigStore.useEncryption = config.parseBoolOr(enc, ConfigStore.useEncryption);
          }
          else if (config.encryptionMode == 0) {
            //never
            ConfigStore.useEncryption = false;
          }
          else if (config.encryptionMode == 2) {
            //always
            ConfigStore.useEncryption = true;
          }

          // Encryption with no alternative tunnel address resets the local proxy mode. Modes 4 and
          // above are kept here.
          if (ConfigStore.useEncryption && ConfigStore.altTunnelAddress.length() < 1) {
            if (ConfigStore.localProxyMode < 4) {
              ConfigStore.localProxyMode = 0;
            }
          }

          {
            config.currTunneledCall = ConfigStore.parseIntOr(config.readSetting("currtunneledcall", ""),
                                           config.currTunneledCall);
            String tun = config.readSetting("usetunneling", "");
            tun = tun.toLowerCase().trim();
            // Lower-cased and trimmed before parsing. An empty or absent value gets the fallback
            // from line 37.
            ConfigStore.useTunneling = ConfigStore.parseIntOr(tun, def_local_usetunneling);
            //disable tunneling if it can't be used with the current settings
            if (ConfigStore.useTunneling == 1) {
              // Tunneling is turned off only when all of these hold: the connection type is not
              // 21, encryption is off, or no credential is set; there is no alternative tunnel
              // address; and either the server is empty or both the auth username and the username
              // are empty.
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
          // Substring match, so any server field that contains specialServerHost takes this
          // branch.
          if (applet.GetFieldServer().indexOf(config.specialServerHost) >= 0) {
            // Server modes 3 and above are kept; lower ones become 7.
            if (ConfigStore.serverMode < 3) {
              ConfigStore.serverMode = 7;
            }
            ConfigStore.rportMode = 2;
            // Raising engineVersion to 40 here also lets the engine check at line 685 pass for
            // this host.
            if (config.engineVersion < 40) {
              config.engineVersion = 40;
            }
            config.log(5, "EVENT,set iswsptrt3 to " + ConfigStore.describeState(ConfigStore.serverMode));
          }
          else {
            // Reverts the forced mode 7 once the server no longer matches. A negative backup means
            // none was kept, and mode 7 stays.
            if (ConfigStore.serverMode == 7 && ConfigStore.serverModeBackup >= 0) {
              //reset to original value (backup)
              ConfigStore.serverMode = ConfigStore.serverModeBackup;
              config.log(5, "EVENT,set iswsptrt4 to " + ConfigStore.describeState(ConfigStore.serverMode));
            }
          }

          // Call states 3, 4 and 5 set encryptionMode to 2 only after useEncryption was decided at
          // line 43, so useEncryption in this run is unaffected.
          if (config.getCallState() == 3 || config.getCallState() == 4 ||
              config.getCallState() == 5) {
            config.encryptionMode = 2; //use encryption always
            ConfigStore.localProxyMode = 0;
            config.alternativeMode = 0;
          }
          else if (ConfigStore.useEncryption &&
                   ConfigStore.altTunnelAddress.length() <
                   1) {
            // Unlike line 68, this resets localProxyMode whatever its value, so a mode of 4 or
            // above kept there is reset here as well whenever this branch runs.
            config.alternativeMode = 0;
            ConfigStore.localProxyMode =
                0;
          }

          //update network speed setting
          config.networkSpeed = ConfigStore.parseIntOr(config.readSetting(
              "cfgnetworkspeed", "").toLowerCase().trim(),
                                             config.networkSpeed);

          //update cpu speed setting
          config.cpuSpeed = ConfigStore.parseIntOr(config.readSetting(
              "cfgcpuspeed", "").toLowerCase().trim(),
                                             config.cpuSpeed);

          config.qos = ConfigStore.parseIntOr(config.readSetting(
              "setqos", "").toLowerCase().trim(), config.qos);
        }
        catch (Throwable tt) {}

        //update proxy address, callto and number rewrite rules
        try {
          // An empty or absent proxyaddress falls back to defaultProxyAddress.
          applet.cfgproxyaddress = config.readSetting("proxyaddress", "").trim();
          if(applet.cfgproxyaddress.length()<1)
              applet.cfgproxyaddress = ConfigStore.defaultProxyAddress;
          
          // The default callto fills the field only when it is empty; a value already entered is
          // kept.
          if (ConfigStore.defaultCallto.length() > 0) {
            if (applet.GetFieldCallto().length() < 1) {
              applet.SetFieldCallto(ConfigStore.defaultCallto, true);
            }
          }
          if (applet.cfgproxyaddress.length() > 0) {
            // A fixed proxy domain takes precedence. While one is set, the configured proxy
            // address is not copied to usr_proxydomainandport or origproxyaddress.
            if ( (ConfigStore.fixedProxyDomain.length() < 1)) {
              applet.usr_proxydomainandport = applet.cfgproxyaddress;
              applet.origproxyaddress = applet.usr_proxydomainandport;
            }
          }
          // Defaults are rebuilt on every run, and the stored rules replace them only when
          // strictly longer. Example: with a 12-character default, a stored value of 12 characters
          // or fewer keeps the default.
          config.numRewriteRules = config.defaultRewriteRules();
          String numrewriterules_from_file = config.readSetting(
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
          // Has its own try, so a failure while merging headers does not skip the reads from line
          // 198 on.
          try { //try extract custom sip headers
            // The stored value wins. The parameter or system property is consulted only when it is
            // empty.
            String customsipheaders = config.readSetting("customsipheader", "").trim();
            if (customsipheaders.length() > 0) {
              ConfigStore.customSipHeaders = config.mergeHeader(ConfigStore.customSipHeaders, customsipheaders);
            }
            else {
              //check for param as well (not only from file)
              String customsipheaders_param = "null";
              if (applet.isStandalone) {
                // A standalone run has no applet parameters, so the value comes from a JVM system
                // property.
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
          // that pass "" (lines 202, 205, 206, 207) clear the field instead.
          config.apiKey = config.readSetting("apikey", config.apiKey).trim();
          config.serverApiKey = config.readSetting("serverapikey", config.serverApiKey).trim();
          config.serverApiUrl = config.readSetting("serverapiurl", config.serverApiUrl).trim();
          config.archive = config.readSetting("archive", config.archive).trim();
          ConfigStore.httpServerAddress = config.readSetting("httpserveraddress", "").trim();
          config.bargeInHeader = config.readSetting("bargeinheader", config.bargeInHeader).trim();
          config.notificationPrefix = config.readSetting("wpnotificationprefix", config.notificationPrefix).trim();
          config.continuousCallto = config.readSetting("continouscallto", "").trim();
          ConfigStore.stunServer = config.readSetting("stunserver", "").trim();
          ConfigStore.stunServer2 = config.readSetting("stunserver2", "").trim();
          ConfigStore.remoteHttpPort = ConfigStore.parseIntOr(config.readSetting(
              "remotehttpport", "").toLowerCase().trim(),
                               ConfigStore.remoteHttpPort);
          ConfigStore.remoteTunnelTlsPort = ConfigStore.parseIntOr(config.readSetting(
              "remotetunneltlsport", "").toLowerCase().trim(),
                               ConfigStore.remoteTunnelTlsPort);
          config.udpTos =
              ConfigStore.parseIntOr(config.readSetting("udptos", "").
                               toLowerCase().trim(),
                               config.udpTos);
          config.aecFastManual = ConfigStore.parseIntOr(config.readSetting(
              "doaec_fast_manual", "").toLowerCase().trim(),
              config.aecFastManual);
          config.sendReinviteOnNoAudio = ConfigStore.parseIntOr(config.readSetting(
              "sendreinviteonnoaudio", "").toLowerCase().trim(),
              config.sendReinviteOnNoAudio);
          config.stunNotOkCount = ConfigStore.parseIntOr(config.readSetting(
              "stunisnotokcount", "").toLowerCase().trim(),
                              config.stunNotOkCount);
          config.stunNotOkCount2 = ConfigStore.parseIntOr(config.readSetting(
              "stunisnotokcount2", "").toLowerCase().trim(),
                              config.stunNotOkCount2);
          config.vibrate = ConfigStore.parseIntOr(config.readSetting(
              "vibrate", "").toLowerCase().trim(),
                               config.vibrate);
          config.allCallCount = ConfigStore.parseIntOr(config.readSetting(
              "allcallcount", "").toLowerCase().trim(),
                               config.allCallCount);
          config.allSuccCallCount = ConfigStore.parseIntOr(config.readSetting(
              "allsucccallcount", "").toLowerCase().trim(),
                               config.allSuccCallCount);
          config.lastCodecUsed = ConfigStore.parseIntOr(config.readSetting(
              "lastcodecused", "").toLowerCase().trim(),
              config.lastCodecUsed);
          config.audioDeviceHash = ConfigStore.parseIntOr(config.readSetting(
              "audiodevicehash", "").toLowerCase().trim(),
              config.audioDeviceHash);
          config.audioDeviceHash2 = ConfigStore.parseIntOr(config.readSetting(
              "audiodevicehash2", "").toLowerCase().trim(),
              config.audioDeviceHash2);
          config.statJitterStart = ConfigStore.parseIntOr(config.readSetting("stat_jitter_start", "").toLowerCase().
                                      trim(), config.statJitterStart);
          config.statJitterAll = ConfigStore.parseIntOr(config.readSetting("stat_jitter_all", "").toLowerCase().
                                       trim(), config.statJitterAll);
          config.exitMethod = ConfigStore.parseIntOr(config.readSetting(
              "exitmethod", "").toLowerCase().trim(),
                               config.exitMethod);
          ConfigStore.fastExit = ConfigStore.parseIntOr(config.readSetting("fastexit", "").toLowerCase().
                                     trim(), ConfigStore.fastExit);
          config.exitUrl = config.readSetting("exiturl", config.exitUrl).trim();
          ConfigStore.knownDomain = config.readSetting("knowndomain", ConfigStore.knownDomain).trim();
          ConfigStore.knownIp = config.readSetting("knownip", ConfigStore.knownIp).trim();
          config.skipAudioDevFail = config.parseBoolOr(config.readSetting(
              "skipaudiodevfail", "").toLowerCase().trim(), config.skipAudioDevFail);
          config.remoteTcpTunnelingRport = ConfigStore.parseIntOr(config.readSetting(
              "remotetcptunnelingrport", "").toLowerCase().trim(),
                               config.remoteTcpTunnelingRport);

          // Everything up to the end of this try runs only when video is enabled. Otherwise the
          // video fields keep their previous values, and only the final block acts.
          if (ConfigStore.videoEnabled) {

          ConfigStore.hasVideo = config.parseBoolOr(config.readSetting("has_video", "").toLowerCase().trim(),
                                         ConfigStore.hasVideo);

          // -1 marks an absent value for both video and cfgvideo.
          ConfigStore.videoOption = ConfigStore.parseIntOr(config.readSetting("video", "").toLowerCase().trim(),
                                        -1);

          int cfgvideo = ConfigStore.parseIntOr(config.readSetting("cfgvideo", "").toLowerCase().trim(),
                                      -1);
          // An explicit cfgvideo wins; video supplies one only when cfgvideo is absent. Mapping:
          // video 0 gives 2, 1 gives 6, and 2 or more gives 8.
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
            ConfigStore.cfgVideo = cfgvideo;
            // These defaults are reset on every run where cfgvideo is known, before the mode
            // applies its own values.
            config.videoSendSdp = 1; //default
            config.videoAutoAccept = 6; //default
            config.videoAutoSend = 1; //default
            config.videoAutoSendOnRec = 5; //default

            // First pass, before the individual video settings are read. Mode 7 falls to default
            // here and is switched on in the second pass at line 630. Mode 8 is set only here, so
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
                    // The defaults were just set to 1, so this check and the one at line 312
                    // always raise the value to 2.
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
                    // Each auto mode starts a new video session and resets the counter.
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

          // Also entered for modes above 2 while video is off, such as 4 or 7, so their settings
          // are still read. It is also entered when cfgvideo is absent but has_video turned video
          // on.
          if (ConfigStore.hasVideo || cfgvideo > 2) {
            config.videoTestMode = ConfigStore.parseIntOr(config.readSetting("video_testmode", "").
                                         toLowerCase().
                                         trim(), config.videoTestMode);

            config.videoSendSdp = ConfigStore.parseIntOr(config.readSetting("video_sendsdp",
                "").toLowerCase().trim(), config.videoSendSdp);

            config.videoAutoAccept = ConfigStore.parseIntOr(config.readSetting("video_autoaccept", "").
                                         toLowerCase().
                                         trim(), config.videoAutoAccept);

            config.videoAutoSendOnRec = ConfigStore.parseIntOr(config.readSetting("video_autosendonrec",
                "").toLowerCase().trim(), config.videoAutoSendOnRec);

            config.videoAutoSend = ConfigStore.parseIntOr(config.readSetting("video_autosend", "").
                                         toLowerCase().
                                         trim(), config.videoAutoSend);

            config.videoRecorderLaunchMode = ConfigStore.parseIntOr(config.readSetting("video_recorderlaunchmode",
                "").toLowerCase().trim(), config.videoRecorderLaunchMode);

            config.videoPlayerLaunchMode = ConfigStore.parseIntOr(config.readSetting("video_playerlaunchmode",
                "").toLowerCase().trim(), config.videoPlayerLaunchMode);

            config.videoDownloadMode = ConfigStore.parseIntOr(config.readSetting("video_downloadmode",
                "").toLowerCase().trim(), config.videoDownloadMode);

            //get original payload numbers to use it later for descision
            config.videoH264Payload = ConfigStore.parseIntOr(config.readSetting("video_h264payload", "").
                                         toLowerCase().
                                         trim(), config.videoH264Payload);

            config.videoH263Payload = ConfigStore.parseIntOr(config.readSetting("video_h263payload", "").
                                         toLowerCase().
                                         trim(), config.videoH263Payload);

            config.videoMpeg4Payload = ConfigStore.parseIntOr(config.readSetting("video_mpeg4payload", "").
                                         toLowerCase().
                                         trim(), config.videoMpeg4Payload);

            // Snapshot of the payload numbers as configured, taken before anything else changes
            // the video payload fields.
            config.origH264Payload = config.videoH264Payload;
            config.origH263Payload = config.videoH263Payload;
            config.origMpeg4Payload = config.videoMpeg4Payload;

            config.videoProfile = ConfigStore.parseIntOr(config.readSetting("video_profile", "").
                                         toLowerCase().
                                         trim(), config.videoProfile);

            config.videoExitMethod = ConfigStore.parseIntOr(config.readSetting("video_exitmethod", "").
                                         toLowerCase().
                                         trim(), config.videoExitMethod);

            config.videoExitUrl = config.readSetting("video_exiturl", config.videoExitUrl).trim();

            config.videoMuxer = config.readSetting("video_muxer", config.videoMuxer);
            config.videoMlibDirPlay = config.readSetting("video_mlibdirplay", config.videoMlibDirPlay);
            config.videoMlibDirRec = config.readSetting("video_mlibdirrec", config.videoMlibDirRec);
            config.videoSdpFilePath = config.readSetting("video_sdpfilepath", config.videoSdpFilePath);
            config.videoSdpFileName = config.readSetting("video_sdpfilename", config.videoSdpFileName);
            config.videoVenc = config.readSetting("video_venc", config.videoVenc);
            config.videoCaching = ConfigStore.parseIntOr(config.readSetting("video_caching", "").
                                         toLowerCase().
                                         trim(), config.videoCaching);

            config.videoFps = ConfigStore.parseIntOr(config.readSetting("video_fps", "").
                                         toLowerCase().
                                         trim(), config.videoFps);

            config.videoLevel = ConfigStore.parseIntOr(config.readSetting("video_level", "").
                                         toLowerCase().
                                         trim(), config.videoLevel);

            config.videoVWidth = ConfigStore.parseIntOr(config.readSetting("video_vwidth", "").
                                         toLowerCase().
                                         trim(), config.videoVWidth);

            config.videoVHeight = ConfigStore.parseIntOr(config.readSetting("video_vheight", "").
                                         toLowerCase().
                                         trim(), config.videoVHeight);

            config.videoFWidth = ConfigStore.parseIntOr(config.readSetting("video_fwidth", "").
                                         toLowerCase().
                                         trim(), config.videoFWidth);

            config.videoFHeight = ConfigStore.parseIntOr(config.readSetting("video_fheight", "").
                                         toLowerCase().
                                         trim(), config.videoFHeight);

            config.videoBitrate = ConfigStore.parseIntOr(config.readSetting("video_bitrate", "").
                                         toLowerCase().
                                         trim(), config.videoBitrate);

            config.videoPayloadRewrite =
                ConfigStore.parseIntOr(config.readSetting("video_payloadrewrite", "").
                                 toLowerCase().
                                 trim(), config.videoPayloadRewrite);

            config.videoPayloadRewriteRtp =
                ConfigStore.parseIntOr(config.readSetting("video_payloadrewrite_rtp", "").
                                 toLowerCase().
                                 trim(), config.videoPayloadRewriteRtp);

            config.videoSeparateJvm =
                ConfigStore.parseIntOr(config.readSetting("video_separatejvm", "").
                                 toLowerCase().
                                 trim(), config.videoSeparateJvm);

            config.videoLiveCache = ConfigStore.parseIntOr(config.readSetting("video_livecache", "").
                                         toLowerCase().
                                         trim(), config.videoLiveCache);

            config.videoNetworkCache =
                ConfigStore.parseIntOr(config.readSetting("video_networkcache", "").
                                 toLowerCase().
                                 trim(), config.videoNetworkCache);

            config.videoNeedLocalPlayback = ConfigStore.parseIntOr(config.readSetting("video_needlocalplayback", "").
                                         toLowerCase().
                                         trim(), config.videoNeedLocalPlayback);

            config.videoSeparateLocalPlayback = ConfigStore.parseIntOr(config.readSetting("video_separatelocalplayback", "").
                                         toLowerCase().
                                         trim(), config.videoSeparateLocalPlayback);

            config.mvideLaunchType = ConfigStore.parseIntOr(config.readSetting("mvidelaunch_type", "").
                                         toLowerCase().
                                         trim(), config.mvideLaunchType);

            config.videoPort = ConfigStore.parseIntOr(config.readSetting("video_port", "").
                                         toLowerCase().
                                         trim(), config.videoPort);

            config.videoPlayerPort = ConfigStore.parseIntOr(config.readSetting("video_player_port", "").
                                         toLowerCase().
                                         trim(), config.videoPlayerPort);

            config.videoRecPort = ConfigStore.parseIntOr(config.readSetting("video_rec_port", "").
                                         toLowerCase().
                                         trim(), config.videoRecPort);

            config.videoScreenPort =
                ConfigStore.parseIntOr(config.readSetting("video_screen_port", "").
                                 toLowerCase().
                                 trim(), config.videoScreenPort);

            config.videoCodecUse = ConfigStore.parseIntOr(config.readSetting("video_codec_use", "").
                                         toLowerCase().
                                         trim(), config.videoCodecUse);

            config.profileLevelId = config.readSetting("profilelevelid", config.profileLevelId);

            config.sprop = config.readSetting("sprop", config.sprop);

            config.sprop2 = config.readSetting("sprop", config.sprop2);

            // A positive fps or level replaces both sprop values read above with "d".
            if (config.videoFps > 0) {
                config.sprop = "d";
                config.sprop2 = "d";
            }

            if (config.videoLevel > 0) {
                config.sprop = "d";
                config.sprop2 = "d";
            }

            config.videoRecordParams = config.readSetting("video_recordparams", config.videoRecordParams); //param for codec

            config.videoCodecParams = config.readSetting("video_codecparams", config.videoCodecParams); //param for codec

            config.videoCodec = config.readSetting("video_codec", config.videoCodec);
            config.videoIp = config.readSetting("video_ip", config.videoIp);
            config.videoPlayerIp = config.readSetting("video_player_ip", config.videoPlayerIp);
            config.videoRecIp = config.readSetting("video_rec_ip", config.videoRecIp);
            config.videoScreenIp = config.readSetting("video_screen_ip", config.videoScreenIp);

            config.videoHtmlPageName = config.readSetting("video_htmlpagename", config.videoHtmlPageName);
            config.videoHtmlPageNameRec = config.readSetting("video_htmlpagenamerec", config.videoHtmlPageNameRec);
            config.videoHtmlPageMode = config.readSetting("video_htmlpagemode", config.videoHtmlPageMode);
            config.videoWebcamName = config.readSetting("video_webcamname", config.videoWebcamName);

            if (config.videoWebcamName.length() > 0) {
                // URL-encoded as UTF-8, so "My Cam" becomes "My+Cam". An exception anywhere in
                // this block skips the rest of it, including the second pass below.
                config.videoWebcamName = URLEncoder.encode(config.videoWebcamName, "UTF-8");
            }

            config.videoMrl = config.readSetting("video_mrl", config.videoMrl);
            config.videoParam1 = config.readSetting("video_param1", config.videoParam1);
            config.videoParam2 = config.readSetting("video_param2", config.videoParam2);
            config.videoParam3 = config.readSetting("video_param3", config.videoParam3);
            config.videoParam4 = config.readSetting("video_param4", config.videoParam4);
            config.videoParam5 = config.readSetting("video_param5", config.videoParam5);
            config.videoParam6 = config.readSetting("video_param6", config.videoParam6);
            config.videoParam7 = config.readSetting("video_param7", config.videoParam7);
            config.videoParam8 = config.readSetting("video_param8", config.videoParam8);
            config.videoParam9 = config.readSetting("video_param9", config.videoParam9);
            config.videoAddParam1 = config.readSetting("video_addparam1", config.videoAddParam1);
            config.videoAddParam2 = config.readSetting("video_addparam2", config.videoAddParam2);
            config.videoAddParam3 = config.readSetting("video_addparam3", config.videoAddParam3);

            config.videoPlayerMrl =
                config.readSetting("video_player_mrl", config.videoPlayerMrl);
            config.videoPlayerParam1 =
                config.readSetting("video_player_param1", config.videoPlayerParam1);
            config.videoPlayerParam2 =
                config.readSetting("video_player_param2", config.videoPlayerParam2);
            config.videoPlayerParam3 =
                config.readSetting("video_player_param3", config.videoPlayerParam3);
            config.videoPlayerParam4 =
                config.readSetting("video_player_param4", config.videoPlayerParam4);
            config.videoPlayerParam5 =
                config.readSetting("video_player_param5", config.videoPlayerParam5);
            config.videoPlayerParam6 =
                config.readSetting("video_player_param6", config.videoPlayerParam6);
            config.videoPlayerParam7 =
                config.readSetting("video_player_param7", config.videoPlayerParam7);
            config.videoPlayerParam8 =
                config.readSetting("video_player_param8", config.videoPlayerParam8);
            config.videoPlayerParam9 =
                config.readSetting("video_player_param9", config.videoPlayerParam9);
            config.videoPlayerAddParam1 =
                config.readSetting("video_player_addparam1", config.videoPlayerAddParam1);
            config.videoPlayerAddParam2 =
                config.readSetting("video_player_addparam2", config.videoPlayerAddParam2);
            config.videoPlayerAddParam3 =
                config.readSetting("video_player_addparam3", config.videoPlayerAddParam3);

            config.videoRecMrl =
                config.readSetting("video_rec_mrl", config.videoRecMrl);
            config.videoRecParam1 =
                config.readSetting("video_rec_param1", config.videoRecParam1);
            config.videoRecParam2 =
                config.readSetting("video_rec_param2", config.videoRecParam2);
            config.videoRecParam3 =
                config.readSetting("video_rec_param3", config.videoRecParam3);
            config.videoRecParam4 =
                config.readSetting("video_rec_param4", config.videoRecParam4);
            config.videoRecParam5 =
                config.readSetting("video_rec_param5", config.videoRecParam5);
            config.videoRecParam6 =
                config.readSetting("video_rec_param6", config.videoRecParam6);
            config.videoRecParam7 =
                config.readSetting("video_rec_param7", config.videoRecParam7);
            config.videoRecParam8 =
                config.readSetting("video_rec_param8", config.videoRecParam8);
            config.videoRecParam9 =
                config.readSetting("video_rec_param9", config.videoRecParam9);
            config.videoRecAddParam1 =
                config.readSetting("video_rec_addparam1", config.videoRecAddParam1);
            config.videoRecAddParam2 =
                config.readSetting("video_rec_addparam2", config.videoRecAddParam2);
            config.videoRecAddParam3 =
                config.readSetting("video_rec_addparam3", config.videoRecAddParam3);

            config.videoScreenMrl =
                config.readSetting("video_screen_mrl", config.videoScreenMrl);
            config.videoScreenParam1 =
                config.readSetting("video_screen_param1", config.videoScreenParam1);
            config.videoScreenParam2 =
                config.readSetting("video_screen_param2", config.videoScreenParam2);
            config.videoScreenParam3 =
                config.readSetting("video_screen_param3", config.videoScreenParam3);
            config.videoScreenParam4 =
                config.readSetting("video_screen_param4", config.videoScreenParam4);
            config.videoScreenParam5 =
                config.readSetting("video_screen_param5", config.videoScreenParam5);
            config.videoScreenParam6 =
                config.readSetting("video_screen_param6", config.videoScreenParam6);
            config.videoScreenParam7 =
                config.readSetting("video_screen_param7", config.videoScreenParam7);
            config.videoScreenParam8 =
                config.readSetting("video_screen_param8", config.videoScreenParam8);
            config.videoScreenParam9 =
                config.readSetting("video_screen_param9", config.videoScreenParam9);
            config.videoScreenAddParam1 =
                config.readSetting("video_screen_addparam1", config.videoScreenAddParam1);
            config.videoScreenAddParam2 =
                config.readSetting("video_screen_addparam2", config.videoScreenAddParam2);
            config.videoScreenAddParam3 =
                config.readSetting("video_screen_addparam3", config.videoScreenAddParam3);

            //set them only here, as one param together! managed by saved parameter.
            if (cfgvideo >= 0) {
                    //force values, if configuration is autovideo!
                    switch (cfgvideo) {
                    // Second pass, after the individual settings. Auto modes override or raise
                    // what was just read, so stored values cannot lower them.
                    case 2: //video disabled
                        ConfigStore.hasVideo = ConfigStore.videoEnabled = false;
                        break;
                    case 4:
                        ConfigStore.hasVideo = false;
                        break;
                    case 7: //automatic video
                        ConfigStore.hasVideo = true;
                        if (config.videoSendSdp < 1) {
                            config.videoSendSdp = 1;
                        }
                        // Values 3 and 4 are kept; anything below 3 becomes 5.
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
                    case 10: //automatic video
                        ConfigStore.hasVideo = true;
                        if (config.videoSendSdp < 2) {
                            config.videoSendSdp = 2;
                        }
                        // Mode 10 forces 15 outright and overrides any stored value, while mode 7
                        // only raises minimums.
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
                    // Mode 8 lands here, so its first-pass values stand unless the settings read
                    // above changed them.
                    default:
                        //Nothing to do!
                        break;
                    }
            }
          }
          }
        }
        catch (Throwable tt) {}

        // Runs whatever happened above. Each gate below can only turn video off, never on.
        try {
          //below is the safe minimum config update - always run this
          if (! (ConfigStore.videoEnabled)) {
            ConfigStore.hasVideo = false;
          }

          // Engine versions below 40 get no video. Line 104 raises the version for the special
          // host.
          if (config.engineVersion < 40) {
            ConfigStore.hasVideo = false;
          }
          if (!config.canUseVideo()) {
            ConfigStore.hasVideo = false;
          }

          // Both buttons follow hasVideo together, for enabled and visible alike.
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
            // Ensures a minimum send-SDP value of 1 whenever video is on.
            if (config.videoSendSdp < 1) {
              config.videoSendSdp = 1;
            }
            // Applies only when both are off, setting auto accept to 5 and auto send to 1. If
            // either one is set, both are kept.
            if (config.videoAutoAccept < 1 && config.videoAutoSend < 1) {
              config.videoAutoAccept = 5;
              config.videoAutoSend = 1;
            }
          }
        }
        catch (Throwable t12) {}
    }

}
