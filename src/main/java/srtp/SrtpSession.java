package srtp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.Random;

/** 
 * Handles one stream of SRTP packets over a UDP socket, tracking the sync source,
 * sequence numbers and roll-over counter, and delivering packets to a {@link PacketListener}.
 */
public class SrtpSession extends BitUtils implements SrtpTransport {
	/**
	 * The RTP header size in bytes before the payload.
	 */
	static final int headerLength = 12;
	private static final int rtpVersion = 2;
	static final Random random = new SecureRandom();
	private PacketListener listener = null;

	/**
	 * -1 means no sync source has been seen; setSync adopts the first one.
	 */
	public long syncSource = -1;

	public long index;
	private boolean ready = true;


	/**
	 * roc counts wraps of the 16-bit sequence number. lastSeq, being a char, holds 0..65535.
	 */
	public long roc = 0;
	public char lastSeq = 0;

	DatagramSocket socket = null;
	SocketAddress remoteAddress = null;
	SocketAddress localAddress = null;

	Thread thread = null;
	String name = "";
	
	public SrtpHandler handler = null;
	public SrtpHandler controlHandler = null;

	protected boolean enabled = false;

	int sessionId = 1;
	int streamId = 0;

	public long timestamp = 0;
	public long randomSeed = 0;
	public int counter = 0;
	
	public int errorCount = 0;
	
	/** Payload type expected for this session, 101 by default. */
	public int payloadType = 101;
	private Exception lastException = null;

	private boolean reuseBuffer = false;
	
	
	/**
	 * sessionId - the id used in the session name.
	 * socket - the UDP socket to receive from.
	 * remoteAddress - the address of the peer.
	 * streamId - the id of the stream.
	 */
	public SrtpSession(int sessionId,
			DatagramSocket socket,
			InetSocketAddress remoteAddress,
			int streamId) {
		this.socket = socket;
		this.remoteAddress = remoteAddress;
		this.sessionId = sessionId;
		this.streamId = streamId;
		this.name = "SRTPSession" + sessionId;
		this.timestamp = 0;
		// nextInt may be negative; it is sign-extended into the long.
		this.randomSeed = SrtpSession.random.nextInt();
		this.ready = true;
	}

	public SrtpSession(
			int sessionId,
			String remoteAddress,
			int remotePort,
			String localHost,
			int localPort, int streamId) throws SocketException {
		this( sessionId, null, null, streamId );
	}


	public void setReuseBuffer( boolean reuse ) {
		this.reuseBuffer = reuse;
	}

	protected void receiveLoop() {
		// Datagrams longer than 200 bytes are truncated by receive.
		byte[] buf = new byte[200];
		DatagramPacket p = new DatagramPacket(buf, buf.length);
		// Runs until stop() clears thread. An IOException is logged and kept for getLastException,
		// and receiving then continues.
		while (thread != null) {
			try {
				socket.receive(p);
				this.parsePacket(p);
				if (reuseBuffer) {
					p = new DatagramPacket(buf, buf.length);
				}
			} catch (IOException e) {
				SrtpLog.error(e.toString());
				lastException = e;
			}
		}
	}

	public void setListener( PacketListener L ) {
		this.listener = L;
	}

	/**
	 * Only clears thread. A blocked receive must still return before the loop sees it, and the
	 * socket stays open.
	 */
	public void stop() {
		this.thread = null;
	}

	// Reads a 32-bit big-endian integer from buf starting at offset.
	static long readInt(byte[] buf, int offset) {
		return (buf[offset++] << 24) | (buf[offset++] << 16) | (buf[offset++] << 8)
				| (buf[offset++] & 0xff);
	}

	public void send(byte[] data, long timestamp, int timescale) throws SocketException, IOException {
		this.sendPacket( data, timestamp, timescale, false );
	}

	public long getIndex() {
		return index;
	}

	public long getTimestamp() {
		return this.timestamp;
	}

	public Exception getLastException() {
		Exception tmp = this.lastException;
		return tmp;
	}

	protected void sendPacket(byte[] data, long timestamp, int minLength, boolean isNotAccelerated) throws IOException {
		try {
			if( true ) {
				SrtpLog.error("SRTP try to send" );
			}
			else {
				throw new IOException();
			}
		} catch (IOException e) {
			this.lastException = e;
			SrtpLog.error("Not sending SRTP " + streamId + " to " + remoteAddress.toString() + "ex = " + e.getMessage() );
			throw e;
		}
	}

	/**
	 * This method does nothing.
	 */
	public void sendText( String data, long timestamp, int timescale, int payloadSize ) throws SocketException, IOException {
	}

	protected void parsePacket(DatagramPacket packet) throws IOException {
		SrtpLog.error("SRTP try to parse");
	}


	void verifyPacket(byte[] playloadRef, int startPayload) throws SyncException {
		
	}

	// Extends a 16-bit sequence number with the roll-over counter, allowing for wrap in either direction.
	long extendSequence(int seqno) {
		long retVal = this.roc;
		int diff = seqno - this.lastSeq;
		
		if (diff < -32768) {
			retVal = this.roc + 1;
		}
		if (diff > 32767) {
			retVal = this.roc - 1;
		}
		if (retVal < 0) {
			retVal = 0;
		}
		return retVal << 16 | seqno;
	}
	

	/**
	 * The sequence is extended against the current roc; updateSequence must be called separately
	 * to move roc and lastSeq.
	 */
	protected void deliver(byte[] buffer, long timestamp, int length, char sequence) {
		if (this.listener != null) {
			this.listener.accept(buffer, timestamp, this.extendSequence(sequence));
		}
	}

	/**
	 * Authentication check; performs no verification and reports no bytes written.
	 */
	int checkAuth(byte[] payloadRef, int startPacketOffset) throws SyncException {
		int nWrittenCrypt = 0;
		return nWrittenCrypt;
	}

	/**
	 * roc increases only when the number drops by more than 32768, for example 65535 to 0.
	 * Backward jumps never decrease it.
	 */
	public void updateSequence(char seqno) {
		int diff = seqno - this.lastSeq;
		if (seqno == 0) {
			SrtpLog.debug( "seqno = 0 _index =" + this.index
			+ " _roc =" + this.roc + " _s_l= " + (int) this.lastSeq
			+ " diff = " + diff + " mins=" + Short.MIN_VALUE);
		}
		if (diff < Short.MIN_VALUE) {
			this.roc++;
		}
		this.lastSeq = seqno;
	}

	/**
	 * Throws SyncException, which is an IOException, when ssrc differs from the first one adopted.
	 */
	public void setSync(long ssrc) throws SyncException {
		if (this.syncSource == -1) {
			this.syncSource = ssrc;
		} else {
			if (ssrc != this.syncSource) {
				throw new SyncException("Sync changed: was " + this.syncSource + " now " + ssrc);
			}
		}
	}


	protected static class SyncException extends IOException {
		SyncException(String msg) {
			super(msg);
		}
	}


	public void close() {
	}


	public DatagramSocket getSocket() {
		return this.socket;
	}


	@Override
	public boolean isStopped() {
		// Also true before any thread has been set.
		return this.thread == null;
	}


	@Override
	public void setPayloadType(int _payloadType) {
		this.payloadType = _payloadType;
	}

	public boolean verify(byte[] data, long timestamp, boolean serialize) throws SocketException, IOException {
		return true;
	}

}
