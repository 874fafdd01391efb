// Stand-in for the vendor's JSON array value.
package oracle.sql.json;

import java.util.ArrayList;
import java.util.List;

/**
 * A JSON array.
 */
public final class OracleJsonArray implements OracleJsonValue {

  private final List<OracleJsonValue> elements = new ArrayList<>();

  OracleJsonArray() {
  }

  /** Appends the value. */
  public void add(OracleJsonValue value) {
    // Unlike the library's array, which is a List whose add returns true, this stub's add returns
    // nothing.
    elements.add(value);
  }

  @Override
  public OracleJsonType getOracleJsonType() {
    return OracleJsonType.ARRAY;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("[");
    for (OracleJsonValue v : elements) {
      if (sb.length() > 1) {
        sb.append(',');
      }
      sb.append(v);
    }
    return sb.append(']').toString();
  }
}
