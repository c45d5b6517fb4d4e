/*
 * Shows log lines in a read-only scrolling text area; addLine may be called from any thread,
 * because the append runs on the Swing event thread.
 */
package quarivia;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/** The log window: the log lines at or below the log level. */
public class LogFrame extends JFrame {

    JTextArea text = new JTextArea();

    public LogFrame() {
        text.setEditable(false);
        getContentPane().add(new JScrollPane(text));
    }

    void addLine(String line) {
        SwingUtilities.invokeLater(() -> text.append(line + "\n"));
    }
}
