package quarivia;

/**
 * Copies parameters from ConfigStore into the applet's fields, resolving the server address and
 * provisioning mode along the way.
 */
public class SettingsApplier
{
    // reference to quarivia applet
    QuariviaApplet applet = null;
    // reference to configuration settings
    ConfigStore config = null;

    /**
     * The two try blocks keep a failing JavaScript or volume init from stopping the server and
     * user settings. A Throwable in the second block stops at that point, and later fields keep
     * their prior values.
     */
    private void loadSettings()
    {
        //init Javascript object
        try
        {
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
            // autoCallDefaultMode sets the default passed to toBoolean: above 1 gives true, 1
            // gives false, and 0 or below keeps the current auto_call. "call" wins over "autocall"
            // only when it is non-empty.
            if(config.autoCallDefaultMode > 0)
            {
                if(config.autoCallDefaultMode > 1)
                {
                    if(config.getParam("call", "").length() > 0)
                    {
                        applet.auto_call = config.toBoolean(config.getParam("call", "").toLowerCase().trim(), true);
                    }
                    else
                    {
                        applet.auto_call = config.toBoolean(config.getParam("autocall", "").toLowerCase().trim(), true);
                    }
                }
                else
                {
                    if(config.getParam("call", "").length() > 0)
                    {
                        applet.auto_call = config.toBoolean(config.getParam("call", "").toLowerCase().trim(), false);
                    }
                    else
                    {
                        applet.auto_call = config.toBoolean(config.getParam("autocall", "").toLowerCase().trim(), false);
                    }
                }
            }
            else
            {
                if(config.getParam("call", "").length() > 0)
                {
                    applet.auto_call = config.toBoolean(config.getParam("call", "").toLowerCase().trim(), applet.auto_call);
                }
                else
                {
                    applet.auto_call = config.toBoolean(config.getParam("autocall", "").toLowerCase().trim(), applet.auto_call);
                }
            }
        }
        catch(Throwable g)
        {
        }

        try
        {
            // Both values are lowercased and trimmed before the case-sensitive indexOf checks
            // against upperServerList.
            config.upperServer = config.getParam("upperserver", config.upperServer).toLowerCase().trim();
            ConfigStore.upperServerDomain = config.getParam("upperserverdomain", ConfigStore.upperServerDomain).toLowerCase().trim();
            config.putToLog(5, "EVENT, upper server set0 to " + config.upperServer + " " + ConfigStore.upperServerDomain);
            if(config.upperServer.length() > 0)
            {
                // The list grows only when it is non-empty, already contains "uppersrv" and lacks
                // the value. The match is by substring, so "srv" counts as present when "srv1" is
                // listed. Example: "a,uppersrv" plus "x" gives "a,uppersrv,x,".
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
            // The address precedence is serveraddress_orig, then serveraddress, then
            // serveraddress_user, and a non-empty "s63g45" overrides all of them.
            String serverAddressUser = config.getParam("serveraddress_user", "").trim();
            String serverAddressOrig = config.getParam("serveraddress_orig", ConfigStore.defaultServerAddress).trim();
            if(serverAddressOrig.trim().length() < 1)
            {
                serverAddressOrig = config.getParam("serveraddress", ConfigStore.defaultServerAddress).trim();
                if(serverAddressOrig.trim().length() < 1)
                {
                    serverAddressOrig = serverAddressUser;
                }
            }
            String str_serveraddress1 = config.getParam("s63g45", serverAddressOrig).trim();
            if(str_serveraddress1.length() > 0)
            {
                // The match on "mizu" ignores case.
                if(str_serveraddress1.equalsIgnoreCase("mizu"))
                {
                    str_serveraddress1 = "voip." + config.ownDomain;
                }
            }
            applet.wrongserveraddress = false;
            // Placeholder values clear the address and set the flag. The "ENTER " and
            // "SERVERADDRESS" checks are case-sensitive and match only at the start.
            if(str_serveraddress1.equalsIgnoreCase("YOURSIPDOMAIN.COM") || str_serveraddress1.indexOf("ENTER ") == 0 || str_serveraddress1.indexOf("SERVERADDRESS") == 0)
            {
                applet.wrongserveraddress = true;
                str_serveraddress1 = "";
                config.putToLog(1, "ERROR, the serveraddress is not configured");
                applet.SetStatusText("Serveraddress is not configured");
            }
            // set when the chosen address has no dot in it
            boolean isip = false;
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
            // indexOf(".") > 0 rejects a dot in the first position, so ".x" does not replace the
            // chosen address.
            if(str_serveraddress1.length() < 1 || str_serveraddress1.indexOf(".") < 0)
            {
                if(serverAddressUser.length() > 0 && serverAddressUser.indexOf(".") > 0)
                {
                    str_serveraddress1 = serverAddressUser;
                }
            }
            // The forced address wins unless preferConfiguredServer is set and an address already
            // exists. It is applied before the default and fallback, so a dot-less forced value
            // can still be replaced by them.
            if(ConfigStore.forcedServerAddress.length() > 0 && (!config.preferConfiguredServer || str_serveraddress1.length() < 1))
            {
                str_serveraddress1 = ConfigStore.forcedServerAddress;
            }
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
            // upperServer is replaced when it is empty or has no dot after its first character.
            // The secondary server is used only when upperServerLevel is above 1.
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
            // provisioningMode is recomputed from 0 on every call. Level 1 provisions only when a
            // dot-less name set isip, and level 2 and up always provisions. It stays 0 if
            // provisioning is disabled or provisioningState is 1. With a dotted address it becomes
            // 3 at level 3 or higher, or when upperDomainConfig is set, upperServerLevel is above
            // 1 and upperServer lacks a dot; with no dotted address it becomes 4.
            config.provisioningMode = 0;
            if(ConfigStore.autoProvisioningLevel > 0)
            {
                if(isip || ConfigStore.autoProvisioningLevel >= 2)
                {
                    config.provisioningMode = 1;
                    if(ConfigStore.provisioningDisabled || config.provisioningState == 1)
                    {
                        config.provisioningMode = 0;
                    }
                    else
                    {
                        if(str_serveraddress1.length() >= 1 && str_serveraddress1.indexOf(".") >= 0)
                        {
                            if(ConfigStore.autoProvisioningLevel >= 3)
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
                    // A mode of 3 always drops to 2 when upperDomainConfig is set, so mode 3
                    // reaches the first branch only with an empty upperDomainConfig. Example:
                    // level 3, dotted address, upperDomainConfig set gives 3, then 2, then the
                    // second branch.
                    if(config.provisioningMode == 3 && config.upperDomainConfig.length() > 0)
                    {
                        config.provisioningMode = 2;
                    }
                    if(config.provisioningMode >= 3)
                    {
                        config.autoProvision(config.resolvedServer, true, false);
                        // Success means provisionedServer is non-empty. The mode then collapses to
                        // 1 and the provisioned address replaces the chosen one.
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
                        // Unlike the first branch, a failure here changes neither the log nor the
                        // status text.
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
            if(str_serveraddress1.length() > 0)
            {
                applet.wrongserveraddress = true;
            }
            // The ownDomain match is a substring test. A connectionMode below 3 becomes 7, and
            // minPeriod is raised to at least 40. Otherwise a mode of 7 is restored from
            // savedConnectionMode only when that value is 0 or more.
            if(str_serveraddress1.indexOf(config.ownDomain) >= 0)
            {
                if(ConfigStore.connectionMode < 3)
                {
                    ConfigStore.connectionMode = 7;
                }
                ConfigStore.connectionOption = 2;
                if(config.minPeriod < 40)
                {
                    config.minPeriod = 40;
                }
                config.putToLog(5, "EVENT,set iswsptrt1 to " + ConfigStore.formatInt(ConfigStore.connectionMode));
            }
            else
            {
                if(ConfigStore.connectionMode == 7 && ConfigStore.savedConnectionMode >= 0)
                {
                    ConfigStore.connectionMode = ConfigStore.savedConnectionMode;
                    config.putToLog(5, "EVENT,set iswsptrt2 to " + ConfigStore.formatInt(ConfigStore.connectionMode));
                }
            }
            // The port is appended only when there is no colon, and an empty address also becomes
            // ":5061", which then passes the length check below.
            if(config.transportType == 2)
            {
                if(str_serveraddress1.indexOf(":") < 0)
                {
                    str_serveraddress1 = str_serveraddress1 + ":5061";
                }
            }
            if(str_serveraddress1.length() > 0)
            {
                applet.SetFieldServer(str_serveraddress1, true);
            }
            if(config.presetUsername.length() > 0)
            {
                applet.SetFieldUsername(config.presetUsername);
            }
            // The username is taken from the current field, then "username", then "t47r41", and
            // only the last step is trimmed.
            String str_contr_username1 = applet.GetFieldUsername();
            String str_contr_username2 = config.getParam("username", str_contr_username1);
            String str_contr_username3 = config.getParam("t47r41", str_contr_username2).trim();
            // The "USERNAME"/"PASSWORD" pair is cleared only when no password is stored, so a real
            // stored password keeps the name.
            if(str_contr_username3.equals("USERNAME") && config.getRawParam("password").equals("PASSWORD") && config.storedPassword.length() < 1)
            {
                str_contr_username3 = "";
            }
            applet.SetFieldUsername(str_contr_username3);

            // The auth username is taken from the field, then "sipusername", then "authusername",
            // and it is not trimmed.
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

            // The display name is changed only by the "displayname" parameter.
            String str_contr_displayname1 = applet.GetFieldDisplayname();
            String str_contr_displayname3 = config.getParam("displayname", str_contr_displayname1);
            applet.SetFieldDisplayname(str_contr_displayname3);
        }
        catch(Throwable g)
        {
        }
    }
}
