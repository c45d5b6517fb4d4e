// Stand-in for the vendor's tunnel server, which can't be had: a small working relay for the
// phone's tunnel (the framing of quarivia.TunnelThread). It takes the tunnel over UDP and TCP (one
// port), TLS and HTTP, reads each datagram's destination from its frame, sends the payload there
// from a UDP socket of its own for that local port of the phone, and frames what comes back to
// the phone: on the connection or address the session last opened, else in the answer to the
// session's next HTTP request.
//
//   java stubs/TunnelRelay.java <udp and tcp port> <tls port> <http port> <keystore.p12> <password>
//
// It listens on 127.0.0.1 only.

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TunnelRelay {

    static final int HEAD = 8;
    static final Map<String, Session> sessions = new ConcurrentHashMap<>();
    static final Map<SocketAddress, Session> udpClients = new ConcurrentHashMap<>();
    static DatagramSocket udp;

    /** Where a session's frames go back: a stream or a UDP address. */
    interface Link {
        void send(byte[] frame) throws IOException;
    }

    /** One phone's tunnel: its relaying sockets by the phone's local port, and what waits for an HTTP answer. */
    static class Session {
        final Map<Integer, DatagramSocket> outs = new ConcurrentHashMap<>();
        final List<byte[]> queue = new ArrayList<>();
        volatile Link link;

        synchronized void deliver(byte[] frame) {
            Link l = link;
            if (l != null) {
                try {
                    l.send(frame);
                    return;
                } catch (IOException e) {
                    link = null;
                }
            }
            queue.add(frame);
            notifyAll();
        }

        /** The frames waiting (at most 2000 bytes, at least one), after up to waitMs for one to come. */
        synchronized byte[] take(long waitMs) throws InterruptedException {
            long end = System.currentTimeMillis() + waitMs;
            while (queue.isEmpty() && System.currentTimeMillis() < end) wait(Math.max(1, end - System.currentTimeMillis()));
            if (!queue.isEmpty()) wait(30);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while (!queue.isEmpty() && (out.size() == 0 || out.size() + queue.get(0).length <= 2000)) out.writeBytes(queue.remove(0));
            return out.toByteArray();
        }

        void relay(int localPort, String host, int port, byte[] b, int off, int len) throws IOException {
            DatagramSocket out = outs.get(localPort);
            if (out == null) {
                DatagramSocket s = new DatagramSocket();
                outs.put(localPort, s);
                out = s;
                start(() -> {
                    byte[] buf = new byte[65536];
                    while (true) {
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        s.receive(p);
                        deliver(frame('D', localPort, p.getAddress().getHostAddress(), p.getPort(), buf, 0, p.getLength()));
                    }
                });
            }
            out.send(new DatagramPacket(b, off, len, new InetSocketAddress(host, port)));
        }
    }

    /** Parses frames from what arrives, in pieces; "----" between frames (after the opening message of an HTTP body) is skipped. */
    static class Reader {
        byte[] buf = new byte[0];
        int n = 0;
        Session session;
        Link link;
        boolean opened;

        Reader(Link link) {
            this.link = link;
        }

        void feed(byte[] b, int off, int len) throws IOException {
            if (n + len > buf.length) buf = java.util.Arrays.copyOf(buf, 2 * (n + len));
            System.arraycopy(b, off, buf, n, len);
            n += len;
            int p = 0;
            while (true) {
                if (n - p >= 4 && new String(buf, p, 4, StandardCharsets.ISO_8859_1).equals("----")) {
                    p += 4;
                    continue;
                }
                if (n - p < HEAD) break;
                int length = u16(buf, p + 1), hostLength = buf[p + 7] & 255;
                if (buf[p] != 'C' && buf[p] != 'D') throw new IOException("no frame");
                if (n - p < HEAD + hostLength + length) break;
                String host = new String(buf, p + HEAD, hostLength, StandardCharsets.ISO_8859_1);
                handle(buf[p], u16(buf, p + 3), host, u16(buf, p + 5), buf, p + HEAD + hostLength, length);
                p += HEAD + hostLength + length;
            }
            System.arraycopy(buf, p, buf, 0, n - p);
            n -= p;
        }

        void handle(int kind, int localPort, String host, int port, byte[] b, int off, int len) throws IOException {
            String command = kind == 'C' ? new String(b, off, len, StandardCharsets.ISO_8859_1) : "";
            if (command.startsWith("Ihi ")) {
                session = sessions.computeIfAbsent(command.substring(4), k -> new Session());
                opened = true;
                if (link != null) {
                    session.link = link;
                    link.send(control("Iok"));
                    byte[] waiting;
                    while ((waiting = takeNow()).length > 0) link.send(waiting);
                }
            } else if (session == null) {
                throw new IOException("no opening message");
            } else if (command.equals("Ika")) {
                if (link != null) link.send(control("Ika"));
            } else if (command.equals("Icn") || command.equals("Isn") || command.equals("Isl")) {
                if (session.link == link) session.link = null;
            } else if (kind == 'D') {
                session.relay(localPort, host, port, b, off, len);
            }
        }

        byte[] takeNow() {
            try {
                return session.take(0);
            } catch (InterruptedException e) {
                return new byte[0];
            }
        }
    }

    static int u16(byte[] b, int i) {
        return (b[i] & 255) << 8 | (b[i + 1] & 255);
    }

    static byte[] frame(int kind, int localPort, String host, int port, byte[] data, int off, int len) {
        byte[] h = host.getBytes(StandardCharsets.ISO_8859_1);
        byte[] f = new byte[HEAD + h.length + len];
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

    static byte[] control(String command) {
        byte[] c = command.getBytes(StandardCharsets.ISO_8859_1);
        return frame('C', 0, "", 0, c, 0, c.length);
    }

    interface Task {
        void run() throws Exception;
    }

    static void start(Task task) {
        Thread t = new Thread(() -> {
            try {
                task.run();
            } catch (Exception e) {
                // the connection or socket is gone
            }
        });
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        int port = Integer.parseInt(args[0]);
        udp = new DatagramSocket(port, loopback);
        ServerSocket tcp = new ServerSocket(port, 50, loopback);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[3])) {
            keys.load(in, args[4].toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, args[4].toCharArray());
        SSLContext tlsContext = SSLContext.getInstance("TLS");
        tlsContext.init(kmf.getKeyManagers(), null, null);
        ServerSocket tls = tlsContext.getServerSocketFactory().createServerSocket(Integer.parseInt(args[1]), 50, loopback);
        ServerSocket http = new ServerSocket(Integer.parseInt(args[2]), 50, loopback);
        for (ServerSocket server : new ServerSocket[] {tcp, tls, http}) {
            start(() -> {
                while (true) {
                    Socket s = server.accept();
                    start(() -> {
                        try (s) {
                            if (server == http) serveHttp(s);
                            else serveStream(s);
                        }
                    });
                }
            });
        }
        System.out.println("relay ready");
        byte[] buf = new byte[65536];
        while (true) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            udp.receive(p);
            SocketAddress from = p.getSocketAddress();
            Reader r = new Reader(frame -> udp.send(new DatagramPacket(frame, frame.length, from)));
            r.session = udpClients.get(from);
            try {
                r.feed(buf, 0, p.getLength());
                if (r.session != null) udpClients.put(from, r.session);
            } catch (IOException e) {
                // not a frame of a known session
            }
        }
    }

    static void serveStream(Socket s) throws IOException {
        OutputStream out = s.getOutputStream();
        Reader r = new Reader(frame -> {
            synchronized (out) {
                out.write(frame);
                out.flush();
            }
        });
        InputStream in = s.getInputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) r.feed(buf, 0, n);
    }

    /** HTTP/1.1 requests one after the other: POST bodies carry frames, a GET waits for frames; each answer carries what waits. */
    static void serveHttp(Socket s) throws Exception {
        InputStream in = new BufferedInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        Reader r = new Reader(null);
        String line;
        while ((line = readLine(in)) != null) {
            if (line.isEmpty()) continue;
            r.opened = false;
            long length = 0;
            boolean chunked = false;
            for (String h; (h = readLine(in)) != null && !h.isEmpty();) {
                String name = h.substring(0, Math.max(0, h.indexOf(':'))).trim().toLowerCase(), value = h.substring(h.indexOf(':') + 1).trim();
                if (name.equals("content-length")) length = Long.parseLong(value);
                if (name.equals("transfer-encoding")) chunked = value.toLowerCase().contains("chunked");
                if ((name.equals("set-cookie") || name.equals("cookie")) && value.indexOf('=') > 0) {
                    String cookie = value.substring(value.indexOf('=') + 1).replaceAll(";.*", "").trim();
                    byte[] hello = Base64.getUrlDecoder().decode(cookie);
                    r.feed(hello, 0, hello.length);
                }
            }
            byte[] buf = new byte[8192];
            // the phone's POSTs that open a session carry their length beside the chunked header
            if (chunked && length < 1) {
                for (long size; (size = Long.parseLong(readLine(in).replaceAll(";.*", "").trim(), 16)) > 0; readLine(in)) copy(in, r, buf, size);
                readLine(in);
            } else {
                copy(in, r, buf, length);
            }
            if (r.session == null) {
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (r.opened) body.writeBytes(control("Iok"));
            body.writeBytes(r.session.take(line.startsWith("GET") ? 15000 : in.available() > 0 ? 0 : 200));
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nCache-Control: no-cache\r\nContent-Length: " + body.size() + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(body.toByteArray());
            out.flush();
        }
    }

    static void copy(InputStream in, Reader r, byte[] buf, long length) throws IOException {
        while (length > 0) {
            int n = in.read(buf, 0, (int) Math.min(buf.length, length));
            if (n < 0) throw new IOException("closed");
            r.feed(buf, 0, n);
            length -= n;
        }
    }

    static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c; (c = in.read()) >= 0;) {
            if (c == '\n') return sb.toString().replaceAll("\r$", "");
            sb.append((char) c);
        }
        return sb.length() > 0 ? sb.toString() : null;
    }
}
