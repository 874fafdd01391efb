package oracle.ml;

import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.time.Instant;
import java.util.Map;

import oracle.soda.OracleCollection;
import oracle.soda.OracleDatabase;
import oracle.soda.OracleDocument;
import oracle.soda.OracleException;
import oracle.sql.json.OracleJsonArray;
import oracle.sql.json.OracleJsonFactory;
import oracle.sql.json.OracleJsonObject;
import oracle.sql.json.OracleJsonValue;
import org.bson.BsonDocument;
import org.bson.BsonValue;
import org.bson.types.Decimal128;

/**
 * The database side of one client connection: the database release, the client's database
 * (account) and the schema, and the current collection, whose table and columns the SQL reads.
 */
public class MongoSodaHandler {

  /**
   * Columns of a collection table made before release 23.4.
   */
  public static final String DEFAULT_KEY_COLUMN = "ID";
  public static final String DEFAULT_CONTENT_COLUMN = "JSON_DOCUMENT";
  public static final String DEFAULT_CREATED_COLUMN = "CREATED_ON";
  public static final String DEFAULT_MODIFIED_COLUMN = "LAST_MODIFIED";
  public static final String DEFAULT_VERSION_COLUMN = "VERSION";

  private static final OracleJsonFactory FACTORY = new OracleJsonFactory();

  private final Connection conn;
  private final String accountName;
  private final String schemaName;
  private final int dbMajorVersion;
  private final int dbMinorVersion;
  private final OracleDatabase db;
  private final Writer requestLog = new StringWriter();

  private String collectionName;
  private OracleCollection collection;

  /**
   * @param conn The connection; the release and the schema are read from its metadata.
   * @param accountName The client's database name.
   */
  public MongoSodaHandler(Connection conn, String accountName) throws MongoSodaException {
    this.conn = conn;
    this.accountName = accountName;
    try {
      DatabaseMetaData md = conn.getMetaData();
      schemaName = md.getUserName();
      dbMajorVersion = md.getDatabaseMajorVersion();
      dbMinorVersion = md.getDatabaseMinorVersion();
      db = new OracleDatabase(conn);
    } catch (SQLException e) {
      throw MongoSodaException.fromSqlException(e);
    } catch (OracleException e) {
      throw new MongoSodaException(e);
    }
  }

  public Connection getConnection() {
    return conn;
  }

  /** The client's database name. */
  public String getAccountName() {
    return accountName;
  }

  /** The database schema (user) that owns the collections. */
  public String getSchemaName() {
    return schemaName;
  }

  public int getDbMajorVersion() {
    return dbMajorVersion;
  }

  public int getDbMinorVersion() {
    return dbMinorVersion;
  }

  /** The database compatibility level, such as "23.4.0". */
  public String getCompatible() {
    return dbMajorVersion + "." + dbMinorVersion + ".0";
  }

  /** The log of this handler's requests; its toString() gives the text. */
  public Writer getRequestLog() {
    return requestLog;
  }

  /**
   * Makes the named collection the current one.
   * @param name The collection name, or null.
   * @param command The command or stage the collection is used for; not used here.
   * @return True when the collection exists; the getters then describe it.
   */
  public boolean setCollection(String name, String command) {
    collectionName = name;
    collection = db.openCollection(name);
    return collection != null;
  }

  /**
   * Creates the named collection, if it does not exist, and makes it the current one.
   * @param options The options of a create command; none are applied here.
   */
  public void createCollection(String name, BsonDocument options) {
    collectionName = name;
    collection = db.createCollection(name);
  }

  /** Drops the named collection, if it exists. */
  public void dropCollection(String name) {
    OracleCollection dropped = db.openCollection(name);
    if (dropped != null) {
      dropped.drop();
    }
    if (name.equals(collectionName)) {
      collection = null;
    }
  }

  /** The name of the current collection, whether or not it exists. */
  public String getCollection() {
    return collectionName;
  }

  public boolean isCollectionExists() {
    return collection != null;
  }

  /** The table of the current collection, or null. */
  public String getDbObjectName() {
    return collection == null ? null : collection.getTableName();
  }

