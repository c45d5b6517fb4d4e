package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A call's audio against a sip-tester peer on 127.0.0.1 that plays RTP; the test's socket takes what the phone sends. */
class MediaTest {

    /**
     * Static, so every test in the class shares one home directory; start hands it both to
     * StartTest and, as userdirectory, to the phone.
     */
    @TempDir
    static Path home;

    /** 20 ms of a 1 kHz tone in μ-law and A-law. */
    static final String PCMU_TONE = "ffa9a0a9ff292029".repeat(20), PCMA_TONE = "d5838a83d5030a03".repeat(20);

    /**
     * Replaced by each peer() call, so it always belongs to the newest peer; an earlier socket is
     * lost unless a test keeps its own reference.
     */
    DatagramSocket rtp;

    /**
     * The home path gets a trailing slash, and userdirectory comes first with the caller's
     * settings after it.
     */
    static QuariVia start(String... settings) {
        StartTest.home = home;
        List<String> all = new ArrayList<>(List.of("userdirectory=" + home + "/"));
        all.addAll(List.of(settings));
        return StartTest.start(all.toArray(new String[0]));
    }

    /** Makes a peer the phone's server: it answers in the codec, plays the tone and has its media at a new socket of this test's, rtp. */
    Sipp peer(QuariVia phone, int codec, String tone) throws Exception {
        // The path is fixed, so each peer overwrites the previous tone; every hex pair becomes one
        // byte, one G.711 code.
        Files.createDirectories(Path.of("target/sipp"));
        Files.write(Path.of("target/sipp/tone"), HexFormat.of().parseHex(tone));
        // Port 0 lets the system pick a free port, which is then handed to sipp. The 300 ms
        // timeout keeps receive from blocking past a received() deadline for long.
        rtp = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
        rtp.setSoTimeout(300);
        // The -key pairs are sipp's keyword values for the scenario. -rtp_payload makes the peer's
        // RTP use the same payload type as the codec.
        Sipp peer = new Sipp("uas_media.xml", null, "-key", "codec", "" + codec, "-key", "rtpport", "" + rtp.getLocalPort(), "-rtp_payload", "" + codec);
        // The phone's server now points at this peer's SIP port, so the next call goes to it.
        phone.SetFieldServer("127.0.0.1:" + peer.port, true);
        return peer;
    }

    /** Calls bob at a peer that answers in the codec, plays the tone and has its media at this test's socket. */
    Sipp call(QuariVia phone, int codec, String tone) throws Exception {
        Sipp peer = peer(phone, codec, tone);
        assertEquals("OK", phone.API_Call(-1, "bob"));
        SipTest.waitFor(() -> phone.API_GetLineStatus(1) == 4);
        return peer;
    }

    /** The RTP packets the phone sends in the next milliseconds. */
    List<byte[]> received(int ms) throws Exception {
        return received(rtp, ms);
    }

