package oracle.ml.agg;

import jakarta.json.JsonObject;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import oracle.jdbc.OraclePreparedStatement;
import oracle.json.parser.AndORTree;
import oracle.json.parser.QueryException;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.MongoSodaHandler;
import oracle.ml.agg.expr.MongoAccumulateOp;
import oracle.ml.agg.expr.MongoArrayExpr;
import oracle.ml.agg.expr.MongoArrayOp;
import oracle.ml.agg.expr.MongoBooleanOp;
import oracle.ml.agg.expr.MongoCompOp;
import oracle.ml.agg.expr.MongoCondOp;
import oracle.ml.agg.expr.MongoConvertOp;
import oracle.ml.agg.expr.MongoDatePartsOp;
import oracle.ml.agg.expr.MongoExpression;
import oracle.ml.agg.expr.MongoIfNullOp;
import oracle.ml.agg.expr.MongoLetOp;
import oracle.ml.agg.expr.MongoLiteralOp;
import oracle.ml.agg.expr.MongoMergeObjectOp;
import oracle.ml.agg.expr.MongoNumeric1Op;
import oracle.ml.agg.expr.MongoNumericOp;
import oracle.ml.agg.expr.MongoObjectExpr;
import oracle.ml.agg.expr.MongoObjectToArrayOp;
import oracle.ml.agg.expr.MongoPathExpr;
import oracle.ml.agg.expr.MongoRandOp;
import oracle.ml.agg.expr.MongoSetOp;
import oracle.ml.agg.expr.MongoSortArrayOp;
import oracle.ml.agg.expr.MongoStringOp;
import oracle.ml.agg.expr.MongoSwitchOp;
import oracle.ml.agg.expr.MongoTrimStrOp;
import oracle.soda.OracleDocument;
import oracle.soda.OracleException;
import oracle.sql.json.OracleJsonFactory;
import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * Builds the SQL text for an aggregation pipeline in `sql`, numbering WITH subqueries and
 * collecting the binders that fill its placeholders.
 */
