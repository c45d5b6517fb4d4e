/*
 * Operations a transport offers; SrtpSession starts receiving when setListener is called and ends
 * it with stop or close.
 */
package srtp;

import java.io.IOException;
import java.net.SocketException;

public interface SrtpTransport {
	public void setListener(PacketListener L);
	public void stop();
	public void close();
	public boolean isStopped();
	public void send(byte[] data, long timestamp, int timescale) throws SocketException, IOException;
	public void setPayloadType(int _payloadType);
	public void sendText(String data, long timestamp, int timescale, int payloadSize) throws SocketException, IOException;
	public void setReuseBuffer( boolean reuse );
	
}
