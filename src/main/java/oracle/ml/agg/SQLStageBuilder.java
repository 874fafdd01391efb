/*
 * Turns a parsed aggregation pipeline into one Oracle SQL statement. Each stage becomes a WITH
 * subquery named Q1, Q2 and so on, and each subquery selects a JSON column DATA from an earlier
 * one aliased q. Every stage method appends to one shared StringBuilder, raises queryCount when it
 * opens a subquery, and pushes StatementBinder callbacks onto bindValues in the same order as its
 * ? placeholders; addStage truncates all three back when a stage reports failure. Expressions
 * inside stages go through the inner MongoExpressionSqlTranslator, which writes SQL/JSON path text
 * and json_transform operations and collects literals that appendPassingClause later binds as b1,
 * b2 and so on. A caller wanting output first writes the insert or merge header, then a starting
 * setter, then addStage per stage, and build() last, which appends the final select and, for $out
 * and $merge, the hooks that create, swap or drop collections.
 */
package oracle.ml.agg;
import jakarta.json.JsonObject;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.jdbc.OraclePreparedStatement;
import oracle.json.parser.AndORTree;
import oracle.json.parser.QueryException;
import oracle.json.util.ByteArray;
import oracle.json.util.HashFuncs;
import oracle.ml.FilterRewriteOptions;
import oracle.ml.MongoCmd;
import oracle.ml.MongoCmdDml;
import oracle.ml.MongoIndex;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.MongoSodaFilter;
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
import oracle.sql.json.OracleJsonGenerator;
import oracle.sql.json.OracleJsonObject;
import oracle.sql.json.OracleJsonString;
import oracle.sql.json.OracleJsonValue;
import org.bson.BsonArray;
import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonString;
import org.bson.BsonType;
import org.bson.BsonValue;

/**
 * This class is used to build SQL query. During iterative building of query fragments,
 * the partial SQL query is stored within this object. The steps to build a query are:
 *
 * 1. Create instance of {@code SQLStageBuilder}.
 * 2. Set the starting collection for the query, via method {@linkplain #setStartingCollection(String)}.
 * 3. For each stage, call the correspondingly named 'setXXXCollection()' to add that stage.
 * 4. Call {@linkplain #build()} to get the final SQL.
 */
public class SQLStageBuilder {

    /**
     * A function-type interface that binds to a statement, starting at the given index.
     */
    public static interface StatementBinder {

        /**
         * Binds values (if any) to the given statement, starting at thegiven index.
         * @param stmt Statement to which binds are added.
         * @param index Starting index for bind variables.
         * @param handler The {@linkplain MongoSodaHandler}
         * @return The index right after the last bind. Returned value equals the given index, if no bind is performed.
         * @throws SQLException If there is an error executing the statement.
         * @throws MongoSodaException If there is an internal error.
         */
        public int bind(OraclePreparedStatement stmt, int index, MongoSodaHandler handler) throws SQLException, MongoSodaException;
    }

    /**
     * Flag to indicate success or failure. If fails, provides the reason for failure.
     */
    public static class AddStageResult {

        /**
         * Boolean flag to indicate if the operation succeeded. A value of 'true' indicates success, 'false' indicates failure.
         */
        private boolean success;

        /**
         * Reason for failure. Ignored if success is 'true'.
         */
        private String reason;

        /**
         * Creates a new instance of 'AddStageResult'.
         * @param success Boolean flag that indicates success of failure.
         * @param reason Reason, in case of failure.
         */
        public AddStageResult(boolean success, String reason) {
            this.success = success;
            this.reason = reason;
        }

        /**
         * Indicates success.
         * @return True for success, false otherwise.
         */
        public boolean success() {
            return success;
        }

        /**
         * @return The reason of failure.
         */
        public String getFailureReason() {
            return reason;
        }

    }

    /**
     * Per-thread HashFuncs that supplies the random bytes in temporary $out table names;
     * ThreadLocal gives each thread its own instance, so concurrent builders never share one.
     */
    private static ThreadLocal<HashFuncs> HASHER = new ThreadLocal<HashFuncs>() {
        @Override
        public HashFuncs initialValue() {
            return new HashFuncs();
        }
    };

  /**
   * Shared success result: it carries no reason, so success() can return the same instance every
   * time, while failure() builds a new one for each reason.
   */
  private static final AddStageResult SUCCESS = new AddStageResult(true, null);

    /**
     * The 'tab' used for formatting SQL.
     */
    private static final String TAB = "  ";

	/**
	 * Prefix of generated subquery names. appendBeginQueryName adds the running queryCount, so the
	 * first subquery is "Q1", and after n subqueries the newest one is "Qn".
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
     * Key column of a $merge target; setMergeOperations matches it against the raw-compare form of
     * each source document's _id.
     */
    private static String RESID_COLUMN_NAME = "RESID";

    /**
     * The SQL handler, obtained via the command.
     */
    private MongoSodaHandler handler;

    /**
     * Statement text under construction. All append helpers, the translator's included, write
     * here; addStage truncates it to its earlier length when a stage fails.
     */
    private StringBuilder sql;

    /**
     * The expression translator to convert Mongo expressions into sql strings.
     */
    private MongoExpressionSqlTranslator expressionTranslator;
  /**
   * Count of subqueries opened so far, and therefore the number in the newest name. While a stage
   * writes subquery Q5 its input is Q4, which is why appendFromClause defaults to queryCount - 1.
   */
  private int queryCount;
  /**
   * Binders in the same order as the ? placeholders in sql. Each binder receives the index of the
   * last filled parameter, pre-increments it and returns the index it filled; a binder given 3
   * sets parameter 4 and returns 4.
   */
  private List<StatementBinder> bindValues;

    /**
     * The original command or top-level command.
     */
    private MongoCmd cmd;

    /**
     * Set only by setOutputCollection or setMergeCollection; while it is null, build() emits a
     * plain final select with no execution hooks.
     */
    OutputOptions outOptions = null;

    /**
     * True after a stats setter ran; build() then closes the "select DATA from (" wrapper that the
     * setter opened around the WITH chain.
     */
    private boolean isStatsPipeline = false;
    /**
     * Copied from the $collStats stage; when true, build() attaches a prepare hook that gathers
     * table statistics before the statement runs.
     */
    private boolean analyzeTable = false;
    /**
     * Percentage handed to gather_table_stats as estimate_percent; setCollStatsWithClause replaces
     * the default 100 with the stage's sample value.
     */
    private int sampleSize = 100;

    /**
     * When true, literals become ? placeholders with matching binders. When false,
     * appendBindVariable and appendStringBindVariable inline each value as hex-encoded OSON, so
     * the text carries the value itself.
     */
    private final boolean allowBinds;
    /**
     * Writes OSON bytes for inlined literals and is handed to the filter tree when it renders
     * predicates.
     */
    private static final OracleJsonFactory FACTORY = new OracleJsonFactory();

    /**
     * Hint from the $out or $merge stage, used by addIdentifiers for the select that fills in
     * missing _id values.
     */
    private BsonValue outHint = null;

  /**
   * True only while the newest subquery exposes the ID column, which only selectFromCollection
   * produces. Every appendEndQuery call overwrites it, so doIdRewrites permits _id rewrites just
   * for a $match that reads directly from a base table select.
   */
  private boolean prevHasId = false;

    /**
     * SQL text read once from a classpath resource and written verbatim at the start of an
     * $indexStats statement.
     */
    private static String INDEX_STATS_SQL;

