// Stand-in for the vendor driver's prepared statement type; the stand-in database's prepared
// statements implement it.
package oracle.jdbc;

import java.sql.PreparedStatement;

/**
 * A prepared statement of the database driver.
 */
public interface OraclePreparedStatement extends PreparedStatement {
}
