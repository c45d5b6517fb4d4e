/*
 * Runs on each tick of a Swing timer: it copies the phone's status text into label5 and polls the
 * auth UI. It stops its own timer once modulestatus leaves 1..7 or a newer listener has been
 * created.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import javax.swing.Timer;

/** The 100 ms status tick: shows the status text; stops when the phone stops. */
class QuariviaTickListener implements ActionListener {

    private QuariVia phone;
    /** Each application of the settings starts a timer: only the newest one runs. */
    private int generation;

    QuariviaTickListener(QuariVia phone) {
        this.phone = phone;
        // Incrementing the shared counter marks this listener as the newest. Any older listener
        // sees the mismatch on its next tick and stops its timer.
        generation = ++phone.tickers;
    }

    public void actionPerformed(ActionEvent e) {
        if (phone.modulestatus < 1 || phone.modulestatus >= 8 || generation != phone.tickers) {
            ((Timer) e.getSource()).stop();
            return;
        }
        if (!phone.label5.getText().equals(phone.statustext)) phone.label5.setText(phone.statustext);
        phone.common.authUi.poll(phone);
    }
}
