/*
 * Parses the $limit spec into a positive document count, checked once in the constructor and read
 * back through getLimit.
 */
package oracle.ml.agg;

import oracle.ml.MongoSodaException;
import org.bson.BsonValue;

/**
 * The $limit stage: a positive number of documents.
 */
public class MongoStageLimit extends PipelineStage {

    private final long limit;

    public MongoStageLimit(BsonValue spec) throws MongoSodaException {
        super(StageType.LIMIT);
        // The test runs on the value cut to a long, so 2.5 passes as 2 but 0.5 becomes 0 and
        // fails.
        if (!spec.isNumber() || spec.asNumber().longValue() <= 0) {
            throw MongoStageSpec.invalid(StageType.LIMIT, spec);
        }
        limit = spec.asNumber().longValue();
    }

    public long getLimit() {
        return limit;
    }
}
