// Stand-in for the vendor's byte array utilities.
package oracle.json.util;

import java.util.HexFormat;

/**
 * Byte array helpers.
 */
public final class ByteArray {

  private ByteArray() {
  }

  /** Returns the bytes as upper-case hex digits. */
  public static String rawToHex(byte[] raw) {
    return HexFormat.of().withUpperCase().formatHex(raw);
  }
}
