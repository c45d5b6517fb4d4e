package quarivia;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.Timer;

/**
 * Copies values from a ConfigStore into the quarivia_2 form fields and sets which of its controls
 * are visible or enabled.
 */
public class SettingsApplier {
    quarivia_2 applet = null;
    ConfigStore config = null;

    /** Apply the settings stored in the ConfigStore */
    private void applySettings() {
        // Each step sits in its own try that swallows Throwable, so a failure in one step never
        // stops the later ones.
        try {
            ConfigStore.realm = config.readParam("realm");
            config.md5 = config.readParam("md5");
            config.quariviaToJs = config.readParamOr("webphonetojs",
                    "webphonetojs");
            // With an md5 value set, the password field is cleared instead of filled.
            if (config.md5.length() > 0) {
                applet.SetFieldPwd("");
            } else {
                // Precedence, lowest first: stored password, then "password", then "f83bgg63sp".
                String rpwdStr = config.readParamOr("password",
                        config.storedPassword);
                String rpwd = config.readParamOr("f83bgg63sp",
                        rpwdStr).trim();
                // The pair PASSWORD with USERNAME counts as no password.
                if (rpwd != null && rpwd.equals("PASSWORD") &&
                        config.readParam("username").equals("USERNAME")) {
                    rpwd = "";
                }
                if (rpwd != null) {
                    rpwd = rpwd.trim();
                }
                if (config.passwordEncoding > 0) {
                    rpwd = config.convertPassword(false, rpwd);
                }
                // An empty result keeps whatever the password field already holds.
                if (rpwd == null || rpwd.length() < 1) {
                    rpwd = applet.GetFieldPwd();
                }
                applet.SetFieldPwd(rpwd);
            }
        } catch (Throwable ignored) {
        }

        try {
            // Mode 1 is resolved to 2 or 3 here, before the volume controls are laid out below, so
            // that code never sees 1.
            if (config.volumeControlMode == 1) { //default auto
                if (config.extendedLayout) {
                    config.volumeControlMode = 2;
                } else {
                    config.volumeControlMode = 3;
                }
            }

            // Later sources win: field, then presetCallTo, then "callto", "to", "nwn7a3plgt". With
            // "callto" and "to" both given, "to" is used.
            String numtocall = applet.GetFieldCallto();
            if (config.presetCallTo.length() > 0) {
                numtocall = config.presetCallTo;
            }
            numtocall = config.readParamOr("callto", numtocall);
            numtocall = config.readParamOr("to", numtocall);
            numtocall = config.readParamOr("nwn7a3plgt", numtocall);
            if (numtocall.length() > 0) {
                // Only ever set to true here, never reset to false.
                applet.hascalltosetting = true;
            }
            applet.SetFieldCallto(numtocall, true);
        } catch (Throwable ignored) {
        }
        try {
            if (config.disableMessageButtons) {
                applet.button2.setEnabled(false);
                applet.jButton15.setEnabled(false);
                applet.jButton13.setEnabled(false);
            }
            // Compact mode hides the login fields and deselects jCheckBox1; the other branch shows
            // them and selects it.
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
            // Without the extended layout all four extra buttons are hidden whatever the count.
            // With it, a count of 2 keeps jButton20 and jButton21 and hides the rest; 4 or more
            // hides none.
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
        // These steps run after the compact or full layout, so they hide fields that the full
        // layout just made visible.
        if (ConfigStore.hideServerField) {
            try {
                applet.label4.
                  setVisible(false);
                applet.
                  field_server.setVisible(false);
            } catch (Throwable ignored) {
            }
        }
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

            // Only the value 0 hides jButton17.
            if (config.button17Setting == 0) {
                applet.jButton17.
                  setVisible(false);
            }
        } catch (Throwable ignored) {
        }

        try {
            // Mode 0 hides every volume control. Mode 3 keeps jSlider3, jSlider4 and the two icon
            // buttons. Any other mode keeps jSlider1, jSlider2 and the labels.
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
                // Icons are loaded only with guiLevel 2 or more and a GUI. If loading fails, both
                // buttons are hidden rather than shown without icons.
                if (config.guiLevel >= 2) {
                    if (ConfigStore.hasGui) {
                        try {
                            ClassLoader cl2 = applet.getClass().
                              getClassLoader();
                            URL im1 = cl2.getResource(
                              "quarivia/speaker.jpg");
                            URL im2 = cl2.getResource(
                              "quarivia/micro.jpg");
                            ImageIcon imi1 = new ImageIcon(im1);
                            applet.jButton26.setIcon(imi1);
                            ImageIcon imi2 = new ImageIcon(im2);
                            applet.jButton27.setIcon(imi2);
                        } catch (Throwable e) {
                            config.logError(4,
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
            // This can hide jButton15 again after compact mode made it visible.
            if (ConfigStore.messagingMode < 2) {
                applet.jButton15.setVisible(false);
                applet.jButton13.setVisible(false);
            } else if (ConfigStore.messagingMode == 2) {
                applet.jButton13.setText("SMS");
            }
            // This can hide jButton14 again after compact mode made it visible.
            if (config.secondaryButtonMode < 2) {
                applet.jButton14.setVisible(false);
                applet.button2.setVisible(false);
            }

            if (config.showLogo && ConfigStore.hasGui) {
                try {
                    ClassLoader cl2 = applet.getClass().getClassLoader();
                    URL im1 = cl2.getResource("quarivia/logo.jpg");
                    ImageIcon imi1 = new ImageIcon(im1);
                    applet.jButton28.setIcon(imi1);
                    applet.jButton28.setVisible(true);
                } catch (Throwable e) {
                    config.logError(4, "phone.logo", e);
                    applet.jButton28.setVisible(false);
                }
            } else {
                applet.jButton28.setVisible(false);
            }

        } catch (Throwable ignored) {
        }
        try {
            // Sliders 1 and 3 load with true, 2 and 4 with false. Each passes its current value
            // in.
            applet.jSlider1.setValue
             (config.loadVolume(true, applet.jSlider1.getValue()));
            applet.jSlider2.setValue
             (config.loadVolume(false, applet.jSlider2.getValue()));
            applet.jSlider3.setValue
             (config.loadVolume(true, applet.jSlider3.getValue()));
            applet.jSlider4.setValue
             (config.loadVolume(false, applet.jSlider4.getValue()));
        } catch (Throwable ers) {
            config.logError(2, "phone.setvol",
              ers);
        }
        // This step is outside any try, so an exception here leaves the method.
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
            // Runs after the password and call-to steps, so hardcoded values replace what was
            // loaded above. The server is forced unless overriding is allowed and the field
            // already holds a value.
            if (ConfigStore.hardcodedServer.length() > 0 &&
              (!config.allowServerOverride || applet.
               GetFieldServer().length() < 1)) {
                applet.SetFieldServer(ConfigStore.hardcodedServer,
                  true);
                applet.field_server.setEnabled(false);
            }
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
            // Runs after the hardcoded server, so the default only fills a field that is still
            // empty.
            if (ConfigStore.defaultServer.length() > 0 &&
              applet.GetFieldServer().length() < 1) {
                applet.SetFieldServer(ConfigStore.defaultServer,
                  true);
            }
        } catch (Throwable ignored) {
        }
//STATUS
        try {
            // Swing timers repeat by default, so this fires every 100 ms on the event thread. The
            // timer is not stored, so nothing here stops it.
            Timer stsupdate = new Timer(100,
              new QuariviaTickListener(applet));
            stsupdate.start();
            if (ConfigStore.hasGui) {
                applet.TranslateGUI();
            }
        } catch (Throwable ignored) {
        }
//AUTOAKCIOK
        try {
            applet.PutToDebugLog(3, "EVENT," +
              ConfigStore.appName +
              " init finished2");
            // Set last; if the log call above throws, modulestatus is not set to 2.
            applet.modulestatus =
              2;

        } catch (Throwable ers) {
            config.logError(2, "phone.autoactions", ers);
        }
    }
}
