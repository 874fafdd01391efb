/*
 * Turns one aggregate command into a single SQL statement and, unless explain is true, runs it and
 * prints each returned document. build splits the pipeline into an optional final $out or $merge
 * target, an optional leading source stage that replaces the starting collection, and the stages
 * between them, which go to the builder one by one before build() is called.
 */
package oracle.ml;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import oracle.ml.agg.MongoStageCollStats;
import oracle.ml.agg.MongoStageDocuments;
import oracle.ml.agg.MongoStageExternal;
import oracle.ml.agg.MongoStageIndexStats;
import oracle.ml.agg.MongoStageMerge;
import oracle.ml.agg.MongoStageOut;
import oracle.ml.agg.MongoStageSQL;
import oracle.ml.agg.PipelineStage;
import oracle.ml.agg.SQLStageBuilder;
import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * Runs one aggregate command, {@code {aggregate: coll, pipeline: [...], hint, autocommit, explain}}
 * in extended JSON, given as the first argument or on standard input. The connection comes from
 * the system properties ml.url, ml.user and ml.password. Prints the SQL, then each returned
 * document; with explain: true the values stand inline and nothing runs.
 */
public final class Aggregate {

  public static final String DEFAULT_URL = "jdbc:oracle:thin:@localhost:1521/FREEPDB1";

  private Aggregate() {
  }

  public static void main(String[] args) {
    try {
      // A command given as the first argument takes precedence; otherwise all of standard input is
      // read as UTF-8.
      String text = args.length > 0 ? args[0] : new String(System.in.readAllBytes(), StandardCharsets.UTF_8);
      BsonDocument command = BsonDocument.parse(text);
      Properties props = new Properties();
      props.setProperty("user", System.getProperty("ml.user", "scott"));
      props.setProperty("password", System.getProperty("ml.password", ""));
      // The try-with-resources closes the connection after printing, and also when building or
      // running fails.
      try (Connection conn = DriverManager.getConnection(System.getProperty("ml.url", DEFAULT_URL), props)) {
        MongoSodaHandler handler = new MongoSodaHandler(conn, props.getProperty("user"));
        boolean explain = command.getBoolean("explain", org.bson.BsonBoolean.FALSE).getValue();
        // Binds are allowed only when the statement will run, so explain output shows the values
        // inline in the SQL.
        MongoStageSQL statement = build(handler, new MongoCmd(command), command, !explain);
        System.out.println(statement.getSql());
        if (!explain) {
          for (String doc : statement.run(handler)) {
            System.out.println(doc);
          }
        }
      }
    } catch (Exception e) {
      // Any failure, whether in parsing, connecting or translating, prints only its message and
      // exits with status 1.
      System.err.println(e.getMessage());
      System.exit(1);
    }
  }

  /**
   * Routes the command's pipeline to a new builder in the order its methods require and builds
   * the statement.
   */
  public static MongoStageSQL build(MongoSodaHandler handler, MongoCmd cmd, BsonDocument command,
      boolean allowBinds) throws MongoSodaException {
    BsonValue aggregate = command.get("aggregate");
    if (aggregate == null) {
      throw new MongoSodaException(MongoMessage.RR_MISSING_ARGUMENT, "aggregate");
    }
    BsonValue pipeline = command.get("pipeline");
    if (pipeline == null || !pipeline.isArray()) {
      throw new MongoSodaException(MongoMessage.RR_INVALID_TYPE, "pipeline", "array");
    }
    // A non-string aggregate value, such as aggregate: 1, leaves the collection null for the
    // setters below.
    String collection = aggregate.isString() ? aggregate.asString().getValue() : null;
    SQLStageBuilder builder = new SQLStageBuilder(handler, cmd, allowBinds);
    List<PipelineStage> stages = new ArrayList<>();
    // Collects each stage reached from the parsed stage through getPreceding links; the code below
    // takes index 0 as the first stage and the final index as the last.
    for (PipelineStage stage = PipelineStage.parse(pipeline.asArray()); stage != null; stage = stage.getPreceding()) {
      stages.add(stage);
    }

    int from = 0;
    int to = stages.size();
    PipelineStage last = to > 0 ? stages.get(to - 1) : null;
    // A trailing $out or $merge becomes the target and is left out of the loop's range by lowering
    // to.
    if (last instanceof MongoStageOut) {
      builder.setOutputCollection((MongoStageOut) last);
      to--;
    } else if (last instanceof MongoStageMerge) {
      builder.setMergeCollection((MongoStageMerge) last, collection);
      to--;
    }

    PipelineStage first = from < to ? stages.get(from) : null;
    if (first instanceof MongoStageDocuments) {
      builder.setDocumentsCollection((MongoStageDocuments) first);
    } else if (first instanceof MongoStageExternal) {
      builder.setExternalCollection((MongoStageExternal) first);
    } else if (first instanceof MongoStageCollStats) {
      builder.setCollStatsWithClause((MongoStageCollStats) first, collection);
    } else if (first instanceof MongoStageIndexStats) {
      builder.setIndexStatsWithClause((MongoStageIndexStats) first, collection);
    } else {
      builder.setStartingCollection(collection);
      // Without a source stage, from drops to -1, so the loop starts at index 0 and keeps the
      // first stage; with a source stage, the loop starts at 1. For [$match, $out], to is 1 and
      // from is -1, so the loop adds only $match; an empty pipeline gives subList(0, 0).
      from--;
    }

    for (PipelineStage stage : stages.subList(from + 1, to)) {
      SQLStageBuilder.AddStageResult result = builder.addStage(stage);
      // The first stage the builder cannot add aborts the whole command with the builder's reason.
      if (!result.success()) {
        throw new MongoSodaException(result.getFailureReason());
      }
    }
    return builder.build();
  }
}
