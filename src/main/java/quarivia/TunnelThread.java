package quarivia;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The tunnel (ConfigStore.tunnel): carries the phone's SIP and RTP datagrams to the tunnel server
 * over its TunnelSockets, in the transport the settings choose, and hands back what comes in.
 *
 * Wire: each datagram travels as a frame: kind ('D' data, 'C' control), the payload's length, the
 * phone's local port and the remote port (two bytes each, high byte first), the remote host's
 * length (one byte) and name, then the payload. The server sends a data frame's payload to the
 * remote from a UDP socket of its own for that local port, and frames what comes back there with
 * its sender as the remote. A socket opens with the opening message, the control frame
 * "Ihi <session>" (over HTTP: at the head of the first POST's body, or as a cookie); the server
 * answers "Iok" and echoes the keepalive "Ika". Over HTTP the frames are the requests' bodies and
 * the answers' bodies.
 */
class TunnelThread extends Thread {

    /** Past this many tunnelled calls (currtunneledcall) an unlicensed phone does not tunnel. */
    static final int CALL_LIMIT = 102;
    static final int HEAD = 8;
    /** Room behind a frame for the headers the sockets insert in place. */
    static final int ROOM = 2048;

    ConfigStore context;
    TransportSelector selector;
    int activeCalls = 0;
    /** 1 asks the TCP sockets for low delay (no Nagle). */
    int lowDelay = 0;
    /** 0 to 100: splitting TCP writes stops below 70. */
    int linkQuality = 100;
    /** How often a GET poll carries the opening message in a POST rather than a cookie. */
    int postRatio = 0;
    int connectAttempts = 0;
    int socketInits = 0;
    int threadStarts = 0;
    int threadCount = 0;
    String httpProxyHost = "";
    int httpProxyPort = 0;
    String socksProxy = "";
    String proxyOverride = "";
    String defaultHost = "";
    StringBuffer stats = new StringBuffer();
    long lastStatsDump = 0;
    byte[] quickInitData;
    int quickInitLength;
    Monitor monitor = new Monitor();
    int transport;
    String host;
    int port;
    Vector<TunnelSocket> sockets = new Vector<>();
    /** The phone's tunnelled UDP sockets by local port. */
    Hashtable<Integer, Port> ports = new Hashtable<>();
    volatile boolean stopped = false;

    /** How the server answers: up for each socket that received, down for each that got nothing. */
    static class Monitor {
        int score = 0;

        boolean isEnabled() {
            return true;
        }
    }

    TunnelThread(ConfigStore context) {
        this.context = context;
        selector = new TransportSelector(context);
        transport = selector.transport();
        String address = selector.serverAddress(null, transport, false);
        host = context.hostPart(address);
        port = context.portPart(address);
        defaultHost = host;
        if (transport == 11) {
            httpProxyHost = context.getHostFromAddress(context.httpProxyUrl, 8080);
            httpProxyPort = context.getPortFromAddress(context.httpProxyUrl, 8080);
        }
        byte[] hello = ConfigStore.bytes("Ihi " + Long.toHexString(ConfigStore.newSession()) + Integer.toHexString(context.randomInt(0, 0xffffff)));
        quickInitData = frame('C', 0, "", 0, hello, 0, hello.length, 0);
        quickInitLength = quickInitData.length;
        setName("tunnel");
        setDaemon(true);
    }

    /** Tunnelling is on when usetunneling and tunnelserveraddress ask for it, and an unlicensed phone has tunnelled no more than CALL_LIMIT calls. */
    static boolean wanted(ConfigStore c) {
        return ConfigStore.useTunneling > 0 && ConfigStore.tunnelServerAddress.length() > 0 && !(tunnelledCalls(c) > CALL_LIMIT && !ConfigStore.isLicensed());
    }

    /** The calls tunnelled so far: the saved count, which no setting lowers. */
    static int tunnelledCalls(ConfigStore c) {
        return Math.max(c.currTunneledCall, ConfigStore.parseInt(c.savedSettings.get("currtunneledcall"), 0));
    }

    /** Counts the calls the tunnel carries (currtunneledcall, saved). */
    void onCallState(int state) {
        if (state == 6) {
            if (activeCalls > 0) activeCalls--;
        } else if (state == 1 || state == 2) {
            activeCalls++;
            context.currTunneledCall = tunnelledCalls(context) + 1;
            context.saveSetting("currtunneledcall", context.currTunneledCall);
        }
    }

    static byte[] frame(int kind, int localPort, String host, int port, byte[] data, int off, int len, int room) {
        byte[] h = ConfigStore.bytes(host);
        byte[] f = new byte[HEAD + h.length + len + room];
        f[0] = (byte) kind;
        f[1] = (byte) (len >> 8);
        f[2] = (byte) len;
        f[3] = (byte) (localPort >> 8);
        f[4] = (byte) localPort;
        f[5] = (byte) (port >> 8);
        f[6] = (byte) port;
        f[7] = (byte) h.length;
        System.arraycopy(h, 0, f, HEAD, h.length);
        System.arraycopy(data, off, f, HEAD + h.length, len);
        return f;
    }

    static int frameLength(byte[] f) {
        return HEAD + (f[7] & 255) + u16(f, 1);
    }

    static int u16(byte[] b, int i) {
        return (b[i] & 255) << 8 | (b[i + 1] & 255);
    }

    @Override
    public void run() {
        Environment.initThread();
        long lastOpen = 0;
        while (!stopped) {
            try {
                boolean reader = false, writer = false;
                for (TunnelSocket s : sockets.toArray(new TunnelSocket[0])) {
                    if (s.terminated) {
                        sockets.remove(s);
                        continue;
                    }
                    reader |= s.rwMode == 1;
                    writer |= s.rwMode != 1;
                    if (s.rwMode == 1) {
                        if (s.httpDone || s.sentCount < 1) s.sendHttpGet();
                    } else if (s.acked && ConfigStore.now() - s.lastSentTime > 15000L) {
                        sendControl(s, "Ika", true, true);
                    }
                }
                if ((!writer || (transport == 8 && !reader)) && ConfigStore.now() - lastOpen > 1000L) {
                    lastOpen = ConfigStore.now();
                    open(writer ? 1 : transport == 8 ? 2 : 0);
                }
                sleep(100);
            } catch (Throwable e) {
                if (!stopped) context.logException(3, "tunnel", e);
            }
        }
    }

    /** Opens a socket to the server and sends the opening message; rwMode 1 reads (HTTP GET polls), 2 writes. */
    TunnelSocket open(int rwMode) {
        TunnelSocket s = new TunnelSocket(context);
        s.transport = transport;
        s.rwMode = rwMode;
        if (s.initTunnel(0, host, port, false) < 0) {
            context.putToLog(3, "WARNING,tunnel cannot reach " + host + ":" + ConfigStore.intToString(port) + " over " + TransportSelector.transportName(transport));
            return null;
        }
        sockets.add(s);
        s.start();
        if (transport == 8) {
            synchronized (s) {
                s.sendHttpPostInit();
            }
            if (rwMode == 1) s.sendHttpGet();
        } else if (transport == 13) {
            sendControl(s, "Ika", true, true);
        } else {
            synchronized (s) {
                s.sendBytes(Arrays.copyOf(quickInitData, quickInitLength + ROOM), quickInitLength);
            }
        }
        return s;
    }

    /** The socket to send on: the best scored of those that can send. */
    TunnelSocket best() {
        TunnelSocket best = null;
        int bestScore = 0;
        for (TunnelSocket s : sockets.toArray(new TunnelSocket[0])) {
            if (s.canSend() < 1) continue;
            int score = s.sendScore();
            if (best == null || score > bestScore) {
                best = s;
                bestScore = score;
            }
        }
        return best;
    }

    /** Sends a datagram from the phone's local port to host:port; waits up to 3 s for a socket the server has answered. */
    boolean send(int localPort, String host, int port, byte[] data, int off, int len) {
        for (int tries = 0; tries < 30 && !stopped; tries++) {
            TunnelSocket s = best();
            if (s != null && (s.canSend() > 1 || tries > 25)) {
                byte[] f = frame('D', localPort, host, port, data, off, len, ROOM);
                synchronized (s) {
                    if (s.sendBytes(f, frameLength(f))) {
                        // the next datagrams go on in the body of this long or chunked POST
                        s.lastMode = selector.httpMode;
                        s.lastMsgType = 1;
                        return true;
                    }
                }
            }
            ConfigStore.sleepMillis(100);
        }
        context.putToLog(3, "WARNING,tunnel cannot send to " + host + ":" + ConfigStore.intToString(port));
        return false;
    }

    /** Sends a control message (Icn, Isl, Isn close; Irn ends reading; Ika keepalive) on the socket. */
    boolean sendControl(TunnelSocket sock, String command, boolean urgent, boolean direct) {
        byte[] c = ConfigStore.bytes(command);
        byte[] f = frame('C', 0, "", 0, c, 0, c.length, ROOM);
        synchronized (sock) {
            return sock.sendBytes(f, frameLength(f));
        }
    }

    /** Called on the socket's thread with a received chunk (its buffer is reused): keeps it with what is pending and hands on the whole frames; over HTTP those of the whole answers. */
    synchronized void onReceive(TunnelSocket sock, String fromHost, int fromPort, byte[] buf, int len, int localPort) {
        if (sock.transport < 2) sock.pendingBytes = 0;
        if (sock.tailBuf == null || sock.pendingBytes + len > sock.tailBuf.length) {
            sock.tailBuf = Arrays.copyOf(sock.tailBuf == null ? new byte[0] : sock.tailBuf, Math.max(8192, 2 * (sock.pendingBytes + len)));
        }
        System.arraycopy(buf, 0, sock.tailBuf, sock.pendingBytes, len);
        sock.pendingBytes += len;
        int used = sock.transport == 8 ? answers(sock) : frames(sock, sock.tailBuf, 0, sock.pendingBytes);
        System.arraycopy(sock.tailBuf, used, sock.tailBuf, 0, sock.pendingBytes - used);
        sock.pendingBytes -= used;
    }

    /** The whole HTTP answers pending: their bodies' frames are handed on, and each marks the socket's request answered, so the next poll may go at once. */
    int answers(TunnelSocket sock) {
        int p = 0;
        while (true) {
            String pending = ConfigStore.text(sock.tailBuf, p, sock.pendingBytes - p);
            int head = pending.indexOf("\r\n\r\n");
            if (head < 0) return p;
            String headers = pending.substring(0, head).toLowerCase() + "\r\n";
            int length = ConfigStore.parseInt(context.getBetween(headers, "content-length:", "\r\n", false), 0);
            if (pending.length() < head + 4 + length) return p;
            sock.statusCode = ConfigStore.parseInt(context.getBetween(headers, " ", " ", false), 0);
            frames(sock, sock.tailBuf, p + head + 4, length);
            sock.httpDone = true;
            sock.lastHttpGet = 0;
            p += head + 4 + length;
        }
    }

    /** Hands on the whole frames in b[off, off + n) and returns the bytes they took. */
    int frames(TunnelSocket sock, byte[] b, int off, int n) {
        int p = off, end = off + n;
        while (end - p >= HEAD) {
            if (b[p] != 'C' && b[p] != 'D') {
                context.putToLog(3, "WARNING,tunnel got no frame " + sock.describe());
                return n;
            }
            int len = u16(b, p + 1), hostLength = b[p + 7] & 255;
            if (end - p < HEAD + hostLength + len) break;
            onFrame(sock, b[p], u16(b, p + 3), ConfigStore.text(b, p + HEAD, hostLength), u16(b, p + 5), b, p + HEAD + hostLength, len);
            p += HEAD + hostLength + len;
        }
        return p - off;
    }

    /** The server answered: the socket is acked; a datagram goes to the phone's socket of its local port. */
    void onFrame(TunnelSocket sock, int kind, int localPort, String host, int port, byte[] b, int off, int len) {
        if (!sock.acked) {
            sock.acked = true;
            selector.connectionDetails = TransportSelector.transportName(transport) + " " + sock.currentHost + ":" + ConfigStore.intToString(sock.currentPort);
            context.putToLog(4, "EVENT,tunnel socket answered: " + selector.connectionDetails);
        }
        Port target = kind == 'D' ? ports.get(localPort) : null;
        if (target != null) target.queue.offer(new DatagramPacket(Arrays.copyOfRange(b, off, off + len), len, new InetSocketAddress(host, port)));
    }

    /** A socket lost its connection: it ends, and the tunnel opens another in its place. */
    void onClosed(TunnelSocket sock) {
        context.putToLog(4, "EVENT,tunnel socket closed " + sock.describe());
        sockets.remove(sock);
        sock.terminate();
        sock.closeSockets();
    }

    /** 0 to 2000, 1000 at start: up with each socket the server answered, down with each it did not. */
    int stability() {
        return Math.max(0, Math.min(2000, 1000 + 100 * monitor.score));
    }

    void dumpStats() {
        lastStatsDump = ConfigStore.now();
        StringBuilder sb = new StringBuilder("EVENT,tunnel stats: " + selector.connectionDetails + ", connects " + ConfigStore.intToString(connectAttempts)
                + ", threads " + ConfigStore.intToString(threadStarts) + ", calls " + ConfigStore.intToString(tunnelledCalls(context)) + "\r\n");
        for (TunnelSocket s : sockets.toArray(new TunnelSocket[0])) sb.append(s.describe()).append("\r\n");
        if (stats.length() > 60000) stats.setLength(0);
        stats.append(sb);
        context.putToLog(5, sb.toString());
    }

    /** Ends the tunnel and its sockets. */
    void close() {
        stopped = true;
        dumpStats();
        for (TunnelSocket s : sockets.toArray(new TunnelSocket[0])) {
            s.terminate();
            s.closeSockets();
        }
        sockets.clear();
        interrupt();
    }

    /** A UDP socket of the phone (SIP's, or a call's RTP) whose datagrams go through the tunnel, bound to port (-1 unbound). */
    DatagramSocket socket(int port) throws SocketException {
        Port p = new Port();
        if (port >= 0) p.bind(new InetSocketAddress(port));
        return p;
    }

    class Port extends DatagramSocket {

        LinkedBlockingQueue<DatagramPacket> queue = new LinkedBlockingQueue<>();

        Port() throws SocketException {
            super((SocketAddress) null);
        }

        @Override
        public void bind(SocketAddress address) throws SocketException {
            super.bind(address);
            ports.put(getLocalPort(), this);
        }

        @Override
        public void send(DatagramPacket p) throws IOException {
            if (!TunnelThread.this.send(getLocalPort(), p.getAddress().getHostAddress(), p.getPort(), p.getData(), p.getOffset(), p.getLength())) {
                throw new IOException("tunnel cannot send");
            }
        }

        @Override
        public void receive(DatagramPacket p) throws IOException {
            DatagramPacket d;
            try {
                d = getSoTimeout() > 0 ? queue.poll(getSoTimeout(), TimeUnit.MILLISECONDS) : queue.take();
            } catch (InterruptedException e) {
                throw new SocketException("interrupted");
            }
            if (isClosed()) throw new SocketException("Socket is closed");
            if (d == null) throw new SocketTimeoutException("Receive timed out");
            int n = Math.min(d.getLength(), p.getData().length - p.getOffset());
            System.arraycopy(d.getData(), 0, p.getData(), p.getOffset(), n);
            p.setLength(n);
            p.setSocketAddress(d.getSocketAddress());
        }

        @Override
        public void close() {
            ports.remove(getLocalPort());
            super.close();
            queue.offer(new DatagramPacket(new byte[0], 0));
        }
    }
}
