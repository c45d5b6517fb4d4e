package quarivia;
import java.nio.charset.Charset;
import javax.swing.JOptionPane;

public class SettingsApplier
{
  quarivia_2 applet = null;
  ConfigStore config = null;

  // Reads the applet parameters into the phone configuration and adjusts the GUI.
  private void loadSettings()
  {
    // Feature levels above 4 reveal the extra buttons and hide label7. The label block below only
    // sets its text or hides it, and never shows it again.
    if (this.config.featureLevel > 4)
    {
      this.config.advancedButtons = true;
      this.applet.jButton29.setEnabled(true);
      this.applet.jButton29.setVisible(true);
      this.applet.jButton16.setVisible(true);
      this.applet.label7.setVisible(false);
    }
    // These try blocks swallow every throwable without logging. A failure skips only the rest of
    // its own block.
    try
    {
      // Label text is applied only for label modes below 3. An empty text hides the label.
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
      // The compact fallback follows defaultCompact, so an absent parameter keeps that default.
      if ((this.config != null) && (this.config.defaultCompact == true))
      {
        this.applet.iscompact = Boolean.valueOf(this.config.getParam("compact", "true"));
      }
      else
      {
        this.applet.iscompact = Boolean.valueOf(this.config.getParam("compact", "false"));
      }
      // Auto-call follows the compact setting unless noAutoActions vetoes it.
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
      // This uses preconfigServerAddress as it stands before preconfig_serveraddress is read
      // further down.
      ConfigStore.serverAddress = this.config.getParam("serveraddress", ConfigStore.preconfigServerAddress).trim();

      this.config.displaySipUsername = this.config.parseBool(
          this.config.getParam("displaysipusername", ""), this.config.displaySipUsername);

      this.config.displayDisplayName = this.config.parseBool(
          this.config.getParam("displaydisplayname", ""), this.config.displayDisplayName);

      ConfigStore.fastEncrypt = this.config.parseBool(
          this.config.getParam("fastencrypt", ""), ConfigStore.fastEncrypt);

      ConfigStore.fastEncryptKey = this.config.getParam("fastencryptkey", ConfigStore.fastEncryptKey);
      // The key data is rebuilt after the key parameter is read, so it reflects fastencryptkey
      // when that key is given.
      this.config.fastEncryptKeyData = ConfigStore.buildFastEncryptKey(ConfigStore.fastEncryptKey);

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
      // If this fails partway, the GUI fields that have not been handled yet stay visible.
      this.config.logError(3, "cannot load displayauthname", e);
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
      this.config.startSipStack = ConfigStore.parseInt(
          this.config.getParam("startsipstack", "").toLowerCase().trim(), this.config.startSipStack);

      // Boolean.valueOf is true only for "true" in any letter case. The explicit checks below then
      // refine this.
      this.applet.auto_register = Boolean.valueOf(this.config.getParam("register", "false"));

      // The explicit values are checked after the Boolean.valueOf guess above. "false" and "0"
      // turn registration off. "true" and "2" turn it on, and "2" also requires a connection. Any
      // other value, including an absent key, decides from the credentials found below.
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
        this.config.registerState = 0;
        // The first non-empty source wins. The username field on screen comes first, then the
        // parameter keys in this order.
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

        String tmppassword = this.config.getParam("password", this.config.defaultPassword);
        if (tmppassword.length() < 1) {
          tmppassword = this.config.getParam("sippassword", tmppassword).trim();
        }
        if (tmppassword.length() < 1) {
          tmppassword = this.config.getParam("f83bgg63sp", tmppassword).trim();
        }
        if (tmppassword.length() < 1) {
          tmppassword = this.config.getParam("md5", tmppassword);
        }

        // noAutoActions always suppresses auto-registration. Otherwise a username plus authHash,
        // or a username plus password, is enough. The placeholder pair "USERNAME" with "PASSWORD"
        // does not count.
        if (ConfigStore.noAutoActions) {
          this.applet.auto_register = Boolean.valueOf(false);
        } else if ((tmpusername != null) && (this.config.authHash != null) && (tmpusername.length() > 0) && (this.config.authHash.length() > 0) && (!tmpusername.equals("USERNAME")))
        {
          this.applet.auto_register = Boolean.valueOf(true);
        } else if ((tmpusername != null) && (tmppassword != null) && (tmpusername.length() > 0) && (tmppassword.length() > 0) && ((!tmpusername.equals("USERNAME")) || (!tmppassword.equals("PASSWORD"))))
        {
          this.applet.auto_register = Boolean.valueOf(true);
        }
        else {
          this.applet.auto_register = Boolean.valueOf(false);
        }
      }
      // This runs after every branch above, so the config copy always matches the applet flag.
      this.config.autoRegister = this.applet.auto_register.booleanValue();

      // Only the text "true" in any letter case enables these two flags.
      this.applet.auto_capabilityrequest = Boolean.valueOf(this.config.getParam("capabilityrequest", "false"));

      this.applet.auto_natkeepalive = Boolean.valueOf(this.config.getParam("natkeepalive", "false"));
    }
    catch (Throwable e)
    {
    }

