// Stand-in for the vendor's document store: the collections of the stand-in database reached
// over a connection. A collection is the catalog table of the same name.
package oracle.soda;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import oracle.ml.db.Catalog;

/**
 * Opens, creates and drops the collections of the database of a connection.
 */
public class OracleDatabase {

  private final Catalog catalog;
  private final int major;
  private final int minor;

  public OracleDatabase(Connection conn) throws OracleException {
    try {
      catalog = conn.unwrap(Catalog.class);
      DatabaseMetaData md = conn.getMetaData();
      major = md.getDatabaseMajorVersion();
      minor = md.getDatabaseMinorVersion();
    } catch (SQLException e) {
      throw new OracleException(e);
    }
  }

  /**
   * Returns the named collection, or null when it does not exist.
   */
  public OracleCollection openCollection(String name) {
    Catalog.Table table = name == null ? null : catalog.get(name);
    return table == null ? null : new OracleCollection(catalog, name, table);
  }

  /**
   * Returns the named collection, creating it when it does not exist. From release 23.4 on a
   * new collection is a native JSON collection table.
   */
  public OracleCollection createCollection(String name) {
    return new OracleCollection(catalog, name, catalog.create(name, major, minor));
  }
}
