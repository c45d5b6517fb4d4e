/*
 * Checks what an RTP/SRTP session relies on: header words read big-endian as unsigned 32-bit
 * values, bits written at any bit offset, SRTP key derivation against a published test vector, and
 * a sender and receiver that exchange packets through a loopback socket across the 16-bit sequence
 * wrap, where the receiver must refuse a packet altered in transit.
 */
package srtp;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.Test;

/** The rules an RTP/SRTP session rests on: header fields, key derivation, the roll-over counter, authentication. */
class SrtpSessionTest {

    static final HexFormat HEX = HexFormat.of();

    @Test
    void headerIntegersReadAndWriteAllTheirBits() {
        assertEquals(0x12800001L, SrtpSession.readInt(HEX.parseHex("12800001"), 0));
        // The top bit is set here; the result must still be positive, so the word is not
        // sign-extended.
        assertEquals(0xfedcba98L, SrtpSession.readInt(HEX.parseHex("fedcba98"), 0));
        byte[] b = new byte[5];
        // Writes 32 bits starting at bit 4 and returns the next free bit, 36; the value moves half
        // a byte to the right, giving 08 00 00 00 10.
        assertEquals(36, BitUtils.writeBits(0x80000001, 32, b, 4));
        assertEquals("0800000010", HEX.formatHex(b));
    }

    @Test
    void sessionKeysDeriveAsRfc3711AppendixB3() {
        // The master key (16 bytes) and master salt (14 bytes) are given as one array; the results
        // are 16, 20 and 14 bytes long.
        byte[][] keys = SrtpHandler.derive(HEX.parseHex("E1F97A0D3E018BE0D64FA32C06DE4139" + "0EC675AD498AFEEBB6960B3AABE6"));
        assertEquals("c61e7a93744f39ee10734afe3ff7a087", HEX.formatHex(keys[0]));
        assertEquals("cebe321f6ff7716b6fd4ab49af256a156d38baa4", HEX.formatHex(keys[1]));
        assertEquals("30cbbc08863d8c85d49db34a9ae1", HEX.formatHex(keys[2]));
    }

    @Test
    void packetsAcrossTheSequenceWrapAuthenticateAndATamperedOneIsRefused() throws Exception {
        byte[] a = new byte[30], b = new byte[30];
        a[0] = 1;
        b[0] = 2;
        // the sender's packets go through this socket on their way to the receiver
        DatagramSocket relay = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
        // The sender's destination is the relay socket, so the test can read and alter each packet
        // before it passes the packet on to the receiver.
        SrtpSession receiver = new SrtpSession(1, "127.0.0.1", 9, "127.0.0.1", 0, 1);
        SrtpSession sender = new SrtpSession(2, "127.0.0.1", relay.getLocalPort(), "127.0.0.1", 0, 2);
        receiver.handler = new SrtpHandler(b, a);
        // Both sides get the same two arrays, the receiver in swapped order, so each side's
        // pairing mirrors the other's.
        sender.handler = new SrtpHandler(a, b);
        receiver.setPayloadType(0);
        sender.setPayloadType(0);
        List<Long> delivered = new CopyOnWriteArrayList<>();
        receiver.setListener((buffer, streamId, sequence) -> {
            assertEquals("0102", HEX.formatHex(buffer));
            assertEquals(1, streamId);
            delivered.add(sequence);
        });
        try {
            // Starting the counter at 65534 gives the four packets the sequence numbers 65534,
            // 65535, 0 and 1.
            sender.counter = 65534;
            DatagramPacket p = new DatagramPacket(new byte[100], 100);
            for (int i = 0; i < 4; i++) {
                sender.send(new byte[] {1, 2}, 160 * i, 8000);
                relay.receive(p);
                // 24 bytes: a 12-byte RTP header, 2 bytes of payload and a 10-byte authentication
                // tag.
                assertEquals(12 + 2 + 10, p.getLength());
                // Flips one bit in the second payload byte (12 + 1) of the fourth packet, so its
                // tag no longer matches.
                if (i == 3) p.getData()[13] ^= 1;
                p.setSocketAddress(receiver.getSocket().getLocalSocketAddress());
                relay.send(p);
            }
            // Waits up to 1 s for the refused packet to be counted.
            for (int i = 0; i < 50 && receiver.errorCount < 1; i++) Thread.sleep(20);
            // the third packet's sequence number is 0 again: the roll-over counter moved to 1
            assertEquals(List.of(65534L, 65535L, 65536L), delivered);
            assertEquals(1, receiver.errorCount);
        } finally {
            receiver.close();
            sender.close();
            relay.close();
        }
    }
}