public class SQLStageBuilder
  {
 
  private MongoSodaHandler handler;
  private StringBuilder sql;
  /**
   * This counts the WITH subqueries begun so far. Unnamed subqueries are named from it, so the
   * first is "Q1".
   */
  private int queryCount;
  /**
   * Binders run in list order. Each one gets the last parameter index used and returns the new
   * last index.
   */
  private List<StatementBinder> bindValues;
  private final boolean allowBinds;
 
  
  /**
   * Set only by appendEndQuery, so it describes the most recently closed subquery.
   */
  private boolean prevHasId = false;

  /**
   * startIdx is the last index already used, not the next one. Return the last index this binder
   * set.
   */
  public interface StatementBinder {
    int bind(OraclePreparedStatement stmt, int startIdx, MongoSodaHandler handler) throws SQLException, MongoSodaException;
  }

  /**
   * Result object for adding a stage. If success is false, the stage could not be added
   * to the pipeline for some runtime reason (e.g unknown aggregate operator) and
   * reason contains more details. 
   */
  public static class AddStageResult {
    private boolean success;
    private String reason;
    public AddStageResult(boolean success, String reason) {
      this.success = success;
      this.reason = reason;
    }
    public boolean success() {
      return success;
    }
    public String getFailureReason() {
      return reason;
    }
  }

  /**
   * The prefix of the names of the WITH subqueries.
   */
  private static String WITHPREFIX = "Q";
  
  /**
   * If we have subselects, we need an alias on the WITH clause to select
   * from. This is the alias name of that query.
   */
  private static String SUBQUERY_ALIAS = "q";

  /**
   * The standard name of the JSON column in SODA database.
   */
  private static String JSON_COLUMN_NAME = "DATA";

  /**
   * The standard name of the ID column in SODA database.
   */
  private static String ID_COLUMN_NAME = "ID";

  /**
   * Only code points 31 through 127, other than the double quote, are accepted. Any other code
   * point throws, but by then the opening quote and the earlier characters are already in `sql`.
   */
  public void appendDoubleQuotedIdentifier(String value) throws MongoSodaException {
        sql.append('"');
        for (int i = 0; i < value.length(); ) {
            int cp = value.codePointAt(i);
            if (cp >= 31 && cp != '"' && cp <= 127) {
                sql.appendCodePoint(cp);
            } else {
                throw new MongoSodaException(MongoMessage.RR_INVALID_IDENTIFIER, value);
            }
            i += Character.charCount(cp);
        }
    
        sql.append('"');
    }
  
  /**
   * Append the given path step as a double-quoted identifier,
   * escaping special characters.
   */
  public static void appendQuotedPathIdentifier(String value, 
                                                StringBuilder sqlBld) {
    // Apostrophe, backslash and backtick are escaped as well as the double quote, because the
    // result is placed inside a single-quoted SQL literal. Quoting keeps a step such as a.b as one
    // key name rather than two steps.
    sqlBld.append('"');
    for (int i = 0; i < value.length(); ) {
      int cp = value.codePointAt(i);
      if (cp < 31 || cp == '"' || cp == '\'' || cp == '\\' || cp == '`' || cp > 127) {
        appendEscapedChar(cp,sqlBld);
      } else {
        sqlBld.appendCodePoint(cp);
      }
      i += Character.charCount(cp);
    }
    sqlBld.append('"');
  }
  private void appendQuotedPathIdentifier(String value) {
    appendQuotedPathIdentifier(value,sql);
  }

  /**
   * Append the path as a quoted part of the SQL/JSON path.
   */
  private void appendPathAsLiteral(String ... path) {
    // For the steps "a" and "b" this writes '$."a"."b"'. An empty path writes '$'.
    sql.append("'");
    appendPathInLiteral(path);
    sql.append("'");
  }


  private void appendPathAsLiteral(Collection<String> path) {
    sql.append("'");
    appendPathInLiteral(path);
    sql.append("'");
  }


  private void appendPathInLiteral(String ... path) {
    sql.append("$");
    for (String s : path) {
      sql.append(".");
      appendQuotedPathIdentifier(s);
    }
  }

  private void appendPathInLiteral(Collection<String> path) {
    sql.append("$");
    for (String s : path) {
      sql.append(".");
      appendQuotedPathIdentifier(s);
    }
  }

  /**
   * No leading "$" is written, so this continues a path that already has a base in `sql`.
   */
  private void appendPathIdentifiers(String ... path) {
    for (String s : path) {
      sql.append(".");
      appendQuotedPathIdentifier(s);
    }
  }

  /**
   * This writes into the given builder, not into `sql`.
   */
  private void getPathInLiteral(Collection<String> path, StringBuilder sql) {
    sql.append("$");
    for (String s : path) {
      sql.append(".");
      appendQuotedPathIdentifier(s,sql);
    }
  }

  /**
   * Escape the given SQL (SQL/JSON) string literal user input 
   * to single quotes.
   */
  private String escapeSqlStringLiteral(String userInput) throws MongoSodaException {
    // The copy is made only when the first apostrophe is seen, so input without one is returned as
    // the same object. For example, it's becomes it''s.
    StringBuilder result = null;
    for (int i = 0; i < userInput.length(); ) {
      int cp = userInput.codePointAt(i);

      // This copies everything before the first apostrophe. The apostrophe is appended once here
      // and once more below, which doubles it.
      if (cp == '\'') {
        if (result == null) {
          result = new StringBuilder(userInput.length() + 2);
          result.append(userInput,0,i);
        }
        result.appendCodePoint(cp); // SQL uses quote escaping
      }

      // Any code point above 127 rejects the whole input, even if part of it has been copied
      // already.
      if (cp > 127) {
        throw new MongoSodaException(MongoMessage.RR_NON_ASCII.get(userInput));
      }

      if (result != null) {
        result.appendCodePoint(cp);
      }
      i += Character.charCount(cp);
    }
    if (result != null) {
      return result.toString();
    } else {
      return userInput;
    }
  }

  /**
   * Only NUL and the double quote are rejected, so non-ASCII passes and an empty string returns
   * true. The loop steps by char, so a surrogate pair is read in halves, but neither half can be 0
   * or '"'.
   */
  public static boolean isValidSqlQuotedIdentifier(String input) {
    for (int i = 0; i < input.length(); i++) {
      int cp = input.codePointAt(i);

      if (cp == 0) {
        return false;
      }
      
      if (cp == '"') {
        return false;
      }
    }
    return true;
  }

  AddStageResult validateSqlQuotedIdentifier(String input) {
    return isValidSqlQuotedIdentifier(input)
            ? success()
            : failure(MongoMessage.PSH_BAD_QUOT_ID.get());
  }

  /**
   * This is the exact complement of isNotMaterializedColumn. 23.3 gives true, 23.2 gives false,
   * and 21.x gives false.
   */
  public boolean isTreatAvailable(MongoSodaHandler handler) {
    int majorVersion = handler.getDbMajorVersion();
    int minorVersion = handler.getDbMinorVersion();
    return majorVersion > 23 || (majorVersion == 23 && minorVersion != 2);
  }

  public boolean isNotMaterializedColumn(MongoSodaHandler handler) {
    int majorVersion = handler.getDbMajorVersion();
    int minorVersion = handler.getDbMinorVersion();
    return majorVersion < 23 || (majorVersion == 23 && minorVersion == 2);
  }

  /**
   * This is stricter than isTreatAvailable: 23.3 gives false here and true there. It reads the
   * field handler, not a parameter.
   */
  public boolean is23aiOrNewer() {
    int majorVersion = handler.getDbMajorVersion();
    int minorVersion = handler.getDbMinorVersion();
    return majorVersion > 23 || (majorVersion == 23 && minorVersion >= 4);
  }

  /**
   * Clause order is where filter, then key filter, then order by. The key filter must come second
   * because it picks " and " or "where" from hasFilterSpec, and it must stay inside the where
   * clause.
   */
  public SQLStageBuilder appendWhereAndOrderBy(BsonDocument bFilter, int indent) throws MongoSodaException
  {
    OracleDocument odoc = handler.bsonToOsonDocument(bFilter, null, false);
    try {
      boolean strictMode = handler.isCollectionJson23();
      AndORTree tree = AndORTree.createTree((JsonObject) odoc.getContentAs(JsonObject.class), strictMode, handler.isCollectionDualityViewBased());
      tree.generateJsonExists();
      if (tree.hasFilterSpec())
        {
          appendNewline(indent);
          sql.append("where ");
          // allowBinds is passed here, and the tree binder below is registered only when it is
          // true, so the two must agree.
          tree.appendFilterSpec(sql, false,
                                JSON_COLUMN_NAME,
                                (String)null,
                                isTreatAvailable(handler),
                                allowBinds,
                                FACTORY);
        }
      bindIdValues(tree, indent); // Append a filter on the keys
      if (tree.hasOrderBy())
        {
          appendNewline(indent);
          sql.append("order by ");
          tree.appendFilterSpecOrderBy(sql, JSON_COLUMN_NAME, null);
        }

      if (allowBinds) {
        bindValues.add(new StatementBinder() {
            @Override
            public int bind(OraclePreparedStatement stmt, int index, MongoSodaHandler handler) throws SQLException {
              return tree.bind(stmt, index, null);
            }
          });
      }
    } catch (QueryException e) {
      throw new MongoSodaException(e);
    } catch (OracleException e) {
      throw new MongoSodaException(e);
    }
    return this;
  }

  // Append a filter to the where clause to select only matching keys
  private void bindIdValues(AndORTree tree, int indent)
  {
    // With no keys, nothing is appended and no binders are added.
    if (!tree.hasKeys()) {
      return;
    }

    if (tree.hasFilterSpec())
      sql.append(" and ");
    else
    {
      appendNewline(indent);
      sql.append("where ");
    }

    // The result is ignored here. "ID" has no NUL or double quote, so it always passes.
    appendId(ID_COLUMN_NAME);
    sql.append(" in (");
    boolean first = true;
    // There is one placeholder and one binder per key. Keys a and b give "ID" in (?, ?).
    for (String key : tree.getKeys() )
    {
      if (!first)
        sql.append(", ");
      sql.append("?");
      first = false;
      bindValues.add(new StatementBinder() {
          @Override
          public int bind(OraclePreparedStatement stmt, int index, MongoSodaHandler handler) throws SQLException {
            // Pre-increment gives JDBC its 1-based index. With startIdx 0, this sets parameter 1
            // and returns 1.
            index++;
            stmt.setString(index,key);
            return index;
          }
      });
    }
    sql.append(")");
  }

  private static final OracleJsonFactory FACTORY = new OracleJsonFactory();

  /**
   * Append a begin of subquery. This is a query that is then used
   * by a subsequent query.
   */
  private void appendBeginQuery() {
    appendBeginQuery(JSON_COLUMN_NAME);
  }

  /**
   * Append a begin of subquery with the given column names. Column names
   * are quoted.
   */
  private void appendBeginQuery(String ... columns) {
    appendBeginQueryName(null,columns);
  }

  /**
   * Only the first subquery opens "with". Later ones are comma separated. The count increases even
   * for a named subquery, so after a named first one the next default name is "Q2".
   */
  private void appendBeginQueryName(String name, String ... columns) {
    
    if (queryCount == 0) {
      sql.append("with \n");
    } else {
      sql.append(", \n");
    }

    // The name of this query.
    sql.append('"');
    queryCount++;
    if (name == null) {
      sql.append(WITHPREFIX).append(queryCount);
    } 
    else {
      sql.append(name);
    }
    sql.append("\"");

    sql.append(" (");
    for (int i = 0; i < columns.length; i++) {
      if (i > 0) {
        sql.append(", ");
      }
      appendId(columns[i]);
    }
    // The parenthesis is left open. appendEndQuery closes it.
    sql.append(") as (");
  }

  /**
   * End a subquery.
   * @param newline If true, append a newline
   */
  private void appendEndQuery(boolean newline) {
      appendEndQuery(newline,false);
  }
  /**
   * hasId is remembered in prevHasId for the stage that follows.
   */
  private void appendEndQuery(boolean newline, boolean hasId) {
    if (newline) {
      sql.append("\n");
    }
    sql.append(")");
    prevHasId = hasId;
  }
  
  /**
   * append a select clause with just a single JSON column
   */
  private void appendSelectFrom(int indent, BsonValue hint, int queryRef) throws MongoSodaException {
    appendNewline(indent);
    sql.append("select ");
    appendHint(hint);
    appendId(JSON_COLUMN_NAME);
    appendFromClause(indent, queryRef);
  }

  /**
   * Append a from clause that refers to the previous query
   * where the subquery is aliased as 'q'
   */
  private void appendFromClause(int indent) {
    // queryCount is increased when a subquery begins. Inside the body of Q3 this therefore refers
    // to Q2, the previous query.
    appendFromClause(indent, queryCount - 1);
  }
  
  private void appendFromClause(int indent, int query) {
    // With indent 0, "from" follows on the same line.
    if (indent > 0) {
      appendNewline(indent);
    }
    sql.append("from ");
    appendQueryNameAsId(query);
    sql.append(" ").append(SUBQUERY_ALIAS);
  }

  private AddStageResult appendId(String identifier) {
    return appendId(identifier,sql);
  }

    public AddStageResult appendId(String identifier, StringBuilder builder) {
    AddStageResult result = validateSqlQuotedIdentifier(identifier);
    if (result.success()) {
      builder.append("\"").append(identifier).append("\"");
    }
    return result;
  }

  private void appendQueryNameAsId(int id) {
    sql.append("\"").append(WITHPREFIX).append(id).append("\"");
  }

  /**
   * This names the most recently begun subquery, not the previous one.
   */
  private void appendQueryNameAsId() {
    sql.append("\"").append(WITHPREFIX).append(queryCount).append("\"");
  }

  /**
   * Each indent level adds two spaces.
   */
  private void appendNewline(int indent) {
    sql.append("\n");
    for (int i = 0; i < indent; i++) {
      sql.append("  ");
    }
  }

  /**
   * Returns true if the expression is a simple expression that does not
   * require lots of complex rewriting.
   * @param expr the expression to check.
   * @return true if the expression is simple.
   */
  private boolean isSimpleExpression(MongoExpression expr) {
    return isSimpleExpression(expr,false);
  }

  private boolean isSimpleExpression(MongoExpression expr, MongoExpressionSqlTranslator.TranslationContext ctx) {
      return isSimpleExpression(expr,false,ctx);
  }

  private boolean isSimpleExpression(MongoExpression expr, boolean selfOnly) {
      return isSimpleExpression(expr, selfOnly, (MongoExpressionSqlTranslator.TranslationContext) null);
  }
  private boolean isSimpleExpression(MongoExpression expr, boolean selfOnly, MongoExpressionSqlTranslator.TranslationContext ctx) {
      // A null context counts as not being in a predicate.
      return isSimpleExpression(expr, selfOnly, (ctx != null) ? ctx.isInPredicate : false);
  }


  /**
   * Checks if the given expression is a simple expression.
   * @param expr the expression to check
   * @param selfOnly if true only check this expression, do not check children
   * @param isInPredicate true if the expression is inside a predicate
   * @return true if the expression and, unless selfOnly, its children are simple
   */
  private boolean isSimpleExpression(MongoExpression expr, boolean selfOnly, boolean isInPredicate) {
    // Once set, the predicate flag is passed to every descendant and is never cleared.
    MongoExpression.ExpressionType type = expr.getExpressionType();
    // Boolean and comparison operators put the expression tree in predicate context
    if (isInPredicate ||
        type == MongoExpression.ExpressionType.BOOLEAN_OP ||
        type == MongoExpression.ExpressionType.COMP_OP)
        isInPredicate = true;

    // a simple expression is one handled natively by the path language
    if (( type == MongoExpression.ExpressionType.ARRAY_OP &&
        (
          expr.getOpType() == 0 || 
          expr.getOpType() == 4 || 
          expr.getOpType() == 8 || 
          expr.getOpType() == 3 ||
          expr.getOpType() == 2 ||
          expr.getOpType() == 6 ||
          expr.getOpType() == 14 || 
          expr.getOpType() == 15 ||
          expr.getOpType() == 1 || 
          expr.getOpType() == 9 ||   
          expr.getOpType() == 11 || 
          expr.getOpType() == 7 ||
          (is23aiOrNewer() && expr.getOpType() == 12)   
          
         )
       ) ||  
       (type == MongoExpression.ExpressionType.CONVERT_OP &&
        (
         expr.getOpType() == 1 || 
         expr.getOpType() == 10
        )
       ) || 
       (type == MongoExpression.ExpressionType.COMP_OP &&
        (
         expr.getOpType() == 0
         )
        )
       || 
       (type == MongoExpression.ExpressionType.STRING_OP &&
        (expr.getOpType() == 3 ||
         expr.getOpType() == 13 ||
         expr.getOpType() == 15) 
        ) ||
       (type == MongoExpression.ExpressionType.SET_OP &&
        (expr.getOpType() == 6 
         )
        )  ||
       (type == MongoExpression.ExpressionType.ACCUMULATE_OP) ||
       (type == MongoExpression.ExpressionType.LET_OP) ||
       (type == MongoExpression.ExpressionType.COND_OP) ||
       (type == MongoExpression.ExpressionType.SWITCH_OP) ||
       (type == MongoExpression.ExpressionType.MERGE_OBJ) ||
       (type == MongoExpression.ExpressionType.SORT_ARRAY_OP) ||
       (type == MongoExpression.ExpressionType.RAND_OP) ||
       (type == MongoExpression.ExpressionType.DATE_PARTS_OP && 
        (expr.getOpType() == 11 || 
         expr.getOpType() == 12 ||
         expr.getOpType() == 10 ||
         expr.getOpType() == 9 ||
         expr.getOpType() == 8 ||
         expr.getOpType() == 7 ||
         expr.getOpType() == 6 ||
         expr.getOpType() == 5 ||
         expr.getOpType() == 4 ||
         expr.getOpType() == 3 ||
         expr.getOpType() == 2 ||
         expr.getOpType() == 0 ||
         expr.getOpType() == 1 ||
         expr.getOpType() == 13 || 
         expr.getOpType() == 14 ||
         expr.getOpType() == 15)
        )) { 
        // Any expression in the list above is not simple, whatever its children are. ARRAY_OP 12
        // is listed only on 23.4 or newer.
        return false;
    }

    // If in-predicate we have stricter requirement
    if (isInPredicate && !isAllowedInPredicate(expr))
        return false;

    if (!selfOnly) {
      // check all the children
      for (MongoExpression child : expr.getChildExpressions()) {
        // Null children are skipped. Children are checked with the inherited predicate flag.
        if (child != null && !isSimpleExpression(child, false, isInPredicate)) {
          return false;
        }
      }
    }

    // if we reach here all expressions are simple
    return true;
  }

    // Array and object constructors and conversion to an object are not allowed in predicates
    private boolean isAllowedInPredicate(MongoExpression expr) {
        // Only this node is checked. Its children are reached through the recursion in
        // isSimpleExpression.
        MongoExpression.ExpressionType type = expr.getExpressionType();
        if (type == MongoExpression.ExpressionType.ARRAY_EXPR ||
            type == MongoExpression.ExpressionType.OBJ_EXPR ||
            (type == MongoExpression.ExpressionType.CONVERT_OP &&
             expr.getOpType() == 9))
            return false;
        return true;
    }


    enum BindType {
        SQL,
        JSON
    }

    private static class ExpressionBind {
        BsonValue bindValue;
        BindType  bindType;
        ExpressionBind( BsonValue bindValue, BindType bindType) {
            this.bindValue = bindValue;
            this.bindType = bindType;
         }
    }

    private class MongoExpressionSqlTranslator {
      // Structures created during translation
      private List<ExpressionBind> exprBindValues;
      private int topIndent;
      // In case we need some temporary variables
      private int tmpCount;

      // Maintain a context stack for translation
      private Deque<TranslationContext> contextStack;

      private class TranslationContext {
        // parent context
        private TranslationContext parent;
        
        // expression in process
        private MongoExpression expr;
        
        // indentation of current query
        private int indent;
        
        // the temporary variable to be used for the current subquery
        private String tmpVar;
        
        // Map child expression to temporary variables set in this
        // context
        private Map<Integer,String> childTmpVars;

        // Reuse temporary variable
        private String reuseTmpVar;

        // let op, etc. variables.
        private Map<String,String> exprVarsMap;

        // Context is bind type
        private BindType bindType;

        // true if expr is in predicate i.e. should not be in SELECT
        private boolean isInPredicate = false;

        // check if all children are simple, meaning they don't
        // reference a temporary variable
        private boolean allChildrenSimple() {
          return childTmpVars == null || childTmpVars.isEmpty();
        }
      }

      private void init(int indent) {
        this.exprBindValues = new ArrayList<ExpressionBind>();
        this.contextStack = new ArrayDeque<TranslationContext>();
        this.topIndent = indent;
        this.tmpCount = 0;
      }


      private List<ExpressionBind> getBindValues() {
        return exprBindValues;
      }

      /**
       * The root context gets topIndent and the JSON bind type. A child context inherits indent,
       * bind type and predicate flag, and takes the parent's reuseTmpVar as its own tmpVar. The
       * new context is pushed onto the stack, and the caller must pop it.
       */
      private TranslationContext createNewContext(MongoExpression expr, 
                                                  TranslationContext parentCtx) {
        TranslationContext newCtx = new TranslationContext();
        newCtx.parent = parentCtx;
        newCtx.expr = expr;
        if (parentCtx == null) {
          newCtx.indent = topIndent;
          newCtx.bindType = BindType.JSON;
          // Top level predicates, set flag accordingly
          if (expr.getExpressionType() == MongoExpression.ExpressionType.BOOLEAN_OP ||
              expr.getExpressionType() == MongoExpression.ExpressionType.COMP_OP)
              newCtx.isInPredicate = true;
        } else {
          newCtx.indent = parentCtx.indent;
          // Pass the reused temp variable from top to bottom
          if (parentCtx.reuseTmpVar != null) {
            newCtx.tmpVar = parentCtx.reuseTmpVar;
          }
          // inherit the bind type
          newCtx.bindType = parentCtx.bindType;

          // Inside a predicate or a predicate itself, set flag accordingly
          if (parentCtx.isInPredicate ||
              expr.getExpressionType() == MongoExpression.ExpressionType.BOOLEAN_OP ||
              expr.getExpressionType() == MongoExpression.ExpressionType.COMP_OP)
              newCtx.isInPredicate = true;
        }
        // Pushing at the front makes this the current context, so it becomes the parent of the
        // next nested translation.
        contextStack.addFirst(newCtx);

        return newCtx;
      }
      
      private TranslationContext getCurrentContext() {
        return contextStack.peekFirst();
      }

      private TranslationContext removeCurrentContext() {
        return contextStack.removeFirst();
      }

      private String reserveTmpVar(TranslationContext ctx) {
        // reserve a temporary variable cached in the context
        return reserveTmpVar(ctx,false);
      }

      /**
       * Names run "$tmp", "$tmp1", "$tmp2", and so on. A local variable is not cached, but it
       * still uses up a number.
       */
      private String reserveTmpVar(TranslationContext ctx, boolean local) {
        // create a new variable; unless local, cache it in the context
        if (!local && ctx.tmpVar != null) {
          // return cached variable
          return ctx.tmpVar;
        }

        String tmpVar = "$tmp";
        if (tmpCount > 0) {
          tmpVar = tmpVar + String.valueOf(tmpCount);
        }
        tmpCount++;

        if (!local) {
          ctx.tmpVar = tmpVar;
        }

        return tmpVar;
      }
      
      /**
       * Only the stack and the temp counter are reset here. Bind values and topIndent come from
       * init.
       */
      private AddStageResult translateExpr(MongoExpression expr) 
      {
        // We need to reinitalize what we need for translation
        try {
          this.contextStack = new ArrayDeque<TranslationContext>();
          this.tmpCount = 0;

          // do this through recursion.
          translateExprInternal(expr);

        } catch (Exception e) {
          // Any exception turns into a failure result with its message. A stack left partly filled
          // is replaced on the next call.
          return failure(e.getMessage());
        }
        
        return success();
      }

      private TranslationContext translateExprInternal(MongoExpression expr) throws MongoSodaException {
        // This is null at the root, because translateExpr starts with an empty stack.
        TranslationContext parentCtx = getCurrentContext();
        
        TranslationContext ctx = createNewContext(expr,parentCtx);
        // The pre-visit runs after the push and before the type-specific translation.
        boolean postVisitRequired = doPreVisit(expr,ctx);
        
        switch (expr.getExpressionType()) {
        case LITERAL:
          translateLiteral((MongoLiteralOp)expr,ctx);
          break;
        case PATH_EXPR:
          translatePathExpr((MongoPathExpr)expr,ctx);
          break;
        case ACCUMULATE_OP:
          translateAccumulateOp((MongoAccumulateOp)expr,ctx);
          break;
        case ARRAY_EXPR:
          translateArrayExpr((MongoArrayExpr)expr,ctx);
          break;
        case ARRAY_OP:
          translateArrayOp((MongoArrayOp)expr,ctx);
          break;
        case BOOLEAN_OP:
          translateBooleanOp((MongoBooleanOp)expr,ctx);
          break;
        case COMP_OP:
          translateCompOp((MongoCompOp)expr,ctx);
          break;
        case COND_OP:
          translateCondOp((MongoCondOp)expr,ctx);
          break;
        case CONVERT_OP:
          translateConvertOp((MongoConvertOp)expr,ctx);
          break;
        case DATE_PARTS_OP:
          translateDatePartsOp((MongoDatePartsOp)expr,ctx);
          break;
        case IF_NULL_OP:
          translateIfNullOp((MongoIfNullOp)expr,ctx);
          break;
        case LET_OP:
          translateLetOp((MongoLetOp)expr,ctx);
          break;
        case MERGE_OBJ:
          translateMergeObj((MongoMergeObjectOp)expr,ctx);
          break;
        case NUMERIC_OP:
          translateNumericOp((MongoNumericOp)expr,ctx);
          break;
        case NUMERIC_1_OP:
          translateNumeric1Op((MongoNumeric1Op)expr,ctx);
          break;
        case OBJ_EXPR:
          translateObjectExpr((MongoObjectExpr)expr,ctx);
          break;
        case OBJ_TO_ARRAY:
          translateObjectToArrayOp((MongoObjectToArrayOp)expr,ctx);
          break;
        case RAND_OP:
          translateRandOp((MongoRandOp)expr,ctx);
          break;
        case SET_OP:
          translateSetOp((MongoSetOp)expr,ctx);
          break;
        case SORT_ARRAY_OP:
          translateSortArrayOp((MongoSortArrayOp)expr,ctx);
          break;
        case STRING_OP:
          translateStringOp((MongoStringOp)expr,ctx);
          break;
        case SWITCH_OP:
          translateSwitchOp((MongoSwitchOp)expr,ctx);
          break;
        case TRIM_STRING_OP:
          translateTrimStringOp((MongoTrimStrOp)expr,ctx);
          break;
        default:
          throw exprNotSupported(expr);
        }
        
        // Finish what the pre-visit started, if needed
        if (postVisitRequired) {
          // This runs before the pop, so the post-visit still sees this expression's context as
          // current.
          doPostVisit();
        }

        // pop the current context
        return removeCurrentContext();
      }
   }

    }
