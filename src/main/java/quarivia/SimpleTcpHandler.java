/*
 * Turns each text block from SimpleTcpServer into one API command. The block goes to a WpApiServer
 * whose output stream is an in-memory buffer, and whatever that buffer holds afterwards is sent
 * back through the server as the reply.
 */
package quarivia;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import srtp.SrtpTransport;

/**
 * Does the work of each block SimpleTcpServer hands it: the block is an API command, read and
 * dispatched by the API server's own parser, and its answer goes back through the server.
 */
class SimpleTcpHandler {
    ConfigStore engine = null;
    SrtpTransport transport = null;
    /** The API server's parser, not started: its answers go to answer. */
    WpApiServer api = null;
    ByteArrayOutputStream answer = new ByteArrayOutputStream();

    SimpleTcpHandler(ConfigStore theEngine, SrtpTransport theTransport) {
        engine = theEngine;
        transport = theTransport;
        api = new WpApiServer(engine);
        api.outputStream = answer;
        // The parser is only fed through processReceived here; its answers collect in answer until
        // handle sends them.
        api.mode = 2;
    }

    /** Each block is a whole request: what an earlier block left unfinished is dropped. */
    void handle(SimpleTcpServer server, String block) {
        answer.reset();
        api.buffer = "";
        api.frameMode = -1;
        api.processReceived(false, block + "\r\n");
        // A non-blank block that produced no output still gets an error line, so the client always
        // receives a reply. A blank block may send back an empty string.
        if (answer.size() < 1 && block.trim().length() > 0)
            api.sendString("ERROR: incomplete request\r\n");
        server.send(answer.toString(StandardCharsets.UTF_8));
    }
}
