// Stand-in for the vendor's JSON binary value; an id binary is a document identifier.
package oracle.sql.json;

import oracle.json.util.ByteArray;

/**
 * A binary value, printed as a JSON string of its hex digits.
 */
public final class OracleJsonBinary implements OracleJsonValue {

  private final byte[] bytes;
  private final boolean id;

  OracleJsonBinary(byte[] bytes, boolean id) {
    this.bytes = bytes.clone();
    this.id = id;
  }

  /** True when this binary is an id. */
  public boolean isId() {
    return id;
  }

  @Override
  public OracleJsonType getOracleJsonType() {
    return OracleJsonType.BINARY;
  }

  @Override
  public String toString() {
    return "\"" + ByteArray.rawToHex(bytes) + "\"";
  }
}
