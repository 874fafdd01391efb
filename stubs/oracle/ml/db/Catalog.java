// Stand-in for the database server: the catalog of tables of one in-memory database.
package oracle.ml.db;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The tables of one database. There is one catalog per connection URL in a JVM. A collection is
 * stored in the table of the same name; the tables hold no rows here.
 */
public final class Catalog {

  private static final Map<String, Catalog> BY_URL = new ConcurrentHashMap<>();

  /**
   * A table: its key column and type, its JSON column, how keys are assigned, and whether it is a
   * JSON collection table (with a DATA column and a RESID key) rather than a key and JSON column
   * pair.
   */
  public record Table(String keyColumn, String keyType, String contentColumn, String keyAssignment,
                      boolean isNative) {
  }

  private final Map<String, Table> tables = new HashMap<>();

  /**
   * Returns the catalog of the URL, made on first use with the given comma-separated tables.
   */
  static Catalog forUrl(String url, int major, int minor, String collections) {
    return BY_URL.computeIfAbsent(url, u -> {
      Catalog catalog = new Catalog();
      for (String name : collections.split(",")) {
        if (!name.isBlank()) {
          catalog.create(name.trim(), major, minor);
        }
      }
      return catalog;
    });
  }

  /**
   * Returns the named table, or null when there is none.
   */
  public synchronized Table get(String name) {
    return tables.get(name);
  }

  /**
   * Returns the named table, creating it when missing: from release 23.4 on as a JSON collection
   * table, before that as a table with a VARCHAR2 key column and a JSON column.
   */
  public synchronized Table create(String name, int major, int minor) {
    return tables.computeIfAbsent(name, n -> major > 23 || (major == 23 && minor >= 4)
        ? new Table("RESID", "RAW", "DATA", "EMBEDDED_OID", true)
        : new Table("ID", "VARCHAR2", "JSON_DOCUMENT", "EMBEDDED_OID", false));
  }

  /**
   * Removes the named table, if any.
   */
  public synchronized void drop(String name) {
    tables.remove(name);
  }

  /**
   * Gives table {@code from} the name {@code to}.
   */
  synchronized void rename(String from, String to) throws SQLException {
    if (!tables.containsKey(from)) {
      throw new SQLException("table or view \"" + from + "\" does not exist", "42000", 942);
    }
    if (tables.containsKey(to)) {
      throw new SQLException("name \"" + to + "\" is already used by an existing object", "42000", 955);
    }
    tables.put(to, tables.remove(from));
  }
}
