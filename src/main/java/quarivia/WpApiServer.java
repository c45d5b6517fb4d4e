/*
 * Runs a thread that exposes the phone's API commands over one channel chosen at start: a UDP
 * socket, a TLS or plain TCP listener, or an outgoing TCP connection to a controller.
 * openListeners picks the channel and records it in mode. run then loops reading bytes and hands
 * the text to processReceived, which gathers it in buffer; processCommand cuts one command out and
 * parses its parameters into params or leaves them in request, and dispatchCommand calls the
 * matching method of engine.quariVia. The reply is framed as a plain line, XML, SOAP or JSON, and
 * for HTTP requests it gets a response header before sendString writes it back. All parsing state
 * lives in fields shared by these methods with no locking, and run calls them from its one thread,
 * while the static ConfigStore.wpApiConnectPort is read and written here as the UDP reply port.
 */
package quarivia;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * Extends Thread so that start() runs the receive loop in run(); openListeners, requestStop and
 * closeAll are the methods meant to be called from outside that loop.
 */
public class WpApiServer extends Thread {
    ConfigStore engine = null;
    ServerSocket serverSocket = null;
    Socket clientSocket = null;
    Socket connectSocket = null;
    /**
     * Set only in UDP mode; closeConnections leaves it open, so datagrams keep arriving after a
     * failed pass.
     */
    DatagramSocket udpSocket = null;
    /**
     * Streams of whichever stream socket is current, the accepted client or the outgoing
     * connection; they stay null in UDP mode, which sendBytes relies on.
     */
    InputStream inputStream = null;
    OutputStream outputStream = null;
    /**
     * Volatile so a requestStop made on another thread is seen by the loop in run.
     */
    volatile boolean stopRequested = false;
    /**
     * 0 nothing open, 1 outgoing connection, 2 listening stream socket (TLS or TCP), 3 UDP; run
     * branches on it each pass and sendBytes refuses while it is below 1.
     */
    int mode = 0;
    long lastActivity = 0;
    String remoteAddress = "";
    int remotePort = ConfigStore.wpApiConnectPort;
    /**
     * Byte offset for the next read into the receive array; processReceived zeroes it after every
     * read, so reads in practice always start at 0.
     */
    int bufferLength = 0;
    /**
     * 1 for a request starting with GET, POST or PUT, 2 when it also mentions HTTP/1.0, 0
     * otherwise; it picks the response header form and the parsing path.
     */
    int httpMode = -1;
    /**
     * Parameters parsed from framed or comma-separated input; when it is null or empty,
     * getStringParam searches the raw request text instead.
     */
    HashMap<String, String> params = null;
    /**
     * Text received but not yet consumed as a command; it carries a partly received command across
     * reads.
     */
    String buffer = "";
    /**
     * First and second argument values, echoed in shortened form in every reply by the formatReply
     * methods.
     */
    String param1 = "";
    String param2 = "";
    /**
     * Text of the command being handled; the framed and comma parsers consume it as they read, so
     * after parsing it no longer holds the whole command.
     */
    String request = "";
    /**
     * -1 undecided, 0 line or comma input, 1 BOFCOMMAND/EOFCOMMAND framing; reset after each
     * answer and by closeConnections.
     */
    int frameMode = -1;
    int functionMode = -1;
    /** A page of another site has spoken on this connection: its later commands are refused too. */
    boolean otherSite = false;
    /**
     * Counts getStringParam calls since dispatchCommand reset it, giving each argument its
     * positional fallback name paramN.
     */
    int paramCounter = 0;
    /**
     * Name of the command being run; it is also echoed in the XML, SOAP and JSON reply bodies.
     */
    String functionName = "";

    /**
     * Drops the message when there is no engine or when its level is above engine.logLevel.
     */
    void log(int level, String message) {
        if (engine == null || level > engine.logLevel)
            return;
        // Levels 0 and 1 are logged untagged while logLevel is 5 or less; every other message gets
        // the " [wpapi]" suffix, so level 1 under logLevel 6 is tagged as well.
        if (level < 2 && engine.logLevel <= 5)
            engine.putToLog(level, message);
        else
            engine.putToLog(level, message + " [wpapi]");
    }

    /**
     * Only stores the engine and copies the shared connect port into remotePort; no socket is
     * opened until openListeners or run.
     */
    public WpApiServer(ConfigStore engine) {
        this.engine = engine;
        lastActivity = ConfigStore.currentTime();
        remotePort = ConfigStore.wpApiConnectPort;
        log(5, "EVENT, wpapiconnectport set to g0 " + ConfigStore.intToString(ConfigStore.wpApiConnectPort) + " " + ConfigStore.intToString(remotePort));
    }

    /**
     * The address the API listeners bind: the loopback one, so no other host drives the phone,
     * unless wpapiconnecttoaddress names a controller on another host (null: all addresses).
     */
    static InetAddress listenAddress(ConfigStore engine) {
        try {
            // The host part of the normalized controller address is resolved and isLoopbackAddress
            // is tested on the result, so a name such as localhost counts as loopback too.
            if (engine.wpApiConnectAddress.length() > 0
                    && !InetAddress.getByName(engine.getHostFromAddress(engine.normalizeAddress(engine.wpApiConnectAddress), 8445)).isLoopbackAddress())
                return null;
        } catch (Throwable e) {
        }
        // Also reached when resolving throws, so a controller name that cannot be resolved keeps
        // the listeners on loopback.
        return InetAddress.getLoopbackAddress();
    }

    /**
     * Tries each channel in a fixed order, UDP, then TLS, then plain TCP, then an outgoing
     * connection, and each later step runs only while mode is still 0, so the first that succeeds
     * wins. For example, with both a UDP and a TCP port set and the UDP bind working, no TCP
     * listener opens. Returns true and signals START,api once a channel is up; otherwise
     * everything is closed and false is returned.
     */
    public boolean openListeners() {
        try {
            stopRequested = false;
            mode = 0;
            lastActivity = ConfigStore.currentTime();
            if (ConfigStore.wpApiUdpPort > 1) {

                try {
                    // Created unbound so that SO_REUSEADDR can be set before bind, which is when
                    // that option takes effect.
                    udpSocket = new DatagramSocket(null);
                    udpSocket.setReuseAddress(true);
                    // A null address from listenAddress makes InetSocketAddress use the wildcard
                    // address, so the socket then listens on every local interface.
                    udpSocket.bind(new InetSocketAddress(listenAddress(engine), ConfigStore.wpApiUdpPort));

                    mode = 3;
                    log(5, "EVENT,wpapi udp listen on " + ConfigStore.intToString(ConfigStore.wpApiUdpPort));

                    log(5, "EVENT, wpapiconnectport get at gx " + ConfigStore.intToString(ConfigStore.wpApiConnectPort) + " " + ConfigStore.intToString(remotePort));

                    // The reply target starts as the configured controller when one is set; run
                    // later replaces it with the sender of any datagram that comes from another
                    // address or port.
                    if (engine.wpApiConnectAddress.length() > 0) {
                        remoteAddress = engine.getHostFromAddress(engine.normalizeAddress(engine.wpApiConnectAddress), 8445);
                        remotePort = engine.getPortFromAddress(engine.wpApiConnectAddress, ConfigStore.wpApiConnectPort);
                        log(5, "EVENT, wpapiconnectport set to g1 " + ConfigStore.intToString(ConfigStore.wpApiConnectPort) + " " + ConfigStore.intToString(remotePort));
                    }
                    if (remoteAddress.length() < 1 || engine.isValidAddress(remoteAddress) != true)
                        remoteAddress = "127.0.0.1";
                    // Ports 0 to 2 count as unset and take the shared default.
                    if (remotePort < 3) {
                        remotePort = ConfigStore.wpApiConnectPort;
                        log(5, "EVENT, wpapiconnectport set to g2 " + ConfigStore.intToString(ConfigStore.wpApiConnectPort) + " " + ConfigStore.intToString(remotePort));
                    }
                    // Writes the chosen port back to the static field, so every other reader of
                    // ConfigStore.wpApiConnectPort, later instances of this class included, sees
                    // the UDP reply port.
                    ConfigStore.wpApiConnectPort = remotePort;
                    log(5, "EVENT, wpapiconnectport set to g4 " + ConfigStore.intToString(ConfigStore.wpApiConnectPort) + " " + ConfigStore.intToString(remotePort));

                } catch (Throwable e) {
                    // A failed bind leaves mode at 0, so the TLS and TCP steps below still get
                    // their chance.
                    udpSocket = null;
                    engine.logException(4, "(wpapi) udp listen", e);
                }
            }

            // Skipped once UDP is up; the default SSL server factory takes its keys from the JVM's
            // default SSL settings, and a null bind address from listenAddress means all
            // interfaces, with a backlog of 50.
            if (ConfigStore.wpApiTlsPort > 1 && mode < 1) {
                try {
                    ServerSocketFactory sslServerSocketFactory = SSLServerSocketFactory.getDefault();
                    serverSocket = sslServerSocketFactory.createServerSocket(ConfigStore.wpApiTlsPort, 50, listenAddress(engine));

                    // TLS and plain TCP share mode 2, since run treats both as sockets that accept
                    // stream clients.
                    mode = 2;
                    log(5, "EVENT,wpapi tls listen on " + ConfigStore.intToString(ConfigStore.wpApiTlsPort));
                } catch (Throwable e) {
                    serverSocket = null;
                    engine.logException(4, "(wpapi) tls listen", e);
                }
            }

            // Reached only when TLS is off or failed, so TLS and plain TCP are never both
            // listening.
            if (ConfigStore.wpApiTcpPort > 1 && mode < 1) {

                try {
                    serverSocket = new ServerSocket(ConfigStore.wpApiTcpPort, 50, listenAddress(engine));

                    mode = 2;
                    log(5, "EVENT,wpapi tcp listen on " + ConfigStore.intToString(ConfigStore.wpApiTcpPort));
                } catch (Throwable e) {
                    serverSocket = null;
                    engine.logException(4, "(wpapi) tcp listen", e);
                }
            }

            // The outgoing mode needs an address longer than two characters; connect is given no
            // timeout, so openListeners waits until the controller answers or the connect fails.
            if (engine.wpApiConnectAddress.length() > 2 && mode < 1) {

                try {
                    String remoteHost = engine.getHostFromAddress(engine.normalizeAddress(engine.wpApiConnectAddress), 8445);
                    // The port comes from the address when it names one, otherwise from the shared
                    // ConfigStore.wpApiConnectPort.
                    int remoteConnectPort = engine.getPortFromAddress(engine.wpApiConnectAddress, ConfigStore.wpApiConnectPort);

                    connectSocket = new Socket();
                    connectSocket.connect(new InetSocketAddress(remoteHost, remoteConnectPort));
                    inputStream = connectSocket.getInputStream();
                    outputStream = connectSocket.getOutputStream();
                    mode = 1;
                    log(5, "EVENT,wpapi connected to  " + engine.wpApiConnectAddress);
                } catch (Throwable e) {
                    engine.logException(4, "(wpapi) connect " + engine.wpApiConnectAddress, e);
                }
            }

            // Any mode above 0 counts as started; stopRequested is cleared again so run does not
            // return at once.
            if (mode > 0) {
                log(3, "EVENT, wpapi started successfully " + ConfigStore.intToString(mode));
                stopRequested = false;
                engine.notifyEvent("START,api");
                return true;
            } else {
                log(2, "WARNING, failed to start wpapi " + ConfigStore.intToString(ConfigStore.wpApiTcpPort) + " " + engine.wpApiConnectAddress);
            }
        } catch (Throwable e) {
            engine.logException(4, "wpapi init", e);
        }

        // Reached both on plain failure and on an unexpected exception, so sockets opened before
        // the failure are closed before false is returned.
        closeAll();
        return false;
    }

