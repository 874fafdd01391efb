/*
 * Keeps the query filter of a $match stage, the document that MongoStageSpec.document returns for
 * the spec, read back through getFilter.
 */
package oracle.ml.agg;

import oracle.ml.MongoSodaException;
import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * The $match stage: a query filter.
 */
public class MongoStageMatch extends PipelineStage {

    private final BsonDocument filter;

    public MongoStageMatch(BsonValue spec) throws MongoSodaException {
        super(StageType.MATCH);
        filter = MongoStageSpec.document(StageType.MATCH, spec);
    }

    public BsonDocument getFilter() {
        return filter;
    }
}
