package quarivia;

import static org.junit.jupiter.api.Assertions.*;
import static quarivia.SipTest.waitFor;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Hold, transfer, conference, presence, voicemail and the video gate against sip-tester peers on 127.0.0.1. */
class SipFeaturesTest {

    @TempDir
    static Path home;

    static QuariVia start(Sipp server, String... settings) throws Exception {
        // SipTest.start reads SipTest.home, so it is set to this class's directory first.
        SipTest.home = home;
        return SipTest.start(server, settings);
    }

    static QuariVia connected(Sipp peer, String... settings) throws Exception {
        QuariVia phone = start(peer, settings);
        assertEquals("OK", phone.API_Call(-1, "bob"));
        waitFor(() -> phone.API_GetLineStatus(1) == 4);
        return phone;
    }

    @Test
    void holdAndResume() throws Exception {
        Sipp peer = new Sipp("uas_hold.xml", null);
        QuariVia phone = connected(peer, "username=alice");
        try {
            assertTrue(phone.API_HoldChange(-1)); // refused with 491: the call goes on, not held
            waitFor(() -> phone.sipstack.lastReceived.firstLine.startsWith("SIP/2.0 491"));
            assertEquals(4, phone.API_GetLineStatus(1));
            assertFalse(phone.sipstack.calls[1].onHold);
            // A second attempt, after the 491, does put the call on hold.
            assertTrue(phone.API_HoldChange(-1));
            waitFor(() -> phone.API_IsOnHold(1));
            assertEquals("On hold", phone.API_GetLineStatusText(1));
            assertTrue(phone.sipstack.calls[1].media.held);
            assertEquals("OK", phone.API_Hold(1, false));
            waitFor(() -> phone.API_GetLineStatus(1) == 4);
            assertFalse(phone.API_IsOnHold(1));
            phone.API_Hangup(1, "");
            assertEquals(0, peer.result());
        } finally {
            StartTest.stop(phone);
        }
    }

    @Test
    void blindTransferEndsTheCallWhenItSucceeds() throws Exception {
        Sipp peer = new Sipp("uas_transfer.xml", null);
        // With holdontransfer=1 the call is held first, hence the On hold status before
        // Transferred.
        QuariVia phone = connected(peer, "username=alice", "holdontransfer=1");
        try {
            assertEquals("OK", phone.API_Transfer(-1, "carol"));
            assertEquals(0, peer.result());
            waitFor(() -> phone.API_GetLineStatus(1) == 6);
            // (?s) lets .* cross line breaks, so the two statuses only need to appear in this
            // order anywhere in the poll text.
            assertTrue(phone.API_Poll().matches("(?s).*STATUS,1,On hold,bob.*STATUS,1,Transferred,bob.*"));
        } finally {
            StartTest.stop(phone);
        }
    }

    @Test
    void conferenceOfTwoCallsWithOneLegRemoved() throws Exception {
        // With -m 2, the one scenario takes both calls, bob's and carol's.
        Sipp peers = new Sipp("uas_call.xml", null, "-m", "2");
        QuariVia phone = connected(peers, "username=alice");
        try {
            assertEquals("OK", phone.API_Conf("carol"));
            waitFor(() -> phone.API_GetLineStatus(2) == 4);
            assertEquals(2, phone.API_GetCurrentConnectedCallCount());
            assertTrue(phone.sipstack.calls[1].conference && phone.sipstack.calls[2].conference);
            assertEquals("OK", phone.API_ConfEx(1, "carol", false));
            assertEquals(6, phone.API_GetLineStatus(2));
            assertEquals(4, phone.API_GetLineStatus(1));
            // dave was never added, so removing him fails.
            assertEquals("ERROR: not in the conference", phone.API_ConfEx(1, "dave", false));
            phone.API_Hangup(1, "");
            assertEquals(0, peers.result());
        } finally {
            StartTest.stop(phone);
        }
    }

    @Test
    void presencePublishedAndLearntVoicemailCountedVideoRefused() throws Exception {
        // With -m 2, this scenario answers two requests, the REGISTER and then the PUBLISH.
        Sipp server = new Sipp("uas_request.xml", null, "-m", "2");
        QuariVia phone = start(server, "username=alice", "password=secret", "enablepresence=1", "voicemail=1");
        try {
            // registered, then the status published
            assertEquals(0, server.result());
            assertTrue(phone.sipstack.lastReceived.get("CSeq").endsWith("PUBLISH"));

            Sipp presence = new Sipp("uas_presence.xml", null);
            // Each later scenario receives the phone's requests because the server field is
            // switched to its port.
            phone.SetFieldServer("127.0.0.1:" + presence.port, true);
            phone.API_AddContact("Bob;sip:bob@127.0.0.1");
            // The first answer comes before any state is learnt, so it is unknown; the open state
            // is waited for below.
            assertEquals("bob,unknown", phone.API_CheckPresence("bob"));
            assertEquals(0, presence.result()); // the subscription refreshed before its 1 s ran out
            waitFor(() -> phone.API_GetContactPresence("Bob").equals("open"));
            assertEquals("In a meeting", phone.API_GetContactPresenceStr("bob"));

            Sipp voicemail = new Sipp("uas_voicemail.xml", null);
            phone.SetFieldServer("127.0.0.1:" + voicemail.port, true);
            // The check answers 0 at once, and the count that arrives later makes it 3.
            assertEquals(0, phone.API_CheckVoicemail(-1));
            assertEquals(0, voicemail.result());
            waitFor(() -> phone.API_CheckVoicemail(-1) == 3);

            // Without a video licence, adding video answers 0, a video call is refused, and
            // ConfigStore keeps video off.
            assertEquals(0, phone.API_AddVideo(-1, 1));
            assertEquals("ERROR: video needs a license", phone.API_CallEx(-1, "bob", 1));
            assertFalse(ConfigStore.hasVideo);
        } finally {
            StartTest.stop(phone);
        }
    }
}
