/*
 * Runs the phone's SIP registration and calls through its tunnel to a relay process started once
 * for the class from stubs/TunnelRelay.java, with sipp processes as registrar and called peer.
 * registerAndCall covers each transport: UDP, TCP, TLS, three HTTP modes, Java's HTTP stack, and
 * CONNECT proxies that ask for Basic or Digest auth. Each such test starts the phone through
 * StartTest.start on this class's home, waits for states with SipTest.waitFor and ends with
 * StartTest.stop. Other tests drive TunnelSocket and TunnelThread directly, to check how polls are
 * batched and how frames split across reads are reassembled, or check reconnection, certificate
 * host names, re-asking for a proxy password and the limit on tunnelled calls.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

/** SIP and RTP through the tunnel: the stand-in relay (stubs/TunnelRelay.java) and sip-tester peers on 127.0.0.1. */
class TunnelTest {

    /**
     * Handed to StartTest.home in start, so that the phone's settings files land in this class's
     * directory.
     */
    @TempDir
    static Path home;
    static Process relay;
    static int port, tlsPort, httpPort;

    /**
     * Binding port 0 makes the system pick a free TCP port; it serves for the relay's three ports
     * and for each proxy.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @BeforeAll
    static void startRelay() throws Exception {
        // The phone's TLS to the relay is checked against the relay's own keystore; JSSE reads
        // these properties when the default SSL context is first built, so they must be set before
        // any phone starts.
        System.setProperty("javax.net.ssl.trustStore", new File("stubs/relay.p12").getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "relaypass");
        port = freePort();
        tlsPort = freePort();
        httpPort = freePort();
        // Runs the relay as a single-file source program on the test's own JDK, with its UDP/TCP
        // port, TLS port, HTTP port, keystore and password as arguments.
        relay = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/TunnelRelay.java", Integer.toString(port), Integer.toString(tlsPort),
                Integer.toString(httpPort), "stubs/relay.p12", "relaypass").redirectErrorStream(true).start();
        // Blocks until the relay prints its first line, so no test starts before its sockets are
        // bound; any other first line, such as an exception, fails the setup.
        assertEquals("relay ready", new BufferedReader(new InputStreamReader(relay.getInputStream())).readLine());
    }

    @AfterAll
    static void stopRelay() {
        relay.destroy();
    }

    static QuariVia start(Sipp server, String... settings) throws Exception {
        // serveraddress points at the given sipp peer and the tunnel settings point at the relay;
        // callers' settings are appended after these, and tests that pass their own
        // tunnelserveraddress or userdirectory rely on the later value taking effect.
        List<String> all = new ArrayList<>(Arrays.asList("serveraddress=127.0.0.1:" + server.port, "userdirectory=" + home + "/", "username=alice",
                "password=secret", "tunnelserveraddress=127.0.0.1:" + port, "remotetunneltlsport=" + tlsPort, "remotehttpport=" + httpPort));
        all.addAll(Arrays.asList(settings));
        StartTest.home = home;
        return StartTest.start(all.toArray(new String[0]));
    }

    /**
     * Registers at a sip-tester registrar, then calls a sip-tester peer, which echoes the call's RTP:
     * all through the relay over the transport. The call's audio goes both ways at its pace: of what
     * the phone sends in 3 s (150 packets), nine tenths come back within a second more.
     */
    static void registerAndCall(int transport, String... settings) throws Exception {
        // -key expires 60 sets the scenario's expires keyword; the phone registers and then
        // unregisters, and sipp's one call covers both.
        Sipp registrar = new Sipp("register.xml", null, "-key", "expires", "60");
        QuariVia phone = start(registrar, settings);
        try {
            SipTest.waitFor(phone::API_IsRegistered);
            // The SIP stack's socket being the tunnel's Port shows that SIP goes through the
            // tunnel and not straight to the registrar.
            assertTrue(phone.sipstack.socket instanceof TunnelThread.Port);
            TunnelSocket sock = phone.common.tunnel.best();
            // The socket's transport code is not the setting's value: the tests expect transport=0
            // to give 0, 1 to give 3, 2 to give 7, 3 to give 8 and 4 to give 13, while a CONNECT
            // proxy gives 11 and is the only case with proxyConnected.
            assertEquals(transport, sock.transport);
            assertEquals(transport == 11, sock.proxyConnected);
            assertEquals("OK", phone.API_Unregister());
            // sipp exits 0 only once its scenario has run to the end, here a registration followed
            // by the unregistration.
            assertEquals(0, registrar.result());

            // The tunnelled-call count before the call; once the call is answered, the saved
            // currtunneledcall must be one higher.
            int calls = TunnelThread.tunnelledCalls(phone.common);
            Sipp called = new Sipp("uas_call.xml", null, "-rtp_echo");
            // The same phone now calls a new sipp peer that answers and echoes RTP (-rtp_echo).
            phone.SetFieldServer("127.0.0.1:" + called.port, true);
            assertEquals("OK", phone.API_Call(-1, "bob"));
            SipTest.waitFor(() -> phone.API_GetLineStatus(1) == 4);
            assertEquals(calls + 1, ConfigStore.parseInt(phone.common.savedSettings.get("currtunneledcall"), 0));
            SipStack.Call c = phone.sipstack.calls[1];
            // the call's audio goes out through the tunnel, and the peer's echo comes back to the call's session
            assertTrue(c.rtpSocket instanceof TunnelThread.Port);
            // syncSource stays -1 until the media session has started sending.
            SipTest.waitFor(() -> c.media != null && c.media.session.syncSource != -1);
            Set<Long> back = ConcurrentHashMap.newKeySet();
            // Wraps the session's listener so that each arriving sequence number is recorded and
            // then passed on to media.accept, which keeps the call's own audio handling as it was.
            c.media.session.setListener((buffer, streamId, sequence) -> {
                back.add(sequence);
                c.media.accept(buffer, streamId, sequence);
            });
            int first = c.media.session.counter;
            Thread.sleep(3000);
            // counter counts the packets sent, so [first, sent) is what went out in 3 s, about 150
            // packets at 20 ms each.
            int sent = c.media.session.counter;
            Thread.sleep(1000);
            // Echoes of packets sent before first or after sent are dropped, so only the measured
            // window counts.
            back.removeIf(s -> s < first || s >= sent);
            // At least 101 sent, and at least nine tenths back in integer terms: with 150 sent,
            // back.size() * 10 >= 1350 needs at least 135 echoes.
            assertTrue(sent - first > 100 && back.size() * 10 >= (sent - first) * 9, back.size() + " of " + (sent - first) + " came back");
            // API_Hangup is expected to return 1 here, not a string like the other calls.
            assertEquals(1, phone.API_Hangup(-1, "done"));
            assertEquals(0, called.result());
        } finally {
            StartTest.stop(phone);
        }
    }

