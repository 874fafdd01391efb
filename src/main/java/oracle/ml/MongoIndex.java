package oracle.ml;

/**
 * Index support. Its class loader supplies the index statistics function, index_stats.sql.
 */
public final class MongoIndex {

  private MongoIndex() {
  }
}
