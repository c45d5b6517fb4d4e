package srtp;

/**
 * Utility functions for working with bits in a byte array.
 */
public class BitUtils {
  /**
   * Bits are numbered from the most significant bit of bytes[0]. For example, index 9 is in
   * bytes[1], and its mask is 128 >>> 1 = 0x40.
   */
  public static void setBit(byte[] bytes, int index)
      throws ArrayIndexOutOfBoundsException {
    int byte_num = index / 8; // get byte containing bit
    byte b = 0;
    int mod = index % 8;
    byte mask = (byte) (128 >>> mod); // build a mask to set bit
    b = bytes[byte_num];
    b |= mask; // set the bit
    bytes[byte_num] = b;
  }

  /**
   * Writes the low nbits of value, most significant first, and returns the bit position after the
   * last one. Zero bits are never cleared, so dst must start zeroed. For example, value 5 with
   * nbits 3 at offset 0 sets bits 0 and 2.
   */
  public static int writeBits(int value, int nbits, byte[] dst, int offset) {
    int current_bit = 1 << (nbits - 1);
    for (int bit = 0; bit < nbits; bit++) {
      if ((value & current_bit) != 0) {
        setBit(dst, offset);
      }
      current_bit = current_bit >>> 1;
      offset++;
    }

    return offset;
  }

  /**
   * Returns 0 for a clear bit. A set bit gives 1 for mod 0 and the mask value (64, 32, ...)
   * otherwise, so callers test for > 0.
   */
  public static int getBit(byte[] bytes, int index)
      throws ArrayIndexOutOfBoundsException {
    int byte_num = index / 8; // get byte containing bit
    int bit = 0;
    byte b = 0;
    int mod = index % 8;
    byte mask = (byte) (128 >>> mod); // build a mask to get bit
    b = bytes[byte_num];
    b &= mask; // zero everything but the masked bit
    // the top bit makes the masked byte negative; report it as 1
    if (b < 0) {
      bit = 1;
    } else {
      bit = b;
    }
    return bit;
  }

  /**
   * Reads nbits starting at bit offset, taking the first bit as the most significant.
   */
  public static short readBits(byte[] bytes, int offset, int nbits) {
    short value = 0;
    int current_bit = 1 << nbits - 1;
    for (int bit = 0; bit < nbits; bit++) {
      if (getBit(bytes, offset) > 0) {
        value |= current_bit; // the bit was set
      }
      current_bit = (short)(current_bit >>> 1);
      offset++;
    }
    return value;
  }
}