    @Test
    void overUdp() throws Exception {
        registerAndCall(0, "transport=0");
    }

    @Test
    void overTcp() throws Exception {
        registerAndCall(3, "transport=1");
    }

    @Test
    void overTls() throws Exception {
        registerAndCall(7, "transport=2");
    }

    /** The relay's certificate names 127.0.0.1 and localhost: reached as 127.0.0.2, through a forwarder, its TLS tunnel is refused. */
    @Test
    void tlsToAServerWhoseCertificateNamesAnotherHostIsRefused() throws Exception {
        Sipp registrar = new Sipp("register.xml", null);
        try (ServerSocket forwarder = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.2"))) {
            List<Socket> forwarded = new CopyOnWriteArrayList<>();
            new Thread(() -> {
                try {
                    while (true) {
                        Socket client = forwarder.accept(), relayed = new Socket("127.0.0.1", tlsPort);
                        // Recording the client lets the test know that the phone did reach the
                        // forwarder before it judges the outcome.
                        forwarded.add(client);
                        new Thread(() -> pipe(client, relayed)).start();
                        new Thread(() -> pipe(relayed, client)).start();
                    }
                } catch (Exception e) {
                    // the forwarder closed
                }
            }).start();
            QuariVia phone = start(registrar, "transport=2", "tunnelserveraddress=127.0.0.2:" + port, "remotetunneltlsport=" + forwarder.getLocalPort());
            try {
                // Waits for the phone's connection, then gives the handshake 3 s; a tunnel that
                // has no socket, or one never acknowledged, counts as refused.
                SipTest.waitFor(() -> !forwarded.isEmpty());
                Thread.sleep(3000);
                TunnelSocket sock = phone.common.tunnel.best();
                assertFalse(sock != null && sock.acked);
            } finally {
                StartTest.stop(phone);
                // No registration can get through, so sipp is killed rather than waited for.
                registrar.process.destroy();
            }
        }
    }

