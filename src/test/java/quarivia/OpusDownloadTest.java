/*
 * Checks how the phone gets its Opus media library when the test JVM has none on its library path:
 * it is found in the work directory, downloaded from a local HTTP server over a broken copy, or
 * missing so that later calls leave Opus out. The work directory is set once for the class before
 * any phone starts. serve() must run before the phone starts, because it also points the temporary
 * directory at the test's cache and records in requests every path the phone asks for, which the
 * download test then compares.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A machine without the Opus library: this test's JVM has no library path (pom.xml); the media library is in the work directory. */
class OpusDownloadTest {

    /**
     * Shared by every test in the class; the download test uses its own user directory under cache
     * instead.
     */
    @TempDir
    static Path home;

    @BeforeAll
    static void workDirectory() {
        // Points the work directory at target/native, where the media library lies, before any
        // phone of this class starts.
        System.setProperty("user.dir", Path.of("target/native").toAbsolutePath().toString());
    }

    /** The temporary directory while the phone runs. */
    @TempDir
    Path cache;

    /**
     * A fresh list for each test, since JUnit creates a new instance per test method; the handler
     * adds to it from the server's thread.
     */
    List<String> requests = new ArrayList<>();

    /** Serves the file as /opx64.so, or answers 404 where there is none. */
    HttpServer serve(Path library) throws Exception {
        // Port 0 takes a free port, which is read back through getAddress() when building
        // downloadbaseurl.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            requests.add(x.getRequestURI().getPath());
            // Only the exact path /opx64.so gets the file, and only while that file exists, so
            // serving a path that is never created answers 404 to everything.
            byte[] body = x.getRequestURI().getPath().equals("/opx64.so") && Files.exists(library) ? Files.readAllBytes(library) : null;
            // A length of -1 tells HttpServer there is no body; for 200 the length is the file's
            // size.
            x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        // Only tests that call serve move the temporary directory into their cache, and the
        // property stays set after the server stops.
        System.setProperty("java.io.tmpdir", cache.toString());
        return server;
    }

    @Test
    void theMediaLibraryIsFoundInTheWorkDirectory() throws Exception {
        QuariVia phone = OpusTest.start(home);
        try {
            SipTest.waitFor(() -> phone.mediaench.status == 4);
        } finally {
            StartTest.stop(phone);
        }
    }

    @Test
    void theLibraryIsDownloadedIntoTheUserDirectoryOverABrokenCopyAndRunsTheCall() throws Exception {
        // The user directory sits inside the per-test cache, so neither the broken copy nor the
        // download reaches the shared home.
        Path user = Files.createDirectories(cache.resolve("user"));
        // what an interrupted download left
        Files.write(user.resolve("opx64.so"), new byte[100]);
        // The real library under target/opus is what the server hands out.
        HttpServer server = serve(Path.of("target/opus/libopx64.so"));
        QuariVia phone = OpusTest.start(user, "downloadbaseurl=http://127.0.0.1:" + server.getAddress().getPort());
        try (DatagramSocket rtp = OpusTest.socket()) {
            Sipp peer = OpusTest.call(phone, rtp);
            OpusTest.tone(phone, user);
            List<byte[]> packets = new ArrayList<>();
            assertTrue(OpusTest.echo(phone, rtp, 2000, packets) > 10);
            OpusTest.assertNarrowbandOpus(packets);
            // fetched once, for the encoder, into the user directory; the decoder took the cached copy
            assertEquals(List.of("/opx64.so"), requests);
            // Files.mismatch returns -1 only when both files are equal byte for byte, so the 100
            // zero bytes were fully replaced.
            assertEquals(-1, Files.mismatch(user.resolve("opx64.so"), Path.of("target/opus/libopx64.so")));
            OpusTest.hangup(phone, peer);
        } finally {
            StartTest.stop(phone);
            server.stop(0);
        }
    }

    @Test
    void whenTheLibraryCannotBeHadTheNextCallsLeaveOpusOut() throws Exception {
        // A path that never exists, so every request gets 404.
        HttpServer server = serve(cache.resolve("none"));
        QuariVia phone = OpusTest.start(home, "downloadbaseurl=http://127.0.0.1:" + server.getAddress().getPort());
        try (DatagramSocket rtp = OpusTest.socket()) {
            Sipp peer = OpusTest.call(phone, rtp);
            // The first call still offers payload 107; the failed initialisation is waited for
            // only after this offer.
            assertTrue(phone.API_GetSIPHeader(1, "X-Offer").contains(" 107 "));
            SipTest.waitFor(() -> phone.common.opusInitFailed);
            OpusTest.hangup(phone, peer);
            peer = OpusTest.call(phone, rtp);
            // After the failure, the offer keeps only 0, 8 and 101, with no 107.
            assertTrue(phone.API_GetSIPHeader(1, "X-Offer").matches("m=audio \\d+ RTP/AVP 0 8 101"));
            OpusTest.hangup(phone, peer);
        } finally {
            StartTest.stop(phone);
            server.stop(0);
        }
    }
}