    static {
        // Runs at class load; an IOException is rethrown unchecked, which makes class
        // initialization fail.
        try (InputStream in = MongoIndex.class.getClassLoader().getResourceAsStream("oracle/ml/index_stats.sql")) {
            INDEX_STATS_SQL = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch(IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builder whose literals are passed as bind variables.
     */
    public SQLStageBuilder(MongoSodaHandler handler, MongoCmd cmd) {
        this(handler, cmd, true);
    }

    /**
     * allowBinds false makes literals appear inline in the SQL text instead of as ? placeholders
     * with binders.
     */
    public SQLStageBuilder(MongoSodaHandler handler, MongoCmd cmd, boolean allowBinds) {
        this.queryCount = 0;
        this.bindValues = new ArrayList<>();
        this.sql = new StringBuilder();
        this.expressionTranslator = new MongoExpressionSqlTranslator();
        this.handler = handler;
        this.cmd = cmd;
        this.allowBinds = allowBinds;
    }

    /**
     * Returns the string builder that represents the query.
     */
    public StringBuilder getBuilder() {
        // Returns the live builder, not a copy, so appending to it changes the statement that
        // build() returns.
        return this.sql;
    }

    /**
     * Returns the list of bind variables.
     * @return List of bind variables.
     */
    public List<StatementBinder> getBindValues() {
        // The live list; build() hands this same list to the resulting MongoStageSQL.
        return this.bindValues;
    }

    /**
     * Returns the query count for the fragments in this builder.
     * @return The query count.
     */
    public int getQueryCount() {
        // Also the number of the newest subquery: 3 means the last one opened is Q3.
        return this.queryCount;
    }

    /**
     * Returns the built Mongo statement.
     * @return Built statement.
     */
    public MongoStageSQL build() throws MongoSodaException {

        // A statement needs at least one subquery to select from, so calling build() before any
        // starting stage is treated as a programming error.
        if (queryCount == 0) {
            throw new IllegalStateException();
        }

        // No $out or $merge: the statement ends with a select of DATA from the newest subquery, so
        // after three subqueries it appends select "DATA" from "Q3".
        if (outOptions == null) {
            sql.append("\nselect ");
            appendHint(cmd.getHint());
            appendId(JSON_COLUMN_NAME);
            sql.append(" from ");
            appendQueryNameAsId();
            MongoStageSQL stage = new MongoStageSQL();
            // The stats setters wrapped the WITH chain in select DATA from (, and this parenthesis
            // closes it; only $collStats with analyzeTable set asks for the statistics-gathering
            // hook.
            if (isStatsPipeline) {
                sql.append("\n)");
                if (analyzeTable) {
                    addCollStatsHandlers(stage);
                }
            }
            stage.setSQL(sql.toString());
            stage.setBindValues(bindValues);
            return stage;
        }
        // On 23.0 through 23.3 the output passes through one more subquery that assigns an _id to
        // documents lacking one, so the final select below reads that subquery.
        if (this.handler.getDbMajorVersion() == 23 && this.handler.getDbMinorVersion() <= 3) {
            this.addIdentifiers();
        }

        sql.append("\nselect ");
        appendHint(cmd.getHint());
        appendNewline(1);
        // Before 23 and on 23.2 the key column is written explicitly, taken from each document's
        // _id; this keeps the select list aligned with the column list that setOutputCollection
        // wrote.
        if (isNotMaterializedColumn(handler)) {
            sql.append("json_value(");
            appendId(JSON_COLUMN_NAME);
            sql.append(", '$._id'),");
            appendNewline(1);
        }
        appendId(JSON_COLUMN_NAME);

        // Non-null only when setMergeCollection created the options; it chooses between the insert
        // form and the merge form below.
        String mergeCollection = outOptions.getMergeCollection();

        // For inserts on 23.0 through 23.3 the select supplies two UTC timestamps and a GUID, one
        // value for each extra column named by setOutputCollection for those versions, so select
        // list and column list stay aligned.
        if (this.handler.getDbMajorVersion() == 23 && this.handler.getDbMinorVersion() <= 3 && mergeCollection == null) {
            sql.append(",");
            appendNewline(1);
            sql.append("sys_extract_utc(SYSTIMESTAMP),");
            appendNewline(1);
            sql.append("sys_extract_utc(SYSTIMESTAMP),");
            appendNewline(1);
            sql.append("sys_guid()");
        }

        appendNewline(0);
        sql.append("from ");
        appendQueryNameAsId();

        // The merge form needs the source closed and its ON and WHEN clauses appended after the
        // final select.
        if (mergeCollection != null) {
            this.setMergeOperations();
        }
        MongoStageSQL stage = new MongoStageSQL();
        stage.setSQL(sql.toString());
        stage.setBindValues(bindValues);

        // Inserts write into a temporary collection that the hooks create, then swap in or drop;
        // merges only need the target to exist.
        if (mergeCollection == null) {
            addOutputCollectionHandlers(stage);
        } else {
            addMergeCollectionHandlers(stage);
        }
        return stage;
    }
    /**
     * Sets the starting collection for the query.
     * Must be invoked as the first call, before any subsequent stage operations are invoked.
     * @param collection Starting collection.
     */
    public void setStartingCollection(String collection) throws MongoSodaException {
        // The starting collection must open the first subquery, because every later stage reads
        // from queryCount - 1.
        if (queryCount != 0) {
            throw new IllegalStateException();
        }
        this.selectFromCollection(collection, cmd.getHint());
    }

    /**
     * Opens a subquery with columns ID and DATA over the collection's table, switching the
     * handler's current collection as a side effect. If the collection does not exist, a zero-row
     * select stands in so later stages still parse, and false is returned.
     */
    private boolean selectFromCollection(String collection, BsonValue hint) throws MongoSodaException {
        appendBeginQuery(ID_COLUMN_NAME, JSON_COLUMN_NAME);
        // setCollection reports whether the collection exists; the table, content column and key
        // column names below come from the handler afterwards.
        boolean result = handler.setCollection(collection, null);
        if (result) {
            String table = handler.getDbObjectName();
            String column = handler.getContentColumnName();
            String idColumn = handler.getKeyColumnName();
            sql.append("select ");
            appendHint(hint);
            appendId(idColumn);
            sql.append(", ");
            appendId(column);
            sql.append(" from ");
            appendId(table);
        } else {
            // where 1=2 yields no rows while keeping the two columns that the subquery declaration
            // promises.
            sql.append("select 1, json{} from dual where 1=2");
        }
        // hasId true marks this subquery as exposing ID, which a directly following $match may use
        // to filter by key.
        appendEndQuery(false, true);

        return result;
    }

    /**
     * Sets index stats stage as pipeline operation.
     * @param stage The stage.
     * @param collName The source collection name.
     */
    public void setIndexStatsWithClause(MongoStageIndexStats stage, String collName) throws MongoSodaException {
        // The resource SQL comes before the outer wrapper; build() closes the wrapper because
        // isStatsPipeline is set here.
        this.isStatsPipeline = true;
        this.sql.append(INDEX_STATS_SQL);
        // A negative indent still writes the newline but no spaces.
        this.appendNewline(-1);
        this.sql.append("select DATA from (\n");
        this.appendBeginQuery();
        this.appendNewline(1);
        // Expands the JSON array returned for the collection into rows, one per element, each
        // row's DATA holding that element; the collection name is bound or inlined.
        this.sql.append("select DATA from json_table(json(getIndexStats(");
        this.appendStringBindVariable(collName);
        this.appendNewline(1);
        this.sql.append(")), '$[*]' columns(data json path '$'))");
        this.appendEndQuery(true);
    }

    /**
     * Sets collection stats stage as pipeline operation.
     * @param stage The stage.
     * @param collName The source collection name.
     */
    public void setCollStatsWithClause(MongoStageCollStats stage, String collName) throws MongoSodaException {

        // $collStats must open the pipeline, because its text begins with its own with keyword and
        // PL/SQL function declarations.
        if (this.queryCount != 0) {
            throw new MongoSodaException(MongoMessage.RR_NOT_FIRST_STAGE_IN_PIPELINE,
                PipelineStage.StageType.COLLSTATS.getName());
        }

        // Resolves the collection so the handler can report its schema and table name; a missing
        // collection is an error here rather than an empty result.
        boolean result = handler.setCollection(collName, null);

        if (!result) {
            throw new MongoSodaException(MongoMessage.RR_COLL_NOT_FOUND, collName);
        }

        String dbName = handler.getSchemaName();
        String objectName = handler.getDbObjectName();

        // These settings are read later by build() and by the prepare hook that gathers table
        // statistics.
        this.isStatsPipeline = true;
        this.analyzeTable = stage.getAnalyzeTable();
        this.sampleSize = stage.getSample();
        // Declares PL/SQL functions inside the WITH clause. applyScale floors value/scale, so
        // 10000 bytes at scale 1024 become 9; getNumber turns a missing key into 0 and getObject a
        // missing object into an empty one, keeping the arithmetic below from turning null.
        this.sql.append("with");
        this.appendNewline(1);
        this.sql.append("function applyScale(value number, scale number) return number");
        this.appendNewline(1);
        this.sql.append("is");
        this.appendNewline(1);
        this.sql.append("begin");
        this.appendNewline(2);
        this.sql.append("return floor(value/scale);");
        this.appendNewline(1);
        this.sql.append("end;");
        this.appendNewline(1);
        this.sql.append("function getNumber(obj json_object_t, key_name varchar2) return number");
        this.appendNewline(1);
        this.sql.append("is");
        this.appendNewline(1);
        this.sql.append("begin");
        this.appendNewline(2);
        this.sql.append("if (obj.get_number(key_name) is null) then");
        this.appendNewline(3);
        this.sql.append("return 0;");
        this.appendNewline(2);
        this.sql.append("end if;");
        this.appendNewline(2);
        this.sql.append("return obj.get_number(key_name);");
        this.appendNewline(1);
        this.sql.append("end;");
        this.appendNewline(1);
        this.sql.append("function getObject(obj json_object_t, key_name varchar2) return json_object_t");
        this.appendNewline(1);
        this.sql.append("is");
        this.appendNewline(1);
        this.sql.append("begin");
        this.appendNewline(2);
        this.sql.append("if (obj.get_object(key_name) is null) then");
        this.appendNewline(3);
        this.sql.append("return new json_object_t;");
        this.appendNewline(2);
        this.sql.append("end if;");
        this.appendNewline(2);
        this.sql.append("return obj.get_object(key_name);");
        this.appendNewline(1);
        this.sql.append("end;");
        this.appendNewline(1);
        // getStorageStatistics reads the collection statistics, derives the size fields, then
        // loops over the table's indexes to fill indexSizes and the totals, returning the whole
        // object as text.
        this.sql.append("function getStorageStatistics(coll_name varchar2, schema_name varchar2, object_name varchar2, scale number) return varchar2");
        this.appendNewline(1);
        this.sql.append("is");
        this.appendNewline(2);
        this.sql.append("stmt             varchar2(4000);");
        this.appendNewline(2);
        this.sql.append("idx_name         varchar2(4000);");
        this.appendNewline(2);
        this.sql.append("statistics       varchar2(4000);");
        this.appendNewline(2);
        this.sql.append("prefix           varchar2(4000);");
        this.appendNewline(2);
        this.sql.append("idx_ml_name      varchar2(4000);");
        this.appendNewline(2);
        this.sql.append("coll_stats       json_object_t;");
        this.appendNewline(2);
        this.sql.append("idx_stats        json_object_t;");
        this.appendNewline(2);
        this.sql.append("idx_sizes        json_object_t := new json_object_t;");
        this.appendNewline(2);
        this.sql.append("stats            json_object_t := new json_object_t;");
        this.appendNewline(2);
        this.sql.append("table_used_size  number;");
        this.appendNewline(2);
        this.sql.append("lob_used_size    number;");
        this.appendNewline(2);
        this.sql.append("table_empty      number;");
        this.appendNewline(2);
        this.sql.append("lob_empty        number;");
        this.appendNewline(2);
        this.sql.append("block_size       number;");

        this.appendNewline(2);
        this.sql.append("idx_size         number;");
        this.appendNewline(2);
        this.sql.append("idx_count        number := 0;");
        this.appendNewline(2);
        this.sql.append("idx_tot_size     number := 0;");
        this.appendNewline(2);
        this.sql.append("idx_cur          sys_refcursor;");
        this.appendNewline(1);
        this.sql.append("begin");
        this.appendNewline(2);
        // Collection statistics arrive as JSON text and are parsed before reading the table and
        // LOB block figures; missing sections count as zero through getObject and getNumber.
        this.sql.append("dbms_soda_admin.get_collection_statistics(coll_name, false, statistics);");
        this.appendNewline(2);
        this.sql.append("coll_stats := json_object_t.parse(statistics);");
        this.appendNewline(2);
        this.sql.append("table_used_size := getNumber(getObject(coll_stats,'tableBlocks'), 'usedSize');");
        this.appendNewline(2);
        this.sql.append("lob_used_size := getNumber(getObject(coll_stats,'lobBlocks'), 'usedSize');");
        this.appendNewline(2);
        this.sql.append("table_empty := getNumber(getObject(coll_stats,'tableBlocks'), 'empty');");
        this.appendNewline(2);
        this.sql.append("lob_empty := getNumber(getObject(coll_stats,'lobBlocks'), 'empty');");
        this.appendNewline(2);
        this.sql.append("block_size := getNumber(coll_stats, 'blockSize');");

        this.appendNewline(2);
        // size and storageSize both report used table plus LOB bytes, each divided by scale and
        // floored.
        this.sql.append("stats.put('size',  applyScale(table_used_size + lob_used_size, scale));");
        this.appendNewline(2);
        this.sql.append("stats.put('count', getNumber(coll_stats, 'numRows'));");
        this.appendNewline(2);
        this.sql.append("stats.put('avgObjSize', getNumber(coll_stats, 'avgRowLen'));");
        this.appendNewline(2);
        this.sql.append("stats.put('storageSize',  applyScale(table_used_size + lob_used_size, scale));");
        this.appendNewline(2);
        // Free space is counted in empty blocks and converted to bytes by multiplying by the block
        // size before scaling.
        this.sql.append("stats.put('freeStorageSize',  applyScale((table_empty + lob_empty)*block_size,scale));");
        this.appendNewline(2);
        this.sql.append("stats.put('capped', false);");
        this.appendNewline(2);
        // The index query's :1 and :2 are filled by the open-for-using clause from the function's
        // own arguments, not from bindValues.
        this.sql.append("stmt := 'select \"INDEX_NAME\" from \"ALL_INDEXES\" where \"TABLE_OWNER\" = :1 and \"TABLE_NAME\" = :2';");
        this.appendNewline(2);
        this.sql.append("open idx_cur for stmt using schema_name, object_name;");
        this.appendNewline(2);
        this.sql.append("loop");
        this.appendNewline(3);
        this.sql.append("fetch idx_cur into idx_name;");
        this.appendNewline(3);
        this.sql.append("exit when idx_cur%NOTFOUND;");
        this.appendNewline(3);
        this.sql.append("idx_count := idx_count + 1;");
        this.appendNewline(3);

        this.sql.append("dbms_soda_admin.get_index_statistics(coll_name, idx_name ,false, statistics);");
        this.appendNewline(3);
        this.sql.append("idx_stats := json_object_t.parse(statistics);");
        this.appendNewline(3);
        this.sql.append("idx_size := getNumber(idx_stats.get_object('indexBlocks'), 'usedSize');");
        this.appendNewline(3);
        // Index names carrying the prefix $ora:<collection>. are reported without it; for
        // collection orders, $ora:orders.byDate becomes byDate.
        this.sql.append("prefix := '$ora:' || coll_name || '.';");
        this.appendNewline(3);
        this.sql.append("idx_ml_name := idx_stats.get_string('name');");
        this.appendNewline(3);
        this.sql.append("if idx_ml_name like prefix || '%' then");
        this.appendNewline(4);
        this.sql.append("idx_ml_name := substr(idx_ml_name, length(prefix) + 1);");
        this.appendNewline(3);
        this.sql.append("end if;");
        this.appendNewline(3);
        this.sql.append("idx_sizes.put(idx_ml_name, applyScale(idx_size, scale));");
        this.appendNewline(3);
        this.sql.append("idx_tot_size := idx_tot_size + idx_size;");

        this.appendNewline(2);
        this.sql.append("end loop;");
        this.appendNewline(2);
        // The cursor is closed once the loop has ended.
        this.sql.append("if (idx_cur%isopen) then");
        this.appendNewline(3);
        this.sql.append("close idx_cur;");
        this.appendNewline(2);
        this.sql.append("end if;");

        this.appendNewline(2);
        this.sql.append("stats.put('nindexes',  idx_count);");
        this.appendNewline(2);
        this.sql.append("stats.put('indexBuilds',  new json_array_t);");
        this.appendNewline(2);
        this.sql.append("stats.put('totalIndexSize',  applyScale(idx_tot_size, scale));");
        this.appendNewline(2);
        this.sql.append("stats.put('indexSizes',  idx_sizes);");
        this.appendNewline(2);
        // totalSize adds index bytes to table and LOB bytes before one scale step, so it can
        // exceed storageSize plus totalIndexSize by at most one unit.
        this.sql.append("stats.put('totalSize',  applyScale(table_used_size + lob_used_size + idx_tot_size,scale));");
        this.appendNewline(2);
        this.sql.append("stats.put('scaleFactor', scale);");
        this.appendNewline(2);

        this.sql.append("return stats.to_string;");
        this.appendNewline(1);
        this.sql.append("end;");

        // Opens the wrapper select around the WITH chain that builds the single result document;
        // build() adds the closing parenthesis.
        this.appendNewline(-1);
        this.sql.append("select DATA from (\n");
        this.appendBeginQuery();
        this.appendNewline(1);
        this.sql.append("select json{");
        this.appendNewline(2);
        this.sql.append("'ns' value ");
        // The namespace is the schema name and the collection name joined with a dot; the result
        // is bound or inlined as one string.
        this.appendStringBindVariable(dbName + "." + collName);
        this.sql.append(",");
        this.appendNewline(2);
        this.sql.append("'localTime' value SYSTIMESTAMP");

        // Storage statistics are computed only on request; the scale is written into the SQL as a
        // literal number while the three names are bound.
        if (stage.isStorageStatsRequired()) {
            this.sql.append(",");
            this.appendNewline(2);
            this.sql.append("'storageStats' value json(getStorageStatistics(");
            this.appendStringBindVariable(collName);
            this.sql.append(",");
            this.appendStringBindVariable(dbName);
            this.sql.append(",");
            this.appendStringBindVariable(objectName);
            this.sql.append(",").append(stage.getScale()).append("))");
        }

        this.appendNewline(1);
        this.sql.append("} from dual");
        this.appendEndQuery(true);
    }

    /**
     * Sets the external collection as the next collection in the chain.
     * @param stage The 'external' stage.
     */
    public void setExternalCollection(MongoStageExternal stage) throws MongoSodaException {
        // $external must be first because it supplies the rows itself instead of reading a
        // collection.
        if (this.queryCount != 0) {
            throw new MongoSodaException(MongoMessage.RR_NOT_FIRST_STAGE_IN_PIPELINE,
                PipelineStage.StageType.EXTERNAL.getName());
        }

        BsonString directory = stage.getDirectory();
        BsonString cred = stage.getCredential();
        BsonString path = stage.getPath();
        BsonString location = stage.getLocation();
        // The subquery is closed by the final parenthesis written at the end rather than by
        // appendEndQuery.
        this.appendBeginQuery();
        this.appendNewline(1);

        // The external table is declared inline with a single JSON column, data, read by the
        // ORACLE_BIGDATA access driver in jsondoc format.
        this.sql.append("select DATA from external(");
        this.appendNewline(2);
        this.sql.append("(data json)");
        this.appendNewline(2);
        this.sql.append("type ORACLE_BIGDATA");
        this.appendNewline(2);
        this.sql.append("access parameters (");
        this.appendNewline(3);
        this.sql.append("com.oracle.bigdata.fileformat = jsondoc");

        // The credential name is written as a double-quoted identifier, which throws unless every
        // character lies in the accepted range.
        if (cred != null) {
            this.appendNewline(3);
            this.sql.append("com.oracle.bigdata.credential.name = ");
            this.appendDoubleQuotedIdentifier(cred.getValue());
        }

        // The JSON path inside the files is a single-quoted literal with embedded quotes doubled.
        if (path != null) {
            this.appendNewline(3);
            this.sql.append("com.oracle.bigdata.json.path = ");
            this.appendSingleQuotedString(path.getValue());
        }

        this.appendNewline(2);
        this.sql.append(")");
        this.appendNewline(3);
        this.sql.append("location(");
        // With a directory, the location is written inline as "directory":'file'; without one, the
        // whole location string is bound or inlined as OSON.
        if (directory != null) {
            this.appendDoubleQuotedIdentifier(directory.getValue());
            this.sql.append(":");
            this.appendSingleQuotedString(location.getValue());
        } else {
            this.appendStringBindVariable(location.getValue());
        }

        this.sql.append(")");
        this.appendNewline(2);
        this.sql.append(")");
        this.appendNewline(1);
        this.sql.append(")");
    }

    /**
     * Sets the 'documents' collection as the starting collection for the pipeline.
     * @param docsStage The 'documents' stage.
     */
    public void setDocumentsCollection(MongoStageDocuments docsStage) throws MongoSodaException {
        // Use shortcut method and pass false.
        this.setDocumentsCollection(docsStage, false);
    }

    /**
     * Sets the 'documents' collection as the starting collection for the pipeline.
     * @param docsStage The 'documents' stage.
     * @param isUnionWithPipeline Flag to indicate if pseudo documents collection is called from {union} with pipeline.
     */
    public void setDocumentsCollection(MongoStageDocuments docsStage, boolean isUnionWithPipeline) throws MongoSodaException {
        // Only the first stage may be $documents, except when addStageUnionWith uses it to seed
        // its sub-pipeline.
        if (this.queryCount != 0 && !isUnionWithPipeline) {
            throw new MongoSodaException(MongoMessage.RR_NOT_FIRST_STAGE_IN_PIPELINE,
                PipelineStage.StageType.DOCUMENTS.getName());
        }

        this.appendBeginQuery();
        this.appendNewline(1);
        this.sql.append("select DATA");
        this.appendNewline(1);
        this.sql.append("from json_table(");
        this.appendNewline(2);
        this.sql.append("treat(");

        // isDocumentsExpr makes the translator start from json{} instead of DATA, since there is
        // no input row; treat as json(array) demands an array, and json_table then yields one row
        // per element.
        MongoExpression expression = docsStage.expression;
        AddStageResult result = this.appendExpression(expression, 3, true);
        if(!result.success()) {
            // Throws rather than returning a failure, because this setter returns nothing to
            // report it through.
            throw new MongoSodaException(result.getFailureReason());
        }

        this.appendNewline(2);
        this.sql.append(" as json(array)),");
        this.appendNewline(2);
        this.sql.append("'$[*]' columns(data json path '$'))");
        this.appendNewline(1);
        this.sql.append(")");
    }

    /**
     * Sets output collection as the next stage in the pipeline.
     * @param stage The 'out' stage.
     */
    public void setOutputCollection(MongoStageOut stage) throws MongoSodaException {

        // Verify the database.
        String db = stage.getDatabase();
        // The database, if named, must be the current account; the session must not be in a
        // transaction; and a target collection is required.
        String outputCollection = stage.getCollection();
        if (db != null && !db.equals(handler.getAccountName())) {
            throw new MongoSodaException(MongoMessage.PSH_BAD_OUT2.get(PipelineStage.StageType.OUT.getName(),
                handler.getAccountName()));
        }

        // Verify if transaction is active
        if(cmd.getMongoContext().isInTransaction()) {
            throw new MongoSodaException(MongoMessage.PSH_BAD_OUT3.get(PipelineStage.StageType.OUT.getName()));
        }

        // The output collection must be given.
        if (outputCollection == null) {
            throw new MongoSodaException(MongoMessage.PSH_BAD_OUT4.get());
        }

        // Keep the hint of the 'out' stage.
        outHint = stage.getHint();

        // Generate a randomized input/temp collection name.
        String temporaryOutputCollection = "TMP_" + ByteArray.rawToHex(HASHER.get().getRandom());

        // Append the insert-select stub.
        this.sql.append("insert into ");
        // The insert header lands at the current end of sql, so it has to be written before the
        // first subquery for the text to read insert into ... with ... select. The temporary name
        // is TMP_ followed by the hex of random bytes; the hooks create it, then swap it in or
        // drop it.
        appendId(temporaryOutputCollection);

        // Set the temporary name in the stage
        this.outOptions = new OutputOptions(stage, temporaryOutputCollection);

        // For a default native collection, no column list is generated.
        if (!this.isDefaultNativeCollection()) {
            // From 23.4 on, the select supplies only DATA and no column list is written; older
            // collections name their columns in the same order that build() writes the select
            // list.
            this.sql.append(" (");
            // The key column is listed only when it is not materialized.
            if (isNotMaterializedColumn(this.handler)) {
                appendId(MongoSodaHandler.DEFAULT_KEY_COLUMN);
                this.sql.append(", ");
            }

            appendId(MongoSodaHandler.DEFAULT_CONTENT_COLUMN);
            // 23.0 through 23.3 also fill the created, modified and version columns, matching the
            // two timestamps and the GUID that build() selects.
            if (this.handler.getDbMajorVersion() == 23 && this.handler.getDbMinorVersion() <= 3) {
                this.sql.append(", ");
                appendId(MongoSodaHandler.DEFAULT_CREATED_COLUMN);
                this.sql.append(", ");
                appendId(MongoSodaHandler.DEFAULT_MODIFIED_COLUMN);
                this.sql.append(", ");
                appendId(MongoSodaHandler.DEFAULT_VERSION_COLUMN);
            }
            this.sql.append(")");
        }

        // The newline separates the insert header from the WITH chain that follows.
        this.sql.append("\n");
    }

    /**
     * True for 23.4 and for any later major version; 23.3 gives false, 23.4 gives true.
     */
    private boolean isDefaultNativeCollection() {
        return this.handler.getDbMajorVersion() > 23 ||
            (this.handler.getDbMajorVersion() == 23 && this.handler.getDbMinorVersion() > 3);
    }

    // Adds handlers for collection stats
    private void addCollStatsHandlers(MongoStageSQL stage) {
        // Runs before the statement executes, gathering optimizer statistics on the table of the
        // collection the executing stage's handler points at.
        stage.setOnPrepare(new MongoStageSQL.ExecutionHook() {
            @Override
            public void execute(MongoStageSQL stage) throws MongoSodaException {
                // Gather statistics on the table of the stage's collection.
                MongoSodaHandler handler = stage.getHandler();
                String collName = handler.getCollection();
                String schemaName = handler.getSchemaName();
                String tableName = handler.getDbObjectName();
                Connection con = handler.getConnection();

                analyzeTable(collName, schemaName, tableName, con);
            }

            // Gathers table statistics, sampling the configured percentage of rows.
            private void analyzeTable(String collName, String schema, String tableName, Connection con) throws MongoSodaException {
                // Anonymous block with three binds: owner, table name and sample percentage. The
                // table name is wrapped in double quotes so its case is kept as stored.
                String gatherStats =
                    "declare\n" +
                    "  stats         clob;\n" +
                    "  db_name       clob;\n" +
                    "  table_name    clob;\n" +
                    "  samp_num      number;\n" +
                    "begin\n" +
                    "  db_name := ?;\n" +
                    "  table_name := ?;\n" +
                    "  samp_num := ?;\n" +
                    "  dbms_stats.gather_table_stats(ownname => db_name, tabname => '\"' || table_name || '\"', estimate_percent => samp_num );\n" +
                    "end;";

                // try-with-resources closes the callable statement whether the call succeeds or
                // fails.
                try (CallableStatement stmt = con.prepareCall(gatherStats)) {
                    stmt.setNString(1, schema);
                    stmt.setNString(2, tableName);
                    // sampleSize is read from the builder when the hook runs, so it holds the
                    // value the $collStats stage set.
                    stmt.setInt(3, sampleSize);

                    stmt.execute();
                } catch (SQLException e) {
                    // SQL failures are converted to the command's own exception type.
                    throw MongoSodaException.fromSqlException(e);
                }
            }
        });
    }

  /**
   * Writes merge into <target> target using ( ahead of the WITH chain; setMergeOperations, called
   * from build(), closes the source and adds the ON and WHEN clauses. The same checks as for $out
   * apply first.
   */
  public void setMergeCollection(MongoStageMerge stage, String collName) throws MongoSodaException {
    String db = stage.getDatabase();
    String mergeCollection = stage.getCollection();
    if (db != null && !db.equals(handler.getAccountName())) {
      throw new MongoSodaException(MongoMessage.PSH_BAD_OUT2.get("$merge",handler.getAccountName()));
    }
    else if (cmd.getMongoContext().isInTransaction()) {
      throw new MongoSodaException(MongoMessage.PSH_BAD_OUT3.get("$merge"));
    }
    else if (mergeCollection == null) {
      throw new MongoSodaException(MongoMessage.PSH_BAD_OUT4.get());
    }
    // If a source collection name is given but does not exist, nothing is written and outOptions
    // stays null, so build() later emits a plain select.
    boolean result = handler.setCollection(collName, null);
    if (!result && collName != null) {
      return;
    }
    outOptions = new OutputOptions(stage);   

    // The target is resolved next: a missing target is named directly and created by the prepare
    // hook, an existing native collection contributes its table name, and any other existing
    // collection is rejected.
    result = handler.setCollection(mergeCollection, null);
    String table;
    if (!result) {
      table = mergeCollection;
    }
      else if (handler.isCollectionNative()) {
      table = handler.getDbObjectName();
    }
    else {
      throw new MongoSodaException(MongoMessage.RR_INVALID_MERGE_COLL, mergeCollection);
    }

    outHint = stage.getHint();
    // Stages added after this write the WITH chain inside the open parenthesis.
    sql.append("merge into ");
    appendId(table);
    sql.append(" target using (");
    appendNewline(-1);
    // Restores the source as the handler's current collection so the stages that follow resolve
    // against it.
    handler.setCollection(collName, null);
  }

  /**
   * Called by build() after the final select, with the merge header already written by
   * setMergeCollection.
   */
  public void setMergeOperations() throws MongoSodaException{
    String mergeCollection = outOptions.getMergeCollection();
    MongoStageMerge.WhenMatchType whenMatchedMergeOption = outOptions.getWhenMatchedMergeOption();
    MongoStageMerge.WhenNotMatchType whenNotMatchedMergeOption = outOptions.getWhenNotMatchedMergeOption();
    // Switches the handler to the target collection, which is also what the prepare and error
    // hooks use.
    handler.setCollection(mergeCollection, null);
    String column = JSON_COLUMN_NAME;
    String idColumn = RESID_COLUMN_NAME;
    // Rows match when the target key column equals the source document's _id in raw comparable
    // form.
    sql.append(") source");
    appendNewline(-1);
    sql.append("on (target.");
    appendId(idColumn);
    sql.append(" = HEXTORAW((json_value(source.");
    appendId(JSON_COLUMN_NAME);
    sql.append(", '$._id' returning any ora_rawcompare))))");
    appendNewline(-1);
    // KEEPEXISTING omits the matched clause entirely, so existing target rows stay untouched.
    if (whenMatchedMergeOption != MongoStageMerge.WhenMatchType.KEEPEXISTING) {
      sql.append("when matched then");
      appendNewline(1);
      sql.append("update");
      appendNewline(2);
      sql.append("set ");
      appendNewline(2);
      sql.append("target.");
      appendId(column);
      sql.append(" = ");
      // MERGE patches the target document with the source document, passed into json_transform as
      // b0.
      if (whenMatchedMergeOption == MongoStageMerge.WhenMatchType.MERGE) {
        sql.append("json_transform(");
        sql.append("target.");
        appendId(column);
        sql.append(", merge '$' = path '$b0' passing ");
        sql.append("source.");
        appendId(JSON_COLUMN_NAME);
        sql.append(" as \"b0\")");
      }
      else if (whenMatchedMergeOption == MongoStageMerge.WhenMatchType.REPLACE) {
        // REPLACE overwrites the target document with the source document.
        sql.append("source.");
        appendId(JSON_COLUMN_NAME);
      } 
      else if (whenMatchedMergeOption == MongoStageMerge.WhenMatchType.FAIL) {
        // FAIL uses a check that can never hold, so any matched row aborts the whole statement
        // with the given message.
        sql.append("json_transform(json('{}'), check '\"1\" in (\"2\")' else 'Error: Found an existing document')");
      }
      appendNewline(-1);
    }
    // DISCARD omits the insert clause, so source rows without a match are dropped.
    if (whenNotMatchedMergeOption != MongoStageMerge.WhenNotMatchType.DISCARD) {
      sql.append("when not matched then");
      appendNewline(1);
      sql.append("insert (");
      appendNewline(2);
      sql.append("target.");
      appendId(column);
      appendNewline(1);
      sql.append(")");
      appendNewline(1);
      sql.append("values (");
      appendNewline(2);
      // INSERT adds the source document; FAIL again relies on an always-false check to abort on
      // the first unmatched row.
      if (whenNotMatchedMergeOption == MongoStageMerge.WhenNotMatchType.INSERT) {
        sql.append("source.");
        appendId(JSON_COLUMN_NAME);
      } 
      else if (whenNotMatchedMergeOption == MongoStageMerge.WhenNotMatchType.FAIL) {
        sql.append("json_transform(json('{}'), check '\"1\" in (\"2\")' else 'Error: Could not find a document in target collection')");
      }
      appendNewline(1);
      sql.append(")"); 
    }
  }

  private void addMergeCollectionHandlers(MongoStageSQL stage) {
    // Before execution the target collection is created if it does not exist yet.
    stage.setOnPrepare(new MongoStageSQL.ExecutionHook() {
      @Override
      public void execute(MongoStageSQL stage) throws MongoSodaException {
        String mergeCollection = outOptions.getMergeCollection();
        MongoSodaHandler handler = stage.getHandler();
        boolean result = handler.setCollection(mergeCollection, "$sql");
        if (! result) {
          handler.createCollection(mergeCollection, null); 
        }
      }
    });

    // After a failure the handler is pointed back at the target collection.
    stage.setOnError(new MongoStageSQL.ExecutionHook() {
      @Override
      public void execute(MongoStageSQL stage) throws MongoSodaException {
        String mergeCollection = outOptions.getMergeCollection();
        MongoSodaHandler handler = stage.getHandler();
        handler.setCollection(mergeCollection, "$sql");
      }
    });
  }

  private void addOutputCollectionHandlers(MongoStageSQL stage) {
    // Creates the temporary collection that the insert writes into, so it exists when the
    // statement runs.
    stage.setOnPrepare(new MongoStageSQL.ExecutionHook() {
      @Override
      public void execute(MongoStageSQL stage) throws MongoSodaException {
        MongoSodaHandler handler = stage.getHandler();
        String temporaryOutputCollection = outOptions.getTemporaryOutputCollection();
        // Points the handler at the temporary name before creating it.
        handler.setCollection(temporaryOutputCollection, "$sql");
        handler.createCollection(temporaryOutputCollection, null);
      }
    });

    // After success, any existing output collection is dropped and the temporary table is put in
    // place under the output collection's table name.
    stage.setOnSuccess(new MongoStageSQL.ExecutionHook() {
      @Override
      public void execute(MongoStageSQL stage) throws MongoSodaException {
        MongoSodaHandler handler = stage.getHandler();
        String temporaryOutputCollection = outOptions.getTemporaryOutputCollection();
        String outputCollection = outOptions.getOutputCollection();
        // setCollection reports whether the output collection exists, and only then is it dropped.
        if (handler.setCollection(outputCollection, "$sql")) {
        // Drop the current output collection if one exists
        handler.dropCollection(outputCollection);
        }

        Connection con = handler.getConnection();

        // From 23.4 on, the output collection is created only to learn its table name, dropped
        // again, and the temporary table renamed to that name.
        if (isDefaultNativeCollection())  {
          handler.createCollection(outputCollection,null); // native collection
          String targetTableName = handler.getDbObjectName();
          handler.dropCollection(outputCollection);
          renameTable(temporaryOutputCollection,targetTableName,con);
        }
        else
        {
          // Older versions trade names through a third name: with temp TMP_ab and output table
          // ORDERS, ORDERS becomes TMP_ab_, TMP_ab becomes ORDERS, TMP_ab_ becomes TMP_ab, and
          // that now-empty table is dropped through the temporary collection.
          handler.createCollection(outputCollection, null);
          String targetTableName = handler.getDbObjectName();
          renameTable(targetTableName,temporaryOutputCollection+"_",con); // move outputCollection out of the way!
          renameTable(temporaryOutputCollection,targetTableName,con); // move generated collection to output collection
          renameTable(temporaryOutputCollection+"_", temporaryOutputCollection, con); // move old target collection to generated table
          handler.setCollection(temporaryOutputCollection,"$sql");
          handler.dropCollection(temporaryOutputCollection); // drop old (now generated) temp 
        }
        
      }
      // Both names pass the quoted-identifier check before the rename runs; a failed check throws
      // with its reason.
      private void renameTable(String t1, String t2, Connection con) throws MongoSodaException {
        StringBuilder builder = new StringBuilder();
        builder.append("rename ");
        AddStageResult result = appendId(t1, builder);
        if (!result.success()) {
          throw new MongoSodaException(result.reason);
        }
        builder.append(" to ");
        result = appendId(t2, builder);
        if (!result.success()) {
          throw new MongoSodaException(result.reason);
        }

        // The rename runs on the handler's connection; the statement is closed by
        // try-with-resources.
        try (Statement stmt = con.createStatement()) {
          stmt.execute(builder.toString());
        } catch (SQLException e) {
          throw MongoSodaException.fromSqlException(e);
        }
      }
    });

    // On failure the temporary collection is dropped so no partial output remains.
    stage.setOnError(new MongoStageSQL.ExecutionHook() {
      @Override
      public void execute(MongoStageSQL stage) throws MongoSodaException {
        MongoSodaHandler handler = stage.getHandler();
        String temporaryOutputCollection = outOptions.getTemporaryOutputCollection();
        handler.setCollection(temporaryOutputCollection, "$sql");
        handler.dropCollection(temporaryOutputCollection);
      }
    });
  }

  /**
   * Chains the stage onto the newest subquery.
   */
  public AddStageResult addStage(PipelineStage stage) throws MongoSodaException {
    return addStage(stage, queryCount);
  }

  /**
   * queryRef picks the subquery the stage reads, which lets $facet branches share one input. Text
   * length, query count and binder count are recorded first so that a failure result removes the
   * partial stage; an exception skips this rollback.
   */
  public AddStageResult addStage(PipelineStage stage, int queryRef) throws MongoSodaException {
    int position = sql.length();
    int queryCount = this.queryCount;
    int bindValues = this.bindValues.size();
    AddStageResult result = addStageInternal(stage, queryRef);
    if (!result.success()) {
      // Something happened. Rollback all changes
      sql.setLength(position);
      // Restoring queryCount also frees the subquery numbers the failed stage took, so the next
      // stage reuses them.
      this.queryCount = queryCount;
      while (this.bindValues.size() > bindValues) {
        this.bindValues.remove(this.bindValues.size() - 1);
      }
    }
    return result;
  }

  /**
   * Wraps the newest subquery in one more that gives each document lacking _id a hex identifier
   * built from the current time and GUID digits; ignore on existing leaves any present _id alone.
   */
  private void addIdentifiers() throws MongoSodaException {
    appendBeginQuery();
    appendNewline(1);
    sql.append("select ");
    appendHint (outHint);
    sql.append("json_transform(");
    appendId(JSON_COLUMN_NAME);
    sql.append(", set '$._id' = ");
    appendNewline(2);
    sql.append("json_scalar(");
    appendNewline(3);
    sql.append("ltrim("); 
    appendNewline(4);
    sql.append("to_char(");
    appendNewline(5);
    // Whole seconds since the Unix epoch in UTC, reduced modulo 2^32 so the value fits the
    // eight-digit hex mask of to_char; ltrim removes the leading spaces.
    sql.append("mod(");
    appendNewline(6);
    sql.append("floor(");
    appendNewline(7);
    sql.append("(");
    sql.append("to_date(to_char(sys_extract_utc(systimestamp), 'YYYY-MM-DD\"T\"HH24:MI:SS'),'YYYY-MM-DD\"T\"HH24:MI:SS') - to_date('1970-01-01','YYYY-MM-DD')");
    sql.append(")"); 
    sql.append("*24*60*60");
    appendNewline(6);
    sql.append(")");
    sql.append(",power(2,32)");
    appendNewline(5);
    sql.append(")");
    sql.append(",'xxxxxxxx'"); 
    appendNewline(4);
    sql.append(")");
    sql.append(",' '");
    appendNewline(3);
    sql.append(") || ");
    appendNewline(3);
    // Sixteen lowercase hex characters follow, taken from three separate sys_guid() calls: six
    // from position 27, four from 13 and six from 7.
    sql.append("lower("); 
    appendNewline(4);
    sql.append("substr(rawtohex(sys_guid()),32-5) ||"); 
    appendNewline(4);
    sql.append("substr(rawtohex(sys_guid()),13,4) ||");
    appendNewline(4);
    sql.append("substr(rawtohex(sys_guid()),7,6)"); 
    appendNewline(3);
    sql.append(")"); 
    appendNewline(2);
    sql.append(" as id) ignore on existing");
    appendNewline(1);
    sql.append("type(strict))");
    // Reads the previous subquery, the end of the pipeline.
    appendFromClause(1);
    appendEndQuery(true);
  }

  private AddStageResult success() {
    return SUCCESS;
  }

  /**
   * A new result per failure, so each carries its own reason.
   */
  private AddStageResult failure(String reason) {
    return new AddStageResult(false, reason);
  }

  /**
   * Dispatches by stage type. $project, $addFields and $unset share one method, told apart by the
   * projection's mode; $facet ignores queryRef because each branch is anchored to the query
   * current when it starts. Unsupported types return a failure that addStage rolls back.
   */
  private AddStageResult addStageInternal(PipelineStage stage, int queryRef) throws MongoSodaException {
    PipelineStage.StageType type = stage.getStageType();
    switch (stage.getStageType()) {
      case COUNT:
        return addStageCount((MongoStageCount) stage, queryRef);
      case LIMIT:
        return addStageLimit((MongoStageLimit) stage, queryRef);
      case GROUP:
        return addStageGroup((MongoStageGroup) stage, queryRef);
      case SKIP:
        return addStageSkip((MongoStageSkip) stage, queryRef);
      case MATCH:
        return addStageMatch((MongoStageMatch) stage, queryRef);
      case SORT:
        return addStageSort((MongoStageSort) stage, queryRef);
      case PROJECT:
      case ADD_FIELDS:
      case UNSET:
        return addStageProject((MongoStageProject) stage, queryRef);
      case LOOKUP:
        return addStageLookup((MongoStageLookup) stage, queryRef);
      case REPLACE_ROOT:
        return addStageReplaceRoot((MongoStageReplaceRoot) stage, queryRef);
      case UNWIND:
        return addStageUnwind((MongoStageUnwind) stage, queryRef);
      case FACET:
        return addStageFacet((MongoStageFacet) stage);
      case UNIONWITH:
        return addStageUnionWith((MongoStageUnionWith) stage, queryRef);
      case BUCKET:
        return addStageBucket((MongoStageBucket) stage, queryRef);
      case SAMPLE:
        return addStageSample((MongoStageSample) stage, queryRef);
      case SQL:
        return addStageSql((MongoStageSQL) stage, queryRef);
      default:
        return failure(MongoMessage.PSH_STAGE_NOT_SUPPORT.get(type.getName()));
    }
  }

  /**
   * Inlines a caller-supplied SQL query as the next subquery.
   */
  private AddStageResult addStageSql(MongoStageSQL stage, int queryRef) throws MongoSodaException {
    // Batch stages carry several binder lists and are refused, because only one list can be merged
    // here.
    if (stage.isBatch()) {
      throw new MongoSodaException("Stage may not use batching");
    }

    // <queryref> as select <json_data_column>
    if (queryCount > 0) {
      // When stages precede, their output is first exposed under a named subquery, INPUT by
      // default, that the raw SQL may select from; the name must contain no double quote or NUL.
      String inputName = stage.getInputName();
      if (inputName == null) {
        inputName = "INPUT";
      }
      AddStageResult valid = validateSqlQuotedIdentifier(inputName);
      if (!valid.success()) {
        return valid;
      }
      // A named subquery still takes a number: after Q2 the input uses 3, so the raw SQL becomes
      // Q4 and later stages read Q4.
      appendBeginQueryName(inputName, JSON_COLUMN_NAME);
      appendSelectFrom(1, null, queryRef);
      appendEndQuery(true);
    }
    
    // (*queryref*) select ...
    appendBeginQuery();
    // The raw SQL is inserted as is and must yield one column, which the declaration names DATA.
    sql.append(stage.getSql());
    appendEndQuery(true);

    // Its binders are appended after those of earlier stages, so its placeholders must appear in
    // the order of the list.
    List<List<StatementBinder>> binders = stage.getBindValues();
    // Not batch, so only the first binder list is used
    if (binders != null)
      bindValues.addAll(binders.get(0));

    return success();
  }

  /**
   * Produces one document {field: n} from the input; the field name is bound.
   */
  private AddStageResult addStageCount(MongoStageCount stage, int queryRef) throws MongoSodaException {
    appendBeginQuery();
    sql.append("select ");
    appendHint(stage.getHint());
    sql.append("json { ");
      appendStringBindVariable(stage.getField());
      sql.append(" value count(*) ");
    sql.append("}");
    sql.append(" ");
      appendFromClause(-1, queryRef);
    // With no input rows, the having clause yields no row at all instead of a zero count.
    sql.append(" having count(*) > 0"); // mongo doesnt return when count == 0
    appendEndQuery(false);

    return success();
  }

  /**
   * The handler turns the stage hint into Oracle hint text; null means nothing is written.
   */
  private void appendHint(BsonValue hint) throws MongoSodaException
  {
    String hintStr = handler.getOracleHint(hint);
    if(hintStr == null)
      return;
    sql.append(" /*+ ").append(hintStr).append(" */ ");
  }

  /**
   * The limit is written as a literal number; 5 gives fetch first 5 rows only.
   */
  private AddStageResult addStageLimit(MongoStageLimit stage, int queryRef) throws MongoSodaException {
    appendBeginQuery();
    appendSelectFrom(1, stage.getHint(), queryRef);
    long limit = stage.getLimit();
    sql.append(" fetch first " + Long.toString(limit) + " rows only");
    appendEndQuery(true);
    return success();
  }

  /**
   * The skip count is written as a literal; 10 gives offset 10 rows.
   */
  private AddStageResult addStageSkip(MongoStageSkip stage, int queryRef) throws MongoSodaException {
    appendBeginQuery();
    appendSelectFrom(1, stage.getHint(), queryRef);
    long skip = stage.getSkip();
    sql.append(" offset " + Long.toString(skip) + " rows");
    appendEndQuery(true);
    return success();
  }

  /**
   * The sort specification is folded into a filter document with no predicates and rendered by the
   * same code as $match, which writes the order by.
   */
  private AddStageResult addStageSort(MongoStageSort stage, int queryRef) throws BsonInvalidOperationException, MongoSodaException {
    appendBeginQuery();
    appendSelectFrom(1, stage.getHint(), queryRef);
    BsonDocument sortSpec = stage.getSortSpec();
    BsonDocument filter = MongoCmdDml.combineFilterSort(null, sortSpec, null, true);
    appendWhereAndOrderBy(filter, 1);
    appendEndQuery(true);
    return success();
  }

  /**
   * With a probability, the SQL SAMPLE clause receives that value as given; otherwise the rows are
   * ordered by dbms_random.value and the first size rows kept.
   */
  private AddStageResult addStageSample(MongoStageSample stage, int queryRef) throws MongoSodaException {
    appendBeginQuery();
    BigDecimal probability = stage.getProbability();
    BsonValue size = stage.getSize();

    if (probability != null) {
      appendNewline(1);
      sql.append("select ");
      appendId(JSON_COLUMN_NAME);
      sql.append(" from ");
      appendQueryNameAsId(queryRef); 
      sql.append(" sample(").append(probability).append(")");
      appendNewline(-1);
      sql.append(")");
    } else { // no probability: random order limited by size
      appendNewline(1);
      sql.append("select ");
      appendId(JSON_COLUMN_NAME);
      sql.append(" from (");
      appendNewline(2);
      sql.append("select ");
      appendId(JSON_COLUMN_NAME);
      appendFromClause(2, queryRef);
      appendNewline(2);
      sql.append("order by dbms_random.value");
      appendNewline(1);
      sql.append(")");
      // An infinite size keeps every row, only shuffled, so no rownum bound is written; any other
      // size is bound.
      if (! stage.isPositiveInfinite()) {
        sql.append(" where rownum <= ");
        appendBindVariable(size);
      }
      appendNewline(-1);
      sql.append(")");
    }
    return success();
  }

  /**
   * The filter is rewritten for SQL under options taken from the handler's current collection,
   * then rendered as where and order by.
   */
  private AddStageResult addStageMatch(MongoStageMatch stage, int queryRef) throws MongoSodaException {
    appendBeginQuery();
    appendSelectFrom(1, stage.getHint(), queryRef);
    // _id rewrites are enabled only when doIdRewrites confirms the input is a base table select
    // with a suitable key.
    FilterRewriteOptions options = new FilterRewriteOptions.Builder()
        .idRewrite(doIdRewrites(handler))
        .isDualityView(handler.isCollectionDualityViewBased())
        .dbMajorVersion(handler.getDbMajorVersion())
        .compatible(handler.getCompatible())
        .writer(handler.getRequestLog())
        .build();
    BsonDocument bFilter = MongoSodaFilter.rewrite(stage.getFilter(), options);

    appendWhereAndOrderBy(bFilter, 1);

    appendEndQuery(true);
    return success();
  }

  /**
   * True only for an existing collection whose keys are VARCHAR2 with EMBEDDED_OID assignment and
   * whose previous subquery exposes the ID column.
   */
  private boolean doIdRewrites(MongoSodaHandler handler) throws MongoSodaException
  {
    return handler.isCollectionExists()
        && prevHasId
        && "VARCHAR2".equals(handler.getKeyColumnType())
        && "EMBEDDED_OID".equals(handler.getKeyAssignmentMethod());
  }

  /**
   * Returns the stage just before, if it is a $sort; $first and $last order their groups by its
   * keys.
   */
  private MongoStageSort getPreviousSortStage(PipelineStage stage)
  {
    MongoStageSort sort = null;
    if(stage.getPrevious() != null && stage.getPrevious().getStageType()==PipelineStage.StageType.SORT)
    {
      sort = (MongoStageSort)stage.getPrevious();
    }
    return sort;
  }

  /**
   * Writes the declaration of the grouping subquery: KEY columns, ACCi for each accumulator other
   * than $count, T columns for the distinct $top/$bottom sort keys and K columns for $first/$last.
   * It names the subquery itself, so the caller writes the with or comma first.
   */
  private void appendGroupByColumnNames(MongoStageGroup.MongoAccumulator[] accumulators, MongoStageSort sort, Map<Integer, BsonDocument> sortByMap, Map<String, Integer> sortByReference, int keyCount)
  {
	boolean isFirstLastUsed = false;
	int tbIdx = 1;
    // Incrementing here keeps queryCount equal to the new subquery's number.
    sql.append('"').append(WITHPREFIX).append(++queryCount) .append("\" (");
    // Key columns come first, one per group key: KEY0, KEY1 and so on.
    for(int i=0; i<keyCount; i++)
    {
      if(i != 0)
        sql.append(", ");
      appendId("KEY"+i);
    }
    // i stays the accumulator index, so numbers may skip: [$count, $sum, $top by {a:1, b:-1}] with
    // one key give (KEY0, ACC1, ACC2, T1, T2).
    for(int i=0; i<accumulators.length; i++)
    {
      if (accumulators[i] != MongoStageGroup.MongoAccumulator.$count) {
        
        if (accumulators[i] == MongoStageGroup.MongoAccumulator.$first || accumulators[i] == MongoStageGroup.MongoAccumulator.$last ) {
          isFirstLastUsed = true;
        }
        sql.append(", ");
       
        sql.append("\"ACC").append(i).append("\"");
        if(accumulators[i] == MongoStageGroup.MongoAccumulator.$top
            || accumulators[i] == MongoStageGroup.MongoAccumulator.$bottom)
        {
          BsonDocument sortBy = sortByMap.get(i);
          for(Map.Entry<String, BsonValue> entry : sortBy.entrySet())
          {
            String keyVal = entry.getKey();

            // Each sort key is numbered once, in first-seen order; appendGroupByExpressions emits
            // T columns in the same LinkedHashMap order, so names and positions agree.
            if(!sortByReference.containsKey(keyVal))
              sortByReference.put(keyVal, tbIdx++);
          }
        }
      }
    }
    
    if (tbIdx > 1 ) {
      int count = 1;
      
      while (count < tbIdx) {
        sql.append(", ");
        sql.append("\"T").append(count++).append("\"");
      }    
    }
    // $first/$last add one K column per key of the preceding $sort, or a single K1 when there is
    // none.
    if (isFirstLastUsed ) {
      if(sort != null) {
        int size = sort.getSpecSize();
        for(int i = 0; i < size; i++)
          sql.append(", \"").append("K").append(i+1).append("\"");
      }
    else
      sql.append(", \"K1\"");
    }
    
    // The select list written next must match these columns one for one and in order.
    sql.append(") as (");
    appendNewline(1);
  }

  /**
   * Level of bind support a translation may use; $in forces SQL when the server is older than
   * 23ai.
   */
  enum BindType {
    /**
     * SQL binds a literal without treat() and binds string values through setString; JSON wraps it
     * in treat(... as json(type)) where available.
     */
    SQL, JSON
  }

  /**
   * A literal collected by the translator together with the bind type in force where it appeared;
   * appendPassingClause binds them in order.
   */
  private static class ExpressionBind {
    ExpressionBind(BsonValue bindValue, BindType bindType) {
      this.bindValue = bindValue;
      this.bindType = bindType;
    }

    BsonValue bindValue;
    BindType bindType;
  }

	/**
	 * Finishes the select the caller opened with ACC, T and K columns, closes that subquery, then
	 * opens another that groups it into one document per key. The caller appends the group by and
	 * closes the second subquery.
	 */
	private AddStageResult appendGroupByExpressions(String[] fields, MongoStageGroup.MongoAccumulator[] accumulators,
			MongoExpression[] expressions, PipelineStage stage, MongoStageSort sort, int queryRef,
			Map<Integer, BsonDocument> sortByMap, Map<String, Integer> sortByReference,
			LinkedHashMap<String, MongoExpression> keys) throws MongoSodaException {
		AddStageResult result;

		boolean isFirstLastUsed = false;
		// expressions... each expression needs to be converted into a a column within
		// the inner select. This is
		// in the form of a bind variable for constants, true, false or a path expresion
		// evaluation otherwise.
		for (int i = 0; i < fields.length; i++) {
			if (accumulators[i] != MongoStageGroup.MongoAccumulator.$count) {
				if (accumulators[i] == MongoStageGroup.MongoAccumulator.$first
						|| accumulators[i] == MongoStageGroup.MongoAccumulator.$last) {
					isFirstLastUsed = true;
				}
				sql.append(", ");

				// forceNewline puts even a literal or a path on its own line; a failure returns at
				// once and addStage rolls back.
				result = appendExpression(expressions[i], 2, false, false, true);
				if (!result.success()) {
					return result;
				}
				sql.append(" as ").append("ACC").append(i);
			}
		}

		// Each T column turns the key value, with a missing value replaced by JSON null, into raw
		// comparable form, so keep (dense_rank) can order across JSON types.
		if (sortByReference != null) {
			// Only top/bottom will have defined the sortByReference hashmap
			int count = 0;
			sql.append(",");
			for (Map.Entry<String, Integer> sortBy : sortByReference.entrySet()) {
				String sortKey = sortBy.getKey();
				int referenceNum = sortBy.getValue();
				MongoExpression expr = new MongoPathExpr("$" + sortKey);

				appendNewline(2);

				sql.append("json_value(");
				appendNewline(3);

				sql.append("coalesce(");
				appendNewline(4);

				appendExpression(expr, -1, false);
				sql.append(",");
				appendNewline(4);
				// Indicate that null is LESSER THAN all other values, but NOT lesser than a
				// missing value
				sql.append("json('null')");
				appendNewline(3);

				sql.append("),");
				appendNewline(3);
				sql.append("'$' returning any ora_rawcompare");
				appendNewline(2);
				sql.append(") T").append(referenceNum);

				count++;
				if (count != sortByReference.size()) {
					sql.append(",");
				}
			}
		}
		String[] sortDirections = null;
		// K columns hold the preceding $sort's key values in raw comparable form; direction 1
		// means asc and anything else desc, so {a:1, b:-1} gives K1 asc, K2 desc. Without a sort,
		// rownum stands in and input order decides.
		if (isFirstLastUsed) {
			sql.append(",");
			if (sort != null) {
				BsonDocument sortSpec = sort.getSortSpec();
				sortDirections = new String[sortSpec.size()];
				int i = 0;
				for (Map.Entry<String, BsonValue> entry : sortSpec.entrySet()) {
					String sortKey = entry.getKey();
					int sortDir = sortSpec.get(sortKey).asNumber().intValue();
					MongoExpression expr = new MongoPathExpr("$" + sortKey);

					if (sortDir == 1)
						sortDirections[i] = "asc";
					else
						sortDirections[i] = "desc";
					appendNewline(2);

					sql.append("json_value(");
					appendNewline(3);
					appendExpression(expr, -1, false);
					sql.append(", '$' returning any ora_rawcompare");
					appendNewline(2);
					sql.append(") K").append(++i);
					if (i != sortSpec.size()) {
						sql.append(",");
					}
				}
			} else {
				appendNewline(2);
				sql.append("rownum K1");
			}
		}

		// Reads from queryRef, the stage's input.
		appendFromClause(1, queryRef);

		appendEndQuery(true);

		// Second subquery: one output document per group, built from the columns above.
		appendBeginQuery();
		appendNewline(1);

		sql.append("select ");
		appendHint(stage.getHint());
		sql.append("json {");
		appendNewline(2);

		// A compound key yields _id as an object whose bound field names map to KEY0, KEY1 and so
		// on; a single key is taken with any_value, since every row in a group shares it.
		if (keys != null) {
			sql.append("'_id' : {");
			int keyCount = 0;
			for (Map.Entry<String, MongoExpression> entry : keys.entrySet()) {
				if (keyCount != 0)
					sql.append(", ");
				appendStringBindVariable(entry.getKey());
				sql.append(" value ").append("\"KEY").append(keyCount++).append("\"");
			}
			sql.append("}");
		} else {
			sql.append("'_id' : any_value(\"KEY0\")");
		}
		// Each output field name is bound, and its value is the accumulator over ACCi.
		for (int i = 0; i < fields.length; i++) {
			sql.append(", ");
			appendNewline(2);
			appendStringBindVariable(fields[i]);
			sql.append(" value ");

			result =
					appendAccumulator(accumulators[i], i, sortDirections, sortByReference,
							sortByMap != null ? sortByMap.get(i) : null);
			if (!result.success()) {
				return result;
			}
		}
		appendNewline(1);
		sql.append("}");
		// Reads the subquery just closed, queryCount - 1.
		appendFromClause(1);
		appendNewline(1);

		return success();

	}

	/**
	 * Three subqueries: one computes KEY0 from the groupBy expression next to DATA, one maps KEY0
	 * to its bucket's lower boundary alongside the accumulator inputs, and one groups by that
	 * boundary.
	 */
	private AddStageResult addStageBucket(MongoStageBucket stage, int queryRef) throws MongoSodaException {
		MongoExpression key = stage.getKeyExpression();
		MongoExpression[] expressions = stage.getExpressions();
		BsonArray boundaries = stage.getBoundaries();
		BsonValue defaultVal = stage.getDefault();
		String[] fields = stage.getFields();
		MongoStageGroup.MongoAccumulator[] accumulators = stage.getAccumulators();
		Map<Integer, BsonDocument> sortByMap = stage.getTopBottomSortBy();
		Map<String, Integer> sortByReference = null;
		if (sortByMap != null) {
			sortByReference = new LinkedHashMap<String, Integer>(sortByMap.size());
		}

		MongoStageSort sort = getPreviousSortStage(stage);
		// The with keyword opens the chain only when this is the first subquery; otherwise a comma
		// continues it.
		if (queryCount == 0) {
			sql.append("with \n");
		} else {
			sql.append(", \n");
		}
		// The first subquery is named inline rather than through appendBeginQuery, so queryCount
		// is incremented here.
		sql.append('"').append(WITHPREFIX).append(++queryCount).append("\" (");

		appendId("KEY0");
		sql.append(", ");
		appendId(JSON_COLUMN_NAME);
		sql.append(") as (");
		appendNewline(1);
		sql.append("select");
		appendHint(stage.getHint());
		appendNewline(2);
		// The key expression is written before its result is checked; a failure returns before
		// more text, and addStage removes what was written.
		AddStageResult result = appendExpression(key, 3, false);
		appendNewline(2);
		sql.append(" as \"KEY0\", ");
		if (!result.success()) {
			return result;
		}
		appendId(JSON_COLUMN_NAME);
		// Reads the stage input.
		appendFromClause(1, queryRef);
		appendNewline(-1);
		sql.append("),");

		appendNewline(-1);

		// The grouping subquery's name follows the comma written just above.
		appendGroupByColumnNames(accumulators, sort, sortByMap, sortByReference, 1);

		sql.append("select");
		appendHint(stage.getHint());
		appendNewline(2);
		sql.append("case");
		// Each pair of adjacent boundaries forms a half-open range mapped to its lower bound. With
		// boundaries [0, 10, 20] and default "other", 15 becomes 10 and 20 becomes "other";
		// without a default such a key becomes null.
		for (int i = 0; i < boundaries.size() - 1; i++) {
			appendNewline(3);
			sql.append("when \"KEY0\" >= ");
			appendBindVariable(boundaries.get(i));
			sql.append(" and \"KEY0\" < ");
			appendBindVariable(boundaries.get(i + 1));
			sql.append(" then ");
			appendBindVariable(boundaries.get(i));
		}
		if (defaultVal != null) {
			appendNewline(3);
			sql.append("else ");
			appendBindVariable(defaultVal);
			sql.append(" ");
		}
		appendNewline(2);
		sql.append("end as \"KEY0\"");
		// queryCount - 1 is the key subquery, which carries DATA for the accumulator expressions.
		result =
				appendGroupByExpressions(fields, accumulators, expressions, stage, sort, queryCount - 1, sortByMap,
						sortByReference, null);
		if (!result.success()) {
			return result;
		}
		sql.append("group by ");
		appendId("KEY0");
		appendEndQuery(true);

		return success();
	}

	/**
	 * Two subqueries: one with the key and accumulator input columns over the input, one
	 * aggregating them grouped by the keys.
	 */
	private AddStageResult addStageGroup(MongoStageGroup stage, int queryRef) throws MongoSodaException {
		AddStageResult result;
		MongoExpression[] expressions = stage.getExpressions();
		String[] fields = stage.getFields();
		MongoStageGroup.MongoAccumulator[] accumulators = stage.getAccumulators();
		Map<Integer, BsonDocument> sortByMap = stage.getTopBottomSortBy();
		Map<String, Integer> sortByReference = null;
		if (sortByMap != null) {
			sortByReference = new LinkedHashMap<String, Integer>(sortByMap.size());
		}

		MongoStageSort sort = getPreviousSortStage(stage);
		if (queryCount == 0) {
			sql.append("with \n");
		} else {
			sql.append(", \n");
		}

		MongoExpression key = stage.getKeyExpression();

		// A compound _id gives one key per entry; otherwise the single key expression becomes
		// KEY0.
		LinkedHashMap<String, MongoExpression> keys = stage.getKeyExpressions();
		int keyCount = 0;

		// The number of key columns declared must equal the number of key expressions written
		// below.
		appendGroupByColumnNames(accumulators, sort, sortByMap, sortByReference, keys == null ? 1 : keys.size());
		sql.append("select");
		appendHint(stage.getHint());
		appendNewline(2);
		if (keys != null) {
			for (Map.Entry<String, MongoExpression> entry : keys.entrySet()) {
				result = appendKeyExpression(keyCount++, entry.getValue());
				if (!result.success()) {
					return result;
				}
			}
		} else {
			result = appendKeyExpression(keyCount++, key);
			if (!result.success()) {
				return result;
			}
		}

		// Accumulator inputs are evaluated over queryRef, the stage's input.
		result = appendGroupByExpressions(fields, accumulators, expressions, stage, sort, queryRef, sortByMap, sortByReference, keys);
		if (!result.success()) {
			return result;
		}
		// Groups by every key column written above.
		sql.append("group by ");
		for (int i = 0; i < keyCount; i++) {
			if (i != 0)
				sql.append(", ");
			appendId("KEY" + i);
		}
		appendEndQuery(true);

		return success();

	}

	/**
	 * Writes coalesce(expr, json('null')) as KEYn, with a leading comma after the first key; the
	 * result is returned only after the text is complete, leaving rollback to addStage.
	 */
	private AddStageResult appendKeyExpression(int keyCount, MongoExpression expr) throws MongoSodaException {
		AddStageResult result;
		if (keyCount != 0)
			sql.append(",");

		sql.append("coalesce(");
		appendNewline(3);

		result = appendExpression(expr, 3, false);

		sql.append(",");
		appendNewline(3);
		// Indicate that null is LESSER THAN all other values, but NOT lesser than a
		// missing value
		sql.append("json('null')");
		appendNewline(2);

		sql.append(") as \"KEY").append(keyCount).append("\"");
		return result;
	}

	/**
	 * Writes the aggregate for one output field over column ACCcolumn; unsupported accumulators
	 * return a failure.
	 */
	private AddStageResult appendAccumulator(MongoStageGroup.MongoAccumulator acc, int column, String[] sortDirections,
			Map<String, Integer> sortByReference, BsonDocument sortSpec) throws MongoSodaException {

		switch (acc) {
		case $count:
			sql.append("count(1)");
			break;
		// $sum counts non-numbers as 0, so "a" and 3 sum to 3; $avg and the standard deviations
		// turn non-numbers into null so they are left out.
		case $sum:
			sql.append("sum(");
			appendZeroWhenNotNumber(column);
			sql.append(")");
			break;
		case $avg:
			sql.append("avg(");
			appendNullWhenNotNumber(column);
			sql.append(")");
			break;
		// $max and $min turn JSON null into SQL null, which the aggregate skips.
		case $max:
			sql.append("max(");
			appendJsonNullToSqlNull(column);
			sql.append(")");
			break;
		case $min:
			sql.append("min(");
			appendJsonNullToSqlNull(column);
			sql.append(")");
			break;
		case $stdDevPop:
			sql.append("stddev_pop(");
			appendNullWhenNotNumber(column);
			sql.append(")");
			break;
		case $stdDevSamp:
			sql.append("stddev_samp(");
			appendNullWhenNotNumber(column);
			sql.append(")");
			break;
		// min or max keep (dense_rank first or last) picks ACC from the rows ranked first or last
		// by the K columns; min or max only decides among rows sharing that rank.
		case $last:
		case $first:
			sql.append("(");
			appendNewline(4);
			if (acc == MongoStageGroup.MongoAccumulator.$first) {
				sql.append("min");
			} else {
				sql.append("max");
			}
			sql.append("(\"ACC").append(column).append("\")");

			sql.append(" keep (dense_rank ");
			if (acc == MongoStageGroup.MongoAccumulator.$first) {
				sql.append("first ");
			} else {
				sql.append("last ");
			}

			sql.append("order by ");
			// Without a preceding sort there is one K1 column holding rownum.
			if (sortDirections == null) {
				sql.append("K1 asc");
			} else {
				for (int i = 0; i < sortDirections.length; i++) {
					sql.append("K").append(i + 1).append(" ").append(sortDirections[i]);
					if (i != sortDirections.length - 1)
						sql.append(", ");
				}
			}
			sql.append(")");
			appendNewline(3);

			sql.append(")");
			break;

		// json_arrayagg collects every input value into one JSON array.
		case $push:
			sql.append("json_arrayagg(");
			sql.append("\"ACC").append(column).append("\" returning json)");
			break;
		// $top and $bottom order by the T columns of this accumulator's own sortBy keys, found
		// through sortByReference; 1 means asc and anything else desc.
		case $top:
		case $bottom:
			sql.append("(");
			appendNewline(4);
			if (acc == MongoStageGroup.MongoAccumulator.$top) {
				sql.append("min");
			} else {
				sql.append("max");
			}
			sql.append("(\"ACC").append(column).append("\")");

			sql.append(" keep (dense_rank ");
			if (acc == MongoStageGroup.MongoAccumulator.$top) {
				sql.append("first ");
			} else {
				sql.append("last ");
			}

			sql.append("order by ");
			int i = 0;
			for (Map.Entry<String, BsonValue> entry : sortSpec.entrySet()) {
				String sortKey = entry.getKey();
				int flag = entry.getValue().asNumber().intValue();
				String ct = (flag == 1) ? "asc" : "desc";
				int reference = sortByReference.get(sortKey);
				sql.append("T").append(reference).append(" ").append(ct);
				++i;
				if (i != sortSpec.size()) {
					sql.append(", ");
				}
			}

			sql.append(")");
			appendNewline(3);

			sql.append(")");

			break;

		// $addToSet aggregates all values, then sort with unique removes duplicates, so the array
		// comes back sorted.
		case $addToSet:
			sql.append("json_transform(json_arrayagg(");
			sql.append("\"ACC").append(column).append("\" returning json), sort '$' unique)");
			break;

		default:
			return failure(MongoMessage.PSH_ACCUM_NOT_SUPPORT2.get(acc.toString()));
		}
		return success();
	}

	/**
	 * SQL null when the JSON value has type null, otherwise the value unchanged.
	 */
	private void appendJsonNullToSqlNull(int column) {
		sql.append("case when json_value(\"ACC").append(column).append("\",'$.type()') != 'null' then \"ACC")
				.append(column).append("\" else null end");
	}

	/**
	 * Numbers, doubles and floats pass; anything else becomes SQL null.
	 */
	private void appendNullWhenNotNumber(int column) {
		sql.append("case when json_value(\"ACC").append(column)
				.append("\",'$.type()') in ('number','double','float') then \"ACC").append(column)
				.append("\" else null end");
	}

	private void appendZeroWhenNotNumber(int column) {
		sql.append("case when json_value(\"ACC").append(column)
				.append("\",'$.type()') in ('number','double','float') then \"ACC").append(column)
				.append("\" else json_scalar(0) end");
	}

	/**
	 * Writes expr as a SQL expression over DATA: literals and paths directly, anything else as a
	 * json_transform that replaces the document with the expression's value.
	 */
	private AddStageResult appendExpression(MongoExpression expr, int indent, boolean isDocumentsExpr)
			throws MongoSodaException {
		return appendExpression(expr, indent, isDocumentsExpr, false, false);
	}

	/**
	 * inputCheck adds a check that the result is an object; forceNewline moves a literal or a path
	 * onto its own line.
	 */
	private AddStageResult appendExpression(MongoExpression expr, int indent, boolean isDocumentsExpr, boolean inputCheck,
			boolean forceNewline) throws MongoSodaException {
		AddStageResult result = success();
		switch (expr.getExpressionType()) {
		case LITERAL:
			if (forceNewline)
				appendNewline(indent);
			MongoLiteralOp op = (MongoLiteralOp) expr;
			BsonValue value = op.getValue();
			// null and booleans become JSON constants; every other literal goes through
			// appendBindVariable.
			if (value.isNull()) {
				sql.append("json('null')");
			} else if (value.isBoolean()) {
				BsonBoolean bool = (BsonBoolean) value;
				if (bool.getValue()) {
					sql.append("json('true')");
				} else {
					sql.append("json('false')");
				}
			} else {
				appendBindVariable(value);
			}
			break;

		// A field path becomes json_query on DATA; null on empty turns a missing path into SQL
		// null.
		case PATH_EXPR:
			if (forceNewline)
				appendNewline(indent);
			sql.append("json_query(");
			appendId(JSON_COLUMN_NAME);
			sql.append(", '");
			MongoPathExpr pathExpr = (MongoPathExpr) expr;
			// init resets the translator before the path is rendered into the literal.
			expressionTranslator.init(1);
			expressionTranslator.translatePathExpr(pathExpr, null);
			sql.append("'");
			sql.append(" error on error null on empty)");
			break;
		// Every other expression runs inside json_transform: the translator writes the operations,
		// and a final assign to '$' makes the expression's value the whole result.
		default:
			appendNewline(indent);
			sql.append("json_transform(");
			appendNewline(indent + 1);
			// $documents has no input row, so the transform starts from an empty object.
			if (isDocumentsExpr) {
				sql.append("json{}");
			} else {
				appendId(JSON_COLUMN_NAME);
			}
			sql.append(",");
			appendNewline(indent + 1);
			expressionTranslator.init(indent + 1);
			if (!inputCheck) {
				result = appendJsonTransformSet(expr, true);
			} else {
				// The value is computed into $tmp, checked to be an object and only then assigned
				// to '$'; a simple expression needs one set, a complex one relies on the
				// translator leaving its value in $tmp.
				if (isSimpleExpression(expr)) {
					sql.append("set '$tmp'  = PATH '");
					result = expressionTranslator.translateExpr(expr);
					sql.append("'");
				} else {
					result = expressionTranslator.translateExpr(expr);
				}
				sql.append(",");
				appendNewline(indent + 1);
				sql.append("check '$tmp.type() == \"object\"' else '");
				sql.append(MongoMessage.PSH_NON_OBJECT_INPUT.get());
				sql.append("',");
				appendNewline(indent + 1);
				sql.append("assign '$'  = PATH '$tmp'");
			}
			// Literals gathered during translation are bound in a passing clause as b1, b2 and so
			// on, matching the $b references.
			appendPassingClause(expressionTranslator.getBindValues(), indent + 1);
			appendNewline(indent + 1);
			sql.append("type(strict)");
			appendNewline(indent);
			sql.append(")");
		}
		return result;
	}

	/**
	 * Target type for treat(): DECIMAL gives scalar number, DOUBLE scalar binary_double, a binary
	 * flagged as id scalar id. Types not listed return null.
	 */
	private String getVariableType(OracleJsonValue bind) {
		switch (bind.getOracleJsonType()) {
		case INTERVALYM:
			return "scalar interval year to month";

		case ARRAY:
			return "array";

		case BINARY:
			if (bind.asJsonBinary().isId()) {
				return "scalar id";
			} else {
				return "scalar binary";
			}
		case DATE:
			return "scalar date";

		case DECIMAL:
			return "scalar number";

		case DOUBLE:
			return "scalar binary_double";

		case FALSE:
		case TRUE:
			return "scalar boolean";

		case FLOAT:
			return "scalar binary_float";

		case INTERVALDS:
			return "scalar interval day to second";

		case NULL:
			return "scalar null";

		case OBJECT:
			return "object";

		case STRING:
			return "scalar string";

		case TIMESTAMP:
			return "scalar timestamp";

		case TIMESTAMPTZ:
			return "scalar timestamp with time zone";
		}
		return null;
	}

	/**
	 * Binds with the type recorded during translation.
	 */
	private void appendBindVariable(ExpressionBind exprBind) throws MongoSodaException {
		appendBindVariable(exprBind.bindValue, exprBind.bindType);
	}

	/**
	 * Default JSON binding, wrapped in treat() where available.
	 */
	private void appendBindVariable(BsonValue value) throws MongoSodaException {
		appendBindVariable(value, BindType.JSON);
	}

	/**
	 * This appends the value as a bind variable (?) if allowBinds is true This
	 * appends the encoded value inline if allowBinds is false Note - when not
	 * binding we cannot just return a hex encode since that does not preserve the
	 * type.
	 * 
	 * @param value
	 * @throws MongoSodaException 
	 */

	private void appendBindVariable(BsonValue value, BindType bindType) throws MongoSodaException {
		// Converts the BSON value to OSON through the handler. With treat() available and JSON
		// binding, a string becomes treat(? as json(scalar string)); SQL binding and servers
		// without treat() get a bare placeholder. Without binds, inline hex OSON replaces the ?.
		OracleJsonValue bind = convertBsonValueToOsonValue(value, handler);

		if (isTreatAvailable(handler) && bindType != BindType.SQL) {
			String type = getVariableType(bind);
			sql.append("treat(");
			if (allowBinds) {
				sql.append("?");
			} else {
				appendOsonValues(bind, sql);
			}
			sql.append(" as ").append("json(").append(type).append("))");
		} else {
			if (allowBinds) {
				sql.append("?");
			} else {
				appendOsonValues(bind, sql);
			}
		}
		// A binder is queued only when a placeholder was written, keeping list and placeholders
		// aligned.
		if (allowBinds) {
			bindValues.add(new StatementBinder() {
				@Override
				public int bind(OraclePreparedStatement stmt, int index, MongoSodaHandler handler)
						throws SQLException {
					// Bind variable starts at 1, not 0;
					index++;
					// A string bound for SQL goes in as a plain string; every other value is set
					// as an OSON object with the fixed SQL type code shown.
					if (bindType == BindType.SQL && bind.getOracleJsonType() == OracleJsonValue.OracleJsonType.STRING) {
						stmt.setString(index, ((OracleJsonString) bind).getString());
					} else {
						stmt.setObject(index, bind, 2016);
					}
					return index;
				}});
		}
	}

	/**
	 * This appends a certain string in a json_value
	 * 
	 * @param value
	 */
	private void appendStringBindVariable(String value) throws MongoSodaException {
		// Adds a plain string bind. Without binds, the string is inlined as hex OSON and read back
		// with json_value returning varchar2, so its characters never need SQL quoting.
		if (allowBinds) {
			sql.append("?");
		} else {
			OracleJsonValue bind = convertBsonValueToOsonValue(new BsonString(value), handler);
			String hex = getOsonHex(bind);
			sql.append("json_value(json(hextoraw('").append(hex).append("')), '$' returning varchar2)");
		}
		if (allowBinds) {
			bindValues.add(new StatementBinder() {
				@Override
				public int bind(OraclePreparedStatement stmt, int index, MongoSodaHandler handler)
						throws SQLException {
					// Bind variable starts at 1, not 0;
					index++;
					stmt.setString(index, value);
					return index;
				}});
		}
	}

	/**
	 * Serializes one value to OSON bytes and returns them as hex text for hextoraw.
	 */
	private String getOsonHex(OracleJsonValue bind) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		OracleJsonGenerator gen = FACTORY.createJsonBinaryGenerator(baos);
		gen.write(bind);
		gen.close();
		byte[] oson = baos.toByteArray();
		return ByteArray.rawToHex(oson);
	}

	/**
	 * Writes the value as a JSON literal decoded from its OSON hex.
	 */
	private void appendOsonValues(OracleJsonValue bind, StringBuilder sql) throws MongoSodaException {
		String hex = getOsonHex(bind);

		sql.append("json(hextoraw('").append(hex).append("'))");
	}

	/**
	 * Runs each branch as a chain of subqueries from the same input, then builds one document
	 * mapping each name to the array of that branch's documents.
	 */
	private AddStageResult addStageFacet(MongoStageFacet stage) throws MongoSodaException {
		List<String> queryRefs = new ArrayList<String>();

		List<PipelineStage> pipelines = stage.getPipelines();
		List<String> objectNames = stage.getObjectNames();

		// Every branch's first stage reads this subquery. From Q3, branch a adding Q4 and Q5 and
		// branch b adding Q6 gives a from Q5 and b from Q6, with Q6 reading Q3.
		int queryRef = queryCount;
		for (int i = 0; i < pipelines.size(); ++i) {
			PipelineStage pipeline = pipelines.get(i);
			// Each branch is a chain of stages followed through getPreceding until null.
			for (int j = 0; pipeline != null; ++j) {
				// Nested addStage calls roll back only their own stage; returning the failure lets
				// the outer addStage for $facet undo the whole facet.
				AddStageResult result = (j == 0) ? addStage(pipeline, queryRef) : addStage(pipeline);
				if (!result.success()) {
					return result;
				}
				pipeline = pipeline.getPreceding();
			}
			// After a branch, queryCount names its last subquery.
			queryRefs.add(WITHPREFIX + queryCount);
		}
		appendBeginQuery();
		appendNewline(1);
		sql.append("select ");
		appendHint(stage.getHint());
		appendNewline(2);
		sql.append("json_object(");
		for (int i = 0; i < objectNames.size(); ++i) {
			appendNewline(3);
			sql.append("key ");
			appendStringBindVariable(objectNames.get(i));
			sql.append(" value(");
			appendNewline(4);
			// Each branch's rows are collected into one array ordered by rownum; the branch name
			// is bound.
			sql.append("select json_arrayagg(" + JSON_COLUMN_NAME + " order by rownum returning json) from "
					+ queryRefs.get(i));
			appendNewline(3);
			sql.append(")");
			if (i != objectNames.size() - 1) {
				sql.append(",");
			}
		}
		appendNewline(2);
		sql.append("returning json)");
		appendNewline(1);
		sql.append("from dual");
		appendEndQuery(true);
		return success();
	}

	/**
	 * Appends the other collection's sub-pipeline and unions its output with the input. A leading
	 * $documents in that pipeline becomes its source; a missing collection with no $documents
	 * leaves the input unchanged.
	 */
	private AddStageResult addStageUnionWith(MongoStageUnionWith stage, int queryRef) throws MongoSodaException {
		PipelineStage pipeline = stage.getPipeline();
		PipelineStage docStage = null;
		String collection = stage.getCollection();
		// The handler is switched to the other collection only to learn its table, then restored.
		String currColl = handler.getCollection();
		String tableName = null;
		int queryRefUnion = queryRef;
		boolean collectionExists = handler.setCollection(collection, null);
		boolean isDocStage = false;

		if (pipeline != null && pipeline.getStageType() == PipelineStage.StageType.DOCUMENTS) {
			isDocStage = true;
			docStage = pipeline;
			pipeline = pipeline.getPreceding();
		}

		if (collectionExists) {
			tableName = handler.getDbObjectName();
		}
		handler.setCollection(currColl, null);

		// The other collection's table is read directly, its name written between double quotes.
		if (collectionExists && !isDocStage) {
			appendBeginQuery();
			appendNewline(1);
			sql.append("select ");
			appendHint(stage.getHint());
			sql.append("\"").append(JSON_COLUMN_NAME).append("\"");
			sql.append(" from ");
			sql.append("\"").append(tableName).append("\"");
			appendNewline(-1);
			appendEndQuery(false);
		} else if (isDocStage) {
			// $documents seeds the sub-pipeline even though subqueries already exist, hence the
			// flag.
			setDocumentsCollection((MongoStageDocuments) docStage, true);
		}

		// The remaining sub-pipeline stages chain after that source, each reading the previous
		// subquery.
		if (collectionExists || isDocStage) {
			for (; pipeline != null; pipeline = pipeline.getPreceding()) {
				AddStageResult result = addStage(pipeline);
				if (!result.success()) {
					return result;
				}
			}
		}
		// Final subquery: the newest subquery union all the stage's input. With input Q2,
		// collection source Q3 and one $match as Q4, Q5 selects Q4 union all Q2; with nothing
		// added it just copies Q2.
		appendBeginQuery();
		appendNewline(1);

		sql.append("select ");
		appendHint(stage.getHint());
		sql.append("\"").append(JSON_COLUMN_NAME).append("\"");
		appendFromClause(1);

		if (collectionExists || isDocStage) {
			appendNewline(1);
			sql.append("union all ");
			appendNewline(1);

			sql.append("select ").append("\"").append(JSON_COLUMN_NAME).append("\"").append(" from ");
			appendQueryNameAsId(queryRefUnion);
		}

		appendNewline(-1);
		appendEndQuery(false);
		return success();
	}

	/**
	 * Gives each element of the array at path its own row through json_expand_array over the
	 * input's DATA.
	 */
	private AddStageResult addStageUnwind(MongoStageUnwind stage, int queryRef) throws MongoSodaException {
		String[] path = stage.getPath();
		String includeArrayIndex = stage.getIncludeArrayIndex();

		if (includeArrayIndex == null || includeArrayIndex.isEmpty()) {
			appendBeginQuery();
			appendNewline(1);
			sql.append("select jt.");
			appendId(JSON_COLUMN_NAME);
		} else {
			// With includeArrayIndex the subquery carries a POSITION column next to DATA.
			appendBeginQuery(JSON_COLUMN_NAME, "POSITION");
			appendNewline(1);
			sql.append("select jt.");
			appendId(JSON_COLUMN_NAME);
			// Ordinality starts at 1, so subtracting 1 gives zero-based indexes: the first element
			// gets 0.
			sql.append(", jt.position-1");
		}
		appendFromClause(1, queryRef);
		sql.append(", json_expand_array(q.");
		appendId(JSON_COLUMN_NAME);
		sql.append(", '");
		appendPathInLiteral(path);
		sql.append("[*]'");
		
		// The null and empty handling options are written only when preserveNullAndEmptyArrays is
		// set.
		if (stage.getPreserveNullAndEmptyArrays() == true) {
			// keep documents whose array is missing, empty or null
			sql.append(" ignore on missing ignore on empty null on null");
		}
		sql.append(" columns(");
		appendId(JSON_COLUMN_NAME);
		sql.append(" json path '$'");
		if (includeArrayIndex != null && !includeArrayIndex.isEmpty())
			sql.append(", position for ordinality");
		sql.append(")) jt");

		appendEndQuery(true);

		// A second subquery writes POSITION into the named field. The name is placed in the path
		// with its quotes doubled, and non-ASCII names are rejected.
		if (includeArrayIndex != null && !includeArrayIndex.isEmpty()) {
			// Store the position of the unwound element under the includeArrayIndex field
			appendBeginQuery();
			appendNewline(1);
			sql.append("select json_transform(");
			appendId(JSON_COLUMN_NAME);
			sql.append(", set '$.");
			sql.append(escapeSqlStringLiteral(includeArrayIndex)).append("' = ");
			sql.append("\"POSITION\")");
			appendFromClause(1);
			appendEndQuery(true);
		}
		return success();
	}

	/**
	 * Replaces each document with the expression value; from 23.4 on, a check makes any non-object
	 * result raise an error.
	 */
	private AddStageResult addStageReplaceRoot(MongoStageReplaceRoot stage, int queryRef) throws MongoSodaException {
		appendBeginQuery();
		appendNewline(1);
		sql.append("select ");
		appendHint(stage.getHint());

		AddStageResult result = appendExpression(stage.getExpression(), 1, false, is23aiOrNewer(), false);
		appendFromClause(1, queryRef);
		appendEndQuery(true);
		return result;
	}

	/**
	 * Builds the foreign side as its own subquery chain, then adds one subquery that embeds
	 * matching foreign documents as an array under as, next to a SOURCE column holding the
	 * untouched input document.
	 */
	private AddStageResult addStageLookup(MongoStageLookup stage, int queryRef) throws MongoSodaException {
		int lhs = queryRef;
		String from = stage.getFrom();

		String lhsCollection = handler.getCollection();
		// Opens a subquery over the foreign collection, switching the handler to it.
		selectFromCollection(from, stage.getHint());

		PipelineStage pipeline = stage.getPipeline();
		MongoStageLookup nestedLookup = null;
		// Only stages canPushBeforeLookup accepts may follow in the sub-pipeline; any other stage
		// leaves pipeline non-null and raises an error. nestedLookup tracks whether the last
		// pushed stage was a $lookup.
		for (; pipeline != null && canPushBeforeLookup(stage, pipeline); pipeline = pipeline.getPreceding()) {
			if (pipeline.getStageType() == PipelineStage.StageType.LOOKUP) {
				nestedLookup = (MongoStageLookup) pipeline;
			} else {
				nestedLookup = null;
			}
			AddStageResult result = addStage(pipeline);
			if (!result.success()) {
				return result;
			}
		}

		if (pipeline != null) {
			throw MongoCmd.buildException(MongoMessage.RR_INVALID_STG_LOOKUP);
		}

		// The handler goes back to the input collection.
		handler.setCollection(lhsCollection, null);

		// rhs is the last foreign subquery; lhs is the input.
		int rhs = queryCount;

		appendBeginQuery(JSON_COLUMN_NAME, "SOURCE");
		appendNewline(1);

		sql.append("select ");
		appendHint(stage.getHint());
		sql.append("json_transform(").append(SUBQUERY_ALIAS).append(".");
		appendId(JSON_COLUMN_NAME);
		sql.append(",");
		appendNewline(2);
		// assign sets the as field to the array built by the scalar subquery, overwriting any
		// value already there.
		sql.append("assign ");
		appendPathAsLiteral(stage.getAs());
		sql.append(" = json [");
		appendNewline(3);
		sql.append("select ");
		appendHint(stage.getJoinHint());
		sql.append("f.");
		appendId(JSON_COLUMN_NAME);

		appendNewline(3);
		sql.append("from ");
		appendQueryNameAsId(rhs);
		sql.append(" f ");
		appendNewline(3);

		String[] foreignField = stage.getForeignField();
		String[] localField = stage.getLocalField();
		// With localField, a foreign row matches when its foreignField equals the input's
		// localField value, passed as $x; without it, every foreign row is embedded.
		if (localField != null) {
			sql.append("where ");
			appendNewline(4);
			sql.append("json_exists(f.");

			// After a nested $lookup, matching uses its SOURCE column, the foreign documents as
			// they were before that lookup changed them.
			if (nestedLookup != null) {
				appendId("SOURCE");
			} else {
				appendId(JSON_COLUMN_NAME);
			}
			sql.append(", '");
			sql.append("$?(@");
			appendPathIdentifiers(foreignField);
			sql.append(" == $x)' passing");
			appendNewline(5);
			sql.append("json_query(q.");
			appendId(JSON_COLUMN_NAME);
			sql.append(", '$");
			appendPathIdentifiers(localField);
			sql.append("' error on error disallow array) as \"x\" type(strict)");
			appendNewline(4);
			sql.append(")");
		}

		appendNewline(2);
		sql.append("]");
		appendNewline(2);
		sql.append("type(strict)");
		appendNewline(1);
		sql.append(")");

		// The second column copies q.DATA into SOURCE.
		sql.append(",").append(SUBQUERY_ALIAS).append(".");
		appendId(JSON_COLUMN_NAME);
		appendFromClause(1, lhs);
		appendEndQuery(true);
		return success();
	}

	/**
	 * $match and $sort always run on the foreign side; $project and $lookup only when they leave
	 * the foreign field intact.
	 */
	private boolean canPushBeforeLookup(MongoStageLookup stage, PipelineStage pipeline) {
		switch (pipeline.getStageType()) {
		case MATCH:
			return true;
		case SORT:
			return true;
		case PROJECT:
			return stage.getForeignField() == null || !conflicts(stage, (MongoStageProject) pipeline);
		case LOOKUP:
			return stage.getForeignField() == null || !conflicts(stage, (MongoStageLookup) pipeline);
		default:
			return false;
		}
	}

	/**
	 * Decides whether a $project changes the first step of the lookup's foreignField. Exclusions
	 * conflict when they remove that key, or _id when it is the key. Inclusions conflict unless
	 * the key is kept, by a literal boolean true or by keeping _id; {sku: true} passes, {sku:
	 * "$code"} conflicts. Other modes always conflict.
	 */
	private boolean conflicts(MongoStageLookup lookup, MongoStageProject project) {
		String foreignField = lookup.getForeignField()[0];

		switch (project.getMode()) {
		case EXCLUDE: {
			if (foreignField.equals("_id")) {
				return project.removeKey();
			}
			MongoObjectExpr obj = project.getProjection();
			for (String k : obj.getKeys()) {
				if (k.equals(foreignField)) {
					return true;
				}
			}
			return false;
		}
		case INCLUDE: {
			if (foreignField.equals("_id")) {
				return project.removeKey();
			}
			MongoObjectExpr obj = project.getProjection();
			for (String k : obj.getKeys()) {
				if (k.equals(foreignField)) {
					MongoExpression v = obj.getExpression(k);
					if (v.getExpressionType() == MongoExpression.ExpressionType.LITERAL) {
						MongoLiteralOp literal = (MongoLiteralOp) v;
						BsonValue value = literal.getValue();
						if (value.getBsonType() == BsonType.BOOLEAN) {
							BsonBoolean bool = (BsonBoolean) value;
							if (bool.getValue() == true) {
								return false;
							}
						}
					}
				}
			}
			return true;
		}
		default:
			return true;
		}
	}

	/**
	 * A nested $lookup conflicts when its as field is null or shares its first step with the
	 * parent's foreignField.
	 */
	private boolean conflicts(MongoStageLookup parent, MongoStageLookup child) {
		String as = child.getAs()[0];
		return (as == null || as.equals(parent.getForeignField()[0]));
	}

	/**
	 * One json_transform over DATA per projection; type(strict) applies to the whole transform.
	 */
	private AddStageResult addStageProject(MongoStageProject stage, int queryRef) throws MongoSodaException {
		AddStageResult result = success();
		appendBeginQuery();
		appendNewline(1);
		sql.append("select ");

		appendHint(stage.getHint());

		sql.append("json_transform(");
		appendNewline(2);
		appendId(JSON_COLUMN_NAME);

		switch (stage.getMode()) {
		// Exclusion removes _id if asked, then every excluded path.
		case EXCLUDE:
			if (stage.removeKey()) {
				sql.append(", ");
				appendJsonTransformRemove("_id");
			}
			projectExclude(stage.getProjection(), new ArrayDeque<String>(2));
			break;

		// Inclusion first sets each computed field into its own temporary, $tmpP0, $tmpP1 and so
		// on, then assigns those to their paths, then keeps every projected path; computing all
		// values before any assignment means each expression reads the input document.
		case INCLUDE: {
			ArrayDeque<String> path = new ArrayDeque<String>(2);
			ArrayDeque<String> paths = new ArrayDeque<String>(2);
			expressionTranslator.init(2);

			result = projectIncludeExpressions(stage.getProjection(), path, paths);
			appendProjectTempVariables(paths);
			if (!result.success) {
				return result;
			}

			path.clear();
			// keep lists the projected paths and then _id unless it was removed: {a:1, b:{c:1}}
			// gives keep '$."a"', '$."b"."c"', '$."_id"'.
			boolean firstKeep = projectIncludeKeep(stage.getProjection(), path, true);
			if (stage.removeKey()) {
				sql.append(", ");
				appendJsonTransformRemove("_id");
			} else {
				addKeepPath(Collections.singleton("_id"), firstKeep);
			}

			// All literals from the computed fields are bound once, in the order the translator
			// met them.
			appendPassingClause(expressionTranslator.getBindValues(), 2);
			break;
		}

		// Set mode computes every value, booleans included, through the same temp-then-assign
		// steps, without a keep list.
		case SET: {
			expressionTranslator.init(2);

			ArrayDeque<String> path = new ArrayDeque<String>(2);
			ArrayDeque<String> paths = new ArrayDeque<String>(2);

			result = projectSetExpressions(stage.getProjection(), path, paths);
			appendProjectTempVariables(paths);
			if (!result.success()) {
				return result;
			}

			appendPassingClause(expressionTranslator.getBindValues(), 2);
			break;
		}
		}
		appendNewline(2);
		sql.append("type(strict)");
		appendNewline(1);
		sql.append(")");

		appendFromClause(1, queryRef);
		appendEndQuery(true);
		return result;
	}

	/**
	 * Writes every leaf path of the projection into the keep list, recursing into nested objects;
	 * returns whether the keep keyword is still to be written.
	 */
	private boolean projectIncludeKeep(MongoObjectExpr projection, ArrayDeque<String> path, boolean isFirst) {
		for (String key : projection.getKeys()) {
			path.addLast(key);
			MongoExpression expr = projection.getExpression(key);
			if (expr.getExpressionType() == MongoExpression.ExpressionType.OBJ_EXPR) {
				isFirst = projectIncludeKeep((MongoObjectExpr) expr, path, isFirst) && isFirst;
			} else {
				isFirst = addKeepPath(path, isFirst);
			}
			path.removeLast();
		}
		return isFirst;
	}

	/**
	 * The first path writes the keep keyword; later ones only a comma.
	 */
	private boolean addKeepPath(Collection<String> path, boolean isFirst) {
		if (isFirst) {
			sql.append(",");
			appendNewline(2);
			sql.append("keep ");
			appendNewline(3);
			appendPathAsLiteral(path);
			isFirst = false;
		} else {
			sql.append(",");
			appendNewline(3);
			appendPathAsLiteral(path);
		}
		return isFirst;
	}

	/**
	 * Non-boolean values, and booleans given through $literal, are computed; plain booleans are
	 * inclusion flags left to keep. Each computed value's assign text is queued in paths, to be
	 * written after every temp.
	 */
	private AddStageResult projectIncludeExpressions(MongoObjectExpr projection, ArrayDeque<String> path,
			ArrayDeque<String> paths) {
		StringBuilder tmpSB = new StringBuilder();
		for (String key : projection.getKeys()) {
			path.addLast(key);
			MongoExpression expr = projection.getExpression(key);

			if (expr.getExpressionType() != MongoExpression.ExpressionType.LITERAL
					|| !((MongoLiteralOp) expr).getValue().isBoolean()
					|| ((MongoLiteralOp) expr).isDollarLiteral()) {
				if (expr.getExpressionType() == MongoExpression.ExpressionType.OBJ_EXPR) {
					AddStageResult nested = projectIncludeExpressions((MongoObjectExpr) expr, path, paths);
					if (!nested.success()) return nested;
				} else {
					sql.append(",");
					appendNewline(2);
					// Temp names count the assigns queued so far, so they run $tmpP0, $tmpP1 and
					// onward.
					String tmpVar = "$tmpP" + paths.size();
					AddStageResult result = appendJsonTransformSet(expr, false, tmpVar);
					if (!result.success()) {
						return result;
					}
					// add the new tmp variable to the generated path
					tmpSB.setLength(0);
					// The queued assign copies the temp into the field's path, built in tmpSB
					// rather than sql because it is written later.
					tmpSB.append("assign '");
					getPathInLiteral(path, tmpSB);
					tmpSB.append("' = PATH '").append(tmpVar).append("'");
					// From 23.4 on, non-array expressions get ignore on empty on both the temp set
					// and the assign, so an empty result does not create the field.
					if (is23aiOrNewer() && (expr.getExpressionType() != MongoExpression.ExpressionType.ARRAY_EXPR)) {
						sql.append(" ignore on empty");
						tmpSB.append(" ignore on empty");
					}
					paths.addLast(tmpSB.toString());
				}
			}
			path.removeLast();
		}
		return success();
	}

	/**
	 * Like projectIncludeExpressions, except that every value, booleans included, is computed; an
	 * empty object is rejected.
	 */
	private AddStageResult projectSetExpressions(MongoObjectExpr projection, ArrayDeque<String> path,
			ArrayDeque<String> paths) throws MongoSodaException {
		Set<String> keys = projection.getKeys();
		StringBuilder tmpSB = new StringBuilder();
		if (keys.size() == 0) {
			throw MongoCmd.buildException(MongoMessage.RR_EMPTY_PROJECT);
		}
		for (String key : keys) {
			path.addLast(key);
			MongoExpression expr = projection.getExpression(key);

			if (expr.getExpressionType() == MongoExpression.ExpressionType.OBJ_EXPR) {
				AddStageResult nested = projectSetExpressions((MongoObjectExpr) expr, path, paths);
				if (!nested.success()) return nested;
			} else {
				sql.append(",");
				appendNewline(2);
				String tmpVar = "$tmpP" + paths.size();
				AddStageResult result = appendJsonTransformSet(expr, false, tmpVar);
				if (!result.success()) {
					return result;
				}
				// add the new tmp variable to the generated path
				tmpSB.setLength(0);
				tmpSB.append("assign '");
				getPathInLiteral(path, tmpSB);
				tmpSB.append("' = PATH '").append(tmpVar).append("'");
				// Add "ignore on empty" for non-array expressions
				if (is23aiOrNewer() && (expr.getExpressionType() != MongoExpression.ExpressionType.ARRAY_EXPR)) {
					sql.append(" ignore on empty");
					tmpSB.append(" ignore on empty");
				}
				paths.addLast(tmpSB.toString());
			}
			path.removeLast();
		}
		return success();
	}

	/**
	 * Writes the queued assigns in the order they were created, emptying the queue.
	 */
	private void appendProjectTempVariables(ArrayDeque<String> paths) {
		while (!paths.isEmpty()) {
			sql.append(",");
			appendNewline(2);

			sql.append(paths.pollFirst());
		}
	}

	/**
	 * Any literal means remove that path; nested objects recurse; any other expression cannot
	 * appear in an exclusion.
	 */
	private void projectExclude(MongoObjectExpr projection, ArrayDeque<String> path) {
		for (String key : projection.getKeys()) {
			path.addLast(key);
			MongoExpression expr = projection.getExpression(key);
			if (expr.getExpressionType() == MongoExpression.ExpressionType.LITERAL) {
				sql.append(", ");
				appendNewline(2);
				appendJsonTransformRemove(path);
			} else if (expr.getExpressionType() == MongoExpression.ExpressionType.OBJ_EXPR) {
				MongoObjectExpr obj = (MongoObjectExpr) expr;
				projectExclude(obj, path);
			} else {
				throw new IllegalStateException();
			}
			path.removeLast();
		}
	}

	/**
	 * A simple expression fits one assign or set with a PATH right side. Otherwise the translator
	 * first writes its own operations ending in $tmp, which is then copied to the target. With no
	 * target strings the path is '$', the whole document.
	 */
	private AddStageResult appendJsonTransformSet(MongoExpression rhs, boolean assign, String ... lhs) {
		AddStageResult result;
		if (isSimpleExpression(rhs)) {
			sql.append(assign ? "assign " : "set ");
			appendPathAsLiteral(lhs);
			sql.append(" = PATH '");
			result = expressionTranslator.translateExpr(rhs);
			sql.append("'");
		} else {
			result = expressionTranslator.translateExpr(rhs);
			sql.append(",");
			appendNewline(2);
			sql.append(assign ? "assign " : "set ");
			appendPathAsLiteral(lhs);
			sql.append(" = PATH '$tmp'");
		}
		return result;
	}

	/**
	 * A call with one String lands here rather than in the varargs form, because Java prefers the
	 * fixed-arity match; the string names a temp variable.
	 */
	private AddStageResult appendJsonTransformSet(MongoExpression rhs, boolean assign, String tmpVar) {
		return appendJsonTransformSet(rhs, assign, null, tmpVar);
	}

	/**
	 * The target is either a temp variable written as a quoted literal or a path.
	 */
	private AddStageResult appendJsonTransformSet(MongoExpression rhs, boolean assign, Collection<String> lhs, String tmpVar) {
		AddStageResult result;
		if (isSimpleExpression(rhs)) {
			sql.append(assign ? "assign " : "set ");
			if (tmpVar != null) {
				sql.append("'").append(tmpVar).append("'");
			} else {
				appendPathAsLiteral(lhs);
			}
			sql.append(" = PATH '");
			result = expressionTranslator.translateExpr(rhs);
			sql.append("'");
		} else {
			result = expressionTranslator.translateExpr(rhs);
			sql.append(",");
			appendNewline(2);
			sql.append(assign ? "assign " : "set ");
			if (tmpVar != null) {
				sql.append("'").append(tmpVar).append("'");
			} else {
				appendPathAsLiteral(lhs);
			}
			sql.append(" = PATH '$tmp'");
		}
		return result;
	}

	private void appendJsonTransformRemove(Collection<String> path) {
		sql.append("remove ");
		appendPathAsLiteral(path);
	}

	private void appendJsonTransformRemove(String path) {
		sql.append("remove ");
		appendPathAsLiteral(path);
	}

	/**
	 * Binds each collected literal, named b1, b2 and so on, so a literal written as $b2 reads the
	 * second one.
	 */
	private void appendPassingClause(List<ExpressionBind> exprBindValues, int indent) throws MongoSodaException {
		if (exprBindValues != null && !exprBindValues.isEmpty()) {
			appendNewline(indent);
			sql.append("passing ");
			for (int i = 0; i < exprBindValues.size(); ++i) {
				if (i > 0) {
					sql.append(",");
					appendNewline(indent + 1);
				}
				appendBindVariable(exprBindValues.get(i));
				sql.append(" as \"b" + (i + 1) + "\"");
			}
		}
	}

	private static void appendEscapedChar(int cp, StringBuilder sql) {
		for (char c : Character.toChars(cp)) {
			String hex = Integer.toHexString(c).toUpperCase();
			sql.append("\\u");
			for (int i = 0; i < 4 - hex.length(); ++i) {
				sql.append('0');
			}
			sql.append(hex);
		}
	}

	/**
	 * Doubles single quotes, so O'Brien becomes 'O''Brien'.
	 */
	private void appendSingleQuotedString(String value) {
		sql.append("'");
		for (int i = 0; i < value.length();) {
			int cp = value.codePointAt(i);
			if (cp == '\'') {
				sql.append("''");
			} else {
				sql.appendCodePoint(cp);
			}
			i += Character.charCount(cp);
		}
		sql.append("'");
	}

  /**
   * Accepts only code points from 31 to 127 other than the double quote; anything else throws.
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
  /**
   * Writes into the builder's own sql.
   */
  private void appendQuotedPathIdentifier(String value) {
    appendQuotedPathIdentifier(value,sql);
  }

  /**
   * Append the path as a quoted part of the SQL/JSON path.
   */
  private void appendPathAsLiteral(String ... path) {
    // Wraps the path in single quotes; steps a and b give '$."a"."b"', and no steps give '$'.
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
   * The same steps without the leading $, for extending another path.
   */
  private void appendPathIdentifiers(String ... path) {
    for (String s : path) {
      sql.append(".");
      appendQuotedPathIdentifier(s);
    }
  }

  /**
   * Writes into the given builder instead of sql, for assign text queued until later.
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
    // Copies only once a quote appears: it's becomes it''s, the quote being appended once here and
    // again below. Non-ASCII input throws; without quotes the same string is returned.
    StringBuilder result = null;
    for (int i = 0; i < userInput.length(); ) {
      int cp = userInput.codePointAt(i);

      if (cp == '\'') {
        if (result == null) {
          result = new StringBuilder(userInput.length() + 2);
          result.append(userInput,0,i);
        }
        result.appendCodePoint(cp); // SQL uses quote escaping
      }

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
   * Rejects only NUL and the double quote; every other string, the empty one included, passes.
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
   * True from 23 on except 23.2: 23.1 and 23.3 get treat(), while 23.2 and versions before 23 do
   * not.
   */
  public boolean isTreatAvailable(MongoSodaHandler handler) {
    int majorVersion = handler.getDbMajorVersion();
    int minorVersion = handler.getDbMinorVersion();
    return majorVersion > 23 || (majorVersion == 23 && minorVersion != 2);
  }

  /**
   * True before 23 and on 23.2, where the key column must be written explicitly.
   */
  public boolean isNotMaterializedColumn(MongoSodaHandler handler) {
    int majorVersion = handler.getDbMajorVersion();
    int minorVersion = handler.getDbMinorVersion();
    return majorVersion < 23 || (majorVersion == 23 && minorVersion == 2);
  }

  /**
   * 23.4 or any later major version.
   */
  public boolean is23aiOrNewer() {
    int majorVersion = handler.getDbMajorVersion();
    int minorVersion = handler.getDbMinorVersion();
    return majorVersion > 23 || (majorVersion == 23 && minorVersion >= 4);
  }

  /**
   * Renders a filter document as a where clause and, if it carries ordering, an order by, writing
   * to sql and returning this.
   */
  public SQLStageBuilder appendWhereAndOrderBy(BsonDocument bFilter, int indent) throws MongoSodaException
  {
    OracleDocument odoc = handler.bsonToOsonDocument(bFilter, null, false);
    try {
      // Strict mode follows the collection's JSON type, and duality-view collections are flagged
      // for the tree.
      boolean strictMode = handler.isCollectionJson23();
      AndORTree tree = AndORTree.createTree(odoc.getContentAs(JsonObject.class), strictMode, handler.isCollectionDualityViewBased());
      tree.generateJsonExists();
      if (tree.hasFilterSpec())
        {
          appendNewline(indent);
          sql.append("where ");
          tree.appendFilterSpec(sql, false,
                                JSON_COLUMN_NAME,
                                (String)null,
                                isTreatAvailable(handler),
                                allowBinds,
                                FACTORY);
        }
      // The tree's binder is added before the key binders, matching placeholder order: tree
      // predicates first, then the ID list.
      if (allowBinds) {
        bindValues.add(new StatementBinder() {
            @Override
            public int bind(OraclePreparedStatement stmt, int index, MongoSodaHandler handler) throws SQLException {
              return tree.bind(stmt, index, null);
            }
          });
      }
      // Key values found in the tree become an ID list filter after the predicates.
      bindIdValues(tree, indent); // Append a filter on the keys
      if (tree.hasOrderBy())
        {
          appendNewline(indent);
          sql.append("order by ");
          tree.appendFilterSpecOrderBy(sql, JSON_COLUMN_NAME, null);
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
    // Filters the input's ID column by the keys the tree extracted, extending an existing where or
    // starting one; each key gets a ? and a string binder.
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

    appendId(ID_COLUMN_NAME);
    sql.append(" in (");
    boolean first = true;
    for (String key : tree.getKeys() )
    {
      if (!first)
        sql.append(", ");
      sql.append("?");
      first = false;
      bindValues.add(new StatementBinder() {
          @Override
          public int bind(OraclePreparedStatement stmt, int index, MongoSodaHandler handler) throws SQLException {
            index++;
            stmt.setString(index,key);
            return index;
          }
      });
    }
    sql.append(")");
  }

  /**
   * Append a begin of subquery. This is a query that is then used
   * by a subsequent query.
   */
  private void appendBeginQuery() {
    // The common case: a subquery with the single column DATA.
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
   * Starts subquery "Qn", or the given name, with quoted columns: with for the first, a comma
   * otherwise. queryCount rises before the name is written, so a named subquery still uses up a
   * number.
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
   * Closes the subquery and records whether it exposes ID; only selectFromCollection passes true.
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
    // The subquery before the one being written: while writing Q5 this reads Q4, aliased q.
    appendFromClause(indent, queryCount - 1);
  }

  /**
   * A positive indent starts a new line; zero or a negative indent keeps from on the current line.
   */
  private void appendFromClause(int indent, int query) {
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

    /**
     * Writes the identifier in double quotes when valid; otherwise writes nothing and returns the
     * failure.
     */
    public AddStageResult appendId(String identifier, StringBuilder builder) {
    AddStageResult result = validateSqlQuotedIdentifier(identifier);
    if (result.success()) {
      builder.append("\"").append(identifier).append("\"");
    }
    return result;
  }

  /**
   * A subquery name by number, quoted.
   */
  private void appendQueryNameAsId(int id) {
    sql.append("\"").append(WITHPREFIX).append(id).append("\"");
  }

  /**
   * The newest subquery, used by the final select.
   */
  private void appendQueryNameAsId() {
    sql.append("\"").append(WITHPREFIX).append(queryCount).append("\"");
  }

  /**
   * Two spaces per level; zero or a negative level writes only the newline.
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
    // Checks the expression and all its children outside predicate context.
    return isSimpleExpression(expr,false);
  }

  private boolean isSimpleExpression(MongoExpression expr, MongoExpressionSqlTranslator.TranslationContext ctx) {
      return isSimpleExpression(expr,false,ctx);
  }

  private boolean isSimpleExpression(MongoExpression expr, boolean selfOnly) {
      return isSimpleExpression(expr, selfOnly, (MongoExpressionSqlTranslator.TranslationContext) null);
  }
  /**
   * Takes the predicate flag from the context, or false without one.
   */
  private boolean isSimpleExpression(MongoExpression expr, boolean selfOnly, MongoExpressionSqlTranslator.TranslationContext ctx) {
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
    // Once inside a boolean or comparison operator, every descendant is checked under the
    // predicate rules too.
    MongoExpression.ExpressionType type = expr.getExpressionType();
    // Boolean and comparison operators put the expression tree in predicate context
    if (isInPredicate ||
        type == MongoExpression.ExpressionType.BOOLEAN_OP ||
        type == MongoExpression.ExpressionType.COMP_OP)
        isInPredicate = true;

    // a simple expression is one handled natively by the path language
    if (( type == MongoExpression.ExpressionType.ARRAY_OP &&
        (
          expr.getOpType() == MongoArrayOp.FILTER || 
          expr.getOpType() == MongoArrayOp.MAP || 
          expr.getOpType() == MongoArrayOp.REV_ARRAY || 
          expr.getOpType() == MongoArrayOp.IS_ARRAY ||
          expr.getOpType() == MongoArrayOp.IDX_ARRAY ||
          expr.getOpType() == MongoArrayOp.RANGE ||
          expr.getOpType() == MongoArrayOp.FIRST || 
          expr.getOpType() == MongoArrayOp.LAST ||
          expr.getOpType() == MongoArrayOp.IN || 
          expr.getOpType() == MongoArrayOp.SIZE ||   
          expr.getOpType() == MongoArrayOp.ZIP || 
          expr.getOpType() == MongoArrayOp.REDUCE ||
          (is23aiOrNewer() && expr.getOpType() == MongoArrayOp.ELEM_AT)   
          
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
        (expr.getOpType() == MongoDatePartsOp.WEEK || 
         expr.getOpType() == MongoDatePartsOp.YEAR ||
         expr.getOpType() == MongoDatePartsOp.SECOND ||
         expr.getOpType() == MongoDatePartsOp.MONTH ||
         expr.getOpType() == MongoDatePartsOp.MINUTE ||
         expr.getOpType() == MongoDatePartsOp.MILLISECOND ||
         expr.getOpType() == MongoDatePartsOp.ISOWEEKYEAR ||
         expr.getOpType() == MongoDatePartsOp.ISOWEEK ||
         expr.getOpType() == MongoDatePartsOp.ISODAYOFWEEK ||
         expr.getOpType() == MongoDatePartsOp.HOUR ||
         expr.getOpType() == MongoDatePartsOp.DAYOFYEAR ||
         expr.getOpType() == MongoDatePartsOp.DAYOFWEEK ||
         expr.getOpType() == MongoDatePartsOp.DAYOFMONTH ||
         expr.getOpType() == MongoDatePartsOp.DATETOPARTS || 
         expr.getOpType() == MongoDatePartsOp.DATETOSTRING ||
         expr.getOpType() == MongoDatePartsOp.DATEFROMSTRING)
        )) { 
        // Any expression in the list above is not simple, whatever its children are. ELEM_AT
        // is listed only on 23.4 or newer.
        return false;
    }

    // If in-predicate we have stricter requirement
    if (isInPredicate && !isAllowedInPredicate(expr))
        return false;

    // selfOnly skips the children; doPreVisit uses it after the children were already moved into
    // temps.
    if (!selfOnly) {
      // check all the children
      for (MongoExpression child : expr.getChildExpressions()) {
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
        // Convert op 9 is the string conversion, which inside a predicate sets its own temp in
        // translateConvertOp.
        MongoExpression.ExpressionType type = expr.getExpressionType();
        if (type == MongoExpression.ExpressionType.ARRAY_EXPR ||
            type == MongoExpression.ExpressionType.OBJ_EXPR ||
            (type == MongoExpression.ExpressionType.CONVERT_OP &&
             expr.getOpType() == 9))
            return false;
        return true;
    }

  /**
   * Translates an expression tree into SQL/JSON path text and json_transform operations written
   * straight into the outer sql. Each node gets a context on a stack; doPreVisit first moves
   * non-simple children into temps, then the node writes either one path inside PATH '...' or its
   * own set operations ending in its temp. Literals become $bN references for a later passing
   * clause.
   */
  private class MongoExpressionSqlTranslator {
    /* list of U scalar JSON values to bind */
    private List<ExpressionBind> exprBindValues;
      /**
       * Indent given to root contexts.
       */
      private int topIndent;
      // In case we need some temporary variables
      private int tmpCount;

      // Maintain a context stack for translation
      private Deque<TranslationContext> contextStack;

    /**
     * Per-node translation state; parent links let variable lookups and reused temps pass between
     * levels.
     */
    private class TranslationContext {
      /* parent for nested expressions */
      private TranslationContext parent;

      /* current expression being translated with this context */
      private MongoExpression expr;

      /*
       * current statement indent level
       *
       */
      private int indent;

      /*
       * name of the temp variable used for storing the output
       */
      private String tmpVar;

      /*
       * input temp vars of the child expressions of this expression after
       * recursively calling visitChild() on these children iff the children
       * are compound ops. Each binding in this map is a pair of child expr
       * index in the expr's children expr list and the tmp var holding
       * the value of the child expr's translation.
       */
      private Map<Integer, String> childTmpVars;

      /*
       * if reuseTmpVar is non-null, the caller of visitChild will reuse this
       * tmpVar of the parent and not re-allocate their own.
       */
      private String reuseTmpVar;
      /*
       * "$let" variables that are scoped to the child expressions of this
       * expression
       */
      private Map<String, String> exprVarsMap;

      /* type of bind variable to be used for UScalar JSON literals */
      private BindType bindType;

      /*
       * Some expressions can be "leaf" expressions evaluating to either a
       * scalar value directly or a tmp var containing their evaluation or they
       * can be compound expressions evaluating to a tmp var containing their
       * evaluation.
       */
      private boolean allChildrenSimple() {
        return (childTmpVars == null || childTmpVars.isEmpty());
      }

      /**
       * True inside a boolean or comparison operator or when the node is one; set by
       * createNewContext.
       */
      private boolean isInPredicate = false;
    }

      /**
       * Starts a fresh bind list, so $b numbering restarts at 1 for each json_transform; called
       * once per transform before any translateExpr.
       */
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
       * Root contexts take topIndent and JSON binding; children inherit indent, bind type,
       * predicate flag and any temp the parent asked them to reuse. The new context goes on top of
       * the stack.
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
        contextStack.addFirst(newCtx);

        return newCtx;
      }

      /**
       * The innermost context, the one being translated.
       */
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
       * Names run $tmp, $tmp1, $tmp2 in order of reservation. A non-local variable is cached in
       * the context, so reserving again returns the same name; a local one is always new.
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
       * Resets the context stack and temp numbering but keeps the bind list, so several
       * expressions in one transform share one passing clause. Any exception, including a runtime
       * one, becomes a failure result carrying its message.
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
          return failure(e.getMessage());
        }
        
        return success();
      }

      /**
       * Pushes a context, lets doPreVisit move non-simple children into temps, writes the node by
       * type, closes the PATH quote if pre-visit opened one, and pops the context, returning it so
       * callers can read its tmpVar.
       */
      private TranslationContext translateExprInternal(MongoExpression expr) throws MongoSodaException {
        TranslationContext parentCtx = getCurrentContext();
        
        TranslationContext ctx = createNewContext(expr,parentCtx);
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
          // Closes the quote of the set opened by doPreVisit.
          doPostVisit();
        }

        // pop the current context
        return removeCurrentContext();
      }

    /**
     * Builds, but does not throw, the unsupported-operator exception; callers throw it.
     */
    private MongoSodaException exprNotSupported(MongoExpression expr)
        throws MongoSodaException {

      if (expr.getOp() != null) {
        return new MongoSodaException(
            MongoMessage.PSH_OP_NOT_SUPPORT.get(expr.getOp()));
      }

      return new MongoSodaException(MongoMessage.PSH_EXPR_NOT_SUPPORT.get(expr
          .getExpressionType()));
    }

    /**
     * Evaluates each variable's expression into a new local temp, binds the names in this context,
     * then evaluates in and copies its value into this expression's temp.
     */
    private void translateLetOp(MongoLetOp letOp, TranslationContext ctx)
        throws MongoSodaException {
      MongoExpression children[] = letOp.getChildExpressions();
      String vars[] = letOp.getVarNames();

      beginOpComment("$let", false, true, ctx.indent);

      /*
       * check if the original expression being translated (parent of this let
       * expr) has told us to reuse their tmp var - e.g. if we are translating a
       * top-level $let expr directly under a $project, then we'll reuse the
       * $project's allocated var
       */
      String tmpVar = reserveTmpVar(ctx);

      /*
       * translate the let expressions and assign results to new locals tmp
       * variables
       */
      List<String> localTmpVars = new ArrayList<String>();
      // Every variable is evaluated before any name is bound, so one variable's expression cannot
      // see another from the same $let.
      for (int i = 0; i < vars.length; i++) {
        String localTmpVar = appendChildAsNewTmpVar(children[i], i, ctx, false,
            true);
        localTmpVars.add(localTmpVar);
      }

      /*
       * now add the new local expr variable bindings
       */
      for (int i = 0; i < vars.length; i++) {
        addExprVar(vars[i], localTmpVars.get(i), ctx);
      }

      /*
       * now translate the 'in' expression and assign result to output var
       */
      String inTmpVar = appendChildAsNewTmpVar(children[children.length - 1],
          children.length - 1, ctx, false, true);
      // now write the result to our output tmpvar
      sql.append("set '").append(tmpVar).append("' = PATH '").append(inTmpVar)
          .append("'");

      endOpComment("$let", true, false, ctx.indent);
    }

    /**
     * null becomes the path keyword; other values are bound and referenced as $bN, N being the new
     * list size, so the third literal is $b3.
     */
    private void translateLiteral(MongoLiteralOp literalOp,
        TranslationContext ctx) {
      BsonValue value = literalOp.getValue();

      if (value.isNull()) {
        sql.append("null");
      } else {
        // The bind type in force is stored with the value, SQL for $in before 23.4.
        exprBindValues.add(new ExpressionBind(value, ctx.bindType));
        sql.append("$b" + exprBindValues.size());
      }

    }

    /**
     * $$ROOT is the document; $$CURRENT is a bound variable if one exists, else the document;
     * other names come from $let, $map, $filter or $reduce scopes, and unknown names throw. Inside
     * $map with as item, $$item.price becomes $item."price".
     */
    private void translatePathExpr(MongoPathExpr pathExpr,
        TranslationContext ctx) throws MongoSodaException {
      String[] steps = pathExpr.getSteps();
      String var = pathExpr.getVariable();

      switch (var) {
      case "ROOT":
        sql.append("$");
        break;

      case "CURRENT": {
        String current = lookupExprVar("CURRENT", ctx);
        if (current != null)
          sql.append(current);
        else
          sql.append("$");
        break;
      }

      default: {
        String varValue = lookupExprVar(var, ctx);
        if (varValue == null) {
          throw new MongoSodaException(MongoMessage.RR_VAR_NOT_SUPPORTED
              .get("$$" + var));
        } else {
          sql.append(varValue);
        }
        break;
      }
      }

      for (int i = 0; i < steps.length; i++) {
        sql.append(".");
        appendQuotedPathIdentifier(steps[i]);
      }
    }

    /**
     * Applies $sum, $avg, $max or $min over an array value. A null literal input gives 0 for $sum
     * and null otherwise; else the child is assigned to the temp, followed by [*] and the item
     * method.
     */
    private void translateAccumulateOp(MongoAccumulateOp accumulateOp,
        TranslationContext ctx) throws MongoSodaException {
      MongoExpression children[] = accumulateOp.getChildExpressions();
      MongoStageGroup.MongoAccumulator accumulator = accumulateOp
          .getAccumulator();
      String tmpVar = reserveTmpVar(ctx);

      if (children[0].getExpressionType() == MongoExpression.ExpressionType.LITERAL) {
        if (((MongoLiteralOp) children[0]).getValue().isNull()) {
          sql.append("set '").append(tmpVar).append("' = PATH '");
          sql.append(accumulator == MongoStageGroup.MongoAccumulator.$sum ? "0'" : "null'");
          return;
        }
      }
      

      visitChild(children[0], 0, ctx, false, true);

      sql.append("[*]");

      // After .sum(), a case resets a null result to 0, so an array of nulls sums to 0; $min skips
      // null elements before taking the minimum.
      switch (accumulator) {
      case $sum:
        sql.append(".sum()'");
        // Do not return NULL if all the input values for $sum are NULL
        sql.append(", ").append(" case when '")
        .append(tmpVar)
        .append(" == null' then (set '")
        .append(tmpVar)
        .append("' = 0) end");
        break;
      case $avg:
        sql.append(".avg()'");
        break;
      case $max:
        sql.append(".max()'");
        break;
      case $min:
        sql.append("?(@ != null)" + ".min()'");
        break;

      default:
        throw exprNotSupported(accumulateOp);
      }
    }

    /**
     * Builds newArray(...) inline; in a predicate the constructor is assigned to a temp instead,
     * since constructors are not allowed there.
     */
    private void translateArrayExpr(MongoArrayExpr arrayExpr,
                                    TranslationContext ctx) throws MongoSodaException {
      MongoExpression[] values = arrayExpr.getChildExpressions();
      if (ctx.isInPredicate) {
        String tmpVar = reserveTmpVar(ctx);
        sql.append("set '").append(tmpVar)
            .append("' = PATH '");
      }
      
      sql.append("newArray(");
      
      for (int i = 0; i < values.length; i++) {
        if (i > 0) {
          sql.append(",");
        }
        visitChild(values[i], i, ctx);
      }
      
      sql.append(ctx.isInPredicate ? ")'" : ")");
    }

    /**
     * As for arrays, with each key quoted and followed by its value inside newObject.
     */
    private void translateObjectExpr(MongoObjectExpr objExpr,
                                     TranslationContext ctx) throws MongoSodaException {
      if (ctx.isInPredicate) {
        String tmpVar = reserveTmpVar(ctx);
        sql.append("set '").append(tmpVar)
                .append("' = PATH '");
      }
      
      sql.append("newObject(");
      
      int i = 0;
      for (Map.Entry<String, MongoExpression> entry : objExpr.getEntries()) {
        if (i > 0) {
          sql.append(",");
        }
        appendQuotedPathIdentifier(entry.getKey());
        sql.append(", ");
        
        visitChild(entry.getValue(), i, ctx);
        i++;
      }
      
      sql.append(ctx.isInPredicate ? ")'" : ")");
    }

    /**
     * objectToArray becomes keyValues with the pair fields named k and v.
     */
    private void translateObjectToArrayOp(MongoObjectToArrayOp objToArrayOp,
        TranslationContext ctx) throws MongoSodaException {
      MongoExpression children[] = objToArrayOp.getChildExpressions();
      
      sql.append("keyValues(");
      visitChild(children[0], 0, ctx);
      sql.append(", \"k\", \"v\")");
    }

    /**
     * Shared code for single date parts: the input goes into a local temp, an optional null check
     * yields null, the type is checked, dateToObject runs with the option, and the chosen field is
     * read with nvl 0. DAYOFWEEK reads weekday + 1.
     */
    private void datePartOpSql(TranslationContext ctx, MongoExpression dateExpr,
        MongoExpression timeZoneExpr, String dateToObjectOption, String dateToObjField,
        String errorName, boolean checkForNull) throws MongoSodaException {
      String result = reserveTmpVar(ctx);
      String inputDate = reserveTmpVar(ctx, true);

      String dateToObjResult = reserveTmpVar(ctx, true);
      sql.append("set '").append(inputDate).append("' = PATH '");
      visitChild(dateExpr, 0, ctx);
      sql.append("',");
      appendNewline(ctx.indent);
      
      // Only hour, minute, second and millisecond ask for the null check; the case it opens is
      // closed at the end.
      if (checkForNull) {
        sql.append("case when '").append(inputDate)
        .append(" == null || !exists(").append(inputDate).append(".asis())'");
        appendNewline(ctx.indent);
        sql.append("then ( set '").append(result).append("' = PATH 'null' )");
        appendNewline(ctx.indent);
        sql.append("else (");
        appendNewline(ctx.indent);
      }
      
      appendDateInputCheck(ctx, inputDate, errorName);
      setDateToObject(ctx, timeZoneExpr, dateToObjResult, inputDate, dateToObjectOption);
      appendNewline(ctx.indent);
      sql.append("set '").append(result).append("' = PATH 'nvl(")
          .append(dateToObjResult).append(".").append(dateToObjField).append(" ,0)'");
      appendNewline(ctx.indent);
      
      if (checkForNull) {
        sql.append(") end");
      }
    }

    /**
     * Allows null, date, timestamp, timestamp with time zone and binary; any other type raises an
     * error naming the operator.
     */
    private void appendDateInputCheck(TranslationContext ctx, String inputTmpVar, String opr) 
        throws MongoSodaException {
      sql.append("check '").append(inputTmpVar).append(".type() in (\"null\", \"date\", \"timestamp\", \"timestamp with time zone\", \"binary\")'  else '");
      sql.append(MongoMessage.PSH_OP_NON_DATE_INPUT.get("$" + opr));
      sql.append("',");
      appendNewline(ctx.indent);
    }

    /**
     * Without a time zone, dateToObject reads the converted input directly; with one, setTimeZone
     * is applied first.
     */
    private void setDateToObject(TranslationContext ctx, MongoExpression timeZoneExpr,
        String localTmpVar, String inputTmpVar, String dateToObjectOption) throws MongoSodaException {
      if (timeZoneExpr == null) {
        sql.append("set '").append(localTmpVar).append("' = PATH ").append("'dateToObject(");
        appendToDateTime(inputTmpVar);
      } else {
        sql.append("set '").append(localTmpVar).append("' = PATH ").append("'dateToObject(setTimeZone(");
        appendToDateTime(inputTmpVar);
        sql.append(", ");
        visitChild(timeZoneExpr, 2, ctx);
        sql.append(")");
      }
      
      if (dateToObjectOption != null) {
        sql.append(", ").append(dateToObjectOption);
      }
      
      sql.append(")',");
    }

    /**
     * Each single-part operator calls datePartOpSql with its dateToObject option, field and name;
     * the three remaining operators are written out below.
     */
    private void translateDatePartsOp(MongoDatePartsOp datePartsOp,
        TranslationContext ctx) throws MongoSodaException {
      // opType selects the operator. For DAYOFWEEK to YEAR, the errorName argument passed below
      // names it.
      int opType = datePartsOp.getOpType();
      MongoExpression dateExpr = datePartsOp.getChildExpressions()[0];
      MongoExpression formatExpr = datePartsOp.getChildExpressions()[1];
      MongoExpression timeZoneExpr = datePartsOp.getChildExpressions()[2];
      MongoExpression onNullExpr = datePartsOp.getChildExpressions()[3];

      switch (opType) {
      case MongoDatePartsOp.DAYOFWEEK:
        datePartOpSql(ctx, dateExpr, timeZoneExpr, "\"week\"", "weekday + 1", "dayOfWeek", false);
        break;
      case MongoDatePartsOp.DAYOFMONTH:
        datePartOpSql(ctx, dateExpr, timeZoneExpr, null, "day", "dayOfMonth", false);
        break;
      case MongoDatePartsOp.DAYOFYEAR:
        datePartOpSql(ctx, dateExpr, timeZoneExpr, "\"week\"", "dayOfYear", "dayOfYear", false);
        break;
      case MongoDatePartsOp.HOUR:
        datePartOpSql(ctx, dateExpr, timeZoneExpr, null, "hour", "hour", true);
        break;
      case MongoDatePartsOp.ISODAYOFWEEK:
        datePartOpSql(ctx, dateExpr, timeZoneExpr, "\"iso\"", "isoDayOfWeek", "isoDayOfWeek", false);
        break;
      case MongoDatePartsOp.ISOWEEK:
        datePartOpSql(ctx, dateExpr, timeZoneExpr, "\"iso\"", "isoWeek", "isoWeek", false);
        break;
      case MongoDatePartsOp.ISOWEEKYEAR:
        datePartOpSql(ctx, dateExpr, timeZoneExpr, "\"iso\"", "isoWeekYear", "isoWeekYear", false);
        break;
      case MongoDatePartsOp.MILLISECOND:
        datePartOpSql(ctx, dateExpr, timeZoneExpr, "\"millis\"", "millisecond", "millisecond", true);
        break;
      case MongoDatePartsOp.MINUTE:
        datePartOpSql(ctx, dateExpr, timeZoneExpr, null, "minute", "minute", true);
        break;
      case MongoDatePartsOp.MONTH:
        datePartOpSql(ctx, dateExpr, timeZoneExpr, null, "month", "month", false);
        break;
      case MongoDatePartsOp.SECOND:
        datePartOpSql(ctx, dateExpr, timeZoneExpr, null, "second", "second", true);
        break;
      case MongoDatePartsOp.WEEK:
        datePartOpSql(ctx, dateExpr, timeZoneExpr, "\"week\"", "week", "week", false);
        break;
      case MongoDatePartsOp.YEAR:
        datePartOpSql(ctx, dateExpr, timeZoneExpr, null, "year", "year", false);
        break;
      // dateToParts converts the input, applies a time zone through a local temp if given, and
      // returns the object with iso_ms or millis fields depending on iso8601.
      case MongoDatePartsOp.DATETOPARTS:
        String tmpVar = reserveTmpVar(ctx);
        String inputTmpVar = reserveTmpVar(ctx, true);
        String localTmpVar = reserveTmpVar(ctx, true);

        sql.append("set '").append(inputTmpVar).append("' = PATH '");
        visitChild(dateExpr, 0, ctx);
        sql.append("',");
        appendNewline(ctx.indent);
        appendDateInputCheck(ctx, inputTmpVar, "dateToParts");

        if (timeZoneExpr != null) {
          sql.append("set '").append(localTmpVar).append("' = PATH ").append("'setTimeZone(toDateTime(");
          sql.append(inputTmpVar).append("), ");
          visitChild(timeZoneExpr, 2, ctx);
          sql.append(")',");
          appendNewline(ctx.indent);
          sql.append("set '").append(tmpVar).append("' = PATH '");
          sql.append("dateToObject(").append(localTmpVar);
        } else {
          appendNewline(ctx.indent);
          sql.append("set '").append(tmpVar).append("' = PATH '");
          sql.append("dateToObject(toDateTime(").append(inputTmpVar).append(")");
        }

        if (datePartsOp.getiso8601()) {
          sql.append(", \"iso_ms\" ");
        } else {
          sql.append(", \"millis\" ");
        }
        sql.append(")'");

        break;
      // dateToString copies the input into a local temp, handles onNull through a case, checks the
      // type, evaluates the format, converts and shifts the date, then formats it.
      case MongoDatePartsOp.DATETOSTRING:
        String serializedDateVar = reserveTmpVar(ctx);
        String inputDateVar = reserveTmpVar(ctx, true);
        String formatVar = reserveTmpVar(ctx, true);

        sql.append("set '").append(inputDateVar).append("' = PATH '");
        visitChild(dateExpr, 0, ctx);
        sql.append("',");
        appendNewline(ctx.indent);
        

        if (onNullExpr != null) {
          sql.append("case when '").append(inputDateVar)
          .append(" == null || !exists(").append(inputDateVar).append(".asis())'");
          appendNewline(ctx.indent);
          sql.append("then ( set '").append(serializedDateVar).append("' = PATH '");
          visitChild(onNullExpr, 3, ctx);
          sql.append("')");
          appendNewline(ctx.indent);
          sql.append("else (");
          appendNewline(ctx.indent);
        }

        appendDateInputCheck(ctx, inputDateVar, "dateToString");

        if (formatExpr != null) {
          sql.append("set '").append(formatVar).append("' = PATH '");
          visitChild(formatExpr, 1, ctx);
          sql.append("',");
          appendNewline(ctx.indent);
        }

        // The same temp is overwritten step by step: converted to a datetime, then shifted to the
        // time zone.
        sql.append("set '").append(inputDateVar).append("' = PATH ")
           .append("'toDateTime(").append(inputDateVar).append(")', ");
        if (timeZoneExpr != null) {
          appendNewline(ctx.indent);
          sql.append("set '").append(inputDateVar).append("' = PATH ")
             .append("'setTimeZone(").append(inputDateVar).append(", ");
          visitChild(timeZoneExpr, 2, ctx);
          sql.append(")',");
        }
        
        appendNewline(ctx.indent);
        sql.append("set '").append(serializedDateVar).append("' = PATH ")
           .append("'").append("formatDate(");
        sql.append(inputDateVar);
        
        if (formatExpr != null) {
          sql.append(", ").append(formatVar);
        }
        sql.append(")'").append(" ");

        /* Shift the day of week produced for %w and %u up by one */
        if (formatExpr != null) {
          // With a format, %w and %u results are raised by one, so "3" becomes "4".
          sql.append(","); 
          appendNewline(ctx.indent);
          sql.append("case when '").append(formatVar).append("==\"%w\" || ")
          .append(formatVar).append("==\"%u\"'");
          appendNewline(ctx.indent);
          sql.append("then (");
          sql.append("set '").append(serializedDateVar)
             .append("' = PATH 'string(toInteger(").append(serializedDateVar).append(")+1)')");
          appendNewline(ctx.indent);
          sql.append("else () end");
        }
        
        if (onNullExpr != null) {
          appendNewline(ctx.indent);
          sql.append(") end");
        }

        break;
      // dateFromString parses with the optional format, replaces a null or missing result with
      // onNull, and adds the time zone inside the else branch when onNull is given.
      case MongoDatePartsOp.DATEFROMSTRING:
        String parsedDate = reserveTmpVar(ctx);
        // Child indexes are the positions in the child array: date 0, format 1, timezone 2, onNull 3.
        {
          sql.append("set '").append(parsedDate).append("' = PATH 'parseDate").append("(");
          visitChild(dateExpr, 0, ctx);
          if (formatExpr != null) {
            sql.append(", ");
            visitChild(formatExpr, 1, ctx);
          }
          sql.append(")'");
        }

        if (onNullExpr != null) {
          sql.append(",");
          appendNewline(ctx.indent);
          sql.append("case when '").append(parsedDate).append(" == null || !exists(")
          .append(parsedDate).append(".asis())'");
          appendNewline(ctx.indent);
          sql.append("then ( set '").append(parsedDate).append("' = PATH '");
          visitChild(onNullExpr, 3, ctx);
          sql.append("')");
          appendNewline(ctx.indent);          
          sql.append("else ( ");          
        }

        if (timeZoneExpr != null) {
          if (onNullExpr == null) {
            sql.append(",");
          }
          appendNewline(ctx.indent);
          sql.append("set '").append(parsedDate).append("' = PATH 'addTimeZone(").append(parsedDate).append(", ");
          visitChild(timeZoneExpr, 2, ctx);
          sql.append(")'");
        }

        if (onNullExpr != null) {
          sql.append(") end");
        }
        
        break;
      default:
        throw exprNotSupported(datePartsOp);
      }
    }

    /**
     * ifNull becomes coalesce over all children in order.
     */
    private void translateIfNullOp(MongoIfNullOp ifNullOp,
        TranslationContext ctx) throws MongoSodaException {
      MongoExpression[] children = ifNullOp.getChildExpressions();

      sql.append("coalesce(");
      
      for (int i = 0; i < children.length; i++) {
        if (i > 0) {
          sql.append(", ");
        }
        
        visitChild(children[i], i, ctx);
      }
      
      sql.append(")");
    }

        /**
         * Translates operators on numeric values.
         *
         * @param numericOp Numeric operator to be translated.
         * @param ctx Explanatory state and context used in the translation.
         * @throws MongoSodaException exception generated while translating operator
         */
        private void translateNumericOp(MongoNumericOp numericOp, TranslationContext ctx) throws MongoSodaException {

            // Function-style ops take one or two arguments; infix ops join all children. Op 0 with
            // children x and y*z gives x + (y * z), since non-literal, non-path children are
            // parenthesized.
            MongoExpression[] children = numericOp.getChildExpressions();

            int opType = numericOp.getOpType();
            // Function-style operators: pow, round, truncate, log, atan2
            if (opType == 4 || opType == 5
                    || opType == 7 || opType == 8
                    || opType == 9) {

                switch (opType) {
                    case 4:
                        sql.append("pow(");
                        break;
                    case 5:
                        sql.append("round(");
                        break;
                    case 7:
                        sql.append("truncate(");
                        break;
                    case 8:
                        sql.append("log(");
                        break;
                    case 9:
                        sql.append("atan2(");
                        break;
                }

                visitChild(children[0], 0, ctx);
                if (children.length > 1 && children[1] != null) {
                    sql.append(", ");
                    visitChild(children[1], 1, ctx);
                }
                sql.append(")");
            } else {
                for (int i = 0; i < children.length; i++) {
                    if (i > 0) {
                        switch (opType) {
                            case 0:
                                sql.append(" + ");
                                break;
                            case 1:
                                sql.append(" / ");
                                break;
                            case 2:
                                sql.append(" % ");
                                break;
                            case 3:
                                sql.append(" * ");
                                break;
                            case 6:
                                sql.append(" - ");
                                break;
                            default:
                                throw exprNotSupported(numericOp);
                        }
                    }
                    visitChild(children[i], i, ctx, true);
                }
            }
        }

        /**
         * Translates single numeric operator expression.
         *
         * @param numeric1Op Numeric operator to be translated.
         * @param ctx Explanatory state and context used in the translation.
         * @throws MongoSodaException exception generated while translating operator
         */
        private void translateNumeric1Op(MongoNumeric1Op numeric1Op, TranslationContext ctx) throws MongoSodaException {
            // Single-argument functions; op 5 appends base 10 to log, giving log(x,10), and ops 16
            // and 17 multiply by a fixed ratio and by its inverse.
            MongoExpression child = numeric1Op.getChildExpressions()[0];
            boolean log10 = false;

            switch (numeric1Op.getOpType()) {
                case 0:
                    sql.append("abs(");
                    break;
                case 1:
                    sql.append("ceiling(");
                    break;
                case 2:
                    sql.append("exp(");
                    break;
                case 3:
                    sql.append("floor(");
                    break;
                case 4:
                    sql.append("log(");
                    break;
                case 5:
                    sql.append("log(");
                    log10 = true;
                    break;
                case 6:
                    sql.append("sqrt(");
                    break;
                case 7:
                    sql.append("sin(");
                    break;
                case 8:
                    sql.append("cos(");
                    break;
                case 9:
                    sql.append("tan(");
                    break;
                case 10:
                    sql.append("asin(");
                    break;
                case 11:
                    sql.append("acos(");
                    break;
                case 12:
                    sql.append("atan(");
                    break;
                case 13:
                    sql.append("sinh(");
                    break;
                case 14:
                    sql.append("cosh(");
                    break;
                case 15:
                    sql.append("tanh(");
                    break;
                case 16:
                    sql.append("((3.14159265358979/180) * ");
                    break;
                case 17:
                    sql.append("((180/3.14159265358979) * ");
                    break;
                default:
                    throw exprNotSupported(numeric1Op);
            }

            visitChild(child, 0, ctx);
            if (log10) {
                sql.append(",10");
            }
            sql.append(")");
        }

        /**
         * Translates operators on a string values.
         *
         * @param stringOp String operator to be translated.
         * @param ctx Explanatory state and context used in the translation.
         * @throws MongoSodaException exception generated while translating operator
         */
        private void translateStringOp(MongoStringOp stringOp, TranslationContext ctx) throws MongoSodaException {
            // String operators: several are inline path functions, while ops 3, 13 and 15 are
            // written as checked operation sequences framed by begin and end comments.
            String opName = stringOp.getOp();
            MongoExpression[] children = stringOp.getChildExpressions();

            switch (stringOp.getOpType()) {
                // Concatenation through addStrings over all children.
                case 0:
                    for (int i = 0; i < children.length; i++) {
                        if (i == 0) {
                            sql.append("addStrings(");
                        } else {
                            sql.append(", ");
                        }
                        visitChild(children[i], i, ctx);
                    }
                    sql.append(")");
                    break;
                case 7:
                    sql.append("strcasecmp(");
                    visitChild(children[0], 0, ctx);
                    sql.append(", ");
                    visitChild(children[1], 1, ctx);
                    sql.append(")");
                    break;
                // Substring search: every argument goes into a local temp, null input gives null,
                // the string and optional index checks run, and strstr gets the arguments.
                case 3:
                    beginOpComment(opName, false, true, ctx.indent);
                    String tmpVar = reserveTmpVar(ctx);

                    String[] localTmpVars = new String[4];
                    for (int i = 0; i < children.length; i++) {
                        localTmpVars[i] = appendChildAsNewTmpVar(children[i], i, ctx, false, true);
                    }

                    appendNullInputCheck(tmpVar, localTmpVars[0], ctx);

                    appendNewline(ctx.indent + 1);

                    appendStringInputCheck(opName, localTmpVars[0], localTmpVars[1], ctx.indent + 1, false);

                    if (children.length > 2) {
                        appendIntegerInputCheck(opName, localTmpVars[2], ctx.indent + 1);
                    }
                    if (children.length > 3) {
                        appendIntegerInputCheck(opName, localTmpVars[3], ctx.indent + 1);
                    }

                    sql.append("set '").append(tmpVar).append("' = PATH '").append("strstr(");
                    for (int i = 0; i < children.length; i++) {
                        if (i > 0) {
                            sql.append(", ");
                        }
                        // With start 2, end 5 and substring ab, the end argument is 5-2+2-1 = 4.
                        if (i == 3) {
                            // The end index is passed as end - start + length(substring) - 1
                            sql.append(localTmpVars[3]).append("-").append(localTmpVars[2]).append("+").append("length(")
                               .append(localTmpVars[1]).append(")-1");
                        } else {
                            sql.append(localTmpVars[i]);
                        }
                    }
                    sql.append(")'");

                    appendNewline(ctx.indent);
                    sql.append(") end");
                    endOpComment(opName, true, false, ctx.indent);
                    break;
                // Substring with start and length passed straight through.
                case 10:
                    sql.append("substr(");
                    visitChild(children[0], 0, ctx);
                    sql.append(",");
                    visitChild(children[1], 1, ctx);
                    sql.append(",");
                    visitChild(children[2], 2, ctx);
                    sql.append(")");
                    break;
                case 11:
                    sql.append("lower(");
                    visitChild(children[0], 0, ctx);
                    sql.append(")");
                    break;
                case 12:
                    sql.append("upper(");
                    visitChild(children[0], 0, ctx);
                    sql.append(")");
                    break;
                // Replaces the first occurrence only, hence the trailing 1; find and replacement
                // may be null.
                case 13:
                    beginOpComment(opName, false, true, ctx.indent);
                    tmpVar = reserveTmpVar(ctx);

                    localTmpVars = new String[3];
                    for (int i = 0; i < children.length; i++) {
                        localTmpVars[i] = appendChildAsNewTmpVar(children[i], i, ctx, false, true);
                    }

                    appendStringInputCheck(opName, localTmpVars[1], localTmpVars[2], ctx.indent, true);

                    sql.append("set '").append(tmpVar).append("' = PATH '")
                       .append("replace(").append(localTmpVars[0]).append(", ")
                       .append(localTmpVars[1]).append(", ").append(localTmpVars[2]).append(", 1)'");

                    endOpComment(opName, true, false, ctx.indent);
                    break;
                // Byte length of the string; null or missing input gives null.
                case 15:
                    beginOpComment(opName, false, true, ctx.indent);
                    String tmpVarBS = reserveTmpVar(ctx);

                    String localTmpVar = appendChildAsNewTmpVar(children[0], 0, ctx, false, true);

                    appendNullInputCheck(tmpVarBS, localTmpVar, ctx);

                    appendNewline(ctx.indent + 1);

                    sql.append("set '").append(tmpVarBS).append("' = PATH '").append("length(").append(localTmpVar);
                    sql.append(", \"bytes\")'");

                    appendNewline(ctx.indent);
                    sql.append(") end");
                    endOpComment(opName, true, false, ctx.indent);
                    break;
                default:
                    throw exprNotSupported(stringOp);
            }
        }

        /**
         * Translates trimming operators on string values.
         *
         * @param trimOp Trimming operator to be translated.
         * @param ctx Explanatory state and context used in the translation.
         * @throws MongoSodaException exception generated while translating operator
         */
        private void translateTrimStringOp(MongoTrimStrOp trimOp, TranslationContext ctx) throws MongoSodaException {
            // trim, ltrim or rtrim, with an optional character set as the second argument.
            MongoExpression[] children = trimOp.getChildExpressions();

            switch (trimOp.getOpType()) {
                case 0:
                    sql.append("trim(");
                    break;
                case 1:
                    sql.append("ltrim(");
                    break;
                case 2:
                    sql.append("rtrim(");
                    break;
                default:
                    throw exprNotSupported(trimOp);
            }

            visitChild(children[0], 0, ctx);
            if (children.length > 1) {
                sql.append(", ");
                visitChild(children[1], 1, ctx);
            }
            sql.append(")");
        }

        /**
         * Translates operators on boolean values.
         *
         * @param booleanOp Boolean expression to be translated.
         * @param ctx Explanatory state and context used in the translation.
         * @throws MongoSodaException exception generated while translating operator
         */
        private void translateBooleanOp(MongoBooleanOp booleanOp, TranslationContext ctx) throws MongoSodaException {
            // Op 2 negates one operand, op 0 joins operands with && and op 1 with ||;
            // appendBooleanOperand coerces each operand.
            MongoExpression[] children = booleanOp.getChildExpressions();
            int opType = booleanOp.getOpType();
            if (opType == 2) {
                sql.append("!");
                appendBooleanOperand(children[0], 0, ctx);
            } else if (opType == 0 || opType == 1) {
                for (int i = 0; i < children.length; i++) {
                    if (i > 0) {
                        sql.append(opType == 0 ? " && " : " || ");
                    }
                    appendBooleanOperand(children[i], i, ctx);
                }
            } else {
                throw exprNotSupported(booleanOp);
            }
        }

        /**
         * Translates comparison operators.
         *
         * @param compOp Comparison operator to be translated.
         * @param ctx Explanatory state and context used in the translation.
         * @throws MongoSodaException exception generated while translating operator
         */
        private void translateCompOp(MongoCompOp compOp, TranslationContext ctx) throws MongoSodaException {
            // For binary comparisons the left operand is written first and the operator and right
            // operand follow; op 0, $cmp, is a case yielding 1, -1 or 0 and writes both operands
            // itself.
            MongoExpression[] children = compOp.getChildExpressions();

            if (compOp.getOpType() != 0) {
                visitChild(children[0], 0, ctx);
            }
            switch (compOp.getOpType()) {
                case 0:
                    beginOpComment("$cmp", false, true, ctx.indent);
                    String tmpVar = reserveTmpVar(ctx);
                    sql.append("case when '$?(");
                    visitChild(children[0], 0, ctx);
                    sql.append(" > ");
                    visitChild(children[1], 1, ctx);
                    sql.append(")'");
                    ctx.indent++;
                    appendNewline(ctx.indent);
                    sql.append("then (set '").append(tmpVar).append("' = 1)");
                    appendNewline(ctx.indent);
                    sql.append("when '$?(");
                    visitChild(children[0], 0, ctx);
                    sql.append(" < ");
                    visitChild(children[1], 1, ctx);
                    sql.append(")'");
                    appendNewline(ctx.indent);
                    sql.append("then (set '").append(tmpVar).append("' = -1)");
                    appendNewline(ctx.indent);
                    sql.append("else (set '").append(tmpVar).append("' = 0) end");
                    ctx.indent--;
                    endOpComment("$cmp", true, false, ctx.indent);
                    break;
                case 1:
                    sql.append(" == ");
                    visitChild(children[1], 1, ctx);
                    break;
                case 2:
                    sql.append(" > ");
                    visitChild(children[1], 1, ctx);
                    break;
                case 3:
                    sql.append(" >= ");
                    visitChild(children[1], 1, ctx);
                    break;
                case 4:
                    sql.append(" < ");
                    visitChild(children[1], 1, ctx);
                    break;
                case 5:
                    sql.append(" <= ");
                    visitChild(children[1], 1, ctx);
                    break;
                case 6:
                    sql.append(" != ");
                    visitChild(children[1], 1, ctx);
                    break;
                default:
                    throw exprNotSupported(compOp);
            }
        }

    /**
     * Translate array operators
     *
     * @param arrayOp The operator to translate (starting with $, such as $map)
     * @param ctx     The translation context
     * @throws MongoSodaException When running the translation steps of the
     *                            expression
     */
    private void translateArrayOp(MongoArrayOp arrayOp, TranslationContext ctx) throws MongoSodaException {
      // Array operators: some are inline path functions, others operation sequences that leave
      // their result in the context's temp.
      String opName = arrayOp.getOp();
      MongoExpression[] children = arrayOp.getChildExpressions();

      switch (arrayOp.getOpType()) {
        // $filter: builds a new array by walking the input with nested path, binding as to the
        // current element, evaluating cond per element and appending the element when true. From
        // 23.4 on, an array check and a null case wrap the loop.
        case MongoArrayOp.FILTER: {
          beginOpComment("$filter", false, true, ctx.indent);
          MongoExpression input = children[0];
          String as = arrayOp.getName();
          String asVar = escapeSqlStringLiteral("$" + as);
          addExprVar(as, asVar, ctx);
          MongoExpression cond = children[1];

          String tmpVar = reserveTmpVar(ctx);
          String inputTmpVar = appendChildAsNewTmpVar(input, 0, ctx, false, true);

          int indent;
          if (!is23aiOrNewer()) {
            indent = ctx.indent;
          } else {
            indent = ctx.indent + 1;
            appendArrayInputCheck("$filter", tmpVar, inputTmpVar, ctx);
            appendNewline(indent);
          }

          sql.append("set '").append(tmpVar).append("' = PATH 'newArray()',");
          appendNewline(indent);
          sql.append("nested path '").append(inputTmpVar).append("[*]' (");
          appendNewline(indent + 1);
          //  "set '$asvar' = @"
          sql.append("set '").append(asVar).append("' = PATH '@'");
          String condTmpVar = appendChildAsNewTmpVar(cond, 1, ctx, true, true, indent + 1, null);
          // Append the current element only when the condition holds
          sql.append("case when '@?(").append(condTmpVar).append(" == true)'");
          appendNewline(indent + 1);
          sql.append("then (append '").append(tmpVar).append("'= PATH '@') end");
          if (!is23aiOrNewer()) {
            sql.append(" )");
          } else {
            appendNewline(indent);
            sql.append(")");
            appendNewline(ctx.indent);
            sql.append(") end");
          }
          // A positive limit keeps only the first matches: limit 2 gives slice(tmp, 0, 2).
          if (arrayOp.getLimit() > 0) {
            sql.append(",");
            appendNewline(ctx.indent);
            sql.append("set '").append(tmpVar).append("' = PATH '")
                    .append("slice(").append(tmpVar).append(", 0, ")
                    .append(arrayOp.getLimit()).append(")'");
          }
          endOpComment("$filter", true, false, ctx.indent);
          break;
        }
        // $in: indexOf of the value in the array, then >= 0. Before 23.4, literals here are bound
        // for SQL without treat().
        case MongoArrayOp.IN: {

          if (!is23aiOrNewer()) {
            ctx.bindType = BindType.SQL;
          }

          String tmpVar = reserveTmpVar(ctx);
          String localTmpVar = reserveTmpVar(ctx, true);

          sql.append("set '").append(localTmpVar).append("' = PATH 'indexOf(");
          visitChild(children[0], 0, ctx);
          sql.append(", ");
          visitChild(children[1], 1, ctx);
          sql.append(")',");
          appendNewline(ctx.indent);
          sql.append("set '").append(tmpVar).append("' = PATH '").append(localTmpVar).append(" >= 0'");
          break;
        }
        // indexOfArray, 23.4 and later only: start and end go into temps and must be non-negative
        // numbers; the end is passed as end minus start, so start 1 and end 4 give 3.
        case MongoArrayOp.IDX_ARRAY: {
          if (!is23aiOrNewer()) {
            throw exprNotSupported(arrayOp);
          }

          String tmpVar = reserveTmpVar(ctx);

          String[] localTmpVars = new String[2];

          for (int i = 2; i < children.length; i++) {
            localTmpVars[i - 2] = appendChildAsNewTmpVar(children[i], i, ctx, false, true);
          }

          if (children.length > 2) {
            appendIntegerInputCheck(opName, localTmpVars[0], ctx.indent);
          }
          if (children.length > 3) {
            appendIntegerInputCheck(opName, localTmpVars[1], ctx.indent);
          }
          sql.append("set '").append(tmpVar).append("' = PATH 'indexOf(");
          for (int i = 0; i < children.length; i++) {
            if (i > 0) {
              sql.append(", ");
            }
            if (i == 3) {
              // Fourth argument is passed as end minus start
              sql.append(localTmpVars[1]).append("-").append(localTmpVars[0]);
            } else if (i == 2) {
              sql.append(localTmpVars[0]);
            } else {
              visitChild(children[i], i, ctx);
            }
          }
          sql.append(")'");
          break;
        }
        // isArray assigns the child to the temp and tests its type.
        case MongoArrayOp.IS_ARRAY: {
          reserveTmpVar(ctx);
          visitChild(children[0], 0, ctx, false, true);
          sql.append(".type() == \"array\"'");
          break;
        }
        // $map: like $filter, but appends the in expression's value for every element.
        case MongoArrayOp.MAP: {
          beginOpComment("$map", false, true, ctx.indent);
          MongoExpression input = children[0];
          String as = arrayOp.getName();
          String asVar = escapeSqlStringLiteral("$" + as);
          MongoExpression in = children[1];

          String tmpVar = reserveTmpVar(ctx);
          String inputTmpVar = appendChildAsNewTmpVar(input, 0, ctx, false, true);

          int indent;
          if (!is23aiOrNewer()) {
            indent = ctx.indent;
          } else {
            indent = ctx.indent + 1;
            appendArrayInputCheck("$map", tmpVar, inputTmpVar, ctx);
            appendNewline(indent);
          }

          sql.append("set '").append(tmpVar).append("' = PATH 'newArray()',");
          appendNewline(indent);
          sql.append("nested path '").append(inputTmpVar).append("[*]' (");
          appendNewline(indent + 1);
          //  "set '$asvar' = @"
          sql.append("set '").append(asVar).append("' = PATH '@'");

          addExprVar(as, asVar, ctx);

          String inTmpVar = appendChildAsNewTmpVar(in, 1, ctx, true, true, indent + 1, null);
          sql.append("append '").append(tmpVar).append("' = PATH '")
                  .append(inTmpVar).append("'");

          if (!is23aiOrNewer()) {
            sql.append(")");
          } else {
            appendNewline(indent);
            sql.append(")");
            appendNewline(ctx.indent);
            sql.append(") end");
          }
          endOpComment("$map", true, false, ctx.indent);
          break;
        }
        // arrayToObject becomes mergeFields with the pair fields named k and v.
        case MongoArrayOp.ARR_TO_OBJ: {
          sql.append("mergeFields(");
          visitChild(children[0], 0, ctx);
          sql.append(", \"k\", \"v\")");
          break;
        }
        // $range: start and end must be numbers and a step must also be non-zero; without a step,
        // 1 is used, so start 0 and end 6 give generate(0, 6, 1).
        case MongoArrayOp.RANGE: {

          String tmpVar = reserveTmpVar(ctx);
          String start = appendChildAsNewTmpVar(children[0], 0, ctx, false, true);
          String end = appendChildAsNewTmpVar(children[1], 0, ctx, false, true);
          appendIntegerInputCheck(opName, start, ctx.indent, false, false);
          appendIntegerInputCheck(opName, end, ctx.indent, false, false);
          String step = null;
          if (children.length > 2) {
            step = appendChildAsNewTmpVar(children[2], 0, ctx, false, true);
            appendIntegerInputCheck(opName, step, ctx.indent, false, true);
          }

          sql.append("set '").append(tmpVar).append("' = PATH '")
                  .append("generate(")
                  .append(start).append(", ").append(end);
          if (children.length < 3) {
            sql.append(", 1");
          } else {
            sql.append(", ").append(step);
          }
          sql.append(")'");
          break;
        }
        // $reduce: value starts as initialValue in a temp, this is the current element @, and each
        // iteration overwrites value with in; an object in is set field by field. The final value
        // is copied to the result.
        case MongoArrayOp.REDUCE: {

          beginOpComment("$reduce", false, true, ctx.indent);
          MongoExpression input = children[0];
          MongoExpression initialValue = children[1];
          MongoExpression in = children[2];
          String tmpVar = reserveTmpVar(ctx);
          String inputTmpVar = appendChildAsNewTmpVar(input, 0, ctx, false, true);
          int indent;
          String valueTmpVar;
          if (!is23aiOrNewer()) {
            indent = ctx.indent;
            valueTmpVar = appendChildAsNewTmpVar(initialValue, 0, ctx, false, true);
          } else {
            indent = ctx.indent + 1;
            appendArrayInputCheck("$reduce", tmpVar, inputTmpVar, ctx);
            appendNewline(ctx.indent + 1);
            valueTmpVar = appendChildAsNewTmpVar(initialValue, 0, ctx, false, true, indent, null);
          }

          addExprVar("value", valueTmpVar, ctx);
          addExprVar("this", "@", ctx);

          sql.append("nested path '").append(inputTmpVar).append("[*]' (");
          appendNewline(indent + 1);

          if (in.getExpressionType() == MongoExpression.ExpressionType.OBJ_EXPR) {
            MongoObjectExpr objExpr = (MongoObjectExpr) in;
            int i = 0;
            for (Map.Entry<String, MongoExpression> e : objExpr.getEntries()) {
              if (i > 0) {
                sql.append(",");
                appendNewline(indent + 1);
              }
              i++;
              if (isSimpleExpression(e.getValue(), ctx)) {
                sql.append("set '").append(valueTmpVar).append(".");
                appendQuotedPathIdentifier(e.getKey());
                sql.append("' = ");
                appendChildAsPath(e.getValue());
              } else {
                String inTmpVar = appendChildAsNewTmpVar(e.getValue(), 2, ctx, true,
                      false, true, indent + 1, null);

                sql.append("set '").append(valueTmpVar).append(".");
                appendQuotedPathIdentifier(e.getKey());
                sql.append("' = PATH '").append(inTmpVar).append("'");
              }
            }
          } else {
            if (isSimpleExpression(in, ctx)) {
              sql.append("set '").append(valueTmpVar).append("' = ");
              appendChildAsPath(in);
            } else {
              String inTmpVar = appendChildAsNewTmpVar(in, 2, ctx, true,
                      false, true, indent + 1, null);
              sql.append("set '").append(valueTmpVar).append("' = PATH '")
                      .append(inTmpVar).append("'");
            }
          }

          appendNewline(indent);
          sql.append("),");
          appendNewline(indent);
          sql.append("set '").append(tmpVar)
                  .append("' = PATH '").append(valueTmpVar).append("'");
          if (is23aiOrNewer()) {
            appendNewline(ctx.indent);
            sql.append(") end");
          }

          endOpComment("$reduce", true, false, ctx.indent);
          break;
        }
        // $reverseArray copies the input into the temp and sorts it in reverse; from 23.4 on, null
        // on missing and ignore on empty are added.
        case MongoArrayOp.REV_ARRAY: {
          String tmpVar = reserveTmpVar(ctx);
          sql.append("set '").append(tmpVar).append("' = ");
          appendChildAsPath(children[0], 0, ctx);
          sql.append(",");
          appendNewline(ctx.indent);
          sql.append("sort ").append("'").append(tmpVar)
                  .append(is23aiOrNewer() 
                          ? "' reverse null on missing ignore on empty" : "' reverse");
          break;
        }
        // $size: before 23.4 an item method on the temp; from 23.4 an explicit array type check
        // comes first.
        case MongoArrayOp.SIZE: {
          String tmpVar = reserveTmpVar(ctx);
          visitChild(children[0], 0, ctx, false, true);
          if (!is23aiOrNewer()) {
            sql.append(".size()'");
          } else {
            sql.append("',");
            appendNewline(ctx.indent);
            appendArrayInputCheck("$size", tmpVar, ctx);
            sql.append("set '").append(tmpVar).append("' = PATH '")
                    .append(tmpVar).append(".size()'");
          }
          break;
        }
        // $slice with two arguments passes null as the position: [arr, 2] gives slice(arr, null,
        // 2).
        case MongoArrayOp.SLICE: {
          sql.append("slice(");
          visitChild(children[0], 0, ctx);
          sql.append(", ");
          if (children.length == 2) {
            sql.append("null, ");
            visitChild(children[1], 1, ctx);
          } else {
            visitChild(children[1], 1, ctx);
            sql.append(", ");
            visitChild(children[2], 2, ctx);
          }
          sql.append(")");
          break;
        }
        // $zip: with defaults, every input is padded to the longest length using its own default
        // element before being combined; pivotArrays is used when isLongest is set and
        // rotateArrays otherwise.
        case MongoArrayOp.ZIP: {
          boolean isLongest = arrayOp.isLongest();
          MongoExpression defaults = arrayOp.getDefaults();
          String tmpVar = reserveTmpVar(ctx);
          List<String> arrayTmpVars = new ArrayList<>();
          if (defaults != null) {
            beginOpComment("$zip", false, true, ctx.indent);

            String sizeTmpVar = reserveTmpVar(ctx, true);
            String defaultsTmpVar = appendChildAsNewTmpVar(defaults, -1, ctx, false, true);

            sql.append("set '").append(sizeTmpVar).append("' = PATH 'greatest(");
            for (int i = 0; i < children.length; i++) {
              if (i > 0) {
                sql.append(", ");
              }
              visitChild(children[i], i, ctx);
              sql.append(".size()");
            }
            sql.append(")'");

            for (int i = 0; i < children.length; i++) {
              sql.append(",");
              appendNewline(ctx.indent);
              String arrTmpVar = reserveTmpVar(ctx, true);
              arrayTmpVars.add(arrTmpVar);
              sql.append("let '").append(arrTmpVar).append("' = PATH 'padArray(");
              visitChild(children[i], i, ctx);
              sql.append(", ").append(sizeTmpVar).append(", ");
              sql.append(defaultsTmpVar).append("[").append(i).append("])'");
            }
            sql.append(",");
            appendNewline(ctx.indent);
          }

          sql.append("set '").append(tmpVar).append("' = PATH '");
          for (int i = 0; i < children.length; i++) {
            if (i == 0) {
              sql.append(isLongest ? "pivotArrays(" : "rotateArrays(");
            } else {
              sql.append(", ");
            }
            if (defaults == null) {
              visitChild(children[i], i, ctx);
            } else {
              sql.append(arrayTmpVars.get(i));
            }
          }
          sql.append(")'");
          if (defaults != null) {
            endOpComment("$zip", true, false, ctx.indent);
          }
          break;
        }
        // $arrayElemAt is inline before 23.4; from 23.4 it sets the temp with ignore on empty.
        case MongoArrayOp.ELEM_AT: {
          if (!is23aiOrNewer()) {
            sql.append("elementAt(");
          } else {
            String tmpVar = reserveTmpVar(ctx);
            sql.append("set '").append(tmpVar).append("' = PATH '")
                    .append("elementAt(");
          }
          visitChild(children[0], 0, ctx);
          sql.append(", ");
          visitChild(children[1], 1, ctx);
          sql.append(!is23aiOrNewer() ? ")" : ")' ignore on empty");
          break;
        }
        // No arrays gives an empty array; otherwise concatArrays over all children.
        case MongoArrayOp.CONCAT: {
          if (children.length == 0) {
            sql.append("newArray()");
          } else {
            for (int i = 0; i < children.length; i++) {
              if (i == 0) {
                sql.append("concatArrays(");
              } else {
                sql.append(", ");
              }
              visitChild(children[i], i, ctx);
            }
            sql.append(")");
          }
          break;
        }
        // $first: element 0, through [0] before 23.4 or elementAt from 23.4.
        case MongoArrayOp.FIRST: {
          String tmpVar = reserveTmpVar(ctx);
          if (!is23aiOrNewer()) {
            visitChild(children[0], 0, ctx, false, true);
            sql.append("[0]'");
          } else {
            sql.append("set '").append(tmpVar).append("' = PATH '")
                    .append("elementAt(");
            visitChild(children[0], 0, ctx);
            sql.append(", 0)' ignore on empty");
          }
          break;
        }
        // $last: [last] before 23.4, elementAt with -1 from 23.4.
        case MongoArrayOp.LAST: {
          String tmpVar = reserveTmpVar(ctx);
          if (!is23aiOrNewer()) {
            visitChild(children[0], 0, ctx, false, true);
            sql.append("[last]'");
          } else {
            sql.append("set '").append(tmpVar).append("' = PATH '")
                    .append("elementAt(");
            visitChild(children[0], 0, ctx);
            sql.append(", -1)' ignore on empty");
          }
          break;
        }

        case MongoArrayOp.FIRST_N: {
          sql.append("sliceFirst(");
          visitChild(children[0], 0, ctx);
          sql.append(", ");
          visitChild(children[1], 1, ctx);
          sql.append(")");
          break;
        }
        case MongoArrayOp.LAST_N: {
          sql.append("sliceLast(");
          visitChild(children[0], 0, ctx);
          sql.append(", ");
          visitChild(children[1], 1, ctx);
          sql.append(")");
          break;
        }
        default:
          throw exprNotSupported(arrayOp);
      }
    }

    /**
     * Translate random number generator operators
     *
     * @param expr The operator to translate
     * @param ctx  The translation context
     */
    private void translateRandOp(MongoRandOp expr, TranslationContext ctx) throws MongoSodaException {
      // Assigns dbms_random.value() to the temp directly, not as a PATH expression.
      String tmpVar = reserveTmpVar(ctx);
      sql.append("set '").append(tmpVar).append("' = dbms_random.value()");
    }

    /**
     * Only intersection and union are supported; other set operators throw.
     */
    private void translateSetOp(MongoSetOp setOp, TranslationContext ctx) throws MongoSodaException {
      MongoExpression[] children = setOp.getChildExpressions();

      switch (setOp.getOpType()) {
        case 4: // intersection
          sql.append("intersectArrays(");

          for (int i = 0; i < children.length; i++) {
            if (i > 0) sql.append(", ");
            visitChild(children[i], i, ctx);
          }
          sql.append(")");
          break;
        case 6: // union

          String tmpVar = reserveTmpVar(ctx);
          sql.append("set '").append(tmpVar).append("' = PATH ");

          // With a single argument the temp starts empty and union adds every element of that
          // array, so [1, 2, 2] yields 1 and 2 once each.
          if (children.length == 1) {
            sql.append("'newArray()'").append(",");
            appendNewline(ctx.indent);

            visitChild(children[0], 0, ctx, false, true, "union");

            sql.append("[*]'");
          } else {
            sql.append("'unionArrays(");

            for (int i = 0; i < children.length; i++) {
              if (i > 0) sql.append(", ");
              visitChild(children[i], i, ctx);
            }
            sql.append(")'");
          }

          break;
        default:
          throw exprNotSupported(setOp);
      }
    }
    /**
     * Literal and path conditions are tested directly, others inside an @?( ) filter; then and
     * else write into the same temp, so the result lands in one variable.
     */
    private void translateCondOp(MongoCondOp condOp, TranslationContext ctx) throws MongoSodaException {
      MongoExpression[] children = condOp.getChildExpressions();

      // case when ...
      // TODO: literal and simple expression
      boolean toBoolean = true;
      MongoExpression.ExpressionType type = children[0].getExpressionType();
      if (type == MongoExpression.ExpressionType.LITERAL || type == MongoExpression.ExpressionType.PATH_EXPR) {
        toBoolean = true;
      } else {
        toBoolean = false;
      }

      sql.append(toBoolean ? "case when '" : "case when '@?(");
      appendBooleanOperand(children[0], 0, ctx, false);
      sql.append(toBoolean ? "'" : ")'");
      appendNewline(ctx.indent);

      sql.append("then (");
      ctx.indent++;
      String thenTmpVar = appendChildAsNewTmpVar(children[1], 1, ctx, false, false, -1, ctx.tmpVar);
      sql.append(")");
      // If the context had no temp yet, the then branch's temp becomes its result.
      if (ctx.tmpVar == null) ctx.tmpVar = thenTmpVar;

      // need an implicit null?
      if (children.length > 2) {
        // The else branch reuses the then temp; without else, nothing is assigned when the
        // condition fails.
        appendNewline(ctx.indent-1);
        sql.append("else (");
        appendChildAsNewTmpVar(children[2], 2, ctx, false, false, -1, thenTmpVar);
        sql.append(")");
      }

      sql.append(" end");
      ctx.indent--;
    }

    /**
     * A case over branch pairs; a condition that pre-visit moved into a temp is compared to true.
     */
    private void translateSwitchOp(MongoSwitchOp switchOp, TranslationContext ctx) throws MongoSodaException {
      MongoExpression[] children = switchOp.getChildExpressions();
      MongoExpression defaultExpr = children[children.length-1];
      String tmpVar = reserveTmpVar(ctx);

      // $switch begin
      beginOpComment("$switch", false, true, ctx.indent);

      for (int i = 0; i < children.length-1; i+=2) {

        sql.append(i == 0 ? "case when '" : "     when '");

        visitChild(children[i], i, ctx);

        if (ctx.childTmpVars.get(i) != null) sql.append(" == true");
        sql.append("'");

        appendNewline(ctx.indent);
        sql.append("     then (set '").append(tmpVar).append("' = ");

        appendChildAsPath(children[i+1], i+1, ctx);
        sql.append(")");
        appendNewline(ctx.indent);
      }

      // defaultExpr is the last child.
      if (defaultExpr != null) {
        sql.append("else (set '").append(tmpVar).append("' = ");
        appendChildAsPath(defaultExpr, children.length-1, ctx);
        sql.append(") end");
      } else sql.append("end");

      // $switch end
      endOpComment("$switch", true, false, ctx.indent);
    }

    /**
     * Convert ops: 1 tests for a numeric type, 2 to 9 call conversion functions, 10 names the
     * value's type.
     */
    private void translateConvertOp(MongoConvertOp convertOp, TranslationContext ctx) throws MongoSodaException {

      MongoExpression[] children = convertOp.getChildExpressions();

      switch (convertOp.getOpType()) {
        case 1: {
          // check whether the input is a number
          String tmpVar = reserveTmpVar(ctx);
          sql.append("set '").append(tmpVar).append("' = ");
          appendChildAsPath(children[0], 0, ctx);
          sql.append(",");
          appendNewline(ctx.indent);
          sql.append("case when '$?(")
             .append(tmpVar)
             .append(".type() in (\"number\", \"double\", \"float\"))'");
          appendNewline(ctx.indent);
          // From 23.4 on, true and false are assigned as a PATH; older versions use json_scalar.
          sql.append("then (set '")
             .append(tmpVar)
             .append(is23aiOrNewer() ? "' = PATH 'true')" : "' = json_scalar(true))");
          appendNewline(ctx.indent);
          sql.append("else (set '")
             .append(tmpVar)
             .append(is23aiOrNewer() ? "' = PATH 'false') end" : "' = json_scalar(false)) end");
          break;
        }

        case 2:
          sql.append("toBoolean(");
          visitChild(children[0], 0, ctx);
          sql.append(", \"lax\")");
          break;
        case 3:
          sql.append("toDateTime(");
          visitChild(children[0], 0, ctx);
          sql.append(")");
          break;
        case 5:
          sql.append("double(");
          visitChild(children[0], 0, ctx);
          sql.append(")");
          break;
        case 6:
          if (!is23aiOrNewer()) throw exprNotSupported(convertOp);
          sql.append("toInteger(");
          visitChild(children[0], 0, ctx);
          sql.append(", \"int\")");
          break;
        case 7:
          if (!is23aiOrNewer()) throw exprNotSupported(convertOp);
          sql.append("toInteger(");
          visitChild(children[0], 0, ctx);
          sql.append(", \"long\")");
          break;
        case 8:
          sql.append("toBinary(");
          visitChild(children[0], 0, ctx);
          sql.append(", \"id\")");
          break;
        case 9:
          if (ctx.isInPredicate) {
            String tmpVar = reserveTmpVar(ctx);
            sql.append("set '").append(tmpVar).append("' = PATH '");
          }
          sql.append("string(");
          visitChild(children[0], 0, ctx);
          sql.append(ctx.isInPredicate ? ")'" : ")");
          break;
        // Type name of the value: boolean gives bool, an id of exactly 12 bytes objectId and other
        // ids binData, float double, both interval types string, timestamps date, binary binData;
        // other types keep their type2 name.
        case 10:
          // use type2(arg0) and length(arg0) to determine the underline type of the
          // arg, but arg0 is EXPR, so we need a temp var to hold the result of the arg first.
          String tmpVar = reserveTmpVar(ctx);
          String localTmpVar = reserveTmpVar(ctx, true);
          sql.append("set '").append(localTmpVar).append("' = PATH '");
          visitChild(children[0], 0, ctx);
          sql.append("',");
          appendNewline(ctx.indent);

          sql.append("set '").append(tmpVar).append("' = PATH 'decode(type2(")
             .append(localTmpVar).append("),")
             .append("\"boolean\",\"bool\",");
          appendNewline(ctx.indent+1);
          sql.append("\"id\", decode(length(")
             .append(localTmpVar).append(", \"bytes\"), 12, \"objectId\",\"binData\"),");
          appendNewline(ctx.indent+1);
          sql.append("\"float\", \"double\", \"daysecondInterval\", \"string\",");
          appendNewline(ctx.indent+1);
          sql.append("\"yearmonthInterval\", \"string\", \"timestamp\", \"date\",");
          appendNewline(ctx.indent+1);
          sql.append("\"binary\", \"binData\", \"timestamp with time zone\", \"date\", type2(")
             .append(localTmpVar).append("))'");
          break;
        default:
          throw exprNotSupported(convertOp);
      }
    }

    /**
     * Starts from an empty object and merges each child in order; ignore on empty skips children
     * with no value.
     */
    private void translateMergeObj(MongoMergeObjectOp mergeObj, TranslationContext ctx) throws MongoSodaException {
      MongoExpression[] children = mergeObj.getChildExpressions();
      String tmpVar = reserveTmpVar(ctx);

      sql.append("set '").append(tmpVar).append("' = PATH 'newObject()'");

      for (int i = 0; i < children.length; i++) {
        sql.append(",");
        appendNewline(ctx.indent);
        sql.append("merge '").append(tmpVar).append("' = ");
        appendChildAsPath(children[i], i, ctx);
        sql.append(" ignore on empty");  // TODO: maybe need json_value for this
      }
    }

    /**
     * $sortArray copies the input into the temp and sorts it: a number gives asc or desc, a
     * document gives order by field paths with quotes doubled, so {a:1, b:-1} gives order by '$.a'
     * asc, '$.b' desc.
     */
    private void translateSortArrayOp(MongoSortArrayOp sortArrayOp, TranslationContext ctx) throws MongoSodaException {
      MongoExpression[] children = sortArrayOp.getChildExpressions();
      BsonValue sortBy = sortArrayOp.getSortBy();
      String tmpVar = reserveTmpVar(ctx);

      // step 1: get the array input
      sql.append("set '").append(tmpVar).append("' = ");
      appendChildAsPath(children[0], 0, ctx);

      // step 2: sort array
      sql.append(",");
      appendNewline(ctx.indent);
      sql.append("sort '").append(tmpVar).append("' ");

      if (sortBy.isNumber()) {
        // group 1: number
        sql.append(sortBy.asNumber().intValue() > 0 ? "asc" : "desc");
      } else {
        // group 2: object
        sql.append("order by ");
        BsonDocument bsonDoc = sortBy.asDocument();
        Set<Map.Entry<String, BsonValue>> sortEntries = bsonDoc.entrySet();
        boolean first = true;
        for (Map.Entry<String, BsonValue> entry : sortEntries) {
          String key = entry.getKey();
          boolean ascending = entry.getValue().asNumber().intValue() > 0;
          if (first) {
            first = false;
          } else {
            sql.append(", ");
          }
          sql.append("'$.").append(key.replace("'", "''")).append(ascending ? "' asc" : "' desc");
        }
      }

      if (is23aiOrNewer())
        sql.append(" null on missing ignore on empty");
    }

    // Methods to output various checks

    // check if the value of 'inputTmpVar' is null
    private void appendNullInputCheck(final String tmpVar, final String inputTmpVar, final TranslationContext ctx) {
      // TODO: make this a verbatim helper function
      sql.append("case when '")
         .append(inputTmpVar)
         .append(" == null || !exists(")
         .append(inputTmpVar)
         .append(".asis())'");
      // Opens case when the input is null or missing then null else (; the caller writes the rest
      // and closes it with ) end.
      appendNewline(ctx.indent);
      sql.append("then ( set '")
         .append(tmpVar)
         .append("' = path 'null')");
      appendNewline(ctx.indent);
      sql.append("else (");
    }

    // check if the value of 'inputTmpVar' is an array.
    private void appendArrayInputCheck(final String opName, final String tmpVar,
                                       final String inputTmpVar, final TranslationContext ctx) {

      // check if the input (converted to true/false) is an array; skip the null value here
      sql.append("check 'nvl(unwrap(").append(inputTmpVar).append("), true)' else '");
      // Checks the unwrapped input before opening the null case, so the caller must also close
      // that case.
      sql.append(MongoMessage.PSH_OP_NON_ARRAY_INPUT.get(opName));
      sql.append("',");
      appendNewline(ctx.indent);
      appendNullInputCheck(tmpVar, inputTmpVar, ctx);
    }

    // check if the value of 'tmpVar' is an array.
    private void appendArrayInputCheck(final String opName, final String tmpVar,
                                       final TranslationContext ctx) {
      sql.append("check '")
         .append(tmpVar)
         .append(".type() == \"array\"' else '")
         .append(MongoMessage.PSH_OP_NON_ARRAY_INPUT.get(opName))
         .append("',");
      appendNewline(ctx.indent);
    }

    // check if the value of 'tmpVar1' and 'tmpVar2' are strings
    private void appendStringInputCheck(final String opName,
                                        final String tmpVar1, final String tmpVar2,
                                        final int indent, final boolean allowNull) {
      // allowNull lets either string be null.
      if (allowNull)
        sql.append("check '(")
           .append(tmpVar1)
           .append(" == null || ")
           .append(tmpVar1)
           .append(".type() == \"string\") && (")
           .append(tmpVar2)
           .append(" == null || ")
           .append(tmpVar2)
           .append(".type() == \"string\")' else '");
      else
        sql.append("check '")
           .append(tmpVar1)
           .append(".type() == \"string\" && ")
           .append(tmpVar2)
           .append(".type() == \"string\"' else '");

      sql.append(MongoMessage.PSH_OP_NON_STRING_INPUT.get(opName))
         .append("',");
      appendNewline(indent);
    }

    // check if the value of 'tmpVar' is a non-negative number
    private void appendIntegerInputCheck(final String opName, final String tmpVar, final int indent) {
      // The default check demands a non-negative number.
      appendIntegerInputCheck(opName, tmpVar, indent, true, false);
    }

    // check if the value of 'tmpVar' is a number, optionally non-negative and/or non-zero
    private void appendIntegerInputCheck(final String opName, final String tmpVar, final int indent,
                                         boolean nonNegative, boolean nonZero) {

      // nonNegative with nonZero gives > 0, nonZero alone != 0, nonNegative alone >= 0, and
      // neither adds no bound.
      sql.append("check '")
         .append(tmpVar)
         .append(" != null && ")
         .append(tmpVar)
         .append(".type() == \"number\"");

      if (nonNegative || nonZero) {
        sql.append(" && ").append(tmpVar);
        if (nonNegative && nonZero)
          sql.append(" > 0");
        else
          sql.append(nonZero ? " != " : " >= ").append("0");
      }

      sql.append("' else '")
         .append(MongoMessage.PSH_OP_INVALID_ARGS.get(opName))
         .append("',");
      appendNewline(indent);
    }

    private void visitChild(MongoExpression child, int childIdx,
                            TranslationContext ctx) throws MongoSodaException {
      visitChild(child, childIdx,ctx, false);
    }

    private void visitChild(MongoExpression child, int childIdx,
                            TranslationContext ctx, boolean parentheses) throws MongoSodaException {
      visitChild(child, childIdx, ctx, parentheses, false);
    }

    private void visitChild(MongoExpression child, int childIdx,
                            TranslationContext ctx, boolean parentheses, boolean forceTmpVar) throws MongoSodaException {
      visitChild(child, childIdx, ctx, parentheses, forceTmpVar, null);
    }

    /**
     * If pre-visit already computed this child, its temp is referenced; otherwise the child is
     * translated inline. With forceTmpVar, a literal or path is written as set 'parent' = PATH
     * '..., and any other child gets a local temp and is then copied into the parent's; the caller
     * writes the final quote. jtOp replaces set, as union does.
     */
    private void visitChild(MongoExpression child, int childIdx,
                            TranslationContext ctx, boolean parentheses, boolean forceTmpVar, 
                            String jtOp) throws MongoSodaException {

      String childTmpVar = ctx.childTmpVars.get(childIdx);

      if (childTmpVar != null) { // re-use tmp var
        if (forceTmpVar) {  // force tmp var
          sql.append(jtOp != null ? jtOp : "set").append(" '").append(ctx.tmpVar).append("' = PATH '");
        }
        sql.append(childTmpVar);
      } else { // visit child
        if (forceTmpVar) { //force tmp var
          // literal and path expr are assigned directly; other expressions get a tmp var on the fly
          if (child.getExpressionType() == MongoExpression.ExpressionType.LITERAL ||
              child.getExpressionType() == MongoExpression.ExpressionType.PATH_EXPR) {
            sql.append(jtOp != null ? jtOp : "set");
            sql.append(" '").append(ctx.tmpVar).append("' = PATH '");
          } else {
            childTmpVar = reserveTmpVar(ctx, true);
            ctx.childTmpVars.put(childIdx, childTmpVar);
            sql.append("set '").append(childTmpVar).append("' = PATH '");
          }
        }

        // Parentheses keep infix precedence; literals and paths need none.
        if (parentheses && child.getExpressionType() != MongoExpression.ExpressionType.LITERAL &&
            child.getExpressionType() != MongoExpression.ExpressionType.PATH_EXPR)
          sql.append("(");

        // Visit child
        translateExprInternal(child);

        if (parentheses &&
            child.getExpressionType() != MongoExpression.ExpressionType.LITERAL &&
            child.getExpressionType() != MongoExpression.ExpressionType.PATH_EXPR)
          sql.append(")");

        if (forceTmpVar && child.getExpressionType() != MongoExpression.ExpressionType.LITERAL &&
            child.getExpressionType() != MongoExpression.ExpressionType.PATH_EXPR) {
          sql.append("',");
          appendNewline(ctx.indent);
          sql.append(jtOp != null ? jtOp : "set");
          sql.append(" '").append(ctx.tmpVar).append("' = PATH '").append(childTmpVar);
        }
      }
    }

    /**
     * Before a node writes itself, each non-simple child is translated into a temp and recorded by
     * index. $map, $filter and $reduce skip this because their children depend on per-element
     * variables; $cond pre-computes only its condition; $let, indexOfArray past the second child
     * and the substring search handle their own children.
     */
    private void setChildrenTmpVars(MongoExpression[] children, TranslationContext parentCtx) throws MongoSodaException {

      if (parentCtx.childTmpVars == null) {
        parentCtx.childTmpVars = new HashMap<>();
      }
      boolean first = true;
      MongoExpression child;
      MongoExpression parent = parentCtx.expr;
      for (int i = 0; i < children.length; i++) {
        child = children[i];
        if (child != null) {
          if (hasNestedPath(parent)) return;
          if (isCondOp(parent) && i > 0)
            return;
          if (isLetOp(parent))
            return;
          if ((isIndexOfArray(parent) && i > 1) ||
               isIndexOfCPOp(parent))
            return;

          if (!isSimpleExpression(child, false, parentCtx.isInPredicate)) {
            // The first child moved reserves the parent's temp first, so the parent gets the
            // lower-numbered name.
            if (first) {
              first = false;
              reserveTmpVar(parentCtx); // potential dup of parent tmp var
            } else {
              sql.append(",");
              appendNewline(parentCtx.indent);
            }
            TranslationContext childCtx = translateExprInternal(child);
            // childCtx.tmpVar could be same as parent
            parentCtx.childTmpVars.put(i, childCtx.tmpVar);
          }
        }
      }
    }

    private String appendChildAsNewTmpVar(MongoExpression child, int childIdx,
                                           TranslationContext parentCtx, boolean newlineBefore, boolean newLineAfter)
        throws MongoSodaException {
      return appendChildAsNewTmpVar(child, childIdx, parentCtx, newlineBefore, newLineAfter, -1, null);
    }

    private String appendChildAsNewTmpVar(MongoExpression child, int childIdx,
                                          TranslationContext parentCtx, boolean newlineBefore, boolean newLineAfter,
                                          int indentOverride, String reuseTmpVar) throws MongoSodaException {
      return appendChildAsNewTmpVar(child, childIdx, parentCtx, false, newlineBefore, newLineAfter, indentOverride, reuseTmpVar); 
    }

        /**
         * Append the child expr as a new temporary variable.
         *
         * @param child the child expression to process.
         * @param childIdx the child index at the parent expression.
         * @param forceNonSimple whether to force the child to be translated as a
         * non-simple expression.
         * @param newlineBefore whether to append a new line before appending the child expr
         * @param newLineAfter whether to append a new line after appending the child expr
         * @param indentOverride the indent value to use when appending this child. This value is
         * given when the actual indent level changes without appending a newline.
         * @param reuseTmpVar the temporary variable name to use. null means assign a system
         * generated temporary variable.
         * @return the temporary variable name for the child expr.
         */
        private String appendChildAsNewTmpVar(MongoExpression child, int childIdx, TranslationContext parentCtx,
                boolean forceNonSimple, boolean newlineBefore, boolean newLineAfter,
                int indentOverride, String reuseTmpVar)
                throws MongoSodaException {
            int originalIndent = -1;
            String tmpVar;

            if (indentOverride >= 0) {
                originalIndent = parentCtx.indent;
                parentCtx.indent = indentOverride;
            }

            if (newlineBefore) {
                sql.append(",");
                appendNewline(parentCtx.indent);
            }

            // Remember the reusable tmpVar in the parent context if none is set yet.
            if (reuseTmpVar != null && parentCtx.reuseTmpVar == null) parentCtx.reuseTmpVar = reuseTmpVar;

            // Non-simple or forced children are translated in full, and their context's temp is
            // the result; simple ones become set 'tmp' = PATH '...'. The temp is recorded under
            // childIdx when it is non-negative.
            if (forceNonSimple || !isSimpleExpression(child, false, parentCtx.isInPredicate )) {
                if (parentCtx.childTmpVars == null) {
                    parentCtx.childTmpVars = new HashMap<Integer, String>();
                }

                TranslationContext childCtx = translateExprInternal(child);
                if (childIdx >= 0) {
                    parentCtx.childTmpVars.put(childIdx, childCtx.tmpVar);
                }
                // the translation context tells what the real tmpVar is used
                tmpVar = childCtx.tmpVar;
            } else {
                // Otherwise, generate the "set 'tmpVar' = PATH '...'"
                tmpVar = (reuseTmpVar != null)?reuseTmpVar:reserveTmpVar(parentCtx, true);
                sql.append("set '").append(tmpVar).append("' = ");
                appendChildAsPath(child);
                if (childIdx >= 0) {
                    parentCtx.childTmpVars.put(childIdx, tmpVar);
                }
            }
            if (newLineAfter) {
                sql.append(",");
                appendNewline(parentCtx.indent);

                if (indentOverride >= 0) {
                    parentCtx.indent = originalIndent;
                }
            }
            return tmpVar;
        }

        /**
         * Translates the child expression and casts the resulting operand as a boolean value if applicable.
         * This is mainly used for predicate operators ($cond, $filter) where its child expr can be a literal.
         */
        private void appendBooleanOperand(MongoExpression child, int childIdx, TranslationContext ctx) throws MongoSodaException {
            appendBooleanOperand(child, childIdx, ctx, true /* parentheses */);
        }

        /**
         * Translates the child expression and casts the resulting operand as a boolean value if applicable.
         * This is mainly used for predicate operators ($cond, $filter) where its child expr can be a literal.
         */
        private void appendBooleanOperand(MongoExpression child, int childIdx, TranslationContext ctx, boolean parentheses) throws MongoSodaException {
            if (!is23aiOrNewer() && ctx.childTmpVars.get(childIdx) != null) {
                // Before 23ai, compare the temporary variable against true explicitly.
                if (parentheses) sql.append("(");
                visitChild(child, childIdx, ctx);
                sql.append(" == true");
                if (parentheses) sql.append(")");
            } else {
                // Operands without a temporary variable that are neither literals nor paths
                // are visited as they are; the others are cast with toBoolean() in lax mode.
                if (ctx.childTmpVars.get(childIdx) == null
                    && child.getExpressionType() != MongoExpression.ExpressionType.LITERAL
                    && child.getExpressionType() != MongoExpression.ExpressionType.PATH_EXPR) {
                    visitChild(child, childIdx, ctx, parentheses);
                } else {
                    if (parentheses) sql.append("(");
                    sql.append("toBoolean(");
                    visitChild(child, childIdx, ctx, parentheses);
                    sql.append(", \"lax\") == true");
                    if (parentheses) sql.append(")");
                }
            }
        }

        /**
         * Once children sit in temps, a node that is simple by itself is written as set 'tmp' =
         * PATH '..., with doPostVisit closing the quote; a non-simple node writes its own
         * operations.
         */
        private boolean doPreVisit(MongoExpression expr, TranslationContext ctx) throws MongoSodaException {
            boolean postVisitRequired = false;

            MongoExpression[] children = expr.getChildExpressions();

            setChildrenTmpVars(children, ctx);

            if (!ctx.allChildrenSimple()) {
                sql.append(",");
                appendNewline(ctx.indent);

                if (isSimpleExpression(expr, true /* selfOnly */, ctx)) {
                    postVisitRequired = true;
                    // The expression itself is simple: assign it as a PATH,
                    // whose closing quote is appended by doPostVisit().
                    sql.append("set '").append(ctx.tmpVar).append("' = PATH '");
                }
            }

            return postVisitRequired;
        }

        /**
         * Closes the PATH literal opened by doPreVisit.
         */
        private void doPostVisit() {
            sql.append("'");
        }

        /** Append the child as "PATH 'xxx' ". */
        private void appendChildAsPath(MongoExpression child) throws MongoSodaException {
            // Without a context there are no pre-computed temps, so the child is translated
            // afresh.
            appendChildAsPath(child, -1, null);
        }

        /** Append the child as "PATH 'xxx' ", visiting it within the given context if one is given. */
        private void appendChildAsPath(MongoExpression child, int childIdx, TranslationContext ctx) throws MongoSodaException {
            sql.append("PATH '");
            if (ctx != null) {
                visitChild(child, childIdx, ctx);
            } else {
                translateExprInternal(child);
            }
            sql.append("'");
        }

        /** Lookup the variable in the context and its ancestors. */
        private String lookupExprVar(String name, TranslationContext ctx) {
            // Searching from the innermost context outward lets inner bindings hide outer ones of
            // the same name.
            while (ctx != null) {
                if (ctx.exprVarsMap != null) {
                    String value = ctx.exprVarsMap.get(name);
                    if (value != null) return value;
                }

                ctx = ctx.parent;
            }
            return null;
        }

        /**
         * Add a user variable to the context.
         * There could be multiple variables in one expression, so it is a map.
         */
        private void addExprVar(String name, String value, TranslationContext ctx) throws MongoSodaException {
            // Names are validated before binding, so a rejected name throws before anything is
            // recorded.
            validateVarName(name);

            if (ctx != null) {
                if (ctx.exprVarsMap == null) ctx.exprVarsMap = new HashMap<String, String>();
                ctx.exprVarsMap.put(name, value);
            }
        }

        /** Validate user passed variable name. */
        private void validateVarName(String name) throws MongoSodaException {
            // 1.)  Variable names must start with a lowercase ASCII letter or a non-ASCII character.
            // 2.)  Variable names must consist of only ASCII letters, digits, and the underscore, or non-ASCII characters.
            for (int i = 0; i < name.length();) {
                // The first character must be a lowercase ASCII letter or non-ASCII, later ones
                // letters, digits, underscore or non-ASCII: myVar1 passes, while Var, _x and a-b
                // fail.
                int cp = name.codePointAt(i);

                if ((i == 0 && ((cp < 'a' || cp > 'z') && cp <= 127))
                     || (cp != '_' && (cp < 'A' || cp > 'Z') && (cp < 'a' || cp > 'z') && (cp < '0' || cp > '9') && cp <= 127)) {
                    throw new MongoSodaException(MongoMessage.RR_INVALID_VAR_NAME);
                }
                i += Character.charCount(cp);
            }
        }

        /**
         * Comments in the generated SQL mark where an operator's steps begin and end; they do not
         * change results.
         */
        private void beginOpComment(String opName, boolean newLineBefore, boolean newLineAfter, int indent) {
            if (newLineBefore) {
                appendNewline(indent);
            }

            sql.append("/* begin " + opName + " */");

            if (newLineAfter) {
                appendNewline(indent);
            }
        }

        private void endOpComment(String opName, boolean newLineBefore, boolean newLineAfter, int indent) {
            if (newLineBefore) {
                appendNewline(indent);
            }

            sql.append("/* end " + opName + " */");

            if (newLineAfter) {
                appendNewline(indent);
            }
        }

        /** Check whether the expression holds nested path. */
        private boolean hasNestedPath(MongoExpression expr) {
            // True only for the $map, $filter and $reduce array operators.
            return isMapOp(expr) || isFilterOp(expr) || isReduceOp(expr);
        }

        private boolean isMapOp(MongoExpression expr) {
            return expr != null && expr.getExpressionType() == MongoExpression.ExpressionType.ARRAY_OP
                    && expr.getOpType() == MongoArrayOp.MAP;
        }

        private boolean isFilterOp(MongoExpression expr) {
            return expr != null && expr.getExpressionType() == MongoExpression.ExpressionType.ARRAY_OP
                    && expr.getOpType() == MongoArrayOp.FILTER;
        }

        private boolean isReduceOp(MongoExpression expr) {
            return expr != null && expr.getExpressionType() == MongoExpression.ExpressionType.ARRAY_OP
                    && expr.getOpType() == MongoArrayOp.REDUCE;
        }

        private boolean isCondOp(MongoExpression expr) {
            return expr != null && expr.getExpressionType() == MongoExpression.ExpressionType.COND_OP;
        }

        private boolean isLetOp(MongoExpression expr) {
            return expr != null && expr.getExpressionType() == MongoExpression.ExpressionType.LET_OP;
        }

        private boolean isIndexOfArray(MongoExpression expr) {
            return expr != null && expr.getExpressionType() == MongoExpression.ExpressionType.ARRAY_OP
                     && expr.getOpType() == MongoArrayOp.IDX_ARRAY;
        }

        /**
         * String op 3 is the substring search written with strstr.
         */
        private boolean isIndexOfCPOp(MongoExpression expr) {
            return expr != null && expr.getExpressionType() == MongoExpression.ExpressionType.STRING_OP
                    && expr.getOpType() == 3;
        }
  }

    private void appendToDateTime(String inputVar) {
        sql.append("toDateTime(").append(inputVar).append(")");
    }

    /**
     * Documents convert directly; any other value is wrapped as field x of a one-field document,
     * converted, and read back, since the handler's converter takes documents. Conversion errors
     * are rethrown as MongoSodaException.
     */
    public static OracleJsonValue convertBsonValueToOsonValue(BsonValue bsonValue, MongoSodaHandler mongoSodaHandler) throws MongoSodaException {
        OracleJsonValue osonValue;
        try {
            if (bsonValue.isDocument()) {
                osonValue =  mongoSodaHandler.bsonToOsonDocument(bsonValue.asDocument(),
                    null /*existingSodaDoc*/, false /*copySystemFields*/).getContentAs(OracleJsonValue.class);
            } else {
                BsonDocument doc = new BsonDocument();
                doc.put("x", bsonValue);
                OracleJsonObject osonObj = mongoSodaHandler.bsonToOsonDocument(doc,
                        null /*existingSodaDoc*/, false /*copySystemFields*/).getContentAs(OracleJsonObject.class);
                osonValue = osonObj.get("x");
            }
        } catch (OracleException e) {
            throw new MongoSodaException(e);
        }
        return osonValue;
    }
}
