package oracle.ml.agg;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import oracle.jdbc.OraclePreparedStatement;
import oracle.ml.FilterRewriteOptions;
import oracle.ml.MongoCmd;
import oracle.ml.MongoCmdDml;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.MongoSodaFilter;
import oracle.ml.MongoSodaHandler;
import org.bson.BsonDocument;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonValue;

public class SQLStageBuilder {
  public interface StatementBinder {
    int bind(OraclePreparedStatement stmt, int index, MongoSodaHandler handler) throws SQLException, MongoSodaException;
  }

  /**
   * Shared instance for every successful stage; a success carries no reason.
   */
  private static final AddStageResult SUCCESS = new AddStageResult(true, null);
  private static String WITHPREFIX = "Q";
  private static String JSON_COLUMN_NAME = "DATA";
  private static String RESID_COLUMN_NAME = "RESID";
  private MongoSodaHandler handler;
  private StringBuilder sql;
  private int queryCount;
  private List<StatementBinder> bindValues;
  private MongoCmd cmd;

  OutputOptions outOptions = null;
  private BsonValue outHint = null;
  private boolean prevHasId = false;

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
    // If the source collection cannot be selected and has a name, this returns without setting
    // outOptions or writing any SQL.
    boolean result = handler.setCollection(collName, null);
    if (!result && collName != null) {
      return;
    }
    outOptions = new OutputOptions(stage);   

