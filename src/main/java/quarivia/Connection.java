/*
 * Holds one relay server entry of the tunnel: its type, key, derived key stream and encryption
 * flag.
 */
package quarivia;

/** A relay server entry of the tunnel: types 6 and 7 relay, encrypted with the key stream drawn from the key. */
class Connection {
    int type = 0;
    String key = "";
    byte[] keyStream = null;
    boolean encrypted = false;
}