    try
    {
      this.config.wpApiConnectToAddress = this.config.getParam("wpapiconnecttoaddress", 
        this.config.wpApiConnectToAddress).trim();

      ConfigStore.wpApiListenPort = ConfigStore.parseInt(
        this.config.getParam("wpapilistenport", "").toLowerCase().trim(), ConfigStore.wpApiListenPort);

      ConfigStore.wpApiUdpListenPort = ConfigStore.parseInt(
        this.config.getParam("wpapiudplistenport", "").toLowerCase().trim(), ConfigStore.wpApiUdpListenPort);

      ConfigStore.wpApiConnectPort = ConfigStore.parseInt(
        this.config.getParam("wpapiconnectport", "").toLowerCase().trim(), ConfigStore.wpApiConnectPort);

      this.config.techPrefix = this.config.getParam("techprefix", this.config.techPrefix).trim();

      this.config.blacklist = this.config.getParam("blacklist", this.config.blacklist).trim();

      this.config.mediaEncHext = this.config.getParam("mediaenchext", this.config.mediaEncHext).trim();

      ConfigStore.brandId = ConfigStore.parseInt(
        this.config.getParam("brandid", "").trim(), ConfigStore.brandId);

      // This runs before the brand name keys are read, so those names are applied after it.
      this.config.applyBrandId();

      ConfigStore.enablePresence = ConfigStore.parseInt(
        this.config.getParam("enablepresence", "").trim(), ConfigStore.enablePresence);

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

      // The fallback is 0, not a current field. A positive opusallpayload overrides all four
      // individual payload keys, and 0 or an absent key leaves them as read.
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

      // itransport is read second and overrides transport when both are given.
      this.config.transport = ConfigStore.parseInt(
        this.config.getParam("transport", "").toLowerCase().trim(), this.config.transport);
      this.config.transport = ConfigStore.parseInt(
        this.config.getParam("itransport", "").toLowerCase().trim(), this.config.transport);

      this.config.mediaEncryption = ConfigStore.parseInt(
        this.config.getParam("mediaencryption", "").toLowerCase().trim(), this.config.mediaEncryption);

      this.config.strictSrtp = ConfigStore.parseInt(
        this.config.getParam("strictsrtp", "").toLowerCase().trim(), this.config.strictSrtp);

      // This keeps the media encryption value as configured here, after both of its keys have been
      // applied.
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

      // Value 1 never survives this step. It becomes 0 when a server is already configured and 2
      // otherwise.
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

      // serveraddressfirst is used only when directserveraddress left the address empty.
      if (ConfigStore.directServerAddress.length() < 1) {
        ConfigStore.directServerAddress = this.config.getParam("serveraddressfirst", "").trim();
      }

      // Audio device keys only fill fields that are still empty, so a device that is already set
      // is kept.
      if (this.config.audioDeviceIn.length() < 1) {
        this.config.audioDeviceIn = this.config.getParam("audiodevicein", "").trim();
      }
      if (this.config.audioDeviceOut.length() < 1) {
        this.config.audioDeviceOut = this.config.getParam("audiodeviceout", "").trim();
      }
      if (this.config.audioDeviceRing.length() < 1) {
        this.config.audioDeviceRing = this.config.getParam("audiodevicering", "").trim();
      }
      // Connection modes 3, 4 and 5 need a direct server address. Without one, connectMode falls
      // back to 2 and useStun values below 4 are cleared. Because usestun and its aliases are read
      // only below, an explicit usestun still overrides this reset.
      if ((this.config.getConnectionMode() == 3) || (this.config.getConnectionMode() == 4) || (this.config.getConnectionMode() == 5))
      {
        if (ConfigStore.directServerAddress.length() < 1) {
          this.config.connectMode = 2;
          if (ConfigStore.useStun < 4) {
            ConfigStore.useStun = 0;
          }

        }

      }

      // Alias keys are read in sequence, and the later key wins when both are given. The same
      // holds for use_stun and use_fast_stun below.
      this.config.useRport = ConfigStore.parseInt(
        this.config.getParam("userport", "").toLowerCase().trim(), this.config.useRport);
      this.config.useRport = ConfigStore.parseInt(
        this.config.getParam("use_rport", "").toLowerCase().trim(), this.config.useRport);

      ConfigStore.useStun = ConfigStore.parseInt(
        this.config.getParam("usestun", "").toLowerCase().trim(), ConfigStore.useStun);
      ConfigStore.useStun = ConfigStore.parseInt(
        this.config.getParam("use_stun", "").toLowerCase().trim(), ConfigStore.useStun);

      ConfigStore.useStun = ConfigStore.parseInt(
        this.config.getParam("use_fast_stun", "").toLowerCase().trim(), ConfigStore.useStun);

      // This reads the raw applet parameters, not getParam, with a fallback of 1. Only an explicit
      // value below 1 in the last of the three keys given clears rtpStun. That happens before
      // rtpstun is read, so an explicit rtpstun still wins.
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

      // Only value 1 is switched off when the looked-up address is local or on the same network as
      // this host. Values of 2 and above are kept in both cases.
      if ((ConfigStore.rtpStun == 1) && 
        ((this.config.isLocalAddress(this.config.lookupString(45561, false))) || 
        (this.config
        .isSameNetwork(this.config.getLocalAddress(), this.config
        .lookupAddress(4555)))))
      {
        ConfigStore.rtpStun = 0;
        this.config.log(5, "EVENT, turn off rtp stun on lan");
      }

      // p2pRtp is reset before its own keys are read. An explicit p2prtp, fast_ice or use_fast_ice
      // still overrides it, and the last of those three that is given wins.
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
        this.config.log(5, "EVENT, not using p2prtp");
      }

