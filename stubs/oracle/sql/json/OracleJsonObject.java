// Stand-in for the vendor's JSON object value: fields in insertion order.
package oracle.sql.json;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JSON object.
 */
public final class OracleJsonObject implements OracleJsonValue {

  private final Map<String, OracleJsonValue> fields = new LinkedHashMap<>();

  OracleJsonObject() {
  }

  /** Returns the value of the field, or null when absent. */
  public OracleJsonValue get(String name) {
    return fields.get(name);
  }

  /** Sets the field to the value. */
  public void put(String name, OracleJsonValue value) {
    fields.put(name, value);
  }

  @Override
  public OracleJsonType getOracleJsonType() {
    return OracleJsonType.OBJECT;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("{");
    for (Map.Entry<String, OracleJsonValue> e : fields.entrySet()) {
      if (sb.length() > 1) {
        sb.append(',');
      }
      sb.append(OracleJsonString.quote(e.getKey())).append(':').append(e.getValue());
    }
    return sb.append('}').toString();
  }
}
