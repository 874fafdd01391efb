// Stand-in for the vendor's JSON string value.
package oracle.sql.json;

import jakarta.json.Json;

/**
 * A JSON string.
 */
public final class OracleJsonString implements OracleJsonValue {

  private final String value;

  OracleJsonString(String value) {
    this.value = value;
  }

  /** Returns the string. */
  public String getString() {
    return value;
  }

  @Override
  public OracleJsonType getOracleJsonType() {
    return OracleJsonType.STRING;
  }

  @Override
  public String toString() {
    return quote(value);
  }

  /** Returns the string as a JSON string literal. */
  static String quote(String s) {
    return Json.createValue(s).toString();
  }
}