    /** The RTP packets the phone sends to the socket in the next milliseconds, after those already there. */
    static List<byte[]> received(DatagramSocket rtp, int ms) throws Exception {
        List<byte[]> packets = new ArrayList<>();
        long end = System.currentTimeMillis() + ms;
        byte[] buf = new byte[2000];
        // The deadline is checked only between receives, and one receive can block for the 300 ms
        // socket timeout. The method can therefore run up to about 300 ms past ms.
        while (System.currentTimeMillis() < end) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                rtp.receive(p);
                // buf is reused for every datagram, so each packet is copied out at its real
                // length; without the copy, all entries would share the last contents.
                packets.add(java.util.Arrays.copyOf(buf, p.getLength()));
            } catch (SocketTimeoutException e) {
                // nothing in that time
            }
        }
        return packets;
    }

    /** The payloads of the packets of that payload type, as hex, one after another. */
    static String payloads(List<byte[]> packets, int payloadType) {
        StringBuilder sb = new StringBuilder();
        // The low seven bits of the second RTP byte hold the payload type, and the marker bit is
        // masked off. A byte of 0x80 therefore counts as type 0. The payload is taken from offset
        // 12, the fixed header with no CSRCs or extension.
        for (byte[] p : packets) if ((p[1] & 0x7f) == payloadType) sb.append(HexFormat.of().formatHex(p, 12, p.length));
        return sb.toString();
    }

    /** The root mean square of the samples in the packets' μ-law payloads. */
    static double rms(List<byte[]> packets) {
        double sum = 0;
        // n starts at 1, so an empty list gives sqrt(0/1) = 0 rather than NaN; with 8000 samples
        // the extra count barely moves the result.
        int n = 1;
        // Every payload byte is masked to 0..255 and decoded as μ-law (type 0), whatever the
        // packet's payload type.
        for (byte[] p : packets) for (int i = 12; i < p.length; i++, n++) sum += Math.pow(CallMedia.decode(p[i] & 0xff, 0), 2);
        return Math.sqrt(sum / n);
    }

    /** Whether, within 3 s, 200 ms of the phone's audio (in hex) is as the test says: the device's latency varies. */
    boolean sends(Predicate<String> audio) throws Exception {
        // 15 windows of 200 ms add up to the 3 s. Payloads within a window are joined, so a
        // 320-hex-character tone packet can match even when it spans two packets.
        for (int i = 0; i < 15; i++) if (audio.test(payloads(received(200), 0))) return true;
        return false;
    }

    /** Whether, within 5 s, the microphone's level stays under 3 for most of a second. */
    static boolean quietens(QuariVia phone) throws Exception {
        for (int tries = 0; tries < 5; tries++) {
            int[] levels = new int[50];
            // Takes 50 readings 20 ms apart, about one second per try, and five tries give the 5
            // s.
            for (int i = 0; i < levels.length; i++, Thread.sleep(20)) levels[i] = phone.API_VAD();
            java.util.Arrays.sort(levels);
            // After sorting, index 25 is the median. If it is under 3, at least 26 of the 50
            // readings were under 3.
            if (levels[25] < 3) return true;
        }
        return false;
    }

    /** A second of the tone's samples in a WAV file. */
    static void writeTone(Path wav) throws Exception {
        byte[] codes = HexFormat.of().parseHex(PCMU_TONE);
        // One second at 8000 Hz with 2 bytes per sample needs 16000 bytes, little-endian to match
        // the AudioFormat below.
        ByteBuffer pcm = ByteBuffer.allocate(2 * 8000).order(ByteOrder.LITTLE_ENDIAN);
        // PCMU_TONE holds 160 codes, so i % 160 cycles through them 50 times to fill 8000 samples.
        for (int i = 0; i < 8000; i++) pcm.putShort((short) CallMedia.decode(codes[i % codes.length] & 0xff, 0));
        // The format is signed 16-bit mono at 8 kHz, little-endian; the frame count of 8000
        // matches the buffer, so the WAV file is exactly one second long.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm.array()), new AudioFormat(8000, 16, 1, true, false), 8000),
                AudioFileFormat.Type.WAVE, wav.toFile());
    }

    void hangup(QuariVia phone, Sipp peer) throws Exception {
        // The phone must report 1 for the hangup, and the sipp peer must then exit with status 0
        // once its scenario has completed.
        assertEquals(1, phone.API_Hangup(-1, ""));
        assertEquals(0, peer.result());
        rtp.close();
    }

    @Test
    void callsCarryTheToneBothWaysInPcmuThenPcma() throws Exception {
        QuariVia phone = start("username=alice");
        try {
            // Each pass sets the phone's codec and uses a new peer, socket and call, so the PCMU
            // call is over before the PCMA one starts.
            for (int codec : new int[] {0, 8}) {
                phone.API_SetParameter("codec", codec == 0 ? "pcmu" : "pcma");
                String tone = codec == 0 ? PCMU_TONE : PCMA_TONE;
                Sipp peer = call(phone, codec, tone);
                List<byte[]> packets = received(1000);
                // With 20 ms packets a second carries about 50, so more than 40 allows for
                // start-up jitter.
                assertTrue(packets.size() > 40);
                // Every packet, not only those counted by payloads, must carry the codec's payload
                // type.
                for (byte[] p : packets) assertEquals(codec, p[1] & 0x7f);
                // what the peer played came back: decoded, played on the device, recorded, encoded
                assertTrue(payloads(packets, codec).contains(tone));
                SipTest.waitFor(() -> phone.API_VAD() == 24 && phone.API_IsSpeaking()); // the tone's peak, 8000 of 32768
                assertFalse(phone.API_IsEncrypted());
                hangup(phone, peer);
            }
        } finally {
            StartTest.stop(phone);
        }
    }

    @Test
    void srtpCallHearsThePeersLongPackets() throws Exception {
        QuariVia phone = start("username=alice", "mediaencryption=1");
        try {
            Sipp peer = call(phone, 0, PCMU_TONE);
            // the peer, keyed as the call, sends the tone in 30 ms packets: 252 bytes and the tag
            srtp.SrtpSession session = new srtp.SrtpSession(1, rtp, new InetSocketAddress("127.0.0.1", phone.sipstack.calls[1].rtpSocket.getLocalPort()), 1);
            // Both keys are the call's local key, which matches a peer that mirrors the phone's
            // key back to it.
            session.handler = new srtp.SrtpHandler(phone.sipstack.calls[1].localKey, phone.sipstack.calls[1].localKey);
            session.setPayloadType(0);
            int heard = 0;
            // Eight codes repeated 30 times make 240 samples, 30 ms at 8 kHz. The timestamp
            // therefore advances 240 per packet, and 50 packets cover 1.5 s. heard keeps the
            // highest VAD level seen after each sleep.
            for (int i = 0; i < 50; i++, Thread.sleep(30), heard = Math.max(heard, phone.API_VAD())) session.send(HexFormat.of().parseHex(PCMU_TONE.substring(0, 16).repeat(30)), 240 * i, 0);
            assertEquals(24, heard);
            // A zero error count means all 50 of the longer packets passed the session's checks.
            assertEquals(0, phone.sipstack.calls[1].media.session.errorCount);
            hangup(phone, peer);
        } finally {
            StartTest.stop(phone);
        }
    }

    @Test
    void srtpCallRefusesATamperedPacketAndStrictSrtpAPlainPeer() throws Exception {
        QuariVia phone = start("username=alice", "mediaencryption=1");
        try {
            Sipp peer = call(phone, 0, PCMU_TONE);
            assertTrue(phone.API_IsEncrypted());
            byte[] packet = received(200).get(0);
            // A 20 ms PCMU payload is 160 codes; it follows the 12-byte header and comes before
            // the tag.
            assertEquals(12 + 160 + 10, packet.length);
            assertNotEquals("ff".repeat(160), HexFormat.of().formatHex(packet, 12, 172)); // the silence went out encrypted
            srtp.SrtpSession session = phone.sipstack.calls[1].media.session;
            InetSocketAddress to = new InetSocketAddress("127.0.0.1", phone.sipstack.calls[1].rtpSocket.getLocalPort());
            // The RTP sequence number sits big-endian in bytes 2 and 3.
            int seq = (packet[2] & 0xff) << 8 | packet[3] & 0xff;
            // the peer mirrored our key: our own packet, sent back as it is, authenticates
            rtp.send(new DatagramPacket(packet, packet.length, to));
            SipTest.waitFor(() -> session.lastSeq == seq);
            assertEquals(0, session.errorCount);
            // Changing the sequence byte leaves the tag as it was, so authentication must fail. If
            // the byte was 0xff it wraps to 0x00, but the number still differs. lastSeq must then
            // stay at the value of the accepted packet.
            packet[3]++;
            rtp.send(new DatagramPacket(packet, packet.length, to));
            SipTest.waitFor(() -> session.errorCount == 1);
            assertEquals(seq, session.lastSeq);
            hangup(phone, peer);

            // With strictsrtp on, the call to a peer whose scenario offers no SRTP must still let
            // sipp finish with 0. The call details must then end with ",no SRTP".
            phone.API_SetParameter("strictsrtp", "1");
            // This peer is created directly, not through peer(), so rtp still refers to the first
            // call's socket, which is already closed.
            Sipp plain = new Sipp("uas_call.xml", null);
            phone.SetFieldServer("127.0.0.1:" + plain.port, true);
            assertEquals("OK", phone.API_Call(-1, "bob"));
            assertEquals(0, plain.result());
            assertTrue(phone.API_GetLastCallDetails().endsWith(",no SRTP"));
        } finally {
            StartTest.stop(phone);
        }
    }

    @Test
    void dtmfGoesAsTelephoneEventsOrSipInfoPerTheSetting() throws Exception {
        // With dtmfmode=0, digits go out as RTP packets of payload type 101, which payloads picks
        // out below.
        QuariVia phone = start("username=alice", "dtmfmode=0");
        try {
            Sipp peer = call(phone, 0, PCMU_TONE);
            assertEquals("OK", phone.API_Dtmf(-1, "5"));
            // The button sends a second digit through the UI, so the expected hex holds two
            // digits, one after the other.
            phone.jButton9.doClick();
            // each digit: 100 ms of event packets (event, end bit and volume 10, duration), the end sent three times
            String events = payloads(received(600), 101);
            assertEquals("050a00a0050a0140050a01e0050a0280" + "058a0320".repeat(3) + "090a00a0090a0140090a01e0090a0280" + "098a0320".repeat(3), events);
            // A character outside the DTMF set is refused with an error string rather than sent.
            assertEquals("ERROR: not a DTMF digit: X", phone.API_Dtmf(-1, "X"));
            phone.API_SetParameter("dtmfmode", "1");
            // the peer fails its call unless the INFO carries Signal=7
            assertEquals("OK", phone.API_Dtmf(-1, "7"));
            hangup(phone, peer);
        } finally {
            StartTest.stop(phone);
        }
    }

    @Test
    void muteStopsTheOutgoingAudio() throws Exception {
        QuariVia phone = start("username=alice");
        try {
            Sipp peer = call(phone, 0, PCMU_TONE);
            assertEquals("OK", phone.API_Mute(-1, true));
            assertTrue(phone.API_IsMuted(-1));
            // Discards packets already sent or in flight before the mute took effect, so the 500
            // ms that follow must be empty.
            received(100);
            assertEquals(0, received(500).size());
            assertEquals("OK", phone.API_Mute(-1, false));
            assertFalse(phone.API_IsMuted(-1));
            // Unmuted, 500 ms should bring about 25 packets of 20 ms; more than 20 allows for
            // jitter.
            assertTrue(received(500).size() > 20);
            hangup(phone, peer);
            // After the hangup there is no call left to mute, and the phone answers with NOCALL
            // instead of OK.
            assertEquals(QuariVia.NOCALL, phone.API_Mute(-1, true));
        } finally {
            StartTest.stop(phone);
        }
    }

    @Test
    void silenceSuppressionSendsNoPacketsInSilence() throws Exception {
        QuariVia phone = start("username=alice", "silencesupress=1");
        try {
            writeTone(home.resolve("tone.wav"));
            // the peer plays silence, which the loopback device records
            Sipp peer = call(phone, 0, "ff".repeat(160));
            // The first 300 ms are dropped so packets from before the suppression took hold do not
            // count.
            received(300);
            assertEquals(0, received(1000).size());
            // a sound played into the call is sent
            assertEquals("OK", phone.API_PlaySound(1, "tone.wav", 1, true, false, true, -1, "", false));
            assertTrue(sends(audio -> audio.contains(PCMU_TONE)));
            hangup(phone, peer);
        } finally {
            StartTest.stop(phone);
        }
    }

    /** The packets waiting at the socket, taken: how many. */
    static int drain(DatagramSocket rtp) throws Exception {
        // A 1 ms timeout makes receive stop as soon as the queue is empty, and the 300 ms that
        // received() expects is set back afterwards.
        rtp.setSoTimeout(1);
        int n = 0;
        try {
            for (;; n++) rtp.receive(new DatagramPacket(new byte[2000], 2000));
        } catch (SocketTimeoutException e) {
            rtp.setSoTimeout(300);
        }
        return n;
    }

    /** How many packets each socket got in a second. */
    static int[] counted(DatagramSocket... sockets) throws Exception {
        // Clears each socket's backlog first, so the counts below cover only the one second of
        // sleep, which all sockets share.
        for (DatagramSocket s : sockets) drain(s);
        Thread.sleep(1000);
        int[] counts = new int[sockets.length];
        for (int i = 0; i < sockets.length; i++) counts[i] = drain(sockets[i]);
        return counts;
    }

    @Test
    void eachCallOfAConferenceGetsEveryFrameAndTheOtherLegsToneAtItsLevel() throws Exception {
        // The Null input device makes the microphone silent, so all that carol hears comes from
        // bob's leg.
        QuariVia phone = start("username=alice", "audiodevicein=Null");
        try {
            Sipp bob = call(phone, 0, PCMU_TONE);
            // Kept because peer() below replaces rtp with carol's socket.
            DatagramSocket bobRtp = rtp;
            int single = counted(bobRtp)[0];
            Sipp carol = peer(phone, 0, PCMU_TONE);
            assertEquals("OK", phone.API_Conf("carol"));
            SipTest.waitFor(() -> phone.API_GetLineStatus(2) == 4);
            int[] conference = counted(bobRtp, rtp);
            // Each leg must reach 90% of the single-call rate: if single is 50, each must exceed
            // 45.
            assertTrue(conference[0] > single * 0.9 && conference[1] > single * 0.9, single + " " + conference[0] + " " + conference[1]);
            // the microphone gives silence: carol gets bob's tone, one of his frames in each of hers
            int peak = 0;
            // rtp is now carol's socket; the peak is the largest μ-law sample decoded from
            // everything she received in a second.
            for (byte[] p : received(1000)) for (int i = 12; i < p.length; i++) peak = Math.max(peak, CallMedia.decode(p[i] & 0xff, 0));
            assertEquals(CallMedia.decode(0xa0, 0), peak); // the tone's peak
            // Each line is hung up and its peer checked by hand, because hangup() would close only
            // carol's socket.
            assertEquals(1, phone.API_Hangup(2, ""));
            assertEquals(0, carol.result());
            assertEquals(1, phone.API_Hangup(1, ""));
            assertEquals(0, bob.result());
        } finally {
            StartTest.stop(phone);
        }
    }

    @Test
    void theCallOnTheSecondLineGetsEveryFrameWhileTheFirstIsHeld() throws Exception {
        QuariVia phone = start("username=alice");
        try {
            // Created directly, so rtp is first set by the peer() for carol below; the held call
            // has no test socket.
            Sipp held = new Sipp("uas_hold.xml", null);
            phone.SetFieldServer("127.0.0.1:" + held.port, true);
            assertEquals("OK", phone.API_Call(-1, "bob"));
            SipTest.waitFor(() -> phone.API_GetLineStatus(1) == 4);
            // The first hold request is accepted locally. The loop waits for the peer's 491 and
            // only then asks again, which shows the retry goes through.
            assertTrue(phone.API_HoldChange(-1)); // refused with 491 once
            SipTest.waitFor(() -> phone.sipstack.lastReceived.firstLine.startsWith("SIP/2.0 491"));
            assertTrue(phone.API_HoldChange(-1));
            SipTest.waitFor(() -> phone.API_IsOnHold(1));
            Sipp carol = peer(phone, 0, PCMU_TONE);
            assertEquals("OK", phone.API_Call(-1, "carol"));
            SipTest.waitFor(() -> phone.API_GetLineStatus(2) == 4);
            int whileHeld = counted(rtp)[0];
            assertEquals("OK", phone.API_Hold(1, false));
            SipTest.waitFor(() -> phone.API_GetLineStatus(1) == 4);
            // The return value is not asserted here; held.result() then checks the peer's side.
            phone.API_Hangup(1, "");
            assertEquals(0, held.result());
            int single = counted(rtp)[0];
            assertTrue(whileHeld > single * 0.9, whileHeld + " of " + single);
            assertEquals(1, phone.API_Hangup(2, ""));
            assertEquals(0, carol.result());
        } finally {
            StartTest.stop(phone);
        }
    }

    @Test
    void theMediaLibraryLoadsThroughItsOwnPathAndItsSpeexFunctionsRun() throws Exception {
        QuariVia phone = start("username=alice");
        try {
            SipTest.waitFor(() -> phone.mediaench.status == 4);
            assertEquals(5, phone.mediaench.version);
            // the loopback device plays the peer's noise (short of 32000, where the canceller stops adapting) back into the microphone: an exact echo, which aec=1 cancels
            byte[] noise = new byte[8000];
            new java.util.Random(1).nextBytes(noise);
            // Setting bit 4 in every byte leaves only 128 of the 256 codes possible.
            for (int i = 0; i < noise.length; i++) noise[i] |= 0x10;
            double[] echo = new double[2];
            // Runs one call with aec=0 and one with aec=1, each with the same noise, and keeps the
            // RMS of what the phone sends.
            for (int aec = 0; aec < 2; aec++) {
                phone.API_SetParameter("aec", "" + aec);
                Sipp peer = call(phone, 0, HexFormat.of().formatHex(noise));
                // The first second is discarded so the RMS covers the following second, after
                // start-up.
                received(1000);
                echo[aec] = rms(received(1000));
                hangup(phone, peer);
            }
            // With cancellation, the level must fall below a twentieth of that without it.
            assertTrue(echo[1] * 20 < echo[0], echo[1] + " of " + echo[0]);
            // denoise takes the steady tone for noise
            phone.API_SetParameters("aec=0;denoise=2");
            Sipp peer = call(phone, 0, PCMU_TONE);
            // Waits for the tone to register first, so quietens shows that the level dropped, not
            // that it never rose.
            SipTest.waitFor(() -> phone.API_VAD() > 20);
            assertTrue(quietens(phone));
            hangup(phone, peer);
        } finally {
            StartTest.stop(phone);
        }
    }

    @Test
    void deviceListAndVolumeAnswerFromTheDevice() throws Exception {
        QuariVia phone = start("username=alice");
        try {
            SipTest.waitFor(() -> phone.mediaench.status == 4);
            // Both directions list the same two devices, separated by CRLF.
            assertEquals("Loopback\r\nNull", phone.API_GetAudioDeviceList(0));
            assertEquals("Loopback\r\nNull", phone.API_GetAudioDeviceList(1));
            // An unknown device name is refused with -1.
            assertEquals(-1, phone.API_SetAudioDevice(1, "Nowhere", 0));
            Sipp peer = call(phone, 0, PCMU_TONE);
            assertTrue(sends(audio -> audio.contains(PCMU_TONE)));
            // the speaker at 0: what is played, and so recorded, is silence
            assertEquals(0, phone.API_SetVolume(1, 0));
            assertEquals(0, phone.API_GetVolume(1));
            // matches needs the whole window to be μ-law silence, and at least one packet, since
            // an empty string does not match (ff)+.
            assertTrue(sends(audio -> audio.matches("(ff)+")));
            assertEquals(50, phone.API_SetVolume(1, 50));
            assertTrue(sends(audio -> audio.contains(PCMU_TONE)));
            // the speaker moved to the null device at once
            assertEquals(1, phone.API_SetAudioDevice(1, "Null", 1));
            assertEquals("Null", phone.API_GetAudioDevice(1));
            assertTrue(sends(audio -> audio.matches("(ff)+")));
            hangup(phone, peer);
        } finally {
            StartTest.stop(phone);
        }
    }

    @Test
    void aSoundPlaysIntoTheCallUntilStoppedAndOnTheSpeakerInItsOwnLength() throws Exception {
        QuariVia phone = start("username=alice");
        try {
            writeTone(home.resolve("tone.wav"));
            // the peer plays silence
            Sipp peer = call(phone, 0, "ff".repeat(160));
            // With 2 in the argument where the next call passes -1, the phone answers NOCALL,
            // since only one call is up.
            assertEquals(QuariVia.NOCALL, phone.API_PlaySound(1, "tone.wav", 1, true, false, true, 2, "", false));
            assertEquals("OK", phone.API_PlaySound(1, "tone.wav", 1, true, false, true, -1, "", false));
            assertTrue(sends(audio -> audio.contains(PCMU_TONE)));
            // Passing 0 and an empty file name stops the sound, after which only silence must go
            // out.
            assertEquals("OK", phone.API_PlaySound(0, "", 0, true, false, false, -1, "", false));
            assertTrue(sends(audio -> audio.matches("(ff)+")));
            // on the speaker, while the microphone reads, the sound of a second plays once in its own length
            long start = System.nanoTime();
            assertEquals("OK", phone.API_PlaySound(1, "tone.wav", 0, false, true, false, -1, "", false));
            // Elapsed seconds: the call must return only once the one-second WAV has played, so
            // 0.9 to 1.25 s is accepted.
            double ratio = (System.nanoTime() - start) / 1e9;
            assertTrue(ratio > 0.9 && ratio < 1.25, "" + ratio);
            hangup(phone, peer);
        } finally {
            StartTest.stop(phone);
        }
    }

    @Test
    void aRecordedCallEndsAsAnOggVorbisFileUploadedAsTheSettingsSay() throws Exception {
        // The handler runs on the server's threads while the test thread reads the list, so a
        // thread-safe list is used.
        List<String> uploads = new java.util.concurrent.CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            uploads.add(x.getRequestMethod() + " " + x.getRequestURI().getPath() + " " + x.getRequestBody().readAllBytes().length);
            // A length of -1 sends the 200 with no body.
            x.sendResponseHeaders(200, -1);
            x.close();
        });
        server.start();
        // The URL ends in rec.ogg, yet the upload below is expected at /calls/call.ogg, named
        // after the recording's file.
        QuariVia phone = start("username=alice", "voicerecformat=1", "voicerecupload=http://127.0.0.1:" + server.getAddress().getPort() + "/calls/rec.ogg");
        try {
            assertEquals("OK", phone.API_VoiceRecord(1, 0, "call.ogg"));
            Sipp peer = call(phone, 0, PCMU_TONE);
            // The recorded call lasts about two seconds, which the playback length check below
            // relies on.
            Thread.sleep(2000);
            hangup(phone, peer);
            Path ogg = home.resolve("call.ogg");
            SipTest.waitFor(() -> uploads.size() == 1);
            // The upload must be a PUT whose body is the whole file.
            assertEquals("PUT /calls/call.ogg " + Files.size(ogg), uploads.get(0));
            // ogginfo runs as an external program with stderr merged into stdout, so all its
            // output is available for the checks and messages below.
            Process ogginfo = new ProcessBuilder("ogginfo", ogg.toString()).redirectErrorStream(true).start();
            String info = new String(ogginfo.getInputStream().readAllBytes());
            assertEquals(0, ogginfo.waitFor(), info);
            assertTrue(info.contains("Channels: 2") && info.contains("Rate: 44100"), info);
            // the two seconds of the call
            Matcher length = Pattern.compile("Playback length: 0m:(\\d+\\.\\d+)s").matcher(info);
            assertTrue(length.find(), info);
            assertTrue(Double.parseDouble(length.group(1)) > 1.9 && Double.parseDouble(length.group(1)) < 2.8, info);
        } finally {
            StartTest.stop(phone);
            server.stop(0);
        }
    }

    @Test
    void recordingStartsNowInTheCallAndStopsAtOnceIntoAWavFile() throws Exception {
        QuariVia phone = start("username=alice");
        try {
            Sipp peer = call(phone, 0, PCMU_TONE);
            // Recording starts during the call; the second VoiceRecord call, with zeros and an
            // empty name, stops it.
            assertEquals("OK", phone.API_VoiceRecord(1, 1, "now.wav"));
            Thread.sleep(1000);
            assertEquals("OK", phone.API_VoiceRecord(0, 0, ""));
            Path wav = home.resolve("now.wav");
            // One second of 16-bit stereo at 8000 Hz is 32000 bytes, so more than 30000 means
            // about a second of audio has been written.
            SipTest.waitFor(() -> wav.toFile().length() > 30000);
            try (AudioInputStream in = AudioSystem.getAudioInputStream(wav.toFile())) {
                assertEquals(new AudioFormat(8000, 16, 2, true, false).toString(), in.getFormat().toString());
                // About one second at 8000 frames per second; the range allows for start and stop
                // delays.
                assertTrue(in.getFrameLength() > 7500 && in.getFrameLength() < 10000, "" + in.getFrameLength());
            }
            hangup(phone, peer);
        } finally {
            StartTest.stop(phone);
        }
    }

    @Test
    void g711CodesComeBackAndMatchTheStandardsLevels() {
        for (int c = 0; c < 256; c++) {
            // μ-law has two codes for zero, and encode always picks 0xff, so 0x7f is the one code
            // that does not round-trip; every A-law (type 8) code does.
            assertEquals(c == 0x7f ? 0xff : c, CallMedia.encode(CallMedia.decode(c, 0), 0));
            assertEquals(c, CallMedia.encode(CallMedia.decode(c, 8), 8));
        }
        assertEquals(32124, CallMedia.decode(0x80, 0));
        assertEquals(-5372, CallMedia.decode(0x2a, 0));
        assertEquals(-32256, CallMedia.decode(0x2a, 8));
        assertEquals(8, CallMedia.decode(0xd5, 8));
        // Encoding goes the other way: one positive and one negative sample, each mapped to a
        // fixed code for its law.
        assertEquals(0xce, CallMedia.encode(1000, 0));
        assertEquals(0x7a, CallMedia.encode(-1000, 8));
    }
}
