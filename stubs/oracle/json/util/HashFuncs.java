// Stand-in for the vendor's hashing utilities: only the random bytes source.
package oracle.json.util;

import java.security.SecureRandom;

/**
 * Random bytes for unique names. An instance is meant for one thread.
 */
public final class HashFuncs {

  private final SecureRandom random = new SecureRandom();

  /** Returns 16 random bytes. */
  public byte[] getRandom() {
    byte[] bytes = new byte[16];
    random.nextBytes(bytes);
    return bytes;
  }
}
