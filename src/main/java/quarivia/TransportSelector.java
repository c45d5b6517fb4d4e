package quarivia;

import java.util.Hashtable;

/**
 * The tunnel's transport and server address as the settings give them, what the tunnel sockets
 * learn of proxies, their chosen socket options, and the HTTP request headers.
 */
class TransportSelector {

    ConfigStore context;
    /** HTTP transport: 0 a POST for each send, 2 one long POST, 3 a chunked POST (httpmode). */
    int httpMode = 0;
    /** The proxy mode that failed last, and the one that worked last; -1 none. */
    int failedProxy = -1;
    int goodProxy = -1;
    /** 1 set the proxy authenticator, 2 leave it, 3 clear it; else the socket chooses. */
    int authSetting = -1;
    String connectionDetails = "";
    String cookieName = "qvsid";
    /** The socket options the sockets chose, by name. */
    Hashtable<String, String> chosen = new Hashtable<>();
    /** The servers that answered (true) or not (false). */
    Hashtable<String, Boolean> reachable = new Hashtable<>();

    TransportSelector(ConfigStore context) {
        this.context = context;
        httpMode = context.httpMode;
    }

    /**
     * The tunnel transport the transport setting asks for: 0 UDP, 1 TCP, 2 TLS, 3 HTTP, 4 HTTP
     * through Java's own HTTP stack; UDP and TCP go over TCP through the HTTP proxy (CONNECT) when
     * usehttpproxy and httpproxyurl set one.
     */
    int transport() {
        int t = context.transportType;
        if ((t == 0 || t == 1) && context.useHttpProxy > 0 && context.httpProxyUrl.length() > 0) return 11;
        return t == 1 ? 3 : t == 2 ? 7 : t == 3 ? 8 : t == 4 ? 13 : 0;
    }

    /** No relay server entries are configured here. */
    Connection findServerByName(String name) {
        return null;
    }

    /** host:port of the tunnel server for the transport: tunnelserveraddress, with the TLS, HTTP or TCP port where one is set. */
    String serverAddress(Connection entry, int transport, boolean alternative) {
        String address = ConfigStore.tunnelServerAddress;
        int port = context.getPortFromAddress(address, transport == 8 || transport == 13 ? 80 : 443);
        if (transport == 7 && ConfigStore.remoteTunnelTlsPort > 0) port = ConfigStore.remoteTunnelTlsPort;
        else if ((transport == 8 || transport == 13) && ConfigStore.remoteHttpPort > 0) port = ConfigStore.remoteHttpPort;
        else if (transport > 2 && transport != 7 && context.remoteTcpTunnelingRport > 0) port = context.remoteTcpTunnelingRport;
        return context.getHostFromAddress(address, port) + ":" + ConfigStore.intToString(port);
    }

    /** The setting of that name where one is given, else the socket's own choice. */
    int getIntSetting(String name, int def) {
        return ConfigStore.parseInt(context.getParam(name, ""), def);
    }

    void setIntSetting(String name, int value) {
        chosen.put(name, ConfigStore.intToString(value));
    }

    boolean getBoolSetting(String name, boolean def) {
        return context.parseBool(context.getParam(name, ""), def);
    }

    void setBoolSetting(String name, boolean value) {
        chosen.put(name, ConfigStore.boolToStr(value));
    }

    /** The request line and headers of a tunnel request, each ended by CRLF, without the blank line. */
    String httpHeader(TunnelSocket sock, boolean post, int mode) {
        String h = (post ? "POST /send" : "GET /poll") + " HTTP/1.1\r\nHost: " + sock.remoteHost + ":" + ConfigStore.intToString(sock.remotePort) + "\r\n"
                + "User-Agent: " + ConfigStore.appName + "/" + ConfigStore.appVersion + "\r\nConnection: keep-alive\r\nCache-Control: no-cache\r\n";
        if (post) h += "Content-Type: application/octet-stream\r\n";
        if (post && httpMode == 3 && mode != 1) h += "Transfer-Encoding: chunked\r\n";
        return h;
    }

    void markReachable(String host) {
        reachable.put(host, Boolean.TRUE);
    }

    void markUnreachable(String host) {
        reachable.put(host, Boolean.FALSE);
    }

    static String transportName(int transport) {
        switch (transport) {
            case 0: case 1: return "udp";
            case 2: return "none";
            case 6: return "tcp-proxy";
            case 7: return "tls";
            case 8: return "http";
            case 10: return "tcp-socks";
            case 11: return "tcp-httpproxy";
            case 13: return "httptunnel";
            default: return "tcp";
        }
    }

    static String directionLabel(int rwMode) {
        return rwMode == 1 ? "read" : rwMode == 2 ? "write" : "both";
    }
}