    // A merge collection that does not exist yet is addressed by its own name, and the prepare
    // hook creates it. An existing one must be native, because its table name goes directly into
    // the merge statement.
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
    sql.append("merge into ");
    appendId(table);
    sql.append(" target using (");
    appendNewline(-1);
    // Points the handler back at the source collection after the merge target was probed.
    handler.setCollection(collName, null);
  }

  public void setMergeOperations() throws MongoSodaException{
    String mergeCollection = outOptions.getMergeCollection();
    MongoStageMerge.WhenMatchType whenMatchedMergeOption = outOptions.getWhenMatchedMergeOption();
    MongoStageMerge.WhenNotMatchType whenNotMatchedMergeOption = outOptions.getWhenNotMatchedMergeOption();
    handler.setCollection(mergeCollection, null);
    String column = JSON_COLUMN_NAME;
    String idColumn = RESID_COLUMN_NAME;
    sql.append(") source");
    appendNewline(-1);
    sql.append("on (target.");
    appendId(idColumn);
    // Target rows are matched on RESID against the source document's _id taken as raw bytes.
    sql.append(" = HEXTORAW((json_value(source.");
    appendId(JSON_COLUMN_NAME);
    sql.append(", '$._id' returning any ora_rawcompare))))");
    appendNewline(-1);
    // KEEPEXISTING emits no matched branch, so existing rows stay unchanged.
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
        sql.append("source.");
        appendId(JSON_COLUMN_NAME);
      } 
      else if (whenMatchedMergeOption == MongoStageMerge.WhenMatchType.FAIL) {
        // The check condition is always false, so a matched row raises this error and the
        // statement fails.
        sql.append("json_transform(json('{}'), check '\"1\" in (\"2\")' else 'Error: Found an existing document')");
      }
      appendNewline(-1);
    }
    // DISCARD emits no insert branch, so unmatched source rows are dropped.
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
      if (whenNotMatchedMergeOption == MongoStageMerge.WhenNotMatchType.INSERT) {
        sql.append("source.");
        appendId(JSON_COLUMN_NAME);
      } 
      else if (whenNotMatchedMergeOption == MongoStageMerge.WhenNotMatchType.FAIL) {
        // Always-false check: any unmatched row makes the statement fail with this message.
        sql.append("json_transform(json('{}'), check '\"1\" in (\"2\")' else 'Error: Could not find a document in target collection')");
      }
      appendNewline(1);
      sql.append(")"); 
    }
  }

  private void addMergeCollectionHandlers(MongoStageSQL stage) {
    stage.setOnPrepare(new MongoStageSQL.ExecutionHook() {
      @Override
      public void execute(MongoStageSQL stage) throws MongoSodaException {
        String mergeCollection = outOptions.getMergeCollection();
        MongoSodaHandler handler = stage.getHandler();
        // Creates the merge collection before execution if it does not exist yet.
        boolean result = handler.setCollection(mergeCollection, "$sql");
        if (! result) {
          handler.createCollection(mergeCollection, null); 
        }
      }
    });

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
    stage.setOnPrepare(new MongoStageSQL.ExecutionHook() {
      @Override
      public void execute(MongoStageSQL stage) throws MongoSodaException {
        MongoSodaHandler handler = stage.getHandler();
        String temporaryOutputCollection = outOptions.getTemporaryOutputCollection();
        // A fresh temporary collection receives the pipeline output; on success it is renamed into
        // place, and on error it is dropped.
        handler.setCollection(temporaryOutputCollection, "$sql");
        handler.createCollection(temporaryOutputCollection, null);
      }
    });

    stage.setOnSuccess(new MongoStageSQL.ExecutionHook() {
      @Override
      public void execute(MongoStageSQL stage) throws MongoSodaException {
        MongoSodaHandler handler = stage.getHandler();
        String temporaryOutputCollection = outOptions.getTemporaryOutputCollection();
        String outputCollection = outOptions.getOutputCollection();
        // The output collection is replaced, never merged; an existing one is dropped first.
        if (handler.setCollection(outputCollection, "$sql")) {
        // Drop the current output collection if one exists
        handler.dropCollection(outputCollection);
        }

        Connection con = handler.getConnection();

        // For a native collection the output collection is created only to learn its table name,
        // then dropped so the temporary table can be renamed to that name.
        if (isDefaultNativeCollection())  {
          handler.createCollection(outputCollection,null); // native collection
          String targetTableName = handler.getDbObjectName();
          handler.dropCollection(outputCollection);
          renameTable(temporaryOutputCollection,targetTableName,con);
        }
        else
        {
          handler.createCollection(outputCollection, null);
          String targetTableName = handler.getDbObjectName();
          // The output table is renamed aside to the temporary name plus "_" so its name is free
          // for the generated table. The old table then takes the temporary name and is dropped
          // through the temporary collection, which leaves the generated data under the output
          // collection's table name.
          renameTable(targetTableName,temporaryOutputCollection+"_",con); // move outputCollection out of the way!
          renameTable(temporaryOutputCollection,targetTableName,con); // move generated collection to output collection
          renameTable(temporaryOutputCollection+"_", temporaryOutputCollection, con); // move old target collection to generated table
          handler.setCollection(temporaryOutputCollection,"$sql");
          handler.dropCollection(temporaryOutputCollection); // drop old (now generated) temp 
        }
        
      }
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

        try {
          Statement stmt = con.createStatement();
          stmt.execute(builder.toString());
          stmt.close();
        } catch (SQLException e) {
          throw MongoSodaException.fromSqlException(e);
        }
      }
    });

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

  public AddStageResult addStage(PipelineStage stage) throws MongoSodaException {
    // Without an explicit reference the stage reads from the most recently named query.
    return addStage(stage, queryCount);
  }

  /**
   * Records the SQL length, query count and bind count, so that a stage that returns a failure
   * leaves no partial text, query name or binds behind. Only a returned failure is undone; an
   * exception propagates without this restore.
   */
  public AddStageResult addStage(PipelineStage stage, int queryRef) throws MongoSodaException {
    int position = sql.length();
    int queryCount = this.queryCount;
    int bindValues = this.bindValues.size();
    AddStageResult result = addStageInternal(stage, queryRef);
    if (!result.success()) {
      // Something happened. Rollback all changes
      sql.setLength(position);
      this.queryCount = queryCount;
      while (this.bindValues.size() > bindValues) {
        this.bindValues.remove(this.bindValues.size() - 1);
      }
    }
    return result;
  }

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
    sql.append("mod(");
    appendNewline(6);
    sql.append("floor(");
    appendNewline(7);
    sql.append("(");
    // Builds a 24-hex-digit _id: 8 digits of whole UTC seconds since 1970 modulo 2^32, then 16
    // digits from three separate sys_guid calls (6 + 4 + 6). For example, 1,700,000,000 seconds
    // formats as 6553f100. Going through to_char and to_date drops fractional seconds.
    sql.append("to_date(to_char(sys_extract_utc(systimestamp), 'YYYY-MM-DD\"T\"HH24:MI:SS'),'YYYY-MM-DD\"T\"HH24:MI:SS') - to_date('1970-01-01','YYYY-MM-DD')");
    sql.append(")"); 
    sql.append("*24*60*60");
    appendNewline(6);
    sql.append(")");
    sql.append(",power(2,32)");
    appendNewline(5);
    sql.append(")");
    // Lowercase hex, zero-padded to 8 digits; the ltrim below removes the leading blank that
    // to_char reserves for the sign.
    sql.append(",'xxxxxxxx'"); 
    appendNewline(4);
    sql.append(")");
    sql.append(",' '");
    appendNewline(3);
    sql.append(") || ");
    appendNewline(3);
    sql.append("lower("); 
    appendNewline(4);
    // On a 32-character hex guid, position 27 to the end is the last 6 characters.
    sql.append("substr(rawtohex(sys_guid()),32-5) ||"); 
    appendNewline(4);
    sql.append("substr(rawtohex(sys_guid()),13,4) ||");
    appendNewline(4);
    sql.append("substr(rawtohex(sys_guid()),7,6)"); 
    appendNewline(3);
    sql.append(")"); 
    appendNewline(2);
    // An _id already in the document is kept; only documents without one get the generated value.
    sql.append(" as id) ignore on existing");
    appendNewline(1);
    sql.append("type(strict))");
    appendFromClause(1);
    appendEndQuery(true);
  }

  private AddStageResult success() {
    return SUCCESS;
  }

  private AddStageResult failure(String reason) {
    return new AddStageResult(false, reason);
  }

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


  private AddStageResult addStageSql(MongoStageSQL stage, int queryRef) throws MongoSodaException {
    // SQL stages run once per pipeline, so batched bind lists are not accepted.
    if (stage.isBatch()) {
      throw new MongoSodaException("Stage may not use batching");
    }

    // <queryref> as select <json_data_column>
    if (queryCount > 0) {
      String inputName = stage.getInputName();
      if (inputName == null) {
        inputName = "INPUT";
      }
      validateSqlQuotedIdentifier(inputName);
      appendBeginQueryName(inputName, JSON_COLUMN_NAME);
      appendSelectFrom(1, null, queryRef);
      appendEndQuery(true);
    }
    
    // (*queryref*) select ...
    appendBeginQuery();
    sql.append(stage.getSql());
    appendEndQuery(true);

    // Only the first binder list is used, because batching is rejected above.
    List<List<StatementBinder>> binders = stage.getBindValues();
    // Not batch, so only the first binder list is used
    if (binders != null)
      bindValues.addAll(binders.get(0));

    return success();
  }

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
    // With empty input no row is returned, not a count of zero.
    sql.append(" having count(*) > 0"); // mongo doesnt return when count == 0
    appendEndQuery(false);

    return success();
  }

  private void appendHint(BsonValue hint) throws MongoSodaException
  {
    String hintStr = handler.getOracleHint(hint);
    if(hintStr == null)
      return;
    sql.append(" /*+ ").append(hintStr).append(" */ ");
  }

  private AddStageResult addStageLimit(MongoStageLimit stage, int queryRef) throws MongoSodaException {
    appendBeginQuery();
    appendSelectFrom(1, stage.getHint(), queryRef);
    long limit = stage.getLimit();
    sql.append(" fetch first " + Long.toString(limit) + " rows only");
    appendEndQuery(true);
    return success();
  }


  private AddStageResult addStageSkip(MongoStageSkip stage, int queryRef) throws MongoSodaException {
    appendBeginQuery();
    appendSelectFrom(1, stage.getHint(), queryRef);
    long skip = stage.getSkip();
    sql.append(" offset " + Long.toString(skip) + " rows");
    appendEndQuery(true);
    return success();
  }

  private AddStageResult addStageSort(MongoStageSort stage, int queryRef) throws BsonInvalidOperationException, MongoSodaException {
    appendBeginQuery();
    appendSelectFrom(1, stage.getHint(), queryRef);
    BsonValue sortSpec = stage.getSortSpec();
    // The sort is expressed as a filter that carries only an order-by, so it goes through the same
    // where/order-by path as $match.
    BsonDocument filter = MongoCmdDml.combineFilterSort(null, (BsonDocument) sortSpec, null, true);
    appendWhereAndOrderBy(filter, 1);
    appendEndQuery(true);
    return success();
  } 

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
      // The probability is written into the SAMPLE clause as a literal percentage.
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
      // A positive-infinite size leaves out the row limit and returns every row in random order;
      // otherwise the size is bound, not inlined.
      if (! stage.isPositiveInfinite()) {
        sql.append(" where rownum <= ");
        appendBindVariable(size);
      }
      appendNewline(-1);
      sql.append(")");
    }
    return success();
  }


  private AddStageResult addStageMatch(MongoStageMatch stage, int queryRef) throws MongoSodaException {
    appendBeginQuery();
    appendSelectFrom(1, stage.getHint(), queryRef);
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

  private boolean doIdRewrites(MongoSodaHandler handler) throws MongoSodaException
  {
    // _id rewrites apply only when the collection exists, the previous stage kept _id, and keys
    // are VARCHAR2 with EMBEDDED_OID assignment.
    boolean doIdRewrites = handler.isCollectionExists()
        && prevHasId
        && "VARCHAR2".equals(handler.getKeyColumnType())
        && "EMBEDDED_OID".equals(handler.getKeyAssignmentMethod());
    return doIdRewrites;
  }

  private MongoStageSort getPreviousSortStage(PipelineStage stage)
  {
    MongoStageSort sort = null;
    // Only the immediately preceding stage is checked; a sort further back is ignored.
    if(stage.getPreceding() != null && stage.getPreceding().getStageType()==PipelineStage.StageType.SORT)
    {
      sort = (MongoStageSort)stage.getPreceding();
    }
    return sort;
  }

  private void appendGroupByColumnNames(MongoStageGroup.MongoAccumulator[] accumulators, MongoStageSort sort, Map<Integer, BsonDocument> sortByMap, Map<String, Integer> sortByReference, int keyCount)
  {
	boolean isFirstLastUsed = false;
	int tbIdx = 1;
    // Takes the next query name and lists its columns in this order: KEYs, ACC per non-$count
    // accumulator (keeping its original index), T per distinct $top/$bottom sort field, then K
    // columns. For example, 2 keys with [$sum, $count, $top by {a,b}] gives KEY0, KEY1, ACC0,
    // ACC2, T1, T2.
    sql.append('"').append(WITHPREFIX).append(++queryCount) .append("\" (");
    for(int i=0; i<keyCount; i++)
    {
      if(i != 0)
        sql.append(", ");
      appendId("KEY"+i);
    }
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

            // A sort field shared by several $top/$bottom accumulators gets one T column;
            // sortByReference maps the field to its T number.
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
    // $first/$last need one K column per field of the preceding sort, or a single K1 when no sort
    // precedes.
    if (isFirstLastUsed ) {
      if(sort != null) {
        int size = sort.getSpecSize();
        for(int i = 0; i < size; i++)
          sql.append(", \"").append("K").append(i+1).append("\"");
      }
    else
      sql.append(", \"K1\"");
    }
    
    sql.append(") as (");
    appendNewline(1);
  }


}
