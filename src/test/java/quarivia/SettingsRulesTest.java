/*
 * Starts the phone in two ways to check how its settings are resolved. The first is as an applet
 * whose stub gives page parameters and a document URL, with a command line as well, all three
 * setting callto. The second is through StartTest with a codec list and licence settings. Both
 * tests then read back the phone's fields and ConfigStore's static preferences.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** The rules the start rests on: precedence of the sources, the codec list, the licence gate. */
class SettingsRulesTest {

    @Test
    void documentUrlSettingsWinOverTheCommandLineAndAppletParameters() throws Exception {
        // Page parameters: callto also comes from the URL and the command line, and username only
        // from here.
        Map<String, String> page = Map.of("callto", "555", "username", "pageuser");
        QuariVia applet = new QuariVia();
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() {
                try {
                    // The query string carries the winning callto and a percent-encoded display
                    // name.
                    return new URL("http://127.0.0.1/phone.html?callto=777&displayname=Url%20User");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            public URL getCodeBase() { return getDocumentBase(); }
            public String getParameter(String name) { return page.get(name); }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int w, int h) { }
        });
        // Set on the static field before init, which reads it; lines are separated by CRLF, and
        // the user directory lies under the system temporary directory.
        QuariVia.commandline = "callto=111\r\nuserdirectory=" + System.getProperty("java.io.tmpdir") + "/quarivia-rules/\r\n";
        applet.init();
        assertEquals(2, applet.modulestatus);
        // 777 from the URL beats 111 from the command line and 555 from the page.
        assertEquals("777", applet.GetFieldCallto());
        assertEquals("pageuser", applet.GetFieldUsername());
        // %20 arrives decoded as a space.
        assertEquals("Url User", applet.common.getParam("displayname", ""));
    }

    @Test
    void theCodecListKeepsWholeWordsAndTheLicenceGateHolds() {
        // The same directory the applet test names, under the temporary directory.
        StartTest.home = new java.io.File(System.getProperty("java.io.tmpdir"), "quarivia-rules").toPath();
        QuariVia phone = StartTest.start("codec=default,pcmu", "use_g729=3", "use_opus=3", "use_opuswb=3",
                "serveraddress=sip.example.org", "licensekey=anything");
        assertEquals(2, phone.modulestatus);
        // "default" is a word of its own: the list keeps the preferences as they are (PCMA offered after PCMU)
        assertEquals(1, ConfigStore.pcmaPref);
        assertEquals(2, ConfigStore.pcmuPref);
        assertTrue(phone.common.licenseLevel < 40);
        assertEquals(0, phone.common.licenseStatus);
        assertFalse(ConfigStore.isLicensed());
        assertEquals(0, ConfigStore.g729Pref);
        assertEquals(0, ConfigStore.opusWbPref);
        assertEquals(3, ConfigStore.opusPref);
        assertFalse(phone.common.advancedMediaEnabled);
        // There is no StartTest.stop here; disposing the frame releases the window.
        phone.frame.dispose();
    }
}
