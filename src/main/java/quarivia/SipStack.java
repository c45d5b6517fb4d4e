/*
 * Runs the phone's SIP signalling over one UDP socket. A receiving thread parses every datagram,
 * and receive, holding the stack's lock, routes it by Call-ID to a registration, a call, a
 * transfer, a subscription or a waiting future. The synchronized entry points (call, hangup,
 * accept, hold, transfer, outOfDialog, subscribe, register) build requests and send them. Requests
 * are resent by timer tasks keyed by Via branch until an answer cancels them, and line states
 * reach phone.linestate only through setState. open must run first, because send writes to socket.
 */
package quarivia;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The phone's SIP user agent over UDP (RFC 3261): registrations with digest authentication, calls
 * on the phone's lines with their SDP offer and answer, MESSAGE and OPTIONS.
 */
class SipStack extends Thread {

    /** One account registered at a server. */
    class Registration {
        String server = "", user = "", password = "", authUser = "", display = "";
        /**
         * Call-ID and From tag stay fixed for the registration's life, so registrationOf can route
         * every answer by Call-ID and each refresh continues the same CSeq sequence.
         */
        String callId = newId(), tag = newId(), failReason = "";
        /**
         * authTries counts challenged retries since the last unchallenged REGISTER;
         * onRegisterResponse allows two.
         */
        int cseq = 0, authTries = 0;
        boolean registered = false;
        /**
         * Seconds asked for in the last REGISTER; 0 marks an unregistration.
         */
        long expires = 0;
        TimerTask refresh = null;

        String domain() {
            // Server host without its port, e.g. sip:pbx:5070 gives pbx.
            return SipMessage.hostPort(server).replaceAll(":\\d+$", "");
        }
    }

    /** A call on one of the phone's lines: its dialog and its media description. */
    class Call {
        /**
         * Index into calls and phone.linestate.
         */
        int line;
        boolean incoming;
        /**
         * Fresh for an outgoing call; incomingCall replaces callId and remoteTag with those of the
         * received INVITE.
         */
        String callId = newId(), localTag = newId(), remoteTag = "", localUri = "", remoteUri = "", remoteTarget = "";
        /**
         * destination is where the first INVITE and any CANCEL go (proxy or server). branch is the
         * Via branch of our last INVITE, reused by CANCEL and by the ACK of a failure.
         */
        String peer = "", display = "", destination = "", branch = "";
        /** Our name-addr and the peer's in this dialog, without tags. */
        String localAddr = "", remoteAddr = "";
        /**
         * Source of an incoming INVITE; every answer to that INVITE goes back to it.
         */
        InetSocketAddress source = null;
        /** Our last CSeq in the dialog, and that of our last INVITE, whose answers are matched against it. */
        int cseq = 1, inviteCseq = 1;
        /**
         * The received INVITE of an incoming call, kept so that accept, reject and forward can
         * answer it later.
         */
        SipMessage invite = null;
        /**
         * cancelled marks an outgoing call hung up before any answer, so a late 2xx is ACKed and
         * closed with BYE. connected is set once the call has been answered.
         */
        boolean answered = false, acked = false, cancelled = false, connected = false;
        /** Held by us; a leg of a conference. */
        boolean onHold = false, conference = false;
        /**
         * connectedAt stays 0 until the call connects; end uses it for the duration and for
         * needrating.
         */
        long start = System.currentTimeMillis(), connectedAt = 0;
        DatagramSocket rtpSocket = null;
        String remoteRtpIp = "";
        /**
         * payload -1 means no common codec. dtmfPayload stays 101 until the peer names its
         * telephone-event payload.
         */
        int remoteRtpPort = 0, payload = -1, dtmfPayload = 101;
        /** The payload is Opus (by the peer's rtpmap name); the profile and direction answering the peer's last offer. */
        boolean opus = false;
        String profile = null, direction = "sendrecv";
        /** SRTP master keys (key and salt, 30 bytes) of our side and the peer's, from the SDP crypto attributes. */
        byte[] localKey = null, remoteKey = null;
        CallMedia media = null;
    }

    QuariVia phone;
    ConfigStore config;
    DatagramSocket socket = null;
    String localIp = "127.0.0.1";
    int localPort = 0;
    /**
     * Set by close and read by the receive thread and by the resend tasks.
     */
    volatile boolean stopped = false;
    /**
     * A single daemon timer thread runs all resends, refreshes, keepalives and ring timeouts.
     */
    java.util.Timer timer = new java.util.Timer("sip timers", true);
    Random random = new Random();
    List<Registration> registrations = new ArrayList<>();
    /**
     * Indexed by line and sized like phone.linestate. A slot keeps its call after the call ends,
     * until a new call on that line replaces it.
     */
    Call[] calls;
    /** Out-of-dialog requests awaiting their final answer, by Call-ID. */
    Map<String, CompletableFuture<SipMessage>> pending = new HashMap<>();
    /** Headers added to every request: the customsipheader setting and API_SetSIPHeader, by line (0 all lines). */
    Map<Integer, List<String>> extraHeaders = new HashMap<>();
    String lastRecInvite = "";
    SipMessage lastReceived = null;
    /**
     * The last message received and sent on each line; sendRequest records only requests with a
     * line above 0.
     */
    Map<Integer, SipMessage> receivedByLine = new HashMap<>(), sentByLine = new HashMap<>();
    String lastCallDetails = "";
    /**
     * Set by the first response of any kind and never cleared.
     */
    boolean serverReached = false;

    SipStack(QuariVia phone) {
        this.phone = phone;
        this.config = phone.common;
        calls = new Call[phone.linestate.length];
        setName("sip");
        setDaemon(true);
    }

