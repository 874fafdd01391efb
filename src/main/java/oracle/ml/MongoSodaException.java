package oracle.ml;

import java.sql.SQLException;

/**
 * An error raised while translating or running a command, with its message text.
 */
public class MongoSodaException extends Exception {

  private static final long serialVersionUID = 1L;

  public MongoSodaException(MongoMessage message, Object... args) {
    super(message.get(args));
  }

  public MongoSodaException(String message) {
    super(message);
  }

  public MongoSodaException(Exception cause) {
    super(cause.getMessage(), cause);
  }

  /**
   * Wraps a database error.
   */
  public static MongoSodaException fromSqlException(SQLException e) {
    return new MongoSodaException(e);
  }
}
