package oracle.ml.agg;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import oracle.jdbc.OraclePreparedStatement;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.MongoSodaHandler;
import oracle.ml.agg.SQLStageBuilder.StatementBinder;
import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * A SQL statement with its binders. As the $sql stage ({@code {statement, binds, inputName}}, or
 * the statement alone) it is a query over the pipeline's input, named by inputName; binds is an
 * array of values, or for a batch an array of such arrays. As the statement built from a whole
 * pipeline it runs itself, with hooks before it runs, after it succeeds and when it fails.
 */
public class MongoStageSQL extends PipelineStage {

    /**
     * Work done around the statement's execution.
     */
    public interface ExecutionHook {
        void execute(MongoStageSQL stage) throws MongoSodaException;
    }

    private String sql;
    private String inputName;
    private boolean batch;
    /**
     * One list of binders per execution, each run in list order; null without binds.
     */
    private List<List<StatementBinder>> bindValues;
    private ExecutionHook onPrepare;
    private ExecutionHook onSuccess;
    private ExecutionHook onError;
    private MongoSodaHandler handler;

    public MongoStageSQL() {
        super(StageType.SQL);
    }

    public MongoStageSQL(BsonValue spec) throws MongoSodaException {
        this();
        BsonDocument doc = spec.isString() ? new BsonDocument("statement", spec)
            : MongoStageSpec.document(StageType.SQL, spec);
        MongoStageSpec.allow(StageType.SQL, doc, "statement", "binds", "inputName");
        sql = MongoStageSpec.string(StageType.SQL, doc, "statement");
        if (sql == null) {
            throw MongoStageSpec.missing(StageType.SQL, "statement");
        }
        inputName = MongoStageSpec.string(StageType.SQL, doc, "inputName");
        BsonValue binds = doc.get("binds");
        if (binds == null) {
            return;
        }
        if (!binds.isArray()) {
            throw MongoStageSpec.invalid(StageType.SQL, "binds");
        }
        BsonArray rows = binds.asArray();
        batch = !rows.isEmpty() && rows.get(0).isArray();
        if (!batch) {
            rows = new BsonArray(List.of(rows));
        }
        bindValues = new ArrayList<>();
        for (BsonValue row : rows) {
            if (!row.isArray()) {
                throw new MongoSodaException(MongoMessage.RR_BAD_BATCH_NO_ARR);
            }
            List<StatementBinder> binders = new ArrayList<>();
            for (BsonValue value : row.asArray()) {
                binders.add(binder(value));
            }
            bindValues.add(binders);
        }
    }

    /**
     * @return A binder that sets the value as the SQL value of its BSON type.
     */
    private static StatementBinder binder(BsonValue v) throws MongoSodaException {
        Object value;
        switch (v.getBsonType()) {
            case STRING: value = v.asString().getValue(); break;
            case INT32: value = v.asInt32().getValue(); break;
            case INT64: value = v.asInt64().getValue(); break;
            case DOUBLE: value = v.asDouble().getValue(); break;
            case DECIMAL128:
                if (v.asDecimal128().getValue().isNaN() || v.asDecimal128().getValue().isInfinite()) {
                    throw new MongoSodaException(MongoMessage.RR_BIND_NAN);
                }
                value = v.asDecimal128().getValue().bigDecimalValue();
                break;
            case BOOLEAN: value = v.asBoolean().getValue(); break;
            case DATE_TIME: value = new Timestamp(v.asDateTime().getValue()); break;
            case NULL: value = null; break;
            default:
                throw new MongoSodaException(MongoMessage.RR_BIND_TYPE_NOT_SUPP, v.getBsonType().name());
        }
        return (stmt, index, handler) -> {
            index++;
            if (value == null) {
                stmt.setNull(index, Types.NULL);
            } else {
                stmt.setObject(index, value);
            }
            return index;
        };
    }

    public String getSql() {
        return sql;
    }

    public void setSQL(String sql) {
        this.sql = sql;
    }

    /**
     * @return The name of the input query, or null.
     */
    public String getInputName() {
        return inputName;
    }

    /**
     * @return True when binds holds several lists, one per execution.
     */
    public boolean isBatch() {
        return batch;
    }

    /**
     * @return The lists of binders, or null without binds.
     */
    public List<List<StatementBinder>> getBindValues() {
        return bindValues;
    }

    /**
     * Sets the binders of a single execution.
     */
    public void setBindValues(List<StatementBinder> binders) {
        this.bindValues = List.of(binders);
    }

    public void setOnPrepare(ExecutionHook hook) {
        this.onPrepare = hook;
    }

    public void setOnSuccess(ExecutionHook hook) {
        this.onSuccess = hook;
    }

    public void setOnError(ExecutionHook hook) {
        this.onError = hook;
    }

    /**
     * @return The handler given to {@linkplain #run(MongoSodaHandler)}.
     */
    public MongoSodaHandler getHandler() {
        return handler;
    }

    /**
     * Runs the statement on the handler's connection with the first list of binders: the
     * on-prepare hook, then the statement, then the on-success hook. On failure the on-error hook
     * runs and the error is rethrown.
     * @param handler The handler, kept for the hooks.
     * @return The DATA column of each returned row; empty when the statement returns no rows.
     */
    public List<String> run(MongoSodaHandler handler) throws MongoSodaException {
        this.handler = handler;
        List<String> docs = new ArrayList<>();
        try {
            if (onPrepare != null) {
                onPrepare.execute(this);
            }
            try (OraclePreparedStatement stmt = (OraclePreparedStatement) handler.getConnection().prepareStatement(sql)) {
                int index = 0;
                for (StatementBinder binder : bindValues == null ? List.<StatementBinder>of() : bindValues.get(0)) {
                    index = binder.bind(stmt, index, handler);
                }
                if (stmt.execute()) {
                    try (ResultSet rs = stmt.getResultSet()) {
                        while (rs.next()) {
                            docs.add(rs.getString("DATA"));
                        }
                    }
                }
            }
            if (onSuccess != null) {
                onSuccess.execute(this);
            }
            return docs;
        } catch (SQLException | MongoSodaException e) {
            if (onError != null) {
                onError.execute(this);
            }
            throw e instanceof SQLException ? MongoSodaException.fromSqlException((SQLException) e) : (MongoSodaException) e;
        }
    }
}
