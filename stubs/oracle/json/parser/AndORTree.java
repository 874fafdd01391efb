// Stand-in for the vendor's filter translator. It reads a JSON filter and writes it as one
// json_exists predicate with a SQL/JSON path filter over a JSON column, plus the keys of a
// top-level "$id" and the order by of "$orderby".
package oracle.json.parser;

import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;
import jakarta.json.JsonValue.ValueType;
import java.io.ByteArrayOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.jdbc.OraclePreparedStatement;
import oracle.json.util.ByteArray;
import oracle.sql.json.OracleJsonFactory;
import oracle.sql.json.OracleJsonGenerator;
import oracle.sql.json.OracleJsonValue;

/**
 * A filter translated to SQL. The filter is either a filter object or
 * {"$query": filter, "$orderby": {path: 1 | -1, ...}}. A filter object maps dotted paths to a
 * value (equality) or to operators ($eq $ne $gt $gte $lt $lte $in $nin $exists $not), and may
 * hold $and, $or and $nor (arrays of filter objects) and, at the top, "$id" (a key or an array
 * of keys). Values in the path filter are the variables $B0, $B1, ... in text order.
 */
public final class AndORTree {

  private static final Map<String, String> COMPARISONS = Map.of(
      "$eq", "==", "$gt", ">", "$gte", ">=", "$lt", "<", "$lte", "<=");

  private final JsonObject filter;
  private final JsonObject orderBy;
  private final List<String> keys = new ArrayList<>();
  private final List<JsonValue> values = new ArrayList<>();
  private final List<OracleJsonValue> binds = new ArrayList<>();
  private String condition;

  private AndORTree(JsonObject filter, JsonObject orderBy) {
    this.filter = filter;
    this.orderBy = orderBy;
  }

  /**
   * Reads the filter, its "$id" keys and its order by. A duality view has no key column for
   * "$id" to look up, so there "$id" raises QueryException. The translation is the same for
   * strict and other collections.
   */
  public static AndORTree createTree(JsonObject spec, boolean strict, boolean dualityView)
      throws QueryException {
    JsonObject filter = spec;
    JsonObject orderBy = null;
    if (spec.containsKey("$query") || spec.containsKey("$orderby")) {
      for (String key : spec.keySet()) {
        if (!key.equals("$query") && !key.equals("$orderby")) {
          throw new QueryException("Unexpected field beside $query: " + key);
        }
      }
      filter = spec.containsKey("$query") ? object(spec.get("$query"), "$query")
          : JsonValue.EMPTY_JSON_OBJECT;
      orderBy = spec.containsKey("$orderby") ? object(spec.get("$orderby"), "$orderby") : null;
      if (orderBy != null) {
        for (Map.Entry<String, JsonValue> e : orderBy.entrySet()) {
          path(e.getKey());
          int dir = e.getValue() instanceof JsonNumber ? ((JsonNumber) e.getValue()).intValue() : 0;
          if (dir != 1 && dir != -1) {
            throw new QueryException("Sort direction must be 1 or -1: " + e.getKey());
          }
        }
      }
    }
    AndORTree tree = new AndORTree(filter, orderBy);
    JsonValue id = filter.get("$id");
    if (id != null && dualityView) {
      throw new QueryException("$id is not supported on a duality view");
    }
    if (id != null) {
      List<JsonValue> ids = id.getValueType() == ValueType.ARRAY ? id.asJsonArray() : List.of(id);
      for (JsonValue k : ids) {
        if (k.getValueType() != ValueType.STRING) {
          throw new QueryException("$id takes a string or an array of strings");
        }
        tree.keys.add(((JsonString) k).getString());
      }
    }
    return tree;
  }

  /** Translates the filter into the path filter condition. */
  public void generateJsonExists() throws QueryException {
    values.clear();
    condition = conjunction(filter, true);
  }

  /** True when the filter has conditions besides "$id". */
  public boolean hasFilterSpec() {
    return filter.size() > (filter.containsKey("$id") ? 1 : 0);
  }

  /** True when the filter has an order by. */
  public boolean hasOrderBy() {
    return orderBy != null && !orderBy.isEmpty();
  }

  /** True when the filter names keys with "$id". */
  public boolean hasKeys() {
    return !keys.isEmpty();
  }

