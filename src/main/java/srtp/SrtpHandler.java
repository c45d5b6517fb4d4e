package srtp;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The SRTP crypto context of a session (RFC 3711, AES_CM_128_HMAC_SHA1_80, key derivation rate 0):
 * the session keys derived from our master key protect what is sent, those derived from the peer's
 * authenticate and decrypt what is received.
 */
public class SrtpHandler {
	/** The 80-bit authentication tag at the end of each packet. */
	public static final int tagLength = 10;

	/** Per direction: the encryption key, the authentication key and the salt. */
	private final byte[][] out;
	private final byte[][] in;

	/**
	 * Each master is 30 bytes, a 16-byte key and a 14-byte salt, as an SDP crypto attribute
	 * carries them.
	 */
	public SrtpHandler(byte[] localMaster, byte[] remoteMaster) {
		this.out = derive(localMaster);
		this.in = derive(remoteMaster);
	}

	/** AES in counter mode from iv: n bytes of key stream. */
	static byte[] keyStream(byte[] key, byte[] iv, int n) {
		try {
			Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(iv));
			return c.doFinal(new byte[n]);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The session keys of labels 0 (encryption, 16 bytes), 1 (authentication, 20) and 2 (salt, 14). */
	static byte[][] derive(byte[] master) {
		int[] sizes = {16, 20, 14};
		byte[][] keys = new byte[3][];
		for (int label = 0; label < 3; label++) {
			byte[] iv = new byte[16];
			System.arraycopy(master, 16, iv, 0, 14);
			iv[7] ^= label;
			keys[label] = keyStream(master, iv, sizes[label]);
		}
		return keys;
	}

	/** Encrypts or decrypts the payload from start to length in place, for the packet's SSRC and index. */
	private static void crypt(byte[][] keys, byte[] packet, int length, int start, long index) {
		byte[] iv = new byte[16];
		System.arraycopy(keys[2], 0, iv, 0, 14);
		for (int i = 0; i < 4; i++) {
			iv[4 + i] ^= packet[8 + i];
		}
		for (int i = 0; i < 6; i++) {
			iv[8 + i] ^= (byte) (index >>> (40 - 8 * i));
		}
		byte[] stream = keyStream(keys[0], iv, length - start);
		for (int i = start; i < length; i++) {
			packet[i] ^= stream[i - start];
		}
	}

	/** HMAC-SHA1 over the packet and its roll-over counter, cut to the tag length. */
	private static byte[] tag(byte[][] keys, byte[] packet, int length, long index) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(keys[1], "HmacSHA1"));
			mac.update(packet, 0, length);
			mac.update(new byte[] {(byte) (index >>> 40), (byte) (index >>> 32), (byte) (index >>> 24), (byte) (index >>> 16)});
			return Arrays.copyOf(mac.doFinal(), tagLength);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Encrypts the payload (from start) of the packet's first length bytes and appends the tag: the
	 * packet must have room for it. Returns the length to send.
	 */
	public int protect(byte[] packet, int length, int start, long index) {
		crypt(out, packet, length, start, index);
		System.arraycopy(tag(out, packet, length, index), 0, packet, length, tagLength);
		return length + tagLength;
	}

	/** Checks the tag, then decrypts: returns the length without the tag, or -1 when the tag is wrong. */
	public int unprotect(byte[] packet, int length, int start, long index) {
		length -= tagLength;
		if (length < start || !MessageDigest.isEqual(tag(in, packet, length, index), Arrays.copyOfRange(packet, length, length + tagLength))) {
			return -1;
		}
		crypt(in, packet, length, start, index);
		return length;
	}
}
