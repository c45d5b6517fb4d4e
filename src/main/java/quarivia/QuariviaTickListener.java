package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import javax.swing.Timer;

/** The 100 ms status tick: shows the status text; stops when the phone stops. */
class QuariviaTickListener implements ActionListener {

    private QuariVia frame;
    /** Each application of the settings starts a timer: only the newest one runs. */
    private int generation;

    QuariviaTickListener(QuariVia e) {
        frame = e;
        generation = ++frame.tickers;
    }

    public void actionPerformed(ActionEvent e) {
        if (frame.modulestatus < 1 || frame.modulestatus >= 8 || generation != frame.tickers) {
            ((Timer) e.getSource()).stop();
            return;
        }
        if (!frame.label5.getText().equals(frame.statustext)) frame.label5.setText(frame.statustext);
        frame.common.authUi.poll(frame);
    }
}