  /** Returns the "$id" keys in filter order. */
  public List<String> getKeys() {
    return keys;
  }

  /**
   * Appends json_exists(column, '$?(condition)' passing ... ) to sql, preceded by "not " when
   * negate. The column is qualified by alias when it is not null. With allowBinds each value
   * is a "?" (wrapped in treat(? as json) when treat is available); otherwise it is inlined
   * as json(hextoraw('...')) from the factory's binary generator.
   */
  public void appendFilterSpec(StringBuilder sql, boolean negate, String column, String alias,
      boolean treat, boolean allowBinds, OracleJsonFactory factory) {
    binds.clear();
    if (negate) {
      sql.append("not ");
    }
    sql.append("json_exists(");
    appendColumn(sql, column, alias);
    sql.append(", '$?(").append(condition).append(")'");
    for (int i = 0; i < values.size(); i++) {
      OracleJsonValue v = toOracleJson(values.get(i), factory);
      sql.append(i == 0 ? " passing " : ", ");
      if (allowBinds) {
        binds.add(v);
        sql.append(treat ? "treat(? as json)" : "?");
      } else {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OracleJsonGenerator gen = factory.createJsonBinaryGenerator(out);
        gen.write(v);
        gen.close();
        sql.append("json(hextoraw('").append(ByteArray.rawToHex(out.toByteArray())).append("'))");
      }
      sql.append(" as \"B").append(i).append('"');
    }
    sql.append(")");
  }

  /** Appends the order by keys, e.g. json_value("DATA", '$."a"' returning ...) asc. */
  public void appendFilterSpecOrderBy(StringBuilder sql, String column, String alias)
      throws QueryException {
    boolean first = true;
    for (Map.Entry<String, JsonValue> e : orderBy.entrySet()) {
      sql.append(first ? "" : ", ").append("json_value(");
      appendColumn(sql, column, alias);
      sql.append(", '$").append(path(e.getKey())).append("' returning any ora_rawcompare) ");
      sql.append(((JsonNumber) e.getValue()).intValue() == 1 ? "asc" : "desc");
      first = false;
    }
  }

  /**
   * Binds the values of the "?" marks written by appendFilterSpec, in text order, from
   * parameter index + 1 on, noting each as "Bn=value" in log when it is not null. Returns the
   * last parameter index used.
   */
  public int bind(OraclePreparedStatement stmt, int index, StringBuilder log) throws SQLException {
    for (int i = 0; i < binds.size(); i++) {
      index++;
      stmt.setObject(index, binds.get(i), 2016);
      if (log != null) {
        log.append("B").append(i).append('=').append(binds.get(i)).append('\n');
      }
    }
    return index;
  }

  private static void appendColumn(StringBuilder sql, String column, String alias) {
    if (alias != null) {
      sql.append(alias).append('.');
    }
    sql.append('"').append(column).append('"');
  }

  /** The conditions of a filter object joined with &&; "exists(@)" (true) when it has none. */
  private String conjunction(JsonObject obj, boolean top) throws QueryException {
    List<String> parts = new ArrayList<>();
    for (Map.Entry<String, JsonValue> e : obj.entrySet()) {
      String key = e.getKey();
      JsonValue v = e.getValue();
      if (key.equals("$and") || key.equals("$or") || key.equals("$nor")) {
        if (v.getValueType() != ValueType.ARRAY || v.asJsonArray().isEmpty()) {
          throw new QueryException(key + " takes a nonempty array");
        }
        List<String> terms = new ArrayList<>();
        for (JsonValue item : v.asJsonArray()) {
          terms.add(conjunction(object(item, key), false));
        }
        String joined = "(" + String.join(key.equals("$and") ? " && " : " || ", terms) + ")";
        parts.add(key.equals("$nor") ? not(joined) : joined);
      } else if (key.equals("$id") && top) {
        continue;
      } else if (key.startsWith("$")) {
        throw new QueryException("Unsupported operator: " + key);
      } else {
        parts.add(field("@" + path(key), v));
      }
    }
    return parts.isEmpty() ? "exists(@)" : String.join(" && ", parts);
  }

