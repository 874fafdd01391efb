// Stand-in for the vendor's JSON string value.
package oracle.sql.json;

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
    StringBuilder sb = new StringBuilder("\"");
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '"' || c == '\\') {
        sb.append('\\').append(c);
      } else if (c < 0x20) {
        sb.append(String.format("\\u%04x", (int) c));
      } else {
        sb.append(c);
      }
    }
    return sb.append('"').toString();
  }
}