    /**
     * Only sets flags: the loop in run checks stopRequested between passes, so a thread waiting in
     * accept, receive or read keeps waiting until that call returns or its socket is closed.
     * Setting mode to 0 makes sendBytes refuse at once.
     */
    public void requestStop() {
        stopRequested = true;
        mode = 0;
    }

    /**
     * Closes the per-connection sockets first, then the listening sockets, and resets mode so
     * openListeners can be run again.
     */
    public void closeAll() {
        closeConnections();
        if (udpSocket != null)
            try {
                udpSocket.close();
            } catch (Throwable e) {
            }
        if (serverSocket != null)
            try {
                serverSocket.close();
            } catch (Throwable e) {
            }
        serverSocket = null;
        udpSocket = null;
        mode = 0;
    }

    /**
     * Resets the per-connection parsing state together with the sockets, so a new client never
     * inherits a half-read command or the otherSite refusal of the previous one. The UDP and
     * listening sockets stay open, which lets run keep accepting or receiving after a failure.
     * Each close has its own catch, so one failing stream does not keep the others open.
     */
    public void closeConnections() {
        try {
            bufferLength = 0;
            buffer = "";
            frameMode = -1;
            otherSite = false;
            if (outputStream != null)
                try {
                    outputStream.close();
                } catch (Throwable e) {
                }
            if (inputStream != null)
                try {
                    inputStream.close();
                } catch (Throwable e) {
                }
            if (clientSocket != null)
                try {
                    clientSocket.close();
                } catch (Throwable e) {
                }
            if (connectSocket != null)
                try {
                    connectSocket.close();
                } catch (Throwable e) {
                }
        } catch (Throwable e) {
        }
        try {
            outputStream = null;
            inputStream = null;
            clientSocket = null;
            connectSocket = null;
        } catch (Throwable e) {
        }
    }

    /**
     * Refuses when no channel is up, a stop was requested, or there is nothing to send.
     */
    public boolean sendBytes(byte[] sndBuf, int len) {
        try {
            if (mode < 1 || stopRequested)
                return false;
            if (len < 1 || sndBuf == null)
                return false;
            // In UDP mode the whole array goes out as one datagram to the current reply target,
            // sized by sndBuf.length rather than len; sendString passes the full length, so the
            // two agree there. If the send throws, control falls to the stream check below, where
            // outputStream is null in UDP mode, so false is returned.
            if (mode == 3 && udpSocket != null && remotePort > 2) {
                try {
                    DatagramPacket sndDgram = new DatagramPacket(sndBuf, sndBuf.length, InetAddress.getByName(remoteAddress), remotePort);
                    udpSocket.send(sndDgram);
                    return true;
                } catch (Throwable e) {
                    log(3, "ERROR on wpapi send c " + e.toString());
                }
            }
            // Stream modes write to whichever socket run or openListeners last set up; a null
            // stream means no client is connected yet.
            if (outputStream == null)
                return false;
            outputStream.write(sndBuf, 0, len);
            return true;
        } catch (Throwable e) {
            log(3, "ERROR on wpapi send b " + e.toString());
        }
        return false;
    }

    /**
     * Converts the text with ConfigStore.stringToBytes and sends every byte; any error is logged
     * and gives false.
     */
    public boolean sendString(String message) {
        try {
            byte[] sndBuf = ConfigStore.stringToBytes(message);
            return sendBytes(sndBuf, sndBuf.length);
        } catch (Throwable e) {
            log(3, "ERROR on wpapi send a " + e.toString());
        }
        return false;
    }

    /**
     * Opens a channel itself when none is up, so a caller may either call openListeners first to
     * check the result or just start the thread. It then loops until stopRequested, each pass
     * receiving one datagram or doing one stream read and handing the text to processReceived. A
     * failure inside a pass closes only the client connection and pauses one second, so the
     * listeners outlive bad clients; closeAll runs when the loop ends.
     */
    @Override
    public void run() {
        try {
            if (stopRequested)
                return;

            lastActivity = ConfigStore.currentTime();
            engine.registerThread("wpapi");
            Environment.initThread();

            if (mode < 1)
                openListeners();
            if (mode < 1)
                return;

            // Reads use at most bufferSize bytes of receiveBuffer; the extra 1024 bytes lie beyond
            // any length used here.
            int bufferSize = 40000;
            byte[] receiveBuffer = new byte[bufferSize + 1024];
            int readLen = 0;
            int spare = 0;
            bufferLength = 0;
            buffer = "";
            lastActivity = 0;

            while (!stopRequested) {
                try {
                    if (mode == 3) {
                        // The packet may fill at most bufferSize bytes; DatagramSocket cuts longer
                        // datagrams to that length.
                        DatagramPacket rcvDgram = new DatagramPacket(receiveBuffer, bufferSize);

                        udpSocket.receive(rcvDgram);

                        if (rcvDgram == null) {
                            ConfigStore.sleepMillis(1L);
                            continue;
                        }
                        // Lengths outside 1 to bufferSize + 2 are skipped after a 1 ms pause, so
                        // an empty datagram never reaches processReceived.
                        if (rcvDgram.getLength() > bufferSize + 2) {
                            ConfigStore.sleepMillis(1L);
                            continue;
                        }
                        if (rcvDgram.getLength() < 1) {
                            ConfigStore.sleepMillis(1L);
                            continue;
                        }

                        String senderAddress = engine.addressToString(rcvDgram.getAddress());
                        int senderPort = rcvDgram.getPort();
                        if (senderPort > 2 && senderAddress.length() > 0 && (senderPort != remotePort || senderAddress.equals(remoteAddress) == false)) {
                            if (engine.isValidAddress(senderAddress) == true) {
                                remoteAddress = senderAddress;
                                remotePort = senderPort;
                                ConfigStore.wpApiConnectPort = remotePort;
                                log(5, "EVENT, wpapiconnectport set to f " + ConfigStore.intToString(ConfigStore.wpApiConnectPort));
                                log(5, "EVENT,wpapi remote address set to " + remoteAddress + ":" + ConfigStore.intToString(remotePort));
                            }
                        }

                        // Each datagram is treated as complete (isUDP true), so neither
                        // waitsForMore nor processCommand waits for a line end; the continue skips
                        // the stream read below.
                        processReceived(true, ConfigStore.bytesToString(rcvDgram.getData(), 0, rcvDgram.getLength()));

                        continue;
                    } else if (mode == 2) {
                        // An existing client is checked first; isConnected stays true once a
                        // socket has connected, so a peer that hung up is found by the read
                        // returning -1 further down, and the closeConnections made there clears
                        // clientSocket.
                        if (clientSocket != null) {
                            if (clientSocket.isConnected() != true || outputStream == null || inputStream == null) {
                                log(5, "EVENT,wpapi disconnect detected");
                                closeConnections();
                                ConfigStore.sleepMillis(1000L);
                                continue;
                            }
                        }
                        // accept blocks until a client arrives; only one client is served at a
                        // time, and others wait in the backlog until this one is closed.
                        if (clientSocket == null) {
                            clientSocket = serverSocket.accept();
                            if (clientSocket == null) {
                                ConfigStore.sleepMillis(1000L);
                                continue;
                            }
                        }
                        // The streams are fetched again on each pass and bufferLength is zeroed,
                        // so every read starts at offset 0.
                        bufferLength = 0;
                        inputStream = clientSocket.getInputStream();
                        outputStream = clientSocket.getOutputStream();

                        if (clientSocket == null || outputStream == null || inputStream == null) {
                            closeConnections();
                            ConfigStore.sleepMillis(1000L);
                            continue;
                        }
                        // Reached on every pass of this branch, before each read, and not only
                        // after a new accept.
                        log(5, "EVENT,wpapi client connected from " + clientSocket.getRemoteSocketAddress().toString());
                    } else {
                        // Outgoing mode: when the connection is missing or closeConnections
                        // dropped it, waits one second and dials the controller again, taking host
                        // and port afresh from wpApiConnectAddress; a refused connect throws into
                        // the catch below, which pauses another second.
                        if (connectSocket == null || connectSocket.isConnected() != true || outputStream == null || inputStream == null) {
                            ConfigStore.sleepMillis(1000L);
                            bufferLength = 0;
                            log(5, "EVENT,wpapi client reconnecting to " + engine.wpApiConnectAddress);
                            closeConnections();
                            String remoteHost = engine.getHostFromAddress(engine.normalizeAddress(engine.wpApiConnectAddress), 8445);
                            int remoteConnectPort = engine.getPortFromAddress(engine.wpApiConnectAddress, ConfigStore.wpApiConnectPort);
                            connectSocket = new Socket();
                            connectSocket.connect(new InetSocketAddress(remoteHost, remoteConnectPort));
                            inputStream = connectSocket.getInputStream();
                            outputStream = connectSocket.getOutputStream();

                            if (connectSocket == null || connectSocket.isConnected() != true || outputStream == null || inputStream == null) {
                                ConfigStore.sleepMillis(3000L);
                                closeConnections();
                                continue;
                            }
                        }
                    }

                    // bytes kept free at the end of the receive buffer
                    spare = 20;
                    // With bufferLength 0 the read may fill 40000 - 20 - 0 = 39980 bytes; were
                    // bufferLength ever 39970, the free room of 10 would be under spare and the
                    // offset would restart at 0. Since processReceived zeroes bufferLength after
                    // each read, commands split across reads are joined in the string buffer, not
                    // in this array.
                    if ((bufferSize - spare - bufferLength) < spare) {
                        bufferLength = 0;
                    }
                    readLen = inputStream.read(receiveBuffer, bufferLength, bufferSize - spare - bufferLength);
                    // -1 means the peer closed its side; closing here clears clientSocket or
                    // connectSocket, so the next pass accepts a new client or reconnects.
                    if (readLen == -1) {
                        log(5, "EVENT,wpapi disconnect detected");
                        closeConnections();
                        ConfigStore.sleepMillis(1000L);
                        continue;
                    }
                    // These clamps keep bufferLength + readLen within bufferSize; anything still
                    // out of range, or a read of zero bytes, is dropped and the loop reads again.
                    if (readLen > bufferSize && readLen < bufferSize + 400) {
                        readLen = bufferSize - spare;
                    }
                    if (bufferLength + readLen > bufferSize) {
                        readLen = bufferSize - spare - bufferLength;
                    }
                    if (readLen < 1 || readLen > bufferSize || (bufferLength + readLen) > bufferSize) {
                        log(5, "EVENT,readlen problem " + ConfigStore.intToString(readLen) + " " + ConfigStore.intToString(bufferLength));
                        bufferLength = 0;
                        continue;
                    }
                    // Converts the bytes from offset 0 through the end of this read with
                    // ConfigStore.bytesToString and passes them on as stream input (isUDP false).
                    processReceived(false, ConfigStore.bytesToString(receiveBuffer, 0, bufferLength + readLen));
                } catch (Throwable e) {
                    // Any failure in a pass, an accept or connect that throws included, drops
                    // pending text and the client connection, then pauses one second so a
                    // repeating error does not spin the loop.
                    engine.logException(4, "(wpapi) runInner", e);
                    bufferLength = 0;
                    buffer = "";
                    closeConnections();
                    ConfigStore.sleepMillis(1000L);
                }
            }
        } catch (Throwable e) {
            engine.logException(4, "(wpapi) runExtern", e);
        }
        closeAll();
    }

