/*
 * Builds the $indexStats stage, which carries no settings: the constructor only checks that its
 * spec is an empty document.
 */
package oracle.ml.agg;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import org.bson.BsonValue;

/**
 * The $indexStats stage; its spec is an empty document.
 */
public class MongoStageIndexStats extends PipelineStage {

    public MongoStageIndexStats(BsonValue spec) throws MongoSodaException {
        super(StageType.INDEXSTATS);
        // A string, a number or any non-empty document fails here, reported with the spec's text.
        if (!spec.isDocument() || !spec.asDocument().isEmpty()) {
            throw new MongoSodaException(MongoMessage.RR_INVALID_IND_STATS, MongoStageSpec.text(spec));
        }
    }
}
