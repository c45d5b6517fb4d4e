/*
 * Parses and rebuilds SIP message text. parse splits the header block from the body at the first
 * blank line, unfolds continuation lines and expands compact header names; toString writes the
 * message back with a Content-Length computed from the body. The static helpers take apart header
 * values (parameters, addresses, user parts, display names, host:port) and work on plain strings
 * as well as on parsed headers.
 */
package quarivia;

import java.util.ArrayList;
import java.util.List;

/** One SIP request or response: its first line, headers in order and body. */
class SipMessage {

    String firstLine = "";
    List<String[]> headers = new ArrayList<>();
    String body = "";

    /**
     * Lets get and getAll find a header sent in compact form under its full name, e.g. a header
     * sent as "i:" is stored as Call-ID.
     */
    static final String[][] COMPACT = {{"v", "Via"}, {"f", "From"}, {"t", "To"}, {"i", "Call-ID"}, {"m", "Contact"},
            {"l", "Content-Length"}, {"c", "Content-Type"}, {"k", "Supported"}, {"o", "Event"}, {"r", "Refer-To"}};

    static SipMessage parse(String text) {
        SipMessage m = new SipMessage();
        int end = text.indexOf("\r\n\r\n");
        String head = end < 0 ? text : text.substring(0, end);
        m.body = end < 0 ? "" : text.substring(end + 4);
        String[] lines = head.split("\r\n");
        // Even text with no CRLF yields one element, so lines[0] always exists.
        m.firstLine = lines[0].trim();
        for (int i = 1; i < lines.length; i++) {
            // A line beginning with a space or tab continues the previous header, and its trimmed
            // text is appended after one space. A continuation before any header is skipped, as is
            // a line whose colon is missing or comes first.
            if ((lines[i].startsWith(" ") || lines[i].startsWith("\t")) && !m.headers.isEmpty()) {
                String[] last = m.headers.get(m.headers.size() - 1);
                last[1] += " " + lines[i].trim();
            } else if (lines[i].indexOf(':') > 0) {
                String name = lines[i].substring(0, lines[i].indexOf(':')).trim();
                for (String[] c : COMPACT) if (c[0].equalsIgnoreCase(name)) name = c[1];
                m.headers.add(new String[] {name, lines[i].substring(lines[i].indexOf(':') + 1).trim()});
            }
        }
        return m;
    }

    boolean isRequest() {
        return !firstLine.startsWith("SIP/");
    }

    String method() {
        return isRequest() ? firstLine.substring(0, firstLine.indexOf(' ')) : get("CSeq").replaceAll("^\\d+\\s+", "");
    }

    String requestUri() {
        return firstLine.split(" ")[1];
    }

    int status() {
        // Requests give 0; a response gives the second word of its first line, e.g. 200 from
        // "SIP/2.0 200 OK".
        return isRequest() ? 0 : Integer.parseInt(firstLine.split(" ")[1]);
    }

    /** "404 Not Found" of a response. */
    String statusText() {
        return firstLine.substring(firstLine.indexOf(' ') + 1);
    }

    int cseq() {
        // The number before the space in CSeq; 0 when CSeq is absent or not a number.
        return ConfigStore.parseInt(get("CSeq").split(" ")[0], 0);
    }

    /** The first value of the header; "" when absent. */
    String get(String name) {
        for (String[] h : headers) if (h[0].equalsIgnoreCase(name)) return h[1];
        return "";
    }

    List<String> getAll(String name) {
        List<String> all = new ArrayList<>();
        for (String[] h : headers) if (h[0].equalsIgnoreCase(name)) all.add(h[1]);
        return all;
    }

    /** A parameter of a header value, such as tag in From or branch in Via. */
    static String param(String value, String name) {
        for (String p : value.split(";")) {
            p = p.trim();
            // Names match case-insensitively, e.g. param("SIP/2.0/UDP h;branch=z9;rport",
            // "branch") gives z9. A parameter without "=", such as rport, never matches.
            if (p.toLowerCase().startsWith(name.toLowerCase() + "=")) return p.substring(name.length() + 1).trim();
        }
        return "";
    }

    /** The address of a name-addr: sip:bob@host from "Bob" <sip:bob@host>;tag=1. */
    static String uri(String value) {
        // Takes the text between the first < and the next >. Without brackets it takes everything
        // before the first semicolon, so sip:bob@host;tag=1 gives sip:bob@host.
        if (value.indexOf('<') >= 0) return value.substring(value.indexOf('<') + 1, value.indexOf('>', value.indexOf('<')));
        return value.split(";")[0].trim();
    }

    /** The user part of an address: bob from sip:bob@host. */
    static String user(String value) {
        String u = uri(value);
        // The scheme is cut only when its colon comes before the @, or when there is no @. So
        // sip:bob@host:5070 gives bob, while bob@host:5070 keeps its text up to the @ and also
        // gives bob.
        if (u.indexOf(':') >= 0 && u.indexOf(':') < (u.indexOf('@') < 0 ? u.length() : u.indexOf('@'))) u = u.substring(u.indexOf(':') + 1);
        return u.indexOf('@') >= 0 ? u.substring(0, u.indexOf('@')) : u;
    }

    /** The display name of a name-addr; "" when it has none. */
    static String display(String value) {
        // A < at index 0 means no name precedes it, so that case also gives "".
        if (value.indexOf('<') <= 0) return "";
        return value.substring(0, value.indexOf('<')).trim().replace("\"", "");
    }

    /** host:port of a SIP address, default port 5060. */
    static String hostPort(String sipUri) {
        String u = uri(sipUri);
        // Example: "Bob" <sip:bob@host:5070;transport=udp> becomes sip:bob@host:5070, then
        // host:5070 once the user part and the parameters or ?headers are cut. A bare sip:host
        // gets :5060.
        if (u.toLowerCase().startsWith("sip:")) u = u.substring(4);
        if (u.indexOf('@') >= 0) u = u.substring(u.indexOf('@') + 1);
        u = u.split(";")[0].split("\\?")[0];
        return u.indexOf(':') < 0 ? u + ":5060" : u;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(firstLine).append("\r\n");
        // Any stored Content-Length is skipped and a fresh one is written last, counted in the
        // body's bytes as ConfigStore.stringToBytes gives them. Edits to body therefore always
        // show in the length.
        for (String[] h : headers) if (!h[0].equalsIgnoreCase("Content-Length")) sb.append(h[0]).append(": ").append(h[1]).append("\r\n");
        sb.append("Content-Length: ").append(ConfigStore.stringToBytes(body).length).append("\r\n\r\n").append(body);
        return sb.toString();
    }
}