    /** Binds the signalling socket (signalingport, else any port) and starts receiving. */
    void open() throws Exception {
        // With a tunnel the socket comes from it; otherwise it is created unbound, so that
        // setReuseAddress takes effect before bind. signalingPort 0 binds any free port.
        socket = config.tunnel != null ? config.tunnel.socket(-1) : new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(config.signalingPort > 0 ? config.signalingPort : 0));
        localPort = socket.getLocalPort();
        // Chosen once, toward the proxy or server configured at this moment; it goes into Via,
        // Contact and SDP.
        localIp = localIpFor(serverHostPort());
        config.putToLog(3, "EVENT,sip stack started on " + localIp + ":" + localPort);
        start();
        // The keepalive sends a bare double CRLF to the proxy or server every keepAliveInterval
        // ms. run skips blank datagrams like it when they arrive.
        if (phone.auto_natkeepalive && config.keepAliveInterval > 0) {
            timer.schedule(new TimerTask() {
                public void run() {
                    send("\r\n\r\n", serverHostPort());
                }
            }, config.keepAliveInterval, config.keepAliveInterval);
        }
    }

    void close() {
        // stopped is set before the socket closes, so the receive that then throws ends the loop
        // without logging. Cancelling the timer drops all pending resends and refreshes.
        stopped = true;
        timer.cancel();
        if (socket != null) socket.close();
        for (Call c : calls) if (c != null && c.rtpSocket != null) c.rtpSocket.close();
    }

    String newId() {
        // Masking the sign bit keeps the hex positive, with up to 16 digits.
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    List<String> headers(int line) {
        // Creates the line's list on first use, so additions made through it and the reads in
        // request share one list.
        return extraHeaders.computeIfAbsent(line, k -> new ArrayList<>());
    }

    /** The address this machine uses toward the given host:port. */
    static String localIpFor(String hostPort) {
        try (DatagramSocket probe = new DatagramSocket()) {
            // Connecting a UDP socket sends nothing; it only makes the system choose the route and
            // source address. Port 5060 is fixed because only the route matters. An unresolvable
            // host, or a wildcard result, falls back to 127.0.0.1.
            probe.connect(new InetSocketAddress(hostPort.replaceAll(":\\d+$", ""), 5060));
            String ip = probe.getLocalAddress().getHostAddress();
            return ip.equals("0.0.0.0") ? "127.0.0.1" : ip;
        } catch (Throwable e) {
            return "127.0.0.1";
        }
    }

    /** Where requests outside a dialog go: the proxy when one is set, else the server. */
    String serverHostPort() {
        String proxy = phone.usr_proxydomainandport.length() > 0 ? phone.usr_proxydomainandport : phone.cfgproxyaddress;
        String server = proxy.length() > 0 ? proxy : phone.GetFieldServer();
        return server.length() > 0 ? SipMessage.hostPort(server) : "127.0.0.1:5060";
    }

    String domain() {
        String server = phone.GetFieldServer();
        // With no server set, the local address serves as the domain.
        return server.length() > 0 ? SipMessage.hostPort(server).replaceAll(":\\d+$", "") : localIp;
    }

    String user() {
        return phone.GetFieldUsername().length() > 0 ? phone.GetFieldUsername() : "anonymous";
    }

    String contact() {
        return "<sip:" + user() + "@" + localIp + ":" + localPort + ">";
    }

    String fromHeader(String tag) {
        String display = phone.GetFieldDisplayname();
        return (display.length() > 0 ? "\"" + display + "\" " : "") + "<sip:" + user() + "@" + domain() + ">;tag=" + tag;
    }

    /** A number, a user or a SIP address as a SIP address at the server's domain. */
    String target(String peer) {
        peer = peer.trim();
        // Examples: 1002 with techPrefix 9 and server pbx:5070 gives sip:91002@pbx, bob@host gives
        // sip:bob@host, and a full sip: or sips: URI is kept as it is.
        if (peer.toLowerCase().startsWith("sip:") || peer.toLowerCase().startsWith("sips:")) return peer;
        if (peer.indexOf('@') > 0) return "sip:" + peer;
        return "sip:" + config.techPrefix + peer + "@" + domain();
    }

    // ------------------------------------------------------------------ sending

    void send(String text, String hostPort) {
        try {
            byte[] b = text.getBytes(StandardCharsets.UTF_8);
            // The host is what precedes a trailing :digits. The port is read after the last colon
            // and becomes 5060 when it is not a number.
            String host = hostPort.replaceAll(":\\d+$", "");
            int port = ConfigStore.parseInt(hostPort.substring(hostPort.lastIndexOf(':') + 1), 5060);
            socket.send(new DatagramPacket(b, b.length, InetAddress.getByName(host), port));
            config.putToLog(5, "EVENT,sip sent to " + hostPort + "\r\n" + text);
        } catch (Throwable e) {
            // Failures are only logged; callers never learn that a send failed.
            config.logException(2, "sip send " + hostPort, e);
        }
    }

    /** A request with the headers every request carries; the caller adds the rest. */
    SipMessage request(String method, String uri, String from, String to, String callId, int cseq, String branch, int line) {
        SipMessage m = new SipMessage();
        m.firstLine = method + " " + uri + " SIP/2.0";
        // rport asks the server to answer to the source port it actually sees (RFC 3581).
        m.headers.add(new String[] {"Via", "SIP/2.0/UDP " + localIp + ":" + localPort + ";branch=" + branch + ";rport"});
        m.headers.add(new String[] {"Max-Forwards", "70"});
        m.headers.add(new String[] {"From", from});
        m.headers.add(new String[] {"To", to});
        m.headers.add(new String[] {"Call-ID", callId});
        m.headers.add(new String[] {"CSeq", cseq + " " + method});
        // ACK and CANCEL carry no Contact, no User-Agent and no extra headers.
        if (!method.equals("ACK") && !method.equals("CANCEL")) {
            m.headers.add(new String[] {"Contact", contact()});
            m.headers.add(new String[] {"User-Agent", ConfigStore.userAgent.length() > 0 ? ConfigStore.userAgent : phone.API_GetVersion()});
            // The customSipHeaders setting is split into lines with the blanks around them
            // trimmed. Then come the headers for all lines (0) and those of this line. A line with
            // no colon after its first character is skipped, including the one an empty setting
            // yields.
            List<String> extra = new ArrayList<>(List.of(ConfigStore.customSipHeaders.trim().split("\\s*(\r\n|\n)\\s*")));
            extra.addAll(headers(0));
            if (line > 0) extra.addAll(headers(line));
            for (String h : extra) if (h.indexOf(':') > 0) m.headers.add(new String[] {h.substring(0, h.indexOf(':')).trim(), h.substring(h.indexOf(':') + 1).trim()});
        }
        return m;
    }

    String branch() {
        // z9hG4bK is the RFC 3261 prefix that marks a branch as unique to its transaction.
        return "z9hG4bK" + newId();
    }

    void sendRequest(SipMessage m, String hostPort, int line) {
        // The request is sent once at once, and then resending starts with a first wait of 500 ms.
        // receive cancels the resends by this branch when a matching answer arrives.
        if (line > 0) sentByLine.put(line, m);
        send(m.toString(), hostPort);
        resend(SipMessage.param(m.get("Via"), "branch"), m.toString(), hostPort, m.method().equals("INVITE"), 500, 0);
    }

    /** Unanswered requests by their branch: resent until answered (INVITE: any answer, else a final one), timers A and E of RFC 3261. */
    Map<String, TimerTask> resends = new HashMap<>();

    void resend(String branch, String text, String hostPort, boolean invite, long wait, long waited) {
        // Resending stops when the total waited reaches 64 × 500 = 32000 ms. For INVITE the wait
        // keeps doubling, giving resends at 0.5, 1.5, 3.5, 7.5, 15.5, 31.5 and 63.5 s. Other
        // requests cap the wait at 4 s, so their last resend comes at 35.5 s.
        if (waited >= 64 * 500 || stopped) {
            resends.remove(branch);
            return;
        }
        TimerTask t = new TimerTask() {
            public void run() {
                synchronized (SipStack.this) {
                    // Runs under the same lock as receive. A task that was cancelled or replaced
                    // after it started finds it is no longer the recorded one and sends nothing.
                    if (resends.get(branch) != this) return;
                    send(text, hostPort);
                    resend(branch, text, hostPort, invite, invite ? wait * 2 : Math.min(wait * 2, 4000), waited + wait);
                }
            }
        };
        resends.put(branch, t);
        timer.schedule(t, wait);
    }

    /** Answers a received request back to where it came from. */
    void respond(SipMessage req, InetSocketAddress from, int code, String reason, String toTag, String extra, String body) {
        SipMessage m = new SipMessage();
        m.firstLine = "SIP/2.0 " + code + " " + reason;
        // Every Via is copied in order so the answer retraces the request's path, but the datagram
        // goes to the packet's source address.
        for (String v : req.getAll("Via")) m.headers.add(new String[] {"Via", v});
        m.headers.add(new String[] {"From", req.get("From")});
        String to = req.get("To");
        // A To tag is added only to answers above 100, only when the request's To had none and
        // only when toTag is given; 100 Trying never gets one.
        m.headers.add(new String[] {"To", to.indexOf("tag=") < 0 && toTag != null && code > 100 ? to + ";tag=" + toTag : to});
        m.headers.add(new String[] {"Call-ID", req.get("Call-ID")});
        m.headers.add(new String[] {"CSeq", req.get("CSeq")});
        // Contact goes only on 101..299 answers to INVITE.
        if (code > 100 && code < 300 && req.method().equals("INVITE")) m.headers.add(new String[] {"Contact", contact()});
        // extra holds CRLF-separated header lines; each is split at its first colon.
        for (String h : extra.split("\r\n")) if (h.indexOf(':') > 0) m.headers.add(new String[] {h.substring(0, h.indexOf(':')), h.substring(h.indexOf(':') + 1).trim()});
        // Any body is labelled application/sdp.
        if (body.length() > 0) m.headers.add(new String[] {"Content-Type", "application/sdp"});
        m.body = body;
        send(m.toString(), from.getHostString() + ":" + from.getPort());
    }

    // ------------------------------------------------------------------ digest authentication

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            // Lower-case hex, two digits per byte, as digest authentication expects.
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            // MD5 is an algorithm every Java platform must provide, so this only wraps the checked
            // exception.
            throw new IllegalStateException(e);
        }
    }

    /** The Authorization (or Proxy-Authorization) header answering the challenge of a 401 (407). */
    String[] authorization(SipMessage challenge, String method, String uri, String authUser, String password) {
        boolean proxy = challenge.status() == 407;
        String c = challenge.get(proxy ? "Proxy-Authenticate" : "WWW-Authenticate");
        Map<String, String> p = new HashMap<>();
        // Reads name=value and name="value" pairs of the challenge. Group 3 holds a quoted value
        // without its quotes, group 2 an unquoted one.
        Matcher m = Pattern.compile("(\\w+)\\s*=\\s*(\"([^\"]*)\"|[^,\\s]+)").matcher(c);
        while (m.find()) p.put(m.group(1).toLowerCase(), m.group(3) != null ? m.group(3) : m.group(2));
        // Without a realm in the challenge, ConfigStore.realm is used.
        String realm = p.getOrDefault("realm", ConfigStore.realm);
        // A configured md5 stands in for HA1, and the password is then not used.
        String ha1 = config.md5.length() > 0 ? config.md5 : md5(authUser + ":" + realm + ":" + password);
        String ha2 = md5(method + ":" + uri);
        String nonce = p.getOrDefault("nonce", "");
        String value = "Digest username=\"" + authUser + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + uri
                + "\", algorithm=MD5";
        // When qop includes auth, the header answers qop=auth with nc 00000001 and a fresh cnonce,
        // and response = MD5(HA1:nonce:nc:cnonce:auth:HA2). Otherwise response =
        // MD5(HA1:nonce:HA2).
        if (p.getOrDefault("qop", "").toLowerCase().contains("auth")) {
            String cnonce = newId(), nc = "00000001";
            value += ", qop=auth, nc=" + nc + ", cnonce=\"" + cnonce + "\", response=\"" + md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2) + "\"";
        } else {
            value += ", response=\"" + md5(ha1 + ":" + nonce + ":" + ha2) + "\"";
        }
        // The opaque value is echoed unchanged when the challenge has one.
        if (p.containsKey("opaque")) value += ", opaque=\"" + p.get("opaque") + "\"";
        return new String[] {proxy ? "Proxy-Authorization" : "Authorization", value};
    }

    // ------------------------------------------------------------------ registration

    Registration mainRegistration() {
        // Registration 0 is rebuilt from the phone's fields on every call, so changed settings
        // apply to the next REGISTER while its Call-ID and tag stay the same.
        if (registrations.isEmpty()) registrations.add(new Registration());
        Registration r = registrations.get(0);
        r.server = phone.GetFieldServer();
        r.user = phone.GetFieldUsername();
        r.password = phone.GetFieldPwd();
        r.authUser = phone.GetFieldAuthusername().length() > 0 ? phone.GetFieldAuthusername() : r.user;
        r.display = phone.GetFieldDisplayname();
        return r;
    }

    synchronized void register(Registration r, long expires, SipMessage challenge) {
        // The pending refresh is cancelled, so each registration has at most one refresh timer.
        if (r.refresh != null) r.refresh.cancel();
        String uri = "sip:" + r.domain();
        String from = (r.display.length() > 0 ? "\"" + r.display + "\" " : "") + "<sip:" + r.user + "@" + r.domain() + ">";
        SipMessage m = request("REGISTER", uri, from + ";tag=" + r.tag, from, r.callId, ++r.cseq, branch(), 0);
        m.headers.add(new String[] {"Expires", Long.toString(expires)});
        // An unchallenged REGISTER resets authTries, so each new round may again be challenged
        // twice.
        if (challenge != null) m.headers.add(authorization(challenge, "REGISTER", uri, r.authUser, r.password));
        else r.authTries = 0;
        r.expires = expires;
        // Registration 0 goes through the proxy when one is set; any other registration goes
        // straight to its own server.
        sendRequest(m, r == registrations.get(0) ? serverHostPort() : SipMessage.hostPort(r.server), 0);
    }

    Registration registrationOf(String callId) {
        for (Registration r : registrations) if (r.callId.equals(callId)) return r;
        return null;
    }

    void onRegisterResponse(Registration r, SipMessage res) {
        int code = res.status();
        // Provisional answers, and answers to an older REGISTER whose CSeq is not the latest, are
        // ignored.
        if (code < 200 || res.cseq() != r.cseq) return;
        // Up to two challenged retries: with authTries at 0 and then 1 the retry goes out, and a
        // third 401 or 407 falls to the failure branch.
        if ((code == 401 || code == 407) && r.authTries++ < 2) {
            register(r, r.expires, res);
            return;
        }
        if (code >= 200 && code < 300) {
            // A 2xx to a REGISTER with Expires 0 confirms the unregistration, and no refresh is
            // scheduled.
            if (r.expires == 0) {
                r.registered = false;
                raise(-1, "Unregistered", r.user);
                return;
            }
            // The granted time comes from the Contact's expires parameter, else from the Expires
            // header, else it is the time we asked for.
            long granted = ConfigStore.parseLong(SipMessage.param(res.get("Contact"), "expires"), ConfigStore.parseLong(res.get("Expires"), r.expires));
            // Presence is published only on registration 0's first success, and only with presence
            // enabled.
            if (!r.registered && r == registrations.get(0) && ConfigStore.enablePresence > 0) publish(phone.presencestatus);
            r.registered = true;
            r.failReason = "";
            raise(-1, "Registered", r.user);
            // A value below 1000 is taken as seconds, otherwise as ms. For example, with 300 and a
            // granted 3600 s: acceptSrvExpire gives 3600 × 1000 × 9 / 10 = 3240000 ms, and without
            // it min(300000, 3240000) = 300000 ms. The result is never below 1000 ms.
            long refresh = config.registerRefreshInterval < 1000 ? config.registerRefreshInterval * 1000 : config.registerRefreshInterval;
            // the server's time is taken over ours only with acceptsrvexpire; a shorter one always is
            refresh = Math.max(1000, config.acceptSrvExpire > 0 ? granted * 1000 * 9 / 10 : Math.min(refresh, granted * 1000 * 9 / 10));
            r.refresh = new TimerTask() {
                public void run() {
                    // A refresh asks for registerInterval, not for the time last granted.
                    register(r, config.registerInterval, null);
                }
            };
            timer.schedule(r.refresh, refresh);
        } else {
            r.registered = false;
            r.failReason = res.statusText();
            raise(-1, "Register failed: " + r.failReason, r.user);
        }
    }

    // ------------------------------------------------------------------ calls

    void setState(Call c, int state) {
        // Media starts the first time the call reaches state 4 with a payload and a remote port.
        // Later changes only toggle held, which is true in state 5.
        if (state == 4 && c.media == null && c.payload >= 0 && c.remoteRtpPort > 0) {
            c.media = new CallMedia(phone, c);
            c.media.start();
        }
        if (c.media != null) c.media.held = state == 5;
        phone.linestate[c.line] = state;
        // The tunnel, when present, is told of every line state change.
        if (config.tunnel != null) config.tunnel.onCallState(state);
        raise(c.line, QuariVia.LINESTATES[state], c.peer);
    }

    /** Raises a status event for API_Poll and shows it in the window. */
    void raise(int line, String text, String peer) {
        // The event reads STATUS,line,text,peer; registration events use line -1.
        config.notifyEvent("STATUS," + line + "," + text + "," + peer);
        phone.SetStatusText(text + (peer.length() > 0 ? " " + peer : ""));
    }

    /** The line to use: the given one, else the selected one when it is free, else the first free. */
    int freeLine(int line) {
        if (line > 0) return line <= phone.lines() && (calls[line] == null || !busy(calls[line])) ? line : -1;
        if (calls[phone.selectedline] == null || !busy(calls[phone.selectedline])) return phone.selectedline;
        for (int i = 1; i <= phone.lines(); i++) if (calls[i] == null || !busy(calls[i])) return i;
        return -1;
    }

    boolean busy(Call c) {
        int s = phone.linestate[c.line];
        // States 0 and 6 (6 is the state end sets) leave the line free; any other state holds it.
        return s != 0 && s != 6;
    }

    Call callOn(int line) {
        // A line below 1 means the selected line. A call whose line is free gives null.
        Call c = calls[line < 1 ? phone.selectedline : line];
        return c != null && busy(c) ? c : null;
    }

    Call callOf(String callId) {
        for (Call c : calls) if (c != null && c.callId.equals(callId)) return c;
        return null;
    }

    /** The call's RTP socket; through the tunnel while tunnelling is on. */
    DatagramSocket rtpSocket(int line) throws Exception {
        if (config.rtpPort > 0) {
            for (int p = config.rtpPort + 2 * line; p < config.rtpPort + 2 * line + 200; p += 2 * phone.linestate.length) {
                try {
                    return config.tunnel != null ? config.tunnel.socket(p) : new DatagramSocket(p);
                } catch (java.net.BindException e) {
                    // taken: try the next one
                }
            }
        }
        return config.tunnel != null ? config.tunnel.socket(0) : new DatagramSocket(0);
    }

    /** The codecs offered, by preference: PCMU (0), PCMA (8) and narrowband Opus, unless its library failed. */
    List<Integer> codecs() {
        List<Integer> list = new ArrayList<>();
        // Level 3 comes first and 1 last; a level outside 1..3 leaves the codec out, and a failed
        // Opus init forces its level to 0. For example, PCMA 3, PCMU 2 and Opus 0 give [8, 0]. If
        // no codec has a level, PCMU alone is offered.
        int[][] prefs = {{0, ConfigStore.pcmuPref}, {8, ConfigStore.pcmaPref}, {config.opusPayload, config.opusInitFailed ? 0 : ConfigStore.opusPref}};
        for (int level = 3; level >= 1; level--) for (int[] p : prefs) if (p[1] == level) list.add(p[0]);
        if (list.isEmpty()) list.add(0);
        return list;
    }

    /**
     * The only crypto suite written in our SDP and the only one accepted from the peer.
     */
    static final String SRTP_SUITE = "AES_CM_128_HMAC_SHA1_80";

    /** A new SRTP master key and salt. */
    byte[] newKey() {
        // 30 bytes: the 16-byte AES key followed by the 14-byte salt that this suite's inline key
        // carries.
        byte[] key = new byte[30];
        new java.security.SecureRandom().nextBytes(key);
        return key;
    }

    String sdp(Call c, List<Integer> payloads) {
        String pts = "";
        String maps = "";
        for (int pt : payloads) {
            pts += " " + pt;
            // Every payload other than 0 and 8 is written as opus/48000/2.
            maps += "a=rtpmap:" + pt + (pt == 0 ? " PCMU/8000" : pt == 8 ? " PCMA/8000" : " opus/48000/2") + "\r\n";
        }
        // Session id and version are both the current Unix second.
        long id = System.currentTimeMillis() / 1000;
        // The profile is the one the peer offered when we answer its offer, else RTP/SAVP with a
        // local key and strictSrtp, else RTP/AVP. The telephone-event payload is always listed,
        // with events 0-15. While on hold the direction is inactive with holdTypeOnHold 1, else
        // sendonly; otherwise it answers the peer's last offer.
        return "v=0\r\no=- " + id + " " + id + " IN IP4 " + localIp + "\r\ns=-\r\nc=IN IP4 " + localIp + "\r\nt=0 0\r\n"
                + "m=audio " + c.rtpSocket.getLocalPort() + (c.profile != null ? " " + c.profile : c.localKey != null && config.strictSrtp > 0 ? " RTP/SAVP" : " RTP/AVP") + pts + " " + c.dtmfPayload + "\r\n" + maps
                + "a=rtpmap:" + c.dtmfPayload + " telephone-event/8000\r\na=fmtp:" + c.dtmfPayload + " 0-15\r\n"
                + (c.localKey != null ? "a=crypto:1 " + SRTP_SUITE + " inline:" + java.util.Base64.getEncoder().encodeToString(c.localKey) + "\r\n" : "")
                + "a=" + (!c.onHold ? c.direction : config.holdTypeOnHold == 1 ? "inactive" : "sendonly") + "\r\n";
    }

    /** Reads the peer's audio address, payloads (Opus by its name) and SRTP key; the first of our payloads that it has is used, in the peer's number. */
    boolean readSdp(Call c, String sdp, boolean answer) {
        List<Integer> theirs = new ArrayList<>();
        Matcher opusMap = Pattern.compile("a=rtpmap:(\\d+) opus/", Pattern.CASE_INSENSITIVE).matcher(sdp);
        // Only the first opus rtpmap counts, and its number is the peer's.
        int opus = opusMap.find() ? Integer.parseInt(opusMap.group(1)) : -1;
        // An offer resets the direction before reading its attributes; an answer leaves our
        // direction unchanged.
        if (!answer) c.direction = "sendrecv";
        for (String l : sdp.split("\r\n|\n")) {
            // The last c= line wins, whether at session or media level; its last word is the
            // address.
            if (l.startsWith("c=")) c.remoteRtpIp = l.substring(l.lastIndexOf(' ') + 1).trim();
            if (!answer && l.trim().matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                // The offered direction is mirrored: sendonly is answered by recvonly and recvonly
                // by sendonly, while sendrecv and inactive are kept.
                c.direction = l.trim().equals("a=sendonly") ? "recvonly" : l.trim().equals("a=recvonly") ? "sendonly" : l.trim().substring(2);
            }
            if (l.startsWith("m=audio ")) {
                String[] f = l.split(" ");
                c.remoteRtpPort = ConfigStore.parseInt(f[1], 0);
                if (!answer && f.length > 2) c.profile = f[2];
                // Payload numbers after the profile are collected; a field that is not a number
                // becomes -1.
                for (int i = 3; i < f.length; i++) theirs.add(ConfigStore.parseInt(f[i], -1));
            }
            if (l.startsWith("a=rtpmap:") && l.toLowerCase().contains("telephone-event")) c.dtmfPayload = ConfigStore.parseInt(l.substring(9, l.indexOf(' ')), 101);
            // A key is taken only for this suite with exactly 40 base64 characters (30 bytes); the
            // last matching line wins.
            Matcher key = Pattern.compile("a=crypto:\\S+ " + SRTP_SUITE + " inline:([A-Za-z0-9+/=]{40})").matcher(l);
            if (key.lookingAt()) c.remoteKey = java.util.Base64.getDecoder().decode(key.group(1));
        }
        // Puts both lists in one numbering: the peer's Opus number becomes our opusPayload, and a
        // peer payload that happens to equal opusPayload without being Opus becomes -1. For
        // example, an offer of 0 111 with Opus at 111 and opusPayload 96 gives [0, 96].
        theirs.replaceAll(pt -> opus >= 0 && pt == opus ? config.opusPayload : pt == config.opusPayload ? -1 : pt);
        c.payload = -1;
        // On an answer the peer's order picks among our codecs; on an offer our order picks among
        // the peer's. For example, with codecs() [8, 0], an offer [0, 8] chooses 8 and an answer
        // [0, 8] chooses 0.
        List<Integer> order = answer ? theirs : codecs();
        for (int pt : order) if (c.payload < 0 && (answer ? codecs() : theirs).contains(pt)) c.payload = pt;
        c.opus = c.payload >= 0 && c.payload == config.opusPayload;
        // For Opus the payload switches back to the peer's number, which is the one used on the
        // wire.
        if (c.opus) c.payload = opus;
        return c.payload >= 0;
    }

    synchronized String call(int line, String peer) throws Exception {
        line = freeLine(line);
        if (line < 0) return "ERROR: no free line";
        if (peer.trim().length() < 1) return "ERROR: no number to call";
        Call c = new Call();
        c.line = line;
        c.peer = peer.trim();
        c.remoteUri = target(peer);
        c.remoteTarget = c.remoteUri;
        c.localUri = "sip:" + user() + "@" + domain();
        // Our From without its tag, reused by every request in this dialog.
        c.localAddr = fromHeader(c.localTag).replace(";tag=" + c.localTag, "");
        c.remoteAddr = "<" + c.remoteUri + ">";
        c.destination = serverHostPort();
        c.rtpSocket = rtpSocket(line);
        // A local SRTP key is offered whenever media encryption or strict SRTP is set.
        if (config.mediaEncryption > 0 || config.strictSrtp > 0) c.localKey = newKey();
        // The slot's previous call loses its RTP socket before it is replaced.
        if (calls[line] != null && calls[line].rtpSocket != null) calls[line].rtpSocket.close();
        calls[line] = c;
        phone.selectedline = line;
        setState(c, 2);
        sendInvite(c, null);
        return "OK";
    }

    void sendInvite(Call c, SipMessage challenge) {
        c.branch = branch();
        // Each INVITE gets a new branch, so its resends and its failure ACK are kept apart from
        // earlier attempts.
        SipMessage m = request("INVITE", c.remoteUri, c.localAddr + ";tag=" + c.localTag, c.remoteAddr, c.callId, c.cseq, c.branch, c.line);
        // A challenged INVITE uses the main registration's auth user and the phone's password.
        if (challenge != null) m.headers.add(authorization(challenge, "INVITE", c.remoteUri, mainRegistration().authUser, phone.GetFieldPwd()));
        m.headers.add(new String[] {"Allow", "INVITE, ACK, CANCEL, BYE, OPTIONS, MESSAGE, INFO, NOTIFY, REFER"});
        m.headers.add(new String[] {"Content-Type", "application/sdp"});
        m.body = sdp(c, codecs());
        // Only answers with this CSeq are taken by onInviteResponse.
        c.inviteCseq = c.cseq;
        sendRequest(m, c.destination, c.line);
    }

    /** A request inside the call's dialog (BYE, INFO, MESSAGE ...). */
    SipMessage inDialog(Call c, String method) {
        // Each in-dialog request raises the dialog CSeq. To carries the peer's tag once known, and
        // the Request-URI is the remote target, the peer's Contact once one is known.
        return request(method, c.remoteTarget, c.localAddr + ";tag=" + c.localTag,
                c.remoteAddr + (c.remoteTag.length() > 0 ? ";tag=" + c.remoteTag : ""), c.callId, ++c.cseq, branch(), c.line);
    }

    String targetOf(Call c) {
        return SipMessage.hostPort(c.remoteTarget);
    }

    /** ACKs an answer to our INVITE; a 2xx sent again is ACKed again with the same ACK. */
    void ack(Call c, SipMessage res) {
        // The ACK of a 2xx is a transaction of its own: its branch is the INVITE's branch plus
        // "ack" and the CSeq, so a resent 2xx gets an identical ACK, sent to the remote target.
        // The ACK of a failure reuses the INVITE's branch and goes where the INVITE went, unless
        // the call is already connected, as after a failed re-INVITE.
        boolean ok = res.status() < 300, dialog = ok || c.connected;
        SipMessage m = request("ACK", dialog ? c.remoteTarget : c.remoteUri, c.localAddr + ";tag=" + c.localTag, res.get("To"), c.callId, res.cseq(), ok ? c.branch + "ack" + res.cseq() : c.branch, c.line);
        send(m.toString(), dialog ? targetOf(c) : c.destination);
    }

    void onInviteResponse(Call c, SipMessage res) {
        int code = res.status();
        // Answers to an older INVITE are ignored, e.g. a late answer to the first, challenged
        // INVITE after the retry with CSeq 2.
        if (res.cseq() != c.inviteCseq) return;
        // The peer's tag is taken from any answer above 100 that carries one, so later in-dialog
        // requests address the right dialog.
        if (code > 100 && res.get("To").contains("tag=")) c.remoteTag = SipMessage.param(res.get("To"), "tag");
        if (code < 200) {
            // A provisional above 100 moves state 2 to 3, once.
            if (code > 100 && phone.linestate[c.line] == 2) setState(c, 3);
        } else if (code < 300) {
            // The 2xx Contact becomes the remote target for the rest of the dialog.
            if (res.get("Contact").length() > 0) c.remoteTarget = SipMessage.uri(res.get("Contact"));
            ack(c, res);
            // A 2xx after a hangup, or once the line is free, is still ACKed and then closed with
            // BYE.
            if (c.cancelled || !busy(c)) {
                bye(c, "");
                return;
            }
            // On a connected call a 2xx answers a re-INVITE: the state follows onHold (5 held, 4
            // active) and the SDP is not read again.
            if (c.connected) {
                setState(c, c.onHold ? 5 : 4);
                return;
            }
            readSdp(c, res.body, true);
            // Under strictSrtp an answer without an SRTP key is closed with BYE and ended locally.
            if (config.strictSrtp > 0 && c.remoteKey == null) {
                bye(c, "no SRTP");
                end(c, "no SRTP");
                return;
            }
            c.connected = true;
            c.connectedAt = System.currentTimeMillis();
            setState(c, 4);
        } else {
            ack(c, res);
            // A failed re-INVITE keeps the call, and onHold falls back to what the line state
            // shows.
            if (c.connected) {
                c.onHold = phone.linestate[c.line] == 5;
                return;
            }
            // A 401 or 407 to the first INVITE is retried with CSeq + 1; c.cseq < 3 allows at most
            // two such retries.
            if ((code == 401 || code == 407) && c.cseq < 3 && !c.cancelled) {
                c.cseq++;
                sendInvite(c, res);
                return;
            }
            end(c, res.statusText());
        }
    }

    /** The call on the line is over: the line shows Finished, the call's record is kept. */
    void end(Call c, String reason) {
        // A second end on a line already at 0 or 6 does nothing, so late BYEs or answers produce
        // no second record.
        if (phone.linestate[c.line] == 6 || phone.linestate[c.line] == 0) return;
        long duration = c.connectedAt > 0 ? (System.currentTimeMillis() - c.connectedAt) / 1000 : 0;
        // Peer, direction, start time, seconds connected and reason, separated by commas; the
        // duration is 0 for calls that never connected.
        lastCallDetails = c.peer + "," + (c.incoming ? "incoming" : "outgoing") + "," + new java.util.Date(c.start) + "," + duration + "," + reason;
        if (c.connectedAt > 0) phone.needrating = true;
        // Media and the RTP socket are closed before the line is set to 6.
        if (c.media != null) c.media.close();
        c.media = null;
        if (c.rtpSocket != null) c.rtpSocket.close();
        setState(c, 6);
        if (reason.length() > 0) raise(c.line, "Finished: " + reason, c.peer);
    }

    void bye(Call c, String reasonText) {
        SipMessage m = inDialog(c, "BYE");
        // The reason text travels in a Reason header with cause 200.
        if (reasonText.length() > 0) m.headers.add(new String[] {"Reason", "SIP;cause=200;text=\"" + reasonText + "\""});
        sendRequest(m, targetOf(c), c.line);
    }

    /** Ends the call on the line: CANCEL while it rings out, a decline while it rings in, else BYE. */
    synchronized int hangup(int line, String reasonText) {
        Call c = callOn(line);
        if (c == null) return 0;
        int state = phone.linestate[c.line];
        if (!c.incoming && !c.connected) {
            c.cancelled = true;
            SipMessage m = request("CANCEL", c.remoteUri, c.localAddr + ";tag=" + c.localTag, c.remoteAddr, c.callId, c.cseq, c.branch, c.line);
            if (reasonText.length() > 0) m.headers.add(new String[] {"Reason", "SIP;cause=487;text=\"" + reasonText + "\""});
            sendRequest(m, c.destination, 0);
        } else if (c.incoming && state == 1) {
            reject(c, 603, "Decline");
        } else {
            bye(c, reasonText);
        }
        // The line ends at once, without waiting for the answer to BYE or CANCEL; an empty reason
        // is recorded as hangup.
        end(c, reasonText.length() > 0 ? reasonText : "hangup");
        return 1;
    }

    synchronized String accept(int line) {
        Call c = callOn(line);
        if (c == null || !c.incoming || phone.linestate[c.line] != 1) return "ERROR: no incoming call";
        // An INVITE without SDP may be accepted; one with SDP but no common codec is refused with
        // 488.
        if (!readSdp(c, c.invite.body, false) && c.invite.body.length() > 0) {
            reject(c, 488, "Not Acceptable Here");
            end(c, "no common codec");
            return "ERROR: no common codec";
        }
        if (config.strictSrtp > 0 && c.remoteKey == null) {
            reject(c, 488, "Not Acceptable Here");
            end(c, "no SRTP");
            return "ERROR: no SRTP";
        }
        // We send a key of our own only when the peer sent one.
        if (c.remoteKey != null) c.localKey = newKey();
        // With autoHold, every other connected call not yet on hold is put on hold before
        // answering.
        if (config.autoHold > 0) for (Call o : calls) if (o != null && o != c && o.connected && busy(o) && !o.onHold) hold(o.line, true);
        List<Integer> chosen = new ArrayList<>();
        // The answer lists a single payload: the chosen one, or our first preference when the
        // INVITE had no SDP.
        chosen.add(c.payload < 0 ? codecs().get(0) : c.payload);
        respond(c.invite, c.source, 200, "OK", c.localTag, "", sdp(c, chosen));
        c.answered = true;
        c.connected = true;
        c.connectedAt = System.currentTimeMillis();
        setState(c, 4);
        return "OK";
    }

    void reject(Call c, int code, String reason) {
        respond(c.invite, c.source, code, reason, c.localTag, "", "");
        // Only the answered flag is set here; the line state is left to the caller.
        c.answered = true;
    }

    synchronized String reject(int line) {
        Call c = callOn(line);
        if (c == null || !c.incoming || phone.linestate[c.line] != 1) return "ERROR: no incoming call";
        // A userRejectDiscCode of 400 or more takes precedence, then 486 with rejectOnBusy, else
        // 603.
        if (config.userRejectDiscCode >= 400) reject(c, config.userRejectDiscCode, "Rejected");
        else if (config.rejectOnBusy) reject(c, 486, "Busy Here");
        else reject(c, 603, "Decline");
        end(c, "rejected");
        return "OK";
    }

    /** Stops alerting; the caller keeps ringing until it gives up. */
    synchronized String ignore(int line) {
        Call c = callOn(line);
        if (c == null || !c.incoming || phone.linestate[c.line] != 1) return "ERROR: no incoming call";
        // Only the flag and the status change; the line stays in state 1 until the caller cancels
        // or the no-answer forward runs.
        c.answered = true;
        raise(c.line, "Ignored", c.peer);
        return "OK";
    }

    synchronized String forward(int line, String peer) {
        Call c = callOn(line);
        if (c == null || !c.incoming || phone.linestate[c.line] != 1) return "ERROR: no incoming call";
        // 302 with the target as Contact; the call ends locally at once.
        respond(c.invite, c.source, 302, "Moved Temporarily", c.localTag, "Contact: <" + target(peer) + ">", "");
        end(c, "forwarded to " + peer);
        return "OK";
    }

    // ------------------------------------------------------------------ messages

    /** Sends a request outside any dialog (in the call's dialog when the line has one with the peer) and waits for its answer. */
    synchronized CompletableFuture<SipMessage> outOfDialog(String method, int line, String peer, String contentType, String body, String... headers) {
        Call c = line > 0 || peer.length() < 1 ? callOn(line) : null;
        SipMessage m;
        String dest;
        // The request goes inside the dialog when no peer is given or the peer resolves to the
        // call's remote URI.
        if (c != null && (peer.length() < 1 || target(peer).equals(c.remoteUri))) {
            m = inDialog(c, method);
            dest = targetOf(c);
        } else {
            String uri = target(peer);
            // A standalone request gets a fresh From tag and Call-ID and CSeq 1, and goes through
            // the proxy or server.
            m = request(method, uri, fromHeader(newId()), "<" + uri + ">", newId(), 1, branch(), line);
            dest = serverHostPort();
        }
        // Each extra header is split at its first colon.
        for (String h : headers) m.headers.add(new String[] {h.substring(0, h.indexOf(':')), h.substring(h.indexOf(':') + 1).trim()});
        if (contentType.length() > 0) m.headers.add(new String[] {"Content-Type", contentType});
        m.body = body;
        CompletableFuture<SipMessage> f = new CompletableFuture<>();
        // Both maps use Call-ID plus the whole CSeq value as key, e.g. "abc 1 MESSAGE", the key
        // receive builds from the answer.
        pending.put(m.get("Call-ID") + " " + m.get("CSeq"), f);
        challengeable.put(m.get("Call-ID") + " " + m.get("CSeq"), new String[] {m.toString(), dest});
        sendRequest(m, dest, line);
        return f;
    }

    /** Requests outside a call whose challenge is answered, by Call-ID and CSeq: their text and destination. */
    Map<String, String[]> challengeable = new HashMap<>();

    /** Sends the request again, once, with the credentials that answer the 401 or 407; its answer goes where the first one's would have. */
    void answerChallenge(String key, String[] sent, SipMessage challenge) {
        // The stored text is parsed again; Via gets a new branch and CSeq goes up by one, as a new
        // transaction needs.
        SipMessage m = SipMessage.parse(sent[0]);
        int cseq = m.cseq() + 1;
        for (String[] h : m.headers) {
            if (h[0].equals("Via")) h[1] = h[1].replaceAll("branch=[^;]*", "branch=" + branch());
            if (h[0].equals("CSeq")) h[1] = cseq + " " + m.method();
        }
        m.headers.add(authorization(challenge, m.method(), m.requestUri(), mainRegistration().authUser, phone.GetFieldPwd()));
        String next = m.get("Call-ID") + " " + m.get("CSeq");
        // The waiting future moves to the new key, so the caller receives the answer to the
        // retried request.
        if (pending.containsKey(key)) pending.put(next, pending.remove(key));
        // A subscription's own counter follows, so its next refresh continues after the retried
        // CSeq.
        if (subscriptions.containsKey(m.get("Call-ID"))) subscriptions.get(m.get("Call-ID")).cseq = cseq;
        // The retry is stored as challengeable too, but receive answers a challenge only when the
        // sent text has no Authorization or Proxy-Authorization header, so this happens once.
        challengeable.put(next, new String[] {m.toString(), sent[1]});
        sendRequest(m, sent[1], 0);
    }

    static String answerOf(CompletableFuture<SipMessage> f) {
        try {
            // Waits up to 4 s; a timeout or any other exception reads as no answer. Futures
            // complete only with final answers, so below 300 means a 2xx.
            SipMessage res = f.get(4, TimeUnit.SECONDS);
            return res.status() < 300 ? "OK" : "ERROR: " + res.statusText();
        } catch (Exception e) {
            return "ERROR: no answer";
        }
    }

    String sendRaw(String msg) {
        // Line ends become CRLF and a blank line is added if missing. A request whose URI contains
        // an @ goes straight to that URI's host, and everything else goes to the proxy or server.
        // The text is sent once, with no resending.
        String text = msg.replace("\r\n", "\n").replace("\n", "\r\n");
        if (!text.contains("\r\n\r\n")) text += text.endsWith("\r\n") ? "\r\n" : "\r\n\r\n";
        SipMessage m = SipMessage.parse(text);
        send(text, m.isRequest() && m.requestUri().indexOf('@') > 0 ? SipMessage.hostPort(m.requestUri()) : serverHostPort());
        return "OK";
    }

    // ------------------------------------------------------------------ hold, transfer, subscriptions

    /** A re-INVITE that holds the call (a=sendonly, or inactive with holdtypeonhold=1) or resumes it. */
    synchronized String hold(int line, boolean hold) {
        Call c = callOn(line);
        if (c == null || !c.connected) return QuariVia.NOCALL;
        // onHold is set before sending, so sdp writes the hold direction. A failed answer restores
        // it from the line state.
        c.onHold = hold;
        SipMessage m = inDialog(c, "INVITE");
        // CSeq and branch are recorded as for a first INVITE, so onInviteResponse matches the
        // answers and ack builds the ACK.
        c.inviteCseq = c.cseq;
        c.branch = SipMessage.param(m.get("Via"), "branch");
        m.headers.add(new String[] {"Content-Type", "application/sdp"});
        List<Integer> chosen = new ArrayList<>();
        chosen.add(c.payload < 0 ? codecs().get(0) : c.payload);
        m.body = sdp(c, chosen);
        sendRequest(m, targetOf(c), c.line);
        return "OK";
    }

    /** Blind transfer: REFER to the peer; the call ends when the transfer succeeds (at once with discontransfer). */
    synchronized String transfer(int line, String peer) {
        Call c = callOn(line);
        if (c == null || !c.connected) return QuariVia.NOCALL;
        if (peer.trim().length() < 1) return "ERROR: no transfer target";
        // Java locks are reentrant, so the synchronized hold can run here under the lock already
        // held.
        if (config.holdOnTransfer > 0 && !c.onHold) hold(c.line, true);
        SipMessage m = inDialog(c, "REFER");
        m.headers.add(new String[] {"Refer-To", "<" + target(peer) + ">"});
        m.headers.add(new String[] {"Referred-By", "<" + c.localUri + ">"});
        sendRequest(m, targetOf(c), c.line);
        raise(c.line, "Transferring", peer);
        return "OK";
    }

    void onReferResponse(Call c, SipMessage res) {
        // A 2xx to REFER ends the call only with discOnTransfer; otherwise the NOTIFY that reports
        // the outcome ends it in notified.
        if (res.status() < 200) return;
        if (res.status() >= 300) {
            raise(c.line, "Transfer failed: " + res.statusText(), c.peer);
        } else if (config.discOnTransfer > 0) {
            bye(c, "transferred");
            end(c, "transferred");
        }
    }

    /** A subscription of ours: a contact's presence or our message summary. */
    class Subscription {
        /**
         * callId and tag stay fixed for the subscription, cseq rises with each SUBSCRIBE, and
         * after a 2xx refreshLater replaces to with the answer's To.
         */
        String event, user, accept, to, callId = newId(), tag = newId();
        int cseq = 0;
    }

    Map<String, Subscription> subscriptions = new HashMap<>();
    /** What the last NOTIFY said of each user: basic status and note. */
    Map<String, String[]> presence = new HashMap<>();
    int voicemailCount = 0;

    synchronized void subscribe(String event, String user, String accept) {
        // An existing subscription to the same event and user, compared case-insensitively, makes
        // this call do nothing.
        for (Subscription s : subscriptions.values()) if (s.event.equals(event) && s.user.equalsIgnoreCase(user)) return;
        Subscription s = new Subscription();
        s.event = event;
        s.user = user;
        s.accept = accept;
        s.to = "<" + target(user) + ">";
        subscriptions.put(s.callId, s);
        subscribe(s);
    }

    /** The subscription's SUBSCRIBE: the first, or a refresh in its dialog. */
    synchronized void subscribe(Subscription s) {
        // Every SUBSCRIBE, first or refresh, asks for 3600 s. It goes to the proxy or server and
        // is stored as challengeable, so a 401 or 407 is answered.
        SipMessage m = request("SUBSCRIBE", target(s.user), fromHeader(s.tag), s.to, s.callId, ++s.cseq, branch(), 0);
        m.headers.add(new String[] {"Event", s.event});
        m.headers.add(new String[] {"Accept", s.accept});
        m.headers.add(new String[] {"Expires", "3600"});
        challengeable.put(s.callId + " " + m.get("CSeq"), new String[] {m.toString(), serverHostPort()});
        sendRequest(m, serverHostPort(), 0);
    }

    /** The entity tag of our presence publication. */
    String etag = "";
    /** The pending refreshes: of a subscription by its Call-ID, of our publication under PUBLISH. */
    Map<String, TimerTask> refreshes = new HashMap<>();

    /** A subscription or our publication answered: a granted one is refreshed at 9/10 of its time, as registrations are. */
    void refreshLater(SipMessage res) {
        Subscription s = subscriptions.get(res.get("Call-ID"));
        // A PUBLISH answer sets the entity tag on success and clears it on failure. Other methods,
        // and SUBSCRIBE answers with an unknown Call-ID, are ignored.
        if (res.method().equals("PUBLISH")) etag = res.status() < 300 ? res.get("SIP-ETag") : "";
        else if (s == null || !res.method().equals("SUBSCRIBE")) return;
        // A missing Expires counts as 3600. A failure or a time below 1 schedules nothing.
        long granted = ConfigStore.parseLong(res.get("Expires"), 3600);
        if (res.status() >= 300 || granted < 1) return;
        // The To with the server's tag is used by later refreshes.
        if (s != null) s.to = res.get("To");
        TimerTask t = new TimerTask() {
            public void run() {
                if (s != null) subscribe(s);
                else publish(phone.presencestatus);
            }
        };
        // Replacing an entry cancels the older task, so each subscription and the publication keep
        // one pending refresh.
        TimerTask before = refreshes.put(s != null ? s.callId : "PUBLISH", t);
        if (before != null) before.cancel();
        // granted × 900 ms is nine tenths of the time, e.g. 3600 s gives 3240000 ms, and never
        // less than 1 s.
        timer.schedule(t, Math.max(1000, granted * 900));
    }

    /** PUBLISH of our presence (RFC 3903): open unless the status says offline. */
    CompletableFuture<SipMessage> publish(String status) {
        boolean closed = status.equalsIgnoreCase("offline") || status.equalsIgnoreCase("closed");
        String pidf = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" entity=\"sip:" + user() + "@"
                + domain() + "\">\r\n<tuple id=\"" + newId() + "\"><status><basic>" + (closed ? "closed" : "open") + "</basic></status><note>" + status
                + "</note></tuple>\r\n</presence>\r\n";
        // SIP-If-Match is sent only once an etag exists; until then only Event and Expires go.
        String[] headers = {"Event: presence", "Expires: 3600", "SIP-If-Match: " + etag};
        return outOfDialog("PUBLISH", 0, "sip:" + user() + "@" + domain(), "application/pidf+xml", pidf, etag.length() > 0 ? headers : Arrays.copyOf(headers, 2));
    }

    /** A NOTIFY: a transfer's progress in a call, or a subscription's news. */
    void notified(SipMessage m, Call c) {
        String event = m.get("Event").split(";")[0].trim().toLowerCase();
        Subscription s = subscriptions.get(m.get("Call-ID"));
        if (c != null && event.equals("refer")) {
            String frag = m.body.trim();
            // The body is a sipfrag such as "SIP/2.0 200 OK", which gives 200; any other body
            // gives 0.
            int code = frag.startsWith("SIP/2.0") ? ConfigStore.parseInt(frag.split(" ")[1], 0) : 0;
            // A 2xx fragment while the call is still up ends the call with BYE.
            if (code >= 200 && code < 300 && busy(c)) {
                raise(c.line, "Transferred", c.peer);
                bye(c, "transferred");
                end(c, "transferred");
            } else if (code >= 300) {
                // substring(8) drops "SIP/2.0 " and leaves e.g. "486 Busy Here".
                raise(c.line, "Transfer failed: " + frag.split("\r\n|\n")[0].substring(8), c.peer);
            }
        } else if (s != null && event.equals("presence")) {
            // basic and note are found with any namespace prefix; a missing basic reads unknown.
            Matcher basic = Pattern.compile("<(?:\\w+:)?basic>\\s*(\\w+)").matcher(m.body);
            Matcher note = Pattern.compile("<(?:\\w+:)?note[^>]*>([^<]*)<").matcher(m.body);
            String[] p = {basic.find() ? basic.group(1).toLowerCase() : "unknown", note.find() ? note.group(1).trim() : ""};
            // A terminated subscription with an empty body counts as closed.
            if (m.get("Subscription-State").startsWith("terminated") && m.body.length() < 1) p[0] = "closed";
            presence.put(s.user.toLowerCase(), p);
            config.notifyEvent("PRESENCE," + s.user + "," + p[0] + "," + p[1]);
        } else if (s != null && event.equals("message-summary")) {
            Matcher v = Pattern.compile("(?im)^Voice-Message:\\s*(\\d+)").matcher(m.body);
            // The first number of Voice-Message is the count; otherwise "messages-waiting: yes"
            // counts as 1, and anything else as 0.
            voicemailCount = v.find() ? Integer.parseInt(v.group(1)) : m.body.toLowerCase().contains("messages-waiting: yes") ? 1 : 0;
            config.notifyEvent("VOICEMAIL," + voicemailCount);
        }
    }

    // ------------------------------------------------------------------ receiving

    @Override
    public void run() {
        // One 64 KB buffer is reused; each packet's text is copied out before it is parsed.
        byte[] buf = new byte[65536];
        while (!stopped) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                if (text.trim().length() < 1) continue;
                config.putToLog(5, "EVENT,sip received from " + p.getSocketAddress() + "\r\n" + text);
                receive(SipMessage.parse(text), (InetSocketAddress) p.getSocketAddress());
            } catch (Throwable e) {
                // Errors after close are silent; others are logged and the loop carries on.
                if (!stopped) config.logException(3, "sip receive", e);
            }
        }
    }

    synchronized void receive(SipMessage m, InetSocketAddress from) {
        lastReceived = m;
        String callId = m.get("Call-ID");
        Call c = callOf(callId);
        if (c != null) receivedByLine.put(c.line, m);
        if (!m.isRequest()) {
            serverReached = true;
            // A final answer cancels resending of its branch, and so does any answer to INVITE. A
            // provisional to another method lets resending continue.
            TimerTask resend = m.status() >= 200 || m.method().equals("INVITE") ? resends.remove(SipMessage.param(m.get("Via"), "branch")) : null;
            if (resend != null) resend.cancel();
            Registration r = registrationOf(callId);
            // Registrations are matched first, then INVITE and REFER answers of calls, then the
            // final answers of other requests.
            if (r != null) onRegisterResponse(r, m);
            else if (c != null && m.method().equals("INVITE")) onInviteResponse(c, m);
            else if (c != null && m.method().equals("REFER")) onReferResponse(c, m);
            else if (m.status() >= 200) {
                String[] sent = challengeable.remove(callId + " " + m.get("CSeq"));
                // A challenge is answered only when the sent text carried no credentials. A second
                // challenge falls through and completes the future with the 401 or 407 itself.
                if ((m.status() == 401 || m.status() == 407) && sent != null && !sent[0].contains("Authorization:")) {
                    answerChallenge(callId + " " + m.get("CSeq"), sent, m);
                    return;
                }
                refreshLater(m);
                CompletableFuture<SipMessage> f = pending.remove(callId + " " + m.get("CSeq"));
                if (f != null) f.complete(m);
            }
            return;
        }
        // For responses, method() read CSeq; requests switch on the Request-Line method.
        switch (m.method()) {
            case "INVITE":
                // For a known Call-ID the INVITE is a re-INVITE on an outgoing call, or on an
                // incoming one when its CSeq is above the first INVITE's. A resent first INVITE is
                // therefore ignored.
                if (c == null) incomingCall(m, from);
                else if (!c.incoming || m.cseq() > c.invite.cseq()) reinvite(c, m, from);
                break;
            case "ACK":
                if (c != null) c.acked = true;
                break;
            case "BYE":
                // A BYE for an unknown Call-ID gets 481; a known call ends, with any Reason text
                // added to the reason.
                respond(m, from, c == null ? 481 : 200, c == null ? "Call/Transaction Does Not Exist" : "OK", null, "", "");
                if (c != null) end(c, "bye" + (m.get("Reason").length() > 0 ? " " + m.get("Reason") : ""));
                break;
            case "CANCEL":
                respond(m, from, c == null ? 481 : 200, c == null ? "Call/Transaction Does Not Exist" : "OK", null, "", "");
                // A CANCEL ends only an incoming call not yet connected: the 200 answers the
                // CANCEL, and the 487 closes the INVITE.
                if (c != null && c.incoming && !c.connected) {
                    respond(c.invite, c.source, 487, "Request Terminated", c.localTag, "", "");
                    end(c, "cancelled");
                }
                break;
            case "MESSAGE":
                respond(m, from, 200, "OK", newId(), "", "");
                String sender = SipMessage.user(m.get("From"));
                // isComposing bodies raise CHATCOMPOSING; any other body goes to chatReceived.
                if (m.get("Content-Type").toLowerCase().contains("iscomposing")) config.notifyEvent("CHATCOMPOSING," + sender);
                else phone.chatReceived(sender, m.body);
                break;
            case "OPTIONS":
                respond(m, from, 200, "OK", newId(), "Allow: INVITE, ACK, CANCEL, BYE, OPTIONS, MESSAGE, INFO, NOTIFY, REFER\r\nAccept: application/sdp, text/plain", "");
                break;
            case "NOTIFY":
                respond(m, from, 200, "OK", null, "", "");
                notified(m, c);
                break;
            case "INFO":
                respond(m, from, 200, "OK", null, "", "");
                break;
            default:
                // The 405 lists the allowed methods.
                respond(m, from, 405, "Method Not Allowed", newId(), "Allow: INVITE, ACK, CANCEL, BYE, OPTIONS, MESSAGE, INFO, NOTIFY", "");
        }
    }

    void incomingCall(SipMessage m, InetSocketAddress from) {
        lastRecInvite = m.toString();
        Call c = new Call();
        c.incoming = true;
        c.invite = m;
        c.source = from;
        c.callId = m.get("Call-ID");
        c.remoteTag = SipMessage.param(m.get("From"), "tag");
        c.remoteUri = SipMessage.uri(m.get("From"));
        c.remoteTarget = m.get("Contact").length() > 0 ? SipMessage.uri(m.get("Contact")) : c.remoteUri;
        c.localUri = SipMessage.uri(m.get("To"));
        c.localAddr = m.get("To");
        c.remoteAddr = m.get("From").replaceAll(";\\s*tag=[^;]*", "");
        c.peer = SipMessage.user(m.get("From"));
        c.display = SipMessage.display(m.get("From"));
        // Starts at 0 because inDialog increments first, so our first request in this dialog uses
        // CSeq 1.
        c.cseq = 0;
        // 100 Trying goes out before any check, so the caller stops resending the INVITE.
        respond(m, from, 100, "Trying", null, "", "");
        for (String blocked : config.blacklist.split(",")) {
            // Matched by user part or full URI, case-insensitively; a blocked call gets 403 and is
            // never stored.
            if (blocked.trim().length() > 0 && (blocked.trim().equalsIgnoreCase(c.peer) || blocked.trim().equalsIgnoreCase(c.remoteUri))) {
                respond(m, from, 403, "Forbidden", c.localTag, "", "");
                config.notifyEvent("STATUS,-1,Blacklisted," + c.peer);
                return;
            }
        }
        int line = freeLine(-1);
        // No free line, or any call in progress with rejectOnPhoneBusy, gets a 302 to
        // callForwardOnBusy if set, else 486.
        if (line < 0 || config.rejectOnPhoneBusy > 0 && phone.API_IsInCall()) {
            if (config.callForwardOnBusy.length() > 0) respond(m, from, 302, "Moved Temporarily", c.localTag, "Contact: <" + target(config.callForwardOnBusy) + ">", "");
            else respond(m, from, 486, "Busy Here", c.localTag, "", "");
            return;
        }
        // callForwardAlways redirects before a line or RTP socket is taken.
        if (config.callForwardAlways.length() > 0) {
            respond(m, from, 302, "Moved Temporarily", c.localTag, "Contact: <" + target(config.callForwardAlways) + ">", "");
            return;
        }
        try {
            c.rtpSocket = rtpSocket(line);
        } catch (Exception e) {
            respond(m, from, 500, "Server Internal Error", c.localTag, "", "");
            return;
        }
        c.line = line;
        // The slot's previous call loses its RTP socket before it is replaced.
        if (calls[line] != null && calls[line].rtpSocket != null) calls[line].rtpSocket.close();
        calls[line] = c;
        receivedByLine.put(line, m);
        // The INVITE is answered with 180 and only then does the line enter state 1.
        respond(m, from, 180, "Ringing", c.localTag, "", "");
        setState(c, 1);
        if (config.autoAccept) accept(line);
        else if (config.autoIgnore > 0) ignore(line);
        // unanswered after the ring time (ringtimeout, in ms), the call is forwarded
        if (config.callForwardOnNoAnswer.length() > 0 && config.ringTimeout > 0) {
            timer.schedule(new TimerTask() {
                public void run() {
                    // Forwards only if the slot still holds this call, and forward itself refuses
                    // unless the line is still in state 1.
                    if (calls[line] == c) forward(line, config.callForwardOnNoAnswer);
                }
            }, config.ringTimeout);
        }
    }

    /** A new offer inside the call: answered with the same media. */
    void reinvite(Call c, SipMessage m, InetSocketAddress from) {
        // The new SDP is read as an offer, so direction and profile follow it. The reply carries
        // one payload, and only the call's fields change; any running media keeps its object.
        readSdp(c, m.body, false);
        List<Integer> chosen = new ArrayList<>();
        chosen.add(c.payload < 0 ? codecs().get(0) : c.payload);
        respond(m, from, 200, "OK", c.localTag, "", sdp(c, chosen));
    }
}
