/*
 * Talks to the phone's TCP API port with raw sockets while a UDP API port is also set, both on
 * ports found by ApiServerTest.freePort. A request is a block ended by a blank line: either one
 * comma-separated call line, a BOFCOMMAND block of BOFLINE lines, or an HTTP request. Each answer
 * is one CRLF-ended line, read back in order. The tests check that one connection can send several
 * blocks, that the next client is served after the previous one leaves, and which requests are
 * refused or reported as errors.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The TCP API port served by SimpleTcpServer while the API server runs over UDP. */
class SimpleTcpServerTest {

    @TempDir
    static Path home;

    @Test
    void blocksAreAnsweredOneByOneAndClientsOneAfterAnother() throws Exception {
        StartTest.home = home;
        int udp = ApiServerTest.freePort();
        int tcp = ApiServerTest.freePort();
        QuariVia phone = StartTest.start("wpapiudplistenport=" + udp, "wpapilistenport=" + tcp);
        try {
            assertNotNull(phone.simpletcp);
            assertEquals(tcp, phone.simpletcp.port);
            try (Socket s = new Socket("127.0.0.1", tcp)) {
                s.setSoTimeout(10000);
                PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                // Two blocks in one write: a plain call line, then a BOFCOMMAND block whose lines
                // give the function and its echo parameter.
                out.print("API_TestEcho,first\r\n\r\nBOFCOMMAND\r\nBOFLINEAPI_TestEchoEOFLINE\r\nBOFLINEecho=secondEOFLINE\r\nEOFCOMMAND\r\n\r\n");
                out.flush();
                // The first block's answer comes before the second's, one line each.
                assertEquals("APIREQUEST:API_TestEchoRPARAM1:firstRPARAM2:APIRESULT:first", in.readLine());
                assertEquals("APIREQUEST:API_TestEchoRPARAM1:secondRPARAM2:APIRESULT:second", in.readLine());
            }
            // A second client, connected only after the first has closed.
            try (Socket s = new Socket("127.0.0.1", tcp)) {
                s.setSoTimeout(10000);
                PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                out.print("API_Nothing,x\r\n\r\n");
                out.flush();
                // An unknown function yields an error line, and the connection stays open for the
                // next block.
                assertEquals("ERROR: no such function API_Nothing", in.readLine());
                out.print("API_GetLine\r\n\r\n");
                out.flush();
                // With no parameter after the name, RPARAM1 is empty.
                assertEquals("APIREQUEST:API_GetLineRPARAM1:RPARAM2:APIRESULT:1", in.readLine());
            }
        } finally {
            StartTest.stop(phone);
        }
    }

    @Test
    void aClientThatLeftIsClosedAndOnlyThisMachineIsServed() throws Exception {
        StartTest.home = home;
        int tcp = ApiServerTest.freePort();
        QuariVia phone = StartTest.start("wpapiudplistenport=" + ApiServerTest.freePort(), "wpapilistenport=" + tcp);
        try (Socket first = new Socket("127.0.0.1", tcp)) {
            // The listening socket is bound to a loopback address, so only this machine reaches
            // it.
            assertTrue(phone.simpletcp.serverSocket.getInetAddress().isLoopbackAddress());
            first.setSoTimeout(5000);
            // This client sends nothing more but stays connected while the next clients are
            // served.
            first.shutdownOutput();
            // An HTTP POST with a foreign Origin is answered with a refusal and must not set the
            // user name, which is checked below.
            assertTrue(ApiServerTest.tcp(tcp, "POST / HTTP/1.1\r\nHost: 127.0.0.1\r\nOrigin: https://other.example\r\n\r\n"
                    + "API_SetParameter,param=username,value=page\r\n\r\n").endsWith("refused"));
            assertEquals("APIREQUEST:API_TestEchoRPARAM1:nextRPARAM2:APIRESULT:next\r\n", ApiServerTest.tcp(tcp, "API_TestEcho,next\r\n\r\n"));
            // -1 is end of stream: the phone closed the first client once its input had ended.
            assertEquals(-1, first.getInputStream().read());
            assertNotEquals("page", phone.GetFieldUsername());
        } finally {
            StartTest.stop(phone);
        }
    }

    @Test
    void anHttpBlockAndABlockLeftUnfinishedAreAnsweredAndSoIsTheNextClient() throws Exception {
        StartTest.home = home;
        int tcp = ApiServerTest.freePort();
        QuariVia phone = StartTest.start("wpapiudplistenport=" + ApiServerTest.freePort(), "wpapilistenport=" + tcp);
        try {
            // A GET carries the function and its parameter in the query string, and the answer
            // line ends the HTTP response.
            assertTrue(ApiServerTest.tcp(tcp, "GET /?function=API_TestEcho&echo=web HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n")
                    .endsWith("APIRESULT:web"));
            // A BOFCOMMAND block without EOFCOMMAND, cut off by the blank line, is reported as
            // incomplete.
            assertEquals("ERROR: incomplete request\r\n", ApiServerTest.tcp(tcp, "BOFCOMMAND\r\nBOFLINEAPI_TestEchoEOFLINE\r\n\r\n"));
            // The next client is still answered normally.
            assertEquals("APIREQUEST:API_TestEchoRPARAM1:nextRPARAM2:APIRESULT:next\r\n", ApiServerTest.tcp(tcp, "API_TestEcho,next\r\n\r\n"));
        } finally {
            StartTest.stop(phone);
        }
    }
}
