/*
 * Parses a $skip spec into a non-negative long count and rejects any other value as an invalid
 * option.
 */
package oracle.ml.agg;

import oracle.ml.MongoSodaException;
import org.bson.BsonValue;

/**
 * The $skip stage: a non-negative number of documents.
 */
public class MongoStageSkip extends PipelineStage {

    private final long skip;

    public MongoStageSkip(BsonValue spec) throws MongoSodaException {
        super(StageType.SKIP);
        // longValue truncates, so 2.7 is kept as 2, and -0.5 becomes 0 and is accepted.
        if (!spec.isNumber() || spec.asNumber().longValue() < 0) {
            throw MongoStageSpec.invalid(StageType.SKIP, spec);
        }
        skip = spec.asNumber().longValue();
    }

    public long getSkip() {
        return skip;
    }
}