  public String getContentColumnName() {
    return collection == null ? null : collection.getContentColumnName();
  }

  public String getKeyColumnName() {
    return collection == null ? null : collection.getKeyColumnName();
  }

  /** The SQL type of the key column, such as VARCHAR2, or null. */
  public String getKeyColumnType() {
    return collection == null ? null : collection.getKeyColumnType();
  }

  /** How keys are assigned, such as EMBEDDED_OID, or null. */
  public String getKeyAssignmentMethod() {
    return collection == null ? null : collection.getKeyAssignmentMethod();
  }

  /** True when the current collection is a native JSON collection table. */
  public boolean isCollectionNative() {
    return collection != null && collection.isNative();
  }

  /** True when the current collection stores 23ai JSON, as native collection tables do. */
  public boolean isCollectionJson23() {
    return isCollectionNative();
  }

  /** Collections here are tables; none is based on a duality view. */
  public boolean isCollectionDualityViewBased() {
    return false;
  }

  /**
   * Returns the text of an optimizer hint for the given hint: a string names an index of the
   * current collection and gives INDEX("table" "index"). Returns null for no hint, another form
   * or no current collection.
   */
  public String getOracleHint(BsonValue hint) throws MongoSodaException {
    if (hint == null || !hint.isString() || collection == null) {
      return null;
    }
    String index = hint.asString().getValue();
    String text = "INDEX(\"" + collection.getTableName() + "\" \"" + index + "\")";
    if (index.indexOf('"') >= 0 || text.contains("*/")) {
      throw new MongoSodaException(MongoMessage.RR_INVALID_IDENTIFIER, index);
    }
    return text;
  }

  /**
   * Converts a BSON document to a document of JSON values: strings, numbers (int32, int64 and
   * decimal128), doubles, booleans, null, objects, arrays, ObjectIds as id binaries, binaries and
   * dates as timestamps.
   * @param existing A document to reuse; callers pass null.
   * @param copySystemFields Whether to copy system fields of existing; callers pass false.
   */
  public OracleDocument bsonToOsonDocument(BsonDocument doc, OracleDocument existing,
      boolean copySystemFields) throws MongoSodaException {
    return new OracleDocument((OracleJsonObject) toOson(doc));
  }

  private static OracleJsonValue toOson(BsonValue value) throws MongoSodaException {
    switch (value.getBsonType()) {
      case DOCUMENT:
        OracleJsonObject object = FACTORY.createObject();
        for (Map.Entry<String, BsonValue> e : value.asDocument().entrySet()) {
          object.put(e.getKey(), toOson(e.getValue()));
        }
        return object;
      case ARRAY:
        OracleJsonArray array = FACTORY.createArray();
        for (BsonValue v : value.asArray()) {
          array.add(toOson(v));
        }
        return array;
      case STRING:
        return FACTORY.createString(value.asString().getValue());
      case INT32:
        return FACTORY.createValue(BigDecimal.valueOf(value.asInt32().getValue()));
      case INT64:
        return FACTORY.createValue(BigDecimal.valueOf(value.asInt64().getValue()));
      case DECIMAL128:
        Decimal128 d = value.asDecimal128().getValue();
        return d.isNaN() || d.isInfinite() ? FACTORY.createDouble(d.doubleValue())
            : FACTORY.createValue(new BigDecimal(d.toString()));
      case DOUBLE:
        return FACTORY.createDouble(value.asDouble().getValue());
      case BOOLEAN:
        return FACTORY.createBoolean(value.asBoolean().getValue());
      case NULL:
        return FACTORY.createNull();
      case OBJECT_ID:
        return FACTORY.createBinary(value.asObjectId().getValue().toByteArray(), true);
      case BINARY:
        return FACTORY.createBinary(value.asBinary().getData(), false);
      case DATE_TIME:
        return FACTORY.createTimestamp(Instant.ofEpochMilli(value.asDateTime().getValue()));
      default:
        throw new MongoSodaException(MongoMessage.RR_INVALID_BSON_TYPE, value.getBsonType());
    }
  }
}
