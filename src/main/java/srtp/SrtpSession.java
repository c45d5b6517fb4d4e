package srtp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.Arrays;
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

	volatile Thread thread = null;
	String name = "";
	
	public SrtpHandler handler = null;
	public SrtpHandler controlHandler = null;

	protected boolean enabled = false;

	int sessionId = 1;
	int streamId = 0;

	public long timestamp = 0;
	public long ssrc = 0;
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
		this.ssrc = SrtpSession.random.nextInt();
		this.ready = true;
	}

	public SrtpSession(
			int sessionId,
			String remoteAddress,
			int remotePort,
			String localHost,
			int localPort, int streamId) throws SocketException {
		this( sessionId, new DatagramSocket(new InetSocketAddress(localHost, localPort)),
				new InetSocketAddress(remoteAddress, remotePort), streamId );
	}


	public void setReuseBuffer( boolean reuse ) {
		this.reuseBuffer = reuse;
	}

	protected void receiveLoop() {
		byte[] buf = new byte[1500];
		DatagramPacket p = new DatagramPacket(buf, buf.length);
		// Runs until stop() clears thread or the socket is closed. An IOException is logged (unless the
		// session is stopping) and kept for getLastException, and receiving then continues.
		while (thread != null && !socket.isClosed()) {
			try {
				socket.receive(p);
				this.parsePacket(p);
				if (reuseBuffer) {
					p = new DatagramPacket(buf, buf.length);
				}
			} catch (IOException e) {
				if (thread != null) {
					SrtpLog.error(e.toString());
				}
				lastException = e;
			}
		}
	}

	/**
	 * Receiving starts with the first listener: a thread named after the session runs receiveLoop.
	 */
	public void setListener( PacketListener L ) {
		this.listener = L;
		if (this.thread == null && this.socket != null) {
			this.thread = new Thread(this::receiveLoop, this.name);
			this.thread.setDaemon(true);
			this.thread.start();
		}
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
		return ((long) (buf[offset++] & 0xff) << 24) | ((buf[offset++] & 0xff) << 16) | ((buf[offset++] & 0xff) << 8)
				| (buf[offset++] & 0xff);
	}

	public void send(byte[] data, long timestamp, int timescale) throws SocketException, IOException {
		this.sendPacket( data, timestamp, 0, false );
	}

	public long getIndex() {
		return index;
	}

	public long getTimestamp() {
		return this.timestamp;
	}

	public Exception getLastException() {
		return this.lastException;
	}

	/**
	 * Sends data, zero-padded to minLength, after a 12-byte header: version 2, the marker on the
	 * session's first packet, the payload type, the sequence number (counter), the timestamp and the
	 * SSRC. With a handler the packet is encrypted and authenticated.
	 */
	protected void sendPacket(byte[] data, long timestamp, int minLength, boolean isNotAccelerated) throws IOException {
		try {
			int length = headerLength + Math.max(data.length, minLength);
			byte[] packet = new byte[length + SrtpHandler.tagLength];
			packet[0] = (byte) (rtpVersion << 6);
			packet[1] = (byte) ((this.counter == 0 ? 0x80 : 0) | this.payloadType);
			writeBits(this.counter, 16, packet, 16);
			writeBits((int) timestamp, 32, packet, 32);
			writeBits((int) this.ssrc, 32, packet, 64);
			System.arraycopy(data, 0, packet, headerLength, data.length);
			if (this.handler != null) {
				length = this.handler.protect(packet, length, headerLength, this.counter & 0xffffffffL);
			}
			this.socket.send(new DatagramPacket(packet, length, this.remoteAddress));
			this.timestamp = timestamp;
			this.counter++;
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

	/**
	 * Takes a packet of this session's payload type (others, such as telephone events, are not
	 * its stream): checks it, authenticates and decrypts it, adopts its sync source, delivers its
	 * payload and moves the sequence on.
	 */
	protected void parsePacket(DatagramPacket packet) throws IOException {
		byte[] data = Arrays.copyOfRange(packet.getData(), packet.getOffset(), packet.getOffset() + packet.getLength());
		int start = data.length > 0 ? headerLength + 4 * (data[0] & 0x0f) : headerLength;
		verifyPacket(data, start);
		if ((data[1] & 0x7f) != this.payloadType) {
			return;
		}
		char seq = (char) readBits(data, 16, 16);
		int length = checkAuth(data, start);
		setSync(readInt(data, 8));
		this.index = extendSequence(seq);
		deliver(Arrays.copyOfRange(data, start, length), readInt(data, 4), length - start, seq);
		updateSequence(seq);
	}


	/** Refuses a packet shorter than its header (startPayload bytes with the CSRCs) or not of RTP version 2. */
	void verifyPacket(byte[] packet, int startPayload) throws SyncException {
		if (packet.length < startPayload || (packet[0] & 0xff) >> 6 != rtpVersion) {
			this.errorCount++;
			throw new SyncException("Not an RTP packet: " + packet.length + " bytes");
		}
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
			this.listener.accept(buffer, this.streamId, this.extendSequence(sequence));
		}
	}

	/**
	 * Authenticates and decrypts, through the handler, the packet, whose
	 * payload starts at startPacketOffset. Returns the packet's length without its tag; a packet
	 * whose tag is wrong is refused.
	 */
	int checkAuth(byte[] packet, int startPacketOffset) throws SyncException {
		int length = packet.length;
		if (this.handler != null) {
			length = this.handler.unprotect(packet, packet.length, startPacketOffset,
					extendSequence((char) readBits(packet, 16, 16)));
			if (length < 0) {
				this.errorCount++;
				throw new SyncException("SRTP authentication failed " + streamId);
			}
		}
		return length;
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
		stop();
		if (this.socket != null) {
			this.socket.close();
		}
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
