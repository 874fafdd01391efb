// Stand-in for the database: a connection to the in-memory catalog. It runs "rename A to B" on
// the catalog and logs every other statement with its bound parameters to stderr; queries return
// no rows. It does not interpret SQL/JSON.
package oracle.ml.db;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.OraclePreparedStatement;

/**
 * The JDBC objects of one connection, made as proxies: Connection, Statement,
 * OraclePreparedStatement, CallableStatement, DatabaseMetaData and an empty ResultSet.
 */
final class Session implements InvocationHandler {

  private static final String NAME = "(\"[^\"]*\"|\\w+)";
  private static final Pattern RENAME =
      Pattern.compile("\\s*rename\\s+" + NAME + "\\s+to\\s+" + NAME + "\\s*", Pattern.CASE_INSENSITIVE);
  private static final Pattern QUERY = Pattern.compile("\\s*(select|with)\\b.*",
      Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  private final Catalog catalog;
  private final String user;
  private final int major;
  private final int minor;

  private Session(Catalog catalog, String user, int major, int minor) {
    this.catalog = catalog;
    this.user = user;
    this.major = major;
    this.minor = minor;
  }

  /**
   * Opens a connection to the catalog of the URL, reading the settings from the properties.
   */
  static Connection open(String url, Properties info) {
    String[] release = info.getProperty("release", System.getProperty("db.release", "23.4")).split("\\.");
    int major = Integer.parseInt(release[0].trim());
    int minor = release.length > 1 ? Integer.parseInt(release[1].trim()) : 0;
    String collections = info.getProperty("collections", System.getProperty("db.collections", ""));
    Catalog catalog = Catalog.forUrl(url, major, minor, collections);
    return proxy(Connection.class, new Session(catalog, info.getProperty("user"), major, minor));
  }

  @Override
  public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
    switch (m.getName()) {
      case "createStatement":
        return proxy(Statement.class, new Stmt(null));
      case "prepareStatement":
        return proxy(OraclePreparedStatement.class, new Stmt((String) args[0]));
      case "prepareCall":
        return proxy(CallableStatement.class, new Stmt((String) args[0]));
      case "getMetaData":
        return proxy(DatabaseMetaData.class, (p, md, a) -> switch (md.getName()) {
          case "getUserName" -> user;
          case "getDatabaseMajorVersion" -> major;
          case "getDatabaseMinorVersion" -> minor;
          default -> other(p, md, a);
        });
      case "unwrap":
        if (args[0] == Catalog.class) {
          return catalog;
        }
        throw new SQLException("not a wrapper for " + args[0]);
      case "close":
        return null;
      default:
        return other(proxy, m, args);
    }
  }

  /**
   * A statement; sql is null for a plain Statement, which takes its text at execution.
   */
  private final class Stmt implements InvocationHandler {
    private final String sql;
    private final Map<Integer, Object> params = new TreeMap<>();
    private ResultSet results;

    Stmt(String sql) {
      this.sql = sql;
    }

    @Override
    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
      String name = m.getName();
      if (name.equals("execute") || name.equals("executeQuery")) {
        boolean query = run(args != null ? (String) args[0] : sql);
        results = query || name.equals("executeQuery") ? proxy(ResultSet.class, Session::empty) : null;
        return name.equals("execute") ? query : results;
      }
      if (name.startsWith("set") && args != null && args.length >= 2 && args[0] instanceof Integer) {
        params.put((Integer) args[0], name.equals("setNull") ? null : args[1]);
        return null;
      }
      switch (name) {
        case "getResultSet": return results;
        case "close": return null;
        default: return other(proxy, m, args);
      }
    }

    /**
     * Runs a rename on the catalog, or logs the text and parameters; true for a query.
     */
    private boolean run(String text) throws SQLException {
      Matcher rename = RENAME.matcher(text);
      if (rename.matches()) {
        catalog.rename(name(rename.group(1)), name(rename.group(2)));
        return false;
      }
      System.err.println("SQL> " + text);
      params.forEach((i, v) -> System.err.println("  :" + i + " = " + show(v)));
      return QUERY.matcher(text).matches();
    }
  }

  /** A quoted identifier as written, an unquoted one in upper case. */
  private static String name(String id) {
    return id.startsWith("\"") ? id.substring(1, id.length() - 1) : id.toUpperCase();
  }

  private static String show(Object v) {
    if (v instanceof byte[] b) {
      return "0x" + HexFormat.of().formatHex(b);
    }
    return v instanceof String s ? "'" + s + "'" : String.valueOf(v);
  }

  /** The result set of a query: no rows. */
  private static Object empty(Object proxy, Method m, Object[] args) throws SQLException {
    switch (m.getName()) {
      case "next": return false;
      case "close": return null;
      default:
        if (m.getName().startsWith("get") && args != null && args.length > 0) {
          throw new SQLException("no current row");
        }
        return other(proxy, m, args);
    }
  }

  private static Object other(Object proxy, Method m, Object[] args) throws SQLException {
    switch (m.getName()) {
      case "toString": return "database " + proxy.getClass().getInterfaces()[0].getSimpleName();
      case "hashCode": return System.identityHashCode(proxy);
      case "equals": return proxy == args[0];
      default: throw new SQLFeatureNotSupportedException(m.getName());
    }
  }

  private static <T> T proxy(Class<T> type, InvocationHandler handler) {
    return type.cast(Proxy.newProxyInstance(Session.class.getClassLoader(), new Class<?>[] {type}, handler));
  }
}
