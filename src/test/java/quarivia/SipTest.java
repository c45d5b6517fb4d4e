package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The phone's SIP user agent against sip-tester peers on 127.0.0.1. */
class SipTest {

    @TempDir
    static Path home;

    /**
     * Checks the condition up to 100 times with 100 ms sleeps in between, about 10 s, then asserts
     * one final evaluation, so a condition that never holds fails the test instead of hanging it.
     */
    static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    static QuariVia start(Sipp server, String... settings) throws Exception {
        StartTest.home = home;
        // Two slots for the settings every SIP test needs, followed by the caller's, in that
        // order.
        String[] all = new String[settings.length + 2];
        all[0] = "serveraddress=127.0.0.1:" + server.port;
        all[1] = "userdirectory=" + home + "/";
        System.arraycopy(settings, 0, all, 2, settings.length);
        return StartTest.start(all);
    }

    /** A lossy path to the server's port: relays datagrams both ways but drops the first one sent to the server; answers its port. */
    static int dropFirst(int serverPort) throws Exception {
        // Bound to loopback on a free port, which the caller uses as the phone's server address.
        DatagramSocket relay = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            SocketAddress phone = null;
            try {
                // 65536 bytes hold any UDP datagram; the buffer is reused, because each packet is
                // sent on before the next receive.
                for (byte[] b = new byte[65536];;) {
                    DatagramPacket p = new DatagramPacket(b, b.length);
                    relay.receive(p);
                    // Any sender not on the server's port counts as the phone. The first packet
                    // from it only records the phone's address and is dropped; later ones go to
                    // the server, and everything from the server goes back to that address.
                    boolean toServer = p.getPort() != serverPort;
                    if (toServer && phone == null) phone = p.getSocketAddress();
                    else if (toServer) relay.send(new DatagramPacket(b, p.getLength(), InetAddress.getLoopbackAddress(), serverPort));
                    else relay.send(new DatagramPacket(b, p.getLength(), phone));
                }
            } catch (Exception e) {
                // Any failure ends the loop and closes the relay.
                relay.close();
            }
        });
        // A daemon thread, so the endless relay loop does not keep the JVM running after the
        // tests.
        t.setDaemon(true);
        t.start();
        return relay.getLocalPort();
    }

    @Test
    void registersWithDigestAuthAndUnregisters() throws Exception {
        // The expires key of 2 has the registrar grant 2 s.
        Sipp registrar = new Sipp("register.xml", null, "-key", "expires", "2");
        // the first REGISTER is lost on the way and sent again
        QuariVia phone = start(registrar, "username=alice", "password=secret", "serveraddress=127.0.0.1:" + dropFirst(registrar.port));
        try {
            waitFor(phone::API_IsRegistered);
            // 2.5 s is past the 2 s granted, long enough for one refresh.
            Thread.sleep(2500);
            // registered, then refreshed before the 2 s granted ran out
            assertEquals(2, phone.API_Poll().split("STATUS,-1,Registered,alice", -1).length - 1);
            assertEquals("OK", phone.API_Unregister());
            waitFor(() -> !phone.API_IsRegistered());
            assertEquals(0, registrar.result());
        } finally {
            StartTest.stop(phone);
        }

        // A new registrar granting 60 s, this time facing a wrong password.
        registrar = new Sipp("register.xml", null, "-key", "expires", "60");
        QuariVia wrong = start(registrar, "username=alice", "password=wrong");
        try {
            // Waits until any failure reason is set, then checks which one.
            waitFor(() -> wrong.API_GetRegFailReason(false).length() > 0);
            assertEquals("403 Forbidden", wrong.API_GetRegFailReason(false));
            assertFalse(wrong.API_IsRegistered());
        } finally {
            StartTest.stop(wrong);
        }

        // registerinterval=14 asks for a refresh every 2 s, sooner than the 6 s granted
        Sipp longer = new Sipp("register.xml", null, "-key", "expires", "6");
        QuariVia own = start(longer, "username=alice", "password=secret", "registerinterval=14");
        try {
            waitFor(own::API_IsRegistered);
            Thread.sleep(2500);
            // Again two registration statuses within 2.5 s, even though 6 s were granted.
            assertEquals(2, own.API_Poll().split("STATUS,-1,Registered,alice", -1).length - 1);
            assertEquals("OK", own.API_Unregister());
            assertEquals(0, longer.result());
        } finally {
            StartTest.stop(own);
        }
    }

    @Test
    void outgoingCallAnsweredAndHungUp() throws Exception {
        Sipp called = new Sipp("uas_call.xml", null);
        QuariVia phone = start(called, "username=alice", "codec=pcmu,pcma");
        try {
            assertEquals("OK", phone.API_Call(-1, "bob"));
            waitFor(() -> phone.API_GetLineStatus(1) == 4);
            assertFalse(phone.sipstack.calls[1].rtpSocket.isClosed()); // the 100 Trying did not end the call
            assertTrue(phone.API_IsInCall());
            assertEquals(8, phone.sipstack.calls[1].payload); // the answer's first codec of those offered
            assertEquals(1, phone.API_Hangup(-1, "done"));
            assertEquals(0, called.result());
            assertEquals("Finished", phone.API_GetLineStatusText(1));
            assertTrue(phone.API_GetLastCallDetails().startsWith("bob,outgoing,"));
        } finally {
            StartTest.stop(phone);
        }
    }

    @Test
    void outgoingCallsCancelledWhileRingingAndBusy() throws Exception {
        // The same scenario file serves both calls: the first is cancelled while ringing, and the
        // second ends with 486.
        Sipp called = new Sipp("uas_unanswered.xml", null);
        QuariVia phone = start(called, "username=alice");
        try {
            assertEquals("OK", phone.API_Call(-1, "bob"));
            waitFor(() -> phone.API_GetLineStatus(1) == 3);
            assertTrue(phone.sipstack.sentByLine.get(1).body.contains(" RTP/AVP 0 8 101\r\n")); // no codec setting: PCMU and PCMA
            assertEquals(1, phone.API_Hangup(-1, ""));
            assertEquals(0, called.result());
            assertEquals("SIP/2.0 487 Request Terminated", phone.sipstack.lastReceived.firstLine); // the CANCEL ended it

            called = new Sipp("uas_unanswered.xml", null);
            // Points the phone at the new scenario, which listens on a different port.
            phone.SetFieldServer("127.0.0.1:" + called.port, true);
            assertEquals("OK", phone.API_Call(-1, "bob"));
            assertEquals(0, called.result());
            // The busy answer arrives on its own, so the test waits for the call details to end
            // with it.
            waitFor(() -> phone.API_GetLastCallDetails().endsWith(",486 Busy Here"));
            assertTrue(phone.API_Poll().contains("STATUS,1,Finished: 486 Busy Here,bob"));
        } finally {
            StartTest.stop(phone);
        }
    }

    @Test
    void incomingCallsAcceptedRejectedAndBlacklisted() throws Exception {
        Sipp server = new Sipp("uas_request.xml", null);
        // The blacklist, busy and forwarding settings are exercised by the later callers;
        // codec=opus shows in the payload accepted below.
        QuariVia phone = start(server, "username=alice", "blacklist=mallory", "codec=opus", "rejectonphonebusy=2", "callforwardonbusy=carol");
        try {
            // The stack is started here so that its local port can be read as the callers' target.
            phone.API_StartStack();
            String target = "127.0.0.1:" + phone.sipstack.localPort;

            // -s alice addresses the call to the phone's user.
            Sipp caller = new Sipp("uac_call.xml", target, "-s", "alice");
            waitFor(() -> phone.API_GetLineStatus(1) == 1);
            assertEquals("carol", phone.API_GetCallerID(1));
            assertEquals("Carol Caller", phone.API_GetIncomingDisplay(1));
            // the phone is busy: a second call is forwarded
            assertEquals(0, new Sipp("uac_refused.xml", target, "-s", "alice", "-key", "caller", "dave").result());
            assertEquals("OK", phone.API_Accept(1));
            assertEquals(111, phone.sipstack.calls[1].payload); // the offer's Opus, in its number
            assertEquals(0, caller.result());
            waitFor(() -> phone.API_GetLineStatus(1) == 6);

            // erin's call is rejected through the API while it rings.
            caller = new Sipp("uac_refused.xml", target, "-s", "alice", "-key", "caller", "erin");
            waitFor(() -> phone.API_GetLineStatus(1) == 1);
            assertEquals("OK", phone.API_Reject(1));
            assertEquals(0, caller.result());

            caller = new Sipp("uac_refused.xml", target, "-s", "alice", "-key", "caller", "mallory");
            assertEquals(0, caller.result());
            assertTrue(phone.API_Poll().contains("STATUS,-1,Blacklisted,mallory"));
            assertNotEquals(1, phone.API_GetLineStatus(1));

            // a call not answered within the ring time is forwarded
            assertEquals("OK", phone.API_SetParameters("ringtimeout=500;callforwardonnoanswer=carol"));
            caller = new Sipp("uac_refused.xml", target, "-s", "alice", "-key", "caller", "erin");
            assertEquals(0, caller.result());
            assertTrue(phone.API_Poll().contains("forwarded to carol"));
        } finally {
            StartTest.stop(phone);
        }
    }

    @Test
    void chatMessagesOutAndInOptionsAndRawSip() throws Exception {
        Sipp server = new Sipp("uas_challenge.xml", null);
        QuariVia phone = start(server, "username=alice");
        try {
            // Credentials are set after start, before the chat that gets challenged.
            phone.API_SetCredentials("", "", "secret", "", "");
            assertEquals("OK", phone.API_SendChat(-1, "bob", "hello bob")); // challenged with 407, sent again with the credentials
            assertEquals(0, server.result());
            assertTrue(phone.sipstack.lastReceived.firstLine.startsWith("SIP/2.0 200"));

            // The message goes straight to the phone's own port, with no server in between.
            Sipp sender = new Sipp("uac_message.xml", "127.0.0.1:" + phone.sipstack.localPort, "-s", "alice");
            assertEquals(0, sender.result());
            assertTrue(phone.API_Poll().contains("CHAT,dave,hello from sipp"));

            server = new Sipp("uas_request.xml", null);
            phone.SetFieldServer("127.0.0.1:" + server.port, true);
            // The answer gives the status line, then the methods, all comma-separated.
            assertEquals("200 OK,INVITE, ACK, BYE, CANCEL, OPTIONS", phone.API_CapabilityRequest("127.0.0.1:" + server.port, "bob"));
            assertEquals(0, server.result());

            server = new Sipp("uas_request.xml", null);
            // The raw request's Via names the phone's port, so the scenario's reply returns to the
            // phone.
            String raw = "OPTIONS sip:bob@127.0.0.1:" + server.port + " SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:" + phone.sipstack.localPort
                    + ";branch=z9hG4bKraw1\r\nFrom: <sip:alice@127.0.0.1>;tag=raw\r\nTo: <sip:bob@127.0.0.1>\r\nCall-ID: raw-1\r\n"
                    + "CSeq: 1 OPTIONS\r\nMax-Forwards: 70\r\nContent-Length: 0\r\n";
            assertEquals("OK", phone.API_SendSIP(raw));
            assertEquals(0, server.result());
            // The reply is recognised by the Call-ID the raw request set.
            waitFor(() -> phone.API_GetLastRecSIPMessage("").contains("Call-ID: raw-1"));
        } finally {
            StartTest.stop(phone);
        }
    }
}
