/*
 * Starts the program through QuariVia.main, with user.home pointed at a JUnit temporary directory
 * that the whole class shares. start then picks the phone component out of the newest window, and
 * stop closes that window with a window-closing event and waits until the program has wound down.
 * Settings saved by one start are therefore seen by the next start in the same class. The tests
 * check that the settings file and the command line reach the window's fields, that the log window
 * opens, that the keypad and line buttons act, and that the volume and saved settings survive a
 * restart until resetsettings clears them.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.swing.JFrame;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the program through QuariVia.main, as its users do (needs a display: xvfb-run). */
class StartTest {

    /**
     * Static, so that all tests share one home; TunnelTest assigns its own directory here before
     * it calls start.
     */
    @TempDir
    static Path home;

    /** Runs QuariVia.main and returns the phone in the newest window. */
    static QuariVia start(String... args) {
        // Set before every main call, because each test's files, such as the .quarivia/wpcfg.ini
        // written below, are laid out under this directory.
        System.setProperty("user.home", home.toString());
        QuariVia.main(args);
        Frame[] frames = Frame.getFrames();
        // Frame.getFrames also returns frames that were disposed by earlier starts in the same
        // JVM, so only displayable ones count, and the scan runs from the end so that the newest
        // one wins.
        for (int i = frames.length - 1; i >= 0; i--) {
            if (frames[i].isDisplayable() && frames[i] instanceof JFrame f && f.getContentPane().getComponentCount() > 0
                    && f.getContentPane().getComponent(0) instanceof QuariVia q) return q;
        }
        throw new AssertionError("no phone window");
    }

    /** Closes the window as a user does; the program stops through FtpDownThread. */
    static void stop(QuariVia phone) throws Exception {
        phone.frame.dispatchEvent(new WindowEvent(phone.frame, WindowEvent.WINDOW_CLOSING));
        // The close is handled asynchronously: this polls for up to 5 s (100 × 50 ms) until
        // modulestatus is 0 and the frame has been disposed, then asserts both.
        for (int i = 0; i < 100 && (phone.modulestatus != 0 || phone.frame.isDisplayable()); i++) Thread.sleep(50);
        assertEquals(0, phone.modulestatus);
        assertFalse(phone.frame.isDisplayable());
    }

    @Test
    void fileAndCommandLineSettingsReachTheWindow() throws Exception {
        Path dir = home.resolve(".quarivia");
        Files.createDirectories(dir);
        // Besides plain settings, the file holds a callto line without '=', an empty callto and a
        // commented-out callto; the test expects only callto=1234 to take effect.
        Files.writeString(dir.resolve("wpcfg.ini"), "serveraddress=file.example.org\nusername=fileuser\n"
                + "callto=1234\ncallto 5555\ncallto=\n#callto=999\ncodec=\"pcmu\"\n");
        // The command-line username must win over the file's, while serveraddress, which is given
        // only in the file, must still come through.
        QuariVia phone = start("username=cmduser", "codec=pcma,pcmu", "prefcodec=pcma");
        try {
            assertEquals(2, phone.modulestatus);
            assertEquals("file.example.org", phone.GetFieldServer());
            assertEquals("cmduser", phone.GetFieldUsername());
            assertEquals("1234", phone.GetFieldCallto());
            // With codec=pcma,pcmu and prefcodec=pcma, the test expects the preference order pcma
            // 3, pcmu 2, gsm 1.
            assertEquals(3, ConfigStore.pcmaPref);
            assertEquals(2, ConfigStore.pcmuPref);
            assertEquals(1, ConfigStore.gsmPref);
        } finally {
            stop(phone);
            Files.delete(dir.resolve("wpcfg.ini"));
        }
    }

    @Test
    void logSettingsOpenTheLogWindow() throws Exception {
        QuariVia phone = start("loglevel=5", "canopenlogview=true");
        try {
            assertNotNull(phone.logframe);
            assertTrue(phone.logframe.isVisible());
            // The log text arrives asynchronously, so this polls for up to 2.5 s for the line.
            for (int i = 0; i < 50 && !phone.logframe.text.getText().contains("init finished2"); i++) Thread.sleep(50);
            assertTrue(phone.logframe.text.getText().contains("init finished2"));
        } finally {
            stop(phone);
        }
    }

    @Test
    void keypadExtraButtonAndSliderActAndTheVolumeIsKept() throws Exception {
        QuariVia phone = start("callto=12", "multilinegui=true", "maxlines=4");
        // The button adds 9 to the callto field that the command line set to 12, which gives 129.
        phone.jButton9.doClick();
        assertEquals("129", phone.GetFieldCallto());
        assertTrue(phone.jButton24.isVisible());
        phone.jButton24.doClick();
        assertEquals(4, phone.selectedline);
        for (int i = 0; i < 50 && !phone.label5.getText().equals("Line 4 selected"); i++) Thread.sleep(50);
        assertEquals("Line 4 selected", phone.label5.getText());
        // Setting the slider must change speakervolume at once; the restart with no arguments then
        // expects 77 back, so the volume is saved when the program stops.
        phone.jSlider1.setValue(77);
        assertEquals(77, phone.speakervolume);
        stop(phone);

        phone = start();
        try {
            assertEquals(77, phone.jSlider1.getValue());
            assertEquals(77, phone.speakervolume);
        } finally {
            stop(phone);
        }
    }

    @Test
    void savedSettingsComeBackAndResetSettingsClearsThem() throws Exception {
        QuariVia phone = start("serveraddress=saved.example.org", "username=saveduser");
        stop(phone);

        phone = start();
        assertEquals("saved.example.org", phone.GetFieldServer());
        assertEquals("saveduser", phone.GetFieldUsername());
        stop(phone);

        // resetsettings=true must empty the server and username that the two earlier starts saved.
        phone = start("resetsettings=true");
        try {
            assertEquals("", phone.GetFieldServer());
            assertEquals("", phone.GetFieldUsername());
        } finally {
            stop(phone);
        }
    }
}