    /**
     * Appends the new text to buffer, then runs processCommand again only while it reports
     * leftover text after a command, at most ten times per call. Three framed commands arriving in
     * one read, for example, are answered in three passes; an eleventh command in a single read
     * stays in buffer until more data arrives.
     */
    void processReceived(boolean isUDP, String received) {
        try {
            // The read has been fully copied into text, so the byte offset is no longer needed and
            // the next read starts at 0.
            bufferLength = 0;
            if (received.length() < 1)
                return;
            buffer = buffer + received;

            // Trace levels: below 5 nothing is logged, at 5 everything except the frequent
            // API_Poll and API_HTTPKeepAlive traffic, at 6 or more everything.
            if (engine.traceLevel < 5)
            /* do nothing */;
            else if (engine.traceLevel >= 6 || (received.indexOf("API_Poll") < 0 && received.indexOf("API_HTTPKeepAlive") < 0))
                log(6, "EVENT,wpapi receivedin (" + ConfigStore.intToString(received.length()) + ") " + received);

            // An incomplete command stays in buffer to be completed by the next read.
            if (waitsForMore(isUDP)) {
                if (engine.traceLevel >= 5)
                    log(5, "EVENT,wpapi wait for more " + buffer);
                return;
            }

            for (int x = 0; x < 10; x++) {
                if (processCommand(isUDP) == false)
                    break;
                // Stops once buffer is used up; otherwise the next pass works on the text left
                // after the previous EOFCOMMAND.
                if (buffer == null || buffer.length() < 1)
                    break;
            }
        } catch (Throwable e) {
            bufferLength = 0;
            engine.logException(4, "(wpapi) ProcessReceived", e);
        }
    }

    /**
     * Looks paramName up in the raw request when no params map was built, as for HTTP requests,
     * trying one syntax after another and keeping the first non-empty match: XML element, JSON
     * string, query pieces ending at & or a space, an HTML input's value, name=value up to &, a
     * line end or a space, and header-style name: value. Because the first hit wins, moving a
     * pattern changes which of several spellings a client may use.
     */
    String getParam(String paramName) {
        String value = "";
        try {
            // Only the name is lowercased; the request text is searched as it stands.
            paramName = paramName.trim().toLowerCase();
            if (paramName.length() < 1)
                return value;

            if (value.length() < 1)
                value = engine.getBetween(request, "<" + paramName + ">", "</" + paramName + ">", false);
            if (value.length() < 1)
                value = engine.getBetween(request, paramName + ">", "<", false);
            if (value.length() < 1)
                value = engine.getBetween(request, "\"" + paramName + "\":\"", "\"", false);
            if (value.length() < 1)
                value = engine.getBetween(request, "&" + paramName + "=", "&", false);
            if (value.length() < 1)
                value = engine.getBetween(request, "/" + paramName + "=", "&", false);
            if (value.length() < 1)
                value = engine.getBetween(request, "?" + paramName + "=", "&", false);
            if (value.length() < 1)
                value = engine.getBetween(request, "&" + paramName + "=", " ", false);
            if (value.length() < 1)
                value = engine.getBetween(request, "name=\"" + paramName + "\" value=\"", "\"", false);
            if (value.length() < 1)
                value = engine.getBetween(request, paramName + "=", "&", false);
            if (value.length() < 1)
                value = engine.getBetween(request, paramName + "=", "\r", false);
            if (value.length() < 1)
                value = engine.getBetween(request, paramName + ":", "\r", false);
            if (value.length() < 1)
                value = engine.getBetween(request, "?" + paramName + "=", " ", false);
            if (value.length() < 1)
                value = engine.getBetween(request, "/" + paramName + "=", " ", false);
            if (value.length() < 1)
                value = engine.getBetween(request, paramName + "=", " ", false);
            if (value.length() < 1)
                value = engine.getBetween(request, paramName + ":", " ", false);
            // Appending \r lets a name=value at the very end of the text, with nothing after it,
            // still be found.
            if (value.length() < 1)
                value = engine.getBetween(request + "\r", paramName + "=", "\r", false);

            // A value read up to the line end of a request line, such as "API_Poll HTTP/1.1", is
            // cut to "API_Poll".
            if (value.indexOf(" HTTP/") >= 0)
                value = value.substring(0, value.indexOf(" HTTP/"));
            // The literal token CRLF stands for a line break, so values can carry one inside
            // single-line syntaxes.
            if (value.indexOf("CRLF") >= 0)
                value = engine.replaceText(value, "CRLF", "\r\n", true);

            // One pair of surrounding double quotes, then one pair of single quotes, is removed;
            // "\"abc\"" becomes abc.
            value = value.trim();
            if (value.length() > 1 && value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"') {
                value = value.substring(1, value.length() - 1).trim();
            }
            if (value.length() > 1 && value.charAt(0) == '\'' && value.charAt(value.length() - 1) == '\'') {
                value = value.substring(1, value.length() - 1).trim();
            }
            // The semicolon is removed after the quote tests, so 'x'; ends as 'x' with its quotes
            // kept, while abc; becomes abc.
            if (value.length() > 0 && value.charAt(value.length() - 1) == ';') {
                value = value.substring(0, value.length() - 1).trim();
            }

            // URL decoding turns %XX sequences into UTF-8 text and + into a space; a malformed %
            // sequence throws, and the catch returns the value as it stood before decoding.
            value = URLDecoder.decode(value, "UTF-8");
        } catch (Throwable e) {
            bufferLength = 0;
            engine.logException(4, "(wpapi) GetParamEx", e);
        }
        return value;
    }

