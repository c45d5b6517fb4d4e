package quarivia;

/** The state of the calls the tunnel sockets know of (ConfigStore.callState): the tunnel code only holds it. */
class CallState {
}