  /** The condition on one path: equality with a scalar, or an object of operators. */
  private String field(String path, JsonValue v) throws QueryException {
    if (v.getValueType() != ValueType.OBJECT) {
      return eq(path, v);
    }
    JsonObject ops = v.asJsonObject();
    if (ops.isEmpty()) {
      throw new QueryException("Equality with an object is not supported: " + path);
    }
    List<String> parts = new ArrayList<>();
    for (Map.Entry<String, JsonValue> e : ops.entrySet()) {
      String op = e.getKey();
      JsonValue arg = e.getValue();
      if (op.equals("$eq")) {
        parts.add(eq(path, arg));
      } else if (op.equals("$ne")) {
        parts.add(not(eq(path, arg)));
      } else if (COMPARISONS.containsKey(op)) {
        parts.add(path + " " + COMPARISONS.get(op) + " " + value(arg));
      } else if (op.equals("$in") || op.equals("$nin")) {
        if (arg.getValueType() != ValueType.ARRAY) {
          throw new QueryException(op + " takes an array");
        }
        List<String> terms = new ArrayList<>();
        for (JsonValue item : arg.asJsonArray()) {
          terms.add(eq(path, item));
        }
        // An empty $in is false: the context item always exists.
        String in = terms.isEmpty() ? not("exists(@)") : "(" + String.join(" || ", terms) + ")";
        parts.add(op.equals("$in") ? in : not(in));
      } else if (op.equals("$exists")) {
        if (arg != JsonValue.TRUE && arg != JsonValue.FALSE) {
          throw new QueryException("$exists takes true or false");
        }
        String exists = "exists(" + path + ")";
        parts.add(arg == JsonValue.TRUE ? exists : not(exists));
      } else if (op.equals("$not") && arg.getValueType() == ValueType.OBJECT) {
        parts.add(not(field(path, arg)));
      } else if (op.startsWith("$")) {
        throw new QueryException("Unsupported operator: " + op);
      } else {
        throw new QueryException("Equality with an object is not supported: " + path);
      }
    }
    return parts.size() == 1 ? parts.get(0) : "(" + String.join(" && ", parts) + ")";
  }

  /** Equality; null also matches a missing field. */
  private String eq(String path, JsonValue v) throws QueryException {
    if (v == JsonValue.NULL) {
      return "(" + path + " == null || " + not("exists(" + path + ")") + ")";
    }
    return path + " == " + value(v);
  }

  private static String not(String condition) {
    return "!(" + condition + ")";
  }

  /** "null" or the variable of a new scalar value. */
  private String value(JsonValue v) throws QueryException {
    if (v.getValueType() == ValueType.OBJECT || v.getValueType() == ValueType.ARRAY) {
      throw new QueryException("Only scalar values can be compared: " + v);
    }
    if (v == JsonValue.NULL) {
      return "null";
    }
    values.add(v);
    return "$B" + (values.size() - 1);
  }

  private static OracleJsonValue toOracleJson(JsonValue v, OracleJsonFactory factory) {
    switch (v.getValueType()) {
      case STRING:
        return factory.createString(((JsonString) v).getString());
      case NUMBER:
        return factory.createValue(((JsonNumber) v).bigDecimalValue());
      default:
        return factory.createBoolean(v == JsonValue.TRUE);
    }
  }

  private static JsonObject object(JsonValue v, String what) throws QueryException {
    if (v.getValueType() != ValueType.OBJECT) {
      throw new QueryException(what + " takes an object");
    }
    return v.asJsonObject();
  }

  /**
   * The dotted path as quoted steps, e.g. a.b gives ."a"."b". Characters that cannot stand in a
   * quoted step inside a SQL literal are written as JSON unicode escapes.
   */
  private static String path(String dotted) throws QueryException {
    StringBuilder sb = new StringBuilder();
    for (String step : dotted.split("\\.", -1)) {
      if (step.isEmpty()) {
        throw new QueryException("Invalid path: " + dotted);
      }
      sb.append(".\"");
      for (char c : step.toCharArray()) {
        if (c < 32 || c > 126 || c == '"' || c == '\'' || c == '\\' || c == '`') {
          sb.append(String.format("\\u%04X", (int) c));
        } else {
          sb.append(c);
        }
      }
      sb.append('"');
    }
    return sb.toString();
  }
}