    /**
     * Every call advances paramCounter, which gives each argument a positional fallback: the Nth
     * call since dispatchCommand reset the counter also looks for paramN. dispatchCommand asks for
     * function first, which falls back to param1, so a command's first argument falls back to
     * param2 and its second to param3, matching the names the framed and comma parsers give
     * unnamed lines. getIntParam and getBoolParam go through here too, so the order in which a
     * call's arguments are fetched fixes their positions.
     */
    String getStringParam(String paramName, String defaultValue) {
        String value = "";
        paramCounter++;

        if (paramName == null)
            paramName = "";
        paramName = paramName.trim();

        // A filled params map is the only source for framed and comma input; otherwise the raw
        // request text is searched with getParam.
        if (params != null && params.isEmpty() == false) {
            if (paramName.length() > 0)
                value = params.get(paramName);
            if (value == null || value.length() < 1)
                value = params.get("param" + ConfigStore.intToString(paramCounter));
        } else {
            if (paramName.length() > 0)
                value = getParam(paramName);
            if (value == null || value.length() < 1)
                value = getParam("param" + ConfigStore.intToString(paramCounter));
        }
        // A missing or empty value returns defaultValue before any trimming or unquoting.
        if (value == null || value.length() < 1) {
            return defaultValue;
        }

        value = value.trim();
        if (value.length() > 1 && value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"') {
            value = value.substring(1, value.length() - 1).trim();
        }
        if (value.length() > 1 && value.charAt(0) == '\'' && value.charAt(value.length() - 1) == '\'') {
            value = value.substring(1, value.length() - 1).trim();
        }
        // A value made only of quotes, such as "\"\"", is empty after unquoting and also returns
        // defaultValue.
        if (value == null || value.length() < 1)
            return defaultValue;

        // engine.processParamValue gets the last word on the value, with defaultValue passed
        // along.
        return engine.processParamValue(value, defaultValue);
    }

    /**
     * Asks with an empty default, so a missing parameter reaches ConfigStore.parseInt as empty
     * text and defaultValue applies only as that method handles it.
     */
    int getIntParam(String paramName, int defaultValue) {
        return ConfigStore.parseInt(getStringParam(paramName, ""), defaultValue);
    }

    /**
     * Same as getIntParam: a missing parameter reaches engine.parseBool as empty text together
     * with defaultValue.
     */
    boolean getBoolParam(String paramName, boolean defaultValue) {
        return engine.parseBool(getStringParam(paramName, ""), defaultValue);
    }

    /**
     * Builds the reply line: the command, then param1 and param2 cut to 100 characters and at
     * their first carriage return, then the result, with the marker words as the only separators.
     * Command API_Call, param1 1, param2 bob and result OK give
     * APIREQUEST:API_CallRPARAM1:1RPARAM2:bobAPIRESULT:OK.
     */
    String formatReply(String command, String result) {
        String reply = "";
        if (reply.length() < 1) {
            String param1L = param1;
            if (param1L.length() > 100) param1L = param1.substring(0, 100);
            if (param1L.indexOf(13) >= 0) param1L = param1L.substring(0, param1L.indexOf(13));
            String param2L = param2;
            if (param2L.length() > 100) param2L = param2.substring(0, 100);
            if (param2L.indexOf(13) >= 0) param2L = param2L.substring(0, param2L.indexOf(13));
            reply = "APIREQUEST:" + command + "RPARAM1:" + param1L + "RPARAM2:" + param2L + "APIRESULT:" + result;
        }
        return reply;
    }

    /**
     * Same layout with true or false as the result; param1 is cut to 120 characters only when it
     * is longer than 140, so 130 characters pass whole.
     */
    String formatReplyBool(String command, boolean result) {
        String reply = "";
        if (reply.length() < 1) {
            String param1L = param1;
            if (param1L.length() > 140) param1L = param1.substring(0, 120);
            if (param1L.indexOf(13) >= 0) param1L = param1L.substring(0, param1L.indexOf(13));
            String param2L = param2;
            if (param2L.length() > 100) param2L = param2.substring(0, 100);
            if (param2L.indexOf(13) >= 0) param2L = param2L.substring(0, param2L.indexOf(13));
            if (result == false)
                reply = "APIREQUEST:" + command + "RPARAM1:" + param1L + "RPARAM2:" + param2L + "APIRESULT:false";
            else
                reply = "APIREQUEST:" + command + "RPARAM1:" + param1L + "RPARAM2:" + param2L + "APIRESULT:true";
        }
        return reply;
    }

    /**
     * Same layout with the number written by ConfigStore.intToString, and the same 140/120 rule
     * for param1.
     */
    String formatReplyInt(String command, int result) {
        String reply = "";
        if (reply.length() < 1) {
            String param1L = param1;
            if (param1L.length() > 140) param1L = param1.substring(0, 120);
            if (param1L.indexOf(13) >= 0) param1L = param1L.substring(0, param1L.indexOf(13));
            String param2L = param2;
            if (param2L.length() > 100) param2L = param2.substring(0, 100);
            if (param2L.indexOf(13) >= 0) param2L = param2L.substring(0, param2L.indexOf(13));
            reply = "APIREQUEST:" + command + "RPARAM1:" + param1L + "RPARAM2:" + param2L + "APIRESULT:" + ConfigStore.intToString(result);
        }
        return reply;
    }

    /**
     * A browser's request from a page of another site: its Origin names no host of this machine's
     * loopback, or its Sec-Fetch-Site says cross-site. Other clients send neither header.
     */
    boolean fromOtherSite(String lcrequest) {
        // The header is looked up in the lowercased request, so its name matches in any letter
        // case; it must follow a newline, which holds for every header after the request line.
        String origin = engine.getBetween(lcrequest, "\norigin:", "\r", false).trim();
        String host = origin.replaceFirst("^[a-z]+://", "").replaceFirst("(:[0-9]+)?/?$", "");
        return lcrequest.indexOf("\nsec-fetch-site: cross-site") >= 0
                || (origin.length() > 0 && !host.equals("localhost") && !host.equals("127.0.0.1") && !host.equals("[::1]"));
    }

    /** The text as it stands inside an XML element. */
    static String xmlText(String s) {
        // & is replaced first so that the ampersands of the entities added next are not escaped
        // again; a<b becomes a&lt;b, not a&amp;lt;b.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    /** The text as it stands inside a JSON string. */
    static String jsonText(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray())
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return b.toString();
    }

    /** Nothing but blank, or a short TCP request whose line hasn't ended: more must come first. */
    boolean waitsForMore(boolean isUDP) {
        // Over TCP, API_Po (6 characters, no CRLF) waits, while API_Poll with CRLF, or any text of
        // 10 or more characters, goes on; a UDP datagram is held only when it is blank.
        return buffer.trim().length() < 1 || (buffer.length() < 10 && isUDP != true && buffer.indexOf("\r\n") < 0);
    }

