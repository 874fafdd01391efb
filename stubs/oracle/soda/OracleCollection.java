// Stand-in for the vendor's document store collection: a table of the stand-in database.
package oracle.soda;

import oracle.ml.db.Catalog;

/**
 * A collection and the table that stores it.
 */
public class OracleCollection {

  private final Catalog catalog;
  private final String name;
  private final Catalog.Table table;

  OracleCollection(Catalog catalog, String name, Catalog.Table table) {
    this.catalog = catalog;
    this.name = name;
    this.table = table;
  }

  /** The table holding the documents. */
  public String getTableName() {
    return name;
  }

  public String getKeyColumnName() {
    return table.keyColumn();
  }

  /** The SQL type of the key column, such as VARCHAR2. */
  public String getKeyColumnType() {
    return table.keyType();
  }

  public String getContentColumnName() {
    return table.contentColumn();
  }

  /** How keys are assigned, such as EMBEDDED_OID (the document's _id). */
  public String getKeyAssignmentMethod() {
    return table.keyAssignment();
  }

  /** True for a native JSON collection table. */
  public boolean isNative() {
    return table.isNative();
  }

  /** Drops the collection and its table. */
  public void drop() {
    catalog.drop(name);
  }
}
