// Stand-in for the vendor's JSON value type: a JSON value tagged with its SQL/JSON scalar type.
package oracle.sql.json;

/**
 * A JSON value. {@code toString()} prints the value as JSON text.
 */
public interface OracleJsonValue {

  /** The types a value can have. */
  enum OracleJsonType {
    STRING, DECIMAL, DOUBLE, FLOAT, TRUE, FALSE, NULL, OBJECT, ARRAY, BINARY,
    DATE, TIMESTAMP, TIMESTAMPTZ, INTERVALDS, INTERVALYM
  }

  /** Returns the type of this value. */
  OracleJsonType getOracleJsonType();

  /** Returns this value as a binary value. */
  default OracleJsonBinary asJsonBinary() {
    return (OracleJsonBinary) this;
  }
}
