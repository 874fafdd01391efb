package oracle.ml;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import oracle.ml.agg.MongoStageSQL;
import oracle.ml.db.Catalog;
import org.bson.BsonBoolean;
import org.bson.BsonDocument;

/**
 * A fresh stand-in database for one test, and aggregate commands run through the start's routing
 * ({@linkplain Aggregate#build}) on it.
 */
public final class TestDb {

  private static final AtomicInteger DATABASES = new AtomicInteger();

  public final Connection conn;
  public final MongoSodaHandler handler;

  /**
   * @param release Database release, such as "23.4".
   * @param collections Comma-separated collections that exist from the start.
   */
  public TestDb(String release, String collections) throws Exception {
    Properties props = new Properties();
    props.setProperty("user", "scott");
    props.setProperty("release", release);
    props.setProperty("collections", collections);
    conn = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521/test" + DATABASES.incrementAndGet(), props);
    handler = new MongoSodaHandler(conn, "scott");
  }

  /**
   * Builds the statement of an aggregate command; "explain": true builds with binds off.
   */
  public MongoStageSQL build(String command) throws MongoSodaException {
    BsonDocument doc = BsonDocument.parse(command);
    return Aggregate.build(handler, new MongoCmd(doc), doc, !doc.getBoolean("explain", BsonBoolean.FALSE).getValue());
  }

  public String sql(String command) throws MongoSodaException {
    return build(command).getSql();
  }

  /**
   * Builds a command that must be refused; returns the refusal's message.
   */
  public String error(String command) {
    return assertThrows(MongoSodaException.class, () -> sql(command), command).getMessage();
  }

  /**
   * Asserts that the command is refused with a message that starts with the code.
   */
  public void refused(String command, String code) {
    String msg = error(command);
    assertTrue(msg.startsWith(code), command + ": " + msg);
  }

  /**
   * Builds and runs a command; returns what the database stand-in logged: each statement after
   * "SQL> ", then its bound values as ":index = value" lines.
   */
  public String run(String command) throws MongoSodaException {
    MongoStageSQL statement = build(command);
    PrintStream err = System.err;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
    try {
      statement.run(handler);
      return log.toString(StandardCharsets.UTF_8);
    } finally {
      System.setErr(err);
    }
  }

  /**
   * Asserts that the text holds each of the parts.
   */
  public static void assertHas(String text, String... parts) {
    for (String part : parts) {
      assertTrue(text.contains(part), part + " in\n" + text);
    }
  }

  public Catalog catalog() throws Exception {
    return conn.unwrap(Catalog.class);
  }
}
