package oracle.ml.agg;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * The $merge stage: the target collection ({@code into}: a name or {@code {db, coll}}) and what
 * happens to matched and unmatched documents. Documents match on _id.
 */
public class MongoStageMerge extends PipelineStage {

    /**
     * What happens to a target document whose _id matches an output document.
     */
    public enum WhenMatchType {
        REPLACE, KEEPEXISTING, MERGE, FAIL
    }

    /**
     * What happens to an output document with no matching target document.
     */
    public enum WhenNotMatchType {
        INSERT, DISCARD, FAIL
    }

    private String database;
    private String collection;
    private WhenMatchType whenMatched = WhenMatchType.MERGE;
    private WhenNotMatchType whenNotMatched = WhenNotMatchType.INSERT;

    public MongoStageMerge(BsonValue spec) throws MongoSodaException {
        super(StageType.MERGE);
        if (spec.isString()) {
            collection = spec.asString().getValue();
            return;
        }
        BsonDocument doc = MongoStageSpec.document(StageType.MERGE, spec);
        MongoStageSpec.allow(StageType.MERGE, doc, "into", "on", "whenMatched", "whenNotMatched");
        BsonValue into = doc.get("into");
        if (into != null && into.isDocument()) {
            MongoStageSpec.allow(StageType.MERGE, into.asDocument(), "db", "coll");
            database = MongoStageSpec.string(StageType.MERGE, into.asDocument(), "db");
            collection = MongoStageSpec.string(StageType.MERGE, into.asDocument(), "coll");
        } else {
            collection = MongoStageSpec.string(StageType.MERGE, doc, "into");
        }
        BsonValue on = doc.get("on");
        if (on != null && !on.equals(new org.bson.BsonString("_id"))) {
            throw new MongoSodaException(MongoMessage.RR_MERRGE_ON_NOT_SUPP, MongoStageSpec.text(on));
        }
        try {
            String matched = MongoStageSpec.string(StageType.MERGE, doc, "whenMatched");
            if (matched != null) {
                whenMatched = WhenMatchType.valueOf(matched.toUpperCase());
            }
            String notMatched = MongoStageSpec.string(StageType.MERGE, doc, "whenNotMatched");
            if (notMatched != null) {
                whenNotMatched = WhenNotMatchType.valueOf(notMatched.toUpperCase());
            }
        } catch (MongoSodaException | IllegalArgumentException e) {
            throw new MongoSodaException(MongoMessage.RR_INVALID_MERGE_MODES, doc.toJson());
        }
    }

    /**
     * @return The database name, or null when not given.
     */
    public String getDatabase() {
        return database;
    }

    /**
     * @return The target collection, or null when not given.
     */
    public String getCollection() {
        return collection;
    }

    public WhenMatchType getWhenMatched() {
        return whenMatched;
    }

    public WhenNotMatchType getWhenNotMatched() {
        return whenNotMatched;
    }
}