    // returns true when more buffered data follows the processed command
    boolean processCommand(boolean isUDP) {
        // Cuts one command from buffer into request, parses and answers it, and sends the reply
        // itself. A false return without a reply means more input is needed; checkPos records the
        // last stage reached, so the exception log shows where handling stopped.
        int checkPos = 0;
        boolean moreFollows = false;
        try {
            checkPos = 1;
            if (waitsForMore(isUDP)) {
                if (engine.traceLevel >= 5)
                    log(5, "EVENT,wpapi wait for moreb " + buffer);
                return false;
            }
            // Decided from what is buffered: 1 when BOFCOMMAND is present, or BOFLINE together
            // with API_; 0 for other text containing API_, or text over 250 characters without it;
            // it stays -1 while shorter text has neither, as with a 40-character line lacking
            // API_.
            if (frameMode < 0) {
                checkPos = 2;
                if (buffer.indexOf("BOFCOMMAND") >= 0)
                    frameMode = 1;
                else if (buffer.indexOf("API_") < 0) {
                    if (buffer.length() > 250) frameMode = 0;
                } else if (buffer.indexOf("BOFLINE") >= 0)
                    frameMode = 1;
                else
                    frameMode = 0;
            }
            if (functionMode < 0) {
                checkPos = 3;
                if (buffer.indexOf("function=") >= 0)
                    functionMode = 1;
                else if (buffer.indexOf("API_") < 0) {
                    if (buffer.length() > 250) functionMode = 0;
                } else if (buffer.indexOf("function=") >= 0)
                    functionMode = 1;
                else
                    functionMode = 0;
            }

            checkPos = 4;
            // Recomputed for every command, since one connection may carry both HTTP requests and
            // plain lines.
            if (buffer.indexOf("GET ") == 0)
                httpMode = 1;
            else if (buffer.indexOf("POST ") == 0)
                httpMode = 1;
            else if (buffer.indexOf("PUT ") == 0)
                httpMode = 1;
            else
                httpMode = 0;
            if (httpMode > 0 && buffer.indexOf("HTTP/1.0") >= 0)
                httpMode = 2;

            checkPos = 5;
            int eofPos = buffer.indexOf("EOFCOMMAND");
            // Without EOFCOMMAND the whole buffer becomes one request once it looks complete:
            // framed input waits for the marker, TCP input for a CRLF, and HTTP for the blank line
            // that ends the headers. Body bytes arriving in a later read are not joined to this
            // request.
            if (eofPos < 0) {
                checkPos = 6;
                if (frameMode > 0) {
                    if (engine.traceLevel >= 5)
                        log(5, "EVENT,wpapi wait for EOFCOMMAND " + buffer);
                    return false;
                }
                if (buffer.indexOf("\r\n") < 0 && isUDP != true) {
                    if (engine.traceLevel >= 5)
                        log(5, "EVENT,wpapi wait for eol " + buffer);
                    return false;
                }
                if (httpMode > 0) {
                    if (buffer.indexOf("\r\n\r\n") < 0) {
                        if (engine.traceLevel >= 5)
                            log(5, "EVENT,wpapi wait for http eol " + buffer);
                        return false;
                    }
                }

                request = buffer;
                buffer = "";
            } else {
                checkPos = 7;
                frameMode = 1;
                // With the marker, the request runs through its 10 characters and the rest stays
                // buffered. BOFCOMMAND, API_Poll, EOFCOMMAND and CRLF make 30 characters with
                // eofPos 18; 18 < 19, so the request is the first 28 characters, buffer keeps the
                // CRLF and moreFollows is true, and the next pass finds a blank buffer and stops.
                // With a single trailing character the whole buffer is taken instead.
                if (eofPos < buffer.length() - 11) {
                    request = buffer.substring(0, eofPos + 10);
                    buffer = buffer.substring(eofPos + 10);
                    moreFollows = true;
                } else {
                    request = buffer;
                    buffer = "";
                    moreFollows = false;
                }
            }

            checkPos = 8;
            // Cleared here, so the line parsers below always name their first unnamed line
            // function.
            functionName = "";
            if (engine.traceLevel < 5)
            /* do nothing */;
            else if (engine.traceLevel >= 6 || request.indexOf("API_Poll") < 0)
                log(6, "EVENT,wpapi process ext (" + ConfigStore.intToString(request.length()) + ") " + request);

            String answer = "";
            String answerX = "";
            int answerType = 0;
            // Lowercased before any decryption or unframing, so the Origin, Sec-Fetch-Site and
            // content-type checks below see the raw request.
            String lcrequest = request.toLowerCase();

            checkPos = 9;
            // A request naming crossdomain.xml after its first character, outside a framed
            // command, gets this fixed XML policy and never reaches dispatchCommand.
            if (request.indexOf("crossdomain.xml") > 0 && request.indexOf("BOFCOMMAND") < 0) {
                checkPos = 10;
                answerType = 1;
                answer += "<?xml version=\"1.0\"?>\r\n";
                answer += "<!DOCTYPE cross-domain-policy SYSTEM \"http://www.adobe.com/xml/dtds/cross-domain-policy.dtd\">\r\n";
                answer += "<cross-domain-policy>\r\n";
                answer += "<site-control permitted-cross-domain-policies=\"all\"/>\r\n";
                answer += "<allow-access-from domain=\"*\" secure=\"false\"/>\r\n";
                answer += "<allow-http-request-headers-from domain=\"*\" headers=\"*\" secure=\"false\"/>\r\n";
                answer += "</cross-domain-policy>\r\n";
                answer += "\r\n";
            }
            if (answer.length() < 1) {
                checkPos = 11;
                // Text beginning with encrypted__ is passed to engine.decryptString before framing
                // is looked at; the framed content is checked for the same prefix again once
                // unwrapped.
                if (request.indexOf("encrypted__") == 0) {
                    request = engine.decryptString(request);
                }

                // Framed input: the content between the markers is split into lines and stored in
                // params, which getStringParam then reads in place of the raw text.
                if (request.indexOf("BOFCOMMAND") >= 0 && request.indexOf("EOFCOMMAND") > 0) {
                    checkPos = 12;
                    request = engine.getBetween(request, "BOFCOMMAND", "EOFCOMMAND", false);
                    if (request.length() < 1) {
                        if (engine.traceLevel >= 5)
                            log(5, "EVENT,wpapi no command content " + request);
                        return false;
                    }

                    if (request.indexOf("encrypted__") == 0) {
                        request = engine.decryptString(request);
                    }

                    if (params == null)
                        params = new HashMap<>();
                    params.clear();

                    int paramCount = 0;
                    param1 = "";
                    param2 = "";
                    checkPos = 13;
                    int lineCounter = 0;
                    // EOFLINE is appended so a last line without its terminator still ends; each
                    // pass skips to the next BOFLINE and takes the text up to the following
                    // EOFLINE, for at most 100 lines.
                    request += "EOFLINE";
                    for (int x = 0; x < 100; x++) {
                        request = engine.substringAfter(request, "BOFLINE", false);
                        if (request.length() < 1) break;

                        String line = engine.substringBefore(request, "EOFLINE", false);

                        if (line.length() > 0) {
                            lineCounter++;

                            String parName = "";
                            String value = "";
                            // A line without = is positional: the first becomes function and the
                            // Nth becomes paramN. A line with = splits at its first =, so values
                            // may hold further = signs. Lines API_Call, 1, bob give
                            // function=API_Call, param2=1, param3=bob, and dispatchCommand then
                            // reads line from param2 and peer from param3; a repeated name keeps
                            // its last value.
                            if (line.indexOf("=") < 0) {
                                if (lineCounter == 1 && (functionName == null || functionName.length() < 1))
                                    parName = "function";
                                else
                                    parName = "param" + ConfigStore.intToString(lineCounter);
                                value = line;
                            } else {
                                parName = engine.substringBefore(line, "=", false).trim();
                                value = engine.substringAfter(line, "=", false).trim();
                            }

                            if (parName.length() > 0) {
                                paramCount++;
                                params.put(parName, value);

                                // The second and third entries stored, cut to 100 characters,
                                // become the echoed param1 and param2; the first entry is normally
                                // the function.
                                if (paramCount == 2) {
                                    param1 = value;
                                    if (param1.length() > 100) param1 = param1.substring(0, 100);
                                } else if (paramCount == 3) {
                                    param2 = value;
                                    if (param2.length() > 100) param2 = param2.substring(0, 100);
                                }
                            }
                        }
                    }

                    if (params.isEmpty() && engine.traceLevel >= 5)
                        log(5, "EVENT,wpapi no command content b " + request);
                } else if (frameMode == 0 && httpMode == 0) {
                    checkPos = 14;
                    if (request.indexOf("encrypted__") == 0) {
                        request = engine.decryptString(request);
                    }

                    if (params == null)
                        params = new HashMap<>();
                    params.clear();

                    int paramCount = 0;
                    param1 = "";
                    param2 = "";
                    int lineCounter = 0;
                    // The appended comma ends the last field; each pass takes the text before the
                    // next comma, for at most 100 fields.
                    request += ",";
                    for (int x = 0; x < 100; x++) {
                        if (request.length() < 1) break;

                        String line = engine.substringBefore(request, ",", false);
                        request = engine.substringAfter(request, ",", false);

                        if (line.length() > 0) {
                            lineCounter++;

                            String parName = "";
                            String value = "";
                            if (line.indexOf("=") < 0) {
                                if (lineCounter == 1 && (functionName == null || functionName.length() < 1))
                                    parName = "function";
                                else
                                    parName = "param" + ConfigStore.intToString(lineCounter);
                                value = line;
                            } else {
                                parName = engine.substringBefore(line, "=", false).trim();
                                value = engine.substringAfter(line, "=", false).trim();
                            }

                            if (parName.length() > 0) {
                                paramCount++;

                                if (value.indexOf("CRLF") >= 0) {
                                    value = engine.replaceText(value, "CRLF", "\r\n", true);
                                }

                                params.put(parName, value);
                                if (paramCount == 2) {
                                    param1 = value;
                                    if (param1.length() > 100) param1 = param1.substring(0, 100);
                                }
                            }
                        }
                    }
                    if (params.isEmpty() && engine.traceLevel >= 5)
                        log(5, "EVENT,wpapi no command content b " + request);
                } else if (params != null) {
                    params.clear();
                    param1 = "";
                    param2 = "";
                }

                // Once one request on this connection comes from a page of another site, every
                // later command is refused without calling dispatchCommand until closeConnections
                // clears the flag.
                otherSite = otherSite || fromOtherSite(lcrequest);
                answer = otherSite ? "ERROR: request from a page of another site refused" : dispatchCommand();
            }

            checkPos = 15;
            if (answer == null) {
                answer = "";
            }

            // Status 499 marks an empty answer or one starting with ERROR; it appears only as the
            // code inside XML, SOAP and JSON bodies, while the HTTP status line below always says
            // 200.
            String plainAnswer = answer;
            int httpdStatus = 200;
            if (answer.length() < 1) httpdStatus = 499;
            else if (answer.indexOf("ERROR") == 0) httpdStatus = 499;

            checkPos = 16;
            // Answers that are already formatted, the policy XML, are left as they are. Otherwise
            // the raw request picks the wrapping and the first matching test wins: SOAP when it
            // mentions soap+xml or soapaction and has tags, plain XML for /xml with tags or for
            // rdf markup, JSON for /json with a brace, a colon and quotes. Anything else goes out
            // as the bare reply line.
            if (answerType > 0) {
            } else {
                answerType = 0;
                if (answerType == 0) {
                    if (answerType == 0 && (lcrequest.indexOf("/soap+xml") >= 0 || lcrequest.indexOf("soapaction") >= 0) && lcrequest.indexOf("</") >= 0 && lcrequest.indexOf(">") >= 0) {
                        answerType = 3;
                        answerX += "<?xml version=\"1.0\"?>\r\n";
                        answerX += "<soap:Envelope\r\n";
                        answerX += "xmlns:soap=\"http://www.w3.org/2001/12/soap-envelope\"\r\n";
                        answerX += "soap:encodingStyle=\"http://www.w3.org/2001/12/soap-encoding\">\r\n";
                        // The namespace is built from engine.ownDomain; answer and functionName
                        // pass through xmlText, so markup characters in them stay text.
                        answerX += "<soap:Body xmlns:m=\"http://www." + engine.ownDomain + "/mvapi\">\r\n";
                        answerX += "  <m:mvapianswer>\r\n";
                        answerX += "\t<m:code>" + ConfigStore.intToString(httpdStatus) + "</m:code>\r\n";
                        answerX += "\t<m:text>" + xmlText(answer) + "</m:text>\r\n";
                        answerX += "\t<m:frequest>" + xmlText(functionName) + "</m:frequest>\r\n";
                        answerX += "  </m:mvapianswer>\r\n";
                        answerX += "</soap:Body>\r\n";
                        answerX += "</soap:Envelope>\r\n";

                        answer = answerX;
                        answerX = "";
                    }
                    if (answerType == 0 && ((lcrequest.indexOf("/xml") >= 0 && lcrequest.indexOf("</") >= 0 && lcrequest.indexOf(">") >= 0) || (lcrequest.indexOf("</rdf:") >= 0 && lcrequest.indexOf(">") >= 0))) {
                        answerType = 1;
                        answerX += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n";
                        answerX += "<mvapianswer>\r\n";
                        answerX += "  <code>" + ConfigStore.intToString(httpdStatus) + "</code>\r\n";
                        answerX += "  <text>" + xmlText(answer) + "</text>\r\n";
                        answerX += "  <frequest>" + xmlText(functionName) + "</frequest>\r\n";
                        answerX += "</mvapianswer>\r\n";

                        answer = answerX;
                        answerX = "";
                    }
                    if (answerType == 0 && (lcrequest.indexOf("/json") >= 0) && lcrequest.indexOf("{") >= 0 && lcrequest.indexOf(":") >= 0 && lcrequest.indexOf("\"") >= 0) {
                        answerType = 2;
                        answerX += "{\r\n";
                        answerX += "  \"code\": " + ConfigStore.intToString(httpdStatus) + ",\r\n";
                        answerX += "  \"text\": \"" + jsonText(answer) + "\",\r\n";
                        answerX += "  \"frequest\": \"" + jsonText(functionName) + "\"\r\n";
                        answerX += "}\r\n";

                        answer = answerX;
                        answerX = "";
                    }
                }
            }

            checkPos = 17;
            // HTTP requests get a minimal response header: the version that matches httpMode, a
            // GMT date, CORS open to every origin, a content type from answerType and the byte
            // length of the body.
            if (httpMode > 0) {
                checkPos = 18;
                answerX = "";
                if (httpMode == 2)
                    answerX += "HTTP/1.0 200 OK\r\n";
                else
                    answerX += "HTTP/1.1 200 OK\r\n";
                answerX += "Server: Softphone\r\n";

                try {
                    String dateStr = "";
                    Calendar connTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                    // Locale.US keeps day and month names in English as HTTP dates use them; a
                    // formatting failure only leaves the Date header out.
                    SimpleDateFormat dateformat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
                    dateformat.setTimeZone(connTime.getTimeZone());
                    dateStr = dateformat.format(connTime.getTime());
                    answerX += "Date: " + dateStr + " GMT" + "\r\n";
                } catch (Throwable e) {
                }

                // This header lets any page read the reply; requests from pages of other sites
                // were already refused through otherSite before dispatch.
                answerX += "Access-Control-Allow-Origin: *\r\n";

                if (answerType == 1) {
                    answerX += "Content-Type: text/xml\r\n";
                } else if (answerType == 2) {
                    answerX += "Content-Type: application/json\r\n";
                } else if (answerType == 3) {
                    answerX += "Content-Type: application/soap+xml\r\n";
                } else {
                    answerX += "Content-Type: text/plain\r\n";
                }
                // The length counts the bytes from ConfigStore.stringToBytes, the same conversion
                // sendString uses, so non-ASCII characters are counted by their encoded size.
                answerX += "Content-Length: " + ConfigStore.intToString(ConfigStore.stringToBytes(answer).length) + "\r\n";
                answerX += "\r\n";
                answerX += answer;
                checkPos = 19;
                if (engine.traceLevel >= 6)
                    log(5, "EVENT,wpapi answer a: " + answerX);
                sendString(answerX);
            } else {
                checkPos = 20;
                if (engine.traceLevel >= 6)
                    log(5, "EVENT,wpapi answer b: " + plainAnswer);
                // Non-HTTP replies end with CRLF, so a client reading lines sees one reply per
                // line.
                sendString(answer + "\r\n");
            }

            // frameMode goes back to -1 so the next command is classified afresh from its own
            // text.
            frameMode = -1;
            return moreFollows;
        } catch (Throwable e) {
            // A failure drops all buffered text, including any commands queued after this one, and
            // no reply is sent.
            bufferLength = 0;
            buffer = "";
            engine.logException(4, "(wpapi) ProcessCommandExtern (" + ConfigStore.intToString(checkPos) + ")", e);
        }
        return false;
    }

