// Stand-in for the vendor's binary JSON generator. Its "binary" encoding is this stand-in's own:
// the value's JSON text as UTF-8 bytes.
package oracle.sql.json;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes values to an output stream.
 */
public final class OracleJsonGenerator {

  private final OutputStream out;

  OracleJsonGenerator(OutputStream out) {
    this.out = out;
  }

  /** Writes the value. */
  public void write(OracleJsonValue value) {
    try {
      out.write(value.toString().getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** Closes the stream. */
  public void close() {
    try {
      out.close();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
