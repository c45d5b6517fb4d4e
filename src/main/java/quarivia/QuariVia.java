/*
 * Runs the softphone window and its command API on one object. main or the hosting page calls
 * init, which builds the settings store, applies the settings, loads the media library and starts
 * the API servers. With auto registration or auto call set, init also runs API_Start on a thread
 * of its own. The SIP stack is created lazily by sip(), and linestate, selectedline, the contacts
 * list and the store are state that all the API_ methods share. Those methods answer with "OK", a
 * value or an "ERROR: ..." text rather than throwing. DoStop takes every part down in a fixed
 * order and saves the settings last.
 */
package quarivia;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;

/**
 * The phone: a JApplet that also runs standalone in a JFrame (main). Its settings come from the
 * wpcfg ini files, the command line (name=value arguments) and the document URL.
 */
public class QuariVia extends JApplet {

    /** The command line's name=value settings, one a line (CRLF); initDefaults consumes them. */
    static String commandline = "";

    /**
     * init creates the store only when none is attached yet, so a second init reuses it.
     */
    ConfigStore common = null;
    JFrame frame = null;
    /**
     * Set by main; it makes getDocumentBase and getParameter answer null.
     */
    boolean isStandalone = false;
    /**
     * DoStop raises it to at least 8 while stopping and sets it to 0 at the end; API_TestEx
     * reports it.
     */
    int modulestatus = 0;
    int loadedcfgfileversion = 0;
    int generatedhkeys = 0;
    int[] blinkiglines = null;
    boolean asynccfgsave = false;
    Locale deflocale = null;
    Thread mainthread = null;
    LogFrame logframe = null;
    /** The status text the tick listener puts on label5. */
    String statustext = "";
    /** The selected line (1 to 4): the extra buttons select it. */
    int selectedline = 1;
    /**
     * Both range 0..100: API_SetVolume clamps and saves them, and LoadVolumeSettings restores them
     * with the current value as the fallback.
     */
    int speakervolume = 50;
    int micvolume = 50;
    /** The status timers started so far. */
    int tickers = 0;

    /**
     * These are boxed, and init unboxes them in conditions, so a null here would throw there.
     */
    Boolean auto_register = Boolean.FALSE;
    Boolean auto_capabilityrequest = Boolean.FALSE;
    Boolean auto_natkeepalive = Boolean.FALSE;
    Boolean iscompact = Boolean.FALSE;
    /**
     * With a non-empty call-to field, API_Start dials it after registering.
     */
    boolean auto_call = false;
    boolean hascalltosetting = false;
    boolean wrongserveraddress = false;
    boolean usestatuscolors = true;
    Color deftextcolor = Color.black;
    /**
     * Follows field_server whenever SetFieldServer writes the field.
     */
    String serverdomainandport = "";
    String cfgproxyaddress = "";
    String usr_proxydomainandport = "";
    String origproxyaddress = "";
    String color_background = "";
    String color_label_background = "";
    String color_label_foreground = "";
    String color_edit_background = "";
    String color_edit_foreground = "";
    String color_buton_background = "";
    String color_buton_foreground = "";
    String color_other_foreground = "";

    // keypad: 1-9, *, 0, #
    JButton jButton1 = new JButton("1");
    JButton jButton2 = new JButton("2");
    JButton jButton3 = new JButton("3");
    JButton jButton4 = new JButton("4");
    JButton jButton5 = new JButton("5");
    JButton jButton6 = new JButton("6");
    JButton jButton7 = new JButton("7");
    JButton jButton8 = new JButton("8");
    JButton jButton9 = new JButton("9");
    JButton jButton10 = new JButton("*");
    JButton jButton11 = new JButton("0");
    JButton jButton12 = new JButton("#");
    JButton jButton13 = new JButton("Call");
    JButton jButton14 = new JButton("Hangup");
    JButton jButton15 = new JButton("Chat");
    JButton jButton16 = new JButton("Logs");
    JButton jButton17 = new JButton("Hold");
    JButton jButton18 = new JButton("Transfer");
    JButton jButton19 = new JButton("Conference");
    JButton jButton20 = new JButton("Line 1");
    JButton jButton21 = new JButton("Line 2");
    JButton jButton22 = new JButton("Line 3");
    JButton jButton23 = new JButton("Audio");
    JButton jButton24 = new JButton("Line 4");
    JButton jButton25 = new JButton("Mute");
    JButton jButton26 = new JButton();
    JButton jButton27 = new JButton();
    JButton jButton28 = new JButton();
    JButton jButton29 = new JButton("Advanced");
    JButton jButton30 = new JButton("Video");
    JButton jButton31 = new JButton("Stop video");
    JButton button1 = new JButton("Redial");
    JButton button2 = new JButton("Send");
    JButton button3 = new JButton("Copy");
    JButton button4 = new JButton("Clear");
    JButton button5 = new JButton("Close");
    JCheckBox jCheckBox1 = new JCheckBox("Full");
    JTextField field_server = new JTextField();
    JTextField field_username = new JTextField();
    JPasswordField field_password = new JPasswordField();
    JTextField field_authusername = new JTextField();
    JTextField field_displayname = new JTextField();
    JTextField field_callto = new JTextField();
    JLabel label1 = new JLabel("Password");
    JLabel label2 = new JLabel("Username");
    JLabel label3 = new JLabel("Call to");
    JLabel label4 = new JLabel("Server");
    JLabel label5 = new JLabel(" ");
    JLabel label7 = new JLabel();
    JLabel jLabel1 = new JLabel("Auth username");
    JLabel jLabel2 = new JLabel("Speaker");
    JLabel jLabel3 = new JLabel("Microphone");
    JLabel jLabel4 = new JLabel("Display name");
    JLabel jLabel1xx = new JLabel(" ");
    /**
     * jSlider1 is the speaker volume handled by jSlider1_stateChanged; all four sliders start at
     * 50 on a 0..100 scale.
     */
    JSlider jSlider1 = new JSlider(0, 100, 50);
    JSlider jSlider2 = new JSlider(0, 100, 50);
    JSlider jSlider3 = new JSlider(0, 100, 50);
    JSlider jSlider4 = new JSlider(0, 100, 50);
    JTextArea jTextArea1 = new JTextArea(4, 20);
    /**
     * Wraps jTextArea1: API_Chat makes both visible, and chatReceived appends to the area.
     */
    JScrollPane jScrollPane1 = new JScrollPane(jTextArea1);

