package srtp;

/**
* Receives the packets delivered by an SRTP session.
*/
public interface PacketListener {

	/**
	 * Called for each packet delivered by the session.
	 * 
	 * @param buffer is the raw data buffer and may be reused between calls.  So a implementation must
	 * copy it or queue to another thread.
	 * @param sequenceNumber the packet sequence number extended with the roll-over counter
	 */
	public void accept(byte[] buffer, long streamId, long sequenceNumber);
	
}
