// Stand-in for the vendor's scalar JSON values other than strings and binaries: a type and the
// value's JSON text.
package oracle.sql.json;

/**
 * A number, double, boolean, null or timestamp value.
 */
final class OracleJsonScalar implements OracleJsonValue {

  private final OracleJsonType type;
  private final String json;

  OracleJsonScalar(OracleJsonType type, String json) {
    this.type = type;
    this.json = json;
  }

  @Override
  public OracleJsonType getOracleJsonType() {
    return type;
  }

  @Override
  public String toString() {
    return json;
  }
}