    /** Starts the phone standalone: each argument is a name=value setting. */
    public static void main(String[] args) {
        // Each argument becomes one CRLF-ended line, so an argument containing spaces stays one
        // setting.
        for (String a : args) commandline += a + "\r\n";
        QuariVia applet = new QuariVia();
        applet.isStandalone = true;
        applet.frame = new JFrame(ConfigStore.appName);
        // Closing the window does not dispose it; windowClosing starts an FtpDownThread with the
        // applet instead, as API_Exit does.
        applet.frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        applet.frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                new FtpDownThread(applet).start();
            }
        });
        applet.frame.getContentPane().add(applet, BorderLayout.CENTER);
        // init runs before pack, so pack sizes the frame to what init put into the applet.
        applet.init();
        applet.frame.pack();
        applet.frame.setVisible(true);
    }

    @Override
    public void init() {
        // A store that is already attached is kept, so its state survives a second init.
        if (common == null) {
            common = new ConfigStore();
            common.attachApplet(this);
        }
        // The settings go in first, because the media library and startApi both read from the
        // store.
        new SettingsApplier(this, common).init();
        mediaench = new Mediaench(common, 0, true);
        // a phone started before in this process loaded the library: this one takes it up here
        if (!mediaench.isAlive()) mediaench.load();
        startApi();
        // The start actions run on their own thread, so init returns without waiting for the
        // network.
        if (auto_register || auto_call) new Thread(this::API_Start, "start").start();
    }

    @Override
    public void destroy() {
        // The reason only goes into the log.
        DoStop(2);
    }

    /** Lays out the window and registers its listeners. */
    void jbInit() {
        // Two columns, each label left of its field; the speaker and microphone labels and the two
        // text-less buttons head the four sliders.
        JPanel login = new JPanel(new GridLayout(0, 2));
        login.add(label4);
        login.add(field_server);
        login.add(label2);
        login.add(field_username);
        login.add(label1);
        login.add(field_password);
        login.add(jLabel1);
        login.add(field_authusername);
        login.add(jLabel4);
        login.add(field_displayname);
        login.add(label3);
        login.add(field_callto);
        login.add(jLabel2);
        login.add(jSlider1);
        login.add(jLabel3);
        login.add(jSlider2);
        login.add(jButton26);
        login.add(jSlider3);
        login.add(jButton27);
        login.add(jSlider4);
        JPanel keys = new JPanel(new GridLayout(0, 4));
        for (JButton b : new JButton[] {jButton1, jButton2, jButton3, jButton4, jButton5, jButton6, jButton7, jButton8,
                jButton9, jButton10, jButton11, jButton12, jButton13, jButton14, jButton15, jButton16, jButton17, jButton18,
                jButton19, jButton20, jButton21, jButton22, jButton24, jButton23, jButton25, jButton28, jButton29, jButton30,
                jButton31, button1, button2, button3, button4, button5}) {
            keys.add(b);
        }
        keys.add(jCheckBox1);
        JPanel status = new JPanel(new GridLayout(0, 1));
        status.add(label7);
        status.add(label5);
        status.add(jLabel1xx);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(login, BorderLayout.NORTH);
        getContentPane().add(keys, BorderLayout.CENTER);
        getContentPane().add(jScrollPane1, BorderLayout.EAST);
        getContentPane().add(status, BorderLayout.SOUTH);
        // The log window is created once and reused; every click sets it back to 640x480 and shows
        // it again.
        jButton16.addActionListener(e -> {
            if (logframe == null) logframe = new LogFrame();
            logframe.setSize(640, 480);
            logframe.setVisible(true);
        });
        jButton9.addActionListener(new Button9ActionListener(this));
        jButton24.addActionListener(new Button24ActionListener(this));
        jSlider1.addChangeListener(new Slider1ChangeListener(this));
    }

    /** Keypad key 9: a DTMF digit in a call, else a digit of the number to call. */
    void jButton9_actionPerformed(ActionEvent e) {
        // State 4 is Speaking in LINESTATES, so during a call the digit goes out as DTMF;
        // otherwise it extends the call-to field.
        if (linestate[selectedline] == 4) API_Dtmf(selectedline, jButton9.getText());
        else field_callto.setText(GetFieldCallto() + jButton9.getText());
    }

    /** The fourth extra button selects line 4 and answers a call ringing there. */
    void jButton24_actionPerformed(ActionEvent e) {
        // The line is selected in every case; a call is also answered only when the line is in
        // state 1, Ringing.
        selectedline = 4;
        SetStatusText("Line 4 selected");
        if (linestate[4] == 1) API_Accept(4);
    }

    /** The speaker volume: applied and saved. */
    void jSlider1_stateChanged(ChangeEvent e) {
        // Intermediate drag values are skipped, so only the released position is stored.
        if (jSlider1.getValueIsAdjusting()) return;
        speakervolume = jSlider1.getValue();
        // Before init common is null; the value is still kept in speakervolume.
        if (common != null) common.saveSetting("volume_speaker", speakervolume);
    }

    // ------------------------------------------------------------------ settings

    /** Restores the saved settings and counters from the user directory. */
    void LoadSettings() {
        common.load();
        // The current value is passed as the fallback, so a missing or non-numeric saved entry
        // leaves it unchanged.
        loadedcfgfileversion = ConfigStore.parseInt(common.savedSettings.get("cfgfileversion"), loadedcfgfileversion);
        common.startCounter = ConfigStore.parseInt(common.savedSettings.get("startcounter"), common.startCounter);
        common.subscriptionFailures = ConfigStore.parseInt(common.savedSettings.get("subscriptionfailures"), common.subscriptionFailures);
    }

    /** Saves what the user entered and the counters to the user directory. */
    void SaveSettings() {
        // The fields are read at save time, so what the user typed last is what gets kept.
        common.putParam(common.savedSettings, "serveraddress", GetFieldServer());
        common.putParam(common.savedSettings, "username", GetFieldUsername());
        common.putParam(common.savedSettings, "authusername", GetFieldAuthusername());
        common.putParam(common.savedSettings, "displayname", GetFieldDisplayname());
        common.putParam(common.savedSettings, "callto", GetFieldCallto());
        // The version written is the store's cfgFileVersion, not the one that was loaded.
        common.putParam(common.savedSettings, "cfgfileversion", ConfigStore.intToString(common.cfgFileVersion));
        common.putParam(common.savedSettings, "startcounter", ConfigStore.intToString(common.startCounter));
        common.putParam(common.savedSettings, "subscriptionfailures", ConfigStore.intToString(common.subscriptionFailures));
        // The whole map is written once, after all values are put.
        common.saveSettings();
    }

    void LoadVolumeSettings(boolean speaker) {
        if (speaker) speakervolume = common.loadVolume(true, speakervolume);
        else micvolume = common.loadVolume(false, micvolume);
    }

    /** Applies the URL's query: name=value pairs split by '&'. */
    void parseDOCParams(String query) {
        // Example: "user=a%40b&x=&=v" applies user=a@b; x is skipped because its value is empty,
        // and "=v" because it has no name.
        for (String pair : query.split("&")) {
            int i = pair.indexOf('=');
            if (i < 1) continue;
            String value = URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8).trim();
            // Names and values are both URL-decoded and trimmed; document settings pass 3 as the
            // last argument, where the API setters pass 2.
            if (value.length() > 0) common.applyParam(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8).trim(), value, false, 3);
        }
    }

    /** True when a page holds the applet (it has a stub). */
    boolean haspage() {
        // getCodeBase throws a NullPointerException when no stub is set, and that case is taken to
        // mean there is no page.
        try {
            getCodeBase();
            return true;
        } catch (NullPointerException e) {
            return false;
        }
    }

    /** Standalone there is no page, and an applet without a stub has none either. */
    @Override
    public URL getDocumentBase() {
        return isStandalone || !haspage() ? null : super.getDocumentBase();
    }

    /** The page's applet parameter; a standalone run has none. */
    @Override
    public String getParameter(String name) {
        return isStandalone || !haspage() ? null : super.getParameter(name);
    }

    /**
     * Falls back to def whenever getParameter gives null, which is always the case in a standalone
     * run.
     */
    String getParameter(String name, String def) {
        String v = getParameter(name);
        return v == null ? def : v;
    }

    /** The page's script object: a standalone run has no page to talk to. */
    void InitJSObj() {
        PutToDebugLog(5, "EVENT,no page script object");
    }

    void TranslateGUI() {
        // The lookup key is each component's current text, so the labels are translated from
        // whatever they show now.
        for (JLabel l : new JLabel[] {label1, label2, label3, label4, jLabel1, jLabel2, jLabel3, jLabel4}) {
            l.setText(common.translate(l.getText()));
        }
        // The digit keys, the line buttons and the other remaining buttons keep their texts.
        for (JButton b : new JButton[] {jButton13, jButton14, jButton15, jButton16, jButton17, jButton18, jButton19, jButton23, jButton25, jButton29}) {
            b.setText(common.translate(b.getText()));
        }
    }

    void LogEnvironment() {
        PutToDebugLog(4, "EVENT,java " + System.getProperty("java.version") + " on " + System.getProperty("os.name") + " "
                + System.getProperty("os.arch") + ", locale " + Locale.getDefault() + ", dir " + common.userDirectory);
    }

    void PutToDebugLog(int level, String msg) {
        // Messages are dropped while common is still null, that is, before init.
        if (common != null) common.putToLog(level, msg);
    }

    void SetStatusText(String s) {
        // Only stores the text; API_GetStatus reports it for an idle line.
        statustext = s;
        PutToDebugLog(5, "EVENT,status " + s);
    }

    /** Stops the phone: saves the settings, closes its windows. */
    void DoStop(int reason) {
        // A higher status is never lowered; the status stays at 8 or above until the last step
        // sets it to 0.
        if (modulestatus < 8) modulestatus = 8;
        PutToDebugLog(3, "EVENT,stop (" + ConfigStore.intToString(reason) + ")");
        // Each part is stopped and then its field is nulled, so a second DoStop skips what is
        // already down.
        if (apiserver != null) {
            apiserver.requestStop();
            apiserver.closeAll();
            apiserver = null;
        }
        if (sipstack != null) {
            // Unregistering and hanging up come before close, so their requests can still go out;
            // lines are numbered from 1.
            API_Unregister();
            for (int i = 1; i < linestate.length; i++) API_Hangup(i, "");
            sipstack.close();
            sipstack = null;
        }
        if (common.tunnel != null) {
            common.exiting = true;
            common.tunnel.close();
            common.tunnel = null;
        }
        if (mediaench != null) {
            mediaench.shutdown();
            mediaench = null;
        }
        if (simpletcp != null) {
            simpletcp.requestStop();
            simpletcp.close();
            simpletcp = null;
        }
        // A failed save is only logged, so the windows still close and the status still returns to
        // 0.
        try {
            SaveSettings();
        } catch (Throwable e) {
            common.logException(3, "stop", e);
        }
        // Disposal is handed to the Swing thread, because DoStop can run on any thread.
        SwingUtilities.invokeLater(() -> {
            if (logframe != null) logframe.dispose();
            if (frame != null) frame.dispose();
        });
        modulestatus = 0;
    }

    // ------------------------------------------------------------------ fields

    String GetFieldServer() {
        return field_server.getText();
    }

    void SetFieldServer(String s, boolean force) {
        // Without force, the field is only filled when it is empty, so a value the user typed
        // wins; serverdomainandport changes only when the field is written.
        if (force || GetFieldServer().length() < 1) {
            field_server.setText(s);
            serverdomainandport = s;
        }
    }

    String GetFieldUsername() {
        return field_username.getText();
    }

    void SetFieldUsername(String s) {
        field_username.setText(s);
    }

    String GetFieldPwd() {
        // Copies the password characters into a String.
        return new String(field_password.getPassword());
    }

    void SetFieldPwd(String s) {
        field_password.setText(s);
    }

    String GetFieldAuthusername() {
        return field_authusername.getText();
    }

    void SetFieldAuthusername(String s) {
        field_authusername.setText(s);
    }

    String GetFieldDisplayname() {
        return field_displayname.getText();
    }

    void SetFieldDisplayname(String s) {
        field_displayname.setText(s);
    }

    String GetFieldCallto() {
        return field_callto.getText();
    }

    void SetFieldCallto(String s, boolean force) {
        // Without force, an existing call-to entry is kept.
        if (force || GetFieldCallto().length() < 1) field_callto.setText(s);
    }

    // ------------------------------------------------------------------ API (WpApiServer)

    /** The API server, when the settings give it a port or an address. */
    WpApiServer apiserver = null;
    /** Serves the TCP API port when the API server runs over UDP (one transport each). */
    SimpleTcpServer simpletcp = null;
    /** The state of each line (1..): an index of LINESTATES. */
    int[] linestate = new int[10];
    /**
     * The index is the state number: 0 Idle, 1 Ringing, 4 Speaking, 5 On hold, 6 Finished;
     * API_IsInCall counts 1 to 5, and the connected count takes 4 and 5.
     */
    static final String[] LINESTATES = {"Idle", "Ringing", "Calling", "Ringback", "Speaking", "On hold", "Finished"};
    /**
     * Set by API_SetPresenceStatus, even while presence is off; it starts as Online.
     */
    String presencestatus = "Online";
    /** Set after a connected call: the user may be asked to rate it. */
    boolean needrating = false;
    /**
     * Time of the last API_HTTPKeepAlive, as ConfigStore.currentTime gives it.
     */
    long lastkeepalive = 0;
    /** name, sip, phone, speeddial of each contact; kept in contacts.txt in the user directory. */
    java.util.List<String[]> contacts = null;
    /**
     * Fixed error texts returned by the API methods.
     */
    static final String NOSTACK = "ERROR: no SIP stack";
    static final String NOMEDIA = "ERROR: no media engine";

    /** Starts the API server when the settings ask for it. */
    void startApi() {
        // Any of the three ports above 1, or a connect address longer than two characters, starts
        // the server; the null checks mean a repeated call starts nothing twice.
        if (apiserver == null && (ConfigStore.wpApiTcpPort > 1 || ConfigStore.wpApiUdpPort > 1 || ConfigStore.wpApiTlsPort > 1
                || common.wpApiConnectAddress.length() > 2)) {
            apiserver = new WpApiServer(common);
            apiserver.start();
        }
        if (simpletcp == null && ConfigStore.wpApiUdpPort > 1 && ConfigStore.wpApiTcpPort > 1) {
            simpletcp = new SimpleTcpServer(common, null);
            simpletcp.listen(ConfigStore.wpApiTcpPort);
        }
    }

    int lines() {
        // The extra button count, capped at 9 (linestate has 10 entries and lines start at 1) and
        // at least 1; for example, 0 buttons give 1 line and 12 give 9.
        return Math.max(1, Math.min(common.extraButtonCount, linestate.length - 1));
    }

    int line(int line) {
        // 0 or any negative number means the selected line; there is no upper bound, so callers
        // keep the line below the array's length.
        return line < 1 ? selectedline : line;
    }

    String API_Poll() {
        // Taking and clearing under the events lock means an event added at the same time lands in
        // this answer or the next; with no events the answer is "".
        synchronized (common.events) {
            String s = String.join("\r\n", common.events);
            common.events.clear();
            return s;
        }
    }

    String API_TestEcho(String echo) {
        return echo;
    }

    String API_Test() {
        return "OK";
    }

    String API_TestEx() {
        return "OK," + API_GetVersion() + ",status " + ConfigStore.intToString(modulestatus) + ",lines " + ConfigStore.intToString(lines());
    }

    String API_GetStatus(int line, int strict) {
        String s = API_GetLineStatusText(line);
        // With strict 0, an idle line answers with the last status text when there is one; an
        // error text for a bad line is always passed through.
        return strict == 0 && s.equals(LINESTATES[0]) && statustext.length() > 0 ? statustext : s;
    }

    boolean API_HTTPKeepAlive() {
        lastkeepalive = ConfigStore.currentTime();
        return true;
    }

    String API_GetVersion() {
        return ConfigStore.appName + " " + ConfigStore.appVersion;
    }

    String API_GetWorkdir() {
        // storageDir wins when it is set; otherwise userDirectory is used.
        return common.storageDir.length() > 0 ? common.storageDir : common.userDirectory;
    }

    // settings and credentials

    /** Applies one setting as the command line would, then applies the settings again. */
    String API_SetParameter(String param, String value) {
        // A blank name is refused before anything is applied.
        if (param.trim().length() < 1) return "ERROR: no parameter name";
        common.applyParam(param.trim(), value, false, 2);
        new SettingsApplier(this, common).apply();
        return "OK";
    }

    /** name=value entries, one a line or split by ';'. */
    String API_SetParameters(String parameters) {
        String bad = "";
        // Example: "a=1;b\nc = 3" applies a=1 and c=3 and answers "ERROR: not name=value: b"; good
        // entries stay applied, and a value cannot hold ';' because ';' splits entries.
        for (String e : parameters.split("\r\n|\n|;")) {
            if (e.trim().length() < 1) continue;
            if (e.indexOf('=') > 0) common.applyParam(e.substring(0, e.indexOf('=')).trim(), e.substring(e.indexOf('=') + 1).trim(), false, 2);
            else bad += " " + e.trim();
        }
        new SettingsApplier(this, common).apply();
        return bad.length() > 0 ? "ERROR: not name=value:" + bad : "OK";
    }

    String API_SetCredentials(String server, String username, String password, String authname, String displayname) {
        // Empty arguments leave their field and setting as they are, so this cannot clear a value;
        // API_ClearCredentials does that.
        if (server.length() > 0) SetFieldServer(server, true);
        if (username.length() > 0) SetFieldUsername(username);
        if (password.length() > 0) SetFieldPwd(password);
        if (authname.length() > 0) SetFieldAuthusername(authname);
        if (displayname.length() > 0) SetFieldDisplayname(displayname);
        String[][] given = {{"serveraddress", server}, {"username", username}, {"password", password}, {"authusername", authname}, {"displayname", displayname}};
        // Each given value is also stored as a setting under the name shown beside it.
        for (String[] g : given) if (g[1].length() > 0) common.applyParam(g[0], g[1], false, 2);
        return "OK";
    }

    /** As API_SetCredentials with the digest hash MD5(user:realm:password) and its realm. */
    String API_SetCredentialsMD5(String server, String username, String md5, String realm) {
        // The password is passed empty, so the field keeps its old text until the SetFieldPwd
        // below clears it.
        API_SetCredentials(server, username, "", "", "");
        common.md5 = md5;
        // realm is static, shared by every store in the process, while md5 belongs to this store.
        ConfigStore.realm = realm;
        common.applyParam("md5", md5, false, 2);
        common.applyParam("realm", realm, false, 2);
        SetFieldPwd("");
        return "OK";
    }

    void API_ClearCredentials() {
        // Each entry is removed from both the current and the saved parameters and then saved, so
        // it does not return at the next start; the server address and display name stay.
        for (String k : new String[] {"username", "password", "authusername", "md5", "realm"}) {
            common.params.remove(k);
            common.savedSettings.remove(k);
        }
        common.saveSettings();
        common.md5 = "";
        ConfigStore.realm = "";
        SetFieldUsername("");
        SetFieldPwd("");
        SetFieldAuthusername("");
    }

    void API_DelSettings(int level) {
        common.clearSettings(false);
    }

    String API_SetSSID(String ssidval) {
        ConfigStore.ssidVal = ssidval;
        return "OK";
    }

    /** Keeps the changed DID pair in the saved settings. */
    String API_SetDIDChange(String did1, String did2) {
        common.putParam(common.savedSettings, "did1", did1);
        common.saveSetting("did2", did2);
        return "OK";
    }

    /** Starts over with a new user: the old credentials go. */
    String API_NewUser(String user) {
        // Clearing first means the old password and digest are never paired with the new user.
        API_ClearCredentials();
        SetFieldUsername(user);
        common.applyParam("username", user, false, 2);
        return "OK";
    }

    /** 1 when there is a number to call. */
    int API_NumExists() {
        return GetFieldCallto().trim().length() > 0 ? 1 : 0;
    }

    boolean API_NeedRatingRequest() {
        // Read and clear: only the first call after needrating was set sees true.
        boolean r = needrating;
        needrating = false;
        return r;
    }

    // lines

    int API_SetLine(int line) {
        // Lines above lines() are refused even where linestate has room for them.
        if (line < 1 || line > lines()) return -1;
        selectedline = line;
        return line;
    }

    /** A line number, or "free" / "next" for the first idle line. */
    String API_SetLineEx(String line) {
        int l = ConfigStore.parseInt(line, -1);
        if (line.trim().equalsIgnoreCase("free") || line.trim().equalsIgnoreCase("next")) {
            for (int i = lines(); i >= 1; i--) if (linestate[i] == 0) l = i;
        }
        return API_SetLine(l) < 0 ? "ERROR: no such line " + line : ConfigStore.intToString(l);
    }

    String API_GetLine() {
        return ConfigStore.intToString(selectedline);
    }

    int API_GetLineStatus(int line) {
        line = line(line);
        // Negative only for a line at or beyond linestate's 10 entries; 0 and below read the
        // selected line.
        return line < linestate.length ? linestate[line] : -1;
    }

    String API_GetLineStatusText(int line) {
        int s = API_GetLineStatus(line);
        // The check on -1 keeps an out-of-range line from indexing LINESTATES.
        return s < 0 ? "ERROR: no such line" : LINESTATES[s];
    }

    // contacts and blacklist

    java.io.File contactsFile() {
        // userDirectory is joined without a separator, so it must end with one.
        return new java.io.File(common.userDirectory + "contacts.txt");
    }

    java.util.List<String[]> contacts() {
        // Loaded once, on first use; after a read failure the list holds what was read so far, and
        // later calls do not retry.
        if (contacts == null) {
            contacts = new java.util.ArrayList<>();
            try {
                if (contactsFile().isFile()) {
                    // Lines are split on CRLF only, as saveContacts writes them.
                    for (String l : common.readFile(contactsFile().getPath()).split("\r\n")) if (l.length() > 0) contacts.add(parseContact(l));
                }
            } catch (Throwable e) {
                common.logException(3, "load contacts", e);
            }
        }
        return contacts;
    }

    void saveContacts() {
        StringBuilder sb = new StringBuilder();
        // Fields must not contain ',' or ';', because parseContact splits on both when the file is
        // read back.
        for (String[] c : contacts()) sb.append(String.join(",", c)).append("\r\n");
        try {
            contactsFile().getParentFile().mkdirs();
            java.nio.file.Files.write(contactsFile().toPath(), ConfigStore.stringToBytes(sb.toString()));
        } catch (Throwable e) {
            common.logException(3, "save contacts", e);
        }
    }

    /** A record "name,sip,phone,speeddial" (',' or ';' between them) or name=..;sip=..;phone=..;speeddial=.. pairs. */
    String[] parseContact(String record) {
        String[] c = {"", "", "", ""};
        // The -1 limit keeps empty fields so positions hold: "Ann,,555" gives name Ann and phone
        // 555. Unnamed parts go by their index among all parts, so in "phone=1;Bob" Bob lands in
        // the sip slot; unknown names and parts past the fourth are dropped.
        String[] parts = record.split("[,;]", -1);
        java.util.List<String> keys = java.util.List.of("name", "sip", "phone", "speeddial");
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i].trim();
            int k = p.indexOf('=') > 0 ? keys.indexOf(p.substring(0, p.indexOf('=')).trim().toLowerCase()) : -1;
            if (k >= 0) c[k] = p.substring(p.indexOf('=') + 1).trim();
            else if (i < 4 && p.indexOf('=') < 0) c[i] = p;
        }
        return c;
    }

    /** The contact with that name, SIP address or phone number. */
    String[] findContact(String name) {
        // A name match anywhere in the list wins over SIP or phone matches. SIP is compared
        // ignoring case and phone exactly, and an empty name matches only a contact whose name is
        // empty.
        for (String[] c : contacts()) if (c[0].equalsIgnoreCase(name)) return c;
        for (String[] c : contacts()) if (name.length() > 0 && (c[1].equalsIgnoreCase(name) || c[2].equals(name))) return c;
        return null;
    }

    String setContactField(String name, int field, String value) {
        String[] c = findContact(name);
        // An unknown name creates a contact, so setting a field always succeeds; the name looked
        // up may also be a SIP address or a number.
        if (c == null) {
            c = new String[] {name, "", "", ""};
            contacts().add(c);
        }
        c[field] = value;
        saveContacts();
        return "OK";
    }

    String getContactField(String name, int field) {
        String[] c = findContact(name);
        return c == null ? "" : c[field];
    }

    String API_AddContact(String params) {
        String[] c = parseContact(params);
        if (c[0].length() < 1) return "ERROR: no contact name";
        // Replaces a contact of that name; with no match, findContact gives null and remove(null)
        // changes nothing.
        contacts().remove(findContact(c[0]));
        contacts().add(c);
        saveContacts();
        return "OK";
    }

    String API_SetContact(String name, String params) {
        String[] c = parseContact(params);
        // A record without a name keeps the old name; fields missing from params become empty, and
        // the entry moves to the end of the list.
        if (c[0].length() < 1) c[0] = name;
        contacts().remove(findContact(name));
        contacts().add(c);
        saveContacts();
        return "OK";
    }

    String API_GetContact(String name) {
        String[] c = findContact(name);
        return c == null ? "" : String.join(",", c);
    }

    String API_DelContact(String name) {
        // remove(null) is false when nothing matches, which gives the not-found error without
        // saving.
        if (!contacts().remove(findContact(name))) return "ERROR: not found";
        saveContacts();
        return "OK";
    }

    /** One contact a line. */
    String API_SetContacts(String list) {
        contacts().clear();
        for (String l : list.split("\r\n|\n")) if (l.trim().length() > 0) contacts().add(parseContact(l));
        saveContacts();
        // Answers with the count, for example "OK,3".
        return "OK," + ConfigStore.intToString(contacts().size());
    }

    String API_GetContacts() {
        StringBuilder sb = new StringBuilder();
        for (String[] c : contacts()) sb.append(sb.length() > 0 ? "\r\n" : "").append(String.join(",", c));
        return sb.toString();
    }

    String API_SetContactName(String name, String param) {
        return setContactField(name, 0, param);
    }

    String API_SetContactSIP(String name, String param) {
        return setContactField(name, 1, param);
    }

    String API_SetContactPhone(String name, String param) {
        return setContactField(name, 2, param);
    }

    String API_SetContactSpeedDial(String name, String param) {
        return setContactField(name, 3, param);
    }

    String API_GetContactName(String name) {
        return getContactField(name, 0);
    }

    String API_GetContactSIP(String name) {
        return getContactField(name, 1);
    }

    String API_GetContactPhone(String name) {
        return getContactField(name, 2);
    }

    String API_GetContactSpeedDial(String name) {
        return getContactField(name, 3);
    }

    /** Entries split by ',', ';' or line ends; kept in the saved settings. */
    String API_SetBlacklist(String str) {
        // Example: " a; b,,c\n" is stored as "a,b,c"; blank input stores the empty string.
        common.blacklist = String.join(",", java.util.Arrays.stream(str.split("[,;\r\n]+")).map(String::trim).filter(s -> s.length() > 0).toArray(String[]::new));
        common.saveSetting("blacklist", common.blacklist);
        return "OK";
    }

    String API_GetBlacklist() {
        return common.blacklist;
    }

    String API_AddToBlacklist(String str) {
        // An entry that is already present answers OK without saving; otherwise API_SetBlacklist
        // normalises the joined text, which also drops the leading ',' when the list was empty.
        if (java.util.Arrays.asList(common.blacklist.split(",")).contains(str.trim())) return "OK";
        return API_SetBlacklist(common.blacklist + "," + str);
    }

    String API_GetPresenceStatus() {
        return presencestatus;
    }

    // files and HTTP

    /** A file of the work directory: no absolute path, no "..". */
    java.io.File workFile(String filename) {
        // null means refused, and callers turn it into an error text; relative names resolve
        // against API_GetWorkdir at each call.
        if (filename.length() < 1 || new java.io.File(filename).isAbsolute() || filename.indexOf("..") >= 0) return null;
        return new java.io.File(API_GetWorkdir(), filename);
    }

    String API_SaveFile(String filename, String content) {
        java.io.File f = workFile(filename);
        if (f == null) return "ERROR: invalid file name";
        try {
            // Missing folders are created, and an existing file is replaced with the bytes
            // stringToBytes gives.
            f.getParentFile().mkdirs();
            java.nio.file.Files.write(f.toPath(), ConfigStore.stringToBytes(content));
            return "OK";
        } catch (Throwable e) {
            return "ERROR: " + e;
        }
    }

    String API_LoadFile(String filename) {
        java.io.File f = workFile(filename);
        if (f == null || !f.isFile()) return "ERROR: no such file";
        try {
            // The file is read as UTF-8.
            return new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (Throwable e) {
            return "ERROR: " + e;
        }
    }

    /** A request to an http(s) or ftp address: method with data when data is not null; the answer's body. */
    String urlRequest(String url, String method, byte[] data) {
        try {
            java.net.URLConnection c = new URL(url).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(30000);
            // A body is sent only with data; the method is set only on HTTP connections, so for
            // ftp it has no effect.
            if (data != null) {
                c.setDoOutput(true);
                if (c instanceof java.net.HttpURLConnection h) h.setRequestMethod(method);
                try (java.io.OutputStream o = c.getOutputStream()) {
                    o.write(data);
                }
                // an ftp upload has no reply to read
                if (!(c instanceof java.net.HttpURLConnection)) return "OK";
            }
            // Checking the code first turns an HTTP error into an ERROR text instead of the
            // exception getInputStream would raise; for example, 404 gives "ERROR: 404" followed
            // by the server's reason text.
            if (c instanceof java.net.HttpURLConnection h && h.getResponseCode() >= 400) return "ERROR: " + h.getResponseCode() + " " + h.getResponseMessage();
            try (java.io.InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Throwable e) {
            common.logException(3, "request " + url, e);
            return "ERROR: " + e;
        }
    }

    /** Runs a request on a thread of its own; its answer comes as an event. */
    String async(String event, java.util.function.Supplier<String> request) {
        // Answers OK at once; the event later carries the given name, a comma and the request's
        // answer, which may itself be an ERROR text.
        new Thread(() -> common.notifyEvent(event + "," + request.get())).start();
        return "OK";
    }

    String API_HTTPGet(String url) {
        return urlRequest(url, "GET", null);
    }

    String API_HTTPPost(String url, String data) {
        return urlRequest(url, "POST", ConfigStore.stringToBytes(data));
    }

    String API_HTTPReq(String url, String data) {
        // An empty data string means GET.
        return data.length() > 0 ? API_HTTPPost(url, data) : API_HTTPGet(url);
    }

    String API_HTTPReqAsync(String url, String data) {
        // The event name includes the URL, so the answer event reads HTTPANSWER, then the url,
        // then the answer.
        return async("HTTPANSWER," + url, () -> API_HTTPReq(url, data));
    }

    String API_HTTPReqAsyncFavafone(String url, String data) {
        return API_HTTPReqAsync(url, data);
    }

    /** The file's address on the remote store that the settings name (http_addr, else ftp_addr). */
    String remoteUrl(String filename) {
        String base = common.httpAddr.length() > 0 ? common.httpAddr : common.ftpAddr;
        if (base.indexOf("://") < 0) base = (common.httpAddr.length() > 0 ? "http://" : "ftp://") + base;
        return base + (base.endsWith("/") ? "" : "/") + filename;
    }

    String API_SaveFileRemote(String filename, String content) {
        // With both addresses empty, the request is refused before any thread starts.
        if (common.httpAddr.length() + common.ftpAddr.length() < 1) return "ERROR: no remote address";
        // A PUT with the content; over ftp, urlRequest answers OK without reading a reply.
        return async("SAVEFILEREMOTE," + filename, () -> urlRequest(remoteUrl(filename), "PUT", ConfigStore.stringToBytes(content)));
    }

    String API_LoadFileRemote(String filename) {
        if (common.httpAddr.length() + common.ftpAddr.length() < 1) return "ERROR: no remote address";
        return async("LOADFILEREMOTE," + filename, () -> API_LoadFileRemoteSync(filename));
    }

    String API_LoadFileRemoteSync(String filename) {
        if (common.httpAddr.length() + common.ftpAddr.length() < 1) return "ERROR: no remote address";
        return urlRequest(remoteUrl(filename), "GET", null);
    }

    // log and exit

    String API_AddLog(int level, String text) {
        PutToDebugLog(level, text);
        return "OK";
    }

    String API_ShowLog() {
        // The click runs the log button's listener on the Swing thread, which creates or shows the
        // log window.
        SwingUtilities.invokeLater(() -> jButton16.doClick());
        return "OK";
    }

    void API_Exit() {
        // Does the same as closing the standalone window.
        new FtpDownThread(this).start();
    }

    // licence: no key is ever accepted, so the limits stay

    boolean API_HasLicenseLimit() {
        return !ConfigStore.isLicensed();
    }

    boolean API_LcExpired() {
        return !ConfigStore.isLicensed();
    }

    boolean API_CanShowLicKeyUserInput() {
        return ConfigStore.hasGui && !ConfigStore.isLicensed();
    }

    String API_EnterLicKey(String lickey) {
        PutToDebugLog(2, "WARNING,license key refused");
        return "ERROR: invalid license key";
    }

    // the SIP stack

    SipStack sipstack = null;
    /** The peer of the chat the window shows. */
    String chatpeer = "";

    /** The SIP stack, started on first use. */
    synchronized SipStack sip() throws Exception {
        // sipstack is assigned only after open succeeds, so a failed open throws to the caller and
        // the next call tries again; a tunnel that was already started stays.
        if (sipstack == null) {
            if (common.tunnel == null && TunnelThread.wanted(common)) {
                common.tunnel = new TunnelThread(common);
                common.tunnel.start();
            }
            SipStack s = new SipStack(this);
            s.open();
            sipstack = s;
        }
        return sipstack;
    }

    String API_StartStack() {
        try {
            sip();
            return "OK";
        } catch (Throwable e) {
            common.logException(2, "start stack", e);
            return "ERROR: " + e;
        }
    }

    /** Starts the stack and runs the start actions: register (and the extra accounts), call the configured number, ask the server its capabilities. */
    String API_Start() {
        String r = API_StartStack();
        // The answer is the last step's result: the register result, overwritten by the call's
        // when auto call runs; extra accounts and the capability request leave it unchanged.
        if (!r.equals("OK")) return r;
        if (auto_register) r = API_RegisterNoParam();
        if (common.extraRegisterAccounts.trim().length() > 0) API_RegisterEx(common.extraRegisterAccounts);
        if (auto_call && GetFieldCallto().trim().length() > 0) r = API_Call(-1, GetFieldCallto());
        if (auto_capabilityrequest) API_CapabilityRequest(GetFieldServer(), "");
        return r;
    }

    String API_ServerInit(String address) {
        SetFieldServer(address, true);
        try {
            // The host is resolved first, with a trailing ":port" cut off, so an unknown name
            // fails here without starting the stack; the field is set either way.
            InetAddress.getByName(SipMessage.hostPort(address).replaceAll(":\\d+$", ""));
            return API_StartStack();
        } catch (Throwable e) {
            return "ERROR: cannot resolve " + address;
        }
    }

    String API_RegisterNoParam() {
        try {
            SipStack s = sip();
            s.register(s.mainRegistration(), common.registerInterval, null);
            return "OK";
        } catch (Throwable e) {
            return "ERROR: " + e;
        }
    }

    String API_Register(String server, String username, String password, String authname, String displayname) {
        API_SetCredentials(server, username, password, authname, displayname);
        return API_RegisterNoParam();
    }

    /** More accounts: records "server,user,password[,authname[,displayname]]" split by ';' or line ends. */
    String API_RegisterEx(String accounts) {
        try {
            SipStack s = sip();
            int n = 0;
            for (String record : accounts.split("[;\r\n]+")) {
                // Four padding commas make f hold at least five fields, so "srv,bob,pw" gives
                // authUser bob and an empty display name; records without a server or user are
                // skipped and not counted.
                String[] f = (record + ",,,,").split(",", -1);
                if (f[0].trim().length() < 1 || f[1].trim().length() < 1) continue;
                SipStack.Registration r = s.new Registration();
                r.server = f[0].trim();
                r.user = f[1].trim();
                r.password = f[2].trim();
                r.authUser = f[3].trim().length() > 0 ? f[3].trim() : r.user;
                r.display = f[4].trim();
                s.mainRegistration();
                s.registrations.add(r);
                s.register(r, common.registerInterval, null);
                n++;
            }
            // For example "OK,2" when two records were sent for registration.
            return "OK," + ConfigStore.intToString(n);
        } catch (Throwable e) {
            return "ERROR: " + e;
        }
    }

    String API_Unregister() {
        if (sipstack == null) return "ERROR: not registered";
        // Interval 0 unregisters each account that is registered; the others are left alone.
        for (SipStack.Registration r : sipstack.registrations) if (r.registered) sipstack.register(r, 0, null);
        return "OK";
    }

    boolean API_IsRegistered() {
        // Only the first registration in the list is checked.
        return sipstack != null && !sipstack.registrations.isEmpty() && sipstack.registrations.get(0).registered;
    }

    boolean API_IsOnline() {
        // Reaching the server counts as online even without a registration.
        return sipstack != null && (API_IsRegistered() || sipstack.serverReached);
    }

    String API_GetRegFailReason(boolean extended) {
        if (sipstack == null || sipstack.registrations.isEmpty()) return "";
        SipStack.Registration r = sipstack.registrations.get(0);
        // extended appends the account only when there is a reason, for example "403 Forbidden
        // (bob@srv)".
        return r.failReason + (extended && r.failReason.length() > 0 ? " (" + r.user + "@" + r.server + ")" : "");
    }

    String API_Call(int line, String peer) {
        return API_CallEx(line, peer, 0);
    }

    /** calltype 0 is audio; video stays behind the licence gate (hasVideo, SettingsApplier). */
    String API_CallEx(int line, String peer, int calltype) {
        // Any non-audio call type is refused unless the video licence flag is set.
        if (calltype != 0 && !ConfigStore.hasVideo) return "ERROR: video needs a license";
        try {
            return sip().call(line, peer);
        } catch (Throwable e) {
            return "ERROR: " + e;
        }
    }

    int API_Hangup(int line, String reasontext) {
        // Without a stack, nothing is hung up and the answer is 0.
        return sipstack == null ? 0 : sipstack.hangup(line, reasontext);
    }

    String API_Accept(int line) {
        // Without a stack there can be no incoming call, so these answer with an error and start
        // nothing.
        return sipstack == null ? "ERROR: no incoming call" : sipstack.accept(line);
    }

    String API_Reject(int line) {
        return sipstack == null ? "ERROR: no incoming call" : sipstack.reject(line);
    }

    String API_Ignore(int line) {
        return sipstack == null ? "ERROR: no incoming call" : sipstack.ignore(line);
    }

    String API_Forward(int line, String peer) {
        return sipstack == null ? "ERROR: no incoming call" : sipstack.forward(line, peer);
    }

    boolean API_IsInCall() {
        // States 1 to 5, Ringing to On hold, count as being in a call; Idle and Finished do not.
        for (int s : linestate) if (s >= 1 && s <= 5) return true;
        return false;
    }

    int API_GetCurrentConnectedCallCount() {
        int n = 0;
        // Only Speaking and On hold count as connected.
        for (int s : linestate) if (s == 4 || s == 5) n++;
        return n;
    }

    String API_GetLastCallDetails() {
        return sipstack == null ? "" : sipstack.lastCallDetails;
    }

    SipStack.Call callOf(int line) {
        // line() maps 0 and below to the selected line; the caller keeps the line within the
        // length of calls.
        return sipstack == null ? null : sipstack.calls[line(line)];
    }

    String API_GetCallerID(int line) {
        SipStack.Call c = callOf(line);
        return c == null ? "" : c.peer;
    }

    String API_GetIncomingDisplay(int line) {
        SipStack.Call c = callOf(line);
        // Falls back to the peer address when the display name is empty.
        return c == null ? "" : c.display.length() > 0 ? c.display : c.peer;
    }

    String API_SendChat(int line, String peer, String message) {
        try {
            return SipStack.answerOf(sip().outOfDialog("MESSAGE", line, peer, "text/plain", message));
        } catch (Throwable e) {
            return "ERROR: " + e;
        }
    }

    String API_SendChatIsComposing(int line, String peer) {
        try {
            // The body is an isComposing document with state active and content type text/plain.
            return SipStack.answerOf(sip().outOfDialog("MESSAGE", line, peer, "application/im-iscomposing+xml",
                    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<isComposing xmlns=\"urn:ietf:params:xml:ns:im-iscomposing\">"
                            + "<state>active</state><contenttype>text/plain</contenttype></isComposing>\r\n"));
        } catch (Throwable e) {
            return "ERROR: " + e;
        }
    }

    /** Shows the chat with the peer in the window's text panel. */
    String API_Chat(String peer) {
        // Only the window changes; the stack is not touched.
        chatpeer = peer;
        SwingUtilities.invokeLater(() -> {
            jTextArea1.setVisible(true);
            jScrollPane1.setVisible(true);
        });
        return "OK";
    }

    void chatReceived(String sender, String text) {
        // The event goes out before the window is updated, and its last field is the text itself,
        // commas included.
        common.notifyEvent("CHAT," + sender + "," + text);
        SwingUtilities.invokeLater(() -> jTextArea1.append(sender + ": " + text + "\n"));
    }

    /** OPTIONS to the user at the server: the answer's status and what it allows. */
    String API_CapabilityRequest(String server, String username) {
        try {
            // With a username, the peer is user@server, with the stack's domain when server is
            // empty; without one it is "sip:" plus the server.
            String peer = username.length() > 0 ? username + "@" + (server.length() > 0 ? server : sip().domain()) : "sip:" + server;
            // Waits up to 4 seconds; a timeout or any other failure answers "ERROR: no answer".
            SipMessage res = sip().outOfDialog("OPTIONS", 0, peer, "", "").get(4, java.util.concurrent.TimeUnit.SECONDS);
            // The result goes out both as a CAPABILITY event and as the return value.
            common.notifyEvent("CAPABILITY," + res.statusText() + "," + res.get("Allow"));
            return res.statusText() + "," + res.get("Allow");
        } catch (Throwable e) {
            return "ERROR: no answer";
        }
    }

    String API_SendSIP(String msg) {
        try {
            return sip().sendRaw(msg);
        } catch (Throwable e) {
            return "ERROR: " + e;
        }
    }

    /** "Name: value" added to the line's requests (all lines for -1); "Name:" removes that header. */
    String API_SetSIPHeader(int line, String hdr) {
        // A header with no colon, or a colon at the very start, is refused.
        if (hdr.indexOf(':') < 1) return "ERROR: not a header";
        try {
            // Any line below 1 uses list 0.
            java.util.List<String> list = sip().headers(line < 1 ? 0 : line);
            String name = hdr.substring(0, hdr.indexOf(':')).trim();
            // Removes headers of the same name, ignoring case: "X-A: 1" followed by "x-a: 2"
            // leaves only "x-a: 2", and "X-A:" leaves none.
            list.removeIf(h -> h.substring(0, h.indexOf(':')).trim().equalsIgnoreCase(name));
            if (hdr.substring(hdr.indexOf(':') + 1).trim().length() > 0) list.add(hdr.trim());
            return "OK";
        } catch (Throwable e) {
            return "ERROR: " + e;
        }
    }

    String API_GetSIPHeader(int line, String hdr) {
        // Reads from the last message received on the line; empty when there is none.
        SipMessage m = sipstack == null ? null : sipstack.receivedByLine.get(line(line));
        return m == null ? "" : m.get(hdr);
    }

    /** The last message received (dir 0) or sent (dir 1) on the line. */
    String API_GetSIPMessage(int line, int dir, int type) {
        // Any dir other than 1 reads the received message.
        SipMessage m = sipstack == null ? null : (dir == 1 ? sipstack.sentByLine : sipstack.receivedByLine).get(line(line));
        return m == null ? "" : m.toString();
    }

    String API_GetLastRecInvite() {
        return sipstack == null ? "" : sipstack.lastRecInvite;
    }

    String API_GetLastRecSIPMessage(String line) {
        if (sipstack == null) return "";
        // Empty or "-1" means the last message received on any line.
        SipMessage m = line.trim().length() < 1 || line.trim().equals("-1") ? sipstack.lastReceived : sipstack.receivedByLine.get(ConfigStore.parseInt(line, -1));
        return m == null ? "" : m.toString();
    }

    // hold, transfer, conference, presence, voicemail, video

    String API_Hold(int line, boolean hold) {
        return sipstack == null ? NOCALL : sipstack.hold(line, hold);
    }

    boolean API_HoldChange(int line) {
        boolean hold = !API_IsOnHold(line);
        // Returns the state after the attempt: the requested state on OK, otherwise the old one; a
        // held call that fails to resume still answers true.
        return API_Hold(line, hold).equals("OK") ? hold : !hold;
    }

    boolean API_IsOnHold(int line) {
        SipStack.Call c = callOf(line);
        // The call's flag, an established connection and line state 5 (On hold) must all hold
        // together.
        return c != null && c.onHold && c.connected && linestate[c.line] == 5;
    }

    String API_Transfer(int line, String peer) {
        return sipstack == null ? NOCALL : sipstack.transfer(line, peer);
    }

    /** Asks for the transfer target in the window. */
    String API_TransferDialog() {
        if (frame == null && !haspage()) return "ERROR: no window";
        // Modal: the calling thread waits until the user answers, and cancel gives null and the
        // error.
        String peer = JOptionPane.showInputDialog(this, common.translate("Transfer to"));
        return peer == null || peer.trim().length() < 1 ? "ERROR: no transfer target" : API_Transfer(-1, peer);
    }

    String API_Conf(String peer) {
        return API_ConfEx(-1, peer, true);
    }

    /** Adds the peer to the line's call as a second call on a free line, or hangs up its leg. */
    String API_ConfEx(int line, String peer, boolean add) {
        // A call must already exist on the given line before either branch runs.
        if (sipstack == null || sipstack.callOn(line) == null) return NOCALL;
        if (!add) {
            for (SipStack.Call c : sipstack.calls) {
                // A leg matches by its peer text or by its remote URI against the stack's target
                // for the name, both ignoring case.
                if (c != null && c.conference && sipstack.busy(c) && (c.peer.equalsIgnoreCase(peer) || c.remoteUri.equalsIgnoreCase(sipstack.target(peer)))) {
                    return API_Hangup(c.line, "removed from conference") > 0 ? "OK" : "ERROR: not in the conference";
                }
            }
            return "ERROR: not in the conference";
        }
        SipStack.Call first = sipstack.callOn(line);
        String r = API_Call(-1, peer);
        if (r.equals("OK")) {
            first.conference = true;
            // Both the first call and the call now on selectedline are marked, which is what the
            // removal branch looks for.
            sipstack.calls[selectedline].conference = true;
        }
        return r;
    }

    /** Our own presence; published when presence is on (enablepresence). */
    String API_SetPresenceStatus(String status) {
        presencestatus = status;
        // With presence off, the status is only kept locally, and API_GetPresenceStatus still
        // reports it.
        if (ConfigStore.enablePresence < 1) return "OK";
        try {
            return SipStack.answerOf(sip().publish(status));
        } catch (Throwable e) {
            return "ERROR: " + e;
        }
    }

    /** Subscribes to the users' presence; answers what is known of each ("user,status" lines). */
    String API_CheckPresence(String userlist) {
        StringBuilder sb = new StringBuilder();
        try {
            // Users are split on commas, semicolons or whitespace; each answer line shows the
            // state known now, which exists only after a NOTIFY for that user has arrived.
            for (String u : userlist.split("[,;\\s]+")) {
                if (u.length() < 1) continue;
                sip().subscribe("presence", u, "application/pidf+xml");
                sb.append(sb.length() > 0 ? "\r\n" : "").append(u).append(',').append(API_GetContactPresence(u));
            }
        } catch (Throwable e) {
            // A failure drops the lines gathered so far and answers with the error alone.
            return "ERROR: " + e;
        }
        return sb.toString();
    }

    /** Adds the users to the contacts; with presence on, watches them. */
    String API_PushContactlist(String userlist) {
        // Only unknown users are added, with just the name filled in; the list is saved even when
        // nothing was added.
        for (String u : userlist.split("[,;\\s]+")) if (u.length() > 0 && findContact(u) == null) contacts().add(new String[] {u, "", "", ""});
        saveContacts();
        return ConfigStore.enablePresence > 0 ? (API_CheckPresence(userlist).startsWith("ERROR") ? "ERROR: subscribe failed" : "OK") : "OK";
    }

    /** The presence user of a contact name, SIP address or number. */
    String presenceUser(String name) {
        String[] c = findContact(name);
        // Prefers the contact's SIP address, then the phone, then the name; an unknown name is
        // used as given, and lowercasing makes lookups ignore case.
        String u = c == null ? name : c[1].length() > 0 ? c[1] : c[2].length() > 0 ? c[2] : c[0];
        return SipMessage.user(u).toLowerCase();
    }

    /** open, closed or unknown, as the last NOTIFY said. */
    String API_GetContactPresence(String name) {
        String[] p = sipstack == null ? null : sipstack.presence.get(presenceUser(name));
        return p == null ? "unknown" : p[0];
    }

    String API_GetContactPresenceStr(String name) {
        String[] p = sipstack == null ? null : sipstack.presence.get(presenceUser(name));
        if (p == null) return "Unknown";
        // The second stored field wins when it is not empty; otherwise open maps to Online and
        // anything else to Offline.
        return p[1].length() > 0 ? p[1] : p[0].equals("open") ? "Online" : "Offline";
    }

    /** Waiting voice messages, once subscribed to the message summary; -1 with voicemail off. */
    int API_CheckVoicemail(int line) {
        if (ConfigStore.voicemail < 1) return -1;
        try {
            SipStack s = sip();
            // Subscribes to voicemailNum, or to the own user when none is set; the count returned
            // is what earlier notifications left, so a first call may not yet include this
            // subscription's answer.
            s.subscribe("message-summary", ConfigStore.voicemailNum.length() > 0 ? ConfigStore.voicemailNum : s.user(), "application/simple-message-summary");
            return s.voicemailCount;
        } catch (Throwable e) {
            return -1;
        }
    }

    /** Video stays behind the licence gate (hasVideo, SettingsApplier): it is refused. */
    int API_AddVideo(int line, int calltype) {
        // The warning gives the reason: a licence but no engine, or no licence.
        PutToDebugLog(2, "WARNING,video refused: " + (ConfigStore.hasVideo ? "no video engine" : "needs a license"));
        return 0;
    }

    /** No video runs, so there is none to stop. */
    int API_StopVideo(int line) {
        return 0;
    }

    // the call's audio (CallMedia) and the media library (Mediaench)

    Mediaench mediaench = null;
    static final String NOCALL = "ERROR: no call";

    /** The audio of the connected call on the line (-1: the selected line). */
    CallMedia mediaOf(int line) {
        SipStack.Call c = callOf(line);
        return c == null ? null : c.media;
    }

    /** True while a call's audio goes over SRTP. */
    boolean API_IsEncrypted() {
        // A session with a handler counts as SRTP, and one such call on any line makes the answer
        // true.
        if (sipstack != null) for (SipStack.Call c : sipstack.calls) if (c != null && c.media != null && c.media.session.handler != null) return true;
        return false;
    }

    /** The digits as RTP telephone events, or as SIP INFO with dtmfmode 1. */
    String API_Dtmf(int line, String dtmf) {
        CallMedia m = mediaOf(line);
        if (m == null) return NOCALL;
        // Any mode other than 1 hands the digits to the call's audio.
        if (common.dtmfMode != 1) return m.dtmf(dtmf);
        for (char d : dtmf.toCharArray()) {
            // One INFO per digit, each waiting for its answer, so "12" sends Signal=1 and then
            // Signal=2; the first non-OK answer stops the rest.
            String r = SipStack.answerOf(sipstack.outOfDialog("INFO", m.call.line, "", "application/dtmf-relay", "Signal=" + d + "\r\nDuration=100\r\n"));
            if (!r.equals("OK")) return r;
        }
        return "OK";
    }

    String API_Mute(int line, boolean mute) {
        return API_MuteEx(line, mute, 1);
    }

    /** direction 0 mutes both ways, 2 the incoming audio, any other the microphone. */
    String API_MuteEx(int line, boolean mute, int direction) {
        CallMedia m = mediaOf(line);
        if (m == null) return NOCALL;
        if (direction != 2) m.mutedOut = mute;
        if (direction == 0 || direction == 2) m.mutedIn = mute;
        return "OK";
    }

    boolean API_IsMuted(int line) {
        CallMedia m = mediaOf(line);
        // Reports only the microphone side.
        return m != null && m.mutedOut;
    }

    /** The microphone's level (0..100) in the call on the selected line. */
    int API_VAD() {
        CallMedia m = mediaOf(-1);
        // 0 when there is no call on the selected line.
        return m == null ? 0 : m.level;
    }

    boolean API_IsSpeaking() {
        // A level above 2 out of 100 counts as speaking.
        return API_VAD() > 2;
    }

    /** The devices in use: microphone, speaker and ringer ("" is the device's default). */
    String API_AudioDevice() {
        return common.audioDeviceIn + "," + common.audioDeviceOut + "," + common.audioDeviceRing;
    }

    /** The device's names, one a line: 0 microphones, else speakers. */
    String API_GetAudioDeviceList(int dev) {
        if (mediaench == null) return NOMEDIA;
        // Any dev other than 0 lists the playback devices, which also serve the ringer.
        return dev == 0 ? mediaench.audioRecDevList(0) : mediaench.audioPlayDevList(0);
    }

    String API_GetAudioDevice(int dev) {
        return dev == 0 ? common.audioDeviceIn : dev == 1 ? common.audioDeviceOut : common.audioDeviceRing;
    }

    /** 1 when dev (0 microphone, 1 speaker, 2 ringer) is set to the device, -1 when there is no such device; immediate (or changeaudiodevimmediate) moves the calls to it now. */
    int API_SetAudioDevice(int dev, String devicename, int immediate) {
        // Wrapping the list and the name in CRLF makes only a whole-line match count, so "USB"
        // does not match a device named "USB Mic"; an empty name means the default and skips the
        // check.
        if (devicename.length() > 0 && !("\r\n" + API_GetAudioDeviceList(dev) + "\r\n").contains("\r\n" + devicename + "\r\n")) return -1;
        if (dev == 0) common.audioDeviceIn = devicename;
        else if (dev == 1) common.audioDeviceOut = devicename;
        else common.audioDeviceRing = devicename;
        common.saveSetting(dev == 0 ? "audiodevicein" : dev == 1 ? "audiodeviceout" : "audiodevicering", devicename);
        if ((immediate > 0 || common.changeAudioDevImmediate) && sipstack != null) {
            // reopen is only a flag on each call's media; nothing is reopened here.
            for (SipStack.Call c : sipstack.calls) if (c != null && c.media != null) c.media.reopen = true;
        }
        return 1;
    }

    /** Volume 0..100 of the microphone (dev 0) or the speaker (else), applied to the calls' audio and saved. */
    int API_SetVolume(int dev, int volume) {
        // Clamped, so 150 becomes 100 and -5 becomes 0; the clamped value is the one saved and
        // returned.
        volume = Math.max(0, Math.min(100, volume));
        if (dev == 0) micvolume = volume;
        else speakervolume = volume;
        common.saveSetting(dev == 0 ? "volume_mic" : "volume_speaker", volume);
        return volume;
    }

    int API_GetVolume(int dev) {
        return dev == 0 ? micvolume : speakervolume;
    }

    /** The recordings' file name that API_VoiceRecord gave; else the settings name them. */
    String recordName = "";

    /**
     * Records the calls (voicerecording): startstop 1 starts, 0 stops, else toggles. A start is for
     * the calls that connect from now on, and with now > 0 for the call on the selected line too; a
     * stop ends the recordings at once. filename names the recordings' file.
     */
    String API_VoiceRecord(int startstop, int now, String filename) {
        // In toggle mode, startstop 2 starts when voiceRecording is 0 and stops otherwise.
        boolean start = startstop == 1 || startstop != 0 && common.voiceRecording == 0;
        // A start keeps a higher voiceRecording value; a stop sets 0.
        common.voiceRecording = start ? Math.max(common.voiceRecording, 1) : 0;
        if (filename.length() > 0) recordName = filename;
        CallMedia selected = mediaOf(-1);
        // A stop clears recordWanted on every call's media; a start sets it only on the selected
        // line's media, and only with now > 0.
        if (sipstack != null) for (SipStack.Call c : sipstack.calls) if (c != null && c.media != null && (!start || now > 0 && c.media == selected)) c.media.recordWanted = start;
        return "OK";
    }

    /** The sounds API_PlaySound plays. */
    java.util.List<CallMedia.Sound> sounds = new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * Stops the sounds playing; with start 1 plays the sound file (a path, the work directory's
     * when relative, or a URL) on the speaker (islocal: on audiodevice, else the ringer with isring)
     * and into the call on the line (toremotepeer), again and again with looping > 0. Unless async,
     * waits while a sound played once plays.
     */
    String API_PlaySound(int start, String file, int looping, boolean async, boolean islocal, boolean toremotepeer, int line, String audiodevice, boolean isring) {
        // Every call stops all sounds first, so start 0 is a plain stop and a new sound replaces
        // the old one.
        for (CallMedia.Sound s : sounds) s.stopped = true;
        sounds.clear();
        if (start == 0) return "OK";
        CallMedia m = mediaOf(line);
        // Fails before reading the file when the sound should reach a call but there is none.
        if (toremotepeer && m == null) return NOCALL;
        byte[] pcm;
        java.io.File f = new java.io.File(file).isAbsolute() ? new java.io.File(file) : new java.io.File(API_GetWorkdir(), file);
        // Converting to 8000 Hz, 16-bit, mono, signed little-endian gives pcm 16 bytes per
        // millisecond; a "://" after the first character marks a URL.
        try (AudioInputStream in = AudioSystem.getAudioInputStream(new AudioFormat(8000, 16, 1, true, false),
                file.indexOf("://") > 0 ? AudioSystem.getAudioInputStream(new URL(file)) : AudioSystem.getAudioInputStream(f))) {
            pcm = in.readAllBytes();
        } catch (Throwable e) {
            return "ERROR: " + e;
        }
        // The call's media gets the sound, replacing any it played before.
        if (toremotepeer) sounds.add(m.sound = new CallMedia.Sound(pcm, looping > 0));
        if (islocal && mediaench != null) {
            CallMedia.Sound s = new CallMedia.Sound(pcm, looping > 0);
            sounds.add(s);
            // An explicit device wins; otherwise the ringer device for isring, else the speaker.
            String device = audiodevice.length() > 0 ? audiodevice : isring ? common.audioDeviceRing : common.audioDeviceOut;
            new Thread(() -> {
                mediaench.audioPlayInit(1, device, 0, 0);
                mediaench.audioPlayOpen(1);
                // paced by the clock: a write takes all that is due, however long the one before waited for the device
                long since = ConfigStore.now(), n = 0;
                // Chunk n is due at since + 20·n ms, so each s.next() counts as 20 ms, and the
                // sleep waits until the next chunk is due.
                for (byte[] b = s.next(); b != null; ConfigStore.sleepMillis(Math.max(0, since + 20 * n - ConfigStore.now()))) {
                    java.io.ByteArrayOutputStream due = new java.io.ByteArrayOutputStream();
                    // Collects every chunk that is due into one write while the total stays under
                    // 3000 bytes, so a stall is caught up in a single write.
                    for (; b != null && due.size() + b.length < 3000 && since + 20 * n <= ConfigStore.now(); n++, b = s.next()) due.write(b, 0, b.length);
                    mediaench.audioPlayWrite(1, due.toByteArray(), due.size());
                }
                mediaench.audioPlayClose(1);
            }, "sound").start();
        }
        // Waits at most the sound's length plus one second (pcm.length / 16 ms, so 32000 bytes
        // give 2000 + 1000 ms), only for a sound played once without async, and stops early when
        // every sound has ended or been stopped.
        long end = ConfigStore.now() + pcm.length / 16 + 1000;
        while (!async && looping < 1 && ConfigStore.now() < end && sounds.stream().anyMatch(s -> s.at < s.pcm.length && !s.stopped)) ConfigStore.sleepMillis(20);
        return "OK";
    }
}
