// Stand-in for the vendor's document store exception.
package oracle.soda;

/**
 * An error of the document store.
 */
public class OracleException extends Exception {

  private static final long serialVersionUID = 1L;

  public OracleException(String message) {
    super(message);
  }

  public OracleException(Throwable cause) {
    super(cause.getMessage(), cause);
  }
}
