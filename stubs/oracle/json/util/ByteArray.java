// Stand-in for the vendor's byte array utilities.
package oracle.json.util;

/**
 * Byte array helpers.
 */
public final class ByteArray {

  private ByteArray() {
  }

  /** Returns the bytes as upper-case hex digits. */
  public static String rawToHex(byte[] raw) {
    StringBuilder sb = new StringBuilder(raw.length * 2);
    for (byte b : raw) {
      sb.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16)))
        .append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
    }
    return sb.toString();
  }
}