      this.config.aqTest = ConfigStore.parseInt(
        this.config.getParam("aqtest", "").toLowerCase().trim(), this.config.aqTest);
      // This runs after every STUN and p2p key has been read, so any positive aqtest overrides
      // them all.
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

      // Each codec flag has a plain and an underscored key. The underscored key is read second and
      // wins when both are given.
      ConfigStore.useGsm = ConfigStore.parseInt(
        this.config.getParam("usegsm", "").toLowerCase().trim(), ConfigStore.useGsm);

      ConfigStore.useGsm = ConfigStore.parseInt(
        this.config.getParam("use_gsm", "").toLowerCase().trim(), ConfigStore.useGsm);

      ConfigStore.useIlbc = ConfigStore.parseInt(
        this.config.getParam("useilbc", "").toLowerCase().trim(), ConfigStore.useIlbc);

      ConfigStore.useIlbc = ConfigStore.parseInt(
        this.config.getParam("use_ilbc", "").toLowerCase().trim(), ConfigStore.useIlbc);

      ConfigStore.useSpeex = ConfigStore.parseInt(
        this.config.getParam("usespeex", "").toLowerCase().trim(), ConfigStore.useSpeex);

      ConfigStore.useSpeex = ConfigStore.parseInt(
        this.config.getParam("use_speex", "").toLowerCase().trim(), ConfigStore.useSpeex);

      ConfigStore.useSpeexWb = ConfigStore.parseInt(
        this.config.getParam("usespeexwb", "").toLowerCase().trim(), ConfigStore.useSpeexWb);

      ConfigStore.useSpeexWb = ConfigStore.parseInt(
        this.config.getParam("use_speexwb", "").toLowerCase().trim(), ConfigStore.useSpeexWb);

      ConfigStore.useSpeexUwb = ConfigStore.parseInt(
        this.config.getParam("usespeexuwb", "").toLowerCase().trim(), ConfigStore.useSpeexUwb);

      ConfigStore.useSpeexUwb = ConfigStore.parseInt(
        this.config.getParam("use_speexuwb", "").toLowerCase().trim(), ConfigStore.useSpeexUwb);

      ConfigStore.useOpus = ConfigStore.parseInt(
        this.config.getParam("useopus", "").toLowerCase().trim(), ConfigStore.useOpus);

      ConfigStore.useOpus = ConfigStore.parseInt(
        this.config.getParam("use_opus", "").toLowerCase().trim(), ConfigStore.useOpus);

      ConfigStore.useOpusWb = ConfigStore.parseInt(
        this.config.getParam("useopuswb", "").toLowerCase().trim(), ConfigStore.useOpusWb);

      ConfigStore.useOpusWb = ConfigStore.parseInt(
        this.config.getParam("use_opuswb", "").toLowerCase().trim(), ConfigStore.useOpusWb);

      ConfigStore.useOpusUwb = ConfigStore.parseInt(
        this.config.getParam("useopusuwb", "").toLowerCase().trim(), ConfigStore.useOpusUwb);