    /** A poll that carries the opening message carries it itself (a cookie or a body) but now and then, when it goes in a POST before. */
    @Test
    void aPollWithTheOpeningMessageIsMostlyOneRequest() throws Exception {
        // No phone runs here: a bare ConfigStore and TunnelThread, and a socket wired by hand to a
        // local server, with initialized set so that sendHttpGetWith writes straight to the
        // stream.
        ConfigStore config = new ConfigStore();
        config.tunnel = new TunnelThread(config);
        TunnelSocket sock = new TunnelSocket(config);
        // 8 is the transport code that the HTTP tests expect.
        sock.transport = 8;
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")); Socket client = new Socket("127.0.0.1", server.getLocalPort());
                Socket served = server.accept()) {
            sock.tcpSocket = client;
            sock.outStream = client.getOutputStream();
            sock.initialized = true;
            for (int i = 0; i < 20; i++) {
                // lastHttpGet is cleared before each of the 20 calls, and every call is expected
                // to produce a GET /poll.
                sock.lastHttpGet = 0;
                sock.sendHttpGetWith(true);
            }
            // Half-closing the client's output ends the stream on the served side, so readAllBytes
            // returns everything that was sent.
            client.shutdownOutput();
            String sent = new String(served.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
            // Splitting with limit -1 keeps trailing empty pieces, so the number of pieces minus 1
            // counts every occurrence, even one at the very end: "GET /pollxGET /poll" gives 3
            // pieces, hence 2.
            assertEquals(20, sent.split("GET /poll", -1).length - 1);
            // Fewer than 10 POSTs for 20 polls: most polls carried the opening message themselves.
            assertTrue(sent.split("POST /send", -1).length - 1 < 10);
        }
    }

    /** Mode 0 a POST for each datagram, 2 one long POST, 3 a chunked POST: the answers come with the GET polls. */
    @ParameterizedTest
    @ValueSource(ints = {0, 2, 3})
    void overHttp(int mode) throws Exception {
        // Every HTTP mode is expected to show as transport code 8.
        registerAndCall(8, "transport=3", "httpmode=" + mode);
    }

    @Test
    void overHttpThroughJavasHttpStack() throws Exception {
        registerAndCall(13, "transport=4");
    }

    /** Debian's tinyproxy on 127.0.0.1, asking for Basic auth (alice, proxypass); returns its port. */
    static int startProxy(List<Process> running) throws Exception {
        // The config file is named by port so that proxies started by different tests do not
        // clash; -d keeps tinyproxy in the foreground so that Process.destroy stops it, and
        // LogLevel Connect writes the line that the Basic-auth test checks.
        int proxyPort = freePort();
        Path conf = home.resolve("tinyproxy" + proxyPort + ".conf");
        Files.writeString(conf, "Port " + proxyPort + "\nListen 127.0.0.1\nAllow 127.0.0.1\nTimeout 60\nBasicAuth alice proxypass\nLogFile \""
                + home.resolve("tinyproxy.log") + "\"\nLogLevel Connect\n");
        running.add(new ProcessBuilder("tinyproxy", "-d", "-c", conf.toString()).redirectErrorStream(true).redirectOutput(home.resolve("tinyproxy.out").toFile()).start());
        // Gives tinyproxy time to bind its port before the phone connects.
        Thread.sleep(300);
        return proxyPort;
    }

