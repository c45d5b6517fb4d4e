/*
 * Carries tunnel frames over HTTP using two threads. run starts a poster thread, then loops on
 * poll requests sent without a body. The poster drains the queued buffer into one POST at a time.
 * send only appends to that buffer and wakes the poster, so its callers never wait on the network.
 * Every answer body, from either thread, goes to the owner's onHttpData, and status reads the
 * failure count that both threads share.
 */
package quarivia;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Transport 13: the tunnel's frames as HTTP requests through Java's own HTTP stack, with its
 * proxies and proxy authentication. A POST carries the frames sent while the last one went, a GET
 * polls for what the server holds; both name the session by the opening message in a cookie, and
 * the answers' bodies go to the owner socket.
 */
class HttpTunnel extends Thread {

    TunnelSocket owner;
    volatile boolean finished = false;
    /**
     * Counts consecutive failed requests from either thread; any successful request resets it to
     * 0.
     */
    int failures = 0;
    /**
     * open must set this before run starts; otherwise each request's address has no scheme, fails
     * as a malformed URL and counts as a failure.
     */
    String url = "";
    /** The frames sent that wait for the next POST. */
    final ByteArrayOutputStream queued = new ByteArrayOutputStream();

    HttpTunnel(TunnelSocket owner) {
        this.owner = owner;
        setName("httptunnel");
        // Daemon, so a running tunnel never keeps the JVM alive on its own.
        setDaemon(true);
    }

    /** Aims the requests at the server; there is no local socket, so the local port is the hint. */
    int open(String host, int port, int localHint) {
        // An empty host or a port below 1 gives -1 and leaves url as it was.
        if (host.length() < 1 || port < 1) return -1;
        url = "http://" + host + ":" + ConfigStore.intToString(port) + "/";
        return localHint;
    }

    /** 3 working, 1 failing, 0 finished. */
    int status() {
        // Example: three failures in a row give 1 until the next request succeeds.
        return finished ? 0 : failures > 2 ? 1 : 3;
    }

    void shutdown() {
        finished = true;
        // Only this thread is interrupted; the poster sees finished after its current request or
        // its one-second wait.
        interrupt();
    }

    /** Queues the frame for the next POST. */
    boolean send(String host, int port, byte[] data, int length, Object unused, boolean urgent) {
        // The same lock guards post's copy and reset, so no frame is split between two POSTs or
        // lost.
        synchronized (queued) {
            queued.write(data, 0, length);
            queued.notify();
        }
        // Answers false once shut down, although the bytes are still queued.
        return !finished;
    }

    @Override
    public void run() {
        Environment.initThread();
        Thread poster = new Thread(this::post, "httptunnel post");
        poster.setDaemon(true);
        poster.start();
        while (!finished) {
            // Polls run back to back, so a held answer, with a read timeout of up to 40 s, is the
            // wait; only a failed poll pauses a second.
            if (!request("poll", null, 0)) ConfigStore.sleepMillis(1000);
        }
    }

    /** Posts what is queued in one body, one POST after the other. */
    void post() {
        while (!finished) {
            byte[] body;
            synchronized (queued) {
                if (queued.size() == 0) {
                    try {
                        // Waits at most a second for send's notify, then rechecks finished and the
                        // buffer; an interrupt ends the poster.
                        queued.wait(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                    continue;
                }
                // Copying and resetting under the lock sends frames that arrive during this POST
                // in the next body.
                body = queued.toByteArray();
                queued.reset();
            }
            request("send", body, body.length);
        }
    }

    boolean request(String path, byte[] body, int length) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url + path).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(40000);
            // Each request names the session: the selector's cookie name and the tunnel's opening
            // message, as the context encodes it.
            c.setRequestProperty("Set-Cookie", owner.selector.cookieName + "=" + owner.context.encode(owner.tunnel.quickInitData, owner.tunnel.quickInitLength));
            if (body != null) {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                // The body is streamed with its exact length rather than buffered first.
                c.setFixedLengthStreamingMode(length);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body, 0, length);
                }
            }
            // Reading the answer completes the request; an HTTP error status makes getInputStream
            // throw, which counts as a failure.
            byte[] answer = c.getInputStream().readAllBytes();
            failures = 0;
            owner.onHttpData(answer, answer.length);
            return true;
        } catch (Throwable e) {
            failures++;
            // Errors after shutdown are expected and are not logged.
            if (!finished) owner.context.logException(4, "http tunnel " + path, e);
            return false;
        }
    }
}
