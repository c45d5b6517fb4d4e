/*
 * Runs Opus calls in which the test's UDP socket serves as the peer's media and sends every RTP
 * packet back, then inspects what the phone sent. start builds the settings, call sets up the
 * sip-tester peer and waits for the line, and tone plays a sound file into the call. echo bounces
 * packets back while sampling the phone's voice level, and assertNarrowbandOpus reads each
 * packet's payload type and Opus TOC byte. The helpers are static so that OpusDownloadTest reuses
 * them in the same order: start, socket, call, tone, echo, hangup.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Opus calls against a sip-tester peer on 127.0.0.1 whose media is this test's socket, which sends back what the phone sends. */
class OpusTest {

    @TempDir
    static Path home;

    /**
     * Sets StartTest.home first, since StartTest.start reads it; the caller's settings are
     * appended after the user directory, user name and codec.
     */
    static QuariVia start(Path home, String... settings) {
        StartTest.home = home;
        List<String> all = new ArrayList<>(List.of("userdirectory=" + home + "/", "username=alice", "codec=opus"));
        all.addAll(List.of(settings));
        return StartTest.start(all.toArray(new String[0]));
    }

    /** Calls bob at a peer that answers in Opus with its media at the socket. */
    static Sipp call(QuariVia phone, DatagramSocket rtp) throws Exception {
        // The -key rtpport pair passes the socket's port to the scenario, so the peer's answer
        // puts its media at this socket.
        Sipp peer = new Sipp("uas_opus.xml", null, "-key", "rtpport", "" + rtp.getLocalPort());
        // Points the phone's server at the peer, on the port that sip-tester instance chose.
        phone.SetFieldServer("127.0.0.1:" + peer.port, true);
        assertEquals("OK", phone.API_Call(-1, "bob"));
        SipTest.waitFor(() -> phone.API_GetLineStatus(1) == 4);
        return peer;
    }

    /** Plays a tone into the call. */
    static void tone(QuariVia phone, Path home) throws Exception {
        MediaTest.writeTone(home.resolve("tone.wav"));
        assertEquals("OK", phone.API_PlaySound(1, "tone.wav", 1, true, false, true, -1, "", false));
    }

    static DatagramSocket socket() throws Exception {
        DatagramSocket rtp = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
        // The 300 ms timeout keeps echo from blocking past its deadline, though echo can still run
        // up to about 300 ms longer than asked.
        rtp.setSoTimeout(300);
        return rtp;
    }

    /** Sends back what the phone sends for the milliseconds given, into packets; returns the loudest the phone heard meanwhile. */
    static int echo(QuariVia phone, DatagramSocket rtp, int ms, List<byte[]> packets) throws Exception {
        int heard = 0;
        byte[] buf = new byte[2000];
        // The update part also runs after a timeout's continue, so the voice level is sampled at
        // least every 300 ms whether or not a packet came.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; heard = Math.max(heard, phone.API_VAD())) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                rtp.receive(p);
            } catch (SocketTimeoutException e) {
                // No packet yet: go round and check the deadline again.
                continue;
            }
            // Copies only the received bytes, since buf is reused for the next packet.
            packets.add(Arrays.copyOf(buf, p.getLength()));
            // receive set the packet's address to the sender's and its length to what arrived, so
            // this sends exactly those bytes back to the phone.
            rtp.send(p);
        }
        return heard;
    }

    /** Opus packets (payload 107) of narrowband frames: TOC configurations 0-3 (SILK) or 16-19 (CELT). */
    static void assertNarrowbandOpus(List<byte[]> packets) {
        // More than 40 packets are required, so a run that sent little fails here.
        assertTrue(packets.size() > 40);
        for (byte[] p : packets) {
            // The payload type is the low 7 bits of the second RTP byte; the top bit is the
            // marker.
            assertEquals(107, p[1] & 0x7f);
            // Byte 12 is the first byte after a 12-byte RTP header with no CSRC or extension, the
            // Opus TOC byte, and its top 5 bits are the configuration: for example 0x0B gives 1
            // and 0x83 gives 16.
            int config = (p[12] & 0xff) >> 3;
            assertTrue(config < 4 || config >= 16 && config < 20, "TOC configuration " + config);
        }
    }

    static void hangup(QuariVia phone, Sipp peer) throws Exception {
        assertEquals(1, phone.API_Hangup(-1, ""));
        assertEquals(0, peer.result());
    }

    @Test
    void anOpusCallEncodesWhatItSendsAndDecodesWhatComesBack() throws Exception {
        QuariVia phone = start(home);
        try (DatagramSocket rtp = socket()) {
            Sipp peer = call(phone, rtp);
            tone(phone, home);
            assertTrue(phone.API_GetSIPHeader(1, "X-Offer").matches("m=audio \\d+ RTP/AVP 107 0 8 101"));
            List<byte[]> packets = new ArrayList<>();
            // the tone went out in Opus, came back, was decoded and played, and the microphone heard it
            assertTrue(echo(phone, rtp, 2000, packets) > 10);
            assertNarrowbandOpus(packets);
            // Every payload, with the 12 header bytes taken off, stays under 160 bytes.
            assertTrue(packets.stream().mapToInt(p -> p.length - 12).max().getAsInt() < 160);
            hangup(phone, peer);
        } finally {
            StartTest.stop(phone);
        }
    }

    @Test
    void noSettingLiftsOpusAboveNarrowbandAtThisLicenceLevel() throws Exception {
        // Settings that ask for a higher sample rate, bandwidth and bitrate; the packets must
        // still be narrowband.
        QuariVia phone = start(home, "opus_cfg_samplerate=48000", "opus_cfg_bw=4", "opus_cfg_bitrate=64");
        try (DatagramSocket rtp = socket()) {
            Sipp peer = call(phone, rtp);
            tone(phone, home);
            List<byte[]> packets = new ArrayList<>();
            echo(phone, rtp, 1000, packets);
            assertNarrowbandOpus(packets);
            hangup(phone, peer);
        } finally {
            StartTest.stop(phone);
        }
    }

    @Test
    void theOwnDomainsServerNameLiftsNoLicenceLevel() throws Exception {
        try (DatagramSocket rtp = socket()) {
            // The peer is created before the phone so that its port can go into proxyaddress,
            // while serveraddress names a host under the reserved .invalid domain.
            Sipp peer = new Sipp("uas_opus.xml", null, "-key", "rtpport", "" + rtp.getLocalPort());
            QuariVia phone = start(home, "serveraddress=voip.ownserver.invalid", "proxyaddress=127.0.0.1:" + peer.port, "opus_cfg_samplerate=16000");
            try {
                // The level is checked both before and after the call, so neither starting nor
                // calling through this server name lifts it.
                assertTrue(phone.common.licenseLevel < 40);
                assertEquals("OK", phone.API_Call(-1, "bob"));
                SipTest.waitFor(() -> phone.API_GetLineStatus(1) == 4);
                tone(phone, home);
                List<byte[]> packets = new ArrayList<>();
                echo(phone, rtp, 1000, packets);
                assertNarrowbandOpus(packets);
                assertTrue(phone.common.licenseLevel < 40);
                hangup(phone, peer);
            } finally {
                StartTest.stop(phone);
            }
        }
    }
}