    @Test
    void throughAConnectProxyAskingForBasicAuth() throws Exception {
        List<Process> proxy = new ArrayList<>();
        try {
            int proxyPort = startProxy(proxy);
            registerAndCall(11, "transport=1", "usehttpproxy=1", "httpproxyurl=127.0.0.1:" + proxyPort, "proxyusername=alice", "proxypassword=proxypass");
            // This log line proves that the tunnel went through the proxy to the relay.
            assertTrue(Files.readString(home.resolve("tinyproxy.log")).contains("Established connection to host \"127.0.0.1\""));
        } finally {
            proxy.forEach(Process::destroy);
        }
    }

    /**
     * Lowercase hex MD5 of the ISO-8859-1 bytes, the form Digest auth hashes in.
     */
    static String md5(String s) throws Exception {
        return HexFormat.of().formatHex(java.security.MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1)));
    }

    /**
     * One client of a CONNECT proxy that asks for Digest auth (alice, proxypass, qop auth) and, as RFC 2617
     * 3.2.2.5 says, answers 400 to a digest whose uri is not the CONNECT target; it relays the connection it lets through.
     */
    static void serveDigestConnect(Socket client) throws Exception {
        String nonce = "5e1f0a77c3";
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
        OutputStream out = client.getOutputStream();
        for (String line; (line = in.readLine()) != null;) {
            // The request line is "CONNECT host:port HTTP/1.1", so its second word is the target.
            String target = line.split(" ")[1], auth = "";
            // Reads the headers up to the blank line and keeps only a Digest Proxy-Authorization
            // header, the last one if several come.
            for (String h; !(h = in.readLine()).isEmpty();) if (h.toLowerCase().startsWith("proxy-authorization: digest ")) auth = h;
            Map<String, String> p = new HashMap<>();
            for (Matcher m = Pattern.compile("(\\w+)=\"?([^\",]*)").matcher(auth); m.find();) p.put(m.group(1), m.group(2));
            // Digest with qop auth: MD5(HA1:nonce:nc:cnonce:auth:HA2), with HA1 =
            // MD5(alice:tunnel:proxypass) and HA2 = MD5(CONNECT:uri).
            String response = md5(md5("alice:tunnel:proxypass") + ":" + nonce + ":" + p.get("nc") + ":" + p.get("cnonce") + ":auth:" + md5("CONNECT:" + p.get("uri")));
            // A request without auth gets past this check and fails the response comparison, so it
            // gets the 407 challenge; 400 comes only when a digest is given whose uri differs from
            // the target.
            if (!auth.isEmpty() && !target.equals(p.get("uri"))) {
                out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            } else if (!response.equals(p.get("response"))) {
                out.write(("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Digest realm=\"tunnel\", nonce=\"" + nonce
                        + "\", qop=\"auth\"\r\nContent-Length: 0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            } else {
                // On success this connects to the target, answers 200 and relays both ways, with
                // this thread copying from the target to the client until either side closes.
                Socket server = new Socket(target.split(":")[0], Integer.parseInt(target.split(":")[1]));
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                new Thread(() -> pipe(client, server)).start();
                pipe(server, client);
                return;
            }
        }
    }

    /** Copies what comes from one side to the other until one closes, then closes the other. */
    static void pipe(Socket from, Socket to) {
        // Closing to when the copy ends also ends the reverse pipe, whose read on that socket then
        // fails.
        try (to) {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (Exception e) {
            // a side closed
        }
    }

    @Test
    void throughAConnectProxyAskingForDigestAuthOfTheTarget() throws Exception {
        try (ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            // The accept loop ends when the ServerSocket is closed at the end of the try, because
            // accept then throws.
            Thread accept = new Thread(() -> {
                while (true) {
                    try {
                        Socket client = proxy.accept();
                        new Thread(() -> {
                            try (client) {
                                serveDigestConnect(client);
                            } catch (Exception e) {
                                // the client went
                            }
                        }).start();
                    } catch (Exception e) {
                        return;
                    }
                }
            });
            accept.start();
            registerAndCall(11, "transport=1", "usehttpproxy=1", "httpproxyurl=127.0.0.1:" + proxy.getLocalPort(), "proxyusername=alice", "proxypassword=proxypass");
        }
    }

    /**
     * Depth-first search of the component tree, returning the first component of the given type or
     * null.
     */
    static <T> T find(Component c, Class<T> type) {
        if (type.isInstance(c)) return type.cast(c);
        for (Component child : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
            T found = find(child, type);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    void aProxyRefusingThePasswordAsksTheUserForAnother() throws Exception {
        List<Process> proxy = new ArrayList<>();
        Sipp registrar = new Sipp("register.xml", null, "-key", "expires", "60");
        QuariVia phone = start(registrar, "transport=1", "usehttpproxy=1", "httpproxyurl=127.0.0.1:" + startProxy(proxy), "proxyusername=alice",
                "proxypassword=wrong", "register=false");
        try {
            assertEquals("OK", phone.API_StartStack());
            // The test waits for this value to reach 2 before it looks for the password dialog.
            SipTest.waitFor(() -> phone.common.authUi.asyncneedproxyauthui == 2);
            // Swing components are filled in on the event thread; setting the option pane's value
            // closes its dialog with OK.
            SwingUtilities.invokeAndWait(() -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing()) {
                        find(w, JPasswordField.class).setText("proxypass");
                        find(w, JOptionPane.class).setValue(JOptionPane.OK_OPTION);
                    }
                }
            });
            SipTest.waitFor(() -> phone.common.tunnel.best() != null && phone.common.tunnel.best().acked);
            // The password typed into the dialog must replace the configured one.
            assertEquals("proxypass", phone.common.proxyPassword);
            assertEquals("OK", phone.API_RegisterNoParam());
            SipTest.waitFor(phone::API_IsRegistered);
            assertEquals("OK", phone.API_Unregister());
            assertEquals(0, registrar.result());
        } finally {
            StartTest.stop(phone);
            proxy.forEach(Process::destroy);
        }
    }

    @Test
    void aLostConnectionIsReplacedAndTheTunnelGoesOn() throws Exception {
        Sipp registrar = new Sipp("register.xml", null, "-key", "expires", "60");
        QuariVia phone = start(registrar, "transport=1");
        try {
            SipTest.waitFor(phone::API_IsRegistered);
            TunnelSocket first = phone.common.tunnel.best();
            // Closing the socket under the first connection must make the tunnel open a new,
            // acknowledged socket and mark the old one terminated.
            first.tcpSocket.close();
            SipTest.waitFor(() -> phone.common.tunnel.best() != null && phone.common.tunnel.best() != first && phone.common.tunnel.best().acked);
            assertTrue(first.terminated);
            assertEquals("OK", phone.API_Unregister());
            assertEquals(0, registrar.result());
        } finally {
            StartTest.stop(phone);
        }
    }

    @Test
    void framesAndHttpAnswersAreReassembledFromAnyPieces() throws Exception {
        ConfigStore config = new ConfigStore();
        config.tunnel = new TunnelThread(config);
        // The tunnel's socket for local port 0; frames addressed to its local port are delivered
        // to it as datagrams.
        DatagramSocket sip = config.tunnel.socket(0);
        // With a 1 s timeout a missing datagram fails the test instead of blocking it.
        sip.setSoTimeout(1000);
        TunnelSocket sock = new TunnelSocket(config);
        sock.transport = 3;
        byte[] a = "SIP/2.0 180 Ringing".getBytes(), b = "SIP/2.0 200 OK".getBytes();
        byte[] fa = TunnelThread.frame('D', sip.getLocalPort(), "127.0.0.1", 5062, a, 0, a.length, 0);
        byte[] fb = TunnelThread.frame('D', sip.getLocalPort(), "127.0.0.1", 5064, b, 0, b.length, 0);
        byte[] stream = Arrays.copyOf(fa, fa.length + fb.length);
        System.arraycopy(fb, 0, stream, fa.length, fb.length);
        // a TCP stream read in pieces: a frame head cut, then the rest of one frame with the head of the next
        for (int[] piece : new int[][] {{0, 5}, {5, fa.length + 3}, {fa.length + 3, stream.length}}) {
            config.tunnel.onReceive(sock, "127.0.0.1", port, Arrays.copyOfRange(stream, piece[0], piece[1]), piece[1] - piece[0], 0);
        }
        DatagramPacket p = new DatagramPacket(new byte[100], 100);
        sip.receive(p);
        // The datagram comes from the port named in the frame (5062), not from the relay.
        assertEquals("SIP/2.0 180 Ringing 5062", new String(p.getData(), 0, p.getLength()) + " " + p.getPort());
        sip.receive(p);
        assertEquals("SIP/2.0 200 OK 5064", new String(p.getData(), 0, p.getLength()) + " " + p.getPort());
        // Receiving frames is expected to mark the socket acknowledged.
        assertTrue(sock.acked);

        // HTTP: an answer is whole only with its body; the frames are those of the body
        sock.transport = 8;
        byte[] answer = ("HTTP/1.1 200 OK\r\nContent-Length: " + fa.length + "\r\n\r\n" + ConfigStore.text(fa, 0, fa.length)).getBytes("ISO-8859-1");
        // Fed as the first 20 bytes, then all but the last 2, then those 2: httpDone must stay
        // false until the body's last byte arrives.
        config.tunnel.onReceive(sock, "127.0.0.1", port, answer, 20, 0);
        config.tunnel.onReceive(sock, "127.0.0.1", port, Arrays.copyOfRange(answer, 20, answer.length - 2), answer.length - 22, 0);
        assertFalse(sock.httpDone);
        config.tunnel.onReceive(sock, "127.0.0.1", port, Arrays.copyOfRange(answer, answer.length - 2, answer.length), 2, 0);
        assertTrue(sock.httpDone);
        sip.receive(p);
        assertEquals("SIP/2.0 180 Ringing", new String(p.getData(), 0, p.getLength()));
        sip.close();
    }

    @Test
    void theLicenceLimitOnTunnelledCallsHolds() throws Exception {
        // 103 calls tunnelled before: an unlicensed phone no longer tunnels, whatever the settings say
        Path dir = Files.createDirectories(home.resolve("limit"));
        // The count of earlier tunnelled calls lives in this directory's quarivia.cfg.
        Files.writeString(dir.resolve("quarivia.cfg"), "currtunneledcall=103\r\n");
        Sipp registrar = new Sipp("register.xml", null, "-key", "expires", "60");
        // Neither usetunneling=2, nor currtunneledcall=0, nor resetsettings=true on the command
        // line may lift the limit: the count must stay 103 and no tunnel may start.
        QuariVia phone = start(registrar, "userdirectory=" + dir + "/", "usetunneling=2", "currtunneledcall=0", "resetsettings=true");
        try {
            SipTest.waitFor(phone::API_IsRegistered);
            assertNull(phone.common.tunnel);
            assertFalse(phone.sipstack.socket instanceof TunnelThread.Port);
            assertEquals(103, TunnelThread.tunnelledCalls(phone.common));
            assertEquals("OK", phone.API_Unregister());
            assertEquals(0, registrar.result());
        } finally {
            StartTest.stop(phone);
        }
    }
}
