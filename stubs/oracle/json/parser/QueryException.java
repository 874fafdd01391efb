// Stand-in for the vendor's filter translation error.
package oracle.json.parser;

/**
 * A filter that cannot be translated.
 */
public class QueryException extends Exception {

  private static final long serialVersionUID = 1L;

  /** Creates the exception with its message. */
  public QueryException(String message) {
    super(message);
  }
}
