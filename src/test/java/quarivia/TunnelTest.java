package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SIP and RTP through the tunnel: the stand-in relay (stubs/TunnelRelay.java) and sip-tester peers on 127.0.0.1. */
class TunnelTest {

    @TempDir
    static Path home;
    static Process relay;
    static int port, tlsPort, httpPort;

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @BeforeAll
    static void startRelay() throws Exception {
        System.setProperty("javax.net.ssl.trustStore", new File("stubs/relay.p12").getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "relaypass");
        port = freePort();
        tlsPort = freePort();
        httpPort = freePort();
        relay = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/TunnelRelay.java", Integer.toString(port), Integer.toString(tlsPort),
                Integer.toString(httpPort), "stubs/relay.p12", "relaypass").redirectErrorStream(true).start();
        assertEquals("relay ready", new BufferedReader(new InputStreamReader(relay.getInputStream())).readLine());
    }

    @AfterAll
    static void stopRelay() {
        relay.destroy();
    }

    static QuariVia start(Sipp server, String... settings) throws Exception {
        List<String> all = new ArrayList<>(Arrays.asList("serveraddress=127.0.0.1:" + server.port, "userdirectory=" + home + "/", "username=alice",
                "password=secret", "tunnelserveraddress=127.0.0.1:" + port, "remotetunneltlsport=" + tlsPort, "remotehttpport=" + httpPort));
        all.addAll(Arrays.asList(settings));
        StartTest.home = home;
        return StartTest.start(all.toArray(new String[0]));
    }

    /**
     * Registers at a sip-tester registrar, then calls a sip-tester peer, which echoes the call's RTP:
     * all through the relay over the transport. The phone's own sockets send nothing themselves.
     */
    static void registerAndCall(int transport, String... settings) throws Exception {
        Sipp registrar = new Sipp("register.xml", null, "-key", "expires", "60");
        QuariVia phone = start(registrar, settings);
        try {
            SipTest.waitFor(phone::API_IsRegistered);
            assertTrue(phone.sipstack.socket instanceof TunnelThread.Port);
            TunnelSocket sock = phone.common.tunnel.best();
            assertEquals(transport, sock.transport);
            assertEquals(transport == 11, sock.proxyConnected);
            assertEquals("OK", phone.API_Unregister());
            assertEquals(0, registrar.result());

            int calls = TunnelThread.tunnelledCalls(phone.common);
            Sipp called = new Sipp("uas_call.xml", null, "-rtp_echo");
            phone.SetFieldServer("127.0.0.1:" + called.port, true);
            assertEquals("OK", phone.API_Call(-1, "bob"));
            SipTest.waitFor(() -> phone.API_GetLineStatus(1) == 4);
            assertEquals(calls + 1, ConfigStore.parseInt(phone.common.savedSettings.get("currtunneledcall"), 0));
            SipStack.Call c = phone.sipstack.calls[1];
            byte[] rtp = {(byte) 0x80, 8, 0, 1, 0, 0, 0, (byte) 160, 0x12, 0x34, 0x56, 0x78, 1, 2, 3};
            c.rtpSocket.send(new DatagramPacket(rtp, rtp.length, InetAddress.getByName(c.remoteRtpIp), c.remoteRtpPort));
            c.rtpSocket.setSoTimeout(8000);
            DatagramPacket echo = new DatagramPacket(new byte[200], 200);
            c.rtpSocket.receive(echo);
            assertArrayEquals(rtp, Arrays.copyOf(echo.getData(), echo.getLength()));
            assertEquals(c.remoteRtpPort, echo.getPort());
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

    @Test
    void overHttp() throws Exception {
        registerAndCall(8, "transport=3");
    }

    @Test
    void overHttpThroughJavasHttpStack() throws Exception {
        registerAndCall(13, "transport=4");
    }

    @Test
    void throughAConnectProxyAskingForBasicAuth() throws Exception {
        int proxyPort = freePort();
        Path conf = home.resolve("tinyproxy.conf");
        Files.writeString(conf, "Port " + proxyPort + "\nListen 127.0.0.1\nAllow 127.0.0.1\nTimeout 60\nBasicAuth alice proxypass\nLogFile \""
                + home.resolve("tinyproxy.log") + "\"\nLogLevel Connect\n");
        Process proxy = new ProcessBuilder("tinyproxy", "-d", "-c", conf.toString()).redirectErrorStream(true).redirectOutput(home.resolve("tinyproxy.out").toFile()).start();
        try {
            Thread.sleep(300);
            registerAndCall(11, "transport=1", "usehttpproxy=1", "httpproxyurl=127.0.0.1:" + proxyPort, "proxyusername=alice", "proxypassword=proxypass");
            assertTrue(Files.readString(home.resolve("tinyproxy.log")).contains("Established connection to host \"127.0.0.1\""));
        } finally {
            proxy.destroy();
        }
    }

    @Test
    void theLicenceLimitOnTunnelledCallsHolds() throws Exception {
        // 103 calls tunnelled before: an unlicensed phone no longer tunnels, whatever the settings say
        Path dir = Files.createDirectories(home.resolve("limit"));
        Files.writeString(dir.resolve("quarivia.cfg"), "currtunneledcall=103\r\n");
        Sipp registrar = new Sipp("register.xml", null, "-key", "expires", "60");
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
