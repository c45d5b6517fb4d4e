/*
 * Runs one client tunnel connection as its own thread. The connection uses UDP, plain TCP, TLS, an
 * HTTP-framed TCP stream or an HttpTunnel helper, and the transport number decides which.
 * initTunnel, reached through bindAndConnect, does several things in order: it closes any old
 * sockets, picks a proxy mode and an authenticator setting partly at random, opens and tunes the
 * socket, and sets initialized. run then loops over reads and passes each packet to the owning
 * TunnelThread through onReceive. The send methods frame, optionally scramble and write outgoing
 * data. Counters and timestamps that change on every send and receive feed usableLevel, canSend
 * and computeScore, which rate this socket. Shutdown goes through markClosed, requestClose,
 * terminate and closeSockets.
 */
package quarivia;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TunnelSocket
extends Thread
{
    /**
     * Shared configuration and services. Logging, random numbers, proxy lookups, thread priority
     * and error bookkeeping all go through it, and log prints nothing while it is null.
     */
    ConfigStore context = null;
    TunnelThread tunnel = null;
    TransportSelector selector = null;
    /**
     * Server entry this socket talks to. Types 6 and 7 route every send through currentHost and
     * wrapFrame, and initTunnel takes their target address from the selector instead of
     * remoteHost.
     */
    Connection entry = null;
    CallState callState = null;
    HttpTunnel httpTunnel = null;
    AuthUi authUi = null;
    boolean started = false;
    /**
     * Chooses the socket family. Values below 2 use udpSocket, 7 uses tlsSocket, 13 uses
     * httpTunnel, and other values above 2 use tcpSocket. Value 8 also wraps every write in HTTP
     * framing. Several timeout and scoring rules compare it directly against 8, 12 and 13.
     */
    int transport = 0;
    /**
     * Direction mode, printed through TransportSelector.directionLabel. Mode 1 caps canSend at 1
     * and costs score. Mode 2 earns a score bonus while recentRecv stays under 150. updateRwMode
     * moves 2 to 1, and sendHttpGetFull always sets 1.
     */
    int rwMode = 0;
    /**
     * Shared by all instances and raised once per constructor call. Its new value becomes
     * sessionId, which tags log lines.
     */
    static int instanceCounter = 0;
    int sessionId = 0;
    /**
     * Percent chance (0 means never) that a short write is sent as two flushed pieces instead of
     * one. initTunnel sets it for plain TCP only, and the selector setting "userandflush" can
     * override it.
     */
    int splitChance = 0;
    /**
     * A split write is only allowed once sentCount is above this value. initTunnel sets it to 1
     * while calls are active and 3 otherwise.
     */
    int splitAfterSent = 4;
    /**
     * Configured destination. initTunnel updates it only when it is given a non-empty host or a
     * positive port, and the "_FRW" header and CONNECT requests are built from it.
     */
    String remoteHost = "";
    int remotePort = 0;
    /**
     * Address actually in use: the proxy or relay that was connected to, or the source of the last
     * received packet. remoteAddr and getRemotePort prefer it whenever both parts are set.
     */
    String currentHost = "";
    int currentPort = 0;
    /**
     * Local port reported by the live socket. closeSockets sets it to -1, and a negative value
     * lowers both usableLevel and computeScore.
     */
    public int localPort = 0;
    int bindPort = 0;
    /**
     * All time fields hold ConfigStore.now() values in milliseconds. Zero means the event has not
     * happened yet, and the rating code tests for that before it subtracts.
     */
    long firstRecvTime = 0L;
    long lastRecvTime = 0L;
    long startTime = 0L;
    int recentFailures = 0;
    int delayValue = 0;
    int initialDelay = 0;
    long initTime = 0L;
    long initWait = 0L;
    boolean reconnectPending = false;
    boolean contentSent = false;
    boolean quickInitDone = false;
    boolean closing = false;
    boolean acked = false;
    int retryCount = 0;
    long invalidPacketCount = 0L;
    long lastCheckTime = 0L;
    long lastWriteTime = 0L;
    long lastQuietTime = 0L;
    int noPacketCount = 0;
    byte[] ipBuf = new byte[4];
    byte[] timeBuf = new byte[8];
    long keyToken = 0L;
    byte[] idBuf = new byte[4];
    int pendingReads = 0;
    boolean wrongRtp = false;
    boolean nagleOff = false;
    SSLSocket tlsSocket = null;
    SSLSocketFactory tlsFactory = null;
    public DatagramSocket udpSocket = null;
    Socket tcpSocket = null;
    InputStream inStream = null;
    OutputStream outStream = null;
    InetAddress peerAddr = null;
    DatagramPacket sendBuf = null;
    DatagramPacket recvPacket = null;
    boolean initialized = false;
    boolean failed = false;
    boolean terminated = false;
    boolean closed = false;
    byte[] payload = null;
    int pendingBytes = 0;
    int addrFailCount = 0;
    /**
     * Largest payload read or sent in one go. Every buffer adds extraBuf of slack so that
     * wrapFrame and the HTTP framing can shift data right and prepend headers in the same array.
     */
    int maxPacket = 2176;
    int extraBuf = 1024;
    int authMode = -1;
    /**
     * Field initializers run in textual order, so maxPacket and extraBuf already hold 2176 and
     * 1024 here. That makes this buffer 3200 bytes and bigBuf 2176 + 2048 = 4224 bytes.
     */
    byte[] sendBufCopy = new byte[this.maxPacket + this.extraBuf];
    int frameCount = 0;
    byte[] fallbackBuf = new byte[this.maxPacket + this.extraBuf];
    int sentBytesTmp = 0;
    byte[] bigBuf = new byte[this.maxPacket + this.extraBuf * 2];
    int sendCounter = 0;
    int pendingOpt = 0;
    byte[] keyBytes = null;
    int lastOp = 0;
    boolean closeRequested = false;
    int sendMode = 1;
    byte[] tailBuf = null;
    int minDelay = 0;
    /**
     * Content-Length declared for the open HTTP body in selector http mode 2, or set to 1 as an
     * open-request marker in mode 3. sentBytes is measured against it to decide whether the next
     * write still fits the body.
     */
    int contentLen = 0;
    int statusCode = 0;
    int retryStage = 0;
    boolean httpDone = false;
    /**
     * lastMode and lastMsgType are compared against the selector http mode and message type 1 to
     * decide whether a send continues the current request or starts a new one.
     */
    int lastMode = -1;
    int lastMsgType = 0;
    /**
     * A nonzero time marks an HTTP-level disconnect. It caps canSend and usableLevel at 1 and
     * takes 10000 off computeScore, or 20000 once more than 1.9 s have passed.
     */
    long httpDisconnectAt = 0L;
    /**
     * canSendState and usableState remember the last level reported. They are updated only when
     * statsLevel is at least 8, and only a drop in level is logged.
     */
    int canSendState = 0;
    long lastErrorTime = 0L;
    int consecutiveSends = 0;
    int usableState = 0;
    /**
     * Set once by markClosed so that the tunnel is told about the closure only once per
     * connection. initTunnel clears it, and run stops re-binding while it is set.
     */
    boolean disconnectSignaled = false;
    /**
     * requestClose sets it and releaseRequest or initTunnel clear it. While it is set,
     * requestClose returns early, and the socket loses usability and score until arStage reaches
     * 1.
     */
    boolean sendingHttp = false;
    boolean readClosing = false;
    /**
     * Proxy modes used below. 0 is a socket with Proxy.NO_PROXY, 1 is a default socket, 2 is a
     * SOCKS proxy or the system proxy, and 3 is the same but may also set the JVM SOCKS
     * properties. preferredProxy is the last mode that worked here, lastFailedProxy the last one
     * that failed, proxyHint a sticky choice applied 90% of the time, and forcedProxy an override.
     */
    int preferredProxy = -1;
    int lastFailedProxy = -1;
    int proxyMode = -1;
    int proxyHint = -1;
    int forcedProxy = -1;
    /**
     * Start time of the current initTunnel attempt. Every finishing path resets it to 0, so the 90
     * s guard in practice turns away calls that arrive while another attempt is still running.
     */
    long lastAttemptTime = 0L;
    /**
     * Comma-delimited list of ports handed out by pickLocalPort. The comma on each side lets a
     * search for ",5000," match only that whole number and never 15000.
     */
    String usedPorts = ",";
    private int writeCounter = 0;
    private int skipInterval = 0;
    /**
     * Shared by all instances. It limits the detailed send-error handling in sendTunnelPacket to
     * once every 2 s across the whole process.
     */
    static long lastSendErrorTime = 0L;
    int ttl = 1;
    boolean ctrlFlag = false;
    /**
     * Host for which sendBuf's address was last resolved. A UDP send resolves again only when the
     * host differs from this value.
     */
    String lastRemote = "";
    long firstSentTime = 0L;
    long lastPauseTime = 0L;
    long lastSentTime = 0L;
    long lastErrorMark = 0L;
    int errorCount = 0;
    long sentCount = 0L;
    long totalSent = 0L;
    int unusedCounter = 0;
    /**
     * Counts sends in sendHttpPostInit that came within 2 s of the previous one. A gap over 5.5 s
     * resets it and stamps lastPauseTime, and computeScore penalizes long runs.
     */
    long rapidSends = 0L;
    long sentBytes = 0L;
    long recvBytes = 0L;
    /**
     * Number of first UDP packets that carry the forward header in wrapFrame. It is picked once,
     * between 5 and 15.
     */
    int splitPrefixLen = 0;
    /**
     * Single scramble byte for stream transports. wrapFrame picks it from the key stream on the
     * first send and XORs every later payload byte with it.
     */
    byte xorKey = 0;
    /**
     * Time of the last HTTP request, used to throttle sendHttpGetFull to one request per 6 s.
     */
    long lastHttpGet = 0L;
    DatagramPacket pollPacket = null;
    byte[] recvBuf = null;
    long recvCount = 0L;
    long totalRecv = 0L;
    /**
     * Receives in the current burst. A gap of more than 6 s between packets resets it, and
     * updateRwMode, canSend and computeScore all read it.
     */
    int recentRecv = 0;
    /**
     * Sends made within 1 s of the previous one. A gap of more than 6 s resets it, and it is
     * compared with recentRecv to detect a socket that mostly reads.
     */
    int burstCount = 0;
    String localAddrText = "";
    int readCounter = 0;
    int readInterval = 0;
    /**
     * Thread priority last requested: 1 high, 2 normal, 3 low. It keeps run from calling the same
     * priority change on every packet.
     */
    int trafficState = 0;
    boolean needReconnect = false;
    int readTimeouts = 0;
    int readErrors = 0;
    long lastSendTime = 0L;
    int arStage = 0;
    long statTime = 0L;
    long pingTime = 0L;
    String authKeyLast = "";
    boolean proxyConnected = false;
    
    void log(int level, String text)
    {
        // Messages above the configured log level are dropped before any string is built, so
        // callers can log freely.
        if ((this.context == null) || (level > this.context.logLevel)) {
            return;
        }
        // Levels 0 and 1 are always written plain. At verbose levels above 7 an extra copy tagged
        // with describe comes first. Other levels get the session tag, plus the full describe
        // output when verbose.
        if (level < 2)
        {
            if (this.context.logLevel > 7) {
                this.context.writeLog(level, text + " [tclient" + ConfigStore.str(this.sessionId) + " " + describe() + "]");
            }
            this.context.writeLog(level, text);
            return;
        }
        if (this.context.logLevel > 7) {
            this.context.writeLog(level, text + " [tclient" + ConfigStore.str(this.sessionId) + " " + describe() + "]");
        } else {
            this.context.writeLog(level, text + " [tclient" + ConfigStore.str(this.sessionId) + "]");
        }
    }
    
    public TunnelSocket(ConfigStore config)
    {
        // The counter is bumped before the null check, so every instance gets a distinct id even
        // if setup returns early.
        instanceCounter += 1;
        this.sessionId = instanceCounter;
        this.context = config;
        // Without a tunnel the constructor stops here and leaves tunnel, selector, callState and
        // authUi null. Most later methods dereference tunnel.
        if (this.context.tunnel == null) {
            log(2, "ERROR, no tunnel for common");
            return;
        }
        this.tunnel = this.context.tunnel;
        this.selector = this.context.tunnel.selector;
        this.callState = this.context.callState;
        this.authUi = this.context.authUi;
    }
    
    void updateRwMode()
    {
        // The check applies only to a socket in mode 2 that has at least 10 receives in the
        // current burst, and only while receives keep up with both the burst and the total send
        // count.
        if ((this.rwMode != 2) || (this.recentRecv < 10)) {
            return;
        }
        if (this.recentRecv < this.burstCount) {
            return;
        }
        if (this.recvCount < this.sentCount) {
            return;
        }
        // Switches to read-only when receives clearly outnumber quick sends. For example,
        // recentRecv 12 with burstCount 3 switches, while recentRecv 50 with burstCount 6 does not
        // (50 is under 60 and burstCount is 4 or more).
        if (((this.recentRecv > 11) && (this.burstCount < 4)) || (this.recentRecv > this.burstCount * 10))
        {
            this.rwMode = 1;
            log(5, "EVENT, switch socket to read-only mode " + ConfigStore.str(this.burstCount) + " " + ConfigStore.str(this.recentRecv));
        }
    }
    
    int canSend()
    {
        // Returns 0 when the socket cannot send and 1 when it can but should be avoided. Otherwise
        // it returns usableLevel's value, up to 3. The checks are tested in order and the first
        // match wins, and any exception gives 1.
        try
        {
            if ((!this.initialized) || (this.closed) || (this.terminated))
            {
                if ((this.canSendState != 0) && (this.context.statsLevel >= 8)) {
                    if (this.canSendState <= 0)
                    {
                        this.canSendState = 0;
                    }
                    else
                    {
                        this.canSendState = 0;
                        log(5, "EVENT, sock cansend switched a to 0 " + describe());
                    }
                }
                return 0;
            }
            // Unlike computeScore, an existing httpTunnel counts as a usable channel here.
            if ((this.udpSocket == null) && (this.httpTunnel == null) && ((this.tcpSocket == null) || (!this.tcpSocket.isConnected())) && ((this.tlsSocket == null) || (!this.tlsSocket.isConnected())))
            {
                if ((this.canSendState != 0) && (this.context.statsLevel >= 8)) {
                    if (this.canSendState <= 0)
                    {
                        this.canSendState = 0;
                    }
                    else
                    {
                        this.canSendState = 0;
                        log(5, "EVENT, sock cansend switched b to 0 " + describe());
                    }
                }
                return 0;
            }
            if (this.rwMode == 1)
            {
                if ((this.canSendState != 1) && (this.context.statsLevel >= 8)) {
                    if (this.canSendState <= 1)
                    {
                        this.canSendState = 1;
                    }
                    else
                    {
                        this.canSendState = 1;
                        log(5, "EVENT, sock cansend switched c to 1 " + describe());
                    }
                }
                return 1;
            }
            if (this.recentRecv > 200)
            {
                if ((this.canSendState != 1) && (this.context.statsLevel >= 8)) {
                    if (this.canSendState <= 1)
                    {
                        this.canSendState = 1;
                    }
                    else
                    {
                        this.canSendState = 1;
                        log(5, "EVENT, sock cansend switched d to 1 " + describe());
                    }
                }
                return 1;
            }
            if (this.wrongRtp)
            {
                if ((this.canSendState != 1) && (this.context.statsLevel >= 8)) {
                    if (this.canSendState <= 1)
                    {
                        this.canSendState = 1;
                    }
                    else
                    {
                        this.canSendState = 1;
                        log(5, "EVENT, sock cansend switched wd to 1 " + describe());
                    }
                }
                return 1;
            }
            // Under normal load, a socket that has been sending heavily is demoted. With two or
            // more active calls that means more than 3000 quick sends with the last one under 8 s
            // ago. With one call it means more than 7000 with the last one under 6 s ago.
            if (this.context.heavyLoad <= 0) {
                if (this.tunnel.activeCalls > 1)
                {
                    if ((this.burstCount > 3000) && (ConfigStore.now() - this.lastSentTime < 8000L))
                    {
                        if ((this.canSendState != 1) && (this.context.statsLevel >= 8)) {
                            if (this.canSendState <= 1)
                            {
                                this.canSendState = 1;
                            }
                            else
                            {
                                this.canSendState = 1;
                                log(5, "EVENT, sock cansend switched e to 1 " + describe());
                            }
                        }
                        return 1;
                    }
                }
                else if ((this.tunnel.activeCalls > 0) && (this.burstCount > 7000) && (ConfigStore.now() - this.lastSentTime < 6000L))
                {
                    if ((this.canSendState != 1) && (this.context.statsLevel >= 8)) {
                        if (this.canSendState <= 1)
                        {
                            this.canSendState = 1;
                        }
                        else
                        {
                            this.canSendState = 1;
                            log(5, "EVENT, sock cansend switched f to 1 " + describe());
                        }
                    }
                    return 1;
                }
            }
            if (this.httpDisconnectAt != 0L)
            {
                if ((this.canSendState != 1) && (this.context.statsLevel >= 8)) {
                    if (this.canSendState <= 1)
                    {
                        this.canSendState = 1;
                    }
                    else
                    {
                        this.canSendState = 1;
                        log(5, "EVENT, sock cansend switched g to g " + describe());
                    }
                }
                return 1;
            }
            // No demotion rule matched, so the general usability level decides.
            int level = usableLevel();
            if ((this.canSendState != level) && (this.context.statsLevel >= 8)) {
                if (this.canSendState <= level)
                {
                    this.canSendState = level;
                }
                else
                {
                    this.canSendState = level;
                    log(5, "EVENT, sock cansend switched h to " + ConfigStore.str(level) + " " + describe());
                }
            }
            return level;
        }
        catch (Throwable e) {}
        return 1;
    }
    
    public Connection getEntry()
    {
        if (this.entry != null) {
            return this.entry;
        }
        if ((this.selector != null) && (this.currentHost != null) && (this.currentHost.length() > 0)) {
            return this.selector.findServerByName(this.currentHost);
        }
        return null;
    }
    
    /**
     * Ranks the socket 0 to 3: 0 dead, 1 degraded, 2 working with some doubt, 3 healthy. The
     * checks run in order and the first match returns. An exception gives 1.
     */
    int usableLevel()
    {
        try
        {
            if ((!this.initialized) || (this.closed) || (this.terminated))
            {
                if ((this.usableState != 0) && (this.context.statsLevel >= 8)) {
                    if (this.usableState <= 0)
                    {
                        this.usableState = 0;
                    }
                    else
                    {
                        this.usableState = 0;
                        log(5, "EVENT, sock isusable switched a to 0 " + describe());
                    }
                }
                return 0;
            }
            if ((this.udpSocket == null) && (this.httpTunnel == null) && ((this.tcpSocket == null) || (!this.tcpSocket.isConnected())) && ((this.tlsSocket == null) || (!this.tlsSocket.isConnected())))
            {
                if ((this.usableState != 0) && (this.context.statsLevel >= 8)) {
                    if (this.usableState <= 0)
                    {
                        this.usableState = 0;
                    }
                    else
                    {
                        this.usableState = 0;
                        log(5, "EVENT, sock isusable switched b to 0 " + describe());
                    }
                }
                return 0;
            }
            // arStage 4 or more makes the socket unusable even though it is still open.
            if (this.arStage >= 4)
            {
                if ((this.usableState != 0) && (this.context.statsLevel >= 8)) {
                    if (this.usableState <= 0)
                    {
                        this.usableState = 0;
                    }
                    else
                    {
                        this.usableState = 0;
                        log(5, "EVENT, sock isusable switched b2 to 0 " + describe());
                    }
                }
                return 0;
            }
            if ((this.readErrors > 1) || (this.errorCount > 1))
            {
                if ((this.usableState != 1) && (this.context.statsLevel >= 8)) {
                    if (this.usableState <= 1)
                    {
                        this.usableState = 1;
                    }
                    else
                    {
                        this.usableState = 1;
                        log(5, "EVENT, sock isusable switched c to 1 " + describe());
                    }
                }
                return 1;
            }
            if ((this.needReconnect) || ((this.sendingHttp) && (this.arStage < 1)) || (!this.acked))
            {
                if ((this.usableState != 1) && (this.context.statsLevel >= 8)) {
                    if (this.usableState <= 1)
                    {
                        this.usableState = 1;
                    }
                    else
                    {
                        this.usableState = 1;
                        log(5, "EVENT, sock isusable switched d to 1 " + describe());
                    }
                }
                return 1;
            }
            if (this.disconnectSignaled)
            {
                if ((this.usableState != 1) && (this.context.statsLevel >= 8)) {
                    if (this.usableState <= 1)
                    {
                        this.usableState = 1;
                    }
                    else
                    {
                        this.usableState = 1;
                        log(5, "EVENT, sock isusable switched e to 1 " + describe());
                    }
                }
                return 1;
            }
            if (this.arStage >= 3)
            {
                if ((this.usableState != 1) && (this.context.statsLevel >= 8)) {
                    if (this.usableState <= 1)
                    {
                        this.usableState = 1;
                    }
                    else
                    {
                        this.usableState = 1;
                        log(5, "EVENT, sock isusable switched f to 1 " + describe());
                    }
                }
                return 1;
            }
            if (this.httpDisconnectAt != 0L)
            {
                if ((this.usableState != 1) && (this.context.statsLevel >= 8)) {
                    if (this.usableState <= 1)
                    {
                        this.usableState = 1;
                    }
                    else
                    {
                        this.usableState = 1;
                        log(5, "EVENT, sock isusable switched g to 1 " + describe());
                    }
                }
                return 1;
            }
            if (this.noPacketCount > 1)
            {
                if ((this.usableState != 1) && (this.context.statsLevel >= 8)) {
                    if (this.usableState <= 1)
                    {
                        this.usableState = 1;
                    }
                    else
                    {
                        this.usableState = 1;
                        log(5, "EVENT, sock isusable switched h to 1 " + describe());
                    }
                }
                return 1;
            }
            if (this.wrongRtp)
            {
                if ((this.usableState != 1) && (this.context.statsLevel >= 8)) {
                    if (this.usableState <= 1)
                    {
                        this.usableState = 1;
                    }
                    else
                    {
                        this.usableState = 1;
                        log(5, "EVENT, sock isusable switched hx to 1 " + describe());
                    }
                }
                return 1;
            }
            if (this.invalidPacketCount > 3L)
            {
                if ((this.usableState != 1) && (this.context.statsLevel >= 8)) {
                    if (this.usableState <= 1)
                    {
                        this.usableState = 1;
                    }
                    else
                    {
                        this.usableState = 1;
                        log(5, "EVENT, sock isusable switched i to 1 " + describe());
                    }
                }
                return 1;
            }
            if (this.recentFailures > 3)
            {
                if ((this.usableState != 1) && (this.context.statsLevel >= 8)) {
                    if (this.usableState <= 1)
                    {
                        this.usableState = 1;
                    }
                    else
                    {
                        this.usableState = 1;
                        log(5, "EVENT, sock isusable switched j to 1 " + describe());
                    }
                }
                return 1;
            }
            if ((this.sendingHttp) && (this.arStage < 1))
            {
                if ((this.usableState != 1) && (this.context.statsLevel >= 8)) {
                    if (this.usableState <= 1)
                    {
                        this.usableState = 1;
                    }
                    else
                    {
                        this.usableState = 1;
                        log(5, "EVENT, sock isusable switched k to 1 " + describe());
                    }
                }
                return 1;
            }
            if ((this.lastErrorMark != 0L) && (ConfigStore.now() - this.lastErrorMark < 60000L))
            {
                if ((this.usableState != 1) && (this.context.statsLevel >= 8)) {
                    if (this.usableState <= 1)
                    {
                        this.usableState = 1;
                    }
                    else
                    {
                        this.usableState = 1;
                        log(5, "EVENT, sock isusable switched l to 1 " + describe());
                    }
                }
                return 1;
            }
            // A socket that has received nothing for about 48 minutes, once it is a minute old, is
            // degraded.
            if (((this.lastRecvTime == 0L) || (ConfigStore.now() - this.lastRecvTime > 2900000L)) && (ConfigStore.now() - this.startTime > 60000L))
            {
                if ((this.usableState != 1) && (this.context.statsLevel >= 8)) {
                    if (this.usableState <= 1)
                    {
                        this.usableState = 1;
                    }
                    else
                    {
                        this.usableState = 1;
                        log(5, "EVENT, sock isusable switched m1 to 1 " + describe());
                    }
                }
                return 1;
            }
            // For transports below 8, silence of 90 s after the first 20 s degrades the socket.
            // For example, a TCP socket started 30 s ago that has never received anything returns
            // 1 here.
            if (((this.lastRecvTime == 0L) || (ConfigStore.now() - this.lastRecvTime > 90000L)) && (this.transport < 8) && (ConfigStore.now() - this.startTime > 20000L))
            {
                if ((this.usableState != 1) && (this.context.statsLevel >= 8)) {
                    if (this.usableState <= 1)
                    {
                        this.usableState = 1;
                    }
                    else
                    {
                        this.usableState = 1;
                        log(5, "EVENT, sock isusable switched m2 to 1 " + describe());
                    }
                }
                return 1;
            }
            // Read-only sockets are expected to receive, so the limit drops to 40 s once the
            // socket is 10 s old. Mode-1 sockets that pass this check still fall to the 60 s rule
            // just below.
            if (((this.lastRecvTime == 0L) || (ConfigStore.now() - this.lastRecvTime > 40000L)) && (this.rwMode == 1) && (ConfigStore.now() - this.startTime > 10000L))
            {
                if ((this.usableState != 1) && (this.context.statsLevel >= 8)) {
                    if (this.usableState <= 1)
                    {
                        this.usableState = 1;
                    }
                    else
                    {
                        this.usableState = 1;
                        log(5, "EVENT, sock isusable switched n1 to 1 " + describe());
                    }
                }
                return 1;
            }
            if (((this.lastRecvTime == 0L) || (ConfigStore.now() - this.lastRecvTime > 60000L)) && (this.rwMode != 2) && (ConfigStore.now() - this.startTime > 10000L))
            {
                if ((this.usableState != 1) && (this.context.statsLevel >= 8)) {
                    if (this.usableState <= 1)
                    {
                        this.usableState = 1;
                    }
                    else
                    {
                        this.usableState = 1;
                        log(5, "EVENT, sock isusable switched n2 to 1 " + describe());
                    }
                }
                return 1;
            }
            // Nothing sent for more than 10 minutes also degrades the socket.
            if ((this.lastSentTime != 0L) && (ConfigStore.now() - this.lastSentTime > 600000L))
            {
                if ((this.usableState != 1) && (this.context.statsLevel >= 8)) {
                    if (this.usableState <= 1)
                    {
                        this.usableState = 1;
                    }
                    else
                    {
                        this.usableState = 1;
                        log(5, "EVENT, sock isusable switched o to 1 " + describe());
                    }
                }
                return 1;
            }
            if ((this.consecutiveSends > 1) && (ConfigStore.now() - this.lastErrorTime > 5000L))
            {
                if ((this.usableState != 1) && (this.context.statsLevel >= 8)) {
                    if (this.usableState <= 1)
                    {
                        this.usableState = 1;
                    }
                    else
                    {
                        this.usableState = 1;
                        log(5, "EVENT, sock isusable switched p to 1 " + describe());
                    }
                }
                return 1;
            }
            // lastWriteTime is stamped when initTunnel starts, so every non-HTTP transport is
            // marked degraded once that stamp is more than 40 s old and the socket is past its
            // first 10 s.
            if ((ConfigStore.now() - this.lastWriteTime > 40000L) && (ConfigStore.now() - this.startTime > 10000L) && (this.transport != 8))
            {
                if ((this.usableState != 1) && (this.context.statsLevel >= 8)) {
                    if (this.usableState <= 1)
                    {
                        this.usableState = 1;
                    }
                    else
                    {
                        this.usableState = 1;
                        log(5, "EVENT, sock isusable switched r to 1 " + describe());
                    }
                }
                return 1;
            }
            if (this.localPort < 0)
            {
                if ((this.usableState != 1) && (this.context.statsLevel >= 8)) {
                    if (this.usableState <= 1)
                    {
                        this.usableState = 1;
                    }
                    else
                    {
                        this.usableState = 1;
                        log(5, "EVENT, sock isusable switched s to 1 " + describe());
                    }
                }
                return 1;
            }
            if (this.terminated)
            {
                if ((this.usableState != 1) && (this.context.statsLevel >= 8)) {
                    if (this.usableState <= 1)
                    {
                        this.usableState = 1;
                    }
                    else
                    {
                        this.usableState = 1;
                        log(5, "EVENT, sock isusable switched t to 1 " + describe());
                    }
                }
                return 1;
            }
            // With an HTTP helper, helper states below 2 pass straight through as the level.
            if (this.httpTunnel != null)
            {
                int tunnelState = this.httpTunnel.status();
                if (tunnelState < 2)
                {
                    if ((this.usableState != tunnelState) && (this.context.statsLevel >= 8)) {
                        if (this.usableState <= tunnelState)
                        {
                            this.usableState = tunnelState;
                        }
                        else
                        {
                            this.usableState = tunnelState;
                            log(5, "EVENT, sock isusable switched v to " + ConfigStore.str(tunnelState) + " " + describe());
                        }
                    }
                    return tunnelState;
                }
                if ((this.arStage < 1) && (!this.sendingHttp) && (this.readErrors <= 0) && (this.errorCount <= 0))
                {
                    if ((this.usableState != 3) && (this.context.statsLevel >= 8)) {
                        if (this.usableState <= 3)
                        {
                            this.usableState = 3;
                        }
                        else
                        {
                            this.usableState = 3;
                            log(5, "EVENT, sock isusable switched x to 3 " + describe());
                        }
                    }
                    return 3;
                }
                if ((this.usableState != 2) && (this.context.statsLevel >= 8)) {
                    if (this.usableState <= 2)
                    {
                        this.usableState = 2;
                    }
                    else
                    {
                        this.usableState = 2;
                        log(5, "EVENT, sock isusable switched z to 2 " + describe());
                    }
                }
                return 2;
            }
            // Any reconnect stage, pending close or error keeps a healthy socket at 2 instead of
            // 3.
            if ((this.arStage >= 1) || (this.sendingHttp) || (this.readErrors > 0) || (this.errorCount > 0))
            {
                if ((this.usableState != 2) && (this.context.statsLevel >= 8)) {
                    if (this.usableState <= 2)
                    {
                        this.usableState = 2;
                    }
                    else
                    {
                        this.usableState = 2;
                        log(5, "EVENT, sock isusable switched y to 2 " + describe());
                    }
                }
                return 2;
            }
            if ((this.usableState != 3) && (this.context.statsLevel >= 8)) {
                if (this.usableState <= 3)
                {
                    this.usableState = 3;
                }
                else
                {
                    this.usableState = 3;
                    log(5, "EVENT, sock isusable switched z to 3 " + describe());
                }
            }
            return 3;
        }
        catch (Throwable e) {}
        return 1;
    }
    
    int sendScore()
    {
        // Includes the direction and load terms, which makes it the value used when choosing a
        // socket to send on.
        return computeScore(true);
    }
    
    String describe()
    {
        // Builds a one-line diagnostic. It calls usableLevel, canSend and sendScore, so printing
        // it can itself log level changes. The averages are printed only when their counts are
        // positive, which avoids dividing by zero.
        String str = "";
        str = str + "id: " + ConfigStore.str(this.sessionId) + " ";
        str = str + "tp: " + TransportSelector.transportName(this.transport) + " ";
        str = str + "localport: " + ConfigStore.str(this.localPort) + " ";
        str = str + "remote: " + remoteAddr() + ":" + ConfigStore.str(getRemotePort()) + " ";
        str = str + "rwmode: " + TransportSelector.directionLabel(this.rwMode) + " ";
        str = str + "acked: " + (this.acked ? "yes" : "no") + " ";
        str = str + "usable: " + ConfigStore.str(usableLevel()) + " ";
        str = str + "cansend: " + ConfigStore.str(canSend()) + " ";
        str = str + "cansendex: " + ConfigStore.str(sendScore()) + " ";
        if (!this.initialized) {
            str = str + "noinit ";
        }
        if (this.readErrors > 0) {
            str = str + "errors: " + ConfigStore.str(this.readErrors) + " ";
        }
        if (this.errorCount > 0) {
            str = str + "senderrorcount: " + ConfigStore.str(this.errorCount) + " ";
        }
        if (this.invalidPacketCount > 0L) {
            str = str + "subsinvalidpackets: " + ConfigStore.longStr(this.invalidPacketCount) + " ";
        }
        if (this.noPacketCount > 0) {
            str = str + "nopacketproblemcount: " + ConfigStore.longStr(this.noPacketCount) + " ";
        }
        if (this.arStage > 0) {
            str = str + "ar_stage: " + ConfigStore.str(this.arStage) + " ";
        }
        if (this.needReconnect) {
            str = str + "needreconnect ";
        }
        if (this.httpDisconnectAt != 0L) {
            str = str + "httpdisconnected ";
        }
        if (this.disconnectSignaled) {
            str = str + "discwassignaled ";
        }
        if (this.firstSentTime != 0L) {
            str = str + "firstsent: " + ConfigStore.longStr((ConfigStore.now() - this.firstSentTime) / 1000L) + " ";
        }
        if (this.lastSentTime != 0L) {
            str = str + "lastsent: " + ConfigStore.longStr((ConfigStore.now() - this.lastSentTime) / 1000L) + " ";
        }
        if ((this.firstSentTime != 0L) && (this.lastSentTime != 0L)) {
            str = str + "senduration: " + ConfigStore.longStr((this.lastSentTime - this.firstSentTime) / 1000L) + " ";
        }
        str = str + "subsout: " + ConfigStore.str(this.burstCount) + " ";
        if (this.firstRecvTime != 0L) {
            str = str + "firstrec: " + ConfigStore.longStr((ConfigStore.now() - this.firstRecvTime) / 1000L) + " ";
        }
        if (this.lastRecvTime != 0L) {
            str = str + "lastrec: " + ConfigStore.longStr((ConfigStore.now() - this.lastRecvTime) / 1000L) + " ";
        }
        if ((this.firstRecvTime != 0L) && (this.lastRecvTime != 0L)) {
            str = str + "recuration: " + ConfigStore.longStr((this.lastRecvTime - this.firstRecvTime) / 1000L) + " ";
        }
        str = str + "subsin: " + ConfigStore.str(this.recentRecv) + " ";
        str = str + "alldration: " + ConfigStore.longStr((ConfigStore.now() - this.startTime) / 1000L) + " ";
        str = str + "sentcount: " + ConfigStore.longStr(this.sentCount) + " ";
        str = str + "sentbytes: " + ConfigStore.longStr(this.sentBytes) + " ";
        if (this.sentCount > 0L) {
            str = str + "avgsentsize: " + ConfigStore.longStr(this.sentBytes / this.sentCount) + " ";
        }
        str = str + "recvcount: " + ConfigStore.longStr(this.recvCount) + " ";
        str = str + "recbytes: " + ConfigStore.longStr(this.recvBytes) + " ";
        if (this.recvCount > 0L) {
            str = str + "avgrecsize: " + ConfigStore.longStr(this.recvBytes / this.recvCount) + " ";
        }
        str = str + (this.wrongRtp ? "wrongrtp " : "");
        if (this.transport > 2) {
            str = str + (this.nagleOff ? "disablednagle" : "withnagledelay") + " ";
        }
        return str;
    }
    
    // Higher score means a better socket to send on; large negative values mark unusable sockets.
    int computeScore(boolean withMode)
    {
        // Penalties add up from 0. A healthy socket scores around 0 to 180, and magnitudes of 1000
        // or more mark serious trouble. Worked example: an open, acked TCP socket in mode 2 with
        // 20 recent receives, one active call, no errors, and traffic in both directions within
        // the last second scores 80 + 100 = 180.
        int i = 0;
        try
        {
            // Dead sockets lose 1,000,000 and sockets with no connected UDP, TCP or TLS channel
            // lose 100,000, so either one ranks below every working socket.
            if ((!this.initialized) || (this.closed) || (this.terminated)) {
                i -= 1000000;
            }
            if ((this.udpSocket == null) && ((this.tcpSocket == null) || (!this.tcpSocket.isConnected())) && ((this.tlsSocket == null) || (!this.tlsSocket.isConnected()))) {
                i -= 100000;
            }
            // The direction and load terms apply only when the caller asks for them. sendScore
            // always does.
            if (withMode)
            {
                if (this.rwMode == 1) {
                    i -= 1000;
                } else if ((this.rwMode == 2) && (this.recentRecv < 150)) {
                    i += 80;
                }
                if ((this.tunnel.activeCalls > 0) || (this.transport == 13) || (this.transport == 8)) {
                    if (this.rwMode == 1) {
                        i -= 300;
                    } else if ((this.rwMode == 2) && (this.recentRecv < 150)) {
                        i += 100;
                    }
                }
                // Heavy receive bursts suggest the link is busy with incoming data. 150, 190 and
                // 600 recent receives cost 40, 60 and 80 points, and each penalty doubles while a
                // call is active.
                if (this.recentRecv > 600)
                {
                    i -= 80;
                    if (this.tunnel.activeCalls > 0) {
                        i -= 80;
                    }
                }
                else if (this.recentRecv > 190)
                {
                    i -= 60;
                    if (this.tunnel.activeCalls > 0) {
                        i -= 60;
                    }
                }
                else if (this.recentRecv > 150)
                {
                    i -= 40;
                    if (this.tunnel.activeCalls > 0) {
                        i -= 40;
                    }
                }
                if ((this.sentBytes > this.contentLen) && (this.contentLen > 0)) {
                    i--;
                }
            }
            if (this.wrongRtp) {
                i -= 60;
            }
            if (this.httpDisconnectAt != 0L)
            {
                i -= 10000;
                if (ConfigStore.now() - this.httpDisconnectAt > 1900L) {
                    i -= 10000;
                }
            }
            // Read and send errors cost 1400 points per step. Three read errors with no send
            // errors, for example, cost 2800.
            if ((this.readErrors > 0) || (this.errorCount > 0))
            {
                i -= 1400;
                if ((this.readErrors > 1) || (this.errorCount > 2)) {
                    i -= 1400;
                }
                if ((this.readErrors > 2) || (this.errorCount > 4)) {
                    i -= 1400;
                }
                if ((this.readErrors > 4) && (this.errorCount > 10)) {
                    i -= 1400;
                }
            }
            if (!this.acked) {
                i -= 3800;
            }
            // A pending reconnect, or a close request made before arStage reaches 1, costs 3000. A
            // close request made after that costs only 300.
            if ((!this.needReconnect) && ((!this.sendingHttp) || (this.arStage >= 1)))
            {
                if (this.sendingHttp) {
                    i -= 300;
                }
            }
            else
            {
                i -= 3000;
            }
            if (this.disconnectSignaled) {
                i -= 2000;
            }
            if (this.arStage >= 4) {
                i -= 4500;
            } else if (this.arStage >= 3) {
                i -= 3200;
            } else if (this.arStage >= 2) {
                i -= 160;
            } else if (this.arStage >= 1) {
                i -= 100;
            }
            if (this.invalidPacketCount > 0L) {
                i -= 10;
            }
            if (this.invalidPacketCount > 6L) {
                i -= 200;
            }
            if (this.noPacketCount > 0) {
                i -= 1000;
            }
            if (this.noPacketCount > 1) {
                i -= 1000;
            }
            if (this.noPacketCount > 5) {
                i -= 1000;
            }
            if ((this.sendingHttp) && (this.arStage < 1)) {
                i -= 1000;
            }
            if ((this.lastErrorMark != 0L) && (ConfigStore.now() - this.lastErrorMark < 60000L)) {
                i -= 500;
            }
            // Recent failures are penalized on a stepped scale from 2 up to 1000 points.
            if (this.recentFailures > 100) {
                i -= 1000;
            } else if (this.recentFailures > 20) {
                i -= 200;
            } else if (this.recentFailures > 8) {
                i -= 80;
            } else if (this.recentFailures > 3) {
                i -= 30;
            } else if (this.recentFailures > 1) {
                i -= 10;
            } else if (this.recentFailures > 0) {
                i -= 2;
            }
            if ((this.lastSentTime != 0L) && (ConfigStore.now() - this.lastSentTime > 600000L)) {
                i -= 600;
            }
            if ((this.lastSentTime != 0L) && (ConfigStore.now() - this.lastSentTime > 6000000L)) {
                i -= 2000;
            }
            // Sockets less than 1.2 s old lose 10 points, and those under 0.1 s old lose 50 more,
            // so a slightly older socket of equal quality wins.
            if (ConfigStore.now() - this.startTime < 1200L)
            {
                i -= 10;
                if (ConfigStore.now() - this.startTime < 100L) {
                    i -= 50;
                }
            }
            if ((this.consecutiveSends > 3) && (this.lastErrorTime != 0L) && (ConfigStore.now() - this.lastErrorTime > 10000L)) {
                i -= 2000;
            } else if ((this.consecutiveSends > 1) && (this.lastErrorTime != 0L) && (ConfigStore.now() - this.lastErrorTime > 5000L)) {
                i -= 500;
            } else if ((this.lastErrorTime != 0L) && (ConfigStore.now() - this.lastErrorTime > 1200L)) {
                i -= 30;
            }
            // Receive silence is scored once, and the first threshold broken decides the penalty.
            // Silence over 2,700,000 ms costs 700 and over 1,000,000 ms costs 500, counted only
            // after the first 20 s. The 80 s and 34 s rules cost 300, and a final 50 s rule
            // applies outside mode 2. For example, a mode-1 socket silent for 40 s at age 60 s
            // loses 300.
            if (((this.lastRecvTime != 0L) && (ConfigStore.now() - this.lastRecvTime <= 2700000L)) || (ConfigStore.now() - this.startTime <= 20000L))
            {
                if (((this.lastRecvTime != 0L) && (ConfigStore.now() - this.lastRecvTime <= 1000000L)) || (ConfigStore.now() - this.startTime <= 20000L))
                {
                    if (((this.lastRecvTime != 0L) && (ConfigStore.now() - this.lastRecvTime <= 80000L)) || ((this.rwMode != 2) && (this.transport >= 8)) || (ConfigStore.now() - this.startTime <= 20000L))
                    {
                        if (((this.lastRecvTime != 0L) && (ConfigStore.now() - this.lastRecvTime <= 34000L)) || (this.rwMode != 1) || (ConfigStore.now() - this.startTime <= 10000L))
                        {
                            if (((this.lastRecvTime == 0L) || (ConfigStore.now() - this.lastRecvTime > 50000L)) && (this.rwMode != 2) && (ConfigStore.now() - this.startTime > 10000L)) {
                                i -= 300;
                            }
                        }
                        else
                        {
                            i -= 300;
                        }
                    }
                    else
                    {
                        i -= 300;
                    }
                }
                else
                {
                    i -= 500;
                }
            }
            else
            {
                i -= 700;
            }
            if ((ConfigStore.now() - this.lastQuietTime > 80000L) && (ConfigStore.now() - this.startTime > 30000L) && (this.transport != 8)) {
                i -= 100;
            }
            if ((ConfigStore.now() - this.lastWriteTime > 40000L) && (ConfigStore.now() - this.startTime > 10000L) && (this.transport != 8)) {
                i -= 100;
            }
            // The rapidSends penalties apply only to transports below 12 after the first 10 s.
            // They are larger while calls are active, and skipped when the tunnel has lowDelay set
            // to 1 and no calls.
            if ((this.transport < 12) && (ConfigStore.now() - this.startTime > 10000L)) {
                if (this.tunnel.activeCalls > 0)
                {
                    if ((this.rapidSends > 1400L) && (ConfigStore.now() - this.lastPauseTime > 50000L)) {
                        i -= 290;
                    } else if ((this.rapidSends > 750L) && (ConfigStore.now() - this.lastPauseTime > 30000L)) {
                        i -= 190;
                    } else if ((this.rapidSends > 500L) && (ConfigStore.now() - this.lastPauseTime > 20000L)) {
                        i -= 140;
                    } else if ((this.rapidSends > 250L) && (ConfigStore.now() - this.lastPauseTime > 10000L)) {
                        i -= 75;
                    }
                }
                else if (this.tunnel.lowDelay != 1)
                {
                    if ((this.rapidSends > 1400L) && (ConfigStore.now() - this.lastPauseTime > 50000L)) {
                        i -= 250;
                    } else if ((this.rapidSends > 750L) && (ConfigStore.now() - this.lastPauseTime > 30000L)) {
                        i -= 150;
                    } else if ((this.rapidSends > 500L) && (ConfigStore.now() - this.lastPauseTime > 20000L)) {
                        i -= 100;
                    } else if ((this.rapidSends > 250L) && (ConfigStore.now() - this.lastPauseTime > 10000L)) {
                        i -= 50;
                    }
                }
            }
            // Under normal load a socket sending long bursts loses a little score. The penalty
            // grows with burstCount and with the number of active calls, and only counts while the
            // last send is recent.
            if (this.context.heavyLoad <= 0) {
                if (this.tunnel.activeCalls > 1)
                {
                    if ((this.burstCount > 1500) && (ConfigStore.now() - this.lastSentTime < 8000L)) {
                        i -= 100;
                    } else if ((this.burstCount > 800) && (ConfigStore.now() - this.lastSentTime < 10000L)) {
                        i -= 30;
                    } else if ((this.burstCount > 400) && (ConfigStore.now() - this.lastSentTime < 14000L)) {
                        i -= 10;
                    }
                }
                else if (this.tunnel.activeCalls > 0)
                {
                    if ((this.burstCount > 4000) && (ConfigStore.now() - this.lastSentTime < 7000L)) {
                        i -= 70;
                    } else if ((this.burstCount > 2000) && (ConfigStore.now() - this.lastSentTime < 8000L)) {
                        i -= 20;
                    } else if ((this.burstCount > 1000) && (ConfigStore.now() - this.lastSentTime < 12000L)) {
                        i -= 5;
                    } else if ((this.burstCount > 400) && (ConfigStore.now() - this.lastSentTime < 14000L)) {
                        i--;
                    }
                }
                else if ((this.burstCount > 8000) && (ConfigStore.now() - this.lastSentTime < 5000L)) {
                    i -= 20;
                } else if ((this.burstCount > 4000) && (ConfigStore.now() - this.lastSentTime < 6000L)) {
                    i -= 10;
                } else if ((this.burstCount > 2000) && (ConfigStore.now() - this.lastSentTime < 9000L)) {
                    i -= 2;
                } else if ((this.burstCount > 800) && (ConfigStore.now() - this.lastSentTime < 10000L)) {
                    i--;
                }
            }
            if (this.localPort < 0) {
                i -= 300;
            }
            if (this.terminated) {
                i -= 500;
            }
            // An HTTP helper below state 2 costs 500 points in total.
            if ((this.httpTunnel != null) && (this.httpTunnel.status() < 2))
            {
                i -= 50;
                if (this.httpTunnel.status() < 2) {
                    i -= 450;
                }
            }
            // These small deductions only break ties in favour of sockets that have already
            // carried traffic.
            if (this.recvCount < 1L) {
                i -= 2;
            }
            if (this.sentCount < 1L) {
                i--;
            }
            return i;
        }
        catch (Throwable e)
        {
            // An exception still returns the penalties gathered so far, pushed 100000 further
            // down.
            return i - 100000;
        }
    }
    
    public void markClosed()
    {
        // Only the first call does anything, so the tunnel's onClosed runs at most once per
        // connection. The sockets stay open until run's exit path or closeSockets.
        if (this.disconnectSignaled) {
            return;
        }
        this.disconnectSignaled = true;
        closeQuiet();
        if (this.tunnel != null) {
            this.tunnel.onClosed(this);
        }
    }
    
    public void closeQuiet()
    {
        // Sends the normal close request: not immediate and not slow.
        requestClose(false, false);
    }
    
    /**
     * Asks the far end to close by sending a control string through the tunnel, and returns
     * whether it was sent. Icn is used when closeNow is set, Isl when slow is set, and Isn
     * otherwise.
     */
    public boolean requestClose(boolean closeNow, boolean slow)
    {
        try
        {
            if (!this.acked) {
                return false;
            }
            if (this.sendingHttp) {
                return false;
            }
            // On the HTTP transport in selector http mode 0, or on a read-only socket, only an
            // immediate close is sent.
            if ((this.transport == 8) && ((this.selector.httpMode == 0) || (this.rwMode == 1)) && (!closeNow)) {
                return false;
            }
            // The flag is set before the canSend check. If this call sends nothing, later calls
            // still return early until releaseRequest or initTunnel clears it.
            this.sendingHttp = true;
            this.readClosing = false;
            // While the application exits, every close becomes immediate and not slow.
            if (this.context.exiting)
            {
                closeNow = true;
                slow = false;
            }
            if ((canSend() <= 0) || (this.tunnel == null)) {
                return false;
            }
            int i = 1;
            if ((this.transport == 0) && (!closeNow)) {
                i = 2;
            }
            if (0 >= i) {
                return false;
            }
            if (closeNow) {
                return this.tunnel.sendControl(this, "Icn", true, true);
            }
            if (slow) {
                return this.tunnel.sendControl(this, "Isl", true, true);
            }
            return this.tunnel.sendControl(this, "Isn", true, true);
        }
        catch (Throwable e) {}
        return false;
    }
    
    /**
     * Counterpart to requestClose. It clears sendingHttp and sends "Irn" once, with readClosing
     * guarding repeats, except in the same HTTP cases that requestClose skips.
     */
    public void releaseRequest()
    {
        try
        {
            if (!this.acked) {
                return;
            }
            if (this.readClosing) {
                return;
            }
            this.readClosing = true;
            this.sendingHttp = false;
            if ((this.transport == 8) && ((this.selector.httpMode == 0) || (this.rwMode == 1))) {
                return;
            }
            if ((canSend() > 0) && (this.tunnel != null)) {
                this.tunnel.sendControl(this, "Irn", true, true);
            }
        }
        catch (Throwable e) {}
    }
    
    public void terminate()
    {
        try
        {
            // Logging and the stats line happen only the first time, and the stats buffer grows no
            // further once it holds 60000 characters.
            if (!this.terminated)
            {
                log(5, "EVENT, terminated sock " + describe());
                if ((this.context.statsLevel >= 6) && (this.tunnel.stats.length() < 60000)) {
                    this.tunnel.stats.append("end x: {" + ConfigStore.timeStamp() + "} " + describe() + "\r\n");
                }
            }
            closeQuiet();
            // Setting this flag ends run's loop and any initTunnel port loop at their next check.
            this.terminated = true;
        }
        catch (Throwable e) {}
    }
    
    public void closeSockets()
    {
        try
        {
            // The method is idempotent. A second call returns immediately until initTunnel clears
            // closed again.
            if (this.closed) {
                return;
            }
            this.closed = true;
            if (this.initialized) {
                this.initialized = false;
            }
            // Each close has its own try block, so one failing close does not stop the others from
            // running.
            try
            {
                if (this.udpSocket != null) {
                    this.udpSocket.close();
                }
            }
            catch (Throwable e) {}
            // -1 marks "no local port" for usableLevel and computeScore.
            this.localPort = (-1);
            if (this.httpTunnel != null) {
                try
                {
                    this.httpTunnel.shutdown();
                }
                catch (Throwable e) {}
            }
            if (this.inStream != null) {
                try
                {
                    this.inStream.close();
                }
                catch (Throwable e) {}
            }
            if (this.outStream != null) {
                try
                {
                    this.outStream.close();
                }
                catch (Throwable e) {}
            }
            if (this.tcpSocket != null) {
                try
                {
                    this.tcpSocket.close();
                }
                catch (Throwable e) {}
            }
            if (this.tlsSocket != null) {
                try
                {
                    this.tlsSocket.close();
                }
                catch (Throwable e) {}
            }
            this.httpTunnel = null;
            this.udpSocket = null;
            this.tcpSocket = null;
            this.tlsSocket = null;
            this.tlsFactory = null;
            this.inStream = null;
            this.outStream = null;
            this.initialized = false;
            this.closed = true;
        }
        catch (Throwable e) {}
    }
    
    boolean connectTlsDefault()
    {
        return connectTlsVia(null, "", 0);
    }
    
    boolean connectTls(Proxy proxy)
    {
        return connectTlsVia(proxy, "", 0);
    }
    
    boolean connectTlsTo(String host, int port)
    {
        return connectTlsVia(null, host, port);
    }
    
    /**
     * Prepares tlsSocket. With a real proxy it connects a plain socket through the proxy, using a
     * timeout of 6 to 25 s, and layers TLS on top. Otherwise it creates an unconnected TLS socket
     * that the caller must connect. Callers test tlsSocket for null instead of using the return
     * value.
     */
    boolean connectTlsVia(Proxy proxy, String host, int port)
    {
        int stage;
        try
        {
            stage = 1;
            if (this.tlsSocket != null) {
                try
                {
                    this.tlsSocket.close();
                }
                catch (Throwable e) {}
            }
            this.tlsSocket = null;
            this.tlsFactory = null;
            stage = 2;
            // An empty host or a port below 1 falls back to the configured remoteHost and
            // remotePort.
            if ((host.length() < 1) || (port < 1))
            {
                stage = 3;
                host = this.remoteHost;
                port = this.remotePort;
            }
            log(5, "EVENT, TLS connect to " + host + ":" + ConfigStore.str(port));
            stage = 4;
            stage = 10;
            if (this.tlsFactory == null) {
                this.tlsFactory = ((SSLSocketFactory)SSLSocketFactory.getDefault());
            }
            stage = 11;
            if ((proxy != null) && (proxy != Proxy.NO_PROXY))
            {
                stage = 1112;
                log(5, "EVENT,tls init with proxy " + host + ":" + ConfigStore.str(port));
                Socket plainSocket = new Socket(proxy);
                plainSocket.connect(new InetSocketAddress(host, port), this.context.random(6000, 25000));
                // The final true makes closing the TLS socket also close the proxied plain socket
                // beneath it.
                this.tlsSocket = ((SSLSocket)this.tlsFactory.createSocket(plainSocket, host, port, true));
            }
            else
            {
                stage = 1111;
                log(5, "EVENT,tls init with def proxy");
                this.tlsSocket = ((SSLSocket)this.tlsFactory.createSocket());
            }
            SSLParameters tlsParameters = this.tlsSocket.getSSLParameters();
            // The HTTPS algorithm makes the TLS handshake check the server certificate against the
            // host name.
            tlsParameters.setEndpointIdentificationAlgorithm("HTTPS");
            this.tlsSocket.setSSLParameters(tlsParameters);
            try
            {
                this.tlsSocket.setUseClientMode(true);
                this.tlsSocket.setNeedClientAuth(false);
                this.tlsSocket.setWantClientAuth(false);
            }
            catch (Throwable e)
            {
                this.context.logException(3, "tlssetparams", e);
            }
        }
        catch (Throwable e)
        {
            this.context.logException(3, "InitTLSSocket", e);
            return false;
        }
        stage = 12;
        return true;
    }
    
    public int bindAndConnect(int port, boolean force)
    {
        return initTunnel(port, "", 0, force);
    }
    
    // Picks a local port that was not handed out recently.
    int pickLocalPort(int port)
    {
        // Values below 3 mean "any port", so a random port between 5000 and 63000 is used instead.
        int candidate = port;
        if (candidate < 3) {
            candidate = this.context.random(5000, 63000);
        }
        // The loop rerolls up to 80 times while the candidate is already in usedPorts. After 80
        // tries it returns the last pick even if that port was used before.
        for (int tries = 0; (tries < 80) && (this.usedPorts.indexOf("," + ConfigStore.str(candidate) + ",") >= 0); tries++) {
            candidate = this.context.random(5000, 63000);
        }
        // Once the list passes 800 characters, the first 400 are dropped so the list stays bounded
        // and older entries can be reused.
        if (this.usedPorts.length() > 800) {
            this.usedPorts = ("," + this.usedPorts.substring(400));
        }
        this.usedPorts = (this.usedPorts + ConfigStore.str(candidate) + ",");
        return candidate;
    }
    
    /**
     * Connects this socket and returns the local port, or -1 on failure. It tries up to 50 local
     * ports, from bindPort upward in steps of 2. Every try builds a fresh socket according to
     * transport and proxyMode, tunes it, connects it, and returns on the first success.
     */
    public int initTunnel(int bindPort, String host, int port, boolean force)
    {
        try
        {
            if (this.terminated) {
                return -1;
            }
            // Rejects a call made within 90 s of an unfinished attempt. Negative differences,
            // caused by the clock moving back, are not blocked.
            if ((this.lastAttemptTime != 0L) && (ConfigStore.now() - this.lastAttemptTime < 90000L) && (ConfigStore.now() - this.lastAttemptTime >= 0L)) {
                return -1;
            }
            this.lastAttemptTime = ConfigStore.now();
            // Old sockets are closed first. closeSockets leaves closed set, so the next lines
            // reset it and the other per-connection state for the new attempt.
            closeSockets();
            this.terminated = false;
            this.closed = false;
            this.needReconnect = false;
            this.readTimeouts = 0;
            this.readErrors = 0;
            this.disconnectSignaled = false;
            this.sendingHttp = false;
            this.nagleOff = false;
            this.retryCount = 0;
            this.proxyConnected = false;
            this.invalidPacketCount = 0L;
            this.lastCheckTime = 0L;
            this.lastWriteTime = 0L;
            this.lastQuietTime = 0L;
            this.noPacketCount = 0;
            this.sentBytesTmp = 0;
            this.sendCounter = 0;
            // Both tunnel counters count attempts, not successes.
            this.tunnel.connectAttempts += 1;
            this.tunnel.socketInits += 1;
            this.startTime = ConfigStore.now();
            this.delayValue = this.context.random(2, 10000);
            this.initialDelay = this.delayValue;
            this.initTime = ConfigStore.now();
            this.initWait = this.context.random(6000, 10000);
            this.lastQuietTime = ConfigStore.now();
            this.lastWriteTime = ConfigStore.now();
            // A bind port below 3 means "choose one": a random value between 1024 and 64435 is
            // used.
            if (bindPort < 3) {
                bindPort = this.context.randomRange(1024, 64435);
            }
            this.bindPort = bindPort;
            if ((host != null) && (host.length() > 0)) {
                this.remoteHost = host;
            }
            if (port > 0) {
                this.remotePort = port;
            }
            String targetHost = this.remoteHost;
            int targetPort = this.remotePort;
            // Relay entries of type 6 or 7 are reached at the address the selector gives for the
            // current transport, not at remoteHost.
            if ((this.entry != null) && ((this.entry.type == 6) || (this.entry.type == 7)))
            {
                String address = this.selector.serverAddress(this.entry, this.transport, false);
                targetHost = this.context.hostPart(address);
                targetPort = this.context.portPart(address);
            }
            log(3, "EVENT,tclient init with transport " + TransportSelector.transportName(this.transport) + " local: " + ConfigStore.str(bindPort) + " remote: " + targetHost + ":" + ConfigStore.str(targetPort));
            int stage = 101;
            // Transports 11 and 6 connect to a proxy instead of the destination. Transport 11 uses
            // the tunnel's configured HTTP proxy when one is set, and otherwise the proxy that
            // findProxy finds. If no proxy is known, the destination is used directly.
            if ((this.transport == 11) || (this.transport == 6))
            {
                stage = 102;
                if ((this.transport == 11) && (this.tunnel.httpProxyPort > 0) && (this.tunnel.httpProxyHost.length() > 0))
                {
                    targetHost = this.context.proxyHostFor(this.tunnel.httpProxyHost, this.remoteHost);
                    targetPort = this.context.proxyPortFor(this.tunnel.httpProxyPort, this.remoteHost);
                }
                else
                {
                    this.context.findProxy(this.remoteHost);
                    targetHost = this.context.foundProxyHost;
                    targetPort = this.context.foundProxyPort;
                }
                if ((targetPort < 1) || (targetHost.length() < 1))
                {
                    targetHost = this.remoteHost;
                    targetPort = this.remotePort;
                }
            }
            this.currentHost = targetHost;
            this.currentPort = targetPort;
            long began = ConfigStore.now();
            int attempts = 0;
            int lastPort = bindPort + 100;
            // Example: bindPort 5000 tries local ports 5000, 5002 and so on up to 5098, so at most
            // 50 tries in total.
            for (int localTry = bindPort; (localTry < lastPort) && (!this.terminated); localTry += 2) {
                try
                {
                    this.closed = false;
                    // Unless force is set, the time budget takes over once more than one try and
                    // more than 1 s have been spent. For example, a third try starting 6 s in
                    // stops at timeout1, and stream transports stop after 5 tries.
                    if ((!force) && (attempts > 0) && (ConfigStore.now() - began > 1000L))
                    {
                        if ((ConfigStore.now() - began > 8000L) && (attempts > 1))
                        {
                            log(5, "WARNING,init timeout0");
                            break;
                        }
                        if ((ConfigStore.now() - began > 5000L) && (attempts > 2))
                        {
                            log(5, "WARNING,init timeout1");
                            break;
                        }
                        if (ConfigStore.now() - began > 15000L)
                        {
                            log(5, "WARNING,init timeout2");
                            break;
                        }
                        if ((this.transport > 12) && (attempts > 3))
                        {
                            log(5, "WARNING,init timeout3");
                            break;
                        }
                        if ((this.transport > 2) && (attempts > 5))
                        {
                            log(5, "WARNING,init timeout4");
                            break;
                        }
                    }
                    attempts++;
                    log(3, "EVENT,tclient bind to port " + ConfigStore.str(localTry) + " (" + transportName() + ") " + ConfigStore.str(attempts));
                    // From the eighth try on, stream transports wait 300 ms before each try.
                    if ((attempts > 7) && (this.transport > 2)) {
                        sleep(300L);
                    }
                    // Streams and TCP/TLS sockets left over from the previous try are closed
                    // before new ones are built.
                    closeStreams();
                    // UDP binds to pickLocalPort(localTry) in about 30% of tries. Otherwise a
                    // second roll picks a fresh random unused port most of the time, or lets the
                    // system choose. Most of the time a read timeout of 18 to 28 s is also set.
                    if (this.transport < 2)
                    {
                        if (this.context.random(0, 100) > 70) {
                            this.udpSocket = new DatagramSocket(pickLocalPort(localTry));
                        } else if (this.context.random(0, 100) > 22) {
                            this.udpSocket = new DatagramSocket(pickLocalPort(0));
                        } else {
                            this.udpSocket = new DatagramSocket();
                        }
                        if (this.context.random(0, 100) > 20) {
                            this.udpSocket.setSoTimeout(this.context.random(18000, 28000));
                        }
                        this.udpSocket.setReceiveBufferSize(ConfigStore.receiveBufferSize());
                        this.udpSocket.setSendBufferSize(ConfigStore.sendBufferSize());
                    }
                    else
                    {
                        // Mode 1 is the default. Each transport has its own roll table. For
                        // transport 6, a roll of 97 gives 3, 90 gives 2, 40 gives 0, and 60 keeps
                        // 1.
                        this.proxyMode = 1;
                        int roll = this.context.random(0, 100);
                        if ((this.transport != 1) && (this.transport != 4) && (this.transport != 10))
                        {
                            if (this.transport == 6)
                            {
                                if (roll > 96) {
                                    this.proxyMode = 3;
                                } else if (roll > 88) {
                                    this.proxyMode = 2;
                                } else if (roll < 45) {
                                    this.proxyMode = 0;
                                }
                            }
                            else if (this.transport == 11)
                            {
                                if (roll > 90) {
                                    this.proxyMode = 3;
                                } else if (roll > 75) {
                                    this.proxyMode = 2;
                                } else if (roll < 35) {
                                    this.proxyMode = 0;
                                }
                            }
                            else if (this.transport == 7)
                            {
                                if (roll > 95) {
                                    this.proxyMode = 3;
                                } else if (roll > 83) {
                                    this.proxyMode = 2;
                                } else if (roll < 25) {
                                    this.proxyMode = 0;
                                }
                            }
                            else if (roll > 90) {
                                this.proxyMode = 3;
                            } else if (roll > 50) {
                                this.proxyMode = 2;
                            } else if (roll < 20) {
                                this.proxyMode = 0;
                            }
                        }
                        else if (roll > 60) {
                            this.proxyMode = 3;
                        } else if (roll > 15) {
                            this.proxyMode = 2;
                        } else if (roll < 5) {
                            this.proxyMode = 0;
                        }
                        // When this socket's last failure used the same mode, up to three rerolls
                        // try to move away from it, with weights 15/35/35/15 across modes 0 to 3.
                        if ((this.lastFailedProxy >= 0) && (this.lastFailedProxy == this.proxyMode))
                        {
                            for (int tries = 0; tries < 3; tries++)
                            {
                                int pick = this.context.random(0, 100);
                                if (pick < 15) {
                                    this.proxyMode = 0;
                                } else if (pick < 50) {
                                    this.proxyMode = 1;
                                } else if (pick < 85) {
                                    this.proxyMode = 2;
                                } else {
                                    this.proxyMode = 3;
                                }
                                if (this.lastFailedProxy != this.proxyMode) {
                                    break;
                                }
                            }
                        }
                        else if ((this.selector.failedProxy >= 0) && (this.selector.failedProxy == this.proxyMode) && (this.lastFailedProxy < 0)) {
                            for (int tries = 0; tries < 1; tries++)
                            {
                                int pick = this.context.random(0, 100);
                                if (pick < 15) {
                                    this.proxyMode = 0;
                                } else if (pick < 50) {
                                    this.proxyMode = 1;
                                } else if (pick < 85) {
                                    this.proxyMode = 2;
                                } else {
                                    this.proxyMode = 3;
                                }
                                if (this.selector.failedProxy != this.proxyMode) {
                                    break;
                                }
                            }
                        }
                        // A mode that worked earlier on this socket is taken back 80% of the time,
                        // unless it is the one that last failed. Otherwise the selector's last
                        // good mode is tried 60% of the time.
                        if ((this.preferredProxy >= 0) && (this.preferredProxy != this.proxyMode) && (this.preferredProxy != this.lastFailedProxy))
                        {
                            if (this.context.random(0, 100) > 20) {
                                this.proxyMode = this.preferredProxy;
                            }
                        }
                        else if ((this.selector.goodProxy >= 0) && (this.preferredProxy < 0) && (this.selector.goodProxy != this.proxyMode) && (this.selector.goodProxy != this.lastFailedProxy) && (this.context.random(0, 100) > 40)) {
                            this.proxyMode = this.selector.goodProxy;
                        }
                        // The precedence runs from weakest to strongest: forcedProxy, then the
                        // stored selector setting, then proxyHint (90% of the time). The final
                        // mode is written back to the selector.
                        if (this.forcedProxy >= 0) {
                            this.proxyMode = this.forcedProxy;
                        }
                        this.proxyMode = this.selector.getIntSetting("usesocksproxy", this.proxyMode);
                        if ((this.proxyHint >= 0) && (this.context.random(0, 100) > 10)) {
                            this.proxyMode = this.proxyHint;
                        }
                        this.selector.setIntSetting("usesocksproxy", this.proxyMode);
                        // The rolls for setting or clearing the default authenticator depend on
                        // the proxy mode and the transport. Both results go through the selector
                        // settings, and they only matter when no explicit authSetting is pending.
                        boolean setAuth = false;
                        boolean clearAuth = false;
                        int authRoll = this.context.random(0, 100);
                        if (this.proxyMode > 2)
                        {
                            if (authRoll > 15) {
                                setAuth = true;
                            }
                            if (authRoll < 8) {
                                clearAuth = true;
                            }
                        }
                        else if ((this.proxyMode <= 1) && (this.transport != 4) && (this.transport != 6) && (this.transport != 10) && (this.transport != 11))
                        {
                            if (authRoll > 70) {
                                setAuth = true;
                            }
                            if (authRoll < 32) {
                                clearAuth = true;
                            }
                        }
                        else
                        {
                            if (authRoll > 30) {
                                setAuth = true;
                            }
                            if (authRoll < 10) {
                                clearAuth = true;
                            }
                        }
                        boolean useSetAuth = this.selector.getBoolSetting("setautoauth", setAuth);
                        this.selector.setBoolSetting("setautoauth", useSetAuth);
                        boolean useClearAuth = this.selector.getBoolSetting("clearautoauth", clearAuth);
                        this.selector.setBoolSetting("clearautoauth", useClearAuth);
                        // A pending selector authSetting (1 set, 3 clear, 2 leave alone) takes
                        // priority over the rolls, and it is consumed by resetting it to -1 below.
                        // Authenticator.setDefault replaces the handler for the whole JVM, not
                        // just this socket.
                        if (this.tunnel.selector.authSetting == 1)
                        {
                            Authenticator.setDefault(new ProxyAuthenticator(this.context));
                            this.authMode = 1;
                            log(6, "EVENT,authenticator set L");
                        }
                        else if (this.tunnel.selector.authSetting == 3)
                        {
                            Authenticator.setDefault(null);
                            this.authMode = 2;
                            log(6, "EVENT,authenticator cleared L");
                        }
                        else if (this.tunnel.selector.authSetting == 2)
                        {
                            this.authMode = 3;
                            log(6, "EVENT,authenticator not set L");
                        }
                        else if (useSetAuth)
                        {
                            Authenticator.setDefault(new ProxyAuthenticator(this.context));
                            this.authMode = 1;
                            log(6, "EVENT,authenticator set");
                        }
                        else if (useClearAuth)
                        {
                            Authenticator.setDefault(null);
                            this.authMode = 2;
                            log(6, "EVENT,authenticator cleared");
                        }
                        else
                        {
                            this.authMode = 3;
                            log(6, "EVENT,authenticator not set");
                        }
                        this.tunnel.selector.authSetting = (-1);
                        String modeLabel;
                        if (this.proxyMode == 0) {
                            modeLabel = "no";
                        } else if (this.proxyMode == 1) {
                            modeLabel = "def";
                        } else if (this.proxyMode == 2) {
                            modeLabel = "yes";
                        } else if (this.proxyMode == 3) {
                            modeLabel = "forceyes";
                        } else {
                            modeLabel = "unknown";
                        }
                        log(5, "EVENT, tclient connect via proxy " + modeLabel + " with autoauth set " + ConfigStore.boolStr(useSetAuth) + " clear " + ConfigStore.boolStr(useClearAuth) + " " + ConfigStore.str(this.authMode));
                        Proxy socksProxy = null;
                        // A SOCKS proxy configured on the tunnel is used only in modes above 1,
                        // always for transport 10 and 30% of the time otherwise. A proxy that
                        // fails to resolve is logged and then ignored.
                        if ((this.tunnel.socksProxy.length() > 0) && (this.proxyMode > 1) && ((this.transport == 10) || (this.context.random(0, 100) > 70))) {
                            try
                            {
                                InetSocketAddress proxyAddress = new InetSocketAddress(this.context.resolveHost(this.context.hostOf(this.tunnel.socksProxy, ""), 877), this.context.portOf(this.tunnel.socksProxy, 1080));
                                socksProxy = new Proxy(Proxy.Type.SOCKS, proxyAddress);
                            }
                            catch (Throwable e)
                            {
                                this.context.logException(5, "eproxy resolve", e);
                            }
                        }
                        // For transport 13 the HttpTunnel opens the connection itself. On success
                        // its thread is started. On failure the helper is dropped, and the check
                        // further down moves on to the next local port.
                        if (this.transport == 13)
                        {
                            this.httpTunnel = new HttpTunnel(this);
                            int openedPort = this.httpTunnel.open(targetHost, targetPort, localTry);
                            if (openedPort > 0)
                            {
                                this.httpTunnel.start();
                                bindPort = openedPort;
                            }
                            else
                            {
                                this.httpTunnel.shutdown();
                                this.httpTunnel = null;
                            }
                        }
                        else if (this.transport == 7)
                        {
                            String tlsHost = "";
                            int tlsPort = 0;
                            // The explicit target is passed to connectTlsVia only on tries 5 and 6
                            // (50% chance) or 14 and 15 (90% chance). Other tries pass an empty
                            // host, so connectTlsVia uses remoteHost and remotePort.
                            if (((attempts > 13) && (attempts < 16) && (this.context.random(0, 100) > 10)) || ((attempts > 4) && (attempts < 7) && (this.context.random(0, 100) > 50)))
                            {
                                tlsHost = targetHost;
                                tlsPort = targetPort;
                            }
                            if (this.proxyMode == 0) {
                                connectTlsVia(Proxy.NO_PROXY, tlsHost, tlsPort);
                            } else if (this.proxyMode <= 1) {
                                connectTlsVia(null, tlsHost, tlsPort);
                            } else if (socksProxy != null) {
                                connectTlsVia(socksProxy, tlsHost, tlsPort);
                            } else {
                                String target = targetHost + ":" + ConfigStore.str(targetPort);
                                if ((this.transport == 11) && (this.tunnel.httpProxyPort > 0) && (this.tunnel.httpProxyHost.length() > 0)) {
                                    target = "";
                                }
                                String systemProxyHost = this.context.proxyHostFor("", target);
                                Proxy systemProxy = this.context.proxyFor(target);
                                // With mode 3 and a proxy host known but no Proxy object, the
                                // JVM-wide SOCKS properties are set at port 1080. This affects
                                // every later socket that uses the default proxy settings.
                                if ((systemProxy == null) && (systemProxyHost.length() > 0) && (this.proxyMode > 2))
                                {
                                    log(5, "EVENT, set system proxy " + systemProxyHost + ":1080");
                                    System.setProperty("socksProxyHost", systemProxyHost);
                                    System.setProperty("socksProxyPort", "1080");
                                    this.context.systemProxySet = 1;
                                }
                                if (systemProxy == null)
                                {
                                    if (this.context.random(0, 100) > 15) {
                                        connectTlsVia(null, tlsHost, tlsPort);
                                    } else {
                                        connectTlsVia(Proxy.NO_PROXY, tlsHost, tlsPort);
                                    }
                                }
                                else
                                {
                                    // When an explicit system proxy is used, automatic system
                                    // proxy lookup is turned off 80% of the time.
                                    if (this.context.random(0, 100) > 20) {
                                        this.context.setSystemProperty("java.net.useSystemProxies", "false");
                                    }
                                    connectTlsVia(systemProxy, tlsHost, tlsPort);
                                }
                            }
                            // If no TLS socket was created, this local port is given up and the
                            // next one is tried.
                            if (this.tlsSocket == null) {
                                continue;
                            }
                        }
                        else if (this.proxyMode == 0)
                        {
                            // Direct TCP. Most of the time the system picks the local port during
                            // connect. Sometimes the socket binds first to localTry-based or
                            // random unused ports.
                            this.tcpSocket = new Socket(Proxy.NO_PROXY);
                            if (this.context.random(0, 100) > 82) {
                                this.tcpSocket.bind(new InetSocketAddress("0.0.0.0", pickLocalPort(localTry)));
                            } else if (this.context.random(0, 100) > 67) {
                                this.tcpSocket.bind(new InetSocketAddress("0.0.0.0", pickLocalPort(0)));
                            }
                        }
                        else if (this.proxyMode <= 1)
                        {
                            this.tcpSocket = new Socket();
                            if (this.context.random(0, 100) > 70) {
                                this.tcpSocket.bind(new InetSocketAddress("0.0.0.0", pickLocalPort(localTry)));
                            } else if (this.context.random(0, 100) > 50) {
                                this.tcpSocket.bind(new InetSocketAddress("0.0.0.0", pickLocalPort(0)));
                            }
                        }
                        else if (socksProxy != null)
                        {
                            this.tcpSocket = new Socket(socksProxy);
                        }
                        else
                        {
                            Proxy systemProxy = null;
                            String systemProxyHost = "";
                            // Transport 11 with a proxy override skips the system proxy lookup and
                            // ends with a default or direct socket.
                            if ((this.transport != 11) || (this.tunnel.proxyOverride.length() <= 0))
                            {
                                String target = targetHost + ":" + ConfigStore.str(targetPort);
                                if ((this.transport == 11) && (this.tunnel.httpProxyPort > 0) && (this.tunnel.httpProxyHost.length() > 0)) {
                                    target = "";
                                }
                                systemProxyHost = this.context.proxyHostFor("", target);
                                systemProxy = this.context.proxyFor(target);
                            }
                            if ((systemProxy == null) && (systemProxyHost.length() > 0) && (this.proxyMode > 2))
                            {
                                log(5, "EVENT, set system proxy " + systemProxyHost + ":1080");
                                System.setProperty("socksProxyHost", systemProxyHost);
                                System.setProperty("socksProxyPort", "1080");
                                this.context.systemProxySet = 1;
                            }
                            if (systemProxy == null)
                            {
                                if (this.context.random(0, 100) > 15) {
                                    this.tcpSocket = new Socket();
                                } else {
                                    this.tcpSocket = new Socket(Proxy.NO_PROXY);
                                }
                            }
                            else
                            {
                                if (this.context.random(0, 100) > 20) {
                                    this.context.setSystemProperty("java.net.useSystemProxies", "false");
                                }
                                this.tcpSocket = new Socket(systemProxy);
                            }
                        }
                    }
                    try
                    {
                        // A traffic class of 1 is replaced by 16 in the shared context, so this
                        // replacement happens only once.
                        if (this.context.trafficClass == 1) {
                            this.context.trafficClass = 16;
                        }
                        if (this.transport != 13) {
                            if (this.transport < 2)
                            {
                                if ((this.context.trafficClass >= 2) && (this.context.random(0, 100) > 20)) {
                                    this.udpSocket.setTrafficClass(this.context.trafficClass);
                                }
                            }
                            else if (this.transport == 7)
                            {
                                boolean setClass = false;
                                boolean setPerf = false;
                                if ((this.context.trafficClass >= 2) && (this.context.random(0, 100) > 35)) {
                                    setClass = true;
                                }
                                if (this.context.random(0, 100) > 30) {
                                    setPerf = true;
                                }
                                // Each random choice is passed to selector.getBoolSetting as the
                                // default, and whatever comes back is stored again with
                                // setBoolSetting before it is used.
                                boolean useClass = this.selector.getBoolSetting("settrafficclasstls", setClass);
                                this.selector.setBoolSetting("settrafficclasstls", useClass);
                                boolean usePerf = this.selector.getBoolSetting("setperfpreftls", setPerf);
                                this.selector.setBoolSetting("setperfpreftls", usePerf);
                                if (useClass) {
                                    this.tlsSocket.setTrafficClass(this.context.trafficClass);
                                }
                                if (usePerf) {
                                    this.tlsSocket.setPerformancePreferences(1, 5, 1);
                                }
                                // Nagle is usually turned off: it stays on only when the roll does
                                // not exceed a threshold of 4, 8 or 17, depending on the
                                // performance level. A positive lowDelay on the tunnel always
                                // turns it off.
                                int threshold = 8;
                                if (this.context.performanceLevel() < 2) {
                                    threshold = 4;
                                } else if (this.context.performanceLevel() > 4) {
                                    threshold = 17;
                                }
                                boolean noDelay = this.context.random(0, 100) > threshold;
                                if (this.tunnel.lowDelay > 0) {
                                    noDelay = true;
                                }
                                boolean disableNagle = this.selector.getBoolSetting("disablenagle", noDelay);
                                this.selector.setBoolSetting("disablenagle", disableNagle);
                                if (disableNagle)
                                {
                                    log(8, "EVENT,disable nagle 1");
                                    this.tlsSocket.setTcpNoDelay(true);
                                    this.nagleOff = true;
                                }
                                else
                                {
                                    log(8, "EVENT,enable nagle 1");
                                    this.tlsSocket.setTcpNoDelay(false);
                                    this.nagleOff = false;
                                }
                            }
                            else
                            {
                                boolean setClass = false;
                                boolean setPerf = false;
                                if ((this.context.trafficClass >= 2) && (this.context.random(0, 100) > 35)) {
                                    setClass = true;
                                }
                                if (this.context.random(0, 100) > 30) {
                                    setPerf = true;
                                }
                                boolean useClass = this.selector.getBoolSetting("settrafficclass", setClass);
                                this.selector.setBoolSetting("settrafficclass", useClass);
                                boolean usePerf = this.selector.getBoolSetting("setperfpref", setPerf);
                                this.selector.setBoolSetting("setperfpref", usePerf);
                                if (useClass) {
                                    this.tcpSocket.setTrafficClass(this.context.trafficClass);
                                }
                                if (usePerf) {
                                    this.tcpSocket.setPerformancePreferences(1, 5, 1);
                                }
                                // Split writes for plain TCP are reset to zero here. With Nagle
                                // off they are enabled only on a stable link, and poor link
                                // quality below 70 forces them off. With Nagle on there is a 70%
                                // chance of a 5 to 60% split rate during calls.
                                this.splitChance = 0;
                                int threshold = 8;
                                if (this.context.performanceLevel() < 2) {
                                    threshold = 4;
                                } else if (this.context.performanceLevel() > 4) {
                                    threshold = 17;
                                }
                                boolean noDelay = this.context.random(0, 100) > threshold;
                                if (this.tunnel.lowDelay > 0) {
                                    noDelay = true;
                                }
                                boolean disableNagle = this.selector.getBoolSetting("disablenagle", noDelay);
                                this.selector.setBoolSetting("disablenagle", disableNagle);
                                if (disableNagle)
                                {
                                    log(8, "EVENT,disable nagle 2");
                                    this.tcpSocket.setTcpNoDelay(true);
                                    this.nagleOff = true;
                                    if ((this.tunnel.stability() > 1000) && ((this.context.random(0, 100) > 40) || ((this.tunnel.activeCalls > 0) && (this.context.random(0, 100) > 10))))
                                    {
                                        if (this.tunnel.activeCalls > 0) {
                                            this.splitChance = this.context.random(25, 95);
                                        } else {
                                            this.splitChance = this.context.random(5, 70);
                                        }
                                    }
                                    this.splitChance = this.selector.getIntSetting("userandflush", this.splitChance);
                                    if (this.tunnel.linkQuality < 70) {
                                        this.splitChance = 0;
                                    }
                                    this.selector.setIntSetting("userandflush", this.splitChance);
                                }
                                else
                                {
                                    log(8, "EVENT,enable nagle 2");
                                    this.tcpSocket.setTcpNoDelay(false);
                                    this.nagleOff = false;
                                    if ((this.tunnel.activeCalls > 0) && (this.context.random(0, 100) > 30)) {
                                        this.splitChance = this.context.random(5, 60);
                                    }
                                }
                                if (this.tunnel.activeCalls > 0) {
                                    this.splitAfterSent = 1;
                                } else {
                                    this.splitAfterSent = 3;
                                }
                            }
                        }
                    }
                    catch (Throwable e)
                    {
                        // Errors while tuning the socket are only logged. The connection attempt
                        // goes on with the defaults.
                        this.context.logException(5, "tclient set parameters", e);
                    }
                    if (this.transport == 13)
                    {
                        if (this.httpTunnel == null) {
                            this.context.networkProblem();
                            continue;
                        }
                    }
                    else if (this.transport == 7)
                    {
                        // An unconnected TLS socket gets a read timeout of 18 to 28 s, the shared
                        // buffer sizes, and a connect timeout of 6 to 25 s.
                        if (!this.tlsSocket.isConnected())
                        {
                            stage = 109;
                            this.tlsSocket.setSoTimeout(this.context.random(18000, 28000));
                            this.tlsSocket.setReceiveBufferSize(ConfigStore.receiveBufferSize());
                            this.tlsSocket.setSendBufferSize(ConfigStore.sendBufferSize());
                            log(5, "EVENT,actually connect A to " + targetHost + ":" + ConfigStore.str(targetPort));
                            this.tlsSocket.connect(new InetSocketAddress(targetHost, targetPort), this.context.random(6000, 25000));
                            stage = 110;
                            if (!this.tlsSocket.isConnected())
                            {
                                this.lastFailedProxy = this.proxyMode;
                                this.context.networkProblem();
                                continue;
                            }
                            log(4, "EVENT,tls connected to " + targetHost + ":" + ConfigStore.str(targetPort));
                            // At check level 2 an invalid session is only logged. At level 3 the
                            // whole initTunnel call stops with -1, not just this try, and
                            // lastAttemptTime is cleared so a new attempt can start at once.
                            if (this.context.tlsCheckLevel > 1) {
                                if (this.tlsSocket.getSession().isValid())
                                {
                                    log(4, "EVENT,secured");
                                }
                                else
                                {
                                    log(4, "WARNING,Securing failed");
                                    if (this.context.tlsCheckLevel > 2)
                                    {
                                        this.localPort = (-1);
                                        this.tlsSocket.close();
                                        this.lastAttemptTime = 0L;
                                        this.failed = true;
                                        return -1;
                                    }
                                }
                            }
                            this.currentHost = targetHost;
                            this.currentPort = targetPort;
                        }
                        else
                        {
                            log(4, "EVENT,tls connected to " + targetHost + ":" + ConfigStore.str(targetPort));
                        }
                        stage = 111;
                        this.inStream = this.tlsSocket.getInputStream();
                        this.outStream = this.tlsSocket.getOutputStream();
                        stage = 112;
                        if ((this.inStream == null) || (this.outStream == null))
                        {
                            this.context.networkProblem();
                            continue;
                        }
                        stage = 114;
                    }
                    else if (this.transport > 2)
                    {
                        // A plain TCP socket is connected here with a 3 to 20 s timeout, unless
                        // proxy setup already connected it.
                        if (!this.tcpSocket.isConnected())
                        {
                            stage = 109;
                            log(5, "EVENT,actually connect B to " + targetHost + ":" + ConfigStore.str(targetPort));
                            this.tcpSocket.connect(new InetSocketAddress(targetHost, targetPort), this.context.random(3000, 20000));
                            stage = 110;
                            if (!this.tcpSocket.isConnected())
                            {
                                this.lastFailedProxy = this.proxyMode;
                                this.context.networkProblem();
                                continue;
                            }
                            log(4, "EVENT,tcp connected to " + targetHost + ":" + ConfigStore.str(targetPort));
                            this.currentHost = targetHost;
                            this.currentPort = targetPort;
                        }
                        else
                        {
                            log(4, "EVENT,tcp connected to " + targetHost + ":" + ConfigStore.str(targetPort));
                        }
                        stage = 111;
                        this.inStream = this.tcpSocket.getInputStream();
                        this.outStream = this.tcpSocket.getOutputStream();
                        stage = 112;
                        // For the proxy transports the socket is now connected to the proxy, and
                        // proxyConnectAuth sends the CONNECT. tcpRequest reuses this connected
                        // socket, so the host and port passed only matter if it has to reconnect.
                        // A failure marks the mode as failed here and in the selector.
                        if ((this.transport == 11) || (this.transport == 6))
                        {
                            stage = 113;
                            String proxyHost = "";
                            int proxyPort = 0;
                            if (this.transport == 11)
                            {
                                proxyHost = targetHost;
                                proxyPort = targetPort;
                            }
                            if ((!proxyConnectAuth(proxyHost, proxyPort)) || (this.tcpSocket == null))
                            {
                                this.lastFailedProxy = this.proxyMode;
                                this.selector.failedProxy = this.proxyMode;
                                if (this.preferredProxy == this.proxyMode) {
                                    this.preferredProxy = (-1);
                                }
                                if (this.selector.goodProxy == this.proxyMode) {
                                    this.selector.goodProxy = (-1);
                                }
                                continue;
                            }
                        }
                        if ((this.inStream == null) || (this.outStream == null))
                        {
                            this.context.networkProblem();
                            continue;
                        }
                        stage = 114;
                    }
                    stage = 1141;
                    // The local port is read from whichever socket exists. If that gives nothing
                    // usable, it falls back to the try's port and then to 8888.
                    int fallbackPort = localTry;
                    if (fallbackPort < 1) {
                        fallbackPort = this.localPort;
                    }
                    if (this.transport == 13)
                    {
                        if (this.localPort < 3) {
                            this.localPort = 8888;
                        }
                    }
                    else if ((this.transport < 2) && (this.udpSocket != null))
                    {
                        this.localPort = this.udpSocket.getLocalPort();
                    }
                    else if ((this.transport == 7) && (this.tlsSocket != null))
                    {
                        this.localPort = this.tlsSocket.getLocalPort();
                    }
                    else if ((this.transport > 2) && (this.tcpSocket != null))
                    {
                        this.localPort = this.tcpSocket.getLocalPort();
                    }
                    if (this.localPort < 1) {
                        this.localPort = fallbackPort;
                    }
                    if (this.localPort < 1) {
                        this.localPort = 8888;
                    }
                    this.initialized = true;
                    // On success the mode becomes the preferred and selector-good mode, failure
                    // marks for it are cleared, error counters reset, and new random delays are
                    // drawn.
                    if (this.localPort > 0)
                    {
                        if (this.proxyMode >= 0) {
                            this.proxyHint = this.proxyMode;
                        }
                        this.preferredProxy = this.proxyMode;
                        this.selector.goodProxy = this.proxyMode;
                        if (this.lastFailedProxy == this.proxyMode) {
                            this.lastFailedProxy = (-1);
                        }
                        if (this.selector.failedProxy == this.proxyMode) {
                            this.selector.failedProxy = (-1);
                        }
                        this.needReconnect = false;
                        this.readTimeouts = 0;
                        this.readErrors = 0;
                        this.delayValue = this.context.random(2, 10000);
                        this.initialDelay = this.delayValue;
                        this.initTime = ConfigStore.now();
                        this.initWait = this.context.random(500, 7000);
                        this.failed = false;
                    }
                    else
                    {
                        this.failed = true;
                        this.selector.connectionDetails = "";
                        if (this.transport < 2) {
                            ConfigStore.udpRetryInterval = 60000L;
                        }
                    }
                    // Clearing the attempt time lets the next reconnect start without the 90 s
                    // wait.
                    this.lastAttemptTime = 0L;
                    return this.localPort;
                }
                catch (Throwable e)
                {
                    // An "address in use" error only means this local port is taken, so the next
                    // one is tried. Any other error counts against the current proxy mode and
                    // reports a network problem.
                    if ((e != null) && (e.getMessage() != null) && (e.getMessage().indexOf("ddress already in use") > 0))
                    {
                        this.context.logException(5, "tclient bind (" + ConfigStore.str(stage) + ") ", e);
                    }
                    else
                    {
                        this.lastFailedProxy = this.proxyMode;
                        this.selector.failedProxy = this.proxyMode;
                        if (this.preferredProxy == this.proxyMode) {
                            this.preferredProxy = (-1);
                        }
                        if (this.selector.goodProxy == this.proxyMode) {
                            this.selector.goodProxy = (-1);
                        }
                        this.context.logException(5, "tclient initi (" + ConfigStore.str(stage) + ") ", e);
                        try
                        {
                            this.context.networkProblem();
                        }
                        catch (Throwable e1) {}
                    }
                    // The half-built sockets are closed before the next port is tried.
                    closeSockets();
                    try
                    {
                        if (this.terminated) {
                            break;
                        }
                        if (attempts > 20) {
                            sleep(0L, 1);
                        } else if (attempts % 43 == 0) {
                            sleep(200L);
                        }
                    }
                    catch (Throwable e1)
                    {
                        this.context.logException(3, "tclient init sleep", e1);
                    }
                }
            }
            log(3, "WARNING,tclient cannot init on " + ConfigStore.str(bindPort));
        }
        catch (Throwable e) {}
        // Every path that runs out of tries ends here: the socket is marked failed and -1 is
        // returned.
        try
        {
            this.lastAttemptTime = 0L;
            this.failed = true;
            this.selector.connectionDetails = "";
        }
        catch (Throwable e) {}
        return -1;
    }
    
    /**
     * Uses the connected or last-used address first. If none is set it falls back to the source of
     * the last packet read by run, and then to the source of the last packet read by
     * receivePacket.
     */
    String remoteAddr()
    {
        if ((this.currentPort > 0) && (this.currentHost.length() > 0)) {
            return this.currentHost;
        }
        if ((this.recvPacket != null) && (this.recvPacket.getPort() > 0)) {
            return this.context.addressString(this.recvPacket.getAddress());
        }
        if ((this.pollPacket != null) && (this.pollPacket.getPort() > 0)) {
            return this.context.addressString(this.pollPacket.getAddress());
        }
        return "";
    }
    
    int getRemotePort()
    {
        if ((this.currentPort > 0) && (this.currentHost.length() > 0)) {
            return this.currentPort;
        }
        if ((this.recvPacket != null) && (this.recvPacket.getPort() > 0)) {
            return this.recvPacket.getPort();
        }
        if ((this.pollPacket != null) && (this.pollPacket.getPort() > 0)) {
            return this.pollPacket.getPort();
        }
        return 0;
    }
    
    public boolean sendText(String text)
    {
        try
        {
            return sendTextTo(remoteAddr(), getRemotePort(), text);
        }
        catch (Throwable e)
        {
            this.context.logError(2, "tclient send buff135", e);
        }
        return false;
    }
    
    public boolean sendBytes(byte[] data, int length)
    {
        try
        {
            return sendTunnelData(remoteAddr(), getRemotePort(), data, 0, length);
        }
        catch (Throwable e)
        {
            this.context.logError(2, "tclient send buff136", e);
        }
        return false;
    }
    
    public boolean sendBytesSlice(byte[] data, int length, int msgType)
    {
        try
        {
            // Passes msgType on, which lets the HTTP helper and the HTTP framing treat some
            // message types specially.
            return sendTunnelPacket(remoteAddr(), getRemotePort(), data, 0, length, msgType);
        }
        catch (Throwable e)
        {
            this.context.logError(2, "tclient send buff136", e);
        }
        return false;
    }
    
    public boolean sendTextTo(String host, int port, String text)
    {
        try
        {
            byte[] data = ConfigStore.bytes(text);
            return sendTunnelData(host, port, data, 0, data.length);
        }
        catch (Throwable e)
        {
            this.context.logError(2, "tclient send buff99 " + host + ":" + ConfigStore.str(port), e);
        }
        return false;
    }
    
    public boolean sendBytesTo(String host, int port, byte[] data, int length)
    {
        return sendTunnelData(host, port, data, 0, length);
    }
    
    int mixInt(int value)
    {
        int i = value;
        i ^= i << 21;
        i ^= i >> 35;
        i ^= i << 4;
        return i;
    }
    
    /**
     * Builds entry.keyStream with keyLength + 100 bytes. Each byte is the next mixInt value XORed
     * with a key byte, then XORed with the byte before it. The key index starts at 1 and wraps to
     * 0. The fixed seed means the same key always gives the same stream, and the stream is stored
     * on the shared entry so all sockets to that server reuse it.
     */
    boolean expandKey()
    {
        try
        {
            if (this.entry.key.length() < 1) {
                return false;
            }
            this.entry.keyStream = new byte[this.context.keyLength + 100];
            byte[] keyData = ConfigStore.bytes(this.entry.key);
            int seed = 111;
            int pos = 1;
            for (int k = 0; k < this.context.keyLength; k++)
            {
                seed = mixInt(seed);
                this.entry.keyStream[k] = ((byte)(seed ^ keyData[pos]));
                if (k > 0) {
                    this.entry.keyStream[k] = ((byte)(this.entry.keyStream[k] ^ this.entry.keyStream[(k - 1)]));
                }
                pos++;
                if (pos >= keyData.length) {
                    pos = 0;
                }
            }
            return true;
        }
        catch (Throwable e)
        {
            this.context.logError(3, "jproxymain.ExpandKey", e);
        }
        return false;
    }
    
    // Scrambles outgoing data for encrypted proxy servers and prepends the forward header on the first packets.
    int wrapFrame(byte[] data, int offset, int length)
    {
        // Only encrypted relay entries of type 6 or 7 with a key are changed. Everything else is
        // sent as it is.
        if (this.entry == null) {
            return length;
        }
        if ((this.entry.type != 6) && (this.entry.type != 7)) {
            return length;
        }
        if (!this.entry.encrypted) {
            return length;
        }
        if (this.entry.key.length() < 1) {
            return length;
        }
        if (this.entry.keyStream == null) {
            expandKey();
        }
        // UDP frame: one clear byte holding the key index, then the rest XORed with the key stream
        // from that index onward, wrapping back to index 3 at keyLength. The buffer needs spare
        // room past offset + length for the added bytes.
        if (this.transport < 2)
        {
            int keyPos = this.context.randomRange(3, 254);
            // The random index is rerolled up to 10 times while it hits a fixed excluded set or
            // has its top two bits equal to 10, which covers 128 to 191.
            for (int tries = 0; (tries < 10) && ((keyPos == 30) || (keyPos == 31) || (keyPos == 72) || (keyPos == 80) || (keyPos == 71) || (keyPos == 83) || ((keyPos & 0xC0) == 128)); tries++) {
                keyPos = this.context.random(3, 254);
            }
            if (this.splitPrefixLen < 1) {
                this.splitPrefixLen = this.context.random(5, 15);
            }
            // Example: a 100-byte payload to host h port 5060 gets the 11-byte prefix
            // "_FRWh:5060:", which makes 111 bytes, and the key byte makes 112. This is done only
            // for the first splitPrefixLen packets.
            if (this.sentCount < this.splitPrefixLen)
            {
                byte[] prefix = ConfigStore.bytes("_FRW" + this.remoteHost + ":" + ConfigStore.str(this.remotePort) + ":");
                System.arraycopy(data, offset, data, prefix.length + offset, length);
                System.arraycopy(prefix, 0, data, offset, prefix.length);
                length += prefix.length;
            }
            // System.arraycopy handles overlapping ranges correctly, so the data can be shifted
            // right by one inside the same array.
            System.arraycopy(data, offset, data, offset + 1, length);
            length++;
            data[offset] = ((byte)keyPos);
            for (int k = 1; k < length; k++)
            {
                data[(k + offset)] = ((byte)(data[(k + offset)] ^ this.entry.keyStream[keyPos]));
                keyPos++;
                if (keyPos >= this.context.keyLength) {
                    keyPos = 3;
                }
            }
        }
        else if ((this.transport < 12) && (this.transport != 8))
        {
            if (this.sentCount == 0L)
            {
                int keyPos = this.context.randomRange(3, 254);
                for (int tries = 0; (tries < 10) && ((keyPos == 30) || (keyPos == 31) || (keyPos == 72) || (keyPos == 80) || (keyPos == 71) || (keyPos == 83) || ((keyPos & 0xC0) == 128)); tries++) {
                    keyPos = this.context.random(3, 254);
                }
                this.xorKey = this.entry.keyStream[keyPos];
                byte[] prefix = ConfigStore.bytes("_FRW" + this.remoteHost + ":" + ConfigStore.str(this.remotePort) + ":");
                byte[] header = new byte[length + 128];
                header[0] = ((byte)keyPos);
                System.arraycopy(prefix, 0, header, 1, prefix.length);
                int headerLen = prefix.length + 1;
                for (int k = 1; k < headerLen; k++)
                {
                    header[k] = ((byte)(header[k] ^ this.entry.keyStream[keyPos]));
                    keyPos++;
                    if (keyPos >= this.context.keyLength) {
                        keyPos = 3;
                    }
                }
                for (int k = 0; k < length; k++) {
                    data[(k + offset)] = ((byte)(data[(k + offset)] ^ this.xorKey));
                }
                // The payload is scrambled first and then moved right by headerLen, and the header
                // is copied in front of it.
                System.arraycopy(data, offset, data, headerLen + offset, length);
                System.arraycopy(header, 0, data, offset, headerLen);
                length += headerLen;
            }
            else
            {
                for (int k = 0; k < length; k++) {
                    data[(k + offset)] = ((byte)(data[(k + offset)] ^ this.xorKey));
                }
            }
        }
        return length;
    }
    
    public boolean sendHttpGet()
    {
        return sendHttpGetWith(false);
    }
    
    /**
     * Sends one HTTP request whose body is the tunnel's quick-init data, with the Content-Length
     * set to its size. It needs an initialized TCP or TLS stream and non-empty quick-init data,
     * and the header plus data must fit in the 4224-byte buffer.
     */
    public boolean sendHttpPostInit()
    {
        int stage = 0;
        try
        {
            stage = 1;
            if (this.closed) {
                return false;
            }
            if (((this.tcpSocket == null) && (this.tlsSocket == null)) || (!this.initialized) || (this.outStream == null)) {
                return false;
            }
            if (!this.initialized) {
                return false;
            }
            if (this.tunnel.quickInitLength < 1) {
                return false;
            }
            if (this.context.logLevel > 7) {
                log(8, "EVENT, xxxx send http init post (" + ConfigStore.str(this.tunnel.quickInitLength) + ")");
            }
            String header = this.selector.httpHeader(this, true, -1);
            byte[] headerBytes = ConfigStore.bytes(header + "Content-Length: " + ConfigStore.str(this.tunnel.quickInitLength) + "\r\n\r\n");
            byte[] buffer = new byte[this.maxPacket + this.extraBuf * 2];
            int length = 0;
            System.arraycopy(headerBytes, 0, buffer, length, headerBytes.length);
            length += headerBytes.length;
            System.arraycopy(this.tunnel.quickInitData, 0, buffer, length, this.tunnel.quickInitLength);
            length += this.tunnel.quickInitLength;
            this.httpDone = false;
            // A split write needs all of these: splitChance > 0, a length from 12 to 599,
            // sentCount > splitAfterSent, a roll below splitChance, and no slow send recorded in
            // the last 60 s. The flush between the pieces makes the first part leave as its own
            // write.
            if ((this.splitChance > 0) && (length > 11) && (length < 600) && (this.sentCount > this.splitAfterSent) && (this.context.random(0, 100) < this.splitChance) && ((this.context.lastDelayTime == 0L) || (ConfigStore.now() - this.context.lastDelayTime > 60000L) || (ConfigStore.now() - this.context.lastDelayTime < 0L)))
            {
                int splitAt = this.context.random(5, length - 5);
                this.outStream.write(buffer, 0, splitAt);
                this.outStream.flush();
                this.outStream.write(buffer, splitAt, length - splitAt);
            }
            else
            {
                this.outStream.write(buffer, 0, length);
            }
            this.lastErrorMark = 0L;
            // Each successful send halves errorCount, so 5 becomes 2.
            this.errorCount /= 2;
            this.sentCount += 1L;
            this.totalSent += 1L;
            // Sends within 5.5 s of the previous one continue the run, and those within 2 s add to
            // rapidSends. A longer gap restarts the run and stamps lastPauseTime.
            if ((ConfigStore.now() - this.lastSentTime <= 5500L) && (this.lastSentTime != 0L))
            {
                if ((this.lastSentTime != 0L) && (ConfigStore.now() - this.lastSentTime < 2000L)) {
                    this.rapidSends += 1L;
                }
            }
            else
            {
                this.lastPauseTime = ConfigStore.now();
                this.rapidSends = 0L;
            }
            this.lastSentTime = ConfigStore.now();
            if (this.firstSentTime == 0L) {
                this.firstSentTime = ConfigStore.now();
            }
            this.contentSent = true;
            if (this.context.logLevel > 5) {
                log(5, "EVENT,xxxxxxx http sentA " + ConfigStore.str(length) + " " + ConfigStore.text(buffer, 0, length));
            }
            return true;
        }
        catch (Throwable e)
        {
            this.context.logError(5, "tclient send http get (" + ConfigStore.str(stage) + ") ", e);
            this.context.lastSendError = ConfigStore.now();
            this.lastErrorMark = ConfigStore.now();
            this.errorCount += 1;
        }
        return false;
    }
    
    public boolean sendHttpGetWith(boolean withContent)
    {
        return sendHttpGetFull(withContent, 0);
    }
    
    /**
     * Sends the reader-side HTTP request. Within 6 s of the previous request it returns true
     * without sending. Otherwise it writes either a header-only request, a request with the
     * quick-init data as body, a cookie carrying the encoded data, or a separate POST through
     * sendHttpPostInit.
     */
    public boolean sendHttpGetFull(boolean withContent, int depth)
    {
        int stage = 0;
        try
        {
            stage = 1;
            if (this.closed) {
                return false;
            }
            if (((this.tcpSocket == null) && (this.tlsSocket == null)) || (!this.initialized) || (this.outStream == null)) {
                return false;
            }
            if (!this.initialized) {
                return false;
            }
            if ((this.lastHttpGet != 0L) && (ConfigStore.now() - this.lastHttpGet < 6000L)) {
                return true;
            }
            this.lastHttpGet = ConfigStore.now();
            if (this.context.logLevel > 7) {
                log(8, "EVENT, xxxx send http get (" + ConfigStore.str(this.tunnel.quickInitLength) + ")");
            }
            // If the first-level call finds no receive for 60 s on a socket older than 20 s, it
            // forces the data to be carried along. In selector http mode 0 the data is always
            // sent.
            if ((depth < 1) && ((this.lastRecvTime == 0L) || (ConfigStore.now() - this.lastRecvTime > 60000L)) && (ConfigStore.now() - this.startTime > 20000L)) {
                withContent = true;
            }
            if ((withContent) || (this.selector.httpMode == 0))
            {
                withContent = true;
                if ((this.tunnel.quickInitLength <= 0) && (this.acked)) {
                    log(5, "WARNING,no quickinit for single short http get");
                }
            }
            byte[] buffer = new byte[this.maxPacket + this.extraBuf * 2];
            int offset = 0;
            int useCookie = 0;
            int postInit = 0;
            // The roll splits between cookie and POST according to postRatio. For example, with
            // postRatio 30, rolls above 8 use the cookie, 6 to 8 the POST, and lower rolls a body
            // on this request.
            if (withContent)
            {
                int roll = this.context.random(0, 100);
                if (this.tunnel.postRatio < 40)
                {
                    if (roll > 8) {
                        useCookie = 1;
                    } else if (roll > 5) {
                        postInit = 1;
                    }
                }
                else if (this.tunnel.postRatio < 80)
                {
                    if (roll > 15) {
                        postInit = 1;
                    } else if (roll > 8) {
                        useCookie = 1;
                    }
                }
                else if (roll > 40) {
                    useCookie = 1;
                } else if (roll > 20) {
                    postInit = 1;
                }
            }
            // After the POST, only a header-only request follows, and the throttle stamp is
            // refreshed.
            if (postInit != 0)
            {
                withContent = false;
                sendHttpPostInit();
                this.lastHttpGet = ConfigStore.now();
                ConfigStore.pause(this.context.random(1, 100));
            }
            int length;
            if (useCookie != 0)
            {
                String header = this.selector.httpHeader(this, false, -1);
                byte[] headerBytes = ConfigStore.bytes(header + "Set-Cookie: " + this.selector.cookieName + "=" + this.context.encode(this.tunnel.quickInitData, this.tunnel.quickInitLength) + ";\r\n\r\n");
                System.arraycopy(headerBytes, 0, buffer, offset, headerBytes.length);
                length = offset + headerBytes.length;
                this.contentSent = true;
            }
            else if (withContent)
            {
                String header = this.selector.httpHeader(this, false, -1);
                byte[] headerBytes = ConfigStore.bytes(header + "Content-Length: " + ConfigStore.str(this.tunnel.quickInitLength) + "\r\n\r\n");
                System.arraycopy(headerBytes, 0, buffer, offset, headerBytes.length);
                int bodyStart = offset + headerBytes.length;
                System.arraycopy(this.tunnel.quickInitData, 0, buffer, bodyStart, this.tunnel.quickInitLength);
                length = bodyStart + this.tunnel.quickInitLength;
                this.contentSent = true;
            }
            else
            {
                String header = this.selector.httpHeader(this, false, -1);
                byte[] headerBytes = ConfigStore.bytes(header + "\r\n");
                System.arraycopy(headerBytes, 0, buffer, offset, headerBytes.length);
                length = offset + headerBytes.length;
            }
            this.httpDone = false;
            // A socket that sent this request becomes read-only in rwMode terms.
            this.rwMode = 1;
            if ((length > 0) && (buffer != null)) {
                if (this.outStream != null)
                {
                    if ((this.splitChance > 0) && (length > 11) && (length < 630) && (this.sentCount > this.splitAfterSent) && (this.context.random(0, 100) < this.splitChance) && ((this.context.lastDelayTime == 0L) || (ConfigStore.now() - this.context.lastDelayTime > 60000L) || (ConfigStore.now() - this.context.lastDelayTime < 0L)))
                    {
                        int splitAt = this.context.random(5, length - 5);
                        this.outStream.write(buffer, 0, splitAt);
                        this.outStream.flush();
                        this.outStream.write(buffer, splitAt, length - splitAt);
                    }
                    else
                    {
                        this.outStream.write(buffer, 0, length);
                    }
                }
                else {
                    log(5, "WARNING,output is null");
                }
            }
            this.lastErrorMark = 0L;
            this.errorCount /= 2;
            this.lastSentTime = ConfigStore.now();
            if (this.firstSentTime == 0L) {
                this.firstSentTime = ConfigStore.now();
            }
            this.sentCount += 1L;
            this.totalSent += 1L;
            if (this.context.logLevel > 5) {
                log(5, "EVENT,xxxxxxx http sentB (" + ConfigStore.str(canSend()) + " " + ConfigStore.str(sendScore()) + ") " + ConfigStore.str(length) + " " + ConfigStore.text(buffer, 0, length));
            }
            this.lastHttpGet = ConfigStore.now();
            // A follow-up header-only request is attempted only after a data-carrying first-level
            // request outside http mode 0. Otherwise the result is false even though the write
            // happened.
            if ((!withContent) || (depth >= 1) || (this.selector.httpMode == 0)) {
                return false;
            }
            return sendHttpGetFull(false, 1);
        }
        catch (Throwable e)
        {
            this.context.logError(5, "tclient send http get (" + ConfigStore.str(stage) + ") ", e);
            this.context.lastSendError = ConfigStore.now();
            this.lastErrorMark = ConfigStore.now();
            this.errorCount += 1;
            return false;
        }
    }
    
    public boolean sendTunnelData(String host, int port, byte[] data, int offset, int length)
    {
        return sendTunnelPacket(host, port, data, offset, length, 15);
    }
    
    /**
     * Main send path; returns true once the data is handed off. It initializes the socket on
     * demand, applies relay scrambling, then sends through the HTTP helper, the HTTP-framed
     * stream, a raw stream or UDP, and updates the send statistics.
     */
    public boolean sendTunnelPacket(String host, int port, byte[] data, int offset, int length, int msgType)
    {
        int stage = 0;
        try
        {
            long began = ConfigStore.now();
            stage = 1;
            if ((data == null) || (length < 1)) {
                return false;
            }
            if (this.closed) {
                return false;
            }
            // With no usable channel, the connection is rebuilt synchronously on the caller's
            // thread, unless a reconnect or a close is already in progress.
            if ((!this.initialized) || ((this.udpSocket == null) && (this.tcpSocket == null) && (this.tlsSocket == null) && (this.httpTunnel == null)) || ((this.outStream == null) && (this.udpSocket == null) && (this.httpTunnel == null)))
            {
                stage = 2;
                if ((this.needReconnect) || (this.disconnectSignaled)) {
                    return false;
                }
                bindAndConnect(this.localPort, false);
            }
            if (!this.initialized) {
                return false;
            }
            // Relay entries get every packet sent to the relay's address, scrambled by wrapFrame,
            // whatever destination was asked for.
            if ((this.entry != null) && ((this.entry.type == 6) || (this.entry.type == 7)))
            {
                if (this.context.logLevel > 7) {
                    log(8, "EVENT, TUNNELSEND " + ConfigStore.str(length - offset) + " bytes from " + ConfigStore.str(this.localPort) + " to " + host + ":" + ConfigStore.str(port) + " via jpx " + this.currentHost + ":" + ConfigStore.str(this.currentPort));
                }
                host = this.currentHost;
                port = this.currentPort;
                length = wrapFrame(data, offset, length);
            }
            else if (this.context.logLevel > 7)
            {
                log(8, "EVENT, TUNNELSEND " + ConfigStore.str(length - offset) + " bytes from " + ConfigStore.str(this.localPort) + " to " + host + ":" + ConfigStore.str(port));
            }
            if ((port > 0) && (host.length() > 0))
            {
                this.currentHost = host;
                this.currentPort = port;
            }
            // In drop-test mode, one write out of every 2 to 31 is silently discarded but reported
            // as sent. The interval is redrawn after each drop.
            if (this.context.dropTest)
            {
                this.writeCounter += 1;
                if (this.skipInterval < 1) {
                    this.skipInterval = this.context.random(2, 31);
                }
                if (this.writeCounter % this.skipInterval == 0)
                {
                    this.skipInterval = this.context.random(2, 31);
                    return true;
                }
            }
            stage = 3;
            if (this.transport == 13)
            {
                if (this.httpTunnel == null) {
                    return false;
                }
                if ((port < 2) || (host.length() < 1))
                {
                    host = remoteAddr();
                    port = getRemotePort();
                }
                boolean urgent = false;
                // Message types 5 and 6 are passed to the helper as urgent.
                if ((msgType == 5) || (msgType == 6)) {
                    urgent = true;
                }
                boolean sent = this.httpTunnel.send(host, port, data, length, null, urgent);
                // A send that took more than 400 ms records a delay in the context, which turns
                // off split writes everywhere for the next 60 s.
                if (ConfigStore.now() - began > 400L)
                {
                    this.context.lastDelayTime = ConfigStore.now();
                    log(5, "WARNING,delayed oop tclientsend1 " + ConfigStore.longStr(ConfigStore.now() - began));
                }
                return sent;
            }
            // HTTP-framed transport. Headers are added by moving the payload right within data,
            // working from index 0, so data needs spare room beyond the payload.
            if (this.transport == 8)
            {
                this.sentBytes += length;
                // Http mode 0 makes every write a full request. The first one carries the
                // quick-init data and four separator bytes before the payload. For example, 40
                // bytes of quick-init data and a 100-byte payload give Content-Length 144.
                if (this.selector.httpMode == 0)
                {
                    byte[] headerBytes;
                    if ((this.tunnel.quickInitLength > 0) && (!this.contentSent))
                    {
                        if (this.context.logLevel > 7) {
                            log(8, "EVENT, xxxx http send with embedded quickinit");
                        }
                        String header = this.selector.httpHeader(this, true, -1);
                        headerBytes = ConfigStore.bytes(header + "Content-Length: " + ConfigStore.str(length + this.tunnel.quickInitLength + 4) + "\r\n\r\n");
                        System.arraycopy(data, 0, data, this.tunnel.quickInitLength + 4, length);
                        length = length + this.tunnel.quickInitLength + 4;
                        System.arraycopy(this.tunnel.quickInitData, 0, data, 0, this.tunnel.quickInitLength);
                        data[this.tunnel.quickInitLength] = 45;
                        data[(this.tunnel.quickInitLength + 1)] = 45;
                        data[(this.tunnel.quickInitLength + 2)] = 45;
                        data[(this.tunnel.quickInitLength + 3)] = 45;
                        this.contentSent = true;
                    }
                    else if (this.acked)
                    {
                        log(5, "EVENT,no quickinit for single short http");
                        String header = this.selector.httpHeader(this, true, -1);
                        headerBytes = ConfigStore.bytes(header + "Content-Length: " + ConfigStore.str(length) + "\r\n\r\n");
                    }
                    else
                    {
                        String header = this.selector.httpHeader(this, true, -1);
                        headerBytes = ConfigStore.bytes(header + "Content-Length: " + ConfigStore.str(length) + "\r\n\r\n");
                    }
                    System.arraycopy(data, 0, data, headerBytes.length, length);
                    System.arraycopy(headerBytes, 0, data, 0, headerBytes.length);
                    length += headerBytes.length;
                    this.httpDone = false;
                    if (this.context.logLevel > 5) {
                        log(5, "EVENT,xxxxxxx http sentC1 (" + ConfigStore.str(canSend()) + " " + ConfigStore.str(sendScore()) + ") " + ConfigStore.str(length) + " " + ConfigStore.text(data, 0, length));
                    }
                }
                else if ((this.selector.httpMode != 1) && (this.rwMode != 1) && ((msgType != 8) || ((this.contentLen >= 1) && (this.sentBytes <= this.contentLen) && (!this.httpDone))) && (this.acked))
                {
                    if (this.selector.httpMode == 2)
                    {
                        // Mode 2 continues the open body as raw bytes. When the body cannot
                        // continue, a new request is started with a random Content-Length between
                        // 3000 and 380000. sentBytes had this payload added above, so 4900 sent
                        // plus 200 new against a 5000 limit starts a new request.
                        if ((this.contentLen >= 1) && (this.sentBytes <= this.contentLen) && (!this.httpDone) && (this.lastMode == 2) && (this.lastMsgType == 1))
                        {
                            if (this.context.logLevel > 5) {
                                log(5, "EVENT,xxxxxxx http sentC4 (" + ConfigStore.str(canSend()) + " " + ConfigStore.str(sendScore()) + ") " + ConfigStore.str(length) + " " + ConfigStore.text(data, 0, length));
                            }
                        }
                        else
                        {
                            this.sentBytes = length;
                            this.contentLen = this.context.random(3000, 380000);
                            String header = this.selector.httpHeader(this, true, -1);
                            byte[] headerBytes = ConfigStore.bytes(header + "Content-Length: " + ConfigStore.str(this.contentLen) + "\r\n\r\n");
                            System.arraycopy(data, 0, data, headerBytes.length, length);
                            System.arraycopy(headerBytes, 0, data, 0, headerBytes.length);
                            length += headerBytes.length;
                            this.httpDone = false;
                            if (this.context.logLevel > 5) {
                                log(5, "EVENT,xxxxxxx http sentC3 (" + ConfigStore.str(canSend()) + " " + ConfigStore.str(sendScore()) + ") " + ConfigStore.str(length) + " " + ConfigStore.text(data, 0, length));
                            }
                        }
                    }
                    else if (this.selector.httpMode == 3)
                    {
                        // Mode 3 uses chunked coding: the hex length, a ";" line, the data and two
                        // terminating bytes. For example, 300 bytes become "12c;" plus its line
                        // end (6 bytes), then 300 bytes of data and 2 more, which is 308 in total.
                        if ((this.contentLen >= 1) && (!this.httpDone) && (this.lastMode == 3) && (this.lastMsgType == 1))
                        {
                            byte[] chunkHeader = ConfigStore.bytes(Integer.toHexString(length) + ";\r\n");
                            System.arraycopy(data, 0, data, chunkHeader.length, length);
                            System.arraycopy(chunkHeader, 0, data, 0, chunkHeader.length);
                            length += chunkHeader.length;
                            data[length] = 13;
                            data[(length + 1)] = 10;
                            length += 2;
                            if (this.context.logLevel > 5) {
                                log(5, "EVENT,xxxxxxx http sentC6 (" + ConfigStore.str(canSend()) + " " + ConfigStore.str(sendScore()) + ") " + ConfigStore.str(length) + " " + ConfigStore.text(data, 0, length));
                            }
                        }
                        else
                        {
                            this.sentBytes = length;
                            String header = this.selector.httpHeader(this, true, -1);
                            byte[] headerBytes = ConfigStore.bytes(header + "\r\n" + Integer.toHexString(length) + ";\r\n");
                            System.arraycopy(data, 0, data, headerBytes.length, length);
                            System.arraycopy(headerBytes, 0, data, 0, headerBytes.length);
                            length += headerBytes.length;
                            data[length] = 13;
                            data[(length + 1)] = 10;
                            length += 2;
                            if (this.context.logLevel > 5)
                            {
                                log(5, "EVENT,xxxxxxx http sentC5 (" + ConfigStore.str(canSend()) + " " + ConfigStore.str(sendScore()) + ") " + ConfigStore.str(length) + " " + ConfigStore.text(data, 0, length));
                                if (this.httpDone) {
                                    log(7, "EVENT,xxxxxxx ccchhhh httpanswerreceived");
                                } else if (this.contentLen < 1) {
                                    log(5, "EVENT,xxxxxxx ccchhhh httpsendcontentlen " + ConfigStore.str(this.contentLen));
                                } else if (this.lastMode != 3) {
                                    log(5, "EVENT,xxxxxxx ccchhhh lastrequestmode " + ConfigStore.str(this.lastMode));
                                } else if (this.lastMsgType != 1) {
                                    log(5, "EVENT,xxxxxxx ccchhhh lastrequestmsgtype " + ConfigStore.str(this.lastMsgType));
                                } else {
                                    log(5, "EVENT,xxxxxxx ccchhhh unknown");
                                }
                            }
                            // A contentLen of 1 marks the chunked request as open, so the next
                            // write can continue it.
                            this.contentLen = 1;
                            this.httpDone = false;
                        }
                    }
                    else if (this.context.logLevel > 5)
                    {
                        log(5, "EVENT,xxxxxxx http sentC7 (" + ConfigStore.str(canSend()) + " " + ConfigStore.str(sendScore()) + ") " + ConfigStore.str(length) + " " + ConfigStore.text(data, 0, length));
                    }
                }
                else
                {
                    // Any other case becomes a single request whose Content-Length equals this
                    // payload.
                    this.sentBytes = length;
                    String header = this.selector.httpHeader(this, true, 1);
                    byte[] headerBytes = ConfigStore.bytes(header + "Content-Length: " + ConfigStore.str(length) + "\r\n\r\n");
                    System.arraycopy(data, 0, data, headerBytes.length, length);
                    System.arraycopy(headerBytes, 0, data, 0, headerBytes.length);
                    length += headerBytes.length;
                    this.httpDone = false;
                    if (this.context.logLevel > 5) {
                        log(5, "EVENT,xxxxxxx http sentC2 (" + ConfigStore.str(canSend()) + " " + ConfigStore.str(sendScore()) + ") " + ConfigStore.str(length) + " " + ConfigStore.text(data, 0, length));
                    }
                }
                if ((this.splitChance > 0) && (length > 11) && (length < 620) && (this.sentCount > this.splitAfterSent) && (this.context.random(0, 100) < this.splitChance) && ((this.context.lastDelayTime == 0L) || (ConfigStore.now() - this.context.lastDelayTime > 60000L) || (ConfigStore.now() - this.context.lastDelayTime < 0L)))
                {
                    int splitAt = this.context.random(5, length - 5);
                    this.outStream.write(data, 0, splitAt);
                    this.outStream.flush();
                    this.outStream.write(data, splitAt, length - splitAt);
                }
                else
                {
                    this.outStream.write(data, 0, length);
                }
                this.lastErrorMark = 0L;
                this.errorCount /= 2;
                // Sends within 6 s keep the burst going, and those under 1 s add to burstCount. A
                // longer gap resets it.
                if ((this.lastSentTime != 0L) && (ConfigStore.now() - this.lastSentTime <= 6000L))
                {
                    if ((this.lastSentTime != 0L) && (ConfigStore.now() - this.lastSentTime < 1000L)) {
                        this.burstCount += 1;
                    }
                }
                else {
                    this.burstCount = 0;
                }
                this.lastSentTime = ConfigStore.now();
                if (this.firstSentTime == 0L) {
                    this.firstSentTime = ConfigStore.now();
                }
                this.sentCount += 1L;
                this.totalSent += 1L;
                // A read-only socket writes a header-only request straight after the data, so a
                // read request stays pending. It reuses data, which has already been written.
                if ((this.rwMode == 1) && (this.acked) && (this.selector.httpMode != 0))
                {
                    log(5, "EVENT, sent http get on reader socket. reinit read");
                    String header = this.selector.httpHeader(this, false, -1);
                    byte[] headerBytes = ConfigStore.bytes(header + "\r\n");
                    System.arraycopy(headerBytes, 0, data, 0, headerBytes.length);
                    int getLength = headerBytes.length;
                    this.httpDone = false;
                    if ((this.splitChance > 0) && (getLength > 11) && (getLength < 640) && (this.sentCount > this.splitAfterSent) && (this.context.random(0, 100) < this.splitChance) && ((this.context.lastDelayTime == 0L) || (ConfigStore.now() - this.context.lastDelayTime > 60000L) || (ConfigStore.now() - this.context.lastDelayTime < 0L)))
                    {
                        int splitAt = this.context.random(5, getLength - 5);
                        this.outStream.write(data, 0, splitAt);
                        this.outStream.flush();
                        this.outStream.write(data, splitAt, getLength - splitAt);
                    }
                    else
                    {
                        this.outStream.write(data, 0, getLength);
                    }
                    if (this.context.logLevel > 5) {
                        log(5, "EVENT,xxxxxxx http sentD " + ConfigStore.str(getLength) + " " + ConfigStore.text(data, 0, getLength));
                    }
                    this.lastSentTime = ConfigStore.now();
                    if (this.firstSentTime == 0L) {
                        this.firstSentTime = ConfigStore.now();
                    }
                }
                if (ConfigStore.now() - began > 400L)
                {
                    this.context.lastDelayTime = ConfigStore.now();
                    log(5, "WARNING,delayed oop tclientsend2 " + ConfigStore.longStr(ConfigStore.now() - began));
                }
                return true;
            }
            if (this.transport > 2)
            {
                // Raw stream writes may also be split, but only under normal load and when link
                // quality is above 10.
                if ((this.splitChance > 0) && (length > 11) && (length < 625) && (this.context.heavyLoad < 1) && (this.tunnel.linkQuality > 10) && (this.sentCount > this.splitAfterSent) && (this.context.random(0, 100) < this.splitChance) && ((this.context.lastDelayTime == 0L) || (ConfigStore.now() - this.context.lastDelayTime > 60000L) || (ConfigStore.now() - this.context.lastDelayTime < 0L)))
                {
                    int splitAt = this.context.random(5, length - 5);
                    this.outStream.write(data, 0, splitAt);
                    this.outStream.flush();
                    this.outStream.write(data, splitAt, length - splitAt);
                    if (this.context.logLevel > 5) {
                        log(5, "EVENT,xxxxxxx sent " + ConfigStore.str(length) + " with split at " + ConfigStore.str(splitAt));
                    }
                }
                else
                {
                    this.outStream.write(data, 0, length);
                    if (this.context.logLevel > 5) {
                        log(5, "EVENT,xxxxxxx sent " + ConfigStore.str(length));
                    }
                }
                this.lastErrorMark = 0L;
                this.errorCount /= 2;
                if ((this.lastSentTime != 0L) && (ConfigStore.now() - this.lastSentTime <= 6000L))
                {
                    if ((this.lastSentTime != 0L) && (ConfigStore.now() - this.lastSentTime < 1000L)) {
                        this.burstCount += 1;
                    }
                }
                else {
                    this.burstCount = 0;
                }
                this.lastSentTime = ConfigStore.now();
                if (this.firstSentTime == 0L) {
                    this.firstSentTime = ConfigStore.now();
                }
                this.sentCount += 1L;
                this.totalSent += 1L;
                this.sentBytes += length;
                if (ConfigStore.now() - began > 400L)
                {
                    this.context.lastDelayTime = ConfigStore.now();
                    log(5, "WARNING,delayed oop tclientsend3 " + ConfigStore.longStr(ConfigStore.now() - began));
                }
                return true;
            }
            if ((port < 2) || (host.length() < 1))
            {
                host = remoteAddr();
                port = getRemotePort();
            }
            // A UDP send needs a host of at least 2 characters, a port from 2 to 70000 and an open
            // socket. The placeholder host only keeps the warning line printable.
            if ((host == null) || (port < 2) || (port > 70000) || (host.length() < 2) || (this.udpSocket == null))
            {
                if (host == null) {
                    host = "jjj";
                }
                log(3, "WARNING, cannot send udp packet to " + host + ":" + ConfigStore.str(port) + " " + (this.udpSocket == null ? "null" : "ok"));
                stage = 4;
                return false;
            }
            stage = 9;
            // The datagram object is reused between sends, and the host is resolved again only
            // when it differs from lastRemote.
            if (this.sendBuf == null)
            {
                this.sendBuf = new DatagramPacket(data, offset, length, this.context.resolve(host), port);
            }
            else
            {
                if (!this.lastRemote.equals(host))
                {
                    this.lastRemote = host;
                    this.sendBuf.setAddress(this.context.resolve(host));
                }
                this.sendBuf.setPort(port);
                this.sendBuf.setData(data, offset, length);
                this.sendBuf.setLength(length);
            }
            stage = 10;
            this.udpSocket.send(this.sendBuf);
            this.sentCount += 1L;
            this.totalSent += 1L;
            this.sentBytes += length;
            if ((this.lastSentTime != 0L) && (ConfigStore.now() - this.lastSentTime <= 6000L))
            {
                if ((this.lastSentTime != 0L) && (ConfigStore.now() - this.lastSentTime < 1000L)) {
                    this.burstCount += 1;
                }
            }
            else {
                this.burstCount = 0;
            }
            this.lastSentTime = ConfigStore.now();
            if (this.firstSentTime == 0L) {
                this.firstSentTime = ConfigStore.now();
            }
            this.errorCount /= 2;
            this.lastErrorMark = 0L;
            // While the context has no local address, a limited number of UDP sends read the
            // socket's local address. The first one that is valid, non-zero and not loopback is
            // published to the context.
            if ((this.addrFailCount < this.context.localAddressChecks) && (this.context.localAddress.length() < 3)) {
                try
                {
                    this.addrFailCount += 1;
                    if ((this.localAddrText.length() < 1) || (this.addrFailCount > 2) || (!this.context.isValidAddress(this.localAddrText))) {
                        this.localAddrText = this.context.addressText(this.udpSocket.getLocalAddress());
                    }
                    if ((this.localAddrText.length() > 3) && (this.localAddrText.charAt(0) != '0') && (!this.localAddrText.equals("127.0.0.1")) && (this.context.isValidAddress(this.localAddrText)))
                    {
                        this.context.localAddress = this.localAddrText;
                        this.context.ownAddress = this.context.localAddress;
                        this.context.setLocalAddress(this.localAddrText);
                        log(3, "EVENT,tclientlocaladdress(2) is " + this.context.localAddress);
                    }
                }
                catch (Throwable e) {}
            }
            if (ConfigStore.now() - began > 400L)
            {
                this.context.lastDelayTime = ConfigStore.now();
                log(5, "WARNING,delayed oop tclientsend4 " + ConfigStore.longStr(ConfigStore.now() - began));
            }
            return true;
        }
        catch (Throwable e)
        {
            this.context.logException(5, "tclient send buff5 (" + ConfigStore.str(stage) + ") " + host + ":" + ConfigStore.str(port), e);
            this.context.lastSendError = ConfigStore.now();
            this.lastErrorMark = ConfigStore.now();
            this.errorCount += 1;
            // Detailed error handling runs at most once every 2 s, counting all instances.
            // Access-denied errors set a context flag. Otherwise errorCount above 2 requests a
            // reconnect, unless this is a first "network unreachable" error after 30 quiet
            // seconds, which is logged as a lost network instead.
            if ((lastSendErrorTime == 0L) || (ConfigStore.now() - lastSendErrorTime > 2000L))
            {
                this.context.logError(2, "tclient send buff " + host + ":" + ConfigStore.str(port), e);
                if ((e != null) && (e.getMessage() != null) && (e.getMessage().indexOf("cess deni") > 0))
                {
                    this.context.accessDenied = true;
                }
                else if (((lastSendErrorTime != 0L) && (ConfigStore.now() - lastSendErrorTime <= 30000L)) || (e == null) || (e.getMessage() == null) || (e.getMessage().indexOf("etwork is unreachable") <= 0))
                {
                    if (this.errorCount > 2) {
                        this.needReconnect = true;
                    }
                }
                else
                {
                    log(1, "ERROR,No network connection");
                }
                lastSendErrorTime = ConfigStore.now();
                this.context.networkProblem();
            }
        }
        return false;
    }
    
    /**
     * Reads one UDP datagram into target, which must hold maxPacket bytes, and returns its length.
     * Timeouts and errors are logged and return 0. It does the same receive bookkeeping as run.
     */
    int receivePacket(byte[] target)
    {
        try
        {
            if (this.pollPacket == null)
            {
                this.recvBuf = new byte[this.maxPacket + this.extraBuf];
                this.pollPacket = new DatagramPacket(this.recvBuf, this.recvBuf.length);
            }
            this.recvBuf[0] = 0;
            this.recvBuf[this.maxPacket] = 0;
            this.pollPacket.setData(this.recvBuf, 0, this.maxPacket);
            this.pollPacket.setLength(this.maxPacket);
            this.udpSocket.receive(this.pollPacket);
            if ((this.pollPacket == null) || (this.pollPacket.getLength() <= 0)) {
                return 0;
            }
            this.recvCount += 1L;
            this.totalRecv += 1L;
            this.context.lastReceived = ConfigStore.now();
            if ((this.lastRecvTime != 0L) && (ConfigStore.now() - this.lastRecvTime > 6000L)) {
                this.recentRecv = 0;
            }
            this.recentRecv += 1;
            updateRwMode();
            this.lastRecvTime = ConfigStore.now();
            if (this.firstRecvTime == 0L) {
                this.firstRecvTime = ConfigStore.now();
            }
            int length = this.pollPacket.getLength();
            this.recvBytes += length;
            this.currentHost = this.context.addressString(this.pollPacket.getAddress());
            this.currentPort = this.pollPacket.getPort();
            ConfigStore.receivedBytes += length;
            System.arraycopy(this.pollPacket.getData(), 0, target, 0, length);
            return length;
        }
        catch (Throwable e)
        {
            this.context.logException(5, "failed to read tclient", e);
        }
        return 0;
    }
    
    @Override
    public void run()
    {
        int stage = 0;
        try
        {
            if (this.terminated) {
                return;
            }
            stage = 1;
            setName("TClientSock");
            this.trafficState = 2;
            this.context.setPriorityNormal("udp111");
            Environment.initThread();
            stage = 2;
            // Buffers are 4224 bytes but reads are capped at maxPacket. That leaves room for the
            // zero byte written after the data.
            byte[] packetData = new byte[this.maxPacket + this.extraBuf + this.extraBuf];
            byte[] readData = new byte[this.maxPacket + this.extraBuf + this.extraBuf];
            this.recvPacket = new DatagramPacket(packetData, this.maxPacket);
            int idleCount = 0;
            stage = 3;
            log(6, "EVENT, sockstat start x: " + describe());
            this.tunnel.threadStarts += 1;
            this.tunnel.threadCount += 1;
            while (!this.terminated)
            {
                try
                {
                    if (this.closed) {
                        break;
                    }
                    // markClosed acts only once, so while a reconnect is pending the loop just
                    // sleeps 1 s per pass until closed or terminated ends it.
                    if (this.needReconnect)
                    {
                        stage = 4;
                        log(3, "WARNING, tclientsock need reconnect a");
                        markClosed();
                        sleep(1000L);
                        continue;
                    }
                    // A socket that is not initialized is rebuilt every second with force set, so
                    // the time limits in initTunnel do not apply. This stops once a disconnect has
                    // been signaled.
                    if (!this.initialized)
                    {
                        stage = 5;
                        log(4, "WARNING, tclient need init " + ConfigStore.str(idleCount));
                        sleep(1000L);
                        if (!this.disconnectSignaled) {
                            bindAndConnect(this.bindPort, true);
                        }
                        continue;
                    }
                    // For transport 13 the HTTP helper does the reading, so this thread only
                    // watches for its end, raises the priority and sleeps 2 s per pass.
                    if (this.transport == 13)
                    {
                        if ((this.httpTunnel == null) || (this.httpTunnel.finished))
                        {
                            stage = 6;
                            log(3, "WARNING, http browser terminated detected");
                            markClosed();
                            sleep(1000L);
                            continue;
                        }
                    }
                    else
                    {
                        if ((this.transport == 7) && (this.tlsSocket != null) && (!this.tlsSocket.isConnected()))
                        {
                            stage = 6;
                            log(3, "WARNING, tls need reconnect on disconnect detected");
                            markClosed();
                            sleep(1000L);
                            continue;
                        }
                        if ((this.transport > 2) && (this.transport != 7) && (this.tcpSocket != null) && (!this.tcpSocket.isConnected()))
                        {
                            stage = 7;
                            log(3, "WARNING, tcp need reconnect on disconnect detected");
                            markClosed();
                            sleep(1000L);
                            continue;
                        }
                        // lastRecvTime starts at 0, so a socket that receives nothing at all is
                        // closed here as soon as it is 60 s old.
                        if ((ConfigStore.now() - this.lastRecvTime > 90000L) && (ConfigStore.now() - this.startTime > 60000L))
                        {
                            stage = 8;
                            log(3, "WARNING, tclient need reconnect because no any recv for a while");
                            markClosed();
                            sleep(1000L);
                            continue;
                        }
                    }
                    if (this.transport == 13)
                    {
                        if (this.trafficState != 1)
                        {
                            this.trafficState = 1;
                            this.context.setPriorityHigh("tclient101");
                        }
                        sleep(2000L);
                        continue;
                    }
                    if ((this.trafficState != 1) && (this.context.needsHighPriority()) && (ConfigStore.now() - this.lastRecvTime > 20000L))
                    {
                        this.trafficState = 1;
                        this.context.setPriorityHigh("tclient100");
                    }
                    int length;
                    if (this.transport < 2)
                    {
                        stage = 9;
                        this.recvPacket.setData(packetData, 0, this.maxPacket);
                        this.recvPacket.setLength(this.maxPacket);
                        // Blocks until a datagram arrives or the read timeout set in initTunnel
                        // expires. A timeout goes to the SocketTimeoutException handler.
                        this.udpSocket.receive(this.recvPacket);
                        if ((this.recvPacket != null) && (this.recvPacket.getLength() >= 1))
                        {
                            stage = 10;
                            length = this.recvPacket.getLength();
                            if (this.context.statsLevel >= 9) {
                                log(9, "EVENT, yyyyyyy udp read a " + ConfigStore.str(length));
                            }
                            if ((length > this.maxPacket) && (length < this.maxPacket + 400)) {
                                length = this.maxPacket - 20;
                            }
                            if (length <= this.maxPacket) {
                                System.arraycopy(this.recvPacket.getData(), 0, readData, 0, length);
                            }
                            this.currentHost = this.context.addressString(this.recvPacket.getAddress());
                            this.currentPort = this.recvPacket.getPort();
                        }
                        else
                        {
                            length = 0;
                        }
                    }
                    else
                    {
                        if (((this.transport == 7) && ((this.inStream == null) || (this.tlsSocket == null) || (!this.tlsSocket.isConnected()))) || ((this.transport != 7) && ((this.inStream == null) || (this.tcpSocket == null) || (!this.tcpSocket.isConnected()))))
                        {
                            log(5, "WARNING, tcp disconnected");
                            stage = 11;
                            markClosed();
                            break;
                        }
                        stage = 12;
                        // Stream reads return at most maxPacket - 20 = 2156 bytes. -1 means the
                        // peer closed the connection.
                        length = this.inStream.read(readData, 0, this.maxPacket - 20);
                        stage = 13;
                        if (length == -1)
                        {
                            stage = 14;
                            log(5, "EVENT, tcp disconnect detected on read " + ConfigStore.str(length));
                            markClosed();
                            break;
                        }
                        if ((length > this.maxPacket) && (length < this.maxPacket + 400)) {
                            length = this.maxPacket - 20;
                        }
                    }
                    if ((length >= 1) && (length <= this.maxPacket))
                    {
                        if (this.context.dropTest)
                        {
                            stage = 16;
                            this.readCounter += 1;
                            if (this.readInterval < 1) {
                                this.readInterval = this.context.random(2, 13);
                            }
                            if (this.readCounter % this.readInterval == 0)
                            {
                                this.readInterval = this.context.random(2, 11);
                                continue;
                            }
                        }
                        stage = 17;
                        this.recvCount += 1L;
                        this.totalRecv += 1L;
                        // Any received data clears the timeout and error counters that drive
                        // reconnects.
                        this.readTimeouts = 0;
                        this.readErrors = 0;
                        this.context.lastReceived = ConfigStore.now();
                        if ((this.lastRecvTime != 0L) && (ConfigStore.now() - this.lastRecvTime > 6000L)) {
                            this.recentRecv = 0;
                        }
                        this.recentRecv += 1;
                        updateRwMode();
                        this.lastRecvTime = ConfigStore.now();
                        if (this.firstRecvTime == 0L) {
                            this.firstRecvTime = ConfigStore.now();
                        }
                        this.recvBytes += length;
                        if ((this.context.logLevel >= 6) && (this.rwMode == 2) && (this.recvCount > 70L) && (this.sentCount > 70L) && (length > 21) && (this.transport != 13) && (this.transport != 8) && (this.context.statsLevel >= 6) && (ConfigStore.now() - this.startTime < 50000L) && ((this.pingTime == 0L) || (ConfigStore.now() - this.pingTime > 10000L)))
                        {
                            this.pingTime = ConfigStore.now();
                            this.context.writeLog(6, "EVENT,warn reading on sendonly socket (may be ok for cmd) " + ConfigStore.str(length) + " " + describe());
                            if (ConfigStore.now() - this.tunnel.lastStatsDump > 30000L) {
                                this.tunnel.dumpStats();
                            }
                        }
                        if (((this.context.logLevel > 3) && (this.recvCount < 5L)) || (this.context.logLevel > 7))
                        {
                            stage = 18;
                            if (this.recvCount == 1L) {
                                log(5, "EVENT,TUNNELRECV first tclient recpacket received to " + transportName() + " port " + ConfigStore.str(this.localPort) + " from " + this.currentHost + ":" + ConfigStore.str(this.currentPort) + ". length is " + ConfigStore.str(length));
                            } else {
                                log(5, "EVENT,TUNNELRECV tclient recpacket " + ConfigStore.longStr(this.recvCount) + " received to " + transportName() + " port " + ConfigStore.str(this.localPort) + " from " + this.currentHost + ":" + ConfigStore.str(this.currentPort) + ". length is " + ConfigStore.str(length));
                            }
                        }
                        if (length > this.maxPacket)
                        {
                            log(5, "WARNING, rec length is " + ConfigStore.str(length));
                            continue;
                        }
                        stage = 19;
                        readData[length] = 0;
                        // Priority follows the context's current needs, and each change is
                        // requested only when trafficState differs.
                        if ((this.trafficState != 1) && (this.context.needsHighPriority()))
                        {
                            this.trafficState = 1;
                            this.context.setPriorityHigh("tclient155");
                        }
                        else if ((this.trafficState != 3) && (this.context.needsLowPriority()))
                        {
                            this.trafficState = 3;
                            this.context.setPriorityLow("tclient156");
                        }
                        else if ((this.trafficState != 2) && (!this.context.needsLowPriority()) && (!this.context.needsHighPriority()))
                        {
                            this.trafficState = 2;
                            this.context.setPriorityNormal("tclient157");
                        }
                        if ((this.addrFailCount < this.context.localAddressChecks) && (this.context.localAddress.length() < 3)) {
                            try
                            {
                                stage = 21;
                                this.addrFailCount += 1;
                                if ((this.localAddrText.length() < 1) || (this.addrFailCount > 3) || (!this.context.isValidAddress(this.localAddrText))) {
                                    this.localAddrText = this.context.addressText(this.udpSocket.getLocalAddress());
                                }
                                if ((this.localAddrText.length() > 3) && (this.localAddrText.charAt(0) != '0') && (!this.localAddrText.equals("127.0.0.1")) && (this.context.isValidAddress(this.localAddrText)))
                                {
                                    this.context.localAddress = this.localAddrText;
                                    this.context.setLocalAddress(this.localAddrText);
                                    log(3, "EVENT,tclientlocaladdress(3) is " + this.context.localAddress);
                                }
                            }
                            catch (Throwable e) {}
                        }
                        ConfigStore.receivedBytes += length;
                        this.context.hasReceived = true;
                        stage = 22;
                        // The packet is passed on with its source address and this socket's local
                        // port. readData is reused on the next read.
                        this.tunnel.onReceive(this, this.currentHost, this.currentPort, readData, length, this.localPort);
                        stage = 23;
                        // On proxy-related transports with a stable link, an HTTP proxy
                        // authentication challenge without SIP content starts a new CONNECT
                        // negotiation.
                        if (((this.transport == 6) || (this.transport == 8) || (this.transport == 11)) && (this.tunnel.stability() > 900))
                        {
                            String text = ConfigStore.text(readData, 0, length);
                            if ((text.indexOf("HTTP/1.") >= 0) && (text.toLowerCase().indexOf("\nproxy-authenticate:") >= 0) && (text.indexOf("SIP") < 0)) {
                                proxyConnectAuth(this.currentHost, this.currentPort);
                            }
                        }
                        idleCount = 0;
                        continue;
                    }
                    stage = 15;
                    if (this.context.logLevel > 5) {
                        log(6, "WARNING,emtpy recpacket received. can be normal " + ConfigStore.str(length));
                    }
                    // An empty read leads to a short back-off. Idle sessions wait 70 or 150 ms,
                    // and active ones yield for 1 ns or 5 ms, depending on fastPolling.
                    if (this.context.isIdle())
                    {
                        if (this.context.fastPolling)
                        {
                            sleep(70L);
                            continue;
                        }
                        sleep(150L);
                        continue;
                    }
                    if (this.context.fastPolling)
                    {
                        sleep(0L, 1);
                        continue;
                    }
                    sleep(5L);
                    continue;
                }
                catch (SocketTimeoutException e)
                {
                    stage = 24;
                    this.readTimeouts += 1;
                    this.readErrors += 1;
                    // Only the sixth timeout in a row requests a reconnect. With an 18 to 28 s
                    // read timeout, that is about two to three minutes of silence.
                    if (this.readTimeouts > 5)
                    {
                        log(5, "WARNING, tclientsock need reconnect because read timeout");
                        this.needReconnect = true;
                        this.readTimeouts = 0;
                        sleep(100L);
                    }
                }
                catch (Throwable e)
                {
                    // Any other read error requests a reconnect at once. How loudly it is logged
                    // depends on whether the TCP connection closed recently.
                    this.readErrors += 1;
                    this.needReconnect = true;
                    if ((this.context.tcpClosedTime != 0L) && (ConfigStore.now() - this.context.tcpClosedTime < 2000L))
                    {
                        log(5, "EVENT,tclient tcpsocket disconnected (" + ConfigStore.str(stage) + ")");
                    }
                    else if ((e != null) && (e.getMessage() != null) && (e.getMessage().indexOf("tcpsocket closed") >= 0))
                    {
                        log(4, "EVENT,tclient rec event (" + ConfigStore.str(stage) + ") " + e.getMessage());
                    }
                    else if (!this.context.exiting)
                    {
                        log(4, "WARNING,tclient rec error");
                        this.context.logException(4, "tclient rec error (" + ConfigStore.str(stage) + ") ", e);
                    }
                    sleep(100L);
                }
                try
                {
                    if (!this.terminated) {
                        sleep(0L, 1);
                    }
                    // Stream transports are closed on the first reconnect request. UDP is closed
                    // only after more than 10 read errors.
                    if ((!this.terminated) && (this.needReconnect) && ((this.transport > 2) || (this.readErrors > 10)))
                    {
                        log(3, "WARNING, tclientsock need reconnect b");
                        markClosed();
                        sleep(1000L);
                    }
                }
                catch (Throwable e)
                {
                    this.context.logError(2, "tcp reconnect", e);
                    if (!this.terminated) {
                        sleep(0L, 1);
                    }
                }
            }
            log(5, "EVENT, tclient thread finished");
        }
        catch (Throwable e)
        {
            try
            {
                this.context.logError(2, "tcpclient extern catch " + ConfigStore.str(stage), e);
            }
            catch (Throwable e1) {}
        }
        try
        {
            if (this.selector != null) {
                // A socket that received anything marks its hosts reachable, and the monitor score
                // moves up: -6 becomes -3 and then -2. A socket that failed, or that lived more
                // than 1.2 s without receiving, marks them unreachable: 6 becomes 3 and then 2.
                if (this.recvCount > 0L)
                {
                    if ((this.currentHost != null) && (this.currentHost.length() > 0)) {
                        this.selector.markReachable(this.currentHost);
                    }
                    if ((this.tunnel != null) && (this.tunnel.monitor != null) && (this.tunnel.monitor.isEnabled()))
                    {
                        if (this.tunnel.monitor.score < 0) {
                            this.tunnel.monitor.score /= 2;
                        }
                        this.tunnel.monitor.score += 1;
                    }
                    if ((this.remoteHost != null) && (this.remoteHost.length() > 0) && ((this.currentHost == null) || (!this.remoteHost.equals(this.currentHost)))) {
                        this.selector.markReachable(this.remoteHost);
                    }
                }
                else if ((this.recvCount < 1L) && ((this.failed) || ((this.startTime != 0L) && (ConfigStore.now() - this.startTime > 1200L))))
                {
                    if ((this.currentHost != null) && (this.currentHost.length() > 0)) {
                        this.selector.markUnreachable(this.currentHost);
                    }
                    if ((this.tunnel != null) && (this.tunnel.monitor != null) && (this.tunnel.monitor.isEnabled()))
                    {
                        if (this.tunnel.monitor.score > 0) {
                            this.tunnel.monitor.score /= 2;
                        }
                        this.tunnel.monitor.score -= 1;
                    }
                    if ((this.remoteHost != null) && (this.remoteHost.length() > 0) && ((this.currentHost == null) || (!this.remoteHost.equals(this.currentHost)))) {
                        this.selector.markUnreachable(this.remoteHost);
                    }
                }
            }
        }
        catch (Throwable e) {}
        try
        {
            // Before the sockets are closed, a close request is sent and the thread waits up to 3
            // s for terminate. After closing it waits up to 12 s more before terminating itself.
            if (!this.terminated) {
                try
                {
                    closeQuiet();
                    if (this.trafficState >= 3) {
                        this.context.setPriorityNormal("tclientdestr1");
                    }
                    for (int wait = 0; (wait < 30) && (!this.terminated); wait++) {
                        sleep(100L);
                    }
                }
                catch (Throwable e) {}
            }
            closeSockets();
            if (!this.terminated) {
                try
                {
                    if (this.trafficState != 1) {
                        this.context.setPriorityHigh("tclientdestr2");
                    }
                    for (int wait = 0; (wait < 120) && (!this.terminated); wait++) {
                        sleep(100L);
                    }
                }
                catch (Throwable e) {}
            }
            terminate();
        }
        catch (Throwable e) {}
    }
    
    /**
     * Receive entry for data delivered through the HTTP helper. It does the same bookkeeping as
     * run, and data over maxPacket is counted but not passed on.
     */
    void onHttpData(byte[] data, int length)
    {
        if ((length < 1) || (data == null)) {
            return;
        }
        this.recvCount += 1L;
        this.totalRecv += 1L;
        this.readTimeouts = 0;
        this.readErrors = 0;
        this.context.lastReceived = ConfigStore.now();
        if ((this.lastRecvTime != 0L) && (ConfigStore.now() - this.lastRecvTime > 6000L)) {
            this.recentRecv = 0;
        }
        this.recentRecv += 1;
        updateRwMode();
        this.lastRecvTime = ConfigStore.now();
        if (this.firstRecvTime == 0L) {
            this.firstRecvTime = ConfigStore.now();
        }
        this.recvBytes += length;
        ConfigStore.receivedBytes += length;
        if (length > this.maxPacket)
        {
            log(5, "WARNING, http rec length is " + ConfigStore.str(length));
            return;
        }
        this.tunnel.onReceive(this, this.currentHost, this.currentPort, data, length, this.localPort);
    }
    
    String transportName()
    {
        return TransportSelector.transportName(this.transport);
    }
    
    /**
     * Closes only the TCP/TLS streams and sockets. It leaves the UDP socket, the HTTP helper and
     * the closed/initialized flags alone, so it can be used between connection tries and proxy
     * retries.
     */
    void closeStreams()
    {
        try
        {
            if (this.inStream != null) {
                try
                {
                    this.inStream.close();
                }
                catch (Throwable e) {}
            }
            if (this.outStream != null) {
                try
                {
                    this.outStream.close();
                }
                catch (Throwable e) {}
            }
            if (this.tcpSocket != null) {
                try
                {
                    this.tcpSocket.close();
                }
                catch (Throwable e) {}
            }
            if (this.tlsSocket != null) {
                try
                {
                    this.tlsSocket.close();
                }
                catch (Throwable e) {}
            }
            this.inStream = null;
            this.outStream = null;
            this.tcpSocket = null;
            this.tlsSocket = null;
            this.tlsFactory = null;
        }
        catch (Throwable e) {}
    }
    
    /**
     * Writes one request and gathers the text reply, opening a TLS socket (default proxy) or a
     * direct TCP socket first if no connected stream exists. It returns an empty string when
     * nothing arrives.
     */
    String tcpRequest(String host, int port, String request, int timeout)
    {
        String response = "";
        try
        {
            if (this.transport == 13) {
                return "";
            }
            byte[] requestBytes = ConfigStore.bytes(request);
            int closeAsked = 0;
            try
            {
                if (this.context.logLevel > 3) {
                    log(4, "EVENT, tcp tcp req " + ConfigStore.str(request.length()) + " bytes");
                }
                byte[] buffer = new byte[9000];
                if ((this.transport == 7) && ((this.tlsSocket == null) || (this.inStream == null) || (this.outStream == null) || (!this.tlsSocket.isConnected())))
                {
                    connectTlsVia(null, host, port);
                    if (this.tlsSocket == null)
                    {
                        log(4, "WARNING, cannot open tls");
                        this.context.networkProblem();
                        closeStreams();
                        return "";
                    }
                    if (this.context.random(0, 100) > 30) {
                        this.tlsSocket.setTrafficClass(16);
                    }
                    if (this.context.random(0, 100) > 30) {
                        this.tlsSocket.setPerformancePreferences(1, 5, 1);
                    }
                    if (this.context.random(0, 100) > 30)
                    {
                        log(8, "EVENT,enable nagle 3");
                        this.tlsSocket.setTcpNoDelay(false);
                        this.nagleOff = false;
                    }
                    log(5, "EVENT,tcp connect to " + host + ":" + ConfigStore.str(port));
                    this.tlsSocket.setReceiveBufferSize(ConfigStore.receiveBufferSize());
                    this.tlsSocket.setSendBufferSize(ConfigStore.sendBufferSize());
                    this.tlsSocket.setSoTimeout(timeout);
                    if (!this.tlsSocket.isConnected()) {
                        this.tlsSocket.connect(new InetSocketAddress(host, port), timeout);
                    }
                    this.currentHost = host;
                    this.currentPort = port;
                    this.inStream = this.tlsSocket.getInputStream();
                    this.outStream = this.tlsSocket.getOutputStream();
                }
                else if ((this.transport > 2) && ((this.tcpSocket == null) || (this.inStream == null) || (this.outStream == null) || (!this.tcpSocket.isConnected())))
                {
                    this.tcpSocket = new Socket(Proxy.NO_PROXY);
                    if (this.context.random(0, 100) > 30) {
                        this.tcpSocket.setTrafficClass(16);
                    }
                    if (this.context.random(0, 100) > 30) {
                        this.tcpSocket.setPerformancePreferences(1, 5, 1);
                    }
                    if (this.context.random(0, 100) > 30)
                    {
                        log(8, "EVENT,enable nagle 5");
                        this.tcpSocket.setTcpNoDelay(false);
                        this.nagleOff = false;
                    }
                    log(5, "EVENT,tcp connect to " + host + ":" + ConfigStore.str(port));
                    this.tcpSocket.setSoTimeout(timeout);
                    this.tcpSocket.setReceiveBufferSize(ConfigStore.receiveBufferSize());
                    this.tcpSocket.setSendBufferSize(ConfigStore.sendBufferSize());
                    this.tcpSocket.connect(new InetSocketAddress(host, port), timeout);
                    this.currentHost = host;
                    this.currentPort = port;
                    this.inStream = this.tcpSocket.getInputStream();
                    this.outStream = this.tcpSocket.getOutputStream();
                }
                if ((this.inStream == null) || (this.outStream == null))
                {
                    log(4, "WARNING, tcp tcp no input/output");
                    this.context.networkProblem();
                    closeStreams();
                    return "";
                }
                this.outStream.write(requestBytes, 0, requestBytes.length);
                long began = ConfigStore.now();
                int reads = 0;
                // Reading stops at end of stream, one read after "Connection: close" has appeared,
                // when no bytes are waiting after a 100 ms pause, after the timeout, or after 100
                // reads.
                while ((reads < 100) && (!this.terminated))
                {
                    // Three bytes of the 9000-byte buffer stay free, so the zero written after the
                    // data always fits.
                    int read = this.inStream.read(buffer, 0, buffer.length - 3);
                    if (read == -1)
                    {
                        log(4, "EVENT, tcp tcp read eof a");
                        break;
                    }
                    if (read <= 0)
                    {
                        if (response.length() < 1) {
                            log(4, "EVENT, tcp tcp read eof b");
                        }
                        break;
                    }
                    buffer[read] = 0;
                    response = response + ConfigStore.text(buffer, 0, read);
                    if (closeAsked != 0)
                    {
                        log(4, "EVENT, tcp tcp close request2");
                        break;
                    }
                    if (response.indexOf("Connection: close") > 0) {
                        closeAsked = 1;
                    }
                    this.context.sleepMs(100L);
                    if (this.inStream.available() < 1)
                    {
                        log(4, "EVENT, tcp tcp close request1");
                        break;
                    }
                    if (ConfigStore.now() - began > timeout)
                    {
                        if (response.length() < 1) {
                            log(4, "EVENT, tcp tcp read timeout");
                        }
                        break;
                    }
                    reads++;
                }
            }
            catch (Throwable e)
            {
                this.context.logException(4, "tTCPTCPRequest1", e);
            }
            if (response.length() < 1) {
                this.context.networkProblem();
            }
            // The connection is dropped when the server announced it would close it, so the next
            // request opens a new one.
            if (closeAsked != 0) {
                closeStreams();
            }
            if (this.context.logLevel > 3)
            {
                if (response.length() < 1)
                {
                    log(4, "EVENT, tcp tcp nothing received");
                    return response;
                }
                log(4, "EVENT, tcp tcp rec " + ConfigStore.str(response.length()) + " bytes\r\n" + response);
            }
            return response;
        }
        catch (Throwable e)
        {
            this.context.logException(3, "TCPTCPRequest2", e);
        }
        return response;
    }
    
    boolean proxyConnect()
    {
        return proxyConnectAuth("", 0);
    }
    
    /**
     * Runs the HTTP CONNECT handshake for remoteHost:remotePort, or defaultHost:80 when no host is
     * set. It retries up to four times with proxy credentials. It returns true when a proxy
     * accepted, or when there is no proxy to negotiate with.
     */
    boolean proxyConnectAuth(String proxyHost, int proxyPort)
    {
        try
        {
            if (this.transport == 13) {
                return true;
            }
            int timeout = 7000;
            String baseHost;
            if (this.remoteHost.length() > 0) {
                baseHost = this.remoteHost;
            } else {
                baseHost = this.tunnel.defaultHost;
            }
            String target = baseHost + ":";
            if (this.remotePort > 0) {
                target = target + ConfigStore.str(this.remotePort);
            } else {
                target = target + "80";
            }
            this.proxyConnected = false;
            // With no proxy given, the proxy for the target is looked up. If none is found there
            // is nothing to negotiate, and the method returns true.
            if ((proxyPort < 2) || (proxyHost.length() < 1))
            {
                proxyHost = this.context.proxyHostFor("", target);
                proxyPort = this.context.proxyPortFor(0, target);
            }
            if ((proxyPort < 1) || (proxyHost.length() < 2))
            {
                log(5, "EVENT,tcp proxyconnect no proxy address found");
                return true;
            }
            String request = "CONNECT " + target + " HTTP/1.1\r\n";
            // A header that was accepted earlier is sent straight away, which often avoids a
            // challenge.
            if (this.context.proxyAuthorization.length() > 0) {
                request = request + this.context.proxyAuthorization + "\r\n";
            }
            if (this.context.randomNumber(0, 100) > 80) {
                request = request + "Host: " + target + "\r\n";
            }
            request = request + "User-Agent: Mozilla/5.0 (Windows NT 6.1; WOW64; rv:32.0) Gecko/20100101 Firefox/32.0\r\n";
            request = request + "\r\n";
            boolean connected = false;
            String reply = tcpRequest(proxyHost, proxyPort, request, timeout);
            // Status 200 or 202, for HTTP/1.0 or 1.1, counts as success when it starts within the
            // first six characters. For example, "HTTP/1.1 200 Connection established" gives okPos
            // 0.
            int okPos = reply.indexOf("HTTP/1.0 200");
            if ((okPos < 0) || (okPos > 5)) {
                okPos = reply.indexOf("HTTP/1.1 200");
            }
            if ((okPos < 0) || (okPos > 5)) {
                okPos = reply.indexOf("HTTP/1.0 202");
            }
            if ((okPos < 0) || (okPos > 5)) {
                okPos = reply.indexOf("HTTP/1.1 202");
            }
            if ((okPos < 0) || (okPos > 5)) {
                okPos = reply.indexOf("HTTP/1.0 200");
            }
            if ((okPos >= 0) && (okPos <= 5))
            {
                connected = true;
                if (this.context.proxyRetryLevel > 10) {
                    this.context.proxyRetryLevel = 10;
                }
                log(3, "EVENT,tcp proxyconnect connect capability succeeed without auth");
            }
            int retried = 0;
            String systemUser = "";
            String systemPassword = "";
            try
            {
                // Credentials from system properties are read as an alternative source, and null
                // becomes empty.
                systemUser = System.getProperty("proxy.authentication.username");
                systemPassword = System.getProperty("proxy.authentication.password");
            }
            catch (Throwable e) {}
            if (systemUser == null) {
                systemUser = "";
            }
            if (systemPassword == null) {
                systemPassword = "";
            }
            if (!connected) {
                for (int attempt = 0; (attempt < 4) && (!this.terminated); attempt++)
                {
                    // A challenge header must follow a line break. Without one there is nothing to
                    // answer, and the loop stops.
                    int authPos = reply.toLowerCase().indexOf("\nproxy-authenticate:");
                    if (authPos < 1) {
                        authPos = reply.toLowerCase().indexOf("\nwww-authenticate:");
                    }
                    if (authPos < 1)
                    {
                        log(3, "WARNING,tcp proxyconnect no ok and no auth request");
                        break;
                    }
                    log(3, "WARNING,tcp proxyconnect auth try");
                    this.authKeyLast = (this.context.proxyUsername + ":" + this.context.proxyPassword);
                    // The stored credentials are used on the first round when both parts are set,
                    // or whenever the system credentials are missing, equal to the stored ones, or
                    // equal to the pair just tried. Otherwise the system credentials are copied
                    // in.
                    if (((retried == 0) && (this.context.proxyPassword.length() >= 1) && (this.context.proxyUsername.length() >= 1)) || (systemUser.length() <= 0) || (systemPassword.length() <= 0) || ((systemUser + ":" + systemPassword).equals(this.context.proxyUsername + ":" + this.context.proxyPassword)) || ((systemUser + ":" + systemPassword).equals(this.authKeyLast)))
                    {
                        if ((retried != 0) || (this.context.proxyPassword.length() < 1) || (this.context.proxyUsername.length() < 1))
                        {
                            if (this.context.proxyRetryLevel > 18) {
                                this.context.proxyRetryLevel = 18;
                            }
                            // The UI request is raised by setting the flag to 1. It is then polled
                            // every 100 ms for up to 2800 polls, about 280 s, until it changes to
                            // 0, 3 or 4.
                            this.authUi.asyncneedproxyauthui = 1;
                            for (int wait = 0; wait < 2800; wait++)
                            {
                                this.context.sleepMs(100L);
                                if (this.authUi.asyncneedproxyauthui == 0)
                                {
                                    log(3, "WARNING,tcp proxyconnect auth ui err");
                                    break;
                                }
                                if (this.authUi.asyncneedproxyauthui == 3)
                                {
                                    log(3, "WARNING,tcp proxyconnect auth done");
                                    break;
                                }
                                if (this.authUi.asyncneedproxyauthui == 4)
                                {
                                    log(3, "WARNING,tcp proxyconnect auth canceled");
                                    break;
                                }
                            }
                        }
                    }
                    else
                    {
                        this.context.proxyUsername = systemUser;
                        this.context.proxyPassword = systemPassword;
                    }
                    if ((this.context.proxyPassword.length() < 1) || (this.context.proxyUsername.length() < 1))
                    {
                        log(3, "WARNING,tcp proxyconnect auth done but no result");
                        break;
                    }
                    // The challenge runs from the header name to the next carriage return. A
                    // Digest challenge gets a digest answer and anything else a Basic one.
                    String challenge = reply.substring(authPos + 1, reply.indexOf("\r", authPos + 10)).trim();
                    String authHeader;
                    if (challenge.toLowerCase().indexOf("digest") >= 0) {
                        authHeader = this.context.digestAuth(challenge, target, "CONNECT", this.context.proxyUsername, this.context.proxyPassword);
                    } else {
                        authHeader = this.context.basicAuth(challenge, this.context.proxyUsername, this.context.proxyPassword);
                    }
                    if (authHeader.length() <= 0)
                    {
                        log(3, "WARNING,tcp proxyconnect auth alg ret null");
                        break;
                    }
                    String authRequest;
                    if (reply.indexOf("HTTP/1.1") >= 0) {
                        authRequest = "CONNECT " + target + " HTTP/1.1\r\n";
                    } else {
                        authRequest = "CONNECT " + target + " HTTP/1.0\r\n";
                    }
                    authRequest = authRequest + authHeader + "\r\n";
                    authRequest = authRequest + "User-Agent: Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.41 Safari/537.36\r\n";
                    authRequest = authRequest + "\r\n";
                    // The current connection is dropped before retrying when the proxy said it
                    // would close it, or it spoke HTTP/1.0 or 0.9 without keep-alive. tcpRequest
                    // then opens a new connection.
                    if ((reply.length() < 1) || (reply.indexOf("Connection: close") >= 0) || ((reply.indexOf("Connection: keep-alive") < 0) && ((reply.indexOf("HTTP/1.0") >= 0) || (reply.indexOf("HTTP/0.9") >= 0)))) {
                        closeStreams();
                    }
                    reply = tcpRequest(proxyHost, proxyPort, authRequest, timeout);
                    okPos = reply.indexOf("HTTP/1.0 200");
                    if ((okPos < 0) || (okPos > 5)) {
                        okPos = reply.indexOf("HTTP/1.1 200");
                    }
                    if ((okPos < 0) || (okPos > 5)) {
                        okPos = reply.indexOf("HTTP/1.0 202");
                    }
                    if ((okPos < 0) || (okPos > 5)) {
                        okPos = reply.indexOf("HTTP/1.1 202");
                    }
                    if ((okPos < 0) || (okPos > 5)) {
                        okPos = reply.indexOf("HTTP/1.0 200");
                    }
                    if ((okPos >= 0) && (okPos <= 5))
                    {
                        // The accepted header is kept in the context so later CONNECT requests
                        // send it straight away.
                        this.context.proxyAuthorization = authHeader;
                        if (this.context.proxyRetryLevel > 10) {
                            this.context.proxyRetryLevel = 10;
                        }
                        log(3, "WARNING,tcp proxyconnect connect capability succeeed with auth");
                        connected = true;
                        break;
                    }
                    log(3, "WARNING,tcp proxyconnect auth failed " + ConfigStore.str(attempt));
                    this.authKeyLast = (this.context.proxyUsername + ":" + this.context.proxyPassword);
                    retried = 1;
                }
            }
            if (!connected)
            {
                closeStreams();
                log(3, "WARNING,tcp proxyconnect connect not connected");
                return false;
            }
            log(3, "EVENT,tcp proxyconnect connect succeed");
            this.proxyConnected = true;
            return true;
        }
        catch (Throwable e)
        {
            this.context.logException(3, "TCPProxyConnectDetect", e);
            closeStreams();
        }
        return false;
    }
    
    boolean isAvailable()
    {
        return true;
    }
}
