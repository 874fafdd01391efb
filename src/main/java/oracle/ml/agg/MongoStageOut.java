package oracle.ml.agg;

import oracle.ml.MongoSodaException;
import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * The $out stage: a collection name, or {@code {db, coll}}.
 */
public class MongoStageOut extends PipelineStage {

    private final String database;
    private final String collection;

    public MongoStageOut(BsonValue spec) throws MongoSodaException {
        super(StageType.OUT);
        if (spec.isString()) {
            database = null;
            collection = spec.asString().getValue();
        } else {
            BsonDocument doc = MongoStageSpec.document(StageType.OUT, spec);
            MongoStageSpec.allow(StageType.OUT, doc, "db", "coll");
            database = MongoStageSpec.string(StageType.OUT, doc, "db");
            collection = MongoStageSpec.string(StageType.OUT, doc, "coll");
        }
    }

    /**
     * @return The database name, or null when not given.
     */
    public String getDatabase() {
        return database;
    }

    /**
     * @return The output collection, or null when not given.
     */
    public String getCollection() {
        return collection;
    }
}