      ConfigStore.useOpusUwb = ConfigStore.parseInt(
        this.config.getParam("use_opusuwb", "").toLowerCase().trim(), ConfigStore.useOpusUwb);

      ConfigStore.useOpusSwb = ConfigStore.parseInt(
        this.config.getParam("useopusswb", "").toLowerCase().trim(), ConfigStore.useOpusSwb);

      ConfigStore.useOpusSwb = ConfigStore.parseInt(
        this.config.getParam("use_opusswb", "").toLowerCase().trim(), ConfigStore.useOpusSwb);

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

      // Once any of these codec keys is given explicitly, the low-codec allowance is dropped. The
      // codec flags themselves are read only afterwards.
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

      ConfigStore.useG729 = ConfigStore.parseInt(
        this.config.getParam("useg729", "").toLowerCase().trim(), ConfigStore.useG729);

      ConfigStore.useG729 = ConfigStore.parseInt(
        this.config.getParam("use_g729", "").toLowerCase().trim(), ConfigStore.useG729);

      this.config.playRing = ConfigStore.parseInt(
        this.config.getParam("playring", "").toLowerCase().trim(), this.config.playRing);

      ConfigStore.usePcmu = ConfigStore.parseInt(
        this.config.getParam("usepcmu", "").toLowerCase().trim(), ConfigStore.usePcmu);

      ConfigStore.usePcmu = ConfigStore.parseInt(
        this.config.getParam("use_pcmu", "").toLowerCase().trim(), ConfigStore.usePcmu);

      ConfigStore.usePcma = ConfigStore.parseInt(
        this.config.getParam("usepcma", "").toLowerCase().trim(), ConfigStore.usePcma);

      ConfigStore.usePcma = ConfigStore.parseInt(
        this.config.getParam("use_pcma", "").toLowerCase().trim(), ConfigStore.usePcma);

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

      this.config.jitterSize = ConfigStore.parseInt(
        this.config.getParam("jittersize", "").toLowerCase().trim(), this.config.jitterSize);
      // Sizes outside 0..6 fall back to 3. This also covers an out-of-range value that was already
      // in the field.
      if ((this.config.jitterSize < 0) || (this.config.jitterSize > 6)) {
        this.config.jitterSize = 3;
      }
      this.config.rtpPort = ConfigStore.parseInt(
        this.config.getParam("rtpport", "").toLowerCase().trim(), this.config.rtpPort);

      this.config.incRtpPort = ConfigStore.parseInt(
        this.config.getParam("incrtpport", "").toLowerCase().trim(), this.config.incRtpPort);

      this.config.signalingPort = ConfigStore.parseInt(
        this.config.getParam("signalingport", "").toLowerCase().trim(), this.config.signalingPort);

      this.config.fawLocalIp = this.config.getParam("fawlocalip", this.config.fawLocalIp).trim();
      this.config.localIp = this.config.getParam("localip", this.config.localIp).trim();
      // This passes the final localip value after its key has been applied.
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

      // The fallback here is 0L, not the current field. An absent registerinterval therefore
      // clears any earlier value, and the fallbacks further down decide the result.
      this.config.registerInterval = ConfigStore.parseLong(
        this.config.getParam("registerinterval", 
        "").toLowerCase().trim(), 0L);

      // Only values from 11 to 30000 are used to derive the refresh interval. Values outside that
      // range leave registerRefreshInterval as it was, and registerival below can still override
      // it.
      if ((this.config.registerInterval > 10L) && (this.config.registerInterval < 30001L)) {
        this.config.registerRefreshInterval = this.config.toRegisterRefreshInterval(this.config.registerInterval);
      }

      this.config.registerRefreshInterval = ConfigStore.parseLong(
        this.config.getParam("registerival", 
        "").toLowerCase().trim(), this.config.registerRefreshInterval);

      // small values are given in seconds
      if ((this.config.registerRefreshInterval > 0L) && (this.config.registerRefreshInterval < 5000L)) {
        // Example: registerival=60 becomes 60000. A value of 5000 or more is kept as it stands.
        // Zero and negative values are not scaled.
        this.config.registerRefreshInterval *= 1000L;
      }

      // The register interval is derived only when no usable registerinterval was given. Example:
      // a refresh of 60000 gives 60000 / 1000 * 2 + 10 = 130. The division is integer division, so
      // 59999 gives 59 * 2 + 10 = 128.
      if ((this.config.registerRefreshInterval > 10L) && (this.config.registerInterval < 1L)) {
        this.config.registerInterval = (this.config.registerRefreshInterval / 1000L * 2L + 10L);
      }

