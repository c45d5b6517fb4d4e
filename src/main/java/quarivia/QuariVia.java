package quarivia;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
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

    ConfigStore common = null;
    JFrame frame = null;
    boolean isStandalone = false;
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
    int speakervolume = 50;
    int micvolume = 50;

    Boolean auto_register = Boolean.FALSE;
    Boolean auto_capabilityrequest = Boolean.FALSE;
    Boolean auto_natkeepalive = Boolean.FALSE;
    Boolean iscompact = Boolean.FALSE;
    boolean auto_call = false;
    boolean hascalltosetting = false;
    boolean wrongserveraddress = false;
    boolean usestatuscolors = true;
    Color deftextcolor = Color.black;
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
    JSlider jSlider1 = new JSlider(0, 100, 50);
    JSlider jSlider2 = new JSlider(0, 100, 50);
    JSlider jSlider3 = new JSlider(0, 100, 50);
    JSlider jSlider4 = new JSlider(0, 100, 50);
    JTextArea jTextArea1 = new JTextArea(4, 20);
    JScrollPane jScrollPane1 = new JScrollPane(jTextArea1);

    /** Starts the phone standalone: each argument is a name=value setting. */
    public static void main(String[] args) {
        for (String a : args) commandline += a + "\r\n";
        QuariVia applet = new QuariVia();
        applet.isStandalone = true;
        applet.frame = new JFrame(ConfigStore.appName);
        applet.frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        applet.frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                new FtpDownThread(applet).start();
            }
        });
        applet.frame.getContentPane().add(applet, BorderLayout.CENTER);
        applet.init();
        applet.frame.pack();
        applet.frame.setVisible(true);
    }

    @Override
    public void init() {
        if (common == null) {
            common = new ConfigStore();
            common.attachApplet(this);
        }
        new SettingsApplier(this, common).init();
    }

    @Override
    public void destroy() {
        DoStop(2);
    }

    /** Lays out the window and registers its listeners. */
    void jbInit() {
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
        jButton16.addActionListener(e -> {
            if (logframe == null) logframe = new LogFrame();
            logframe.setSize(640, 480);
            logframe.setVisible(true);
        });
        jButton9.addActionListener(new Button9ActionListener(this));
        jButton24.addActionListener(new Button24ActionListener(this));
        jSlider1.addChangeListener(new Slider1ChangeListener(this));
    }

    /** Keypad key 9: adds its digit to the number to call. */
    void jButton9_actionPerformed(ActionEvent e) {
        field_callto.setText(GetFieldCallto() + jButton9.getText());
    }

    /** The fourth extra button selects line 4. */
    void jButton24_actionPerformed(ActionEvent e) {
        selectedline = 4;
        SetStatusText("Line 4 selected");
    }

    /** The speaker volume: applied and saved. */
    void jSlider1_stateChanged(ChangeEvent e) {
        if (jSlider1.getValueIsAdjusting()) return;
        speakervolume = jSlider1.getValue();
        if (common != null) common.saveSetting("volume_speaker", speakervolume);
    }

    // ------------------------------------------------------------------ settings

    /** Restores the saved settings and counters from the user directory. */
    void LoadSettings() {
        common.load();
        loadedcfgfileversion = ConfigStore.parseInt(common.savedSettings.get("cfgfileversion"), loadedcfgfileversion);
        common.startCounter = ConfigStore.parseInt(common.savedSettings.get("startcounter"), common.startCounter);
        common.subscriptionFailures = ConfigStore.parseInt(common.savedSettings.get("subscriptionfailures"), common.subscriptionFailures);
    }

    /** Saves what the user entered and the counters to the user directory. */
    void SaveSettings() {
        common.putParam(common.savedSettings, "serveraddress", GetFieldServer());
        common.putParam(common.savedSettings, "username", GetFieldUsername());
        common.putParam(common.savedSettings, "authusername", GetFieldAuthusername());
        common.putParam(common.savedSettings, "displayname", GetFieldDisplayname());
        common.putParam(common.savedSettings, "callto", GetFieldCallto());
        common.putParam(common.savedSettings, "cfgfileversion", ConfigStore.intToString(common.cfgFileVersion));
        common.putParam(common.savedSettings, "startcounter", ConfigStore.intToString(common.startCounter));
        common.putParam(common.savedSettings, "subscriptionfailures", ConfigStore.intToString(common.subscriptionFailures));
        common.saveSettings();
    }

    void LoadVolumeSettings(boolean speaker) {
        if (speaker) speakervolume = common.loadVolume(true, speakervolume);
        else micvolume = common.loadVolume(false, micvolume);
    }

    /** Applies the URL's query: name=value pairs split by '&'. */
    void parseDOCParams(String query) {
        for (String pair : query.split("&")) {
            int i = pair.indexOf('=');
            if (i < 1) continue;
            String value = URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8).trim();
            if (value.length() > 0) common.applyParam(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8).trim(), value, false, 3);
        }
    }

    /** True when a page holds the applet (it has a stub). */
    boolean haspage() {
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

    String getParameter(String name, String def) {
        String v = getParameter(name);
        return v == null ? def : v;
    }

    /** The page's script object: a standalone run has no page to talk to. */
    void InitJSObj() {
        PutToDebugLog(5, "EVENT,no page script object");
    }

    void TranslateGUI() {
        for (java.awt.Component c : new java.awt.Component[] {label1, label2, label3, label4, jLabel1, jLabel2, jLabel3, jLabel4}) {
            ((JLabel) c).setText(common.translate(((JLabel) c).getText()));
        }
        for (JButton b : new JButton[] {jButton13, jButton14, jButton15, jButton16, jButton17, jButton18, jButton19, jButton23, jButton25, jButton29}) {
            b.setText(common.translate(b.getText()));
        }
    }

    void LogEnvironment() {
        PutToDebugLog(4, "EVENT,java " + System.getProperty("java.version") + " on " + System.getProperty("os.name") + " "
                + System.getProperty("os.arch") + ", locale " + Locale.getDefault() + ", dir " + common.userDirectory);
    }

    void PutToDebugLog(int level, String msg) {
        if (common != null) common.putToLog(level, msg);
    }

    void SetStatusText(String s) {
        statustext = s;
        PutToDebugLog(5, "EVENT,status " + s);
    }

    /** Stops the phone: saves the settings, closes its windows. */
    void DoStop(int reason) {
        if (modulestatus < 8) modulestatus = 8;
        PutToDebugLog(3, "EVENT,stop (" + ConfigStore.intToString(reason) + ")");
        try {
            SaveSettings();
        } catch (Throwable e) {
            common.logException(3, "stop", e);
        }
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
        if (force || GetFieldCallto().length() < 1) field_callto.setText(s);
    }
}
