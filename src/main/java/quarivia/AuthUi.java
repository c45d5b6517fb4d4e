package quarivia;

import java.awt.GridLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Asks the user for the HTTP proxy's credentials. A tunnel socket sets asyncneedproxyauthui to 1
 * and waits; the window's tick asks, then sets 3 (entered), 4 (cancelled) or 0 (no window to ask).
 */
class AuthUi {

    volatile int asyncneedproxyauthui = 0;
    ConfigStore context;

    AuthUi(ConfigStore context) {
        this.context = context;
    }

    /** Called on the window's tick. */
    void poll(java.awt.Component parent) {
        if (asyncneedproxyauthui != 1) return;
        if (!ConfigStore.hasGui) {
            asyncneedproxyauthui = 0;
            return;
        }
        asyncneedproxyauthui = 2;
        JTextField user = new JTextField(context.proxyUsername);
        JPasswordField password = new JPasswordField();
        JPanel panel = new JPanel(new GridLayout(0, 2));
        panel.add(new JLabel(context.translate("Username")));
        panel.add(user);
        panel.add(new JLabel(context.translate("Password")));
        panel.add(password);
        if (JOptionPane.showConfirmDialog(parent, panel, context.translate("Proxy authentication"), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
            asyncneedproxyauthui = 4;
            return;
        }
        context.proxyUsername = user.getText().trim();
        context.proxyPassword = new String(password.getPassword());
        asyncneedproxyauthui = 3;
    }
}