      // This runs after the derivation above, so 180 applies only when neither key produced at
      // least 10.
      if (this.config.registerInterval < 10L) {
        this.config.registerInterval = 180L;
      }
      if (this.config.registerRefreshInterval < 10L) {
        // This fallback is applied after the seconds-to-milliseconds step, so 85 is kept as it is
        // and not multiplied by 1000.
        this.config.registerRefreshInterval = 85L;
      }
      this.config.allowList = this.config.getParam("allowlist", this.config.allowList);

      this.config.authType = ConfigStore.parseInt(
        this.config.getParam("authtype", "").toLowerCase().trim(), this.config.authType);

      this.config.allowRecordRouteComma = ConfigStore.parseInt(
        this.config.getParam("allowrecordroutecomma", "").toLowerCase().trim(), this.config.allowRecordRouteComma);

      this.config.maxLines = ConfigStore.parseInt(
        this.config.getParam("maxlines", "").toLowerCase().trim(), this.config.maxLines);

      this.config.discMode = ConfigStore.parseInt(
        this.config.getParam("discmode", "").toLowerCase().trim(), this.config.discMode);

      this.config.checkLastSdpConnect = ConfigStore.parseInt(
        this.config.getParam("checklastsdpconnect", "").toLowerCase().trim(), this.config.checkLastSdpConnect);

      this.config.transferType = ConfigStore.parseInt(
        this.config.getParam("transfertype", "").toLowerCase().trim(), this.config.transferType);
      // A negative transfer type falls back to 6.
      if (this.config.transferType < 0) {
        this.config.transferType = 6;
      }
      this.config.allowReplace = ConfigStore.parseInt(
        this.config.getParam("allowreplace", "").toLowerCase().trim(), this.config.allowReplace);

      this.config.checkViaAddress = ConfigStore.parseInt(
        this.config.getParam("checkviaaddress", "").toLowerCase().trim(), this.config.checkViaAddress);

      // The default text is "-1" rather than empty, so an absent key yields -1 instead of keeping
      // the current value.
      this.config.audioBufferLength = ConfigStore.parseInt(
        this.config.getParam("audiobufferlength", 
        "-1").toLowerCase().trim(), this.config.audioBufferLength);

      this.config.hideUsernamePwdInput = this.config.parseBool(
        this.config.getParam("hideusernamepwdinput", 
        "").toLowerCase().trim(), this.config.hideUsernamePwdInput);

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

      // On Android, androidvoicerecording overrides voicerecording whenever it is present. The
      // voicerecupload block below can override it again.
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
      // "null" turns recording off and "localfile" selects value 1. ftp or http addresses longer
      // than 5 characters are split into a base address and a file name. An https address also
      // matches the http branch.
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

          // A trailing separator leaves an empty file name, and then the recording mode and upload
          // file are not changed.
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

      // Explicit voicerecftp_addr and voicerechttp_addr keys are read after the split above, so
      // they replace the base address derived from voicerecupload.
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

      // Unlike the other addresses, the proxy URL is lowercased.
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
      // A zero or negative interval would be unusable, so it falls back to 10.
      if (this.config.timerInterval < 1L) {
        this.config.timerInterval = 10L;
      }

      this.config.timer2Interval = ConfigStore.parseLong(
        this.config.getParam("timer2", "").toLowerCase().trim(), this.config.timer2Interval);
      // Values outside 1..1000 fall back to 10. That includes an absent key that leaves a field
      // which was already out of range.
      if ((this.config.timer2Interval < 1L) || (this.config.timer2Interval > 1000L)) {
        this.config.timer2Interval = 10L;
      }
      // The timeout is derived only when the interval differs from 10. Example: timer2=20 gives
      // 12000 * 20 = 240000. At exactly 10, timer2Timeout keeps its previous value.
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

      // charset_sip is read second and overrides charset when both are given.
      ConfigStore.sipCharset = this.config.getParam("charset", ConfigStore.sipCharset);

      ConfigStore.sipCharset = this.config.getParam("charset_sip", ConfigStore.sipCharset);