    /**
     * Maps functionName to one method of engine.quariVia and wraps its result with the formatReply
     * variant for the result's type. Arguments are fetched left to right as written, so each
     * call's parameters take the positional fallback names param2, param3 and so on in that order.
     * Returns ERROR text when the phone object is missing, the name is empty or unknown, or the
     * call throws.
     */
    String dispatchCommand() {
        String data_data_string = "";
        int checkPos = 0;
        try {
            checkPos = 1;

            QuariVia phone = engine.quariVia;
            if (phone == null) {
                if (engine.traceLevel >= 5)
                    log(5, "WARNING,wpapi wp not initialized");
                return "ERROR: not initialized";
            }

            checkPos = 2;
            // Resets the positional counter so that function is the first lookup and falls back to
            // param1.
            paramCounter = 0;
            functionName = getStringParam("function", "");
            if (functionName.length() < 1) {
                if (engine.traceLevel >= 5)
                    log(5, "WARNING,wpapi no function name");
                return "ERROR: no function name parameter";
            }

            checkPos = 3;
            if (engine.traceLevel >= 5)
                log(5, "EVENT,wpapi process command (" + ConfigStore.intToString(request.length()) + ") " + functionName);

            checkPos = 4;
            // Each branch compares the whole name ignoring case, so API_Call and api_call both
            // match but a prefix such as API_Cal does not.
            if (functionName.equalsIgnoreCase("API_Poll")) {
                data_data_string = formatReply(functionName, phone.API_Poll());
            } else if (functionName.equalsIgnoreCase("API_TestEcho")) {
                data_data_string = formatReply(functionName, phone.API_TestEcho(getStringParam("echo", "")));
            } else if (functionName.equalsIgnoreCase("API_TestEx")) {
                data_data_string = formatReply(functionName, phone.API_TestEx());
            } else if (functionName.equalsIgnoreCase("API_Test")) {
                data_data_string = formatReply(functionName, phone.API_Test());
            } else if (functionName.equalsIgnoreCase("API_GetStatus")) {
                // line defaults to -1 and strict to 0 when absent; with positional input they come
                // from param2 and param3.
                data_data_string = formatReply(functionName, phone.API_GetStatus(getIntParam("line", -1), getIntParam("strict", 0)));
            } else if (functionName.equalsIgnoreCase("API_HTTPKeepAlive")) {
                data_data_string = formatReplyBool(functionName, phone.API_HTTPKeepAlive());
            } else if (functionName.equalsIgnoreCase("API_HasLicenseLimit")) {
                data_data_string = formatReplyBool(functionName, phone.API_HasLicenseLimit());
            } else if (functionName.equalsIgnoreCase("API_LcExpired")) {
                data_data_string = formatReplyBool(functionName, phone.API_LcExpired());
            } else if (functionName.equalsIgnoreCase("API_EnterLicKey")) {
                data_data_string = formatReply(functionName, phone.API_EnterLicKey(getStringParam("lickey", "")));
            } else if (functionName.equalsIgnoreCase("API_CanShowLicKeyUserInput")) {
                data_data_string = formatReplyBool(functionName, phone.API_CanShowLicKeyUserInput());
            } else if (functionName.equalsIgnoreCase("API_SetDIDChange")) {
                data_data_string = formatReply(functionName, phone.API_SetDIDChange(getStringParam("did1", ""), getStringParam("did2", "")));
            } else if (functionName.equalsIgnoreCase("API_SetParameters")) {
                data_data_string = formatReply(functionName, phone.API_SetParameters(getStringParam("parameters", "")));
            } else if (functionName.equalsIgnoreCase("API_SetParameter")) {
                data_data_string = formatReply(functionName, phone.API_SetParameter(getStringParam("param", ""), getStringParam("value", "")));
            } else if (functionName.equalsIgnoreCase("API_SetCredentialsMD5")) {
                data_data_string = formatReply(functionName, phone.API_SetCredentialsMD5(getStringParam("server", ""), getStringParam("username", ""), getStringParam("md5", ""), getStringParam("realm", "")));
            } else if (functionName.equalsIgnoreCase("API_SetCredentials")) {
                data_data_string = formatReply(functionName, phone.API_SetCredentials(getStringParam("server", ""), getStringParam("username", ""), getStringParam("password", ""), getStringParam("authname", ""), getStringParam("displayname", "")));
            } else if (functionName.equalsIgnoreCase("API_StartStack")) {
                data_data_string = formatReply(functionName, phone.API_StartStack());
            } else if (functionName.equalsIgnoreCase("API_Start")) {
                data_data_string = formatReply(functionName, phone.API_Start());
            } else if (functionName.equalsIgnoreCase("API_RegisterNoParam")) {
                data_data_string = formatReply(functionName, phone.API_RegisterNoParam());
            } else if (functionName.equalsIgnoreCase("API_RegisterEx")) {
                data_data_string = formatReply(functionName, phone.API_RegisterEx(getStringParam("accounts", "")));
            } else if (functionName.equalsIgnoreCase("API_Register")) {
                data_data_string = formatReply(functionName, phone.API_Register(getStringParam("server", ""), getStringParam("username", ""), getStringParam("password", ""), getStringParam("authname", ""), getStringParam("displayname", "")));
            } else if (functionName.equalsIgnoreCase("API_Unregister")) {
                data_data_string = formatReply(functionName, phone.API_Unregister());
            } else if (functionName.equalsIgnoreCase("API_CheckVoicemail")) {
                data_data_string = formatReplyInt(functionName, phone.API_CheckVoicemail(getIntParam("line", -1)));
            } else if (functionName.equalsIgnoreCase("API_SetLineEx")) {
                data_data_string = formatReply(functionName, phone.API_SetLineEx(getStringParam("line", "")));
            } else if (functionName.equalsIgnoreCase("API_SetLine")) {
                data_data_string = formatReplyInt(functionName, phone.API_SetLine(getIntParam("line", -1)));
            } else if (functionName.equalsIgnoreCase("API_GetLine")) {
                data_data_string = formatReply(functionName, phone.API_GetLine());
            } else if (functionName.equalsIgnoreCase("API_GetLineStatus")) {
                data_data_string = formatReplyInt(functionName, phone.API_GetLineStatus(getIntParam("line", -1)));
            } else if (functionName.equalsIgnoreCase("API_GetLineStatusText")) {
                data_data_string = formatReply(functionName, phone.API_GetLineStatusText(getIntParam("line", -1)));
            } else if (functionName.equalsIgnoreCase("API_CallEx")) {
                // Three arguments, so positional input needs line, peer and calltype in param2,
                // param3 and param4.
                data_data_string = formatReply(functionName, phone.API_CallEx(getIntParam("line", -1), getStringParam("peer", ""), getIntParam("calltype", 0)));
            } else if (functionName.equalsIgnoreCase("API_Call")) {
                data_data_string = formatReply(functionName, phone.API_Call(getIntParam("line", -1), getStringParam("peer", "")));
            } else if (functionName.equalsIgnoreCase("API_Hangup")) {
                data_data_string = formatReplyInt(functionName, phone.API_Hangup(getIntParam("line", -1), getStringParam("reasontext", "")));
            } else if (functionName.equalsIgnoreCase("API_Accept")) {
                data_data_string = formatReply(functionName, phone.API_Accept(getIntParam("line", -1)));
            } else if (functionName.equalsIgnoreCase("API_Reject")) {
                data_data_string = formatReply(functionName, phone.API_Reject(getIntParam("line", -1)));
            } else if (functionName.equalsIgnoreCase("API_Ignore")) {
                data_data_string = formatReply(functionName, phone.API_Ignore(getIntParam("line", -1)));
            } else if (functionName.equalsIgnoreCase("API_Forward")) {
                data_data_string = formatReply(functionName, phone.API_Forward(getIntParam("line", -1), getStringParam("peer", "")));
            } else if (functionName.equalsIgnoreCase("API_TransferDialog")) {
                data_data_string = formatReply(functionName, phone.API_TransferDialog());
            } else if (functionName.equalsIgnoreCase("API_Transfer")) {
                data_data_string = formatReply(functionName, phone.API_Transfer(getIntParam("line", -1), getStringParam("peer", "")));
            } else if (functionName.equalsIgnoreCase("API_AddVideo")) {
                data_data_string = formatReplyInt(functionName, phone.API_AddVideo(getIntParam("line", -1), getIntParam("calltype", 1)));
            } else if (functionName.equalsIgnoreCase("API_StopVideo")) {
                data_data_string = formatReplyInt(functionName, phone.API_StopVideo(getIntParam("line", -1)));
            } else if (functionName.equalsIgnoreCase("API_MuteEx")) {
                // mute defaults to true and direction to 4 when not given; with positional input
                // they come from param3 and param4 after line in param2.
                data_data_string = formatReply(functionName, phone.API_MuteEx(getIntParam("line", -1), getBoolParam("mute", true), getIntParam("direction", 4)));
            } else if (functionName.equalsIgnoreCase("API_Mute")) {
                data_data_string = formatReply(functionName, phone.API_Mute(getIntParam("line", -1), getBoolParam("mute", true)));
            } else if (functionName.equalsIgnoreCase("API_IsMuted")) {
                data_data_string = formatReplyBool(functionName, phone.API_IsMuted(getIntParam("line", -1)));
            } else if (functionName.equalsIgnoreCase("API_IsOnHold")) {
                data_data_string = formatReplyBool(functionName, phone.API_IsOnHold(getIntParam("line", -1)));
            } else if (functionName.equalsIgnoreCase("API_HoldChange")) {
                data_data_string = formatReplyBool(functionName, phone.API_HoldChange(getIntParam("line", -1)));
            } else if (functionName.equalsIgnoreCase("API_Hold")) {
                data_data_string = formatReply(functionName, phone.API_Hold(getIntParam("line", -1), getBoolParam("hold", true)));
            } else if (functionName.equalsIgnoreCase("API_ConfEx")) {
                data_data_string = formatReply(functionName, phone.API_ConfEx(getIntParam("line", -1), getStringParam("peer", ""), getBoolParam("add", true)));
            } else if (functionName.equalsIgnoreCase("API_Conf")) {
                data_data_string = formatReply(functionName, phone.API_Conf(getStringParam("peer", "")));
            } else if (functionName.equalsIgnoreCase("API_Chat")) {
                data_data_string = formatReply(functionName, phone.API_Chat(getStringParam("peer", "")));
            } else if (functionName.equalsIgnoreCase("API_Dtmf")) {
                data_data_string = formatReply(functionName, phone.API_Dtmf(getIntParam("line", -1), getStringParam("dtmf", "")));
            } else if (functionName.equalsIgnoreCase("API_SendChat")) {
                data_data_string = formatReply(functionName, phone.API_SendChat(getIntParam("line", -1), getStringParam("peer", ""), getStringParam("message", "")));
            } else if (functionName.equalsIgnoreCase("API_SendChatIsComposing")) {
                data_data_string = formatReply(functionName, phone.API_SendChatIsComposing(getIntParam("line", -1), getStringParam("peer", "")));
            } else if (functionName.equalsIgnoreCase("API_VoiceRecord")) {
                data_data_string = formatReply(functionName, phone.API_VoiceRecord(getIntParam("startstop", 3), getIntParam("now", 0), getStringParam("filename", "")));
            } else if (functionName.equalsIgnoreCase("API_PlaySound")) {
                // Nine arguments in this order fall back to param2 through param10, so positional
                // input must list start, file, looping, async, islocal, toremotepeer, line,
                // audiodevice and isring in that sequence.
                data_data_string = formatReply(functionName, phone.API_PlaySound(getIntParam("start", 1), getStringParam("file", ""), getIntParam("looping", 0), getBoolParam("async", true), getBoolParam("islocal", true), getBoolParam("toremotepeer", false), getIntParam("line", -1), getStringParam("audiodevice", ""), getBoolParam("isring", false)));
            } else if (functionName.equalsIgnoreCase("API_AudioDevice")) {
                data_data_string = formatReply(functionName, phone.API_AudioDevice());
            } else if (functionName.equalsIgnoreCase("API_GetAudioDeviceList")) {
                data_data_string = formatReply(functionName, phone.API_GetAudioDeviceList(getIntParam("line", -1)));
            } else if (functionName.equalsIgnoreCase("API_GetAudioDevice")) {
                data_data_string = formatReply(functionName, phone.API_GetAudioDevice(getIntParam("line", -1)));
            } else if (functionName.equalsIgnoreCase("API_SetAudioDevice")) {
                data_data_string = formatReplyInt(functionName, phone.API_SetAudioDevice(getIntParam("dev", -1), getStringParam("devicename", ""), getIntParam("immediate", 0)));
            } else if (functionName.equalsIgnoreCase("API_SetVolume")) {
                data_data_string = formatReplyInt(functionName, phone.API_SetVolume(getIntParam("dev", 1), getIntParam("volume", 50)));
            } else if (functionName.equalsIgnoreCase("API_GetVolume")) {
                data_data_string = formatReplyInt(functionName, phone.API_GetVolume(getIntParam("dev", -1)));
            } else if (functionName.equalsIgnoreCase("API_GetVersion")) {
                data_data_string = formatReply(functionName, phone.API_GetVersion());
            } else if (functionName.equalsIgnoreCase("API_NumExists")) {
                data_data_string = formatReplyInt(functionName, phone.API_NumExists());
            } else if (functionName.equalsIgnoreCase("API_SetSSID")) {
                data_data_string = formatReply(functionName, phone.API_SetSSID(getStringParam("ssidval", "")));
            } else if (functionName.equalsIgnoreCase("API_SetPresenceStatus")) {
                data_data_string = formatReply(functionName, phone.API_SetPresenceStatus(getStringParam("status", "")));
            } else if (functionName.equalsIgnoreCase("API_GetPresenceStatus")) {
                data_data_string = formatReply(functionName, phone.API_GetPresenceStatus());
            } else if (functionName.equalsIgnoreCase("API_NewUser")) {
                data_data_string = formatReply(functionName, phone.API_NewUser(getStringParam("user", "")));
            } else if (functionName.equalsIgnoreCase("API_CheckPresence")) {
                data_data_string = formatReply(functionName, phone.API_CheckPresence(getStringParam("userlist", "")));
            } else if (functionName.equalsIgnoreCase("API_SetContactName")) {
                data_data_string = formatReply(functionName, phone.API_SetContactName(getStringParam("name", ""), getStringParam("param", "")));
            } else if (functionName.equalsIgnoreCase("API_SetContactSIP")) {
                data_data_string = formatReply(functionName, phone.API_SetContactSIP(getStringParam("name", ""), getStringParam("param", "")));
            } else if (functionName.equalsIgnoreCase("API_SetContactPhone")) {
                data_data_string = formatReply(functionName, phone.API_SetContactPhone(getStringParam("name", ""), getStringParam("param", "")));
            } else if (functionName.equalsIgnoreCase("API_SetContactSpeedDial")) {
                data_data_string = formatReply(functionName, phone.API_SetContactSpeedDial(getStringParam("name", ""), getStringParam("param", "")));
            } else if (functionName.equalsIgnoreCase("API_GetContactName")) {
                data_data_string = formatReply(functionName, phone.API_GetContactName(getStringParam("name", "")));
            } else if (functionName.equalsIgnoreCase("API_GetContactSIP")) {
                data_data_string = formatReply(functionName, phone.API_GetContactSIP(getStringParam("name", "")));
            } else if (functionName.equalsIgnoreCase("API_GetContactPhone")) {
                data_data_string = formatReply(functionName, phone.API_GetContactPhone(getStringParam("name", "")));
            } else if (functionName.equalsIgnoreCase("API_GetContactSpeedDial")) {
                data_data_string = formatReply(functionName, phone.API_GetContactSpeedDial(getStringParam("name", "")));
            } else if (functionName.equalsIgnoreCase("API_GetContactPresenceStr")) {
                data_data_string = formatReply(functionName, phone.API_GetContactPresenceStr(getStringParam("name", "")));
            } else if (functionName.equalsIgnoreCase("API_GetContactPresence")) {
                data_data_string = formatReply(functionName, phone.API_GetContactPresence(getStringParam("name", "")));
            } else if (functionName.equalsIgnoreCase("API_SetContacts")) {
                data_data_string = formatReply(functionName, phone.API_SetContacts(getStringParam("contacts", "")));
            } else if (functionName.equalsIgnoreCase("API_GetContacts")) {
                data_data_string = formatReply(functionName, phone.API_GetContacts());
            } else if (functionName.equalsIgnoreCase("API_DelContact")) {
                data_data_string = formatReply(functionName, phone.API_DelContact(getStringParam("name", "")));
            } else if (functionName.equalsIgnoreCase("API_AddContact")) {
                data_data_string = formatReply(functionName, phone.API_AddContact(getStringParam("params", "")));
            } else if (functionName.equalsIgnoreCase("API_SetContact")) {
                data_data_string = formatReply(functionName, phone.API_SetContact(getStringParam("name", ""), getStringParam("params", "")));
            } else if (functionName.equalsIgnoreCase("API_GetContact")) {
                data_data_string = formatReply(functionName, phone.API_GetContact(getStringParam("name", "")));
            } else if (functionName.equalsIgnoreCase("API_GetContact")) {
                data_data_string = formatReply(functionName, phone.API_GetContact(getStringParam("name", "")));
            } else if (functionName.equalsIgnoreCase("API_CheckPresence")) {
                data_data_string = formatReply(functionName, phone.API_CheckPresence(getStringParam("userlist", "")));
            } else if (functionName.equalsIgnoreCase("API_ServerInit")) {
                data_data_string = formatReply(functionName, phone.API_ServerInit(getStringParam("address", "")));
            } else if (functionName.equalsIgnoreCase("API_CapabilityRequest")) {
                data_data_string = formatReply(functionName, phone.API_CapabilityRequest(getStringParam("server", ""), getStringParam("username", "")));
            } else if (functionName.equalsIgnoreCase("API_SetSIPHeader")) {
                data_data_string = formatReply(functionName, phone.API_SetSIPHeader(getIntParam("line", -1), getStringParam("hdr", "")));
            } else if (functionName.equalsIgnoreCase("API_GetSIPHeader")) {
                data_data_string = formatReply(functionName, phone.API_GetSIPHeader(getIntParam("line", -1), getStringParam("hdr", "")));
            } else if (functionName.equalsIgnoreCase("API_GetSIPMessage")) {
                data_data_string = formatReply(functionName, phone.API_GetSIPMessage(getIntParam("line", -1), getIntParam("dir", 0), getIntParam("type", 0)));
            } else if (functionName.equalsIgnoreCase("API_SendSIP")) {
                data_data_string = formatReply(functionName, phone.API_SendSIP(getStringParam("msg", "")));
            } else if (functionName.equalsIgnoreCase("API_GetRegFailReason")) {
                data_data_string = formatReply(functionName, phone.API_GetRegFailReason(getBoolParam("extended", false)));
            } else if (functionName.equalsIgnoreCase("API_HTTPGet")) {
                data_data_string = formatReply(functionName, phone.API_HTTPGet(getStringParam("url", "")));
            } else if (functionName.equalsIgnoreCase("API_HTTPPost")) {
                data_data_string = formatReply(functionName, phone.API_HTTPPost(getStringParam("url", ""), getStringParam("data", "")));
            } else if (functionName.equalsIgnoreCase("API_HTTPReqAsyncFavafone")) {
                data_data_string = formatReply(functionName, phone.API_HTTPReqAsyncFavafone(getStringParam("url", ""), getStringParam("data", "")));
            } else if (functionName.equalsIgnoreCase("API_HTTPReqAsync")) {
                data_data_string = formatReply(functionName, phone.API_HTTPReqAsync(getStringParam("url", ""), getStringParam("data", "")));
            } else if (functionName.equalsIgnoreCase("API_HTTPReq")) {
                data_data_string = formatReply(functionName, phone.API_HTTPReq(getStringParam("url", ""), getStringParam("data", "")));
            } else if (functionName.equalsIgnoreCase("API_GetLastRecSIPMessage")) {
                data_data_string = formatReply(functionName, phone.API_GetLastRecSIPMessage(getStringParam("line", "")));
            } else if (functionName.equalsIgnoreCase("API_GetCallerID")) {
                data_data_string = formatReply(functionName, phone.API_GetCallerID(getIntParam("line", -1)));
            } else if (functionName.equalsIgnoreCase("API_GetIncomingDisplay")) {
                data_data_string = formatReply(functionName, phone.API_GetIncomingDisplay(getIntParam("line", -1)));
            } else if (functionName.equalsIgnoreCase("API_Exit")) {
                // These three commands return no text: the answer stays empty, so processCommand
                // marks it 499 and a non-HTTP client gets only a line end.
                data_data_string = "";
                phone.API_Exit();
            } else if (functionName.equalsIgnoreCase("API_DelSettings")) {
                data_data_string = "";
                phone.API_DelSettings(getIntParam("level", -1));
            } else if (functionName.equalsIgnoreCase("API_ClearCredentials")) {
                data_data_string = "";
                phone.API_ClearCredentials();
            } else if (functionName.equalsIgnoreCase("API_IsOnline")) {
                data_data_string = formatReplyBool(functionName, phone.API_IsOnline());
            } else if (functionName.equalsIgnoreCase("API_IsEncrypted")) {
                data_data_string = formatReplyBool(functionName, phone.API_IsEncrypted());
            } else if (functionName.equalsIgnoreCase("API_IsRegistered")) {
                data_data_string = formatReplyBool(functionName, phone.API_IsRegistered());
            } else if (functionName.equalsIgnoreCase("API_NeedRatingRequest")) {
                data_data_string = formatReplyBool(functionName, phone.API_NeedRatingRequest());
            } else if (functionName.equalsIgnoreCase("API_IsInCall")) {
                data_data_string = formatReplyBool(functionName, phone.API_IsInCall());
            } else if (functionName.equalsIgnoreCase("API_IsSpeaking")) {
                data_data_string = formatReplyBool(functionName, phone.API_IsSpeaking());
            } else if (functionName.equalsIgnoreCase("API_VAD")) {
                data_data_string = formatReplyInt(functionName, phone.API_VAD());
            } else if (functionName.equalsIgnoreCase("API_GetCurrentConnectedCallCount")) {
                data_data_string = formatReplyInt(functionName, phone.API_GetCurrentConnectedCallCount());
            } else if (functionName.equalsIgnoreCase("API_GetLastCallDetails")) {
                data_data_string = formatReply(functionName, phone.API_GetLastCallDetails());
            } else if (functionName.equalsIgnoreCase("API_ShowLog")) {
                data_data_string = formatReply(functionName, phone.API_ShowLog());
            } else if (functionName.equalsIgnoreCase("API_SaveFileRemote")) {
                data_data_string = formatReply(functionName, phone.API_SaveFileRemote(getStringParam("filename", ""), getStringParam("content", "")));
            } else if (functionName.equalsIgnoreCase("API_LoadFileRemote")) {
                data_data_string = formatReply(functionName, phone.API_LoadFileRemote(getStringParam("filename", "")));
            } else if (functionName.equalsIgnoreCase("API_LoadFileRemoteSync")) {
                data_data_string = formatReply(functionName, phone.API_LoadFileRemoteSync(getStringParam("filename", "")));
            } else if (functionName.equalsIgnoreCase("API_SaveFile")) {
                data_data_string = formatReply(functionName, phone.API_SaveFile(getStringParam("filename", ""), getStringParam("content", "")));
            } else if (functionName.equalsIgnoreCase("API_LoadFile")) {
                data_data_string = formatReply(functionName, phone.API_LoadFile(getStringParam("filename", "")));
            } else if (functionName.equalsIgnoreCase("API_PushContactlist")) {
                data_data_string = formatReply(functionName, phone.API_PushContactlist(getStringParam("userlist", "")));
            } else if (functionName.equalsIgnoreCase("API_AddLog")) {
                data_data_string = formatReply(functionName, phone.API_AddLog(getIntParam("level", 1), getStringParam("text", "")));
            } else if (functionName.equalsIgnoreCase("API_GetWorkdir")) {
                data_data_string = formatReply(functionName, phone.API_GetWorkdir());
            } else if (functionName.equalsIgnoreCase("API_GetLastRecInvite")) {
                data_data_string = formatReply(functionName, phone.API_GetLastRecInvite());
            } else if (functionName.equalsIgnoreCase("API_SetBlacklist")) {
                data_data_string = formatReply(functionName, phone.API_SetBlacklist(getStringParam("str", "")));
            } else if (functionName.equalsIgnoreCase("API_GetBlacklist")) {
                data_data_string = formatReply(functionName, phone.API_GetBlacklist());
            } else if (functionName.equalsIgnoreCase("API_AddToBlacklist")) {
                data_data_string = formatReply(functionName, phone.API_AddToBlacklist(getStringParam("str", "")));
            } else {
                // Unknown names are refused without touching the phone; the error text names the
                // function as received.
                if (engine.traceLevel >= 5)
                    log(5, "WARNING,wpapi invalid command " + functionName);
                return "ERROR: no such function " + functionName;
            }
        } catch (Throwable e) {
            // An exception from a phone call becomes an ERROR answer, so the client still gets a
            // reply, with code 499 in wrapped formats.
            data_data_string = "ERROR: exception occured";
            engine.logException(4, "(wpapi) ProcessCommand (" + ConfigStore.intToString(checkPos) + ")", e);
        }
        return data_data_string;
    }

}
