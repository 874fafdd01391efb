// Stand-in for the vendor's JSON factory: makes values and binary generators.
package oracle.sql.json;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.time.Instant;

import oracle.sql.json.OracleJsonValue.OracleJsonType;

/**
 * Makes JSON values and generators.
 */
public final class OracleJsonFactory {

  /** Returns a generator writing the stand-in binary encoding (JSON text, UTF-8) to out. */
  public OracleJsonGenerator createJsonBinaryGenerator(OutputStream out) {
    return new OracleJsonGenerator(out);
  }

  /** Returns a new empty object. */
  public OracleJsonObject createObject() {
    return new OracleJsonObject();
  }

  /** Returns a new empty array. */
  public OracleJsonArray createArray() {
    return new OracleJsonArray();
  }

  /** Returns a string value. */
  public OracleJsonString createString(String value) {
    return new OracleJsonString(value);
  }

  /** Returns a number value. */
  public OracleJsonValue createValue(BigDecimal value) {
    return new OracleJsonScalar(OracleJsonType.DECIMAL, value.toString());
  }

  /** Returns a binary_double value; NaN and infinities print as strings. */
  public OracleJsonValue createDouble(double value) {
    String s = Double.toString(value);
    return new OracleJsonScalar(OracleJsonType.DOUBLE,
        Double.isFinite(value) ? s : "\"" + s + "\"");
  }

  /** Returns true or false. */
  public OracleJsonValue createBoolean(boolean value) {
    return new OracleJsonScalar(value ? OracleJsonType.TRUE : OracleJsonType.FALSE,
        Boolean.toString(value));
  }

  /** Returns null. */
  public OracleJsonValue createNull() {
    return new OracleJsonScalar(OracleJsonType.NULL, "null");
  }

  /** Returns a binary value; an id binary when isId. */
  public OracleJsonBinary createBinary(byte[] bytes, boolean isId) {
    return new OracleJsonBinary(bytes, isId);
  }

  /** Returns a timestamp value, printed as an ISO-8601 string. */
  public OracleJsonValue createTimestamp(Instant value) {
    return new OracleJsonScalar(OracleJsonType.TIMESTAMP, "\"" + value + "\"");
  }
}