      ConfigStore.bytesCharset = this.config.getParam("charset_bytes", ConfigStore.bytesCharset);
      // fall back to another charset if the configured one is not supported
      if (ConfigStore.sipCharset.length() > 0) {
        // An unsupported name falls back to UTF-8. If UTF-8 itself was the name, it falls back to
        // ISO-8859-1, and to an empty string if that is unsupported too. An illegal name makes
        // Charset.isSupported throw, which is logged and leaves the configured name unchanged.
        try {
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
          this.config.logWarning(5, "phone.charset_sip not supported", e);
        }
      }
      if (ConfigStore.bytesCharset.length() > 0) {
        // This is the same fallback rule as for the SIP charset, applied to the byte charset.
        try {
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
          this.config.logWarning(5, "phone.charset_bytes not supported", e);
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
      // Version levels below 30 always disable voicemail, whatever the parameter says.
      if (this.config.versionLevel < 30) {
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

      this.config.keepAliveInterval = ConfigStore.parseLong(this.config.getParam("keepaliveival", ""), this.config.keepAliveInterval);
      // Values from 1 to 999 are taken as seconds. Example: 30 becomes 30000, while 1000 and above
      // are kept as they are.
      if ((this.config.keepAliveInterval > 0L) && (this.config.keepAliveInterval < 1000L)) {
        this.config.keepAliveInterval *= 1000L;
      }
      // The fallback of true means an absent sipkeepalive keeps the interval. Only a value that
      // parses as false turns keepalive off, whatever keepaliveival said.
      if (!this.config.parseBool(this.config
        .getParam("sipkeepalive", "")
        .trim(), true))
      {
        this.config.keepAliveInterval = 0L;
      }
      this.config.rtpKeepAliveInterval = ConfigStore.parseLong(this.config.getParam("rtpkeepaliveival", ""), this.config.rtpKeepAliveInterval);

      this.config.keepAliveType = ConfigStore.parseInt(this.config.getParam("keepalivetype", ""), this.config.keepAliveType);

      // ringtimeout is read second and wins over ringtimeot when both are given.
      this.config.ringTimeout = ConfigStore.parseLong(this.config.getParam("ringtimeot", ""), this.config.ringTimeout);

      this.config.ringTimeout = ConfigStore.parseLong(this.config.getParam("ringtimeout", ""), this.config.ringTimeout);

      this.config.callTimeout = ConfigStore.parseLong(this.config.getParam("calltimeout", ""), this.config.callTimeout);
      // A zero or negative call timeout means the fixed maximum call duration applies.
      if (this.config.callTimeout < 1L) {
        this.config.maxCallDuration = 64800000L;
      }
      else {
        this.config.maxCallDuration = this.config.callTimeout;
      }
      // The three keys are applied in order, and hasincomingcallpopup wins when given.
      this.config.hasIncomingCall = this.config.parseBool(this.config.getParam("hasincomigcall", ""), this.config.hasIncomingCall);

      this.config.hasIncomingCall = this.config.parseBool(this.config.getParam("hasincomingcall", ""), this.config.hasIncomingCall);

      this.config.hasIncomingCall = this.config.parseBool(
        this.config.getParam("hasincomingcallpopup", ""), this.config.hasIncomingCall);

      this.config.hasLogo = this.config.parseBool(this.config.getParam("haslogo", ""), this.config.hasLogo);

      this.config.stereoMode = this.config.parseBool(this.config.getParam("stereomode", ""), this.config.stereoMode);

      this.config.startRecordingFirst = this.config.parseBool(
        this.config.getParam("startrecordingfirst", ""), this.config.startRecordingFirst);

      this.config.enableAecOnMac = this.config.parseBool(this.config.getParam("enableaeconmac", ""), this.config.enableAecOnMac);

      this.config.opusOnMac32bit = this.config.parseBool(this.config.getParam("opusonmac32bit", ""), this.config.opusOnMac32bit);

      this.config.sendRtpOnMuted = this.config.parseBool(this.config.getParam("sendrtponmuted", ""), this.config.sendRtpOnMuted);

      this.config.checkHeadset = this.config.parseBool(this.config.getParam("checkheadset", ""), this.config.checkHeadset);

      this.config.sendRtpOnFailed = ConfigStore.parseInt(this.config.getParam("sendrtponfailed", ""), this.config.sendRtpOnFailed);

      String messagedlg = this.config.getParam("messagedlg", "");
      // The confirm dialog is modal and has no parent. Loading waits here until the user closes
      // it.
      if (messagedlg.length() > 0) {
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
      // Mode 1 is upgraded to 2 when latency is over 1500.
      if ((this.config.vadStat == 1) && 
        (this.config.getLatency() > 1500)) {
        this.config.vadStat = 2;
      }

      // Stat modes above 1 raise vad to 4 unless vad is already 1 or at least 4. The alwaysvad and
      // vad keys below are read afterwards and override this.
      if ((this.config.vadStat > 1) && (this.config.vad < 4) && (this.config.vad != 1)) {
        this.config.vad = 4;
      }
      // alwaysvad is read before vad, so vad wins when both are given.
      this.config.vad = ConfigStore.parseInt(this.config.getParam("alwaysvad", ""), this.config.vad);

      this.config.vad = ConfigStore.parseInt(this.config.getParam("vad", ""), this.config.vad);

      this.config.proximitySensor = ConfigStore.parseInt(this.config.getParam("proximitysensor", ""), this.config.proximitySensor);

      this.config.plc = this.config.parseBool(this.config.getParam("plc", ""), this.config.plc);

      this.config.aec = ConfigStore.parseInt(this.config.getParam("aec", ""), this.config.aec);

      // The fallback of 1 means "no override". Below 1 turns fast AEC off. 2 turns it on as mode
      // 2. 3 and above also set aecVolume to 2. Exactly 1 switches to mode 2 only when aec is
      // above 2, and otherwise leaves aecFast unchanged.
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

      // Fast AEC mode 1 with AEC enabled but no native AEC is promoted to mode 2.
      if ((this.config.aecFast == 1) && (this.config.aec > 0) && (!this.config.hasNativeAec()))
      {
        this.config.aecFast = 2;
      }

      // The explicit aec_fast and aec_volume keys are read after the derivation above, so they
      // override whatever aec and aec2 produced.
      this.config.aecFast = ConfigStore.parseInt(this.config.getParam("aec_fast", ""), this.config.aecFast);
      this.config.aecVolume = ConfigStore.parseInt(this.config.getParam("aec_volume", ""), this.config.aecVolume);
      // Mode 1 is dropped when AEC itself is off. Mode 2 is kept even with aec below 1.
      if ((this.config.aec < 1) && (this.config.aecFast == 1)) {
        this.config.aecFast = 0;
      }

      this.config.denoise = ConfigStore.parseInt(this.config.getParam("denoise", ""), this.config.denoise);

      this.config.silenceSuppress = ConfigStore.parseInt(this.config.getParam("silencesupress", ""), this.config.silenceSuppress);
      // -1 means "decide automatically". The default is off. It switches on only when latency is
      // over 1000, the network state is below 1 and silenceSuppressForce is not 0. This test sees
      // silenceSuppressForce before its own key is read below.
      if (this.config.silenceSuppress == -1) {
        this.config.silenceSuppress = 0;
        if ((this.config.getLatency() > 1000) && (this.config.getNetworkState() < 1) && (this.config.silenceSuppressForce != 0))
        {
          this.applet.PutToDebugLog(5, "EVENT, auto enable silence supress on slow network");
          this.config.silenceSuppress = 1;
        }
      }
      this.config.silenceSuppressForce = ConfigStore.parseInt(this.config.getParam("silencesupressforce", ""), this.config.silenceSuppressForce);
      // Force values 0 and 1 override the automatic or configured choice. Any other value leaves
      // silenceSuppress alone.
      if (this.config.silenceSuppressForce == 0) {
        this.config.silenceSuppress = 0;
      } else if (this.config.silenceSuppressForce == 1) {
        this.config.silenceSuppress = 1;
      }
      // This only raises the level, never lowers it, so a level of 3 or above is kept.
      if ((ConfigStore.slowNetworkLevel < 3) && (this.config.getLatency() > 2000)) {
        ConfigStore.slowNetworkLevel = 3;
      }
      this.config.agc = ConfigStore.parseInt(this.config.getParam("agc", ""), this.config.agc);

      this.config.denoise = ConfigStore.parseInt(this.config.getParam("denoise", ""), this.config.denoise);

      this.config.silenceSuppressFast = ConfigStore.parseInt(this.config.getParam("silencesupress_fast", ""), this.config.silenceSuppress);

      this.config.agc = ConfigStore.parseInt(this.config.getParam("agc", ""), this.config.agc);

      this.config.agcFast = ConfigStore.parseInt(this.config.getParam("agc_fast", ""), this.config.agcFast);

      // This runs after all the aec, denoise, silence-suppression and agc keys. So with aec below
      // 3 and no native AEC, none of those parameters can turn the features back on.
      // silenceSuppressFast was already taken from silenceSuppress above and is not cleared here.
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

      this.config.hasVolume = ConfigStore.parseInt(
        this.config.getParam("hasvolume", "").toLowerCase().trim(), this.config.hasVolume);

      ConfigStore.hasChat = ConfigStore.parseInt(
        this.config.getParam("haschat", "").toLowerCase().trim(), ConfigStore.hasChat);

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
      // The series is set up only for values above 1.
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

      this.config.httpSessionTimeout = ConfigStore.parseInt(
        this.config.getParam("httpsessiontimeout", "").toLowerCase().trim(), (int)this.config.httpSessionTimeout);

      this.config.aecFilterLength = ConfigStore.parseInt(
        this.config.getParam("aecfilterlength", "").toLowerCase().trim(), this.config.aecFilterLength);

      this.config.checkIfSdpReceived = ConfigStore.parseInt(
        this.config.getParam("checkifsdpreceived", "").toLowerCase().trim(), this.config.checkIfSdpReceived);
      // This is decided by checkBoxVisibility as already set; no parameter is read for it here.
      if (this.config.checkBoxVisibility == 0) {
        this.applet.jCheckBox1.setVisible(false);
      }
      this.config.unlockPhone = this.config.parseBool(
        this.config.getParam("unlockphone", "").toLowerCase().trim(), this.config.unlockPhone);

      this.config.multilineGui = this.config.parseBool(
        this.config.getParam("multilinegui", "").toLowerCase().trim(), this.config.multilineGui);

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

      // The fallback of 3 means "decide by latency". Below 770 it gives 0, otherwise 1.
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
      // Only 0 sets rejectOnBusy here. The rejectonbusy key read further down can still override
      // it either way.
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

      // The fallback of -1 leaves all forwarding settings untouched, and so do values above 5. 0
      // clears forwarding and ignoring. 1 does the same and also auto-accepts. 2 forwards always.
      // 3 moves the address into callForwardTarget. 4 and 5 set autoIgnore to 1 and 2.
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
          // The forward-always address is taken from the first non-empty one of callForwardAlways,
          // callForwardOnBusy, callForwardTarget and callForwardOnNoAnswer.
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
          // The target is taken from callForwardTarget, then callForwardAlways, then
          // callForwardOnBusy. Forward-always is cleared after it has been copied.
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
      // This uses the local rejectonbusy value, not the rejectonbusy key read below. The on-busy
      // address is kept only when either busy option is 2. Modes 2 and 3 above have already copied
      // it, so clearing it here does not undo those copies.
      if ((this.config.rejectOnPhoneBusy != 2) && (rejectonbusy != 2)) {
        this.config.callForwardOnBusy = "";
      }
      // A positive value is counted down by one on each load and written back with saveSetting.
      // Example: 3 is stored as 2, so it stays positive for two more loads.
      ConfigStore.xDidChange = ConfigStore.parseInt(this.config.getParam("xdidchange", "").trim(), ConfigStore.xDidChange);
      if (ConfigStore.xDidChange > 0) {
        ConfigStore.xDidChange -= 1;
        this.config.saveSetting("xdidchange", ConfigStore.xDidChange);
      }
      this.config.recAudioBuffers = ConfigStore.parseInt(
        this.config.getParam("recaudiobuffers", "").toLowerCase().trim(), this.config.recAudioBuffers);

      this.config.recAudioMode = ConfigStore.parseInt(
        this.config.getParam("recaudiomode", "").toLowerCase().trim(), this.config.recAudioMode);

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

      // Without a media timeout, an absent mediatimeoutnotify gives 0 rather than the current
      // notify value.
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

      // The comparisons are exact, so "True" or " true" go through the numeric branch instead.
      // "true" gives 5 and "false" gives 2.
      String sem = this.config.getParam("sendearlymedia", "");
      if (sem.equals("true")) {
        this.config.earlyMedia = 5;
      } else if (sem.equals("false")) {
        this.config.earlyMedia = 2;
      } else {
        int tmp_fu = ConfigStore.parseInt(
          this.config.getParam("sendearlymedia", "").toLowerCase().trim(), -1);

        if (tmp_fu >= 0) {
          if (tmp_fu > 0) {
            // Positive numbers are shifted by 3. Example: 1 gives 4 and 2 gives 5. 0 stays 0.
            // Negative or unparsable values leave earlyMedia unchanged.
            tmp_fu += 3;
          }
          this.config.earlyMedia = tmp_fu;
        }

        // The earlymedia key is consulted only when sendearlymedia is neither "true" nor "false".
        // When given, it overrides the shifted number.
        this.config.earlyMedia = 
          ConfigStore.parseInt(this.config.getParam("earlymedia", "")
          .toLowerCase().trim(), this.config.earlyMedia);
      }
    }
    catch (Throwable ce)
    {
      // Any throwable in this long block stops loading at the failing line. Every key after that
      // point keeps the value it had before, initState becomes 3 and the cause is logged. So the
      // order of the reads decides which settings survive a single bad value.
      this.config.initState = 3;
      this.config.logError(3, "init 0", ce);
    }
  }
}
