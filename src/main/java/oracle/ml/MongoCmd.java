package oracle.ml;

import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * The command being run, such as {aggregate: coll, pipeline: [...], hint: ..., autocommit: false}.
 */
public class MongoCmd {

  /**
   * The state the command runs in.
   */
  public static class MongoContext {
    private final boolean inTransaction;

    MongoContext(boolean inTransaction) {
      this.inTransaction = inTransaction;
    }

    /**
     * @return True when the command runs inside a transaction.
     */
    public boolean isInTransaction() {
      return inTransaction;
    }
  }

  private final BsonDocument command;
  private final MongoContext context;

  /**
   * @param command The command document; "autocommit: false" marks a command inside a
   *                transaction.
   */
  public MongoCmd(BsonDocument command) {
    this.command = command;
    this.context = new MongoContext(BsonBoolean.FALSE.equals(command.get("autocommit")));
  }

  /**
   * @return The command's hint, or null when it has none.
   */
  public BsonValue getHint() {
    return command.get("hint");
  }

  public MongoContext getMongoContext() {
    return context;
  }

  /**
   * Builds the exception that reports the given message.
   */
  public static MongoSodaException buildException(MongoMessage message) {
    return new MongoSodaException(message);
  }
}
