package oracle.ml.agg;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.jdbc.OraclePreparedStatement;
import oracle.json.util.ByteArray;
import oracle.json.util.HashFuncs;
import oracle.ml.MongoCmd;
import oracle.ml.MongoIndex;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.MongoSodaHandler;
import oracle.ml.agg.expr.MongoExpression;
import oracle.sql.json.OracleJsonFactory;
import org.bson.BsonString;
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
     * Each thread gets its own HashFuncs instance, so no instance is shared across threads. It
     * supplies the random part of temporary output collection names.
     */
    private static ThreadLocal<HashFuncs> HASHER = new ThreadLocal<HashFuncs>() {
        @Override
        public HashFuncs initialValue() {
            return new HashFuncs();
        }
    };

    /**
     * The only successful result.
     */
    private static final AddStageResult SUCCESS = new AddStageResult(true, null);

    /**
     * The 'tab' used for formatting SQL.
     */
    private static final String TAB = "  "; // 2 spaces

    /**
     * The 'with' clause prefix for a subquery within the SQL.
     */
    private static String WITHPREFIX = "Q";

    /**
     * The subquery alias.
     */
    private static String SUBQUERY_ALIAS = "q";

    private static String JSON_COLUMN_NAME = "DATA";
    private static String ID_COLUMN_NAME = "ID";

    private static String RESID_COLUMN_NAME = "RESID";

    /**
     * The SQL handler, obtained via the command.
     */
    private MongoSodaHandler handler;

    /**
     * The SQL being built.
     */
    private StringBuilder sql;

    /**
     * The expression translator to convert Mongo expressions into sql strings.
     */
    private MongoExpressionSqlTranslator expressionTranslator;

    /**
     * Number of queries. Used to formulate query aliases.
     */
    private int queryCount;

    /**
     * List of bind variables.
     */
    private List<StatementBinder> bindValues;

    /**
     * The original command or top-level command.
     */
    private MongoCmd cmd;

    /**
     * Null means the pipeline has no 'out' or 'merge' stage.
     */
    OutputOptions outOptions = null;

    private boolean isStatsPipeline = false;
    private boolean analyzeTable = false;
    private int sampleSize = 100;

    private final boolean allowBinds;
    private static final OracleJsonFactory FACTORY = new OracleJsonFactory();

    private BsonValue outHint = null;

    private boolean prevHasId = false;

    private static String INDEX_STATS_SQL;

    static {
        // Loaded once when the class initializes and decoded as UTF-8. A read failure makes class
        // initialization fail.
        try (InputStream in = MongoIndex.class.getClassLoader().getResourceAsStream("oracle/ml/index_stats.sql")) {
            INDEX_STATS_SQL = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch(IOException e) {
            throw new RuntimeException(e);
        }
    }

    public SQLStageBuilder(MongoSodaHandler handler, MongoCmd cmd) {
        this(handler, cmd, true);
    }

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
        return this.sql;
    }

    /**
     * Returns the list of bind variables.
     * @return List of bind variables.
     */
    public List<StatementBinder> getBindValues() {
        return this.bindValues;
    }

    /**
     * Returns the query count for the fragments in this builder.
     * @return The query count.
     */
    public int getQueryCount() {
        return this.queryCount;
    }

    /**
     * Returns the built Mongo statement.
     * @return Built statement.
     */
    public MongoStageSQL build() throws MongoSodaException {

        // Building requires at least one fragment, so a starting collection or first stage must
        // have been set.
        if (queryCount == 0) {
            throw new IllegalStateException();
        }

        // With no 'out' stage, the result is a plain select of the last subquery with no handlers
        // attached.
        if (outOptions == null) {
            sql.append("\nselect ");
            appendHint(cmd.getHint());
            appendId(JSON_COLUMN_NAME);
            sql.append(" from ");
            appendQueryNameAsId();
            MongoStageSQL stage = new MongoStageSQL();
            // Closes the "select DATA from (" opened by the index and collection stats stages. A
            // collection stats stage with table analysis also gathers statistics before the
            // statement runs.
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
        // Releases 23.0 to 23.3 share one layout: the insert column list in setOutputCollection
        // adds created, modified and version columns, and the select below supplies them. Change
        // all three checks together; isDefaultNativeCollection holds for 23.4 and later.
        if (this.handler.getDbMajorVersion() == 23 && this.handler.getDbMinorVersion() <= 3) {
            this.addIdentifiers();
        }

        sql.append("\nselect ");
        appendHint(cmd.getHint());
        appendNewline(1);
        // The key goes first because setOutputCollection lists the key column before the content
        // column under the same condition. Both sides must test the same predicate or the column
        // counts differ.
        if (isNotMaterializedColumn(handler)) {
            sql.append("json_value(");
            appendId(JSON_COLUMN_NAME);
            sql.append(", '$._id'),");
            appendNewline(1);
        }
        appendId(JSON_COLUMN_NAME);

        String mergeCollection = outOptions.getMergeCollection();

        // Two UTC timestamps and a GUID fill the created, modified and version columns, in the
        // order setOutputCollection listed them. A merge skips them because setMergeOperations
        // produces its own statement.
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

        if (mergeCollection != null) {
            this.setMergeOperations();
        }
        MongoStageSQL stage = new MongoStageSQL();
        stage.setSQL(sql.toString());
        stage.setBindValues(bindValues);

        // A 'merge' target and a plain 'out' target need different post-execution handlers.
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
        // The starting collection must be the first fragment added.
        if (queryCount != 0) {
            throw new IllegalStateException();
        }
        this.selectFromCollection(collection, cmd.getHint());
    }

    private boolean selectFromCollection(String collection, BsonValue hint) throws MongoSodaException {
        appendBeginQuery(ID_COLUMN_NAME, JSON_COLUMN_NAME);
        // When the collection does not exist, a select with the same two-column shape that returns
        // no rows keeps later stages valid while yielding an empty result.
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
            // The "1, json{}" pair matches the ID and DATA columns named by appendBeginQuery.
            sql.append("select 1, json{} from dual where 1=2");
        }
        appendEndQuery(false, true);

        return result;
    }

    /**
     * Sets index stats stage as pipeline operation.
     * @param stage The stage.
     * @param collName The source collection name.
     */
    public void setIndexStatsWithClause(MongoStageIndexStats stage, String collName) throws MongoSodaException {
        this.isStatsPipeline = true;
        // The loaded text comes first and defines what the getIndexStats call below relies on. The
        // collection name is bound rather than inlined.
        this.sql.append(INDEX_STATS_SQL);
        this.appendNewline(-1);
        this.sql.append("select DATA from (\n");
        this.appendBeginQuery();
        this.appendNewline(1);
        // The stats array is unnested so that each element becomes one DATA row.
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

        // The generated text starts with a WITH FUNCTION clause, so no earlier fragment may
        // precede it.
        if (this.queryCount != 0) {
            throw new MongoSodaException(MongoMessage.RR_NOT_FIRST_STAGE_IN_PIPELINE,
                PipelineStage.StageType.COLLSTATS.getName());
        }

        boolean result = handler.setCollection(collName, null);

        // Unlike selectFromCollection, an unknown collection is an error here, not an empty
        // result.
        if (!result) {
            throw new MongoSodaException(MongoMessage.RR_COLL_NOT_FOUND, collName);
        }

        // Read after setCollection so both names refer to collName.
        String dbName = handler.getSchemaName();
        String objectName = handler.getDbObjectName();

        this.isStatsPipeline = true;
        this.analyzeTable = stage.getAnalyzeTable();
        // sampleSize becomes estimate_percent when the table is analyzed before execution.
        this.sampleSize = stage.getSample();
        this.sql.append("with");
        this.appendNewline(1);
        this.sql.append("function applyScale(value number, scale number) return number");
        this.appendNewline(1);
        this.sql.append("is");
        this.appendNewline(1);
        this.sql.append("begin");
        this.appendNewline(2);
        // Sizes are floored after division by the scale. For example, 5000 bytes with scale 1024
        // gives 4.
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
        // A missing key yields 0 instead of null. In PL/SQL null plus a number is null, so one
        // absent field would otherwise null out every sum built from it.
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
        // A missing object yields an empty one, so the getNumber call chained on it returns 0
        // instead of calling a method on a null object.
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
        this.sql.append("stats.put('size',  applyScale(table_used_size + lob_used_size, scale));");
        this.appendNewline(2);
        this.sql.append("stats.put('count', getNumber(coll_stats, 'numRows'));");
        this.appendNewline(2);
        this.sql.append("stats.put('avgObjSize', getNumber(coll_stats, 'avgRowLen'));");
        this.appendNewline(2);
        this.sql.append("stats.put('storageSize',  applyScale(table_used_size + lob_used_size, scale));");
        this.appendNewline(2);
        // Free space is the count of empty blocks times the block size. For example, (3 + 1) *
        // 8192 = 32768, which is 32 at scale 1024.
        this.sql.append("stats.put('freeStorageSize',  applyScale((table_empty + lob_empty)*block_size,scale));");
        this.appendNewline(2);
        this.sql.append("stats.put('capped', false);");
        this.appendNewline(2);
        // Owner and table name are bound as :1 and :2, not concatenated into the query text.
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
        // Index names that start with '$ora:' plus the collection name and a dot are reported
        // without that prefix. For example, '$ora:orders.byDate' becomes 'byDate'.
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
        // Each index size is scaled on its own, while the total is scaled once from the raw sum.
        // With two indexes of 1500 bytes and scale 1000, each shows 1 but totalIndexSize shows 3.
        this.sql.append("idx_sizes.put(idx_ml_name, applyScale(idx_size, scale));");
        this.appendNewline(3);
        this.sql.append("idx_tot_size := idx_tot_size + idx_size;");

        this.appendNewline(2);
        this.sql.append("end loop;");
        this.appendNewline(2);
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
        this.sql.append("stats.put('totalSize',  applyScale(table_used_size + lob_used_size + idx_tot_size,scale));");
        this.appendNewline(2);
        this.sql.append("stats.put('scaleFactor', scale);");
        this.appendNewline(2);

        this.sql.append("return stats.to_string;");
        this.appendNewline(1);
        this.sql.append("end;");

        this.appendNewline(-1);
        this.sql.append("select DATA from (\n");
        this.appendBeginQuery();
        this.appendNewline(1);
        this.sql.append("select json{");
        this.appendNewline(2);
        this.sql.append("'ns' value ");
        // The namespace is bound as "<schema>.<collection>", with the schema name taken from the
        // handler.
        this.appendStringBindVariable(dbName + "." + collName);
        this.sql.append(",");
        this.appendNewline(2);
        this.sql.append("'localTime' value SYSTIMESTAMP");

        if (stage.isStorageStatsRequired()) {
            this.sql.append(",");
            this.appendNewline(2);
            this.sql.append("'storageStats' value json(getStorageStatistics(");
            this.appendStringBindVariable(collName);
            this.sql.append(",");
            this.appendStringBindVariable(dbName);
            this.sql.append(",");
            this.appendStringBindVariable(objectName);
            // The scale is written into the SQL text as a literal; only the names are bound.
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
        // An external source can only start a pipeline.
        if (this.queryCount != 0) {
            throw new MongoSodaException(MongoMessage.RR_NOT_FIRST_STAGE_IN_PIPELINE,
                PipelineStage.StageType.EXTERNAL.getName());
        }

        BsonString directory = stage.getDirectory();
        BsonString cred = stage.getCredential();
        BsonString path = stage.getPath();
        BsonString location = stage.getLocation();
        this.appendBeginQuery();
        this.appendNewline(1);

        this.sql.append("select DATA from external(");
        this.appendNewline(2);
        this.sql.append("(data json)");
        this.appendNewline(2);
        this.sql.append("type ORACLE_BIGDATA");
        this.appendNewline(2);
        this.sql.append("access parameters (");
        this.appendNewline(3);
        this.sql.append("com.oracle.bigdata.fileformat = jsondoc");

        // The credential is written as a double-quoted identifier and the path as a single-quoted
        // string literal.
        if (cred != null) {
            this.appendNewline(3);
            this.sql.append("com.oracle.bigdata.credential.name = ");
            this.appendDoubleQuotedIdentifier(cred.getValue());
        }

        if (path != null) {
            this.appendNewline(3);
            this.sql.append("com.oracle.bigdata.json.path = ");
            this.appendSingleQuotedString(path.getValue());
        }

        this.appendNewline(2);
        this.sql.append(")");
        this.appendNewline(3);
        this.sql.append("location(");
        // With a directory, the location is written as directory:'file' in the text; without one,
        // it is bound. Location is dereferenced in both branches, so it must be non-null.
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
        // A documents source must start the pipeline, unless it is called from a unionWith
        // sub-pipeline.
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

        MongoExpression expression = docsStage.expression;
        // Any failure to translate the expression aborts the stage with the translator's reason.
        AddStageResult result = this.appendExpression(expression, 3, true);
        if(!result.success()) {
            throw new MongoSodaException(result.getFailureReason());
        }

        this.appendNewline(2);
        // Treating the value as a JSON array lets '$[*]' yield one row per document.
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
        String outputCollection = stage.getCollection();
        // A database name, when given, must equal the handler's account name.
        if (db != null && !db.equals(handler.getAccountName())) {
            throw new MongoSodaException(MongoMessage.PSH_BAD_OUT2.get(PipelineStage.StageType.OUT.getName(),
                handler.getAccountName()));
        }

        // Verify if transaction is active
        if(cmd.getMongoContext().isInTransaction()) {
            // An 'out' stage is rejected inside an active transaction.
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
        appendId(temporaryOutputCollection);

        // Set the temporary name in the stage
        this.outOptions = new OutputOptions(stage, temporaryOutputCollection);

        // For a default native collection, no column list is generated.
        if (!this.isDefaultNativeCollection()) {
            this.sql.append(" (");
            // The key column is listed only when it is not materialized.
            if (isNotMaterializedColumn(this.handler)) {
                appendId(MongoSodaHandler.DEFAULT_KEY_COLUMN);
                this.sql.append(", ");
            }

            appendId(MongoSodaHandler.DEFAULT_CONTENT_COLUMN);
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

        // Separates the insert header from the select fragments appended after it.
        this.sql.append("\n");
    }

    private boolean isDefaultNativeCollection() {
        return this.handler.getDbMajorVersion() > 23 ||
            (this.handler.getDbMajorVersion() == 23 && this.handler.getDbMinorVersion() > 3);
    }

    // Adds handlers for collection stats
    private void addCollStatsHandlers(MongoStageSQL stage) {
        // Runs when the statement is prepared, so table statistics are gathered before the
        // collection stats query executes.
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

                try {
                    CallableStatement stmt = con.prepareCall(gatherStats);
                    stmt.setNString(1, schema);
                    stmt.setNString(2, tableName);
                    // Parameter 3 carries the sample percentage, 100 unless the stage set another
                    // value.
                    stmt.setInt(3, sampleSize);

                    stmt.execute();
                    stmt.close();
                } catch (SQLException e) {
                    // SQL errors surface as MongoSodaException.
                    throw MongoSodaException.fromSqlException(e);
                }
            }
        });
    }

}
